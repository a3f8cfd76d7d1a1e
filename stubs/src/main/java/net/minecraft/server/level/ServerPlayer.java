/*
 * Command sources always get permission level 4; Minecraft takes the level from the operator list.
 */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

/** Stand-in for the host type ServerPlayer, not the real one: a player on the server, op level 4. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(ServerLevel level, String name, Connection connection) {
        super(level, name);
        this.f_8906_ = new ServerGamePacketListenerImpl(connection);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(line -> m_284548_().getServer().out().println(line), m_20182_(),
                new Vec2(getXRot(), m_146908_()), m_284548_(), 4, m_284548_().getServer(), this);
    }
}
