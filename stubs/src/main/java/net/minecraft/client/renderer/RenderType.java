package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type RenderType, not the real one: names how a texture is drawn. */
public record RenderType(String name, ResourceLocation texture) {
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }
}
