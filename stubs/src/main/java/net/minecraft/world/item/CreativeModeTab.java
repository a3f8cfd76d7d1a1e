package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;

/** Stand-in for the host type CreativeModeTab, not the real one: a titled list of items. */
public class CreativeModeTab {
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(DisplayItemsGenerator generator) {
        this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }

    /** The tab's own display items, then those added by BuildCreativeModeTabContentsEvent listeners. */
    public List<ItemStack> buildContents(ResourceKey<CreativeModeTab> key) {
        List<ItemStack> items = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        BuildCreativeModeTabContentsEvent e = new BuildCreativeModeTabContentsEvent(key, items);
        for (IEventBus bus : ModLoader.modBuses()) bus.post(e);
        return items;
    }

    public static class Builder {
        private DisplayItemsGenerator generator = (p, o) -> { };

        /** Title and icon are only shown in the creative screen, which the stand-in does not have. */
        public Builder m_257941_(Component title) { return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(generator); }
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public record ItemDisplayParameters() {}

    public interface Output {
        void m_246326_(ItemLike item);
    }
}
