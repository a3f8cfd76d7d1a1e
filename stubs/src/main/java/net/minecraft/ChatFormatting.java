package net.minecraft;

/** Stand-in for the host type ChatFormatting, not the real one: the text colours the mod uses. */
public enum ChatFormatting {
    GRAY
}
