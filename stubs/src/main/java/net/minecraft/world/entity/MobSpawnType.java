package net.minecraft.world.entity;

/** Stand-in for the host type MobSpawnType, not the real one: why a mob spawned. */
public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWN_EGG, COMMAND
}
