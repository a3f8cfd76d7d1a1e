package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host type EntityModel, not the real one: poses its parts for an entity each frame. */
public abstract class EntityModel<T extends Entity> {
    /** The render type only matters when drawing, which the stand-in does not do. */
    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
    }

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch);
}
