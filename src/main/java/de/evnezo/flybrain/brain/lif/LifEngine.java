package de.evnezo.flybrain.brain.lif;

import java.util.Arrays;
import java.util.SplittableRandom;

/**
 * A discretized leaky-integrate-and-fire simulation of the whole network.
 *
 * <p>The membrane is integrated exactly (not Euler) with exponential conductance
 * synapses. Arithmetic is single-float and the data layout is flat arrays;
 * spikes are delivered through a ring buffer after a fixed synaptic delay.
 */
public final class LifEngine {

    public final FbrainNetwork net;
    public final LifParams params;

    private final float decayV, gToV, decayG, threshold, reset, synScale, poissonKick;
    private final int delay, refSteps;
    private final boolean[] noRefractory;
    private final float[] weights; // possibly input-clamped copy (see constructor)

    /**
     * @param net        signed-weight network
     * @param stimulated neurons to exempt from refractoriness
     *                   (len = neuronCount) — typically every neuron that
     *                   receives an external drive
     */
    public LifEngine(FbrainNetwork net, LifParams p, boolean[] stimulated) {
        this(net, p, stimulated, false);
    }

    /**
     * @param clampStimulated if true, every recurrent synapse onto a stimulated
     *   neuron is removed: sensory-driven neurons are then driven ONLY by their
     *   external channel, never by recurrent input from the network.
     */
    public LifEngine(FbrainNetwork net, LifParams p, boolean[] stimulated, boolean clampStimulated) {
        this.net = net;
        this.params = p;
        double dt = p.dtMs();
        // Per-step decay factors. For example, dt 0.1 ms and tau 20 ms give exp(−0.005) ≈ 0.995.
        double dv = Math.exp(-dt / p.tauMembraneMs());
        double dg = Math.exp(-dt / p.tauSynapseMs());
        this.decayV = (float) dv;
        this.decayG = (float) dg;
        // Exact one-step propagator from conductance to membrane.
        this.gToV = (float) ((p.tauSynapseMs() / (p.tauSynapseMs() - p.tauMembraneMs())) * (dg - dv));
        // Voltages are held relative to rest, so rest is 0 and decay pulls toward 0.
        this.threshold = (float) (p.vThresholdMv() - p.vRestMv());
        this.reset = (float) (p.vResetMv() - p.vRestMv());
        this.synScale = (float) p.wSynMv();
        this.poissonKick = (float) (p.wSynMv() * p.poissonScale());
        this.delay = p.delaySteps();
        this.refSteps = p.refractorySteps();
        // A null array exempts no neuron. The clone keeps later caller changes out of the engine.
        this.noRefractory = stimulated == null ? new boolean[net.neuronCount] : stimulated.clone();
        if (noRefractory.length != net.neuronCount) {
            throw new IllegalArgumentException("stimulated length");
        }
        if (clampStimulated && stimulated != null) {
            // The clamp works on a copy, so the network's own weights, and any other engine on the
            // same network, are unaffected.
            float[] masked = net.weights.clone();
            for (int e = 0; e < net.targets.length; e++) {
                if (stimulated[net.targets[e]]) masked[e] = 0f;
            }
            this.weights = masked;
        } else {
            this.weights = net.weights;
        }
    }

    /** Number of synapses zeroed by the input clamp (0 if unclamped). */
    public int clampedEdges() {
        // Reference equality tells the clamped copy from the shared array. Edges already 0 in the
        // network are not counted.
        if (weights == net.weights) return 0;
        int c = 0;
        for (int e = 0; e < weights.length; e++) if (weights[e] == 0f && net.weights[e] != 0f) c++;
        return c;
    }

    /**
     * The ring has delay + 1 slots of neuronCount floats each.
     */
    public LifState newState(long seed) { return new LifState(net.neuronCount, delay + 1, seed); }

    /** A Poisson rate train onto a set of neurons at a given dose. */
    public static record Drive(int[] neurons, double rateHz, float kickMv) {}

    /** A driven input: {@code neurons} excited by independent Poisson trains at {@code rateHz}. */
    public Drive sensory(int[] neurons, double rateHz) {
        return new Drive(neurons, rateHz, poissonKick);
    }

