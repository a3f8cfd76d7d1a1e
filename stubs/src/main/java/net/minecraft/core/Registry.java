package net.minecraft.core;

/** Stand-in for the host type Registry, not the real one: only a type marker for registry keys. */
public interface Registry<T> {
}
