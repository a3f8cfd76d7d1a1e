package net.minecraft.world.entity;

/** Stand-in for the host type MobCategory, not the real one. */
public enum MobCategory {
    AMBIENT, MISC
}
