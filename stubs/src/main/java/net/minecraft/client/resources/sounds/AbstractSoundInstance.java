package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for the host type AbstractSoundInstance, not the real one: volume, pitch, position and looping. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;

    /**
     * The arguments are ignored here; the real constructor keeps the sound, source and random.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
    }

    @Override
    public boolean m_7784_() { return false; }

    public float getVolume() { return f_119573_; }
    public boolean isLooping() { return f_119578_; }
}
