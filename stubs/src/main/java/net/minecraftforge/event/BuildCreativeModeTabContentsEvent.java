/*
 * Appends one new stack per accepted item to the list it was given.
 */
package net.minecraftforge.event;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host type BuildCreativeModeTabContentsEvent, not the real one: adds items to a tab. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> key;
    private final List<ItemStack> items;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> key, List<ItemStack> items) {
        this.key = key;
        this.items = items;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return key; }

    public void accept(Supplier<? extends ItemLike> item) {
        items.add(new ItemStack(item.get()));
    }
}
