package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host type AttributeSupplier, not the real one: an entity type's base attribute values. */
public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    public double getValue(Attribute a) {
        return values.getOrDefault(a, a.defaultValue());
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder m_22268_(Attribute a, double value) {
            values.put(a, value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }
    }
}
