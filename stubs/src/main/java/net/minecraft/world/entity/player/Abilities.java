package net.minecraft.world.entity.player;

/** Stand-in for the host type Abilities, not the real one. */
public class Abilities {
    /** Creative mode: items are not used up. */
    public boolean f_35937_;
}
