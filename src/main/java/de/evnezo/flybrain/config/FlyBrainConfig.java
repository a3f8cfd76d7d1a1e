/*
 * Defines the mod's Forge config spec in one static initializer, with options grouped into brain,
 * python, performance, flight, spawning and debug sections. It also gives typed static accessors
 * for the game code to read. Every accessor goes through get, which returns a hard-coded default
 * while the spec is not loaded or when reading a value throws. Callers can therefore ask for
 * values at any time without checking the load state. Each fallback repeats the default passed to
 * the matching define call, so changing a default means editing both places.
 */
package de.evnezo.flybrain.config;

import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FlyBrainConfig {
    /**
     * Every backend that can be selected in the config. The "connectome-*" backends run a
     * leaky integrate-and-fire model on the bundled network.
     */
    public static final List<String> BACKEND_IDS = List.of(
            "connectome-lif", "connectome-lif-coarse", "debug-reflex", "python-ref");

    /**
     * Assigned only by the build call at the end of the static block, after every value below has
     * been defined. The value fields are read through this spec once it is loaded.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> BACKEND;
    public static final ForgeConfigSpec.IntValue THREADS;
    public static final ForgeConfigSpec.ConfigValue<String> USER_FBRAIN;

    public static final ForgeConfigSpec.ConfigValue<String> PYTHON_HOST;
    public static final ForgeConfigSpec.IntValue PYTHON_PORT;
    public static final ForgeConfigSpec.IntValue PYTHON_TIMEOUT_MS;

    public static final ForgeConfigSpec.IntValue LOD_DISTANCE;
    public static final ForgeConfigSpec.IntValue LOD_INTERVAL;
    public static final ForgeConfigSpec.IntValue MAX_ACTIVE_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue MAX_BRAIN_MS_PER_TICK;

    public static final ForgeConfigSpec.DoubleValue SPEED_SCALE;
    public static final ForgeConfigSpec.BooleanValue BEHAVIOR_LAYER;
    public static final ForgeConfigSpec.DoubleValue LURE_RANGE;
    public static final ForgeConfigSpec.DoubleValue SENSOR_RANGE;
    public static final ForgeConfigSpec.IntValue HUD_SYNC_TICKS;

    public static final ForgeConfigSpec.BooleanValue NATURAL_SPAWNING;
    public static final ForgeConfigSpec.IntValue NATURAL_SPAWN_MAX;

    static {
        // Each push opens a section named in the file and must be closed by a pop before the next
        // push. Without the pop, later options would nest inside the previous section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("brain");
        // The validator accepts only a String that appears in BACKEND_IDS, so an unknown id or a
        // non-string entry fails validation. The default "connectome-lif" is in the list, so the
        // default itself passes.
        BACKEND = b.comment(
                "Brain backend for new and existing flies.",
                "connectome-lif        LIF model (Shiu et al. 2024 parameters) on the bundled MaleCNS flight subnet, dt 0.5 ms",
                "connectome-lif-coarse same network and model with dt 1.0 ms: ~40% faster, motor rates ~30% lower (see SCIENTIFIC_NOTES.md)",
                "debug-reflex          hand-written reflex for testing the pipeline. NOT a connectome.",
                "python-ref            Brian2 reference server (tools/python_reference_server.py), must be started separately")
                .define("backend", "connectome-lif",
                        o -> o instanceof String s && BACKEND_IDS.contains(s));
        THREADS = b.comment("Simulation threads, 0 = auto (half the CPU cores, max 8). Needs a server restart.")
                .defineInRange("threads", 0, 0, 64);
        USER_FBRAIN = b.comment(
                "Optional path to a user-built .fbrain file (e.g. FlyWire, CC BY-NC 4.0) that replaces the",
                "bundled network. It is loaded from disk only and never shipped with the mod. Empty = bundled MaleCNS subnet.")
                .define("userFbrain", "");
        b.pop();

        b.push("python");
        PYTHON_HOST = b.comment("Host of the Python reference server. Only localhost makes sense for real-time use.")
                .define("host", "127.0.0.1");
        // Has no comment string. The range 1 to 65535 covers every valid TCP port except 0.
        PYTHON_PORT = b.defineInRange("port", 47291, 1, 65535);
        PYTHON_TIMEOUT_MS = b.comment("Socket timeout per brain window")
                .defineInRange("timeoutMs", 2000, 50, 60000);
        b.pop();

        b.push("performance");
        LOD_DISTANCE = b.comment(
                "Beyond this distance to the nearest player a fly runs in slow time:",
                "one 50 ms brain window and one body step every lodInterval ticks (time dilation, the fly moves slower).")
                .defineInRange("lodDistance", 48, 0, 1024);
        // The lower bound of 1 keeps the interval positive. At 1, a fly beyond lodDistance gets a
        // brain window and body step every tick, like a nearby fly.
        LOD_INTERVAL = b.defineInRange("lodInterval", 4, 1, 100);
        MAX_ACTIVE_DISTANCE = b.comment("Beyond this distance the brain is paused and the fly hovers in place.")
                .defineInRange("maxActiveDistance", 128, 8, 4096);
        // The upper bound of 50.0 equals one full game tick at Minecraft's 20 ticks per second.
        // Fractional budgets are allowed because this is a double value.
        MAX_BRAIN_MS_PER_TICK = b.comment(
                "Budget for the server thread: if all flies together need more than this many",
                "milliseconds per tick, they switch to slow time (fewer brain windows per second) until they fit again.",
                "The flies get slower, the server does not. 0 turns the guard off.")
                .defineInRange("maxBrainMsPerTick", 4.0, 0.0, 50.0);
        b.pop();

        b.push("flight");
        SPEED_SCALE = b.comment("Scales cruise/max speed and climb rate. 1.0 = default game-scale speeds (not a real fly's size).")
                .defineInRange("speedScale", 1.0, 0.1, 5.0);
        SENSOR_RANGE = b.comment("Length of the visual raycasts in blocks").defineInRange("sensorRange", 8.0, 2.0, 32.0);
        BEHAVIOR_LAYER = b.comment(
                "Behaviour layer on top of the connectome (SIMPLIFICATION, see SCIENTIFIC_NOTES.md):",
                "spontaneous saccades, preferred height above ground, landing, resting and walking.",
                "false = only brain-driven flight (as in the GameTests)."
        ).define("behaviorLayer", true);
        LURE_RANGE = b.comment(
                "Distance in blocks from which dropped food (item tag #flybrain:fly_lures) attracts flies",
                "(game design, part of the behaviour layer; real flies follow odour plumes). 0 turns it off."
        ).defineInRange("lureRange", 10.0, 0.0, 32.0);
        b.pop();

        b.push("spawning");
        NATURAL_SPAWNING = b.comment(
                "Flies appear on their own during the day in plains, meadow, flower, forest and swamp biomes",
                "(game design, not an ecological model). Naturally spawned flies despawn when no player is near;",
                "flies from spawn eggs and /flybrain spawn stay."
        ).define("naturalSpawning", true);
        // A value of 0 disables natural spawning entirely, because any dimension already holds at
        // least zero flies and so always meets the cap.
        NATURAL_SPAWN_MAX = b.comment(
                "No natural spawns while a dimension already holds this many flies (of any origin).",
                "Every fly runs its own brain, so keep this low on weak servers."
        ).defineInRange("naturalSpawnMax", 6, 0, 256);
        b.pop();

        b.push("debug");
        // The interval is in ticks and is at least 1. The default 2 sends the HUD data every
        // second tick, which is ten times a second at 20 ticks per second.
        HUD_SYNC_TICKS = b.comment("How often the debug HUD data of the tracked fly is sent to the player")
                .defineInRange("hudSyncTicks", 2, 1, 40);
        b.pop();

        // Building must come last, after all sections have been pushed and popped.
        SPEC = b.build();
    }

    /**
     * Private constructor so the class cannot be instantiated; it only holds static members.
     */
    private FlyBrainConfig() {
    }

    /**
     * Returns the configured value, or the fallback when the spec has not been
     * loaded or reading the value fails.
     */
    public static <T> T get(Supplier<T> value, T fallback) {
        // isLoaded is checked first, so value.get is never called on an unloaded spec. The catch
        // handles RuntimeExceptions thrown while reading, but Errors still propagate.
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static String backend() {
        // Returns a backend id. The fallback is the first entry of BACKEND_IDS.
        return get(BACKEND::get, "connectome-lif");
    }

    public static int threads() {
        // The fallback 0 selects the automatic thread count described in the option text.
        return get(THREADS::get, 0);
    }

    public static double sensorRange() {
        return get(SENSOR_RANGE::get, 8.0);
    }

    public static double lureRange() {
        return get(LURE_RANGE::get, 10.0);
    }

    public static boolean behaviorLayer() {
        return get(BEHAVIOR_LAYER::get, true);
    }

    public static double speedScale() {
        return get(SPEED_SCALE::get, 1.0);
    }

    public static int lodDistance() {
        return get(LOD_DISTANCE::get, 48);
    }

    public static int lodInterval() {
        return get(LOD_INTERVAL::get, 4);
    }

    public static int maxActiveDistance() {
        return get(MAX_ACTIVE_DISTANCE::get, 128);
    }

    public static double maxBrainMsPerTick() {
        return get(MAX_BRAIN_MS_PER_TICK::get, 4.0);
    }

    public static int hudSyncTicks() {
        return get(HUD_SYNC_TICKS::get, 2);
    }

    public static boolean naturalSpawning() {
        return get(NATURAL_SPAWNING::get, true);
    }

    public static int naturalSpawnMax() {
        // Falls back to 6 before loading, so natural spawning is capped at six flies per dimension
        // until the real value is read.
        return get(NATURAL_SPAWN_MAX::get, 6);
    }
}
