package net.minecraft.world.entity.ai.attributes;

/** Stand-in for the host type Attribute, not the real one: a named entity stat with a default. */
public record Attribute(String name, double defaultValue) {
}
