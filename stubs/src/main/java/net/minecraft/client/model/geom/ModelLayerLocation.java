package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type ModelLayerLocation, not the real one: names a baked model layer. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
