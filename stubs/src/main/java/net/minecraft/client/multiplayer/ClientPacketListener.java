package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the host type ClientPacketListener, not the real one: sends the local player's commands to the integrated server. */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ClientPacketListener(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Runs the command (without its slash) as the player; client and integrated server share the tick thread. */
    public void m_246623_(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
}
