package de.evnezo.flybrain.brain.lif;

/**
 * Global LIF parameters shared by every neuron of the connectome.
 * {@code dtMs} is the integration step.
 *
 * @param vRestMv       resting potential (mV)
 * @param vResetMv      post-spike reset potential (mV)
 * @param vThresholdMv  spike threshold (mV)
 * @param tauMembraneMs membrane time constant
 * @param tauSynapseMs  synaptic time constant (must differ from the membrane one)
 * @param refractoryMs  absolute refractory period
 * @param delayMs       homogeneous synaptic transmission delay
 * @param wSynMv        per-connection synaptic efficacy (mV)
 * @param poissonScale  scaling applied to Poisson drivers
 * @param dtMs          integration step (ms)
 */
public record LifParams(
        double vRestMv,
        double vResetMv,
        double vThresholdMv,
        double tauMembraneMs,
        double tauSynapseMs,
        double refractoryMs,
        double delayMs,
        double wSynMv,
        double poissonScale,
        double dtMs
) {

    /** Shiu et al. 2024 parameter values. */
    public static final LifParams SHIU_2024 =
            new LifParams(-52.0, -52.0, -45.0, 20.0, 5.0, 2.2, 1.8, 0.275, 250.0, 0.1);

    public LifParams {
        // Written as a negated range so NaN also fails, because every comparison with NaN is
        // false.
        if (!(dtMs > 0 && dtMs <= 1.0)) {
            throw new IllegalArgumentException("dtMs must be in (0, 1]");
        }
        if (!(tauMembraneMs > 0 && tauSynapseMs > 0)) {
            throw new IllegalArgumentException("time constants > 0");
        }
        if (tauMembraneMs == tauSynapseMs) {
            throw new IllegalArgumentException("tau_m == tau_syn not supported");
        }
        // NaN in either potential also fails here.
        if (!(vThresholdMv > vRestMv)) {
            throw new IllegalArgumentException("threshold must be above rest");
        }
        if (delayMs < 0 || refractoryMs < 0) {
            throw new IllegalArgumentException("negative delay/refractory");
        }
    }

    /**
     * Goes through the constructor checks again, so an out-of-range dt throws here.
     */
    public LifParams withDt(double newDtMs) {
        return new LifParams(vRestMv, vResetMv, vThresholdMv, tauMembraneMs, tauSynapseMs,
                refractoryMs, delayMs, wSynMv, poissonScale, newDtMs);
    }

    public LifParams withWSyn(double newWSynMv) {
        return new LifParams(vRestMv, vResetMv, vThresholdMv, tauMembraneMs, tauSynapseMs,
                refractoryMs, delayMs, newWSynMv, poissonScale, dtMs);
    }

    /** Delay expressed in discrete steps (>= 1). */
    public int delaySteps() {
        // With SHIU_2024, 1.8 / 0.1 = 18 steps. A delay under half a step still yields 1, never 0.
        return Math.max(1, (int) Math.round(delayMs / dtMs));
    }

    /** Refractory period in discrete steps. */
    public int refractorySteps() {
        // With SHIU_2024, 2.2 / 0.1 = 22 steps. This can be 0 when refractoryMs is below dtMs / 2.
        return (int) Math.round(refractoryMs / dtMs);
    }
}
