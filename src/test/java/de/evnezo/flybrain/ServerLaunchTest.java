/*
 * Each test starts the server launcher in a fresh directory and types commands on its console
 * without a leading slash. Some tests write the config first, and some read it back after the
 * launch has rewritten it. Checks mix awaited reply lines with direct reads of registries, the
 * config and the brain runtime, either on the tick thread or right after the start. One test keeps
 * the scheduler and a slot beyond close, to check how they behave once the server has stopped.
 */
package de.evnezo.flybrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainScheduler;
import de.evnezo.flybrain.brain.lif.FbrainNetwork;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.item.FlyBottleItem;
import de.evnezo.flybrain.network.FlyBrainNetwork;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mod loading, brain runtime, backend switch, stats and config through the server launcher, commands typed on its console. */
class ServerLaunchTest {
    /**
     * JUnit gives each test its own directory, so the first test sees only a config file that the
     * launch generated itself.
     */
    @TempDir
    Path dir;

    @Test
    void modLoadsWithConfigContentChannelAndCommand() throws Exception {
        try (Launch l = Launch.server(dir)) {
            // Nothing was written before this launch, so the file holds generated defaults.
            String toml = Files.readString(dir.resolve("config/flybrain-common.toml"));
            // Each key must appear as a "key = " line.
            for (String key : List.of("backend", "threads", "userFbrain", "host", "port", "timeoutMs", "lodDistance",
                    "lodInterval", "maxActiveDistance", "maxBrainMsPerTick", "speedScale", "sensorRange",
                    "behaviorLayer", "lureRange", "naturalSpawning", "naturalSpawnMax", "hudSyncTicks")) {
                assertTrue(toml.contains(key + " = "), key);
            }
            assertTrue(toml.contains("#Brain backend for new and existing flies."));
            assertTrue(toml.contains("#Range: 1 ~ 40"));

            assertEquals(ModEntities.FLY.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("flybrain:fly")));
            assertEquals(2.0, DefaultAttributes.value(ModEntities.FLY.get(), Attributes.f_22276_));
            assertTrue(SpawnPlacements.PREDICATES.containsKey(ModEntities.FLY.get()));
            assertInstanceOf(ForgeSpawnEggItem.class, ForgeRegistries.ITEMS.getValue(new ResourceLocation("flybrain:fly_spawn_egg")));
            assertInstanceOf(FlyBottleItem.class, ForgeRegistries.ITEMS.getValue(new ResourceLocation("flybrain:fly_in_a_bottle")));
            for (String s : List.of("flybrain:entity.fly.buzz", "flybrain:entity.fly.escape")) {
                assertEquals(new ResourceLocation(s), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(s)).getLocation());
            }
            // The mod's tab must hold exactly the egg, then the bottle, in that order, and the
            // spawn_eggs tab must include the egg.
            var tabs = CreativeModeTabs.buildAll();
            assertEquals(List.of("flybrain:fly_spawn_egg", "flybrain:fly_in_a_bottle"),
                    tabs.get(new ResourceLocation("flybrain:main")).stream().map(ItemStack::getItem).map(String::valueOf).toList());
            assertTrue(tabs.get(new ResourceLocation("spawn_eggs")).stream().anyMatch(s -> s.m_150930_(ModEntities.FLY_SPAWN_EGG.get())));
            assertEquals(new ResourceLocation("flybrain:main"), FlyBrainNetwork.CHANNEL.getName());

