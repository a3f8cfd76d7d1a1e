/*
 * Client-side overlay that shows the newest debug packet from the server as a scaled panel. accept
 * stores the packet and its arrival time. Each frame, render skips drawing when there is no
 * packet, when it is stale, or when the client checks fail. Otherwise it lays out rows top to
 * bottom by advancing y. height predicts the same layout so render can choose a scale, and others
 * supplies the extra neuron rows that both count.
 */
package de.evnezo.flybrain.client;

import de.evnezo.flybrain.brain.BrainInput;
import de.evnezo.flybrain.network.FlyDebugPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug HUD: draws the latest debug packet received from the server and
 * hides it once the packet is older than {@link #STALE_MS}.
 */
public final class DebugHud {

    /**
     * Packets older than 2000 ms are no longer drawn, so the panel vanishes shortly after the
     * server stops sending.
     */
    private static final long STALE_MS = 2000L;
    /**
     * Upper bound of the panel scale; render only ever shrinks below it.
     */
    private static final float SCALE = 0.75F;
    /**
     * Panel width in unscaled units; every bar row ends at x 300, which equals W.
     */
    private static final int W = 300;
    private static final int C_TEXT = 0xFFE0E0E0;
    private static final int C_DIM = 0xFF9A9A9A;
    private static final int C_HEAD = 0xFFFFD27F;
    private static final int C_WARN = 0xFFFF6B6B;
    private static final int C_OK = 0xFF7FE08A;
    private static final int C_BAR_BG = 0x80404040;
    private static final int C_IN = 0xFF4FA3FF;
    private static final int C_OUT = 0xFFFFA64F;
    private static final int C_MOTOR = 0xFFB07FFF;

    /** Display label and population prefix of the neurons always shown. */
    private static final List<String[]> KEY_OUTPUTS = List.of(new String[][]{{"GF DNp01", "DNp01"}, {"DNg02", "DNg02"},
            {"DNp07 land", "DNp07"}, {"DNp10 land", "DNp10"}, {"MN power", "MN_POWER"}, {"MN b1", "MN_b1"},
            {"MN b2", "MN_b2"}, {"MN b3", "MN_b3"}, {"MN i1", "MN_i1"}, {"MN i2", "MN_i2"}, {"MN iii3", "MN_iii3"}});
    /**
     * Must match the second column of KEY_OUTPUTS. Any output starting with one of these prefixes
     * is left out of others, so it is never shown twice.
     */
    private static final Set<String> KEY_PREFIXES = Set.of("DNp01", "DNg02", "DNp07", "DNp10", "MN_POWER",
            "MN_b1", "MN_b2", "MN_b3", "MN_i1", "MN_i2", "MN_iii3");

    private static volatile FlyDebugPacket latest;
    private static volatile long receivedAt;

    private DebugHud() {}

    public static void accept(FlyDebugPacket p) {
        latest = p;
        receivedAt = System.currentTimeMillis();
    }

    /**
     * Registers render as an overlay above all others, on the mod event bus and only on the
     * client.
     */
    @Mod.EventBusSubscriber(modid = "flybrain", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent e) {
            e.registerAboveAll("debug_hud", DebugHud::render);
        }
    }

    static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        FlyDebugPacket p = latest;
        Minecraft mc = Minecraft.m_91087_();
        // Besides a missing or stale packet, nothing is drawn while mc.f_91066_.f_92063_ is set or
        // mc.f_91074_ is null; mc.f_91074_ is also used below for the heading.
        if (p == null || System.currentTimeMillis() - receivedAt > STALE_MS || mc.f_91066_.f_92063_
                || mc.f_91074_ == null) {
            return;
        }
        Font f = mc.f_91062_;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(4.0F, 4.0F, 0.0F);
        int h = height(p);
        // shrink to fit the screen height and at most 45 % of its width
        float scale = Math.min(SCALE, Math.min((sh - 30.0F) / (h + 6), sw * 0.45F / (W + 6.0F)));
        // Example: with h 414, sh 240 and sw 427, the height limit is 210 / 420 = 0.5 and the
        // width limit is 192.15 / 306 ≈ 0.63, so the scale is 0.5.
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280509_(-3, -3, W + 3, h + 3, 0xB0101010);
        int y = 0;
        g.m_280488_(f, "FlyBrain  fly #" + p.entityId() + "  LOD " + p.lod(), 0, y, C_HEAD);
        y += 10;
        // Uses C_OK when the packet reports connectome wiring and C_WARN otherwise, cut to the
        // panel width.
        g.m_280488_(f, cut(f, p.backendName(), W), 0, y, p.connectome() ? C_OK : C_WARN);
        y += 10;
        String networkLine = p.connectome()
                ? String.format("%s: %,d neurons, %,d edges", p.backendId(), p.neurons(), p.edges())
                : p.backendId() + ": no connectome wiring";
        g.m_280488_(f, networkLine, 0, y, C_DIM);
        y += 10;
        g.m_280488_(f,
                String.format("brain %.0f ms bio in %.1f ms | %,d spikes | pool %d thr avg %.1f ms",
                        p.simulatedMs(), p.computeMs(), p.spikes(), p.threads(), p.avgComputeMs()), 0, y,
                p.computeMs() > 50.0F ? C_WARN : C_TEXT);
        y += 10;
        g.m_280488_(f,
                String.format("server tick %.1f ms | windows %d skipped %d | fly %d decoded / %d flown",
                        p.serverTickMs(), p.completed(), p.overruns(), p.decodedWindows(), p.flightTicks()), 0, y,
                p.serverTickMs() > 50.0F ? C_WARN : C_TEXT);
        y += 13;
        y = header(g, f, "SENSORS -> input populations (Hz)", y);
        // channels come in left/right pairs; the label drops the side suffix
        for (int i = 0; i < BrainInput.ALL_CHANNELS.length; i += 2) {
            // ALL_CHANNELS is read two at a time as left and right, so its length must be even.
            // Dropping the last two characters turns X_L into X.
            String l = BrainInput.ALL_CHANNELS[i];
            String r = BrainInput.ALL_CHANNELS[i + 1];
            pair(g, f, l.substring(0, l.length() - 2), p.inputs().getOrDefault(l, 0.0F),
                    p.inputs().getOrDefault(r, 0.0F), 150.0F, C_IN, y);
            y += 9;
        }
        y += 4;
        y = header(g, f, "NEURONS (Hz)", y);
        for (String[] k : KEY_OUTPUTS) {
            Float l = p.outputs().get(k[1] + "_L");
            Float r = p.outputs().get(k[1] + "_R");
            // Populations with neither side in the packet get no row, matching the count in
            // height.
            if (l == null && r == null) {
                continue;
            }
            // Key output bars use 300 Hz as full scale, and a missing side reads 0.
            pair(g, f, k[0], l == null ? 0.0F : l, r == null ? 0.0F : r, 300.0F, C_OUT, y);
            y += 9;
        }
        for (Map.Entry<String, Float> e : others(p)) {
            g.m_280488_(f, cut(f, e.getKey(), 90), 0, y, C_DIM);
            bar(g, 95, y, 100, e.getValue() / 300.0F, C_OUT);
            g.m_280488_(f, String.format("%.0f", e.getValue()), 200, y, C_DIM);
            y += 9;
        }
        y += 4;
        y = header(g, f, "MOTOR (" + p.mode() + ")", y);
        y = signed(g, f, "thrust", p.thrust(), y);
        y = signed(g, f, "yaw (+right)", p.yaw(), y);
        y = signed(g, f, "climb", p.climb(), y);
        y = unsigned(g, f, "escape", p.escape(), y);
        y = signed(g, f, "escape side", p.escapeSide(), y);
        y = unsigned(g, f, "landing", p.landing(), y);
        y = unsigned(g, f, "flight drive", p.drive(), y);
        // Wing values are multiplied by 100 against a maximum of 100, so a value of 1 fills the
        // bar and the numbers read as percent.
        pair(g, f, "wings", p.wingL() * 100.0F, p.wingR() * 100.0F, 100.0F, C_MOTOR, y);
        y += 13;
        y = header(g, f, "FLIGHT", y);
        // When no entity with that id is found, the direction and distance suffix stays empty.
        Entity fly = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(p.entityId());
        String arrow = "";
        if (fly != null) {
            // heading relative to the player's view
            double rel = wrap(p.yawDeg() - mc.f_91074_.m_146908_());
            // Sectors: |rel| below 45 means away and above 135 means towards; otherwise the sign
            // picks the side. For example, rel 100 gives right and rel -150 gives towards you.
            arrow = "  " + (Math.abs(rel) < 45.0 ? "\u2191 away"
                    : Math.abs(rel) > 135.0 ? "\u2193 towards you" : rel > 0.0 ? "\u2192 right" : "\u2190 left")
                    + String.format("  %.0f m", fly.m_20270_(mc.f_91074_));
        }
        g.m_280488_(f,
                String.format("heading %.0f\u00b0  speed %.2f b/s  vertical %+.2f b/s%s",
                        wrap(p.yawDeg()), p.speed(), p.vertical(), arrow), 0, y, C_TEXT);
        y += 10;
        g.m_280488_(f, "escapes " + p.escapeTriggers() + (p.escaping() ? "   ESCAPE ACTIVE" : ""), 0, y,
                p.escaping() ? C_WARN : C_DIM);
        y += 10;
        g.m_280488_(f, p.behavior(), 0, y, C_DIM);
        g.m_280168_().m_85849_();
    }

    /** Total panel height; mirrors the row layout of {@link #render}. */
    private static int height(FlyDebugPacket p) {
        int keys = 0;
        for (String[] k : KEY_OUTPUTS) {
            if (!p.outputs().containsKey(k[1] + "_L") && !p.outputs().containsKey(k[1] + "_R")) {
                continue;
            }
            keys++;
        }
        // 149 covers the five top rows, the sensor header, the sensor rows, the 4 px gap and the
        // neuron header. Each neuron row then adds 9, followed by the motor block (4 + 10 + 63 +
        // 13) and the flight block (10 + 30). Any change to row spacing or channel count in render
        // must be made here too.
        return 149 + (keys + others(p).size()) * 9 + 4 + 10 + 63 + 13 + 10 + 30;
    }

    /** The four most active populations outside the key list. */
    private static List<Map.Entry<String, Float>> others(FlyDebugPacket p) {
        // Keeps outputs not covered by KEY_PREFIXES that have a positive rate, sorted highest
        // first and cut to four. render and height call it on the same packet, so they agree on
        // the row count.
        return p.outputs().entrySet().stream()
                .filter(e -> KEY_PREFIXES.stream().noneMatch(e.getKey()::startsWith)
                        && e.getValue() > 0.0F)
                .sorted((a, b) -> Float.compare(b.getValue(), a.getValue())).limit(4L)
                .toList();
    }

    private static int header(GuiGraphics g, Font f, String s, int y) {
        g.m_280488_(f, s, 0, y, C_HEAD);
        return y + 10;
    }

    /**
     * Label at x 0; left value at 70 with a 90 wide bar from 95; right value at 190 with an 85
     * wide bar from 215. Both bars show value / max.
     */
    private static void pair(GuiGraphics g, Font f, String label, float l, float r, float max, int color, int y) {
        g.m_280488_(f, label, 0, y, C_TEXT);
        g.m_280488_(f, String.format("%4.0f", l), 70, y, C_DIM);
        bar(g, 95, y, 90, l / max, color);
        g.m_280488_(f, String.format("%4.0f", r), 190, y, C_DIM);
        bar(g, 215, y, 85, r / max, color);
    }

    /** Bar growing left or right from its centre for values in [-1, 1]. */
    private static int signed(GuiGraphics g, Font f, String label, float v, int y) {
        g.m_280488_(f, label, 0, y, C_TEXT);
        g.m_280488_(f, String.format("%+.2f", v), 70, y, C_DIM);
        int x0 = 95;
        int w = 205;
        int mid = x0 + w / 2;
        g.m_280509_(x0, y + 1, x0 + w, y + 7, C_BAR_BG);
        // v is clamped to [-1, 1] and scaled by half the width. mid is 95 + 102 = 197, and v =
        // -0.5 gives round(-51.25) = -51, filling 146 to 197.
        int len = Math.round(Math.max(-1.0F, Math.min(1.0F, v)) * w / 2.0F);
        g.m_280509_(Math.min(mid, mid + len), y + 1, Math.max(mid, mid + len), y + 7, C_MOTOR);
        g.m_280509_(mid, y, mid + 1, y + 8, C_TEXT);
        return y + 9;
    }

    private static int unsigned(GuiGraphics g, Font f, String label, float v, int y) {
        g.m_280488_(f, label, 0, y, C_TEXT);
        g.m_280488_(f, String.format("%.2f", v), 70, y, C_DIM);
        // Only the escape row switches to C_WARN, once its value passes 0.5.
        bar(g, 95, y, 205, v, v > 0.5F && label.equals("escape") ? C_WARN : C_MOTOR);
        return y + 9;
    }

    private static void bar(GuiGraphics g, int x, int y, int w, float frac, int color) {
        g.m_280509_(x, y + 1, x + w, y + 7, C_BAR_BG);
        // frac is clamped to [0, 1], and the fill is skipped when it rounds to zero. For example,
        // 75 Hz over 150 in a 90 wide bar gives 45.
        int len = Math.round(Math.max(0.0F, Math.min(1.0F, frac)) * w);
        if (len > 0) {
            g.m_280509_(x, y + 1, x + len, y + 7, color);
        }
    }

    /** Truncates {@code s} with an ellipsis to fit {@code w} pixels. */
    private static String cut(Font f, String s, int w) {
        return f.m_92895_(s) <= w ? s : f.m_92834_(s, w - f.m_92895_("...")) + "...";
    }

    /** Normalises an angle to [-180, 180] degrees. */
    private static double wrap(double deg) {
        // Java's % keeps the sign, so one correction either way is enough: 540 gives 180 and
        // stays, while -190 becomes 170.
        deg %= 360.0;
        if (deg > 180.0) {
            deg -= 360.0;
        }
        if (deg < -180.0) {
            deg += 360.0;
        }
        return deg;
    }
}
