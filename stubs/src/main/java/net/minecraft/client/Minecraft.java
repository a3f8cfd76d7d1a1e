package net.minecraft.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for the host type Minecraft, not the real one: the client of the integrated server, with
 * one local player. Each client tick runs the queued client tasks, fires ClientTickEvent START,
 * mirrors the server level, ticks the sounds, fires END, then draws a frame: the renderers' setup
 * hooks run for every client entity (nothing 3D is drawn), then the GUI overlays draw into an
 * 854x480 image.
 */
public class Minecraft implements Executor {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public Screen f_91080_;
    public final File f_91069_;

    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;
    private final SoundManager sounds = new SoundManager();
    private final RenderTarget target = new RenderTarget(WIDTH, HEIGHT);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
    private final Set<ResourceLocation> checkedTextures = new HashSet<>();
    private final ForgeGui gui = new ForgeGui();

    /** Joins the running integrated server with a player named "Player" at world spawn. */
    public Minecraft(MinecraftServer server) {
        this.server = server;
        this.f_91069_ = server.gameDir().toFile();
        instance = this;
        setupClient();
        ServerLevel overworld = server.overworld();
        Connection connection = new Connection();
        serverPlayer = new ServerPlayer(overworld, "Player", connection);
        serverPlayer.m_7678_(0.5, ServerLevel.GROUND + 1, 0.5, 0, 0);
        overworld.m_7967_(serverPlayer);
        server.m_6846_().add(serverPlayer);
        f_91073_ = new ClientLevel(overworld);
        f_91074_ = new LocalPlayer(f_91073_, new ClientPacketListener(server, serverPlayer), "Player");
        f_91074_.setId(serverPlayer.m_19879_());
        f_91074_.setUUID(serverPlayer.m_20148_());
        f_91074_.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), 0, 0);
        f_91073_.m_7967_(f_91074_);
        connection.attachClient(this);
    }

    public static Minecraft m_91087_() { return instance; }

    public SoundManager m_91106_() { return sounds; }
    /**
     * Only stores the screen; the game's setScreen also calls removed on the old screen,
     * initialises the new one and releases the mouse.
     */
    public void m_91152_(Screen screen) { f_91080_ = screen; }
    public RenderTarget m_91385_() { return target; }
    /**
     * Not members of the game's Minecraft class: these two give the console launcher the server's
     * player and output stream.
     */
    public ServerPlayer serverPlayer() { return serverPlayer; }
    public PrintStream out() { return server.out(); }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Logs the creative tabs and fires the client registration events on the mod buses. */
    private void setupClient() {
        CreativeModeTabs.buildAll().forEach((id, items) -> LogUtils.getLogger().info("Creative tab {}: {}", id,
                items.stream().map(s -> String.valueOf(s.getItem())).toList()));
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        for (IEventBus bus : ModLoader.modBuses()) {
            bus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
            bus.post(new EntityRenderersEvent.RegisterRenderers(providers));
            bus.post(new RegisterGuiOverlaysEvent(overlays));
        }
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(layers);
        providers.forEach((type, p) -> renderers.put(type, p.create(ctx)));
    }

    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // The client moves its own player; the server copies it.
        serverPlayer.m_7678_(f_91074_.m_20185_(), f_91074_.m_20186_(), f_91074_.m_20189_(),
                f_91074_.m_146908_(), f_91074_.getXRot());
        f_91073_.tickEntities(f_91074_);
        sounds.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render() {
        Graphics2D g = target.image().createGraphics();
        g.setColor(new Color(0x78A7FF));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        for (Entity e : f_91073_.allEntities()) {
            EntityRenderer r = renderers.get(e.getType());
            if (r == null) continue;
            ResourceLocation texture = r.m_5478_(e);
            String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
            if (checkedTextures.add(texture) && getClass().getClassLoader().getResource(path) == null) {
                LogUtils.getLogger().warn("Missing texture {}", texture);
            }
            PoseStack pose = new PoseStack();
            // The partial tick is fixed at 1.0 and no buffer source or light is passed, unlike the
            // game, which passes the frame's partial tick, a buffer source and packed light.
            r.render(e, e.m_146908_(), 1.0F, pose);
        }
        if (f_91066_.f_92062_) return;
        GuiGraphics graphics = new GuiGraphics(target.image());
        // Overlays get the raw 854x480 size and partial tick 1.0, whereas the game passes the
        // GUI-scaled screen size and the frame's partial tick.
        for (IGuiOverlay o : overlays.values()) o.render(gui, graphics, 1.0F, WIDTH, HEIGHT);
    }

    /** The renderer of an entity type, or null. */
    public EntityRenderer<?> renderer(EntityType<?> type) { return renderers.get(type); }
}
