/*
 * Tests the binary network format. A network written with toBytes and read back must keep its
 * neurons, shared type names, sides, signs, offset, target and signed weight arrays, populations
 * and provenance. Damaged bytes must make read throw an IOException whose message names the fault.
 * The damage cases depend on the layout: magic at the start, a version int at offset 4, the
 * provenance length at offset 8, and the single edge's target and weight just before the final
 * population count.
 */
package de.evnezo.flybrain.brain.lif;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FbrainNetworkTest {

    private static FbrainNetwork read(byte[] bytes) throws IOException {
        return FbrainNetwork.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Returns the message of the IOException that read must throw; the test fails if read succeeds
     * or throws another type.
     */
    private static String readError(byte[] bytes) {
        return assertThrows(IOException.class, () -> read(bytes)).getMessage();
    }

    @Test
    void writeReadRoundTrip() throws IOException {
        FbrainNetwork.Builder b = new FbrainNetwork.Builder().provenance("{\"dataset\":\"t\"}");
        int a = b.neuron("LC4", 'L', 1);
        int c = b.neuron("GABA", 'R', -1);
        // Type names are stored once each, so this second LC4 neuron shares the first one's entry
        // and typeNames holds two names for three neurons.
        int d = b.neuron("LC4", 'C', 1);
        b.connect(a, c, 3).connect(c, d, 2).connect(c, a, 1)
                .population("LC4_L", a, d).population("DNp01_R", c);
        FbrainNetwork net = b.build();

        FbrainNetwork back = read(net.toBytes());
        assertEquals(3, back.neuronCount);
        assertArrayEquals(net.bodyIds, back.bodyIds);
        assertArrayEquals(new String[]{"LC4", "GABA"}, back.typeNames);
        assertEquals("LC4", back.typeOf(d));
        // The side letters L, R and C come back as the bytes 0, 1 and 2.
        assertArrayEquals(new byte[]{0, 1, 2}, back.side);
        assertArrayEquals(new byte[]{1, -1, 1}, back.sign);
        assertArrayEquals(net.offsets, back.offsets);
        assertArrayEquals(net.targets, back.targets);
        // The inhibitory neuron's outgoing weights come back with their sign.
        assertArrayEquals(new float[]{3f, -2f, -1f}, back.weights);
        assertEquals(net.populations.keySet(), back.populations.keySet());
        assertArrayEquals(new int[]{a, d}, back.populations.get("LC4_L"));
        assertArrayEquals(new int[]{c}, back.populations.get("DNp01_R"));
        assertEquals("{\"dataset\":\"t\"}", back.provenanceJson);
    }

    @Test
    void readRejectsDamagedFiles() throws IOException {
        // One edge and no populations, so the file ends with: target, weight, population count.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        b.connect(b.neuron("A", 'L', 1), b.neuron("B", 'R', 1), 1);
        byte[] good = b.build().toBytes();

        byte[] magic = good.clone();
        // Flipping the lowest bit of the first byte is enough to fail the magic check.
        magic[0] ^= 1;
        assertTrue(readError(magic).contains("bad magic"));

        byte[] version = good.clone();
        // ByteBuffer writes big-endian by default, so this replaces the int at offset 4 with 2,
        // and the error must name that version.
        ByteBuffer.wrap(version).putInt(4, 2);
        assertTrue(readError(version).contains("version 2"));

        // Cut inside the body ids, which follow the header, provenance and the two counts.
        int provLen = ByteBuffer.wrap(good).getInt(8);
        // 20 + provLen + 4 bytes are the 12 bytes up to the provenance text, the text, the two
        // count ints and then four bytes into the body ids, so reading runs out mid-block.
        assertTrue(readError(Arrays.copyOf(good, 20 + provLen + 4)).contains("truncated"));

        byte[] target = good.clone();
        // Target, weight and population count take 4 bytes each, so length - 12 is where the
        // edge's target starts; 99 is far past the two neurons.
        ByteBuffer.wrap(target).putInt(target.length - 12, 99);
        String msg = readError(target);
        assertTrue(msg.contains("corrupt") && msg.contains("target out of range: 99"), msg);
    }
}
