/*
 * Wires the mod into Forge when constructed: it registers the common config, the fly entity with
 * its attributes and spawn rule, and networking, then hooks server events. Content listeners go on
 * the mod bus, while tick, command, interaction and lifecycle listeners go on the Forge game bus.
 * The brain runtime starts when the server starts, is ticked every server tick while it exists,
 * and is stopped on server stop just before network state is cleared.
 */
package de.evnezo.flybrain;

import com.mojang.logging.LogUtils;

import de.evnezo.flybrain.command.FlyBrainCommand;
import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.item.FlyBottleItem;
import de.evnezo.flybrain.network.FlyBrainNetwork;
import de.evnezo.flybrain.server.FlyBrainRuntime;

import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * FlyBrain entry point: registers config, entities, networking, commands and the
 * server-side brain runtime lifecycle.
 */
@Mod(FlyBrainMod.MOD_ID)
public final class FlyBrainMod {

    public static final String MOD_ID = "flybrain";
    public static final Logger LOG = LogUtils.getLogger();

    public FlyBrainMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FlyBrainConfig.SPEC);

        // content
        ModEntities.register(modBus);
        // The entity type is fetched inside the listener because the registry object only resolves
        // after registration has run.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(ModEntities.FLY.get(), FlyEntity.createAttributes().m_22265_()));
        // REPLACE overrides any spawn placement already registered for the fly type.
        modBus.addListener((SpawnPlacementRegisterEvent e) ->
                e.register(ModEntities.FLY.get(), SpawnPlacements.Type.ON_GROUND,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        FlyEntity::checkFlySpawnRules,
                        SpawnPlacementRegisterEvent.Operation.REPLACE));

        // networking
        FlyBrainNetwork.register();

        // runtime lifecycle + ticking
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // The tick event fires in both START and END phases, so filtering keeps the work to
            // once per server tick.
            if (e.phase != TickEvent.Phase.END) return;
            FlyBrainRuntime rt = FlyBrainRuntime.get();
            // The runtime is null before server start or after stop, so brain ticking is simply
            // skipped then.
            if (rt != null) rt.serverTick();
            // The network tick runs whether or not a runtime exists.
            FlyBrainNetwork.serverTick(e.getServer());
        });
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                FlyBrainCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener(FlyBottleItem::onEntityInteract);
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> FlyBrainRuntime.start());
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            FlyBrainRuntime.stop();
            FlyBrainNetwork.clear();
        });
    }
}
