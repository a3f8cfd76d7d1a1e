package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the host type ClientLevel, not the real one: mirrors the server level each tick. It
 * shares the server's blocks and time, keeps a twin of every server entity (same id and UUID; the
 * local player stands for its own server player), drops twins whose entity is gone, and ticks the
 * twins as client entities.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(true, server.placed());
        this.server = server;
    }

    @Override
    public int topPlaced() { return server.topPlaced(); }

    public Iterable<Entity> m_104735_() { return allEntities(); }

    public void tickEntities(Entity localPlayer) {
        dayTime = server.getDayTime();
        for (Entity twin : allEntities()) {
            Entity s = server.m_6815_(twin.m_19879_());
            if (twin != localPlayer && (s == null || s.m_213877_())) twin.m_146870_();
        }
        for (Entity s : server.allEntities()) {
            if (m_6815_(s.m_19879_()) != null || s.m_19879_() == localPlayer.m_19879_()) continue;
            Entity twin = s.getType().m_20615_(this);
            if (twin == null) continue;
            twin.mirror(s);
            m_7967_(twin);
        }
        for (Entity e : allEntities()) {
            if (e != localPlayer) e.m_8119_();
        }
    }
}
