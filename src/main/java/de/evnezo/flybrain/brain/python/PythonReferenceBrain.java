/*
 * Drives a remote reference simulator over one TCP socket, one JSON object per line each way. The
 * constructor sends a hello request at once, and its info object becomes the BrainInfo.
 * createState only makes a local handle. The server-side state is created lazily from the handle's
 * seed on its first step, and it is recreated once if the server reports it unknown. Every request
 * goes through call, which also discards late replies left by reads that timed out.
 */
package de.evnezo.flybrain.brain.python;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backend que delega ao servidor de referência Python (Brian2) via socket TCP,
 * uma linha JSON por mensagem. As chamadas são serializadas com
 * {@code synchronized}, pois há um único socket.
 */
public final class PythonReferenceBrain implements BrainBackend {

    public static final String ID = "python-ref";
    private static final Gson GSON = new Gson();

    private final Socket socket;
    private final BufferedReader in;
    private final BufferedWriter out;
    private final BrainInfo info;
    /** Requests sent whose reply has not been read yet (more than one after a read timeout). */
    private int owedReplies;

    /**
     * Local handle for one server-side simulation. remoteId stays -1 until a create reply assigns
     * an id, and is set back to -1 when the server no longer knows that id.
     */
    private final class State implements BrainState {
        final long seed; int remoteId = -1;
        State(long seed) { this.seed = seed; }
        @Override public String backendId() { return ID; }
    }

    private PythonReferenceBrain(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        // The handshake runs before the object is published, so it needs no lock. Absent info
        // fields fall back to "?", "unknown", 0, false or "{}", and provenance is kept as JSON
        // text.
        JsonObject meta = call(obj("op", "hello")).getAsJsonObject("info");
        this.info = new BrainInfo(ID,
                "Python/Brian2 reference: " + str(meta, "displayName", "?"),
                str(meta, "dataset", "unknown"), str(meta, "license", "unknown"),
                true, meta.has("neurons") ? meta.get("neurons").getAsInt() : 0,
                meta.has("edges") ? meta.get("edges").getAsLong() : 0,
                meta.has("hasMotorNeurons") && meta.get("hasMotorNeurons").getAsBoolean(),
                meta.has("provenance") ? meta.get("provenance").toString() : "{}");
    }

    /** Conecta ao servidor ou lança IOException com mensagem acionável. */
    public static PythonReferenceBrain connect(String host, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            // timeoutMs bounds only the connect. Reads wait max(timeoutMs, 1000) * 30 ms, so 500
            // gives 30000 ms and 2000 gives 60000 ms.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            // timeout de leitura: 30x o de conexão (mínimo 30 s)
            s.setSoTimeout(Math.max(timeoutMs, 1000) * 30);
            // Requests are short lines flushed one at a time, so Nagle batching would only add
            // latency.
            s.setTcpNoDelay(true);
            return new PythonReferenceBrain(s);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw new IOException("Python reference server not reachable at " + host + ":" + port
                    + " (start tools/python_reference_server.py)", e);
        }
    }

    @Override public String id() { return ID; }
    @Override public BrainInfo info() { return info; }
    @Override public BrainState createState(long seed) { return new State(seed); }

    @Override
    public synchronized BrainOutput process(BrainState state, BrainInput input, double bioMillis) {
        // Only State handles of this class are accepted.
        if (!(state instanceof State s)) throw new IllegalArgumentException("state from another backend");
        try {
            JsonObject r;
            try {
                r = step(s, input, bioMillis);
            } catch (IOException e) {
                // estado remoto desconhecido: recria uma vez
                if (e.getMessage() == null || !e.getMessage().contains("unknown state")) throw e;
                // The retry happens only for an error text containing "unknown state". The new
                // remote state starts again from the handle's seed, and a second failure
                // propagates.
                s.remoteId = -1;
                r = step(s, input, bioMillis);
            }
            // A missing rates or inputRates object yields an empty map, while spikes and simMs are
            // read without a fallback.
            return new BrainOutput(floats(r.getAsJsonObject("rates")),
                    floats(r.getAsJsonObject("inputRates")),
                    r.get("spikes").getAsLong(), r.get("simMs").getAsDouble(), 0.0, ID);
        } catch (IOException e) {
            throw new IllegalStateException("Python reference server: " + e.getMessage(), e);
        }
    }

    private JsonObject step(State s, BrainInput input, double bioMillis) throws IOException {
        // Creating the remote state costs a round trip of its own, so a handle's first step makes
        // two calls.
        if (s.remoteId < 0) {
            JsonObject c = obj("op", "create"); c.addProperty("seed", s.seed);
            s.remoteId = call(c).get("state").getAsInt();
        }
        JsonObject req = obj("op", "step");
        req.addProperty("state", s.remoteId); req.addProperty("ms", bioMillis);
        req.add("rates", GSON.toJsonTree(input.rates()));
        return call(req);
    }

    private JsonObject call(JsonObject req) throws IOException {
        out.write(req.toString()); out.write('\n'); out.flush();
        // The count rises before reading, so a read timeout leaves it raised. After one timed-out
        // step it is 1, the next call makes it 2, the loop throws away one line, and this call
        // reads its own reply.
        owedReplies++;
        // A request that hit the read timeout is still answered later; those late replies come
        // first and are skipped, so this request gets its own.
        while (owedReplies > 1) {
            if (in.readLine() == null) throw new IOException("connection closed");
            owedReplies--;
        }
        String line = in.readLine();
        // Decrementing before the null and error checks keeps the count right when the reply is an
        // error.
        owedReplies--;
        if (line == null) throw new IOException("connection closed");
        JsonObject r = JsonParser.parseString(line).getAsJsonObject();
        // Server errors surface as an IOException carrying the server's text, which process
        // inspects for "unknown state".
        if (r.has("error")) throw new IOException(r.get("error").getAsString());
        return r;
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject(); o.addProperty(k, v); return o;
    }

    private static String str(JsonObject o, String k, String fallback) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : fallback;
    }

    private static Map<String, Float> floats(JsonObject o) {
        Map<String, Float> m = new LinkedHashMap<>();
        if (o != null) o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsFloat()));
        return m;
    }

    @Override public void close() { try { socket.close(); } catch (IOException ignored) {} }
}
