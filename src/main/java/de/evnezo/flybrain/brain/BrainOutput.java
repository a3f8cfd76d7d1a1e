package de.evnezo.flybrain.brain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spike-rate readout produced by a backend for a single simulation step.
 *
 * <p>{@link #rates} / {@link #inputRates} map a neuron-population or channel name
 * to a firing rate.
 *
 * <p>Outputs are immutable, so they can be read safely from other threads.
 */
public final class BrainOutput {

    private final Map<String, Float> rates;
    private final Map<String, Float> inputRates;
    private final long spikes;
    private final double simulatedMs;
    private final double computeMs;
    private final String backendId;

    public BrainOutput(Map<String, Float> rates,
                       Map<String, Float> inputRates,
                       long spikes,
                       double simulatedMs,
                       double computeMs,
                       String backendId) {
        // Both maps are copied, so later changes to the caller's maps never show here. Null maps
        // are not accepted.
        this.rates = Collections.unmodifiableMap(new LinkedHashMap<>(rates));
        this.inputRates = Collections.unmodifiableMap(new LinkedHashMap<>(inputRates));
        this.spikes = spikes;
        this.simulatedMs = simulatedMs;
        this.computeMs = computeMs;
        this.backendId = backendId;
    }

    /** Silent readout (no spikes yet / backend not running). */
    public static BrainOutput silent(String backendId) {
        // Zero spikes and zero times; the backend id is kept so readers can still tell which
        // backend the slot uses.
        return new BrainOutput(Map.of(), Map.of(), 0L, 0.0, 0.0, backendId);
    }

    /** Rate of a named population, 0 if unknown. */
    public float rate(String population) {
        Float r = rates.get(population);
        // Unknown and zero read alike; use has() to tell a silent population from one this backend
        // does not report.
        return r == null ? 0f : r;
    }

    /** True if this backend reported a rate for the given (case-sensitive) population. */
    public boolean has(String population) { return rates.containsKey(population); }

    /** Immutable view (never null). */
    public Map<String, Float> rates() { return rates; }

    /** Input channel rates reported for this step. */
    public Map<String, Float> inputRates() { return inputRates; }

    public long spikes() { return spikes; }
    public double simulatedMs() { return simulatedMs; }
    public double computeMs() { return computeMs; }
    public String backendId() { return backendId; }

    /** Copy with the wall-clock {@code computeMs} set (used by {@link FlyBrain}). */
    public BrainOutput withComputeMs(double ms) {
        // Only computeMs differs; the maps are copied again by the constructor.
        return new BrainOutput(rates, inputRates, spikes, simulatedMs, ms, backendId);
    }
}
