package net.minecraft.world;

/** Stand-in for the host type InteractionHand, not the real one. */
public enum InteractionHand {
    MAIN_HAND
}
