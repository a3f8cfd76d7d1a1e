package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the host type CommandSourceStack, not the real one: who runs a command, where, and
 * where its replies go. Replies are text lines; failures are marked "Error: ".
 */
public class CommandSourceStack {
    private final Consumer<String> output;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(Consumer<String> output, Vec3 position, Vec2 rotation, ServerLevel level,
                              int permission, MinecraftServer server, ServerPlayer player) {
        this.output = output;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permission = permission;
        this.server = server;
        this.player = player;
    }

    public boolean m_6761_(int level) { return permission >= level; }
    public ServerLevel m_81372_() { return level; }
    public Vec3 m_81371_() { return position; }
    public Vec2 m_81376_() { return rotation; }
    public ServerPlayer m_230896_() { return player; }
    public MinecraftServer m_81377_() { return server; }

    /**
     * broadcastToOps is ignored, so operators get no copy as they do from the real method.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    /**
     * The real method colours the message red rather than adding a prefix.
     */
    public void m_81352_(Component message) {
        output.accept("Error: " + message.getString());
    }
}
