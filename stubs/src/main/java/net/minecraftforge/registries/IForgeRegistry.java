/*
 * A concrete class over two insertion-ordered maps, id to value and back, where Forge's
 * IForgeRegistry is an interface.
 */
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type IForgeRegistry, not the real one: a map from ids to entries. */
public class IForgeRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();

    IForgeRegistry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<Registry<T>> getRegistryKey() { return key; }

    public synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("duplicate registration " + id);
        byId.put(id, value);
        ids.put(value, id);
    }

    public synchronized T getValue(ResourceLocation id) { return byId.get(id); }
    public synchronized ResourceLocation getKey(T value) { return ids.get(value); }
    public synchronized Collection<T> getValues() { return java.util.List.copyOf(byId.values()); }
}
