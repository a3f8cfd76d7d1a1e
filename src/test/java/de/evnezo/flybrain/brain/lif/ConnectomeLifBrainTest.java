/*
 * Builds a four-neuron network with a single 200-synapse edge from LC4_L to DNp01_L and checks how
 * ConnectomeLifBrain sorts populations and answers drive. Populations named by BrainInput channels
 * must come back as inputs and the others as outputs, and a processed window must report both maps
 * with exactly those keys. With background noise off, an empty 1 s window leaves DNp01_L at zero.
 * A 200 Hz LC4_L drive makes DNp01_L fire, while DNp01_R, which has no synapses, stays at zero.
 */
package de.evnezo.flybrain.brain.lif;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectomeLifBrainTest {

    /** LC4_L (neuron 0) excites DNp01_L (neuron 1); LC10a_L and DNp01_R have no synapses. */
    private static ConnectomeLifBrain brain() {
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        // neuron returns the index the builder assigned, and connect and population take that
        // index; the trailing 1 is the sign, as in FbrainNetworkTest where -1 marks the inhibitory
        // neuron.
        int lc4 = b.neuron("LC4", 'L', 1), gfL = b.neuron("DNp01", 'L', 1);
        int lc10 = b.neuron("LC10a", 'L', 1), gfR = b.neuron("DNp01", 'R', 1);
        b.connect(lc4, gfL, 200)
                .population(BrainInput.LC4_L, lc4).population(BrainInput.LC10A_L, lc10)
                .population("DNp01_L", gfL).population("DNp01_R", gfR);
        // No background noise, so an undriven pathway stays exactly silent.
        return new ConnectomeLifBrain(b.build(), LifParams.SHIU_2024, 0, 0);
    }

    @Test
    void channelPopulationsAreInputsAndTheRestOutputs() {
        ConnectomeLifBrain brain = brain();
        Set<String> inputs = Set.of(BrainInput.LC4_L, BrainInput.LC10A_L);
        Set<String> outputs = Set.of("DNp01_L", "DNp01_R");
        assertEquals(inputs, brain.inputPopulations().keySet());
        assertEquals(outputs, brain.outputPopulations().keySet());
        BrainOutput out = brain.process(brain.createState(1L), BrainInput.empty(), 10.0);
        assertEquals(outputs, out.rates().keySet());
        assertEquals(inputs, out.inputRates().keySet());
    }

    @Test
    void drivenPathwayRaisesItsOutputRate() {
        ConnectomeLifBrain brain = brain();
        // Both states come from the same seed, so the quiet and driven runs differ only in their
        // input.
        BrainState idle = brain.createState(1L), driven = brain.createState(1L);
        BrainInput loom = BrainInput.builder().set(BrainInput.LC4_L, 200).build();
        BrainOutput quiet = brain.process(idle, BrainInput.empty(), 1000.0);
        BrainOutput out = brain.process(driven, loom, 1000.0);
        assertEquals(0f, quiet.rate("DNp01_L"));
        // About 196 input spikes in 1 s (±14), most of which make DNp01_L fire.
        assertTrue(out.inputRates().get(BrainInput.LC4_L) > 100, "LC4_L " + out.inputRates());
        assertTrue(out.rate("DNp01_L") > 50, "DNp01_L " + out.rates());
        assertEquals(0f, out.rate("DNp01_R"));
    }
}
