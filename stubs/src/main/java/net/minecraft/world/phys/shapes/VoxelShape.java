package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** Stand-in for the host type VoxelShape, not the real one: a single box. */
public class VoxelShape {
    private final AABB bounds;

    public VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public AABB m_83215_() { return bounds; }
}
