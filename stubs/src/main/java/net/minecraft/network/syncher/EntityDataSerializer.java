package net.minecraft.network.syncher;

/** Stand-in for the host type EntityDataSerializer, not the real one: only marks a value type. */
public interface EntityDataSerializer<T> {
}
