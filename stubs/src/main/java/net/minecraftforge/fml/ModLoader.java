package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.logging.LogUtils;

import net.minecraft.locale.Language;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;

/**
 * Stand-in for the host's mod loader, not the real one. Finds mods in the classpath entries that
 * hold META-INF/mods.toml, constructs their {@link Mod} classes, registers their
 * {@link Mod.EventBusSubscriber} classes for the running side, fires the registration phase and
 * the attribute and spawn placement events once per process, and loads the COMMON configs from
 * the game folder on every start.
 */
public final class ModLoader {
    private static final Logger LOG = LogUtils.getLogger();

    private record Config(String modId, ForgeConfigSpec spec) {}

    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static final List<Config> CONFIGS = new ArrayList<>();
    private static final List<Path> ROOTS = new ArrayList<>();
    private static String constructing;
    private static boolean loaded;

    private ModLoader() {}

    /** Loads the mods for the given side (once per process), then their configs from gameDir/config. */
    public static synchronized void load(Dist dist, Path gameDir) {
        Dist.current = dist;
        if (!loaded) {
            loaded = true;
            discoverAndConstruct(dist);
            // The registration phase: every DeferredRegister creates its entries.
            for (IEventBus bus : MOD_BUSES.values()) {
                // Here each mod runs through every registry before the next mod starts; Forge
                // posts each registry to all mods before moving on to the next registry.
                RegisterEvent.KEYS.forEach(key -> bus.post(new RegisterEvent(key)));
            }
            for (IEventBus bus : MOD_BUSES.values()) {
                bus.post(new EntityAttributeCreationEvent(DefaultAttributes.SUPPLIERS));
                bus.post(new SpawnPlacementRegisterEvent(SpawnPlacements.PREDICATES));
            }
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            namespaces.addAll(MOD_BUSES.keySet());
            Language.load(namespaces);
        }
        for (Config c : CONFIGS) {
            c.spec.load(gameDir.resolve("config").resolve(c.modId + "-common.toml"));
        }
    }

    public static Iterable<IEventBus> modBuses() { return MOD_BUSES.values(); }

    /** The roots (folders or opened jars) of every mod on the classpath. */
    public static List<Path> modRoots() { return ROOTS; }

    public static IEventBus currentModBus() {
        return MOD_BUSES.get(constructing);
    }

    public static void addConfig(ForgeConfigSpec spec) {
        CONFIGS.add(new Config(constructing, spec));
    }

    private static void discoverAndConstruct(Dist dist) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                Path root = root(tomls.nextElement());
                ROOTS.add(root);
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(p).toString().replace('\\', '/').replace('/', '.');
                        Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, loader);
                        if (c.isAnnotationPresent(Mod.class)) mods.add(c);
                        if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        // Mods are constructed in classpath order here; Forge orders them by their declared
        // dependencies.
        for (Class<?> c : mods) {
            String id = c.getAnnotation(Mod.class).value();
            MOD_BUSES.put(id, new EventBus());
            constructing = id;
            try {
                c.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not construct mod " + id, e);
            } finally {
                constructing = null;
            }
            LOG.info("Constructed mod {} ({})", id, c.getName());
        }
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(s.value()).contains(dist)) continue;
            IEventBus bus = s.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUSES.get(s.modid()) : MinecraftForge.EVENT_BUS;
            // An empty modid finds no bus here, so a MOD-bus subscriber must name its mod; Forge
            // falls back to the mod of the class's file.
            if (bus == null) throw new IllegalStateException("no mod " + s.modid() + " for " + c.getName());
            bus.register(c);
        }
    }

    private static Path root(URL toml) throws IOException, URISyntaxException {
        if (toml.getProtocol().equals("jar")) {
            String jar = toml.getPath().substring(0, toml.getPath().indexOf("!/"));
            return FileSystems.newFileSystem(Path.of(new java.net.URI(jar))).getPath("/");
        }
        return Path.of(toml.toURI()).getParent().getParent();
    }
}
