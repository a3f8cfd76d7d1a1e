package net.minecraftforge.network;

/** Stand-in for the host type NetworkDirection, not the real one. */
public enum NetworkDirection {
    PLAY_TO_CLIENT
}
