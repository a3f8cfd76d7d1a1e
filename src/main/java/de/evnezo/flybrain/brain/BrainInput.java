package de.evnezo.flybrain.brain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backend-agnostic <b>sensory stimulus</b> for the brain.
 *
 * <p>A firing rate in Hz, clamped to {@code [0, MAX_RATE_HZ]}, per named stimulation
 * channel. Empty by default (= idle fly).
 *
 * <p>Built via {@link Builder}; immutable and cheap to construct, so the server
 * can compose a stimulus per tick and hand it to the async brain thread.
 */
public final class BrainInput {

    // Stimulus channel names (case-sensitive lookup).
    public static final String LC4_L = "LC4_L";
    public static final String LC4_R = "LC4_R";
    public static final String LPLC2_L = "LPLC2_L";
    public static final String LPLC2_R = "LPLC2_R";
    public static final String LC11_L = "LC11_L";
    public static final String LC11_R = "LC11_R";
    /**
     * The value has a lowercase 'a' while the constant name is uppercase; lookups are
     * case-sensitive, so use the constant.
     */
    public static final String LC10A_L = "LC10a_L";
    public static final String LC10A_R = "LC10a_R";
    public static final String HS_L = "HS_L";
    public static final String HS_R = "HS_R";
    public static final String VS_L = "VS_L";
    public static final String VS_R = "VS_R";
    public static final String OCELLAR_L = "OCELLAR_L";
    public static final String OCELLAR_R = "OCELLAR_R";
    public static final String JO_CE_L = "JO_CE_L";
    public static final String JO_CE_R = "JO_CE_R";

    /** All stimulus channel names. */
    public static final String[] ALL_CHANNELS = {
            LC4_L, LC4_R, LPLC2_L, LPLC2_R, LC11_L, LC11_R,
            LC10A_L, LC10A_R, HS_L, HS_R, VS_L, VS_R,
            OCELLAR_L, OCELLAR_R, JO_CE_L, JO_CE_R,
    };

    /** Maximum firing rate an input is clamped to (Hz). */
    public static final double MAX_RATE_HZ = 500.0;

    private final Map<String, Float> rates;

    private BrainInput(Map<String, Float> rates) {
        // The map is already a private copy from build(), so wrapping it read-only makes this
        // input immutable. Channels keep the order they were first set in.
        this.rates = Collections.unmodifiableMap(rates);
    }

    /** Convenience builder. */
    public static Builder builder() { return new Builder(); }

    /** Empty stimulus (= idle fly). */
    public static BrainInput empty() { return new Builder().build(); }

    /** Rate (Hz) for this channel; 0 if not present. */
    public float rate(String channel) {
        Float r = rates.get(channel);
        // A missing channel reads the same as one explicitly set to 0.
        return r == null ? 0f : r;
    }

    /** Immutable view of all set channels. */
    public Map<String, Float> rates() { return rates; }

    /** Builder for composing a {@link BrainInput} ergonomically. */
    public static final class Builder {
        private final Map<String, Float> rates = new LinkedHashMap<>();

        /** Set the rate for a named channel (clamped to {@code [0, MAX_RATE_HZ]}, NaN/negatives to 0). */
        public Builder set(String channel, double hz) {
            // Only null or empty names are rejected; unknown channel names are stored as given.
            if (channel == null || channel.isEmpty()) {
                throw new IllegalArgumentException("channel name");
            }
            // The value is clamped before the float cast, so it always fits in [0, 500].
            rates.put(channel, (float) sanitize(hz));
            return this;
        }

        /** Add (additive, clamped) to the current value of a channel. */
        public Builder add(String channel, double hz) {
            // The addend is sanitized, then set() clamps the sum: 400 + 300 gives 500. A negative
            // addend becomes 0, so add() never lowers a rate.
            return set(channel, rates.getOrDefault(channel, 0f) + sanitize(hz));
        }

        /**
         * Copying lets the builder keep being used without changing inputs already built.
         */
        public BrainInput build() { return new BrainInput(new LinkedHashMap<>(rates)); }
    }

    /** Clamp to {@code [0, MAX_RATE_HZ]}; NaN/negatives become 0. */
    static double sanitize(double v) {
        // isFinite also rejects infinities, so +Infinity becomes 0, not MAX_RATE_HZ.
        if (!Double.isFinite(v) || v < 0) return 0.0;
        return Math.min(v, MAX_RATE_HZ);
    }
}
