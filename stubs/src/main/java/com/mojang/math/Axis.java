package com.mojang.math;

import org.joml.Quaternionf;

/** Stand-in for the host type Axis, not the real one: rotations about the unit axes. */
@FunctionalInterface
public interface Axis {
    /** The positive x axis. */
    Axis f_252529_ = r -> new Quaternionf().rotationX(r);
    /** The positive y axis. */
    Axis YP = r -> new Quaternionf().rotationY(r);
    /** The positive z axis. */
    Axis f_252403_ = r -> new Quaternionf().rotationZ(r);

    Quaternionf rotation(float radians);

    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
