package de.evnezo.flybrain.brain;

/**
 * Strategy seam between the mod and any fly-brain implementation.
 *
 * <p>Contract:
 * <ul>
 *   <li>{@link #process} is called once per sim step; a brain's state is advanced by at most
 *       one scheduler task at a time.</li>
 *   <li>The server reads only {@link BrainOutput}; static data is described by the
 *       {@link BrainInfo}.</li>
 * </ul>
 */
public interface BrainBackend extends AutoCloseable {

    /** Stable string id of this backend. */
    String id();

    /** Static description + neuron/edge counts. */
    BrainInfo info();

    /** Create a fresh mutable state. {@code seed} for reproducibility within a brain type. */
    BrainState createState(long seed);

    /**
     * Advance the brain by {@code dtMillis} of biological time.
     *
     * @param state      this brain's mutable state
     * @param input      sensory stimulus (may be {@link BrainInput#empty()})
     * @param dtMillis   biological milliseconds to advance
     * @return rates for every returned population
     */
    BrainOutput process(BrainState state, BrainInput input, double dtMillis);

    /**
     * No-op by default for backends that hold nothing to release. This override declares no
     * checked exception, so callers of close() need no catch.
     */
    @Override default void close() {}
}
