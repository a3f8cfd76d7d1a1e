package net.minecraftforge.client.gui.overlay;

/** Stand-in for the host type ForgeGui, not the real one: the in-game GUI that overlays draw on. */
public class ForgeGui {
}
