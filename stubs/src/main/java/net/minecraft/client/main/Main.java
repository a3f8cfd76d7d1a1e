package net.minecraft.client.main;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for the client's launcher, not the real one: loads the mods as a client, starts the
 * integrated server with one local player (survival, op level 4) at world spawn, and reads the
 * console. A line starting with "/" is the player's command; these words stand in for the mouse,
 * keyboard and inventory screen:
 * <pre>
 *   use &lt;entityId&gt;     right-click that entity with the main-hand item
 *   useon &lt;x&gt; &lt;y&gt; &lt;z&gt;  right-click the top face of that block with the main-hand item
 *   drop               throw the main-hand stack
 *   select &lt;0-8&gt;       pick the hotbar slot held in the main hand
 *   inventory          list the inventory
 *   tooltip            the main-hand item's name and tooltip lines
 *   screenshot         write the current frame under screenshots/
 *   stop               quit
 * </pre>
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        run(args, System.in, System.out);
    }

    public static void run(String[] args, InputStream in, PrintStream out) {
        System.setProperty("java.awt.headless", "true");
        Path gameDir = net.minecraft.server.Main.gameDir(args);
        ModLoader.load(Dist.CLIENT, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir, out);
        server.startServer();
        Minecraft mc = new Minecraft(server);
        out.println("Done! Type /commands, use, useon, drop, select, inventory, tooltip, screenshot or stop.");
        server.readConsole(in, line -> input(mc, line));
        server.runLoop(mc::tick);
    }

    static void input(Minecraft mc, String line) {
        PrintStream out = mc.out();
        ServerPlayer p = mc.serverPlayer();
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "use" -> out.println("use: " + use(p, p.m_284548_().m_6815_(Integer.parseInt(w[1]))));
                case "useon" -> {
                    BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    ItemStack stack = p.getMainHandItem();
                    BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                            pos.m_123343_() + 0.5), Direction.UP, pos, false);
                    out.println("useon: " + (stack.isEmpty() ? InteractionResult.PASS
                            : stack.getItem().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND, hit))));
                }
                case "drop" -> {
                    ItemStack stack = p.m_150109_().removeSelected();
                    out.println(stack.isEmpty() ? "Nothing in hand" : "Dropped " + stack);
                    p.m_36176_(stack, true);
                }
                case "select" -> {
                    p.m_150109_().selected = Math.floorMod(Integer.parseInt(w[1]), 9);
                    out.println("Holding " + p.getMainHandItem());
                }
                case "inventory" -> {
                    Inventory inv = p.m_150109_();
                    for (int i = 0; i < inv.items.length; i++) {
                        if (!inv.items[i].isEmpty()) {
                            out.println((i == inv.selected ? "* " : "  ") + i + ": " + inv.items[i]
                                    + " (" + inv.items[i].m_41786_().getString() + ")");
                        }
                    }
                }
                case "tooltip" -> {
                    ItemStack stack = p.getMainHandItem();
                    if (stack.isEmpty()) {
                        out.println("Nothing in hand");
                        return;
                    }
                    List<Component> lines = new ArrayList<>();
                    lines.add(stack.m_41786_());
                    stack.getItem().m_7373_(stack, mc.f_91073_, lines, TooltipFlag.NORMAL);
                    lines.forEach(c -> out.println(c.getString()));
                }
                case "screenshot" -> Screenshot.m_92295_(mc.f_91069_, null, mc.m_91385_(), c -> out.println(c.getString()));
                default -> {
                    if (line.startsWith("/")) mc.f_91074_.f_108617_.m_246623_(line.substring(1));
                    else out.println("Unknown input '" + line + "'; commands start with /");
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            out.println("Usage: use <entityId> | useon <x> <y> <z> | select <slot>");
        }
    }

    /** The interaction event first; unless it is canceled, the item's own use on a living entity. */
    private static InteractionResult use(ServerPlayer p, Entity target) {
        if (target == null) return InteractionResult.FAIL;
        PlayerInteractEvent.EntityInteract e = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target);
        if (MinecraftForge.EVENT_BUS.post(e)) return e.getCancellationResult();
        ItemStack stack = p.getMainHandItem();
        return stack.isEmpty() || !(target instanceof LivingEntity le) ? InteractionResult.PASS
                : stack.getItem().m_6880_(stack, p, le, InteractionHand.MAIN_HAND);
    }
}
