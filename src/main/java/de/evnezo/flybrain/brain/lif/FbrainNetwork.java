/*
 * Holds a compiled network as flat arrays and converts it to and from a big-endian binary layout.
 * read parses the fields in a fixed order, checks sizes against the remaining bytes before
 * allocating, and passes everything through the constructor. The constructor validates array
 * lengths, CSR offsets, synapse targets and population indices; buffer underflow and validation
 * failures both surface as IOException. write emits the same order, so toBytes output reads back.
 * Builder assembles small networks in memory, assigning type indices on first use and signing
 * weights by the presynaptic neuron, then goes through the same validating constructor.
 */
package de.evnezo.flybrain.brain.lif;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-memory graph of a compiled connectome network — the Java mirror of the
 * {@code .fbrain} v1 container.
 *
 * <p>Holds exactly what a simulation needs:
 * <ul>
 *   <li>a small registry of cell-type names plus an int per-neuron type index;</li>
 *   <li>CSR synapse arrays indexed by pre-synaptic neuron;</li>
 *   <li>{@code populations}: named lists of local (0..n) neuron indices.</li>
 * </ul>
 * Weights are signed, with each neuron's excitatory/inhibitory sign already
 * applied, so the engine has no polarity lookups on the hot path.
 */
public final class FbrainNetwork {

    /**
     * Checked as the first int by read; any other value rejects the input.
     */
    public static final int MAGIC = 0x4642524E; // "FBRN"
    public static final int VERSION = 1;

    /**
     * Derived from the body id array; every other per-neuron array must match it.
     */
    public final int neuronCount;
    public final long[] bodyIds;
    public final String[] typeNames;
    public final int[] typeIndex;
    /** 0=L, 1=R, 2=C. */
    public final byte[] side;
    /** -1 inhibitory, +1 excitatory; already baked into {@link #weights}. */
    public final byte[] sign;
    /** CSR offsets by PRE index, length {@code neuronCount + 1}. */
    public final int[] offsets;
    /**
     * Target of each edge; the edges of neuron i are offsets[i] up to offsets[i+1] minus one, so
     * offsets {0,2,2,3} give neuron 0 edges 0 and 1, neuron 1 none and neuron 2 edge 2.
     */
    public final int[] targets;
    /** Signed synapse counts as float (negative = inhibitory outgoing row). */
    public final float[] weights;
    /**
     * Unmodifiable; when built by read or Builder the keys are sorted, since both collect them in
     * a TreeMap.
     */
    public final Map<String, int[]> populations;
    public final String provenanceJson;

    FbrainNetwork(long[] bodyIds, String[] typeNames, int[] typeIndex, byte[] side, byte[] sign,
                  int[] offsets, int[] targets, float[] weights,
                  Map<String, int[]> populations, String provenanceJson) {
        // typeNames itself and the range of typeIndex values are not checked here; read checks the
        // indices before calling.
        this.neuronCount = bodyIds.length;
        if (offsets.length != neuronCount + 1 || typeIndex.length != neuronCount
                || side.length != neuronCount || sign.length != neuronCount) {
            throw new IllegalArgumentException("inconsistent neuron arrays");
        }
        // offsets[0] must not be negative and offsets[n] must equal the edge count. Together with
        // the monotonic check, this keeps offsets[i]..offsets[i+1] inside targets and weights.
        if (targets.length != weights.length || offsets[0] < 0 || offsets[neuronCount] != targets.length) {
            throw new IllegalArgumentException("inconsistent synapse arrays");
        }
        for (int i = 0; i < neuronCount; i++) {
            if (offsets[i] > offsets[i + 1]) {
                throw new IllegalArgumentException("offsets not monotonic at " + i);
            }
        }
        // An out-of-range target would make the engine write past its per-slot block of the ring
        // buffer.
        for (int t : targets) {
            if (t < 0 || t >= neuronCount) {
                throw new IllegalArgumentException("synapse target out of range: " + t);
            }
        }
        // Empty populations and repeated indices pass this check.
        for (Map.Entry<String, int[]> e : populations.entrySet()) {
            for (int i : e.getValue()) {
                if (i < 0 || i >= neuronCount) {
                    throw new IllegalArgumentException("population " + e.getKey() + " index out of range");
                }
            }
        }
        // Arrays are kept as given, without copying; only the population map is copied below.
        this.bodyIds = bodyIds;
        this.typeNames = typeNames;
        this.typeIndex = typeIndex;
        this.side = side;
        this.sign = sign;
        this.offsets = offsets;
        this.targets = targets;
        this.weights = weights;
        // The LinkedHashMap copy keeps the incoming key order.
        this.populations = Collections.unmodifiableMap(new LinkedHashMap<>(populations));
        this.provenanceJson = provenanceJson;
    }

