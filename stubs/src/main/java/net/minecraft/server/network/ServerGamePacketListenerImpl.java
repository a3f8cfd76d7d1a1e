package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** Stand-in for the host type ServerGamePacketListenerImpl, not the real one: a player's server-side connection. */
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }
}
