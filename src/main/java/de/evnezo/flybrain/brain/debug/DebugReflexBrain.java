package de.evnezo.flybrain.brain.debug;

import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * A hand-written reflex — explicitly NOT a biological model. It exists so the
 * whole control pipeline can be tested against a brain whose qualitative
 * behavior is fixed by construction:
 *
 * <ul>
 *   <li><b>Escape</b>: looming input on a side drives the DNp01 on the SAME side,
 *       plus a little crossed drive.</li>
 *   <li><b>Free flight</b>: a slow random walk on the turn drive, so an
 *       undisturbed fly meanders instead of flying arrow-straight.</li>
 * </ul>
 *
 * Rates are in Hz.
 */
public final class DebugReflexBrain implements BrainBackend {

    public static final String ID = "debug-reflex";

    // ---- model constants ----
    /** Looming rate above this threshold drives DNp01. */
    static final double BASE_HZ = 2.0;
    /** DNp01 gain on excess loom rate. */
    static final double GF_GAIN = 2.0;
    /** Baseline flight-command rate held on each DNg02 side. */
    static final double DN_BASE_HZ = 50.0;
    /** DNg02 gain per Hz of excess ipsilateral loom. */
    static final double DN_LOOM_GAIN = 0.3;
    /** Decay of the free-flight turn drive per step. */
    static final double WALK_DECAY = 0.05;
    /** Per-step Gaussian kick of the free-flight turn drive (Hz). */
    static final double WALK_STEP_HZ = 3.0;
    /** Hard cap on the free-flight turn drive (Hz). */
    static final double WALK_MAX_HZ = 20.0;

    private static final BrainInfo INFO = new BrainInfo(
            ID, "Debug reflex (NOT a connectome)",
            "none", "MIT (FlyBrain code)", false, 0, 0L, false,
            "{\"dataset\":\"none\",\"note\":\"hand-written reflex for pipeline tests, no biological data\"}");

    /** Per-flight state: an owned RNG plus the free-flight turn drive. */
    static final class State implements BrainState {
        final SplittableRandom rng;
        double walkHz; // >0 = right turn drive
        State(long seed) { this.rng = new SplittableRandom(seed); }
        @Override public String backendId() { return ID; }
    }

    @Override public String id() { return ID; }
    @Override public BrainInfo info() { return INFO; }
    @Override public BrainState createState(long seed) { return new State(seed); }

    @Override
    public BrainOutput process(BrainState state, BrainInput in, double bioMillis) {
        // The walk drive lives in this backend's own State and carries over between calls, so a
        // state from another backend cannot be used.
        if (!(state instanceof State s)) {
            throw new IllegalArgumentException("state from another backend");
        }
        // Excess looming rate per side, taken from the stronger looming channel.
        double loomL = Math.max(0, Math.max(in.rate("LC4_L"), in.rate("LPLC2_L")) - BASE_HZ);
        double loomR = Math.max(0, Math.max(in.rate("LC4_R"), in.rate("LPLC2_R")) - BASE_HZ);

        // Free-flight turn drive: mean-reverting random walk.
        s.walkHz += -WALK_DECAY * s.walkHz + WALK_STEP_HZ * s.rng.nextGaussian();
        // Clamped to ±WALK_MAX_HZ so a long run of same-sign kicks cannot lock the fly into a
        // constant spin.
        s.walkHz = Math.max(-WALK_MAX_HZ, Math.min(WALK_MAX_HZ, s.walkHz));

        Map<String, Float> out = new LinkedHashMap<>();
        // Escape drive: 80% ipsilateral, 20% crossed.
        out.put("DNp01_L", (float) (GF_GAIN * (0.8 * loomL + 0.2 * loomR)));
        out.put("DNp01_R", (float) (GF_GAIN * (0.8 * loomR + 0.2 * loomL)));
        // Flight-command rate, biased ipsilaterally by loom, plus the
        // free-flight turn drive (L/R-opposed).
        out.put("DNg02_L", (float) Math.max(0, DN_BASE_HZ + DN_LOOM_GAIN * loomL + s.walkHz));
        out.put("DNg02_R", (float) Math.max(0, DN_BASE_HZ + DN_LOOM_GAIN * loomR - s.walkHz));

        // The requested input rates are echoed back as the input readout. The spike count and
        // compute time are 0 because nothing is simulated.
        return new BrainOutput(out, in.rates(), 0L, bioMillis, 0.0, ID);
    }
}
