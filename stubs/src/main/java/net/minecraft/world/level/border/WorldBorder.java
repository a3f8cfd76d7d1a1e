package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the host type WorldBorder, not the real one: the default border, unbounded in height. */
public class WorldBorder {
    private static final double HALF = 29_999_984;

    public VoxelShape m_61946_() {
        return new VoxelShape(new AABB(-HALF, Double.NEGATIVE_INFINITY, -HALF, HALF, Double.POSITIVE_INFINITY, HALF));
    }
}
