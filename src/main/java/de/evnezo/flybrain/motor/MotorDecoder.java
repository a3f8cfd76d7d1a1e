package de.evnezo.flybrain.motor;

import de.evnezo.flybrain.brain.BrainOutput;

/**
 * Spike rates -> motor command:
 *
 * <pre>
 *   per side:  amplitude = (b1+b2+iii3) - (i1+i2+b3)        // steering muscles of that wing
 *   power, mean amplitude -> thrust
 *   A_L - A_R -> yaw
 *   mean amplitude, b2 - b1 -> climb
 * </pre>
 */
public final class MotorDecoder {

    /** muscle rate treated as full scale, Hz. */
    static final double MN_REF_HZ = 100.0;
    /** power motor-neuron rate treated as full scale, Hz. */
    static final double POWER_REF_HZ = 200.0;
    /** descending-neuron (DNg02) rate treated as full scale, Hz. */
    static final double DN_REF_HZ = 50.0;
    /** giant-fiber rate span above threshold that maps to full escape, Hz. */
    static final double ESCAPE_HZ = 150.0;
    /** DNp07/10 rate treated as full landing, Hz. */
    static final double LANDING_HZ = 60.0;

    /** EMA smoothing factor applied to the decoded amplitudes and power on each decode. */
    static final double SMOOTH = 0.35;
    /** asymmetry -> yaw gain before the tanh. */
    static final double YAW_GAIN = 1.2;

    private final double baselineTau;
    /** slow baselines: yaw, thrust and climb are stated as deltas against these. */
    private double biasYaw, baseAmp, basePower;
    /** smoothed decode values. */
    private double smL, smR, smPower;
    /**
     * False until the first finish, and cleared again by reset. While false, the next decode
     * re-latches the smoothing and the baselines.
     */
    private boolean initialized;

    /** @param baselineWindows baseline time constant in decode windows (at least 1) */
    public MotorDecoder(double baselineWindows) {
        // The floor of 1 keeps k at most 1, so a baseline update never moves past the current
        // value.
        this.baselineTau = Math.max(1.0, baselineWindows);
    }

    public MotorDecoder() {
        this(30.0);
    }

    public MotorCommand decode(BrainOutput out) {
        if (out == null || out.rates().isEmpty()) {
            return MotorCommand.IDLE;
        }
        boolean mn = out.has("MN_POWER_L") || out.has("MN_b1_L");
        return mn ? decodeMotorNeurons(out) : decodeDescending(out);
    }

    private MotorCommand decodeMotorNeurons(BrainOutput o) {
        double ampL = amplitude(o, "L");
        double ampR = amplitude(o, "R");
        // Mean power rate over POWER_REF_HZ; for example, 200 and 100 Hz give 0.75.
        double power = (o.rate("MN_POWER_L") + o.rate("MN_POWER_R")) / 2.0f / POWER_REF_HZ;
        double climb = pitchUp(o);
        return finish(o, ampL, ampR, power, climb, MotorCommand.Mode.MOTOR_NEURONS);
    }

    private MotorCommand decodeDescending(BrainOutput o) {
        // 50 Hz reads as 1.0. The two DNg02 rates serve as the side amplitudes, their mean as
        // power, and there is no pitch term.
        double l = o.rate("DNg02_L") / DN_REF_HZ;
        double r = o.rate("DNg02_R") / DN_REF_HZ;
        double power = (l + r) / 2.0;
        return finish(o, l, r, power, 0.0, MotorCommand.Mode.DESCENDING_NEURONS);
    }

