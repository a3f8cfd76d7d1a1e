package de.evnezo.flybrain.sensor;

import java.util.List;

/**
 * All sensory input for one brain timestep: eye-rays, visible objects and the fly's own motion.
 */
public record SensorSnapshot(
    List<Ray> rays,
    List<VisualObject> objects,
    double yawRateDegPerS,
    double forwardSpeed,
    double verticalSpeed,
    double airSpeed,
    /** Sky light level, 0..1. */
    double skyLight,
    double groundLight,
    double dtSeconds) {

    /**
     * One eye-ray; it counts as a hit when its distance is below its maximum range.
     */
    public record Ray(
        double azimuthDeg,
        double elevationDeg,
        double distance,
        double closingSpeed,
        double maxRange) {

        /**
         * The test is strict, so a ray reporting exactly its maximum range is a miss and the
         * encoder skips it.
         */
        public boolean hit() {
            return distance < maxRange;
        }
    }

    /**
     * Size is in the same units as distance, since the encoder turns the pair into an angle.
     */
    public record VisualObject(
        double azimuthDeg,
        double elevationDeg,
        double distance,
        double size,
        /** ≤ 0 if it is keeping the distance or moving away. */
        double approachSpeed,
        double angularSpeedDegPerS) {
    }
}
