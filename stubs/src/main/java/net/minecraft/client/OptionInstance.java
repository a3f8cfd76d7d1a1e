package net.minecraft.client;

/** Stand-in for the host type OptionInstance, not the real one: field of view and GUI scale change nothing here, as nothing 3D is drawn and the GUI draws at scale 1. */
public class OptionInstance<T> {
    public void m_231514_(T value) {
    }
}
