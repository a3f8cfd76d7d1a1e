package net.minecraft.world.level.levelgen;

/** Stand-in for the host type Heightmap, not the real one: the heightmap kinds (all equal in a world without leaves or fluids). */
public final class Heightmap {
    private Heightmap() {}

    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
