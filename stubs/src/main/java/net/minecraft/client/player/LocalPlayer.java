package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the host type LocalPlayer, not the real one: the client's own player; its position is copied to the server. */
public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.f_108617_ = connection;
    }
}
