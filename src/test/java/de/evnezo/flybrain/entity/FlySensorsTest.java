/*
 * Builds a stone wall through a console command, then samples FlySensors for one fly inside a
 * single onTick. That fly has a FlightController heading +Z, and is never added to the level. The
 * first sample checks each of the 20 rays by elevation and azimuth, and the second checks visual
 * objects after nine items are added. A third sample with the last argument true must see nothing.
 */
package de.evnezo.flybrain.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.Launch;
import de.evnezo.flybrain.flight.FlightController;
import de.evnezo.flybrain.sensor.SensorSnapshot;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FlySensors' rays and visual objects, in the launched server's world. */
class FlySensorsTest {
    @TempDir
    Path dir;

    @Test
    void raysSeeWallsAndGroundAndObjectsAreSidedAndCapped() throws Exception {
        try (Launch l = Launch.server(dir)) {
            // The wall spans x -6..6 and y 64..70 in the plane z = 4, so it blocks only rays that
            // lean toward +Z.
            l.send("fill -6 64 4 6 70 4 stone");
            l.await("^Successfully filled");
            // All sampling and world changes run in one tick, so no item moves between the spawn
            // and the sample.
            l.onTick(() -> {
                ServerLevel level = l.server().overworld();
                FlyEntity fly = ModEntities.FLY.get().m_20615_(level);
                fly.m_7678_(0.5, 66, 0.5, 0, 0);
                // Heading +Z at 4 blocks/s, toward the wall 3.5 blocks ahead.
                FlightController fc = new FlightController(FlightController.Params.DEFAULT, 0);
                fc.setVelocity(0, 0, 0.2);

                SensorSnapshot s = FlySensors.sample(fly, fc, false);
                assertEquals(20, s.rays().size());
                for (SensorSnapshot.Ray r : s.rays()) {
                    if (r.elevationDeg() == 0 && Math.abs(r.azimuthDeg()) == 15) {
                        // A level ray 15° off the heading travels 3.5 / cos 15° ≈ 3.62 blocks to
                        // the plane, and its closing speed is 4 / cos 15° ≈ 4.14 blocks/s.
                        assertTrue(r.hit() && Math.abs(r.distance() - 3.5 / Math.cos(Math.toRadians(15))) < 0.01, r.toString());
                        assertEquals(4.0 / Math.cos(Math.toRadians(15)), r.closingSpeed(), 1e-6);
                    }
                    // Level rays pointing backward must miss, as nothing stands behind the fly at
                    // its height.
                    if (r.elevationDeg() == 0 && Math.abs(r.azimuthDeg()) > 90) assertTrue(!r.hit(), r.toString());
                    // Every downward ray must hit the ground and report a closing speed of 0.
                    if (r.elevationDeg() < 0) assertTrue(r.hit() && r.closingSpeed() == 0, r.toString());
                    if (r.elevationDeg() > 0 && Math.abs(r.azimuthDeg()) > 90) assertTrue(!r.hit(), r.toString());
                }

                // An object at +X is on the fly's left (negative azimuth) when it faces +Z; only the nearest 8 count.
                for (int i = 0; i < 9; i++) {
                    // Nine items at x = 2.5, 2.8, ..., 4.9 with the fly's height and z, so the
                    // nearest is 2.0 blocks from the fly at x = 0.5.
                    level.m_7967_(new ItemEntity(level, 2.5 + i * 0.3, 66, 0.5, new ItemStack(Items.f_42590_)));
                }
                SensorSnapshot seen = FlySensors.sample(fly, fc, false);
                assertEquals(8, seen.objects().size());
                assertTrue(seen.objects().stream().allMatch(o -> o.azimuthDeg() < -80 && o.approachSpeed() == 0));
                // With a 0.2 tolerance only the 2.0 item can match, so the list must start with
                // the nearest object.
                assertEquals(2.0, seen.objects().get(0).distance(), 0.2);

                // With the last argument true, the sample must report no objects and no ray hits,
                // even with the wall and items still in place.
                SensorSnapshot blind = FlySensors.sample(fly, fc, true);
                assertTrue(blind.objects().isEmpty() && blind.rays().stream().noneMatch(SensorSnapshot.Ray::hit));
                return null;
            });
        }
    }
}
