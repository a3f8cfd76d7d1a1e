package net.minecraft.world.phys;

/** Stand-in for the host type Vec2, not the real one: a rotation pair (x = pitch, y = yaw). */
public class Vec2 {
    public final float f_82470_;
    public final float f_82471_;

    public Vec2(float x, float y) {
        this.f_82470_ = x;
        this.f_82471_ = y;
    }
}
