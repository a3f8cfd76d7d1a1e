package net.minecraft.client.gui.components;

/** Stand-in for the host type ChatComponent, not the real one: chat goes to the console, so there is nothing to clear. */
public class ChatComponent {
    public void m_93795_(boolean clearSentHistory) {
    }
}
