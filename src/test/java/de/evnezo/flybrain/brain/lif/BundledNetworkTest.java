package de.evnezo.flybrain.brain.lif;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class BundledNetworkTest {

    /**
     * Both connectome backends, built from the bundled network with the runtime's parameters:
     * the idle fly has a flight drive and no escape, and a loom on one side drives that side's
     * giant fiber past the decoder's 75 Hz escape threshold and above the other side's.
     */
    @Test
    void loomOnOneSideDrivesThatSidesGiantFiberPastTheEscapeThreshold() throws IOException {
        FbrainNetwork net;
        try (InputStream in = BundledNetworkTest.class.getResourceAsStream(
                "/assets/flybrain/brains/malecns_flight.fbrain")) {
            assertNotNull(in, "bundled network missing");
            net = FbrainNetwork.read(in);
        }
        for (double dt : new double[]{0.5, 1.0}) {
            ConnectomeLifBrain brain = new ConnectomeLifBrain("connectome-lif", "", net,
                    LifParams.SHIU_2024.withDt(dt), 0.0, 10.0);
            double[] idle = mean(brain, idle().build(), "DNp01_L", "DNp01_R", "DNg02_L", "DNg02_R");
            assertTrue(idle[0] < 75 && idle[1] < 75 && idle[2] > 10 && idle[3] > 10,
                    "dt " + dt + " idle DNp01 " + idle[0] + "/" + idle[1] + " DNg02 " + idle[2] + "/" + idle[3]);
            for (String side : new String[]{"L", "R"}) {
                String other = side.equals("L") ? "R" : "L";
                BrainInput loom = idle().set("LC4_" + side, 150).set("LPLC2_" + side, 110).build();
                double[] gf = mean(brain, loom, "DNp01_" + side, "DNp01_" + other);
                assertTrue(gf[0] > 75 && gf[0] > gf[1],
                        "dt " + dt + " loom " + side + ": DNp01 " + gf[0] + " vs " + gf[1]);
            }
        }
    }

    /** The encoder's rates for a fly cruising forward in daylight. */
    private static BrainInput.Builder idle() {
        BrainInput.Builder b = BrainInput.builder();
        for (String s : new String[]{"L", "R"}) {
            b.set("LC4_" + s, 2).set("LPLC2_" + s, 2).set("LC11_" + s, 2).set("LC10a_" + s, 2)
                    .set("HS_" + s, 13).set("VS_" + s, 2).set("OCELLAR_" + s, 30).set("JO_CE_" + s, 40);
        }
        return b;
    }

    /** Mean rates of the given populations over 20 windows of 50 ms, after 4 settling windows. */
    private static double[] mean(ConnectomeLifBrain brain, BrainInput input, String... pops) {
        BrainState state = brain.createState(7);
        double[] sum = new double[pops.length];
        for (int w = 0; w < 24; w++) {
            BrainOutput out = brain.process(state, input, 50.0);
            for (int i = 0; w >= 4 && i < pops.length; i++) sum[i] += out.rate(pops[i]) / 20.0;
        }
        return sum;
    }
}
