package de.evnezo.flybrain.server;

import de.evnezo.flybrain.FlyBrainMod;
import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainScheduler;
import de.evnezo.flybrain.brain.FlyBrain;
import de.evnezo.flybrain.brain.debug.DebugReflexBrain;
import de.evnezo.flybrain.brain.lif.ConnectomeLifBrain;
import de.evnezo.flybrain.brain.lif.FbrainNetwork;
import de.evnezo.flybrain.brain.lif.LifParams;
import de.evnezo.flybrain.brain.python.PythonReferenceBrain;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.entity.FlyEntity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-scoped singleton that owns the shared {@link BrainScheduler} and loads brain backends.
 *
 * <p>Backends are registered under fixed ids ({@link FlyBrainConfig#BACKEND_IDS}) and load
 * asynchronously; new brains use whichever backend is currently active.
 */
public final class FlyBrainRuntime {
    public static final String BUNDLED_BRAIN = "/assets/flybrain/brains/malecns_flight.fbrain";

    /** Simulated brain time per server tick, in ms. */
    public static final double BIO_MS_PER_TICK = 50.0;

    /**
     * Volatile so get(), which takes no lock, sees the instance published by start().
     */
    private static volatile FlyBrainRuntime instance;

    private final BrainScheduler scheduler;
    private final Map<String, CompletableFuture<BrainBackend>> backends = new ConcurrentHashMap<>();
    private final Map<String, Long> loadMillis = new ConcurrentHashMap<>();
    private FbrainNetwork network;
    private volatile String activeId;

    private FlyBrainRuntime() {
        int t = FlyBrainConfig.threads();
        scheduler = new BrainScheduler(t > 0 ? t : BrainScheduler.defaultThreads());
        activeId = FlyBrainConfig.backend();
        backend(activeId); // start loading the configured backend immediately
    }

    public static synchronized void start() {
        if (instance == null) instance = new FlyBrainRuntime();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.scheduler.close();
            // Backends still loading are closed once they finish, even after the instance is
            // cleared. Failed loads never reach thenAccept.
            instance.backends.values().forEach(f -> f.thenAccept(b -> {
                try { b.close(); } catch (Exception ignored) { }
            }));
            instance = null;
        }
    }

    public static FlyBrainRuntime get() {
        return instance;
    }

    public static boolean knownBackend(String id) {
        return FlyBrainConfig.BACKEND_IDS.contains(id);
    }

    /** Starts the load on first request, returns the (in-flight) future on later ones. */
    public CompletableFuture<BrainBackend> backend(String id) {
        // computeIfAbsent runs load at most once per id. load only schedules work, so the map is
        // not held during loading.
        return backends.computeIfAbsent(id, this::load);
    }

    /**
     * Switches the active backend: a failed load is dropped so it is retried, a successful or
     * in-flight one is reused.
     */
    public CompletableFuture<BrainBackend> activate(String id) {
        if (!knownBackend(id)) throw new IllegalArgumentException("unknown backend " + id);
        CompletableFuture<BrainBackend> f = backends.get(id);
        // The two-argument remove drops only this failed future, not one another caller has just
        // put in.
        if (f != null && f.isCompletedExceptionally()) backends.remove(id, f);
        activeId = id;
        return backend(id);
    }

    public String activeId() {
        return activeId;
    }

    /** Null while the active backend is loading or failed. */
    public BrainBackend backendOrNull() {
        CompletableFuture<BrainBackend> f = backends.get(activeId);
        // The isDone and exception checks ensure join() neither blocks nor throws.
        return f != null && f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
    }

    public boolean loading() {
        CompletableFuture<BrainBackend> f = backends.get(activeId);
        // Reports loading also when no future exists yet for the active id.
        return f == null || !f.isDone();
    }

    public boolean ready() {
        return backendOrNull() != null;
    }

    /** Human-readable load state of the active backend. */
    public String status() {
        CompletableFuture<BrainBackend> f = backends.get(activeId);
        if (f != null && f.isDone()) {
            return f.isCompletedExceptionally() ? activeId + " failed (see log)" : activeId + " ready";
        }
        return activeId + " loading";
    }

    /** A scheduler slot driven by the currently active backend, or null while it loads. */
    public BrainScheduler.Slot newSlot(long seed) {
        BrainBackend b = backendOrNull();
        if (b == null) return null;
        // The brain keeps the backend it was created with; a later activate affects only new
        // slots.
        return scheduler.slot(new FlyBrain(b, seed, BIO_MS_PER_TICK));
    }

    /** A fresh brain on the given backend. */
    public FlyBrain newBrain(BrainBackend b, long seed) {
        return new FlyBrain(b, seed, BIO_MS_PER_TICK);
    }

    public BrainScheduler scheduler() {
        return scheduler;
    }

    public record Load(double windowsPerSecond, double skippedPct, double flyMsPerTick) {}

    /** Counter deltas across a window of this many server ticks. */
    static final int LOAD_TICKS = 100;
    /**
     * These counters are written only in serverTick. load is volatile so readers on other threads
     * see each new record.
     */
    private int loadTick;
    private long loadNs = System.nanoTime();
    private long loadCompleted, loadOverruns, loadFlyNs = FlyEntity.serverTickNanos();
    private volatile Load load = new Load(0, 0, 0);

    /** Brain throttle state, updated by the server tick and read through {@link #brainThrottle()}. */
    public static final int MAX_THROTTLE = 8;
    private static final int THROTTLE_TICKS = 20; // 1 s at 20 TPS
    private int throttleTick;
    private long throttleFlyNs = -1;
    private double flyMsSmoothed;
    private volatile int throttle = 1;

    /** Current brain-tick throttle. */
    public int brainThrottle() {
        return throttle;
    }

    /** Smoothed ms per tick spent in fly ticking. */
    public double flyMsSmoothed() {
        return flyMsSmoothed;
    }

    /**
     * Every tick the fly-tick time is folded into a moving average; every {@link #THROTTLE_TICKS}
     * ticks it is compared with the budget — over: +1 (up to {@link #MAX_THROTTLE}), under 60 % of
     * it: -1 (down to 1). A budget of 0 or less switches throttling off.
     */
    private void updateThrottle() {
        long flyNs = FlyEntity.serverTickNanos();
        if (throttleFlyNs >= 0) {
            // serverTickNanos is a running total, so the difference is this tick's cost. The first
            // call only sets the baseline. A steady 5 ms per tick converges to 5.
            flyMsSmoothed = flyMsSmoothed * 0.9 + (flyNs - throttleFlyNs) / 1e6 * 0.1;
        }
        throttleFlyNs = flyNs;
        if (++throttleTick < THROTTLE_TICKS) return;
        throttleTick = 0;
        double budget = FlyBrainConfig.maxBrainMsPerTick();
        // Between 60 % and 100 % of the budget the throttle holds. With budget 4, smoothed values
        // from 2.4 to 4 leave it unchanged.
        if (budget <= 0) throttle = 1;
        else if (flyMsSmoothed > budget) throttle = Math.min(MAX_THROTTLE, throttle + 1);
        else if (flyMsSmoothed < budget * 0.6) throttle = Math.max(1, throttle - 1);
    }

    public void serverTick() {
        updateThrottle();
        if (++loadTick < LOAD_TICKS) return;
        loadTick = 0;
        long now = System.nanoTime();
        long done = scheduler.completed(), over = scheduler.overruns(), flyNs = FlyEntity.serverTickNanos();
        long d = done - loadCompleted, o = over - loadOverruns;
        // max(1, …) avoids dividing by zero in a window with no work: 95 completed and 5 overruns
        // give 5 %. The first window runs from construction; the fly-time baseline is the running
        // total at that point, as in updateThrottle.
        load = new Load(d / ((now - loadNs) / 1e9), 100.0 * o / Math.max(1L, d + o),
            (flyNs - loadFlyNs) / 1e6 / LOAD_TICKS);
        loadNs = now;
        loadCompleted = done;
        loadOverruns = over;
        loadFlyNs = flyNs;
    }

    public Load load() {
        return load;
    }

    /** Load duration of the active backend, -1 until it has loaded. */
    public long loadMillis() {
        return loadMillis.getOrDefault(activeId, -1L);
    }

    private CompletableFuture<BrainBackend> load(String id) {
        return CompletableFuture.supplyAsync(() -> {
            long t0 = System.currentTimeMillis();
            try {
                BrainBackend b = switch (id) {
                    case "connectome-lif" -> new ConnectomeLifBrain("connectome-lif", "",
                        network(), LifParams.SHIU_2024.withDt(0.5), 0.0, 10.0);
                    case "connectome-lif-coarse" -> new ConnectomeLifBrain("connectome-lif-coarse",
                        ", coarse dt 1.0 ms", network(), LifParams.SHIU_2024.withDt(1.0), 0.0, 10.0);
                    case "python-ref" -> PythonReferenceBrain.connect(
                        FlyBrainConfig.get(FlyBrainConfig.PYTHON_HOST::get, "127.0.0.1"),
                        FlyBrainConfig.get(FlyBrainConfig.PYTHON_PORT::get, 47291),
                        FlyBrainConfig.get(FlyBrainConfig.PYTHON_TIMEOUT_MS::get, 2000));
                    case "debug-reflex" -> new DebugReflexBrain();
                    default -> throw new IllegalArgumentException("unknown backend " + id);
                };
                long ms = System.currentTimeMillis() - t0;
                // Recorded only on success, so loadMillis() stays -1 after a failed load.
                loadMillis.put(id, ms);
                FlyBrainMod.LOG.info("FlyBrain: loaded backend {} = {} ({} neurons, {} edges) in {} ms",
                    id, b.info().displayName(), b.info().neurons(), b.info().synapseEdges(), ms);
                return b;
            } catch (Exception e) {
                FlyBrainMod.LOG.error("FlyBrain: could not load backend {}", id, e);
                // Rethrowing completes the future exceptionally, which status() reports and
                // activate() drops for a retry.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Synchronized so the two LIF backends loading at once share one parse. Only a successful read
     * is cached; a failure is retried on the next call.
     */
    private synchronized FbrainNetwork network() throws Exception {
        if (network != null) return network;
        // A user network path from the config takes precedence over the bundled one.
        String user = FlyBrainConfig.get(FlyBrainConfig.USER_FBRAIN::get, "").trim();
        if (!user.isEmpty()) {
            Path p = Path.of(user);
            FlyBrainMod.LOG.info("FlyBrain: loading user network {} (not part of the mod)",
                p.toAbsolutePath());
            try (InputStream in = new BufferedInputStream(
                    Files.newInputStream(p), 1 << 16)) {
                // A user file that fails to read throws here instead of falling back to the
                // bundled network.
                return network = FbrainNetwork.read(in);
            }
        }
        try (InputStream in = FlyBrainRuntime.class.getResourceAsStream(BUNDLED_BRAIN)) {
            // getResourceAsStream returns null for a missing resource rather than throwing.
            if (in == null) throw new IllegalStateException("missing resource " + BUNDLED_BRAIN);
            return network = FbrainNetwork.read(new BufferedInputStream(in, 1 << 16));
        }
    }
}
