package de.evnezo.flybrain.network;

import de.evnezo.flybrain.brain.BrainInfo;
import de.evnezo.flybrain.client.DebugHud;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The debug-HUD stream: a server-side HUD toggle plus a server-tick send of one
 * FlyDebugPacket per HUD subscriber. The channel accepts absent/vanilla remotes,
 * so the mod stays client-optional.
 *
 * Client-side code is referenced only inside a DistExecutor lambda, so this class
 * is safe on a dedicated server.
 */
public final class FlyBrainNetwork {

    private static final String VERSION = "1";
    /** range in which the nearest fly is picked for the HUD. */
    public static final double TRACK_RADIUS = 64;

    /**
     * Both sides accept our version, an absent remote or a vanilla one, so clients without the mod
     * can still join. Sending is separately gated on isRemotePresent.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("flybrain", "main"),
            () -> VERSION,
            v -> VERSION.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> VERSION.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /** players with the debug HUD enabled. */
    private static final Map<UUID, Boolean> HUD = new ConcurrentHashMap<>();

    private FlyBrainNetwork() {}

    public static void register() {
        // Message id 0. The handler reaches DebugHud only through DistExecutor on the client.
        CHANNEL.messageBuilder(FlyDebugPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlyDebugPacket::encode)
                .decoder(FlyDebugPacket::decode)
                .consumerMainThread((msg, ctx) ->
                        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DebugHud.accept(msg)))
                .add();
    }

    /** Toggles the HUD for a player; true = now on. */
    public static boolean toggleHud(ServerPlayer p) {
        // A missing entry means off. Turning off removes the entry instead of storing false, so
        // the map holds only subscribers and serverTick can return early when it is empty.
        boolean on = !HUD.getOrDefault(p.m_20148_(), false);
        if (on) {
            HUD.put(p.m_20148_(), true);
        } else {
            HUD.remove(p.m_20148_());
        }
        return on;
    }

    /** Called from the server-tick event: pushes snapshots at the configured rate. */
    public static void serverTick(MinecraftServer server) {
        // Sends only when the counter is a multiple of hudSyncTicks; for example, 10 gives one
        // send every ten ticks.
        if (HUD.isEmpty() || server.m_129921_() % FlyBrainConfig.hudSyncTicks() != 0) {
            return;
        }
        FlyBrainRuntime rt = FlyBrainRuntime.get();
        // Removing entries while iterating is allowed here, because the key set of a
        // ConcurrentHashMap does not throw on concurrent change.
        for (UUID id : HUD.keySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A player no longer online loses the subscription.
            if (p == null) {
                HUD.remove(id);
                continue;
            }
            FlyEntity fly = p.m_284548_()
                    .m_142425_(ModEntities.FLY.get(), p.m_20191_().m_82400_(TRACK_RADIUS), e -> true)
                    .stream().min(Comparator.comparingDouble(f -> f.m_20280_(p)))
                    .orElse(null);
            // Players without the channel keep their subscription but get no packet.
            if (fly == null || !CHANNEL.isRemotePresent(p.f_8906_.f_9742_)) {
                continue;
            }
            // A fly without a slot is sent with null info, which the packet shows as "no brain".
            BrainInfo info = fly.slot() == null ? null : fly.slot().brain().info();
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    FlyDebugPacket.of(fly, info, rt == null ? null : rt.scheduler(), server.m_129903_()));
        }
    }

    /**
     * Drops every HUD subscription.
     */
    public static void clear() {
        HUD.clear();
    }
}
