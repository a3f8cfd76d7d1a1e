package net.minecraft.sounds;

/** Stand-in for the host type SoundSource, not the real one: sound categories. */
public enum SoundSource {
    NEUTRAL, PLAYERS
}
