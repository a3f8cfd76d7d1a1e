/*
 * Wraps a compiled network and a LifEngine as a brain backend. The constructor splits the
 * network's named populations into inputs (names that match an input channel) and outputs (all the
 * rest). It marks every input neuron as stimulated, so the engine exempts it from refractoriness
 * and zeroes recurrent synapses onto it, and it builds the info record from the provenance JSON.
 * Each process call turns the requested biological time into engine steps and builds one Poisson
 * drive per input population with a positive rate, plus optional uniform noise on every neuron. It
 * then runs the engine and reports per-population firing rates over just those steps.
 */
package de.evnezo.flybrain.brain.lif;

import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connectome brain. Loads a compiled {@code .fbrain} network and drives it
 * with a leaky-integrate-and-fire engine. Populations named after input
 * channels are driven; all other populations are reported as outputs.
 */
public final class ConnectomeLifBrain implements BrainBackend {

    public static final String ID = "connectome-lif";
    /** The coarse build reuses this class under its own id. */
    public static final String ID_COARSE = "connectome-lif-coarse";

    /**
     * True: sensory-driven neurons are driven ONLY by the external channel, never
     * by recurrent input from the network.
     */
    public static final boolean CLAMP_INPUTS = true;

    private final String id;
    private final LifEngine engine;
    private final BrainInfo info;
    private final Map<String, int[]> inputPops = new LinkedHashMap<>();
    private final Map<String, int[]> outputPops = new LinkedHashMap<>();
    private final int[] allNeurons; // for the uniform noise drive
    private final double noiseHz;
    private final float noiseKickMv;

    public ConnectomeLifBrain(FbrainNetwork net, LifParams params,
                              double noiseHz, double noiseSynapses) {
        this(ID, "", net, params, noiseHz, noiseSynapses);
    }

    public ConnectomeLifBrain(String id, String labelSuffix, FbrainNetwork net, LifParams params,
                              double noiseHz, double noiseSynapses) {
        this.id = id;
        // A neuron that belongs to several input channels is simply marked once.
        boolean[] stim = new boolean[net.neuronCount];
        for (String ch : BrainInput.ALL_CHANNELS) {
            int[] pop = net.populations.get(ch);
            if (pop != null) {
                inputPops.put(ch, pop);
                for (int i : pop) stim[i] = true;
            }
        }
        // Every population not claimed as an input channel becomes an output, kept in the
        // network's population order.
        net.populations.forEach((name, idx) -> { if (!inputPops.containsKey(name)) outputPops.put(name, idx); });
        // With CLAMP_INPUTS set, the engine keeps its own weight copy with every edge onto a
        // stimulated neuron zeroed.
        this.engine = new LifEngine(net, params, stim, CLAMP_INPUTS);
        this.allNeurons = new int[net.neuronCount];
        for (int i = 0; i < allNeurons.length; i++) allNeurons[i] = i;
        // Negative noise settings are clamped to zero, which turns off the noise drive in process;
        // a kick of, say, wSynMv 0.5 times 2 noise synapses is 1.0 mV per event.
        this.noiseHz = Math.max(0, noiseHz);
        this.noiseKickMv = (float) (params.wSynMv() * Math.max(0, noiseSynapses));

        String prov = net.provenanceJson;
        // Motor-neuron support is inferred only from some population name starting with "MN_".
        boolean hasMn = net.populations.keySet().stream().anyMatch(k -> k.startsWith("MN_"));
        this.info = new BrainInfo(id,
                "Connectome LIF (" + jsonString(prov, "dataset", "unknown dataset") + labelSuffix + ")",
                jsonString(prov, "dataset", "unknown"),
                jsonString(prov, "license", "unknown"),
                true, net.neuronCount, net.synapseEdgeCount(), hasMn, prov);
    }

    public static ConnectomeLifBrain load(InputStream in, LifParams params,
                                          double noiseHz, double noiseSynapses) throws IOException {
        return new ConnectomeLifBrain(FbrainNetwork.read(in), params, noiseHz, noiseSynapses);
    }

    @Override public String id() { return id; }
    @Override public BrainInfo info() { return info; }
    public LifEngine engine() { return engine; }
    public Map<String, int[]> inputPopulations() { return inputPops; }
    public Map<String, int[]> outputPopulations() { return outputPops; }

    @Override public BrainState createState(long seed) { return engine.newState(seed); }

    @Override
    public BrainOutput process(BrainState state, BrainInput input, double bioMillis) {
        if (!(state instanceof LifState s)) {
            throw new IllegalArgumentException("state from another backend");
        }
        // Rounded to whole steps and never below one: 10 ms at dt 0.1 gives 100 steps, while 0.02
        // ms rounds to 0 and is raised to 1, so the reported duration is steps times dt rather
        // than bioMillis.
        int steps = Math.max(1, (int) Math.round(bioMillis / engine.params.dtMs()));
        List<LifEngine.Drive> drives = new ArrayList<>();
        for (Map.Entry<String, int[]> e : inputPops.entrySet()) {
            float r = input.rate(e.getKey());
            // Channels with a zero or negative rate add no drive at all.
            if (r > 0) drives.add(engine.sensory(e.getValue(), r));
        }
        if (noiseHz > 0 && noiseKickMv > 0) {
            // The noise drive reaches every neuron, including the clamped input neurons.
            drives.add(new LifEngine.Drive(allNeurons, noiseHz, noiseKickMv));
        }
        // Wall time covers only the engine run and the rate readout.
        long t0 = System.nanoTime();
        long spikes = engine.run(s, drives.toArray(new LifEngine.Drive[0]), steps);
        Map<String, Float> out = new LinkedHashMap<>();
        // The engine clears spike counts at the start of each run, so these rates cover only this
        // call's steps.
        outputPops.forEach((k, idx) -> out.put(k, engine.rateHz(s, idx, steps)));
        Map<String, Float> in = new LinkedHashMap<>();
        // Input rates are how the driven populations actually fired, not the requested channel
        // rates.
        inputPops.forEach((k, idx) -> in.put(k, engine.rateHz(s, idx, steps)));
        return new BrainOutput(out, in, spikes, steps * engine.params.dtMs(),
                (System.nanoTime() - t0) / 1e6, id);
    }

    // --- tiny provenance-JSON helpers ---
    static String jsonString(String json, String key, String fallback) {
        if (json == null) return fallback;
        // Matches the key, a colon and a quoted string that may hold backslash escapes; the first
        // match anywhere wins, even inside a nested object.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        // Only escaped quotes are unescaped; other escape sequences stay as written.
        return m.find() ? m.group(1).replace("\\\"", "\"") : fallback;
    }

    static boolean jsonBool(String json, String key) {
        if (json == null) return false;
        // True only for a literal unquoted true; false, a missing key or the string "true" all
        // give false.
        return java.util.regex.Pattern
                .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*true")
                .matcher(json).find();
    }

    /** True iff the provenance marks the loaded weight data as redistributable. */
    public boolean redistributable() { return jsonBool(info.provenanceJson(), "redistributable"); }
}
