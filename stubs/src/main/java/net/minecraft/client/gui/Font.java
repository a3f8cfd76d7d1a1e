package net.minecraft.client.gui;

/** Stand-in for the host type Font, not the real one: a monospaced font, 6 pixels a character, 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String s) { return s.length() * CHAR_WIDTH; }

    /** The longest prefix that fits the width. */
    public String m_92834_(String s, int width) {
        return s.substring(0, Math.max(0, Math.min(s.length(), width / CHAR_WIDTH)));
    }
}