    /**
     * Converts per-side amplitude / power / pitch into a command, shared by both decode modes.
     * The inputs are smoothed, then yaw, thrust and climb are computed as deltas against slowly
     * drifting baselines (time constant {@code baselineTau} decode windows), which are latched to
     * the first observed values.
     */
    private MotorCommand finish(BrainOutput o, double ampL, double ampR, double power, double pitch,
                                MotorCommand.Mode mode) {
        if (!initialized) { // latch to the first observed value: no ramp-in on the first decode
            smL = ampL;
            smR = ampR;
            smPower = power;
        }
        // Each decode moves 35% of the way toward the new value: from 0 to a steady 1 gives 0.35,
        // then 0.5775. On the latching decode the step is zero.
        smL += SMOOTH * (ampL - smL);
        smR += SMOOTH * (ampR - smR);
        smPower += SMOOTH * (power - smPower);
        ampL = smL;
        ampR = smR;
        power = smPower;
        double asym = ampL - ampR;
        double ampMean = (ampL + ampR) / 2.0;

        // The baselines are latched from the smoothed values. On the first decode yaw and thrust
        // are therefore 0, and climb depends only on pitch.
        if (!initialized) {
            biasYaw = asym;
            baseAmp = ampMean;
            basePower = power;
            initialized = true;
        }
        // With tau 30, each decode moves a baseline 1/30 of the gap. Baselines are updated after
        // the deltas, so each window is measured against the previous baseline.
        double k = 1.0 / baselineTau;
        // soft clamps: tanh is linear for small deltas and saturates smoothly for large ones
        double yaw = Math.tanh(YAW_GAIN * (asym - biasYaw)); // delta steering
        double thrust = Math.tanh(2.0 * (power - basePower) + 1.0 * (ampMean - baseAmp)); // forward drive above baseline
        double climb = Math.tanh(1.5 * (ampMean - baseAmp) + 1.0 * pitch);
        biasYaw += k * (asym - biasYaw);
        baseAmp += k * (ampMean - baseAmp);
        basePower += k * (power - basePower);

        // GF (DNp01) = escape; DNp07/10 = landing
        double gfL = o.rate("DNp01_L");
        double gfR = o.rate("DNp01_R");
        // Escape starts above a 75 Hz threshold: 150 Hz gives 0.5, and 225 Hz or more gives 1.
        double escape = Math.max(0, (Math.max(gfL, gfR) - 75.0) / ESCAPE_HZ);
        // A zero sum gives 0 rather than a division by zero. For example, 100 Hz left and 50 Hz
        // right give 0.33.
        double escapeSide = (gfL + gfR) > 0 ? (gfL - gfR) / (gfL + gfR) : 0;
        // The larger of the two pair sums is halved and then scaled: 60 Hz on each side of either
        // pair gives 1.
        double landing = Math.max(o.rate("DNp07_L") + o.rate("DNp07_R"), o.rate("DNp10_L") + o.rate("DNp10_R"))
                / 2.0f / LANDING_HZ;

        // flight drive from power and mean amplitude
        double drive = Math.min(1, power + ampMean * 0.5);
        // wing stroke levels follow amplitude and power
        double wl = 0.35 + 0.65 * Math.tanh(Math.max(0, ampL) + power * 0.5);
        double wr = 0.35 + 0.65 * Math.tanh(Math.max(0, ampR) + power * 0.5);
        // At or below 0.01 drive both wings are set to 0; otherwise a wing never drops below 0.35.
        // A negative drive is clamped to 0 by MotorCommand.
        if (drive <= 0.01) { // no drive: wings stilled
            wl = 0;
            wr = 0;
        }

        return new MotorCommand(thrust, yaw, climb, wl, wr, escape, escapeSide, landing, drive, mode);
    }

    /** per-wing steering amplitude: (b1+b2+iii3) - (i1+i2+b3), normalized. */
    static double amplitude(BrainOutput o, String side) {
        // The result is negative when the down rates exceed the up rates; wing levels use only the
        // positive part.
        double up = o.rate("MN_b1_" + side) + o.rate("MN_b2_" + side) + o.rate("MN_iii3_" + side);
        double down = o.rate("MN_i1_" + side) + o.rate("MN_i2_" + side) + o.rate("MN_b3_" + side);
        return (up - down) / MN_REF_HZ;
    }

    /** b2 - b1 averaged over both wings, normalized and scaled. */
    static double pitchUp(BrainOutput o) {
        // Example: b2 at 40 Hz on both sides and b1 at 0 give 80 / 2 / 100 * 0.25 = 0.1.
        return ((o.rate("MN_b2_L") + o.rate("MN_b2_R")) - (o.rate("MN_b1_L") + o.rate("MN_b1_R")))
                / 2.0f / MN_REF_HZ * 0.25;
    }

    /** re-arm the baseline latch. */
    public void reset() {
        // Only the flag is cleared. The smoothing state and baselines are overwritten on the next
        // decode.
        initialized = false;
    }
}
