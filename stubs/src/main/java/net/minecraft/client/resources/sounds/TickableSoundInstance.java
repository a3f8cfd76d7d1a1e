package net.minecraft.client.resources.sounds;

/** Stand-in for the host type TickableSoundInstance, not the real one: a sound updated every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}
