package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host type EntityRendererProvider, not the real one: builds a renderer from the baked layers. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers;

        public Context(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) {
            this.layers = layers;
        }

        /**
         * The layer's supplier runs on each bake here, while the real context bakes definitions
         * loaded once per resource reload.
         */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            Supplier<LayerDefinition> def = layers.get(layer);
            if (def == null) throw new IllegalArgumentException("No model for layer " + layer);
            return def.get().bakeRoot();
        }
    }
}
