/*
 * Builds the /flybrain command tree and handles its subcommands, which spawn flies, inspect one
 * fly's brain, report or switch the brain backend, and summarize the whole colony. Every node
 * hangs under a root that first checks the source with a predicate, so the handlers never run for
 * sources that fail it. Handlers reach shared brain state through FlyBrainRuntime.get(), which can
 * return null, so every handler that uses the runtime checks for that before touching it. Backend
 * switching is asynchronous: the command returns at once and reports the result later, when the
 * activation future completes.
 */
package de.evnezo.flybrain.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.evnezo.flybrain.brain.BrainBackend;
import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.brain.BrainOutput;
import de.evnezo.flybrain.brain.BrainScheduler;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.motor.MotorCommand;
import de.evnezo.flybrain.network.FlyBrainNetwork;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class FlyBrainCommand {

    private FlyBrainCommand() {}

    /**
     * The optional count argument is limited to 1..200 by Brigadier, so spawn never sees zero or
     * negative counts; without the argument, one fly is spawned.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("flybrain")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(c -> spawn(c, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "count")))))
                .then(Commands.m_82127_("debug").executes(FlyBrainCommand::debug))
                .then(Commands.m_82127_("backend")
                        .executes(FlyBrainCommand::backend)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(FlyBrainConfig.BACKEND_IDS, b))
                                .executes(c -> switchBackend(c, StringArgumentType.getString(c, "id")))))
                .then(Commands.m_82127_("stats").executes(FlyBrainCommand::stats)));
    }

    // /flybrain spawn [count] -> spawns that many persistent flies in front of the source.
    private static int spawn(CommandContext<CommandSourceStack> c, int count) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = src.m_81372_();
        // When the source has no rotation (null), look is the zero vector, so the base point falls
        // on the source position itself, shifted only by the (0, 1.5, 0) offset.
        Vec3 look = src.m_81376_() == null
                ? Vec3.f_82478_
                : Vec3.m_82498_(0f, src.m_81376_().f_82471_);
        Vec3 base = src.m_81371_().m_82549_(look.m_82490_(2.0)).m_82520_(0, 1.5, 0);
        for (int i = 0; i < count; i++) {
            FlyEntity fly = ModEntities.FLY.get().m_20615_(level);
            // If creating the entity yields null, the loop stops and the command returns 0 with no
            // message, but flies added in earlier iterations stay in the level.
            if (fly == null) return 0;
            // A lone fly gets no scatter. For several flies, each axis gets (random - 0.5) * 4.0,
            // a value in [-2, 2); a random value of 0.8 gives an offset of 1.2.
            double ox = count > 1 ? (level.f_46441_.m_188500_() - 0.5) * 4.0 : 0;
            double oz = count > 1 ? (level.f_46441_.m_188500_() - 0.5) * 4.0 : 0;
            // The fifth argument is a random float scaled by 360, so each fly starts with its own
            // heading.
            fly.m_7678_(base.f_82479_ + ox, base.f_82480_, base.f_82481_ + oz, level.f_46441_.m_188501_() * 360f, 0);
            fly.m_6518_(level, level.m_6436_(fly.m_20183_()), MobSpawnType.COMMAND, null, null);
            fly.m_21530_();
            level.m_7967_(fly);
        }
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        String status = rt == null ? "no runtime" : rt.status();
        src.m_288197_(() -> Component.m_237113_("Spawned " + count + " fly/flies (brain: " + status + ")"), true);
        // The command result is the requested count, which equals the number of flies spawned,
        // because a failed creation already returned 0.
        return count;
    }

    // /flybrain debug -> shows the live sensor/neuron/motor values for the nearest fly
    // (when run as a player, also toggles the debug HUD).
    private static int debug(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // Only a player source toggles the HUD; turning it off ends the command with result 1 and
        // skips the value dump.
        if (src.m_230896_() != null) {
            boolean on = FlyBrainNetwork.toggleHud(src.m_230896_());
            src.m_288197_(() -> Component.m_237113_("Debug HUD " + (on
                    ? "on (nearest fly within 64 blocks)" : "off")), false);
            if (!on) return 1;
        }
        // A player searches a box grown by TRACK_RADIUS around their own bounding box; any other
        // source searches a box built from the level's m_6857_() value, which takes in flies far
        // beyond the player range.
        List<FlyEntity> flies = src.m_81372_().m_142425_(ModEntities.FLY.get(),
                src.m_230896_() == null ? src.m_81372_().m_6857_().m_61946_().m_83215_()
                        : src.m_230896_().m_20191_().m_82400_(FlyBrainNetwork.TRACK_RADIUS), e -> true);
        // The fly chosen is the one with the smallest m_20238_ value measured from the source
        // position; an empty list gives null.
        FlyEntity fly = flies.stream().min(Comparator.comparingDouble(f -> f.m_20238_(src.m_81371_())))
                .orElse(null);
        if (fly == null) {
            src.m_81352_(Component.m_237113_("No fly within 64 blocks"));
            return 0;
        }
        BrainInput in = fly.lastInput();
        BrainOutput out = fly.lastOutput();
        MotorCommand m = fly.command();
        StringBuilder sb = new StringBuilder();
        sb.append("Fly #").append(fly.m_19879_());
        // Sensor and neuron sections appear only when the fly already holds a recorded input or
        // output, so a fly with none still prints its id and motor line.
        if (in != null) {
            sb.append(String.format("\nSensors Hz: LC4 %.0f/%.0f  LPLC2 %.0f/%.0f  LC11 %.0f/%.0f  HS %.0f/%.0f  VS %.0f/%.0f  JO %.0f/%.0f",
                in.rate("LC4_L"), in.rate("LC4_R"), in.rate("LPLC2_L"), in.rate("LPLC2_R"),
                in.rate("LC11_L"), in.rate("LC11_R"), in.rate("HS_L"), in.rate("HS_R"),
                in.rate("VS_L"), in.rate("VS_R"), in.rate("JO_CE_L"), in.rate("JO_CE_R")));
        }
        if (out != null) {
            sb.append(String.format("\nNeurons Hz: GF(DNp01) %.0f/%.0f  DNg02 %.0f/%.0f  MN power %.0f/%.0f  b1 %.0f/%.0f  i1 %.0f/%.0f",
                out.rate("DNp01_L"), out.rate("DNp01_R"), out.rate("DNg02_L"), out.rate("DNg02_R"),
                out.rate("MN_POWER_L"), out.rate("MN_POWER_R"),
                out.rate("MN_b1_L"), out.rate("MN_b1_R"), out.rate("MN_i1_L"), out.rate("MN_i1_R")));
            sb.append(String.format("\nBrain: %d spikes in %.0f ms bio, %.1f ms compute",
                out.spikes(), out.simulatedMs(), out.computeMs()));
        }
        sb.append(String.format("\nMotor: thrust %+.2f yaw %+.2f climb %+.2f escape %.2f landing %.2f drive %.2f (%s)",
            m.thrust(), m.yaw(), m.climb(), m.escape(), m.landing(), m.flightDrive(), m.mode()));
        if (fly.flight() != null) {
            // Speeds are multiplied by 20 to turn per-tick values into per-second ones, so a speed
            // of 0.15 prints as 3.00 b/s.
            sb.append(String.format("\nFlight: yaw %.0f deg, speed %.2f b/s, vertical %+.2f b/s%s",
                fly.flight().yawDeg(), fly.flight().speed() * 20.0, fly.flight().verticalSpeed() * 20.0,
                fly.flight().escaping() ? ", ESCAPE" : ""));
        }
        // The text is built once here, so the message supplier only wraps a finished string.
        String text = sb.toString();
        src.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    // Live backend switch, runtime only; the config value is documented via a chat hint.
    private static int switchBackend(CommandContext<CommandSourceStack> c, String id) {
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        if (rt == null) {
            c.getSource().m_81352_(Component.m_237113_("FlyBrain runtime not running"));
            return 0;
        }
        // The id is checked against FlyBrainRuntime.knownBackend, not against the suggestion list,
        // so a suggested id can still be rejected here.
        if (!FlyBrainRuntime.knownBackend(id)) {
            c.getSource().m_81352_(Component.m_237113_("Unknown backend " + id
                    + ", known: " + FlyBrainConfig.BACKEND_IDS));
            return 0;
        }
        CommandSourceStack src = c.getSource();
        src.m_288197_(() -> Component.m_237113_("Switching all flies to " + id
                + " (runtime only; set brain.backend in config/flybrain-common.toml to keep it)"), true);
        // The future may complete on another thread, so the reply goes through execute on the
        // object from m_81377_() and reaches the source from that executor. On failure the error
        // text comes from rootMessage.
        rt.activate(id).whenComplete((b, err) -> src.m_81377_().execute(() -> {
            if (err != null) {
                src.m_81352_(Component.m_237113_("Backend " + id + " failed: " + rootMessage(err)
                        + ". Flies keep their previous brain."));
            } else {
                src.m_288197_(() -> Component.m_237113_(
                        "Backend " + id + " ready: " + b.info().displayName()), true);
            }
        }));
        // Returns 1 as soon as activation starts; success or failure arrives later as a separate
        // message.
        return 1;
    }

    /**
     * Follows getCause to the deepest exception; a CompletionException wrapping an
     * IOException("disk full") yields "disk full". When that innermost exception has no message,
     * its simple class name is used instead.
     */
    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    private static int backend(CommandContext<CommandSourceStack> c) {
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        // Both a missing runtime and a runtime with no active backend end in the same error path,
        // but the message tells them apart by using rt.status() when a runtime exists.
        BrainBackend b = rt == null ? null : rt.backendOrNull();
        if (b == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "Backend " + (rt == null ? "not running" : rt.status())));
            return 0;
        }
        BrainInfo i = b.info();
        c.getSource().m_288197_(() -> Component.m_237113_(String.format(
            """
            Backend %s: %s
            Dataset: %s (%s)
            Connectome wiring: %s, %d neurons, %d edges, motor neurons: %s
            Loaded in %d ms""",
            i.id(), i.displayName(), i.dataset(), i.license(),
            i.isConnectome() ? "yes" : "NO", i.neurons(), i.synapseEdges(),
            i.hasMotorNeurons() ? "yes" : "no", rt.loadMillis())), false);
        return 1;
    }

    // Colony/brain overview.
    private static int stats(CommandContext<CommandSourceStack> c) {
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        if (rt == null) {
            c.getSource().m_81352_(Component.m_237113_("FlyBrain runtime not running"));
            return 0;
        }
        int flies = 0, wild = 0;
        // Counts flies across every level from m_129785_(); wild counts flies whose naturalSpawn()
        // is true, and the rest are reported as kept.
        for (ServerLevel l : c.getSource().m_81377_().m_129785_()) {
            for (FlyEntity f : l.m_143280_(ModEntities.FLY.get(), e -> true)) {
                flies++;
                if (f.naturalSpawn()) wild++;
            }
        }
        BrainScheduler s = rt.scheduler();
        double tickMs = c.getSource().m_81377_().m_129903_();
        Runtime r = Runtime.getRuntime();
        // flies and wild change inside the loops, so the message lambda cannot capture them; n and
        // nWild are effectively final copies of their totals.
        int n = flies;
        int nWild = wild;
        FlyBrainRuntime.Load ld = rt.load();
        // Spreads the brain window rate over the current flies: 400 windows/s across 20 flies
        // gives 20, which the message labels real time. With no flies it stays 0.0 and avoids
        // dividing by zero.
        double perFly = n > 0 ? ld.windowsPerSecond() / n : 0.0;
        // TPS is 1000 / tickMs, capped at 20, with tickMs held to at least 0.001 to avoid dividing
        // by zero; 62.5 ms gives 16.0 and 10 ms gives 100, which is capped to 20.0. Heap figures
        // are byte counts shifted right by 20, which divides them by 1,048,576 to give MB.
        c.getSource().m_288197_(() -> Component.m_237113_(String.format(
            """
            Flies now: %d (%d wild of max %d, %d kept)
            Brain %s | threads %d | in flight %d
            Brain windows since world load: %d done, %d skipped (busy), %d failed, avg %.2f ms
            Last 5 s: %.1f windows/fly/s (20 = real time), %.0f%% skipped, fly ticks %.2f ms/tick
            Budget guard: every %d. tick (fly time %.2f ms of %.1f ms max)
            Server tick %.2f ms (%.1f TPS) | heap %d/%d MB""",
            n, nWild, FlyBrainConfig.naturalSpawnMax(), n - nWild,
            rt.status(), s.threads(), s.inFlight(),
            s.completed(), s.overruns(), s.failures(), s.avgComputeMs(),
            perFly, ld.skippedPct(), ld.flyMsPerTick(),
            rt.brainThrottle(), rt.flyMsSmoothed(), FlyBrainConfig.maxBrainMsPerTick(),
            tickMs, Math.min(20.0, 1000.0 / Math.max(0.001, tickMs)),
            (r.totalMemory() - r.freeMemory()) >> 20, r.maxMemory() >> 20)), false);
        return 1;
    }
}