    /**
     * Advances {@code steps} time steps of {@code dtMs} under the given drives.
     * @return total spikes emitted this call
     */
    public long run(LifState s, Drive[] drives, int steps) {
        final int n = net.neuronCount;
        final float[] u = s.u, g = s.g, ring = s.ring;
        final int[] refr = s.refr, spiked = s.spiked, count = s.spikeCount;
        final int[] off = net.offsets, tg = net.targets; final float[] w = weights;
        final int slots = delay + 1;
        // Counts are reset on every call, so rateHz only ever describes the most recent run.
        Arrays.fill(count, 0);
        long total = 0;
        final double[] prob = new double[drives.length];
        for (int i = 0; i < drives.length; i++) {
            // The per-step firing chance is rate × dt / 1000. For example, 200 Hz at 0.1 ms gives
            // 0.02. Rates above 1000 / dt saturate at one kick per step.
            prob[i] = Math.min(1.0, Math.max(0, drives[i].rateHz * params.dtMs() / 1000.0));
        }

        for (int step = 0; step < steps; step++) {
            final int pos = s.ringPos;
            // With slots = delay + 1, this is also the slot written in step 3. Current scheduled
            // at step t is therefore consumed at step t + delay + 1.
            final int pb = ((pos + slots - 1) % slots) * n; // slot due this step

            // 1) integrate membranes + consume due slot + threshold scan
            int nsp = 0;
            for (int i = 0; i < n; i++) {
                float incoming = ring[pb + i];
                ring[pb + i] = 0f;
                float gi;
                if (refr[i] > 0) {
                    // Refractory: incoming current is dropped and the state stays frozen.
                    if (--refr[i] > 0) continue;
                    gi = g[i];
                } else {
                    gi = g[i] + incoming;
                }
                float ui = u[i] * decayV + gi * gToV;
                gi *= decayG;
                // Flush tiny values to exact 0 to avoid slow denormal arithmetic.
                u[i] = Math.abs(ui) < 1e-6f ? 0f : ui;
                g[i] = Math.abs(gi) < 1e-6f ? 0f : gi;
                // The threshold is relative to rest and tested before the flush.
                if (ui > threshold) spiked[nsp++] = i;
            }

            // 2) external Poisson drive, applied after the threshold scan
            for (int d = 0; d < drives.length; d++) {
                // Kicks land after the scan, so they can only cause a spike on the next step.
                // Refractory neurons get no kick.
                poisson(s.rng, u, refr, drives[d].neurons, prob[d], drives[d].kickMv);
            }

            // 3) deliver spikes into the ring slot due after the synaptic delay
            if (nsp > 0) {
                final int db = ((pos + delay) % slots) * n;
                for (int k = 0; k < nsp; k++) {
                    final int sidx = spiked[k];
                    for (int e = off[sidx], end = off[sidx + 1]; e < end; e++) {
                        // Spikes add to conductance, not directly to the membrane, so their effect
                        // on u is spread over later steps.
                        ring[db + tg[e]] += w[e] * synScale;
                    }
                }
                // reset spikers and start refractoriness; stimulated neurons
                // skip the refractory period
                for (int k = 0; k < nsp; k++) {
                    int i = spiked[k];
                    u[i] = reset;
                    g[i] = 0f;
                    // Slot pos is the one consumed next step, so the spiker restarts with no
                    // pending input.
                    ring[pos * n + i] = 0f; // drop any same-slot scheduled current
                    // Exempt neurons can fire again on the very next step.
                    refr[i] = noRefractory[i] ? 0 : refSteps;
                    count[i]++;
                }
            }
            total += nsp;
            s.ringPos = (pos + 1) % slots;
        }
        s.stepsSimulated += steps;
        return total;
    }

    /** Skip-ahead Poisson thinning: draws inter-arrival gaps from Geometric(p). */
    private static void poisson(SplittableRandom rng, float[] u, int[] refr,
                                 int[] neurons, double p, float kick) {
        int n = neurons.length;
        if (p <= 0 || n == 0) return;
        if (p >= 1) {
            // p ≥ 1 kicks every non-refractory neuron. The geometric path below would take the log
            // of 0.
            for (int i : neurons) if (refr[i] == 0) u[i] += kick;
            return;
        }
        double logq = Math.log1p(-p); // < 0
        // nextDouble is in [0, 1), so the log argument is in (0, 1] and stays finite. Each neuron
        // is hit independently with probability p, about p × n kicks per call.
        long j = (long) (Math.log(1.0 - rng.nextDouble()) / logq);
        while (j < n) {
            int i = neurons[(int) j];
            if (refr[i] == 0) u[i] += kick;
            j += 1 + (long) (Math.log(1.0 - rng.nextDouble()) / logq);
        }
    }

    /** Mean firing rate (Hz) of a population over the last {@code steps} run. */
    public float rateHz(LifState s, int[] population, int steps) {
        if (population.length == 0 || steps <= 0) return 0f;
        long sp = 0;
        for (int i : population) sp += s.spikeCount[i];
        // For example, 20 spikes over 10 neurons in 100 steps of 0.1 ms gives 20 / (10 × 0.01 s) =
        // 200 Hz. steps must equal the last run's steps.
        return (float) (sp / ((double) population.length * steps * params.dtMs() / 1000.0));
    }
}
