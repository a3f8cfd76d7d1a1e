/*
 * Runs a scripted screenshot session from the client tick. Once a world and the f_91074_ object
 * exist and 100 ticks have passed, script finds the ground near that object and fills STEPS with
 * command, camera, spawn and capture steps. onTick then runs the current Step once per tick with
 * its own counter until it returns true, so the list plays strictly in order and a step can span
 * many ticks. Cameras work by moving f_91074_ to an eye point and aiming it, and follow steps
 * share the static target. One Random seeded with 3 places both scenery and flies, so the layout
 * repeats across runs.
 */
package de.evnezo.flybrain.client;

import de.evnezo.flybrain.FlyBrainMod;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.flight.FlightController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Opt-in, client-only screenshot director. Enabled with
 * {@code -Dflybrain.shots=true}; it builds a temporary meadow, spawns flies,
 * and takes screenshots from fixed cameras and cameras following a fly.
 */
@Mod.EventBusSubscriber(modid = "flybrain", value = Dist.CLIENT)
public final class ShotDirector {
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case; when false, onTick returns at once and nothing else runs.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("flybrain.shots");
    /**
     * Starts at -1 so the first counted tick is 0; with the check against 100, script runs on the
     * 101st end-phase tick that has a world and f_91074_.
     */
    private static int tick = -1;
    /**
     * Ground origin set by script: the centre column of the meadow, with by being the first air
     * layer above the ground block.
     */
    private static int bx, by, bz;
    private static int step;
    private static int stepTick;
    /**
     * Filled once, lazily, by script; step indexes it and stepTick counts calls made to the
     * current entry, starting at 0.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Shared between follow steps so tracking persists across ticks; clearTarget and the hud
     * wrap-up reset it so the next follow searches afresh.
     */
    private static FlyEntity target;

    private ShotDirector() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (!ACTIVE || e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // These settings are re-applied on every tick, even during the 100-tick warm-up, so later
        // changes elsewhere are overridden.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ != null) mc.m_91152_(null);
        mc.f_91065_.m_93076_().m_93795_(false);
        tick++;
        if (tick < 100) return;
        if (STEPS.isEmpty()) script(mc);
        if (step >= STEPS.size()) return;
        // The post-increment passes the old count, so a step first sees t = 0; for example
        // waitTicks(60) returns true on its 61st call.
        if (STEPS.get(step).run(mc, stepTick++)) {
            // The next step starts on the following tick with t = 0, never in the same tick.
            step++;
            stepTick = 0;
            FlyBrainMod.LOG.info("ShotDirector step {} done", step);
        }
    }

    private static void cmd(Minecraft mc, String c) {
        mc.f_91074_.f_108617_.m_246623_(c);
    }

    private static Step commands(String... cs) {
        // Sends every command in one tick and finishes at once; order within the array is kept, so
        // fills run before later setblocks.
        return (mc, t) -> { for (String c : cs) cmd(mc, c); return true; };
    }

    private static Step waitTicks(int n) {
        // With t starting at 0, this lasts n + 1 ticks.
        return (mc, t) -> t >= n;
    }

    private static Step shot(String name) {
        return (mc, t) -> { Screenshot.m_92295_(mc.f_91069_, "flybrain_" + name + ".png",
                mc.m_91385_(), m -> {}); return true; };
    }

