package de.evnezo.flybrain.brain.lif;

import de.evnezo.flybrain.brain.BrainState;

import java.util.SplittableRandom;

/**
 * The mutable state of one LIF brain instance; all arrays are allocated
 * up front in the constructor.
 */
public final class LifState implements BrainState {

    /** Membrane potential per neuron. */
    final float[] u;
    /** Synaptic conductance per neuron. */
    final float[] g;
    /** Remaining refractory steps per neuron. */
    final int[] refr;
    /** Delay ring of pending synaptic input, {@code n * slots} entries. */
    final float[] ring;
    /** Per-neuron spike flags. */
    final int[] spiked;
    /** Lifetime spike count per neuron. */
    final int[] spikeCount;
    /** This state's own random stream. */
    final SplittableRandom rng;

    /** Current slot of the delay ring. */
    int ringPos;
    /**
     * Advanced by the simulation code, not in this class.
     */
    long stepsSimulated;

    LifState(int n, int slots, long seed) {
        this.u = new float[n];
        this.g = new float[n];
        this.refr = new int[n];
        // n * slots is evaluated in int, so the product must stay within int range.
        this.ring = new float[n * slots];
        this.spiked = new int[n];
        this.spikeCount = new int[n];
        // Each state has its own seeded stream. The same seed reproduces the same draws regardless
        // of other states.
        this.rng = new SplittableRandom(seed);
    }

    @Override
    public String backendId() {
        return "connectome-lif";
    }

    /** Number of integration steps simulated so far. */
    public long stepsSimulated() {
        return stepsSimulated;
    }

    public float potential(int neuron) {
        return u[neuron];
    }

    public int spikeCount(int neuron) {
        return spikeCount[neuron];
    }
}
