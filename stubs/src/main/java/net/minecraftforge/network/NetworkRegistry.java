package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Stand-in for the host type NetworkRegistry, not the real one: creates channels. */
public final class NetworkRegistry {
    /** The version a remote without this channel reports. */
    public static final Marker ABSENT = new Marker("ABSENT");
    /** The version a vanilla remote reports. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";

    private NetworkRegistry() {}

    public record Marker(String version) {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        return new SimpleChannel(name, version.get(), clientAccepts);
    }
}
