package net.minecraft.network.syncher;

/** Stand-in for the host type EntityDataSerializers, not the real one: the value types the mod syncs. */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {}
}
