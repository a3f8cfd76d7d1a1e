package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for the host type ModLoadingContext, not the real one: the context of the mod being constructed. */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModLoadingContext() {}

    public static ModLoadingContext get() { return INSTANCE; }

    /** Only COMMON configs are loaded, from config/&lt;modid&gt;-common.toml. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModLoader.addConfig(spec);
    }
}
