package net.minecraft.world.entity.ai.attributes;

/** Stand-in for the host type Attributes, not the real one: the attributes the mod sets. */
public final class Attributes {
    /** Max health. */
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0);
    /** Flying speed. */
    public static final Attribute f_22280_ = new Attribute("generic.flying_speed", 0.4);

    private Attributes() {}
}