    /**
     * Counts CSR entries, not synapses: one edge can carry a weight of many synapses.
     */
    public int synapseEdgeCount() { return targets.length; }
    public String typeOf(int neuron) { return typeNames[typeIndex[neuron]]; }

    // ------------------------------------------------------------------ io

    public static FbrainNetwork read(InputStream in) throws IOException {
        // The whole stream is buffered; big-endian order matches what DataOutputStream writes.
        byte[] all = in.readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.BIG_ENDIAN);
        try {
            if (b.getInt() != MAGIC) throw new IOException("not an .fbrain file (bad magic)");
            int version = b.getInt();
            if (version != VERSION) throw new IOException("unsupported .fbrain version " + version);
            // Provenance is a length-prefixed UTF-8 string, like every string in the format.
            String prov = str(b);
            int n = b.getInt();
            int e = b.getInt();
            // A network with no synapses is allowed, but it must have at least one neuron.
            if (n <= 0 || e < 0) throw new IOException("bad sizes n=" + n + " e=" + e);
            // The body ids must fit in the remaining bytes before they are allocated.
            if ((long) n * 8 > b.remaining()) throw new IOException("truncated .fbrain file");
            long[] ids = new long[n];
            // A view buffer starts at the current position but does not advance the parent, hence
            // the explicit position step below.
            b.asLongBuffer().get(ids);
            b.position(b.position() + n * 8);
            int typeCount = b.getInt();
            // Each type name takes at least its 4-byte length.
            if (typeCount < 0 || (long) typeCount * 4 > b.remaining()) throw new IOException("bad type count " + typeCount);
            String[] types = new String[typeCount];
            for (int i = 0; i < typeCount; i++) types[i] = str(b);
            int[] ti = ints(b, n);
            byte[] sd = new byte[n];
            // Short input here throws BufferUnderflowException, which the catch below reports as
            // truncation.
            b.get(sd);
            byte[] sg = new byte[n];
            b.get(sg);
            int[] off = ints(b, n + 1);
            // ints has already bounded e against the remaining bytes, so the float array below is
            // bounded too and e times 4 cannot overflow.
            int[] tg = ints(b, e);
            float[] w = new float[e];
            b.asFloatBuffer().get(w);
            b.position(b.position() + e * 4);
            int popCount = b.getInt();
            // A repeated population name silently replaces the earlier one.
            Map<String, int[]> pops = new TreeMap<>();
            for (int i = 0; i < popCount; i++) {
                String name = str(b);
                int k = b.getInt();
                pops.put(name, ints(b, k));
            }
            // Checked here because the constructor does not range-check type indices.
            for (int t : ti) if (t < 0 || t >= typeCount) throw new IOException("type index out of range");
            return new FbrainNetwork(ids, types, ti, sd, sg, off, tg, w, pops, prov);
        } catch (java.nio.BufferUnderflowException | IndexOutOfBoundsException ex) {
            // Underflow while parsing becomes a truncation error; validation errors from the
            // constructor are reported below as corruption with their message.
            throw new IOException("truncated .fbrain file", ex);
        } catch (IllegalArgumentException ex) {
            throw new IOException("corrupt .fbrain file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Field order mirrors read exactly; the edge count is written as the target array length.
     */
    public void write(OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(MAGIC);
        d.writeInt(VERSION);
        writeStr(d, provenanceJson);
        d.writeInt(neuronCount);
        d.writeInt(targets.length);
        for (long id : bodyIds) d.writeLong(id);
        d.writeInt(typeNames.length);
        for (String t : typeNames) writeStr(d, t);
        for (int t : typeIndex) d.writeInt(t);
        d.write(side);
        d.write(sign);
        for (int o : offsets) d.writeInt(o);
        for (int t : targets) d.writeInt(t);
        for (float w : weights) d.writeFloat(w);
        d.writeInt(populations.size());
        for (Map.Entry<String, int[]> p : populations.entrySet()) {
            writeStr(d, p.getKey());
            d.writeInt(p.getValue().length);
            for (int i : p.getValue()) d.writeInt(i);
        }
        // Flushed but not closed: the caller still owns the stream.
        d.flush();
    }

    public byte[] toBytes() throws IOException {
        var bos = new java.io.ByteArrayOutputStream();
        write(bos);
        return bos.toByteArray();
    }

    private static String str(ByteBuffer b) throws IOException {
        int len = b.getInt();
        // The length is checked against the remaining bytes before the array is allocated.
        if (len < 0 || len > b.remaining()) throw new IOException("bad string length " + len);
        byte[] s = new byte[len];
        b.get(s);
        return new String(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static int[] ints(ByteBuffer b, int count) throws IOException {
        // The long product avoids int overflow: a count of 600,000,000 needs 2.4e9 bytes, beyond
        // int range.
        if (count < 0 || (long) count * 4 > b.remaining()) throw new IOException("bad int array length " + count);
        int[] a = new int[count];
        b.asIntBuffer().get(a);
        // Advances past the ints, since the view read left the parent position untouched.
        b.position(b.position() + count * 4);
        return a;
    }

    private static void writeStr(DataOutputStream d, String s) throws IOException {
        byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the char count: "é" is one char but two bytes.
        d.writeInt(bytes.length);
        d.write(bytes);
    }

    // ------------------------------------------------------------- builder

    /**
     * Mutable construction helper for tests and small synthetic networks.
     */
    public static final class Builder {
        private final List<String> types = new ArrayList<>();
        private final List<Integer> typeIdx = new ArrayList<>();
        private final List<Byte> sides = new ArrayList<>();
        private final List<Byte> signs = new ArrayList<>();
        /**
         * One list per presynaptic neuron, each entry {post, count}.
         */
        private final List<List<int[]>> out = new ArrayList<>(); // pre -> {post, count}
        private final Map<String, List<Integer>> pops = new TreeMap<>();
        /**
         * The default provenance marks the data as redistributable.
         */
        private String provenance = "{\"dataset\":\"synthetic test network\",\"license\":\"none\",\"redistributable\":true}";

        /** @return the new neuron's local index. */
        public int neuron(String type, char side, int sign) {
            // Linear lookup; a known type name reuses its first index.
            int t = types.indexOf(type);
            if (t < 0) { types.add(type); t = types.size() - 1; }
            typeIdx.add(t);
            // Any side character other than 'L' or 'R' is stored as 2.
            sides.add((byte) (side == 'L' ? 0 : side == 'R' ? 1 : 2));
            // Zero or positive sign is stored as +1.
            signs.add((byte) (sign < 0 ? -1 : 1));
            out.add(new ArrayList<>());
            return out.size() - 1;
        }

        /** Synapse COUNT from {@code pre} to {@code post}. */
        public Builder connect(int pre, int post, int count) {
            // An unknown pre fails at once; an out-of-range post is only rejected by the
            // constructor in build. Calling twice adds two separate edges.
            out.get(pre).add(new int[]{post, count});
            return this;
        }

        public Builder population(String name, int... neurons) {
            // Calling again with the same name appends to that population.
            List<Integer> l = pops.computeIfAbsent(name, k -> new ArrayList<>());
            for (int n : neurons) l.add(n);
            return this;
        }

        public Builder provenance(String json) {
            this.provenance = json;
            return this;
        }

        /** Assembles PRE-sorted CSR arrays with signed float weights. */
        public FbrainNetwork build() {
            int n = out.size();
            int e = out.stream().mapToInt(List::size).sum();
            long[] ids = new long[n];
            int[] ti = new int[n];
            byte[] sd = new byte[n];
            byte[] sg = new byte[n];
            int[] off = new int[n + 1];
            int[] tg = new int[e];
            float[] w = new float[e];
            int k = 0;
            for (int i = 0; i < n; i++) {
                // Body ids are synthetic, 1000 plus the local index.
                ids[i] = 1000 + i;
                ti[i] = typeIdx.get(i);
                sd[i] = sides.get(i);
                sg[i] = signs.get(i);
                off[i] = k;
                for (int[] c : out.get(i)) {
                    tg[k] = c[0];
                    // A count of 3 from an inhibitory neuron becomes -3.0.
                    w[k] = c[1] * sg[i]; // signed effective drive
                    k++;
                }
            }
            // Closes the last row so offsets[n] equals the edge count the constructor demands.
            off[n] = k;
            Map<String, int[]> p = new TreeMap<>();
            pops.forEach((name, l) -> p.put(name, l.stream().mapToInt(Integer::intValue).toArray()));
            // Bad posts or population indices throw IllegalArgumentException here, via the
            // constructor.
            return new FbrainNetwork(ids, types.toArray(new String[0]), ti, sd, sg, off, tg, w, p, provenance);
        }
    }
}
