package net.minecraftforge.network;

/** Stand-in for the host type NetworkEvent, not the real one: only its handler context. */
public final class NetworkEvent {
    private NetworkEvent() {}

    /** The context handed to a message handler. */
    public static class Context {
    }
}
