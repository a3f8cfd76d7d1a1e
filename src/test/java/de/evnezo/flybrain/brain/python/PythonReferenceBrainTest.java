/*
 * Runs PythonReferenceBrain against a server over a socket that carries one JSON object per line.
 * One test writes a 16-neuron network to a temporary file and starts the reference server script
 * as a child process on a free port. It checks the info handshake and a 50 ms step through
 * FlyBrain, then restarts the server to check that a state the server no longer knows is created
 * again. A second test swaps in an in-process server thread that holds back its first step reply,
 * to check that a late reply is not taken as the answer to the next request. start and stop manage
 * the one child process kept in server, and stopServer calls stop after every test.
 */
package de.evnezo.flybrain.brain.python;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainState;
import de.evnezo.flybrain.brain.FlyBrain;
import de.evnezo.flybrain.brain.lif.FbrainNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the python-ref backend against the reference server in tools/, started here with
 * Debian's /usr/bin/python3 (which needs python3-brian).
 */
class PythonReferenceBrainTest {

    /**
     * Every connection here uses this loopback address: the backend, the readiness probe in start
     * and the fake server's listener.
     */
    private static final String HOST = "127.0.0.1";

    @TempDir Path tmp;
    /**
     * The running server process, or null when none is running; stop clears it, so calling stop
     * again after a restart does nothing.
     */
    private Process server;

    @AfterEach
    void stopServer() throws InterruptedException {
        stop();
    }

    @Test
    void handshakeStepsAndRecreatesAStateTheServerLost() throws Exception {
        // LC4_L drives MN_L hard enough to fire; LC4_R and MN_R mirror it but stay unstimulated.
        FbrainNetwork.Builder b = new FbrainNetwork.Builder();
        // Five LC4 and three MN cells per side make the 16 neurons that info.neurons() must
        // report.
        int[] inL = new int[5], inR = new int[5], mnL = new int[3], mnR = new int[3];
        for (int i = 0; i < 5; i++) inL[i] = b.neuron("LC4", 'L', 1);
        for (int i = 0; i < 5; i++) inR[i] = b.neuron("LC4", 'R', 1);
        for (int i = 0; i < 3; i++) mnL[i] = b.neuron("MN", 'L', 1);
        for (int i = 0; i < 3; i++) mnR[i] = b.neuron("MN", 'R', 1);
        for (int i = 0; i < 5; i++) {
            for (int m = 0; m < 3; m++) {
                // Every LC4 cell connects to every MN cell on its own side: 5 × 3 = 15 edges per
                // side, 30 in all, which is the synapseEdges value checked below.
                b.connect(inL[i], mnL[m], 20);
                b.connect(inR[i], mnR[m], 20);
            }
        }
        FbrainNetwork net = b.population("LC4_L", inL).population("LC4_R", inR)
                .population("MN_L", mnL).population("MN_R", mnR).build();
        Path file = tmp.resolve("test.fbrain");
        try (OutputStream out = Files.newOutputStream(file)) {
            net.write(out);
        }

        // freePort closes its socket before returning, so the server binds a port that was free a
        // moment ago, and the restart reuses that port.
        int port = freePort();
        start(port, file);
        BrainInput input = BrainInput.builder().set(BrainInput.LC4_L, 200).build();
        BrainState lost;
        try (PythonReferenceBrain backend = PythonReferenceBrain.connect(HOST, port, 2000)) {
            BrainInfo info = backend.info();
            assertEquals("python-ref", info.id());
            assertEquals("synthetic test network", info.dataset());
            assertEquals("none", info.license());
            assertEquals(16, info.neurons());
            assertEquals(30, info.synapseEdges());
            assertTrue(info.hasMotorNeurons());
            // Both sides are compared as parsed Gson trees, and JsonObject equality does not
            // depend on key order, so only the JSON content must match.
            assertEquals(JsonParser.parseString(net.provenanceJson), JsonParser.parseString(info.provenanceJson()));

            // The same calls the runtime makes: one brain per fly, stepped in 50 ms windows.
            BrainOutput out = new FlyBrain(backend, 42, 50.0).process(input);
            assertEquals("python-ref", out.backendId());
            assertEquals(50.0, out.simulatedMs(), 1e-9);
            assertEquals(Set.of("MN_L", "MN_R"), out.rates().keySet());
            // List.copyOf keeps the map's iteration order, so this also checks that LC4_L comes
            // before LC4_R.
            assertEquals(List.of("LC4_L", "LC4_R"), List.copyOf(out.inputRates().keySet()));
            float lc4 = out.inputRates().get("LC4_L");
            // The bounds leave room for sampling spread around the 200 Hz drive in a 50 ms window.
            assertTrue(lc4 > 100 && lc4 < 300, "measured LC4_L rate " + lc4);
            assertEquals(0f, out.inputRates().get("LC4_R"));
            assertTrue(out.rate("MN_L") > 0, "MN_L silent");
            assertEquals(0f, out.rate("MN_R"));
            // Every neuron is in one population, so the spike total matches the rates over 50 ms.
            double fromRates = (lc4 * 5 + out.rate("MN_L") * 3) * 0.05;
            assertEquals(fromRates, out.spikes(), 0.01);

            // This state is created and stepped on the first server, so only that server knows its
            // id.
            lost = backend.createState(7);
            backend.process(lost, input, 50.0);
        }

        // A restarted server holds no states, so the old state's id answers "unknown state" and
        // the backend must create the state anew and finish the step.
        stop();
        // Same port and same network file, so the new server has the same network but no states.
        start(port, file);
        try (PythonReferenceBrain backend = PythonReferenceBrain.connect(HOST, port, 2000)) {
            // lost was created through the closed backend, so stepping it on a new connection has
            // to go through the recreate path.
            BrainOutput out = backend.process(lost, input, 50.0);
            assertEquals(50.0, out.simulatedMs(), 1e-9);
            assertTrue(out.inputRates().get("LC4_L") > 0);
        }
    }

