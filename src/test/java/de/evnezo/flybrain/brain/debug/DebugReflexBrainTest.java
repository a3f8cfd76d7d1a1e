/*
 * Checks that the debug reflex brain sends a one-sided loom to the giant fiber on the same side. A
 * 100 Hz LC4_L input must leave DNp01_L above DNp01_R, and a 100 Hz LPLC2_R input must do the
 * reverse, each from its own fresh state over a 10 ms window.
 */
package de.evnezo.flybrain.brain.debug;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugReflexBrainTest {

    @Test
    void loomDrivesTheSameSideGiantFiber() {
        DebugReflexBrain brain = new DebugReflexBrain();
        BrainOutput left = brain.process(brain.createState(1L),
                BrainInput.builder().set(BrainInput.LC4_L, 100).build(), 10.0);
        BrainOutput right = brain.process(brain.createState(1L),
                BrainInput.builder().set(BrainInput.LPLC2_R, 100).build(), 10.0);
        assertTrue(left.rate("DNp01_L") > left.rate("DNp01_R"), left.rates().toString());
        assertTrue(right.rate("DNp01_R") > right.rate("DNp01_L"), right.rates().toString());
    }
}
