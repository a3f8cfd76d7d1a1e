package de.evnezo.flybrain.brain;

/**
 * Mutable, backend-private brain <i>state</i>: the dynamic variables of a single running
 * brain.
 *
 * <p>One state instance belongs to one brain and is created by
 * {@link BrainBackend#createState(long)}; it is passed back to
 * {@link BrainBackend#process(BrainState, BrainInput, double)} for every step of that brain.
 */
public interface BrainState {

    /** Identifier matching the {@link BrainBackend#id()} that created this state. */
    String backendId();
}
