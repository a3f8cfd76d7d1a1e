package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Stand-in for the host type SoundManager, not the real one: keeps the playing instances and ticks the tickable ones (no audio). */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
    }

    /** Ticks each tickable sound and drops the stopped ones; one-shot sounds end after one tick. */
    public void tick() {
        playing.removeIf(s -> {
            if (!(s instanceof TickableSoundInstance t)) return true;
            if (!t.m_7801_()) t.m_7788_();
            return t.m_7801_();
        });
    }

    public List<SoundInstance> playing() { return List.copyOf(playing); }
}
