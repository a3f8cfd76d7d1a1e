package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in for the host type MinecraftServer, not the real one: one overworld, the command
 * dispatcher, the player list and a loop of 20 ticks a second. Each tick runs the queued tasks,
 * fires ServerTickEvent START, ticks the level, fires END, then runs the client tick if a client
 * is attached.
 */
public class MinecraftServer implements Executor {
    public static final long TICK_NANOS = 50_000_000L;

    private final Path gameDir;
    private final PrintStream out;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private ServerLevel overworld;
    private Commands commands;
    private int tickCount;
    private float averageTickTime;
    private volatile boolean running = true;

    public MinecraftServer(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    /** Creates the overworld, registers the commands and fires ServerStartedEvent. */
    public void startServer() {
        overworld = new ServerLevel(this);
        commands = new Commands();
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Ticks until {@link #halt}, then fires ServerStoppedEvent. */
    public void runLoop(Runnable clientTick) {
        long next = System.nanoTime();
        while (running) {
            long t0 = System.nanoTime();
            for (Runnable r; running && (r = tasks.poll()) != null; ) r.run();
            if (!running) break;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
            overworld.tick();
            tickCount++;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
            averageTickTime = averageTickTime * 0.8F + (System.nanoTime() - t0) / 1e6F * 0.2F;
            if (clientTick != null) clientTick.run();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -20 * TICK_NANOS) next = System.nanoTime();
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public void halt() { running = false; }

    /**
     * Reads console lines on a daemon thread and runs each on the tick thread; "stop" or the end of
     * input stops the server.
     */
    public void readConsole(InputStream in, Consumer<String> handler) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String l = line.trim();
                    if (l.equals("stop")) break;
                    if (!l.isEmpty()) execute(() -> handler.accept(l));
                }
            } catch (IOException e) {
                LogUtils.getLogger().warn("Console input failed", e);
            }
            execute(this::halt);
        }, "Server console handler");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }
    public ServerLevel overworld() { return overworld; }
    public float m_129903_() { return averageTickTime; }
    public int m_129921_() { return tickCount; }
    public PlayerList m_6846_() { return playerList; }
    public Commands getCommands() { return commands; }
    public PrintStream out() { return out; }
    public Path gameDir() { return gameDir; }

    /** The console: permission 4 at world spawn, facing +Z, no player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(out::println, new Vec3(0.5, Level.GROUND + 1, 0.5), new Vec2(0, 0), overworld, 4,
                this, null);
    }
}
