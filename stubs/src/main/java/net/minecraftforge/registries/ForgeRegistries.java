/*
 * Holds four registries; ALL fixes their order, and RegisterEvent.KEYS follows that order.
 */
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;

/** Stand-in for the host type ForgeRegistries, not the real one: the registries the mod fills. */
public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            new IForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("entity_type")));
    public static final IForgeRegistry<Item> ITEMS =
            new IForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("item")));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS =
            new IForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("sound_event")));
    public static final IForgeRegistry<CreativeModeTab> CREATIVE_MODE_TABS = new IForgeRegistry<>(Registries.f_279569_);

    /** In the order the registration phase creates them. */
    static final List<IForgeRegistry<?>> ALL = List.of(SOUND_EVENTS, ENTITY_TYPES, ITEMS, CREATIVE_MODE_TABS);

    private ForgeRegistries() {}
}
