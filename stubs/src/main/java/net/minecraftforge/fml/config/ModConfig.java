package net.minecraftforge.fml.config;

/** Stand-in for the host type ModConfig, not the real one: only the config types. */
public final class ModConfig {
    private ModConfig() {}

    public enum Type { COMMON }
}
