/*
 * Builds a SensorSnapshot for one fly from the world. It casts block rays from the body centre at
 * fixed azimuths relative to the controller's yaw, takes the nearest filtered entities within
 * sensor range as visual objects, reads light at the fly's block and the block below, and takes
 * self-motion from the FlightController. Per-tick quantities are multiplied by 20 to give
 * per-second values. In blind mode every ray reports full range with zero closing speed, and no
 * objects are listed.
 */
package de.evnezo.flybrain.entity;

import de.evnezo.flybrain.config.FlyBrainConfig;
import de.evnezo.flybrain.flight.FlightController;
import de.evnezo.flybrain.sensor.SensorSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Samples the fly's senses: 20 block ray casts relative to its yaw (12
 * horizontal, 8 at +/-40 degrees elevation), up to eight nearby entities as
 * visual objects, light levels and self-motion. Speeds are in blocks per
 * second, angular rates in degrees per second.
 */
public final class FlySensors {
    public static final double RANGE = 8.0;
    /**
     * Caps how many entities become visual objects.
     */
    static final int MAX_OBJECTS = 8;

    private FlySensors() {}

    public static SensorSnapshot sample(Entity fly, FlightController fc, boolean blind) {
        Level level = fly.m_9236_();
        // Rays and objects are measured from half the entity height above its position.
        Vec3 eye = fly.m_20182_().m_82520_(0, fly.m_20206_() * 0.5, 0);
        double[] v = fc.velocity();
        double yaw = fc.yawDeg();
        double range = FlyBrainConfig.sensorRange();

        List<SensorSnapshot.Ray> rays = new ArrayList<>(20);
        // Azimuths -165, -135, ... 165 give 12 rays; the elevated loop gives -135, -45, 45 and
        // 135, each at -40 and +40, for 8 more.
        for (int az = -165; az <= 180; az += 30) {
            rays.add(ray(level, fly, eye, v, yaw, az, 0, blind, range));
        }
        for (int az = -135; az <= 180; az += 90) {
            rays.add(ray(level, fly, eye, v, yaw, az, -40, blind, range));
            rays.add(ray(level, fly, eye, v, yaw, az, 40, blind, range));
        }

        List<SensorSnapshot.VisualObject> objects = new ArrayList<>();
        AABB box = fly.m_20191_().m_82400_(range);
        List<Entity> near = blind ? new ArrayList<>()
                : new ArrayList<>(level.m_6249_(fly, box, e -> e.m_6084_() && !e.m_5833_()));
        // Nearest first, so the cap keeps the closest eight.
        near.sort(Comparator.comparingDouble(e -> e.m_20280_(fly)));
        Vec3 flyVel = new Vec3(v[0], v[1], v[2]);
        for (Entity e : near) {
            if (objects.size() >= MAX_OBJECTS) break;
            Vec3 rel = e.m_20191_().m_82399_().m_82546_(eye);
            double d = rel.m_82553_();
            // The grown box also holds entities past range at its corners; this check drops them,
            // as well as a centre sitting on the eye.
            if (d < 0.001 || d > range) continue;
            Vec3 dir = rel.m_82490_(1.0 / d);
            // The other entity's velocity comes from its position change since the last tick; the
            // fly's own comes from the controller.
            Vec3 otherVel = new Vec3(e.m_20185_() - e.f_19854_, e.m_20186_() - e.f_19855_,
                    e.m_20189_() - e.f_19856_);
            Vec3 relVel = otherVel.m_82546_(flyVel);
            // Approach is positive when closing. The angular rate divides tangential speed by
            // distance in radians, then converts to degrees.
            double approach = -relVel.m_82526_(dir) * 20.0;
            double tangential = relVel.m_82546_(dir.m_82490_(relVel.m_82526_(dir))).m_82553_() * 20.0;
            double az = wrap(yawOf(rel) - yaw);
            // The clamp keeps asin defined when rounding pushes the component past 1.
            double el = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dir.f_82480_))));
            double size = Math.max(e.m_20205_(), e.m_20206_());
            objects.add(new SensorSnapshot.VisualObject(az, el, d, size, approach,
                    Math.toDegrees(tangential / d)));
        }

        BlockPos pos = fly.m_20183_();
        double sky = level.m_46803_(pos) / 15.0;
        double ground = level.m_46803_(pos.m_7495_()) / 15.0;
        // m_46803_ already accounts for the time of day.
        double horizontal = Math.sqrt(v[0] * v[0] + v[2] * v[2]) * 20.0;
        return new SensorSnapshot(rays, objects, fc.yawRateDegPerTick() * 20.0,
                fc.forwardSpeed() * 20.0, fc.verticalSpeed() * 20.0, horizontal, sky, ground, 0.05);
    }

    private static SensorSnapshot.Ray ray(Level level, Entity fly, Vec3 eye, double[] v,
                                          double yaw, double az, double el, boolean blind, double range) {
        double y = Math.toRadians(yaw + az);
        double e = Math.toRadians(el);
        // Example: yaw 0, azimuth 0, elevation 0 gives direction (0, 0, 1).
        Vec3 dir = new Vec3(-Math.sin(y) * Math.cos(e), Math.sin(e), Math.cos(y) * Math.cos(e));
        if (blind) {
            return new SensorSnapshot.Ray(az, el, range, 0, range);
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, fly));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return new SensorSnapshot.Ray(az, el, range, 0, range);
        }
        // Distance is capped at range.
        double dist = Math.min(range, hit.m_82450_().m_82554_(eye));
        Vec3i n = hit.m_82434_().m_122436_();
        // Cosine between the ray and the hit face normal.
        double cos = Math.abs(dir.f_82479_ * n.m_123341_() + dir.f_82480_ * n.m_123342_()
                + dir.f_82481_ * n.m_123343_());
        double approach = -(v[0] * n.m_123341_() + v[1] * n.m_123342_() + v[2] * n.m_123343_()) * 20.0;
        // The normal approach speed is divided by the cosine, floored at 0.2, so grazing hits
        // report at most five times the normal speed. Example: approach 2 and cos 0.5 give closing
        // 4.
        double closing = approach / Math.max(0.2, cos);
        return new SensorSnapshot.Ray(az, el, dist, closing, range);
    }

    static double yawOf(Vec3 d) {
        return Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    static double wrap(double deg) {
        deg %= 360;
        // Maps into [-180, 180): 190 becomes -170 and -190 becomes 170.
        if (deg >= 180) deg -= 360;
        if (deg < -180) deg += 360;
        return deg;
    }
}
