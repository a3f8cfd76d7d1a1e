package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the host type CreativeModeTabs, not the real one: the vanilla tab the mod adds to. */
public final class CreativeModeTabs {
    /** The spawn eggs tab. */
    public static final ResourceKey<CreativeModeTab> f_256731_ =
            ResourceKey.create(Registries.f_279569_, new ResourceLocation("spawn_eggs"));

    private static final CreativeModeTab SPAWN_EGGS = CreativeModeTab.builder().m_257652_();

    private CreativeModeTabs() {}

    /** The contents of the vanilla spawn eggs tab and of every registered tab, by tab id. */
    public static Map<ResourceLocation, java.util.List<ItemStack>> buildAll() {
        Map<ResourceLocation, java.util.List<ItemStack>> all = new LinkedHashMap<>();
        all.put(f_256731_.location(), SPAWN_EGGS.buildContents(f_256731_));
        for (CreativeModeTab tab : ForgeRegistries.CREATIVE_MODE_TABS.getValues()) {
            ResourceLocation id = ForgeRegistries.CREATIVE_MODE_TABS.getKey(tab);
            all.put(id, tab.buildContents(ResourceKey.create(Registries.f_279569_, id)));
        }
        return all;
    }
}
