package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

/** Stand-in for the host type ForgeGui, not the real one: the in-game GUI that overlays draw on. */
public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() { return minecraft; }
}
