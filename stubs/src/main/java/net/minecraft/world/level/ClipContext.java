package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host type ClipContext, not the real one: a ray from one point to another. */
public class ClipContext {
    public final Vec3 from;
    public final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    /** Which block shape stops the ray; every block here is a full cube. */
    public enum Block { COLLIDER }

    /** Which fluids stop the ray; there are no fluids here. */
    public enum Fluid { ANY }
}
