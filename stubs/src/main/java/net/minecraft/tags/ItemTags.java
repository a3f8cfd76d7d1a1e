package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for the host type ItemTags, not the real one. */
public final class ItemTags {
    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation location) {
        return new TagKey<>("items", location);
    }
}