    /**
     * Yaw and pitch come from the eye-to-target vector, converted from radians to degrees by
     * 57.2957763671875. The position given to m_7678_ is the eye minus the m_20192_ value, so the
     * eye lands at the requested point.
     */
    private static void camera(Minecraft mc, Vec3 eye, Vec3 lookAt) {
        Vec3 v = lookAt.m_82546_(eye);
        float yaw = (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * 57.2957763671875) - 90F;
        float pitch = (float) -(Mth.m_14136_(v.f_82480_,
                Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_)) * 57.2957763671875);
        double feetY = eye.f_82480_ - mc.f_91074_.m_20192_();
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        mc.f_91074_.m_7678_(eye.f_82479_, feetY, eye.f_82481_, yaw, pitch);
        // Setting the paired previous and current coordinates to the same values keeps an
        // interpolated render from drifting between the old and new spot.
        mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = eye.f_82479_;
        mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = feetY;
        mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = eye.f_82481_;
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.f_19860_ = pitch;
        mc.f_91074_.f_20885_ = mc.f_91074_.f_20886_ = yaw;
    }

    /**
     * Picks the matching fly with the smallest m_82557_ value to near; ties keep the first one
     * seen, and null comes back when none match.
     */
    private static FlyEntity find(Minecraft mc, Predicate<FlyEntity> p, Vec3 near) {
        FlyEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (var entity : mc.f_91073_.m_104735_()) if (entity instanceof FlyEntity fly && p.test(fly)) {
            double dist = fly.m_20182_().m_82557_(near);
            if (dist < bestDist) { bestDist = dist; best = fly; }
        }
        return best;
    }

    private static Step follow(String name, double dist, double up, int ticks, int interval,
            Predicate<FlyEntity> p) {
        // Default placement puts the camera 0.55·dist to the side and 0.85·dist ahead of the fly.
        return follow(name, dist, up, 0.55, 0.85, ticks, interval, p);
    }

    private static Step follow(String name, double dist, double up,
            double sideK, double fwdK, int ticks, int interval, Predicate<FlyEntity> p) {
        return (mc, t) -> {
            Vec3 base = new Vec3(bx + 0.5, by + 2, bz + 0.5);
            // Reselects when there is no target, when m_6084_ is false, or when the fly no longer
            // passes the predicate, for example a flying fly that has perched.
            if (target == null || !target.m_6084_() || !p.test(target)) {
                target = find(mc, p, base);
                // While no fly qualifies, no camera moves and no screenshots are taken; t keeps
                // rising, so a fly found later still only gets the frames left before ticks.
                if (target == null) return t > 3600; // no suitable fly: give up after a timeout
            }
            // Camera placed at a fixed offset relative to the fly's heading,
            // raised by 'up' and looking at the fly.
            float yawRad = target.m_146908_() * 0.017453292F;
            // Heading 0 gives fwd = (0, 0, 1), so side = (1, 0, 0). For the "flying" shot (dist
            // 1.2) the eye sits 0.66 to the side, 1.02 ahead and 0.55 up from the centre. A
            // negative fwdK, as in "rear", puts the camera behind the fly.
            Vec3 fwd = new Vec3(-Mth.m_14031_(yawRad), 0, Mth.m_14089_(yawRad));
            Vec3 side = new Vec3(fwd.f_82481_, 0, -fwd.f_82479_);
            Vec3 center = target.m_20182_().m_82520_(0, 0.12, 0);
            Vec3 eye = center.m_82549_(side.m_82490_(dist * sideK))
                    .m_82549_(fwd.m_82490_(dist * fwdK)).m_82520_(0, up, 0);
            camera(mc, eye, center);
            // Captures at t = interval, 2·interval and so on, up to ticks; "flying" (300, 15)
            // writes flying_1 to flying_20.
            if (t > 0 && t % interval == 0) {
                Screenshot.m_92295_(mc.f_91069_, "flybrain_" + name + "_" + (t / interval) + ".png",
                        mc.m_91385_(), m -> {});
            }
            return t >= ticks;
        };
    }

    private static Step fixedCamera(Vec3 eye, Vec3 look, int ticks) {
        return (mc, t) -> {
            camera(mc, eye, look);
            return t >= ticks;
        };
    }

    private static String format(String fmt, Object... args) {
        return String.format(Locale.ROOT, fmt, args);
    }

    private static Step clearTarget() {
        return (mc, t) -> { target = null; return true; };
    }

    private static Step spawn(Random r, int n, int spread) {
        List<String> cs = new ArrayList<>();
        // Each fly lands in [b − spread, b + spread) on x and z and 2 to 4 blocks above by;
        // because the shared Random is used at script time, changing earlier draws moves these
        // spawns.
        for (int i = 0; i < n; i++) cs.add(format("summon flybrain:fly %.1f %d %.1f",
                bx - spread + r.nextDouble() * 2 * spread,
                by + 2 + r.nextInt(3),
                bz - spread + r.nextDouble() * 2 * spread));
        return commands(cs.toArray(String[]::new));
    }

    private static void script(Minecraft mc) {
        bx = mc.f_91074_.m_146903_();
        bz = mc.f_91074_.m_146907_();
        by = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Scans down from the f_91074_ object's height to the m_141937_ bound for the first
        // Blocks.f_50440_ block; if none is found, the heightmap value from the line above is
        // kept.
        for (int y = mc.f_91074_.m_146904_(); y > mc.f_91073_.m_141937_(); y--) {
            if (mc.f_91073_.m_8055_(new BlockPos(bx, y, bz)).m_60713_(Blocks.f_50440_)) {
                by = y + 1;
                break;
            }
        }
        FlyBrainMod.LOG.info("ShotDirector ground at {} {} {}", bx, by, bz);
        // Fixed FOV and hidden GUI for the screenshots.
        mc.f_91066_.m_231837_().m_231514_(55);
        mc.f_91066_.f_92062_ = true;
        // Builds a 57 by 57 area, from bx − 28 to bx + 28.
        int radius = 28;
        List<String> build = new ArrayList<>(List.of(
                "gamemode spectator",
                "gamerule doDaylightCycle false",
                "gamerule doWeatherCycle false",
                "gamerule doMobSpawning false",
                "time set 3500",
                "weather clear",
                "kill @e[type=!player]",
                format("fill %d %d %d %d %d %d dirt", bx - radius, by - 4, bz - radius,
                        bx + radius, by - 2, bz + radius),
                format("fill %d %d %d %d %d %d grass_block", bx - radius, by - 1, bz - radius,
                        bx + radius, by - 1, bz + radius)));
        // Clears by to by + 23 in six 4-block slabs of 57·4·57 = 12996 blocks each; one fill of
        // all 24 layers would cover 77976 blocks, above the vanilla fill limit of 32768.
        for (int y = by; y < by + 24; y += 4) build.add(format("fill %d %d %d %d %d %d air",
                bx - radius, y, bz - radius, bx + radius, y + 3, bz + radius));
        build.addAll(List.of(
                format("setblock %d %d %d melon", bx + 2, by, bz + 1),
                format("setblock %d %d %d pumpkin", bx - 3, by, bz - 2),
                format("setblock %d %d %d hay_block", bx + 4, by, bz - 3),
                format("setblock %d %d %d cake", bx - 2, by, bz + 2),
                format("fill %d %d %d %d %d %d oak_log[axis=x]",
                        bx - 1, by, bz + 4, bx + 2, by, bz + 4)));
        Random r = new Random(3);
        for (int i = 0; i < 22; i++) {
            // Spaces 22 trees evenly round a ring with up to 0.2 rad of jitter and a radius of 19
            // to 25; for i = 0 the tree lands roughly 19 to 25 blocks east, inside the 28-block
            // grass.
            double angle = Math.PI * 2 * i / 22 + r.nextDouble() * 0.2;
            double rad = 19 + r.nextDouble() * 6;
            int x = bx + (int) Math.round(Math.cos(angle) * rad);
            int z = bz + (int) Math.round(Math.sin(angle) * rad);
            build.add(format("place feature minecraft:%s %d %d %d",
                    r.nextBoolean() ? "fancy_oak" : "birch", x, by, z));
        }
        // "grass" appears three times, so it is picked with weight 3 of 10.
        String[] flowers = {
                "poppy", "dandelion", "oxeye_daisy", "cornflower", "allium",
                "azure_bluet", "grass", "grass", "grass", "fern"
        };
        for (int i = 0; i < 180; i++) {
            // nextInt(35) gives offsets −17 to 17; the check below skips the 11 by 11 centre where
            // the props stand, so fewer than 180 plants may be placed.
            int x = bx - 17 + r.nextInt(35);
            int z = bz - 17 + r.nextInt(35);
            if (Math.abs(x - bx) < 6 && Math.abs(z - bz) < 6) continue;
            build.add(format("setblock %d %d %d %s", x, by, z,
                    flowers[r.nextInt(flowers.length)]));
        }
        STEPS.add(commands(build.toArray(String[]::new)));
        STEPS.add(waitTicks(60));

        // Establishing shots from fixed cameras.
        STEPS.add(spawn(r, 8, 3));
        STEPS.add(fixedCamera(new Vec3(bx - 7, by + 3.5, bz - 7),
                new Vec3(bx, by + 1.5, bz), 80));
        STEPS.add(shot("meadow_wide_1"));
        STEPS.add(fixedCamera(new Vec3(bx + 8, by + 2.2, bz - 5),
                new Vec3(bx, by + 2.0, bz), 40));
        STEPS.add(shot("meadow_wide_2"));
        STEPS.add(fixedCamera(new Vec3(bx - 2, by + 1.0, bz + 9),
                new Vec3(bx, by + 2.5, bz), 40));
        STEPS.add(shot("meadow_low_1"));

        STEPS.add(follow("flying", 1.2, 0.55, 300, 15,
                fl -> fl.state() == FlightController.State.FLYING));
        STEPS.add(clearTarget());
        STEPS.add(follow("topdown", 0.7, 1.4, 0.3, -0.3, 160, 20,
                fl -> fl.state() == FlightController.State.FLYING));
        STEPS.add(clearTarget());
        STEPS.add(follow("rear", 1.3, 0.5, 0.5, -0.9, 160, 20,
                fl -> fl.state() == FlightController.State.FLYING));
        STEPS.add(clearTarget());

        // Follow shots with the GUI and the debug overlay shown.
        STEPS.add((mc2, t) -> {
            mc2.f_91066_.f_92062_ = false;
            mc2.f_91066_.m_231928_().m_231514_(2);
            cmd(mc2, "flybrain debug");
            return true;
        });
        STEPS.add(follow("hud", 2.2, 0.6, 160, 40,
                fl -> fl.state() != FlightController.State.PERCHED));
        // Clears target, sends the debug command again and hides the GUI, restoring the state the
        // later shots expect.
        STEPS.add((mc2, t) -> {
            target = null;
            cmd(mc2, "flybrain debug");
            mc2.f_91066_.f_92062_ = true;
            return true;
        });

        // A larger swarm from fixed cameras.
        STEPS.add(spawn(r, 16, 4));
        STEPS.add(fixedCamera(new Vec3(bx + 6, by + 2.5, bz - 6),
                new Vec3(bx, by + 2.5, bz), 100));
        STEPS.add(shot("swarm_1"));
        STEPS.add(fixedCamera(new Vec3(bx + 5, by + 1.8, bz + 5),
                new Vec3(bx, by + 2.2, bz), 40));
        STEPS.add(shot("swarm_2"));
        STEPS.add(fixedCamera(new Vec3(bx - 9, by + 6, bz + 2),
                new Vec3(bx, by + 2, bz), 40));
        STEPS.add(shot("swarm_3"));

        // Perched flies.
        STEPS.add(follow("perched", 0.8, 0.45, 0.55, 0.85, 240, 24,
                fl -> fl.state() == FlightController.State.PERCHED));
        STEPS.add(clearTarget());
        STEPS.add(follow("perched_top", 0.6, 0.9, 0.4, 0.4, 120, 24,
                fl -> fl.state() == FlightController.State.PERCHED));
        STEPS.add(clearTarget());

        // Sunset pass.
        STEPS.add(commands("time set 12400"));
        STEPS.add(fixedCamera(new Vec3(bx + 7, by + 1.6, bz + 1),
                new Vec3(bx - 10, by + 3.5, bz), 60));
        STEPS.add(shot("sunset_1"));
        STEPS.add(follow("sunset_fly", 1.3, 0.4, 0.55, 0.85, 120, 30,
                fl -> fl.state() == FlightController.State.FLYING));
        STEPS.add(clearTarget());
        STEPS.add(commands("time set 3500"));

        // A single fly in a glass box, shown with the debug overlay.
        int gx = bx + 60;
        STEPS.add(commands(
                format("fill %d %d %d %d %d %d air", gx - 8, by, bz - 8, gx + 8, by + 12, bz + 8),
                format("fill %d %d %d %d %d %d grass_block", gx - 8, by - 1, bz - 8,
                        gx + 8, by - 1, bz + 8),
                format("fill %d %d %d %d %d %d glass hollow",
                        gx - 5, by, bz - 5, gx + 5, by + 7, bz + 5),
                format("summon flybrain:fly %d.5 %d %d.5", gx, by + 3, bz)));
        STEPS.add((mc2, t) -> {
            mc2.f_91066_.f_92062_ = false;
            // Sends the debug command only on the first tick, then re-aims every tick and saves
            // box_1 to box_6 at t = 40 to 240.
            if (t == 0) cmd(mc2, "flybrain debug");
            camera(mc2, new Vec3(gx - 6.5, by + 4.5, bz - 6.5),
                    new Vec3(gx, by + 2.5, bz));
            if (t > 0 && t % 40 == 0) Screenshot.m_92295_(mc2.f_91069_,
                    "flybrain_box_" + (t / 40) + ".png", mc2.m_91385_(), m -> {});
            return t >= 240;
        });
        STEPS.add((mc2, t) -> {
            FlyBrainMod.LOG.info("ShotDirector finished");
            return true;
        });
    }

    private interface Step {
        /**
         * Returns true when the step is done; tick is that step's own counter, starting at 0.
         */
        boolean run(Minecraft mc, int tick);
    }

    private static File dir(Minecraft mc) {
        return new File(mc.f_91069_, "screenshots");
    }
}
