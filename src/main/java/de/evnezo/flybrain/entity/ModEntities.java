/*
 * Declares deferred registers for entity types, items, sound events and creative tabs under the
 * "flybrain" namespace, and fills them with the fly entity, its spawn egg, the bottle item, a mod
 * tab and two sounds. Each entry is a supplier, so nothing is built until register attaches the
 * registers to the mod event bus, and a RegistryObject's get() can resolve only after that.
 * register also adds the spawn egg to one existing creative tab.
 */
package de.evnezo.flybrain.entity;

import de.evnezo.flybrain.item.FlyBottleItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the fly entity plus its spawn egg, bottle item, sounds and section
 * in the creative menu.
 */
public final class ModEntities {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "flybrain");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "flybrain");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "flybrain");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "flybrain");

    public static final RegistryObject<EntityType<FlyEntity>> FLY = ENTITIES.register("fly",
            () -> EntityType.Builder.<FlyEntity>m_20704_(FlyEntity::new, MobCategory.AMBIENT)
                    .m_20699_(0.4F, 0.3F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("fly"));

    /**
     * The egg is given the FLY RegistryObject rather than a resolved EntityType, so it does not
     * need the entity type to exist when items are registered.
     */
    public static final RegistryObject<Item> FLY_SPAWN_EGG = ITEMS.register("fly_spawn_egg",
            () -> new ForgeSpawnEggItem(FLY, 0x5A4A3A, 0xB22222, new Item.Properties()));

    /** Captured fly in a bottle; stacks to one. */
    public static final RegistryObject<Item> FLY_IN_A_BOTTLE = ITEMS.register("fly_in_a_bottle",
            () -> new FlyBottleItem(new Item.Properties().m_41487_(1)));

    /**
     * The icon and contents lambdas call get() only when the tab is built or shown, which happens
     * after items are registered.
     */
    public static final RegistryObject<CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.flybrain"))
                    .m_257737_(() -> new ItemStack(FLY_SPAWN_EGG.get()))
                    .m_257501_((params, out) -> {
                        out.m_246326_(FLY_SPAWN_EGG.get());
                        out.m_246326_(FLY_IN_A_BOTTLE.get());
                    })
                    .m_257652_());

    public static final RegistryObject<SoundEvent> BUZZ = sound("entity.fly.buzz");
    public static final RegistryObject<SoundEvent> ESCAPE = sound("entity.fly.escape");

    /**
     * The registry name and the sound's location use the same path in the "flybrain" namespace, so
     * "entity.fly.buzz" becomes flybrain:entity.fly.buzz in both.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () ->
                SoundEvent.m_262824_(new ResourceLocation("flybrain", name)));
    }

    /**
     * Only holds static registrations and is never instantiated.
     */
    private ModEntities() {}

    /** Hooks the registries onto the given mod event bus. */
    public static void register(IEventBus modBus) {
        // These calls must happen before the bus fires its registration events, so register
        // belongs in mod construction and should run once.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        TABS.register(modBus);

        // The listener is called for every tab being filled. Only the tab matching the key below
        // also receives the egg, in addition to the mod's own tab.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.f_256731_) {
                e.accept(FLY_SPAWN_EGG);
            }
        });
    }
}
