package net.minecraft.network.syncher;

/** Stand-in for the host type EntityDataAccessor, not the real one: the key of one synched value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
