package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host type SoundEvent, not the real one: a named sound (there is no audio). */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() { return location; }
}
