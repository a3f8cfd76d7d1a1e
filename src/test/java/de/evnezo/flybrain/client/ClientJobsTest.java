/*
 * Runs a real client through Launch with natural spawning off, so the only flies are those spawned
 * by command, and checks features seen on the client. Each test sends chat commands, waits for
 * output lines with await, polls conditions with until, and reads client objects through onTick.
 * The HUD test compares one screen pixel with the sky colour. The renderer test runs the fly
 * renderer by hand and reads angles from model parts. The buzz test looks for FlyBuzzSound
 * instances among the sounds that are playing.
 */
package de.evnezo.flybrain.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.Launch;
import de.evnezo.flybrain.entity.FlyEntity;
import de.evnezo.flybrain.entity.ModEntities;
import de.evnezo.flybrain.flight.FlightController;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug command from a player, the debug HUD, fly rendering and the buzz, through the client launcher. */
class ClientJobsTest {
    /**
     * The colour expected at (10, 10) when no panel covers it; pixel masks off the alpha byte
     * before the comparison.
     */
    private static final int SKY = 0x78A7FF;

    @TempDir
    Path dir;

    @Test
    void debugHudStreamsTheNearestFlyAndDisappearsAfterTheLastPacket() throws Exception {
        Launch.config(dir, "[spawning]\nnaturalSpawning = false\n");
        try (Launch l = Launch.client(dir)) {
            l.send("/flybrain spawn 1");
            l.await("^Spawned 1 fly");
            l.send("/flybrain debug");
            l.await("^Debug HUD on \\(nearest fly within 64 blocks\\)");
            // These patterns must match whole output lines streamed for the nearest fly: a fly
            // number, then a motor line.
            l.await("^Fly #\\d+$");
            l.await("^Motor: thrust");
            l.until("the panel is drawn", () -> pixel(10, 10) != SKY);
            l.send("/flybrain debug");
            l.await("^Debug HUD off$");
            long off = System.currentTimeMillis();
            l.until("the panel is gone", () -> pixel(10, 10) == SKY);
            // The panel must still be drawn more than 1.5 s after the off reply, so it goes away
            // only once packets stop arriving, not on the command itself.
            assertTrue(System.currentTimeMillis() - off > 1500, "gone after " + (System.currentTimeMillis() - off) + " ms");
        }
    }

    @Test
    void rendererPosesWingsAndLegsFromTheSyncedFlightState() throws Exception {
        Launch.config(dir, "[spawning]\nnaturalSpawning = false\n");
        try (Launch l = Launch.client(dir)) {
            l.send("/flybrain spawn 8");
            l.await("^Spawned 8 fly");
            FlyRenderer renderer = l.onTick(() -> (FlyRenderer) Minecraft.m_91087_().renderer(ModEntities.FLY.get()));
            // The wing and leg parts are children of body; pose reads their fields after each
            // render call.
            ModelPart body = renderer.getModel().m_142109_().m_171324_("body");
            ModelPart wing = body.m_171324_("wing_left");
            ModelPart leg = body.m_171324_("leg0");
            // Waits until every client fly has a positive left wing value before the texture and
            // pose checks.
            l.until("the client flies beat their wings", () -> clientFlies().stream().allMatch(f -> f.wingL() > 0));
            ResourceLocation texture = l.onTick(() -> renderer.m_5478_(clientFlies().get(0)));
            // The texture the renderer returns must exist as a resource under
            // /assets/<namespace>/<path>.
            assertNotNull(getClass().getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()), texture.toString());
            Set<Float> strokes = new HashSet<>();
            boolean banked = false;
            for (int i = 0; i < 20; i++) {
                Launch.sleep(60);
                // Takes the first fly that is not perched and has a positive left wing value, so
                // the sampled fly can change between samples.
                float[] p = l.onTick(() -> pose(renderer, clientFlies().stream()
                        .filter(f -> f.state() != FlightController.State.PERCHED && f.wingL() > 0).findFirst().orElseThrow(),
                        wing, leg));
                // Twenty samples 60 ms apart; more than five distinct stroke values show the wing
                // moves from frame to frame.
                strokes.add(p[0]);
                // In flight, sweep, leg pitch and leg roll must stay fixed at 1.05, 0.9 and -0.25
                // whatever the stroke.
                assertEquals(1.05F, p[1]);
                assertEquals(0.9F, p[2]);
                assertEquals(-0.25F, p[3]);
                // banked becomes true once any client fly has a bank or pitch larger than 1 in
                // size.
                banked |= l.onTick(() -> clientFlies().stream().anyMatch(f -> Math.abs(f.bank) > 1 || Math.abs(f.pitch) > 1));
            }
            assertTrue(strokes.size() > 5 && banked, "strokes " + strokes + ", banked " + banked);

            l.until("a fly perched", () -> clientFlies().stream().anyMatch(f -> f.state() == FlightController.State.PERCHED));
            float[] perched = l.onTick(() -> pose(renderer, clientFlies().stream()
                    .filter(f -> f.state() == FlightController.State.PERCHED).findFirst().orElseThrow(), wing, leg));
            // A perched fly's stroke, sweep and leg roll take other fixed values; leg pitch is not
            // checked here.
            assertEquals(-0.05F, perched[0]);
            assertEquals(-0.15F, perched[1]);
            assertEquals(-0.75F, perched[3]);
        }
    }

    @Test
    void buzzFollowsEachFlyUntilItIsRemoved() throws Exception {
        Launch.config(dir, "[spawning]\nnaturalSpawning = false\n");
        try (Launch l = Launch.client(dir)) {
            l.send("/flybrain spawn 1");
            l.await("^Spawned 1 fly");
            // A looping sound louder than 0.15 counts as the flight buzz, per the wait message.
            l.until("the buzz plays louder than idle", () -> buzz().stream().anyMatch(s -> s.getVolume() > 0.15F && s.isLooping()));
            // One fly was spawned, so exactly one buzz sound must be playing.
            assertEquals(1, l.onTick(() -> buzz().size()));
            l.send("/kill @e[type=flybrain:fly]");
            l.await("^Killed 1 entities");
            // Killing the fly must remove its sound from the playing set.
            l.until("the buzz stopped", () -> buzz().isEmpty());
        }
    }

    /**
     * Runs the renderer's setup hooks for the fly, as a frame does; returns the left wing's stroke
     * and sweep and the front left leg's pitch and roll.
     */
    private static float[] pose(FlyRenderer renderer, FlyEntity fly, ModelPart wing, ModelPart leg) {
        PoseStack pose = new PoseStack();
        renderer.render(fly, fly.m_146908_(), 1.0F, pose);
        // PoseStack.clear() is true only when the stack is back at its base entry, so every push
        // made in render must have been popped.
        assertTrue(pose.clear());
        return new float[] {wing.f_104205_, wing.f_104204_, leg.f_104203_, leg.f_104205_};
    }

    private static java.util.List<FlyEntity> clientFlies() {
        return StreamSupport.stream(Minecraft.m_91087_().f_91073_.m_104735_().spliterator(), false)
                .filter(FlyEntity.class::isInstance).map(FlyEntity.class::cast).toList();
    }

    private static java.util.List<FlyBuzzSound> buzz() {
        return Minecraft.m_91087_().m_91106_().playing().stream()
                .filter(FlyBuzzSound.class::isInstance).map(FlyBuzzSound.class::cast).toList();
    }

    private static int pixel(int x, int y) {
        // The mask drops the alpha byte so the value can be compared with SKY.
        return Minecraft.m_91087_().m_91385_().image().getRGB(x, y) & 0xFFFFFF;
    }
}
