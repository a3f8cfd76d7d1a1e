package net.minecraft.network.chat;

/** Stand-in for the host type Component, not the real one: chat text, literal or translated. */
public interface Component {
    /** The plain text, with translation keys resolved through the loaded language files. */
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, false);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, true);
    }
}
