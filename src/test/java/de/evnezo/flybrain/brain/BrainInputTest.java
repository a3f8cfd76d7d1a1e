package de.evnezo.flybrain.brain;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BrainInputTest {

    @Test
    void ratesAreClampedAndAddNeverLowers() {
        BrainInput in = BrainInput.builder()
                .set("a", Double.NaN)
                .set("b", -5)
                .set("c", Double.POSITIVE_INFINITY)
                .set("d", 600)
                .set("e", 123.5)
                .set("f", 400).add("f", 300)
                .set("g", 100).add("g", -50).add("g", Double.NaN)
                .add("h", 20).add("h", 30)
                .build();
        // Non-finite and negative rates read as 0; anything above the ceiling reads as 500.
        assertEquals(0f, in.rate("a"));
        assertEquals(0f, in.rate("b"));
        assertEquals(0f, in.rate("c"));
        assertEquals(500f, in.rate("d"));
        assertEquals(123.5f, in.rate("e"));
        // add() sums before clamping, and a negative or NaN addend leaves the rate as it was.
        assertEquals(500f, in.rate("f"));
        assertEquals(100f, in.rate("g"));
        assertEquals(50f, in.rate("h"));
    }

    @Test
    void channelNames() {
        assertEquals(16, BrainInput.ALL_CHANNELS.length);
        assertEquals(16, Set.of(BrainInput.ALL_CHANNELS).size());
        assertEquals("LC10a_L", BrainInput.LC10A_L);
        // A channel that was never set reads as 0, in an empty input and in a filled one.
        assertEquals(0f, BrainInput.empty().rate(BrainInput.LC4_L));
        assertEquals(0f, BrainInput.builder().set(BrainInput.LC4_L, 50).build().rate(BrainInput.LC4_R));
    }
}
