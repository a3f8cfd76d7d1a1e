package net.minecraft.world.damagesource;

/** Stand-in for the host type DamageSource, not the real one: a named cause of damage. */
public class DamageSource {
    /** What /kill deals. */
    public static final DamageSource GENERIC_KILL = new DamageSource("genericKill");

    private final String name;

    public DamageSource(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
