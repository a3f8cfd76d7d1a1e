package net.minecraft.world;

/** Stand-in for the host type DifficultyInstance, not the real one: the local difficulty (always normal). */
public class DifficultyInstance {
}
