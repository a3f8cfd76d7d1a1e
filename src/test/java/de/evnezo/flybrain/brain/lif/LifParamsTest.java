package de.evnezo.flybrain.brain.lif;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LifParamsTest {

    /** SHIU_2024 with the given rest, threshold, time constants, refractory, delay and dt. */
    private static LifParams params(double rest, double threshold, double tauM, double tauSyn,
                                    double refractory, double delay, double dt) {
        return new LifParams(rest, rest, threshold, tauM, tauSyn, refractory, delay, 0.275, 250.0, dt);
    }

    @Test
    void constructorRejectsInvalidValues() {
        assertDoesNotThrow(() -> LifParams.SHIU_2024.withDt(1.0));
        for (double dt : new double[]{0.0, -0.1, 1.5, Double.NaN}) {
            assertThrows(IllegalArgumentException.class, () -> LifParams.SHIU_2024.withDt(dt), "dt " + dt);
        }
        assertThrows(IllegalArgumentException.class, () -> params(-52, -45, 10, 10, 2.2, 1.8, 0.1));
        assertThrows(IllegalArgumentException.class, () -> params(-52, -52, 20, 5, 2.2, 1.8, 0.1));
        assertThrows(IllegalArgumentException.class, () -> params(-52, -45, 20, 5, 2.2, -0.1, 0.1));
    }

    @Test
    void stepCountsRound() {
        assertEquals(18, LifParams.SHIU_2024.delaySteps());
        assertEquals(22, LifParams.SHIU_2024.refractorySteps());
        // 0.28 ms is 2.8 steps, which rounds up to 3 rather than truncating to 2.
        LifParams p = params(-52, -45, 20, 5, 0.28, 0.28, 0.1);
        assertEquals(3, p.delaySteps());
        assertEquals(3, p.refractorySteps());
        // Under half a step the refractory period vanishes, while the delay keeps its floor of 1.
        LifParams tiny = params(-52, -45, 20, 5, 0.04, 0.04, 0.1);
        assertEquals(1, tiny.delaySteps());
        assertEquals(0, tiny.refractorySteps());
    }
}