            l.send("flybrain stats");
            // Defaults: no flies yet and a wild cap of 6.
            l.await("^Flies now: 0 \\(0 wild of max 6, 0 kept\\)");
        }
    }

    @Test
    void runtimeLoadsTheUserNetworkOffTheTickThreadAndStopClosesThePool() throws Exception {
        // A two-neuron network, one per population, joined by one edge of weight 30, is written to
        // user.fbrain.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        int in = b.neuron("LC4", 'L', 1);
        int out = b.neuron("DNp01", 'L', 1);
        b.connect(in, out, 30).population("LC4_L", in).population("DNp01_L", out);
        Path user = dir.resolve("user.fbrain");
        try (OutputStream o = Files.newOutputStream(user)) {
            b.build().write(o);
        }
        // Backslashes are doubled because TOML basic strings treat a backslash as an escape, which
        // keeps Windows paths intact.
        Launch.config(dir, "[brain]\nuserFbrain = \"" + user.toString().replace("\\", "\\\\") + "\"\n");
        BrainScheduler pool;
        BrainScheduler.Slot slot;
        try (Launch l = Launch.server(dir)) {
            // The backend loads in the background, so readiness is polled before querying it.
            l.until("the backend is ready", () -> FlyBrainRuntime.get().ready());
            l.send("flybrain backend");
            // The wiring line reports the user file's 2 neurons and 1 edge.
            l.await("^Connectome wiring: yes, 2 neurons, 1 edges");
            FlyBrainRuntime rt = FlyBrainRuntime.get();
            // The scheduler and a slot are kept beyond close so they can be checked after
            // shutdown.
            pool = rt.scheduler();
            slot = pool.slot(rt.newBrain(rt.backendOrNull(), 1));
        }
        assertNull(FlyBrainRuntime.get());
        // After shutdown the runtime is gone, the slot refuses a submit, and the pool counts that
        // as its one failure.
        assertFalse(slot.submit(BrainInput.empty()));
        assertEquals(1, pool.failures());
    }

    @Test
    void backendCommandShowsSwitchesAndReportsFailures() throws Exception {
        int closedPort;
        // Port 0 binds a free port, and closing the socket leaves nothing listening there, so
        // python-ref has nothing to connect to.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Launch.config(dir, "[python]\nport = " + closedPort + "\n");
        try (Launch l = Launch.server(dir)) {
            l.until("the backend is ready", () -> FlyBrainRuntime.get().ready());
            l.send("flybrain backend");
            l.await("^Backend connectome-lif: Connectome LIF \\(synthetic placeholder");
            l.await("^Connectome wiring: yes, 284 neurons, 890 edges, motor neurons: no");
            l.await("^Loaded in \\d+ ms");
            // The suggestions must equal BACKEND_IDS, order included.
            assertEquals(FlyBrainConfig.BACKEND_IDS, l.onTick(() -> l.server().getCommands().getDispatcher()
                    .getCompletionSuggestions("flybrain backend ", l.server().createCommandSourceStack()).join().getList()));

            l.send("flybrain spawn 2");
            l.await("^Spawned 2 fly");
            // A switch is sent only after every fly holds a slot.
            l.until("both flies have a brain", () -> l.flies().stream().allMatch(f -> f.slot() != null));
            l.send("flybrain backend debug-reflex");
            l.await("^Backend debug-reflex ready: Debug reflex");
            l.until("both flies switched", () -> l.flies().stream()
                    .allMatch(f -> f.slot().brain().backend().id().equals("debug-reflex")));

            l.send("flybrain backend bogus");
            l.await("^Error: Unknown backend bogus, known: \\[connectome-lif, connectome-lif-coarse, debug-reflex, python-ref\\]");
            l.send("flybrain backend python-ref");
            // The failed switch must leave every fly on debug-reflex, which is checked again 200
            // ms later.
            l.await("^Error: Backend python-ref failed: .*\\. Flies keep their previous brain\\.");
            Launch.sleep(200);
            assertTrue(l.onTick(() -> l.flies().stream().allMatch(f -> f.slot().brain().backend().id().equals("debug-reflex"))));
        }
    }

    @Test
    void statsCountFliesWindowsAndRates() throws Exception {
        try (Launch l = Launch.server(dir)) {
            l.send("flybrain spawn 2");
            l.await("^Spawned 2 fly");
            // Waits for a nonzero window rate so the stats lines can demand nonzero counts.
            l.until("windows were done", () -> FlyBrainRuntime.get().load().windowsPerSecond() > 0);
            l.send("flybrain stats");
            l.await("^Flies now: 2 \\(0 wild of max 6, 2 kept\\)");
            l.await("^Brain connectome-lif ready \\| threads \\d+ \\| in flight \\d+");
            l.await("^Brain windows since world load: [1-9]\\d* done, \\d+ skipped \\(busy\\), 0 failed");
            l.await("^Last 5 s: [1-9][\\d.]* windows/fly/s \\(20 = real time\\), \\d+% skipped, fly ticks [\\d.]+ ms/tick");
            // "every 1. tick" with a 4.0 ms budget means no throttling at defaults.
            l.await("^Budget guard: every 1\\. tick \\(fly time [\\d.]+ ms of 4\\.0 ms max\\)");
            l.await("^Server tick [\\d.]+ ms \\([\\d.]+ TPS\\) \\| heap \\d+/\\d+ MB");
        }
    }

    @Test
    void configValuesAreReadAndInvalidOnesReset() throws Exception {
        // A valid backend, a valid float, the string "yes" for a boolean key and 999 for the cap.
        Launch.config(dir, "[brain]\nbackend = \"debug-reflex\"\n[flight]\nsensorRange = 4.5\nbehaviorLayer = \"yes\"\n"
                + "[spawning]\nnaturalSpawnMax = 999\n");
        try (Launch l = Launch.server(dir)) {
            // 4.5 is kept, "yes" reads as true, and 999 is replaced by the default 6.
            assertEquals(4.5, FlyBrainConfig.sensorRange());
            assertTrue(FlyBrainConfig.behaviorLayer());
            assertEquals(6, FlyBrainConfig.naturalSpawnMax());
            l.send("flybrain stats");
            l.await("^Brain debug-reflex ");
        }
        // After close the file holds the corrected values.
        String toml = Files.readString(dir.resolve("config/flybrain-common.toml"));
        assertTrue(toml.contains("backend = \"debug-reflex\"") && toml.contains("naturalSpawnMax = 6")
                && toml.contains("behaviorLayer = true") && toml.contains("sensorRange = 4.5"), toml);

        // An unknown backend id falls back to connectome-lif.
        Files.writeString(dir.resolve("config/flybrain-common.toml"), toml.replace("debug-reflex", "nonsense"));
        try (Launch l = Launch.server(dir)) {
            assertEquals("connectome-lif", FlyBrainConfig.backend());
        }
    }
}
