package net.minecraft.client;

/** Stand-in for the host type OptionInstance, not the real one: one option value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public void m_231514_(T value) { this.value = value; }
}
