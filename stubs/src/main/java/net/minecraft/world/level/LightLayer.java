package net.minecraft.world.level;

/** Stand-in for the host type LightLayer, not the real one. */
public enum LightLayer {
    SKY
}
