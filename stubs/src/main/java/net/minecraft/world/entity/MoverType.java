package net.minecraft.world.entity;

/** Stand-in for the host type MoverType, not the real one. */
public enum MoverType {
    SELF
}
