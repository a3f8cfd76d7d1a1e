package net.minecraft.network;

import java.util.concurrent.Executor;

/**
 * Stand-in for the host type Connection, not the real one: there are no sockets; a connection
 * hands messages for its client straight to the local client's thread, when one is attached.
 */
public class Connection {
    private volatile Executor client;

    /** Attaches the local client, which runs the same mods as the server. */
    public void attachClient(Executor client) { this.client = client; }

    public boolean hasClient() { return client != null; }

    /** Queues a task on the client's thread; dropped when no client is attached. */
    public void sendToClient(Runnable task) {
        Executor c = client;
        if (c != null) c.execute(task);
    }
}
