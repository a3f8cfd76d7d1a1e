package de.evnezo.flybrain.brain;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared, fixed-size thread pool that advances many {@link FlyBrain}s off the
 * server tick.
 *
 * <p>Each brain lives in a {@link Slot}: a busy flag, a version counter and the
 * most-recent {@link BrainOutput}. Submission is <b>non-blocking and skip-if-busy</b>: if a brain
 * is still computing its previous step the new request is <i>coalesced away</i> instead of
 * queueing — under overload you get fewer simulated steps, never unbounded lag. All threads
 * are daemons.
 */
public final class BrainScheduler implements AutoCloseable {

    private final ExecutorService pool;
    private final int threads;

    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong overruns   = new AtomicLong(); // skipped because busy
    private final AtomicLong failures   = new AtomicLong();
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile double avgComputeMs;

    public BrainScheduler(int threads) {
        this.threads = Math.max(1, threads);
        AtomicInteger n = new AtomicInteger();
        // Core and maximum size are equal and the queue is unbounded, so exactly `threads` workers
        // exist and extra tasks wait in the queue.
        this.pool = new ThreadPoolExecutor(
                this.threads, this.threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "FlyBrain-sim-" + n.incrementAndGet());
                    t.setDaemon(true);
                    // Workers run below normal priority so simulation competes less with the
                    // server thread.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                });
    }

    /** Default: half the available cores, between 1 and 8. */
    public static int defaultThreads() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 12 cores give 6 threads, 32 give 8, and 1 core gives 0, raised to 1.
        return Math.max(1, Math.min(8, cores / 2));
    }

    /** Per-brain slot; at most one step of its brain is in flight at a time. */
    public final class Slot {
        private volatile FlyBrain brain;
        private final AtomicBoolean running = new AtomicBoolean();
        /** Latest completed output (never null; starts {@link BrainOutput#silent}). */
        private volatile BrainOutput latest;
        /** Counter bumped on every finished step of the current brain. */
        private volatile long version;

        public Slot(FlyBrain brain) {
            this.brain = brain;
            this.latest = BrainOutput.silent(brain.backend().id());
        }

        /**
         * Submit one sim step. Returns {@code true} if queued, {@code false} if the brain was still
         * busy (skipped; increments {@link #overruns()}) or the pool rejected the task
         * (increments {@link #failures()}).
         */
        public boolean submit(BrainInput input) {
            // The CAS claims the slot. The flag is cleared only in the task's finally or on
            // rejection, so at most one step per slot is queued or running.
            if (!running.compareAndSet(false, true)) {
                overruns.incrementAndGet();
                return false;
            }
            // The brain is captured before queueing so the result can be matched against a later
            // replace().
            final FlyBrain b = brain;
            inFlight.incrementAndGet();
            try {
                pool.execute(() -> {
                    try {
                        BrainOutput out = b.process(input);
                        // drop the result if the brain was hot-swapped mid-flight; the lock keeps
                        // replace() from running between the check and the write
                        synchronized (this) {
                            if (b == brain) {
                                latest = out;
                                // A non-atomic increment is enough because the running flag allows
                                // only one task per slot to write here.
                                version++;
                            }
                        }
                        // This is counted even when the result was dropped after a swap.
                        completed.incrementAndGet();
                        // Weight 0.02, starting from 0: a steady 10 ms step reads about 6.4 ms
                        // after 50 steps.
                        avgComputeMs = avgComputeMs * 0.98 + out.computeMs() * 0.02; // EMA
                    } catch (Throwable t) {
                        failures.incrementAndGet();
                    } finally {
                        inFlight.decrementAndGet();
                        running.set(false);
                    }
                });
                return true;
            } catch (RuntimeException full) {
                inFlight.decrementAndGet();
                running.set(false);
                failures.incrementAndGet();
                return false;
            }
        }

        public BrainOutput latest() { return latest; }
        public long version() { return version; }
        public boolean busy() { return running.get(); }
        public FlyBrain brain() { return brain; }
        /** Swap the underlying brain. */
        public synchronized void replace(FlyBrain newBrain) {
            // This does not wait for an in-flight step. That step's result is dropped by the
            // identity check, and the slot stays busy until it ends. version is not reset.
            brain = newBrain;
            latest = BrainOutput.silent(newBrain.backend().id());
        }
    }

    public Slot slot(FlyBrain brain) { return new Slot(brain); }

    public int threads() { return threads; }
    public long completed() { return completed.get(); }
    public long overruns() { return overruns.get(); }
    public long failures() { return failures.get(); }
    public int inFlight() { return inFlight.get(); }
    public double avgComputeMs() { return avgComputeMs; }

    /**
     * Interrupts running steps and discards queued ones, which never run.
     */
    @Override public void close() { pool.shutdownNow(); }
}
