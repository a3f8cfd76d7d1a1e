package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the host type ServerLifecycleHooks, not the real one: the running server, if any. */
public final class ServerLifecycleHooks {
    static volatile MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return current; }

    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
