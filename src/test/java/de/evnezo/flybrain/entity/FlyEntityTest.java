/*
 * Spawns one fly 70 blocks up through the spawn helper, inside onTick so the world is changed on
 * the server's tick. Each test then follows the fly's counters: decodedWindows, flightTicks and
 * command. Two tests record values from a ServerTickEvent listener at the END phase of each tick,
 * and each stops recording by its own check rather than by leaving the Forge bus. The failure test
 * shows that a broken step holds decoding at its count until a backend swap clears it.
 */
package de.evnezo.flybrain.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.Launch;
import de.evnezo.flybrain.motor.MotorCommand;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FlyEntity's brain step: hovering between lockstep windows, a backend swap and the failure latch. */
class FlyEntityTest {
    @TempDir
    Path dir;

    @Test
    void lockstepFlyHoversUntilItsWindowArrives() throws Exception {
        // Written before Launch.server, so this server starts on the debug-reflex backend; each
        // test gets its own temporary directory, so the other tests run without this config.
        Launch.config(dir, "[brain]\nbackend = \"debug-reflex\"\n");
        try (Launch l = Launch.server(dir)) {
            FlyEntity fly = l.onTick(() -> spawn(l.server().overworld(), true));
            List<Object[]> ticks = new ArrayList<>();
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
                // The size check ends the recording at 40 entries; the listener stays registered
                // but adds nothing after that.
                if (e.phase == TickEvent.Phase.END && ticks.size() < 40) {
                    ticks.add(new Object[] {fly.decodedWindows(), fly.m_20184_(), fly.m_20182_()});
                }
            });
            l.until("40 ticks passed", () -> ticks.size() == 40);
            int hovered = 0;
            for (int i = 1; i < ticks.size(); i++) {
                // An unchanged decoded count means this tick ran between windows, so it counts as
                // a hover tick.
                if (ticks.get(i)[0].equals(ticks.get(i - 1)[0])) {
                    hovered++;
                    assertEquals(Vec3.f_82478_, ticks.get(i)[1]);
                    // Positions are compared through their string forms, so the fly must not have
                    // moved between the two ticks.
                    assertEquals(ticks.get(i - 1)[2].toString(), ticks.get(i)[2].toString());
                }
            }
            // Needs at least one hover tick and more than 5 new windows over the 40 ticks; for
            // example, counts going from 0 to 8 with repeats in between pass.
            assertTrue(hovered > 0 && (int) ticks.get(39)[0] > (int) ticks.get(0)[0] + 5, "hovered " + hovered);
        }
    }

    @Test
    void aFailingBrainStepIsLatchedUntilTheBackendIsSwapped() throws Exception {
        try (Launch l = Launch.server(dir)) {
            FlyEntity fly = l.onTick(() -> spawn(l.server().overworld(), false));
            // Waits until the brain has decoded once, so the failure below hits a brain that is
            // already running.
            l.until("a window was decoded", () -> fly.decodedWindows() > 0);
            // An entity that throws when the fly's sensors look at it breaks the brain step.
            ItemEntity bad = l.onTick(() -> {
                ItemEntity e = new ItemEntity(fly.m_9236_(), fly.m_20185_(), fly.m_20186_(), fly.m_20189_() + 1,
                        new ItemStack(Items.f_42590_)) {
                    // The override makes m_5833_ throw, so any code that calls it on this item
                    // while sampling fails with the exception.
                    @Override public boolean m_5833_() { throw new IllegalStateException("broken entity"); }
                };
                e.m_20242_(true);
                fly.m_9236_().m_7967_(e);
                return e;
            });
            // IDLE shows the failure has been latched; the counters are read after this so both
            // start from the latched state.
            l.until("the fly flies on IDLE", () -> fly.command() == MotorCommand.IDLE);
            int decoded = l.onTick(fly::decodedWindows);
            int flown = l.onTick(fly::flightTicks);
            Launch.sleep(500);
            assertEquals(decoded, l.onTick(fly::decodedWindows));
            // Over 500 ms the decoded count stays put while flightTicks grows by more than 3, so
            // the fly keeps flying on IDLE without running its brain.
            assertTrue(l.onTick(fly::flightTicks) > flown + 3);
            l.onTick(() -> {
                bad.m_146870_();
                return null;
            });
            Launch.sleep(500);
            // Calling m_146870_ on the throwing item does not clear the latch: after another 500
            // ms the count is still unchanged.
            assertEquals(decoded, l.onTick(fly::decodedWindows));
            // Only the backend swap command clears it; the ready line is awaited before polling
            // for a decode past the latched count.
            l.send("flybrain backend debug-reflex");
            l.await("^Backend debug-reflex ready");
            l.until("the swapped brain decodes again", () -> fly.decodedWindows() > decoded);
        }
    }

    @Test
    void aLockstepFlyKeepsDecidingAfterABackendSwap() throws Exception {
        try (Launch l = Launch.server(dir)) {
            FlyEntity fly = l.onTick(() -> spawn(l.server().overworld(), true));
            l.until("a window was decoded", () -> fly.decodedWindows() > 0);
            FlyBrainRuntime.get().backend("debug-reflex").get(30, TimeUnit.SECONDS);
            // The swap is seen at the start of the tick after one that decoded nothing, so the fly
            // is still waiting on a window of the old brain when it gets the new one.
            int[] last = {-1};
            CompletableFuture<Integer> swapped = new CompletableFuture<>();
            // The one-element array last lets the lambda update the previous count; it starts at
            // -1, so the first recorded tick can never match it.
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
                if (e.phase == TickEvent.Phase.END && !swapped.isDone()) {
                    // Equal counts on two ticks in a row mean this tick decoded nothing, which is
                    // when activate is called; the future keeps the count at that moment.
                    if (fly.decodedWindows() == last[0]) {
                        FlyBrainRuntime.get().activate("debug-reflex");
                        swapped.complete(last[0]);
                    }
                    last[0] = fly.decodedWindows();
                }
            });
            int decoded = swapped.get(30, TimeUnit.SECONDS);
            // The new brain must push the count above the one saved at the swap.
            l.until("the swapped brain decodes again", () -> fly.decodedWindows() > decoded);
        }
    }

    /** A fly in open air above spawn, with or without lockstep. */
    private static FlyEntity spawn(ServerLevel level, boolean lockstep) {
        FlyEntity fly = ModEntities.FLY.get().m_20615_(level);
        fly.m_7678_(0.5, 70, 0.5, 0, 0);
        // Position and lockstep are set before m_7967_ adds the fly to the level.
        fly.setLockstep(lockstep);
        fly.m_21530_();
        level.m_7967_(fly);
        return fly;
    }
}
