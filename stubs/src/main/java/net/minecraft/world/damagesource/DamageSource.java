package net.minecraft.world.damagesource;

/** Stand-in for the host type DamageSource, not the real one: a cause of damage (only /kill deals any here). */
public class DamageSource {
    /** What /kill deals. */
    public static final DamageSource GENERIC_KILL = new DamageSource();
}
