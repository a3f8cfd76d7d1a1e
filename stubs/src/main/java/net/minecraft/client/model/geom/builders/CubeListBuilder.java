package net.minecraft.client.model.geom.builders;

/** Stand-in for the host type CubeListBuilder, not the real one: the boxes only matter when drawing, so none is kept. */
public class CubeListBuilder {
    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    /** Texture offset of the next boxes. */
    public CubeListBuilder m_171514_(int u, int v) { return this; }

    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        return this;
    }
}
