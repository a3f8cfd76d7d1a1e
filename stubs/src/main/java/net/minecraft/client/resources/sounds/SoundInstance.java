package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

/** Stand-in for the host type SoundInstance, not the real one: a sound being played. */
public interface SoundInstance {
    static RandomSource m_235150_() {
        return RandomSource.create();
    }

    /** Whether it may start while its volume is 0. */
    boolean m_7784_();
}
