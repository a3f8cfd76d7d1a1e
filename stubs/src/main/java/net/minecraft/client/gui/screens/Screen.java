package net.minecraft.client.gui.screens;

/** Stand-in for the host type Screen, not the real one: a menu screen (none is ever opened here). */
public class Screen {
}
