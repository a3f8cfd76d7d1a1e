package net.minecraft.nbt;

/** Stand-in for the host type Tag, not the real one: a value that a CompoundTag can hold. */
public interface Tag {
    /** A deep copy. */
    Tag copy();
}
