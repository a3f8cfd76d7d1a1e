/*
 * Each test starts the server launcher in a fresh directory, types console commands and waits for
 * the replies. World state is read on the tick thread through onTick and until. Some checks run
 * inside an until loop, so a broken rule fails the test at the moment it is seen rather than only
 * at the end.
 */
package de.evnezo.flybrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.motor.MotorCommand;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spawning, brain-driven flight, the debug report from the console and the budget guard, through the server launcher. */
class WorldJobsTest {
    @TempDir
    Path dir;

    @Test
    void spawnPutsPersistentFliesInFrontOfTheSource() throws Exception {
        try (Launch l = Launch.server(dir)) {
            // A thread-safe list, because the listener runs on the server thread while the test
            // reads it.
            List<Vec3> joined = new CopyOnWriteArrayList<>();
            // Records every entity that joins a level; the test expects exactly the three spawned
            // ones.
            MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> joined.add(e.getEntity().m_20182_()));
            l.send("flybrain spawn 3");
            // The brain may still be loading when the reply is printed.
            l.await("^Spawned 3 fly/flies \\(brain: connectome-lif (ready|loading)\\)");
            assertEquals(3, joined.size());
            for (Vec3 p : joined) {
                // The console stands at (0.5, 64, 0.5) facing +Z: two blocks ahead, 1.5 up, up to 2 blocks apart.
                assertTrue(Math.abs(p.f_82479_ - 0.5) <= 2 && Math.abs(p.f_82481_ - 2.5) <= 2 && p.f_82480_ == 65.5, p.toString());
            }
            // Command-spawned flies must be persistent and not flagged as natural.
            assertTrue(l.onTick(() -> l.flies().stream().allMatch(f -> f.isPersistenceRequired() && !f.naturalSpawn())));
            // The count must lie between 1 and 200.
            l.send("flybrain spawn 0");
            l.await("^Error: Integer must not be less than 1, found 0");
            l.send("flybrain spawn 201");
            l.await("^Error: Integer must not be more than 200, found 201");
        }
    }

    @Test
    void fliesFlyOnTheirBrainAndEscapeWallsWithoutPassingThem() throws Exception {
        try (Launch l = Launch.server(dir)) {
            l.send("fill -4 64 -3 5 71 8 glass hollow");
            l.await("^Successfully filled");
            l.send("flybrain spawn 3");
            l.await("^Spawned 3 fly");
            // The air inside the hollow box: the walls fill x -4 and 5, y 64 and 71, and z -3 and
            // 8.
            AABB inside = new AABB(-3, 65, -2, 5, 71, 8);
            // Every poll also asserts that each fly's box lies inside that air, so leaving the box
            // fails at once; the loop ends when any fly has triggered an escape.
            l.until("a fly escaped from a looming wall", () -> {
                for (FlyEntity f : l.flies()) {
                    AABB b = f.m_20191_();
                    assertTrue(b.f_82288_ >= inside.f_82288_ && b.f_82291_ <= inside.f_82291_ && b.f_82289_ >= inside.f_82289_
                            && b.f_82292_ <= inside.f_82292_ && b.f_82290_ >= inside.f_82290_ && b.f_82293_ <= inside.f_82293_,
                            "left the glass box: " + f);
                }
                return l.flies().stream().anyMatch(f -> f.escapeTriggers() > 0);
            });
            // Every fly, not only the one that escaped, must have decoded windows, flown ticks, a
            // full set of input channels, DESCENDING_NEURONS mode and both wing values above zero.
            for (FlyEntity f : l.onTick(l::flies)) {
                assertTrue(f.decodedWindows() > 0 && f.flightTicks() > 0);
                assertEquals(BrainInput.ALL_CHANNELS.length, f.lastInput().rates().size());
                assertEquals(MotorCommand.Mode.DESCENDING_NEURONS, f.command().mode());
                assertTrue(f.wingL() > 0 && f.wingR() > 0);
            }
        }
    }

    @Test
    void debugFromTheConsoleReportsTheNearestFly() throws Exception {
        try (Launch l = Launch.server(dir)) {
            l.send("flybrain debug");
            // Run before any fly exists, so the command reports none within 64 blocks.
            l.await("^Error: No fly within 64 blocks");
            l.send("flybrain spawn 1");
            l.await("^Spawned 1 fly");
            // Waits for a decoded window so the report has data to show.
            l.until("a window was decoded", () -> l.flies().get(0).decodedWindows() > 0);
            l.send("flybrain debug");
            l.await("^Fly #\\d+$");
            l.await("^Sensors Hz: LC4 \\d+/\\d+  LPLC2 ");
            // The DNg02 rate must start with 1 to 9, so it is nonzero.
            l.await("^Neurons Hz: GF\\(DNp01\\) \\d+/\\d+  DNg02 [1-9]");
            l.await("^Brain: \\d+ spikes in 50 ms bio");
            l.await("^Motor: thrust [+-][\\d.]+ yaw .*\\(DESCENDING_NEURONS\\)");
            l.await("^Flight: yaw -?\\d+ deg, speed [\\d.]+ b/s");
        }
    }

    @Test
    void budgetGuardThrottlesOverBudgetAndRecovers() throws Exception {
        // 0 switches the guard off, so the smallest budget that guards is used.
        Launch.config(dir, "[performance]\nmaxBrainMsPerTick = 0.001\n");
        try (Launch l = Launch.server(dir)) {
            l.send("flybrain spawn 20");
            l.await("^Spawned 20 fly");
            // Twenty flies against a budget of 0.001 ms push the throttle above 1.
            l.until("the throttle rose", () -> FlyBrainRuntime.get().brainThrottle() > 1);
            l.send("flybrain stats");
            // Stats must show the throttle at 2 to 8.
            l.await("^Budget guard: every [2-8]\\. tick");
            l.send("kill @e[type=flybrain:fly]");
            l.await("^Killed 20 entities");
            // With every fly killed, the throttle must fall back to 1 and the smoothed fly time to
            // at most 0.0006 ms.
            l.until("the throttle fell back", () -> FlyBrainRuntime.get().brainThrottle() == 1);
            assertFalse(l.onTick(() -> FlyBrainRuntime.get().flyMsSmoothed() > 0.0006));
        }
    }
}
