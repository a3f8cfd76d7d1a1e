package net.minecraft.world.entity;

/** Stand-in for the host type SpawnGroupData, not the real one: data shared by a spawned group. */
public interface SpawnGroupData {
}
