package de.evnezo.flybrain.motor;

import de.evnezo.flybrain.brain.BrainOutput;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MotorDecoderTest {

    /** Rates given as name/value pairs; DNg02 at 50 Hz on both sides unless overridden. */
    private static BrainOutput out(Object... pairs) {
        Map<String, Float> rates = new HashMap<>(Map.of("DNg02_L", 50f, "DNg02_R", 50f));
        for (int i = 0; i < pairs.length; i += 2) {
            rates.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        }
        return new BrainOutput(rates, Map.of(), 0, 10, 0, "test");
    }

    private static MotorCommand decode(BrainOutput o) {
        return new MotorDecoder().decode(o);
    }

    @Test
    void modeFollowsTheReportedPopulations() {
        assertEquals(MotorCommand.Mode.MOTOR_NEURONS,
                decode(out("MN_POWER_L", 100, "MN_POWER_R", 100, "MN_b1_L", 20)).mode());
        assertEquals(MotorCommand.Mode.DESCENDING_NEURONS, decode(out()).mode());
        assertSame(MotorCommand.IDLE, decode(BrainOutput.silent("test")));
    }

    @Test
    void escapeAndLanding() {
        // The giant fiber escapes only above 75 Hz, reaching 0.5 at 150 Hz, on the firing side.
        assertEquals(0.0, decode(out("DNp01_L", 75)).escape());
        MotorCommand gf = decode(out("DNp01_L", 150));
        assertEquals(0.5, gf.escape(), 1e-9);
        assertEquals(1.0, gf.escapeSide(), 1e-9);
        // Landing reads the stronger of the DNp07 and DNp10 pairs; 60 Hz per side is full landing.
        assertEquals(0.0, decode(out()).landing());
        assertEquals(1.0, decode(out("DNp07_L", 60, "DNp07_R", 60)).landing(), 1e-9);
        assertEquals(0.5, decode(out("DNp07_L", 10, "DNp10_L", 30, "DNp10_R", 30)).landing(), 1e-9);
    }

    @Test
    void noDriveStillsTheWings() {
        MotorCommand still = decode(out("DNg02_L", 0, "DNg02_R", 0));
        assertEquals(0.0, still.wingL());
        assertEquals(0.0, still.wingR());
        MotorCommand flying = decode(out());
        assertTrue(flying.wingL() > 0.35 && flying.wingR() > 0.35);
    }
}