    @Test
    void aReplyThatMissedTheReadTimeoutIsNotTakenForTheNextStep() throws Exception {
        // A server whose first step overruns the read timeout: it answers that step only once the
        // next one has arrived. Each step's reply carries the ms that its request asked for.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            Thread server = new Thread(() -> {
                try (Socket c = listener.accept();
                     BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
                     Writer w = new OutputStreamWriter(c.getOutputStream(), UTF_8)) {
                    String held = null;
                    // The loop's update flushes after each request line, so replies go out before
                    // the next line is read.
                    for (String line; (line = r.readLine()) != null; w.flush()) {
                        JsonObject req = JsonParser.parseString(line).getAsJsonObject();
                        switch (req.get("op").getAsString()) {
                            case "hello" -> w.write("{\"info\":{}}\n");
                            case "create" -> w.write("{\"state\":0}\n");
                            default -> {
                                // The first step is stored with no reply, so the client times out
                                // on it. When the second step arrives, both replies are written in
                                // order, and the stale 50 ms reply reaches the client ahead of the
                                // 60 ms one.
                                if (held == null) { held = line; continue; }
                                for (String step : List.of(held, line)) {
                                    w.write("{\"spikes\":0,\"simMs\":"
                                            + JsonParser.parseString(step).getAsJsonObject().get("ms") + "}\n");
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // As a daemon thread, a server still blocked in accept or readLine cannot keep the JVM
            // alive after the test.
            server.setDaemon(true);
            server.start();
            try (PythonReferenceBrain backend = PythonReferenceBrain.connect(HOST, listener.getLocalPort(), 2000)) {
                // The read timeout is at least 30 s; the test shortens it on the connected socket.
                Field socket = PythonReferenceBrain.class.getDeclaredField("socket");
                socket.setAccessible(true);
                ((Socket) socket.get(backend)).setSoTimeout(300);
                BrainState state = backend.createState(1);
                BrainInput input = BrainInput.builder().build();
                // The 300 ms timeout runs out while the first step is being held, and process must
                // surface this as IllegalStateException.
                assertThrows(IllegalStateException.class, () -> backend.process(state, input, 50.0));
                // The held reply carries 50 and the fresh one 60, so getting 60.0 shows the late
                // reply was discarded.
                assertEquals(60.0, backend.process(state, input, 60.0).simulatedMs(), 1e-9);
            }
        }
    }

    @Test
    void connectErrorNamesTheServerScript() throws IOException {
        int port = freePort();
        // Nothing listens on the released port, so connect must fail, and its message must point
        // to the server script.
        IOException e = assertThrows(IOException.class, () -> PythonReferenceBrain.connect(HOST, port, 500));
        assertTrue(e.getMessage().contains("tools/python_reference_server.py"), e.getMessage());
    }

    private void start(int port, Path fbrain) throws Exception {
        server = new ProcessBuilder("/usr/bin/python3", script().toString(),
                "--port", String.valueOf(port), "--fbrain", fbrain.toString()).inheritIO().start();
        // Importing Brian2 takes a few seconds; the server is ready once it accepts a connection.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, port), 500);
                return;
            } catch (IOException notYet) {
                if (!server.isAlive()) fail("reference server exited with " + server.exitValue());
                if (System.nanoTime() > deadline) fail("reference server did not start");
                Thread.sleep(100);
            }
        }
    }

    private void stop() throws InterruptedException {
        if (server == null) return;
        server.destroy();
        // destroy asks the process to end; if it is still running after 10 s, destroyForcibly
        // kills it and the wait then has no limit.
        if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
        server = null;
    }

    private static Path script() {
        // Tests run in the mod/ module directory; from the project root the script is one level
        // closer.
        for (String p : new String[]{"tools/python_reference_server.py", "../tools/python_reference_server.py"}) {
            // Returns the first candidate that is a regular file, as an absolute path; the error
            // names the working directory that was searched from.
            if (Files.isRegularFile(Path.of(p))) return Path.of(p).toAbsolutePath();
        }
        throw new IllegalStateException("tools/python_reference_server.py not found from "
                + Path.of("").toAbsolutePath());
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port, and the socket is closed on return so that
            // port can be bound again.
            return s.getLocalPort();
        }
    }
}
