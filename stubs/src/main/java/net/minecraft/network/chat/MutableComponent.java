package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Stand-in for the host type MutableComponent, not the real one: a literal or translatable text with a style. */
public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** Styles are not shown on the console, so the text stays as it is. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        return this;
    }

    @Override
    public String getString() {
        return translatable ? Language.getInstance().getOrDefault(text) : text;
    }

    @Override public String toString() { return getString(); }
}
