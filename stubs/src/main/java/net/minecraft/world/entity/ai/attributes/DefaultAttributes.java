package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

/** Stand-in for the host type DefaultAttributes, not the real one: the attribute sets registered per entity type. */
public final class DefaultAttributes {
    public static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {}

    public static double value(EntityType<?> type, Attribute a) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s == null ? a.defaultValue() : s.getValue(a);
    }
}
