package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the host type Items, not the real one: vanilla items as plain items. */
public final class Items {
    public static final Item f_42590_ = byName(new ResourceLocation("glass_bottle"));

    private Items() {}

    /**
     * The registered item with this id; any other vanilla id becomes a plain item on first use, as
     * the stand-in has no item list of its own.
     */
    public static synchronized Item byName(ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null && id.getNamespace().equals("minecraft")) {
            item = new Item(new Item.Properties());
            ForgeRegistries.ITEMS.register(id, item);
        }
        return item;
    }
}
