package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host type RegisterEvent, not the real one: fired once per registry on each mod bus. */
public class RegisterEvent extends Event {
    /** The registries in creation order. */
    public static final List<ResourceKey<?>> KEYS =
            ForgeRegistries.ALL.stream().<ResourceKey<?>>map(IForgeRegistry::getRegistryKey).toList();

    private final ResourceKey<?> key;

    public RegisterEvent(ResourceKey<?> key) {
        this.key = key;
    }

    public ResourceKey<?> getRegistryKey() { return key; }

    @SuppressWarnings("unchecked")
    <T> IForgeRegistry<T> registry() {
        return (IForgeRegistry<T>) ForgeRegistries.ALL.stream().filter(r -> r.getRegistryKey() == key)
                .findFirst().orElseThrow();
    }
}
