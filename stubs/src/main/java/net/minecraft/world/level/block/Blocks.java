package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type Blocks, not the real one: blocks by name, made on first use. */
public final class Blocks {
    private static final Map<ResourceLocation, Block> BY_NAME = new ConcurrentHashMap<>();

    public static final Block AIR = byName("air");
    public static final Block DIRT = byName("dirt");
    /** Grass block. */
    public static final Block f_50440_ = byName("grass_block");

    private Blocks() {}

    /** "minecraft:stone", "stone" or "oak_log[axis=x]" (block properties are dropped). */
    public static Block byName(String name) {
        int props = name.indexOf('[');
        ResourceLocation id = new ResourceLocation(props < 0 ? name : name.substring(0, props));
        return BY_NAME.computeIfAbsent(id, k -> new Block());
    }
}
