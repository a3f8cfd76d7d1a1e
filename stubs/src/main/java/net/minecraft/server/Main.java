package net.minecraft.server;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for the dedicated server's launcher, not the real one: loads the mods found on the
 * classpath, starts the server in the game folder ({@code --gameDir}, default the working folder)
 * and runs each console line as a command until "stop" or the end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        run(args, System.in, System.out);
    }

    public static void run(String[] args, InputStream in, PrintStream out) {
        Path gameDir = gameDir(args);
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir, out);
        server.startServer();
        out.println("Done! Type a command, or \"stop\".");
        server.readConsole(in, line -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line));
        server.runLoop(null);
    }

    /** The value of --gameDir, or the working folder. */
    public static Path gameDir(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) return Path.of(args[i + 1]);
        }
        return Path.of(".");
    }
}
