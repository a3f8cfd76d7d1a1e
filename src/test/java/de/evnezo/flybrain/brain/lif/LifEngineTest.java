package de.evnezo.flybrain.brain.lif;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifEngineTest {

    @Test
    void poissonDrivenPopulationFiresAtItsRate() {
        // 400 unconnected neurons: 0..199 driven at 50 Hz, 200..399 at 200 Hz. With SHIU_2024 one
        // Poisson kick is 0.275 * 250 = 68.75 mV, far above the 7 mV threshold, and driven neurons
        // skip refractoriness, so each kick yields one spike on the next step. Only kicks landing on
        // a neuron in its spiking step are lost (a fraction rate * dt: 0.5% at 50 Hz, 2% at 200 Hz),
        // so the measured rates should be about 49.75 and 196 Hz. Over 1 s that is about 10,000 and 39,000 spikes; a ±10% band
        // around the drive leaves over 9 standard deviations on either side.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        for (int i = 0; i < 400; i++) b.neuron("N", 'L', 1);
        FbrainNetwork net = b.build();
        int[] slow = new int[200], fast = new int[200];
        for (int i = 0; i < 200; i++) { slow[i] = i; fast[i] = 200 + i; }
        boolean[] stim = new boolean[400];
        Arrays.fill(stim, true);
        LifEngine engine = new LifEngine(net, LifParams.SHIU_2024, stim);
        LifState s = engine.newState(7L);

        int steps = 10_000;
        engine.run(s, new LifEngine.Drive[]{engine.sensory(slow, 50), engine.sensory(fast, 200)}, steps);
        float slowHz = engine.rateHz(s, slow, steps);
        float fastHz = engine.rateHz(s, fast, steps);
        assertTrue(slowHz > 45 && slowHz < 55, "50 Hz drive measured " + slowHz);
        assertTrue(fastHz > 180 && fastHz < 220, "200 Hz drive measured " + fastHz);
    }

    @Test
    void rateOfAWholeBrainSizedPopulationOverALongRun() {
        // 140,000 entries (one neuron, listed again and again) over 20,000 steps: the neuron-steps
        // product, 2.8 billion, is past the int range, yet the rate is the one neuron's own.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        int only = b.neuron("N", 'L', 1);
        LifEngine engine = new LifEngine(b.build(), LifParams.SHIU_2024, new boolean[]{true});
        LifState s = engine.newState(3L);
        int steps = 20_000;
        engine.run(s, new LifEngine.Drive[]{engine.sensory(new int[]{only}, 5_000)}, steps);
        float oneHz = engine.rateHz(s, new int[]{only}, steps);
        assertTrue(oneHz > 0);
        assertEquals(oneHz, engine.rateHz(s, new int[140_000], steps), oneHz * 1e-6f);
    }

    @Test
    void inputClampRemovesRecurrentSynapsesOntoStimulatedNeurons() {
        // Neuron 0 excites neuron 1 (stimulated) and neuron 2 (not) with 200 synapses each. One
        // spike puts 200 * 0.275 = 55 mV into the conductance, which peaks at about 8.7 mV on the
        // membrane: above the 7 mV threshold, so spikes of neuron 0 make its targets fire.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        int src = b.neuron("S", 'L', 1), stimulated = b.neuron("T", 'L', 1), free = b.neuron("T", 'L', 1);
        b.connect(src, stimulated, 200).connect(src, free, 200);
        FbrainNetwork net = b.build();
        boolean[] stim = {false, true, false};

        LifEngine clamped = new LifEngine(net, LifParams.SHIU_2024, stim, true);
        LifEngine open = new LifEngine(net, LifParams.SHIU_2024, stim, false);
        assertEquals(1, clamped.clampedEdges());
        assertEquals(0, open.clampedEdges());

        // Only neuron 0 is driven; the stimulated neuron's own channel stays silent.
        LifState cs = clamped.newState(1L), os = open.newState(1L);
        LifEngine.Drive[] drive = {clamped.sensory(new int[]{src}, 100)};
        clamped.run(cs, drive, 5_000);
        open.run(os, drive, 5_000);
        assertTrue(cs.spikeCount(src) > 0 && cs.spikeCount(free) > 0);
        assertEquals(0, cs.spikeCount(stimulated));
        assertTrue(os.spikeCount(stimulated) > 0);
    }
}
