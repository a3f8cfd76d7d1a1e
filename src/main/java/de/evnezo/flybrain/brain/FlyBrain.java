package de.evnezo.flybrain.brain;

/**
 * One brain instance: a {@link BrainBackend} + its own mutable {@link BrainState} +
 * a fixed biological-time step.
 *
 * <p>Thread-safety: a single {@code FlyBrain} must only be advanced from one thread at a
 * time (the {@link BrainScheduler}'s per-brain slot guarantees this). Reading the last
 * produced {@link BrainOutput} concurrently is safe because outputs are immutable.
 */
public final class FlyBrain {

    private final BrainBackend backend;
    private final BrainState state;
    private final double bioMillisPerStep;

    /**
     * @param backend         which brain implementation to drive
     * @param seed            reproducibility seed for the brain's internals
     * @param bioMillisPerStep biological milliseconds advanced per {@link #process} call
     *                        (must be &gt; 0)
     */
    public FlyBrain(BrainBackend backend, long seed, double bioMillisPerStep) {
        // Written as !(x > 0) so NaN is rejected too; x <= 0 would let NaN through.
        if (!(bioMillisPerStep > 0)) {
            throw new IllegalArgumentException("bioMillisPerStep must be > 0");
        }
        this.backend = backend;
        // The state is created once from the seed and reused for every step of this brain.
        this.state = backend.createState(seed);
        this.bioMillisPerStep = bioMillisPerStep;
    }

    /** Advance this brain by one fixed biological step under the given sensory stimulus. */
    public BrainOutput process(BrainInput input) {
        long t0 = System.nanoTime();
        // A null input is treated as an idle fly.
        BrainOutput out = backend.process(state, input == null ? BrainInput.empty() : input, bioMillisPerStep);
        // wall-clock compute time is measured here so every backend gets a consistent measurement.
        return out.withComputeMs((System.nanoTime() - t0) / 1_000_000.0);
    }

    public BrainBackend backend() { return backend; }

    public BrainInfo info() { return backend.info(); }
}
