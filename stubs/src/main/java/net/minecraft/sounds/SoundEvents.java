package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type SoundEvents, not the real one: the vanilla sounds the mod plays. */
public final class SoundEvents {
    /** Emptying a bottle. */
    public static final SoundEvent f_11769_ = SoundEvent.m_262824_(new ResourceLocation("item.bottle.empty"));
    /** Filling a bottle. */
    public static final SoundEvent f_11770_ = SoundEvent.m_262824_(new ResourceLocation("item.bottle.fill"));

    private SoundEvents() {}
}
