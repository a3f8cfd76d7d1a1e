/*
 * Tests the scheduler's per-slot rules with a backend whose step blocks on latches, so each test
 * can hold a step mid-run while it submits again or swaps the brain. awaitIdle polls the slot's
 * busy flag until the step has finished. One test shows that a slot with a running step refuses a
 * new submit even while a worker is free, and counts the refusal as an overrun. The other shows
 * that replacing a slot's brain mid-step lets the old step complete but drops its output, so the
 * next step runs on the new brain.
 */
package de.evnezo.flybrain.brain;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrainSchedulerTest {

    /** A backend whose step reports that it started, then waits until released. */
    private static final class Blocking implements BrainBackend {
        /**
         * The id also names the single rate in each output, so a result shows which brain produced
         * it.
         */
        final String id;
        final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Its count is the number of releases needed, so 0 never blocks and 1 blocks until one
         * countDown.
         */
        final CountDownLatch release;

        Blocking(String id, int waits) {
            this.id = id;
            this.release = new CountDownLatch(waits);
        }

        @Override public String id() { return id; }
        /**
         * Fixed info built from the id.
         */
        @Override public BrainInfo info() { return new BrainInfo(id, id, "", "", false, 0, 0, false, "{}"); }
        @Override public BrainState createState(long seed) { return () -> id; }

        @Override
        public BrainOutput process(BrainState state, BrainInput input, double dtMillis) {
            entered.countDown();
            try {
                // The wait is bounded, so a test that never releases still ends within 5 s.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since process cannot throw InterruptedException.
                Thread.currentThread().interrupt();
            }
            return new BrainOutput(Map.of(id, 1f), Map.of(), 0, dtMillis, 0, id);
        }
    }

    /**
     * Polls every 1 ms and fails after 5 s.
     */
    private static void awaitIdle(BrainScheduler.Slot slot) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (slot.busy()) {
            assertTrue(System.nanoTime() < deadline, "step did not finish");
            Thread.sleep(1);
        }
    }

    @Test
    void submitWhileBusyIsSkippedAsOverrun() throws InterruptedException {
        // Two workers, so the refused submit below cannot be due to a lack of threads.
        try (BrainScheduler scheduler = new BrainScheduler(2)) {
            Blocking backend = new Blocking("a", 1);
            BrainScheduler.Slot slot = scheduler.slot(new FlyBrain(backend, 1L, 10.0));
            assertTrue(slot.submit(BrainInput.empty()));
            // Waits until the step is actually inside process, so the slot is surely busy.
            assertTrue(backend.entered.await(5, TimeUnit.SECONDS));
            // A free worker exists, but the slot still holds its running step.
            assertFalse(slot.submit(BrainInput.empty()));
            assertEquals(1, scheduler.overruns());
            backend.release.countDown();
            awaitIdle(slot);
            // One finished step gives version 1 and rate 1 under the id "a".
            assertEquals(1, slot.version());
            assertEquals(1f, slot.latest().rate("a"));
            assertEquals(1, scheduler.completed());
        }
    }

    @Test
    void hotSwapDropsTheOldBrainsResult() throws InterruptedException {
        // One worker, so the new brain's step can only run after the old one ends.
        try (BrainScheduler scheduler = new BrainScheduler(1)) {
            Blocking old = new Blocking("old", 1);
            Blocking fresh = new Blocking("new", 0);
            BrainScheduler.Slot slot = scheduler.slot(new FlyBrain(old, 1L, 10.0));
            assertTrue(slot.submit(BrainInput.empty()));
            assertTrue(old.entered.await(5, TimeUnit.SECONDS));
            // Replaced while the old step is still blocked inside process.
            slot.replace(new FlyBrain(fresh, 1L, 10.0));
            old.release.countDown();
            awaitIdle(slot);
            // The old step ran to completion, but its output never reached the slot.
            assertEquals(1, scheduler.completed());
            // Version stays 0, and latest carries the new brain's id with no rates.
            assertEquals(0, slot.version());
            assertEquals("new", slot.latest().backendId());
            assertTrue(slot.latest().rates().isEmpty());
            // The next step runs the new brain.
            assertTrue(slot.submit(BrainInput.empty()));
            awaitIdle(slot);
            assertEquals(1f, slot.latest().rate("new"));
        }
    }
}
