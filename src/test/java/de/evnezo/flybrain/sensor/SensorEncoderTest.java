/*
 * Encodes hand-built sensor snapshots with one SensorEncoder and compares the channel rates
 * against the default baseHz. One test moves a single looming ray across azimuths and checks which
 * LC4 and LPLC2 sides rise above base. The other feeds a yaw rate of 0 and then 90 and checks the
 * HS channels move in opposite directions.
 */
package de.evnezo.flybrain.sensor;

import de.evnezo.flybrain.brain.BrainInput;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SensorEncoderTest {

    /**
     * This is the rate an unstimulated channel must keep; the tests compare against it with a 1e-6
     * tolerance.
     */
    private static final double BASE = SensorEncoder.Params.DEFAULT.baseHz();
    private final SensorEncoder encoder = new SensorEncoder();

    private static SensorSnapshot snapshot(List<SensorSnapshot.Ray> rays, double yawRate) {
        return new SensorSnapshot(rays, List.of(), yawRate, 0, 0, 0, 0, 0, 0.05);
    }

    /** Encodes one ray closing at 4 blocks/s from 2 blocks away at the given azimuth. */
    private BrainInput loomAt(double azimuthDeg) {
        return encoder.encode(snapshot(List.of(new SensorSnapshot.Ray(azimuthDeg, 0, 2, 4, 10)), 0));
    }

    @Test
    void loomDrivesItsOwnSideAndBothInTheOverlap() {
        BrainInput left = loomAt(-60);
        assertTrue(left.rate(BrainInput.LC4_L) > BASE);
        // The side with no stimulus stays at base exactly, not merely lower.
        assertEquals(BASE, left.rate(BrainInput.LC4_R), 1e-6);
        assertTrue(left.rate(BrainInput.LPLC2_L) > left.rate(BrainInput.LPLC2_R));
        // Within ±15° of the midline both hemispheres see it; just outside, only the right one.
        BrainInput front = loomAt(10);
        assertTrue(front.rate(BrainInput.LC4_L) > BASE);
        // At 10° the ray is inside the ±15° overlap, so both LC4 channels get the same rate.
        assertEquals(front.rate(BrainInput.LC4_L), front.rate(BrainInput.LC4_R));
        BrainInput offAxis = loomAt(30);
        assertEquals(BASE, offAxis.rate(BrainInput.LC4_L), 1e-6);
        // At 30° only the right side rises, so positive azimuths belong to the right hemisphere
        // and negative ones to the left.
        assertTrue(offAxis.rate(BrainInput.LC4_R) > BASE);
    }

    @Test
    void positiveYawRaisesLeftHsAndLowersRight() {
        BrainInput still = encoder.encode(snapshot(List.of(), 0));
        BrainInput turning = encoder.encode(snapshot(List.of(), 90));
        // With no turn the two HS channels match, so the yaw-rate shifts below are measured from a
        // symmetric start.
        assertEquals(still.rate(BrainInput.HS_L), still.rate(BrainInput.HS_R));
        assertTrue(turning.rate(BrainInput.HS_L) > still.rate(BrainInput.HS_L));
        assertTrue(turning.rate(BrainInput.HS_R) < still.rate(BrainInput.HS_R));
    }
}
