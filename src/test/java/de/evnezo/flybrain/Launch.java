/*
 * Runs the game's server or client main on a background thread named "launcher", feeding it
 * console input from a byte queue and collecting what it prints as whole lines, so tests can type
 * commands and wait for replies. Construction blocks until a line containing "Done!" appears.
 * After that, send and await drive the console, while onTick and until run checks on the server's
 * tick thread. The read cursor is shared by every await, so awaits must follow the order in which
 * the lines are printed. close ends console input and joins the thread.
 */
package de.evnezo.flybrain;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Test helper: runs the stand-in's server or client launcher in-process, as the README's start
 * command does, with console lines in and printed lines out.
 */
public final class Launch implements AutoCloseable {
    /**
     * One limit for startup, each await, each onTick wait, each until loop and the final join: 30
     * 000 ms, or thirty seconds.
     */
    private static final long TIMEOUT_MS = 30_000;

    /**
     * Stdin bytes, each 0..255, plus the -1 end marker queued by close; take blocks the launcher
     * until a test sends something.
     */
    private final BlockingQueue<Integer> console = new LinkedBlockingQueue<>();
    /**
     * Completed printed lines are appended by the launcher thread and scanned by test threads, and
     * await locks the list while it iterates.
     */
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final Thread thread;
    /**
     * Index of the first line await has not searched yet; it only moves past a match, so earlier
     * lines never match again.
     */
    private int read;

    private Launch(Path dir, boolean client) {
        InputStream in = new InputStream() {
            @Override public int read() throws IOException {
                try {
                    // Blocks until a byte is queued; a queued -1 comes back unchanged and reads as
                    // end of stream.
                    return console.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                // The first byte blocks like read(); further bytes are taken only while they are
                // already queued, so the call returns once a line is in. Example: after send("ab")
                // the queue holds 97, 98, 10, and a call with len 8 fills three bytes and returns
                // 3.
                int c = read();
                if (c < 0) return -1;
                int n = 0;
                b[off + n++] = (byte) c;
                // Stops at a negative peek so the -1 marker stays queued and makes the next call
                // return end of stream.
                for (Integer next; n < len && (next = console.peek()) != null && next >= 0; n++) {
                    b[off + n] = (byte) (int) console.poll();
                }
                return n;
            }
        };
        // Bytes are buffered until '\n', and the line without its newline then joins out; a
        // trailing line with no '\n' is never added.
        PrintStream printed = new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override public synchronized void write(int b) {
                if (b == '\n') {
                    out.add(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }, true, StandardCharsets.UTF_8);
        // Points the game directory at the test's directory, so a file written by config() is what
        // the launch reads.
        String[] args = {"--gameDir", dir.toString()};
        thread = new Thread(() -> {
            if (client) net.minecraft.client.main.Main.run(args, in, printed);
            else net.minecraft.server.Main.run(args, in, printed);
        }, "launcher");
        thread.start();
        // Also moves the read cursor past the "Done!" line, so later awaits see only newer output.
        await("Done!");
    }

    public static Launch server(Path dir) { return new Launch(dir, false); }
    public static Launch client(Path dir) { return new Launch(dir, true); }

    /** Writes config/flybrain-common.toml before a start. */
    public static void config(Path dir, String toml) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/flybrain-common.toml"), toml);
    }

    public void send(String line) {
        // Masking keeps bytes above 127 non-negative, e.g. 0xC3 becomes 195 instead of -61, so no
        // data byte looks like the end marker.
        for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8)) console.add(b & 0xFF);
    }

    /** The next printed line (after the last one awaited) that contains a match of the regex. */
    public String await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (out) {
                for (int i = read; i < out.size(); i++) {
                    if (p.matcher(out.get(i)).find()) {
                        read = i + 1;
                        return out.get(i);
                    }
                }
            }
            sleep(20);
        }
        // fail throws, and its message shows the last 30 printed lines; the return only satisfies
        // the type.
        return fail("no line matching '" + regex + "' in " + out.subList(Math.max(0, out.size() - 30), out.size()));
    }

    /** Runs the call on the tick thread and returns its result. */
    public <T> T onTick(Callable<T> call) {
        CompletableFuture<T> f = new CompletableFuture<>();
        // Any throwable, assertion errors included, completes the future instead of reaching the
        // server, and the get below rethrows it on the caller's thread as an AssertionError, as it
        // does on timeout.
        server().execute(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Polls the check on the tick thread until it holds. */
    public void until(String what, Callable<Boolean> check) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Each check is a full tick-thread round trip; the deadline is tested only after a false
        // result, so the check runs at least once.
        while (!onTick(check)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            sleep(50);
        }
    }

    public MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }

    /** Every fly in the overworld (call on the tick thread). */
    public List<FlyEntity> flies() {
        return server().overworld().m_143280_(ModEntities.FLY.get(), f -> true).stream().map(FlyEntity.class::cast).toList();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test, so callers need not declare InterruptedException.
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // The marker makes the launcher's next stdin read see end of stream; the join waits at
        // most TIMEOUT_MS.
        console.add(-1);
        thread.join(TIMEOUT_MS);
    }
}
