package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Stand-in for the host type SimpleChannel, not the real one: a message is encoded into a
 * FriendlyByteBuf on the server, and the bytes are decoded and handled on the client's thread.
 */
public class SimpleChannel {
    private record Message<M>(Class<M> type, int index, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepts;
    private final List<Message<?>> messages = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
    }

    public ResourceLocation getName() { return name; }

    /** True when the connection's client runs this channel in a version it accepts (the local client runs the same mod). */
    public boolean isRemotePresent(Connection connection) {
        return connection.hasClient() && clientAccepts.test(version);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        // The direction is ignored here; Forge drops a message received in the wrong direction.
        return new MessageBuilder<>(type, index);
    }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // A subclass of a registered type matches here; Forge looks up the exact class.
        Message<M> m = (Message<M>) messages.stream().filter(x -> x.type.isInstance(message)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unregistered message " + message.getClass()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.index);
        m.encoder.accept(message, buf);
        target.player().f_8906_.f_9742_.sendToClient(() -> receive(buf));
    }

    @SuppressWarnings("unchecked")
    private void receive(FriendlyByteBuf buf) {
        int index = buf.m_130242_();
        Message<Object> m = (Message<Object>) messages.stream().filter(x -> x.index == index).findFirst().orElseThrow();
        Object msg = m.decoder.apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("message " + index + " on " + name + " left " + buf.readableBytes() + " bytes");
        }
        // This context is empty; Forge's carries the direction and sender and can queue work.
        NetworkEvent.Context ctx = new NetworkEvent.Context();
        m.handler.accept(msg, () -> ctx);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int index) {
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** The handler runs on the client's main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            messages.add(new Message<>(type, index, encoder, decoder, handler));
        }
    }
}
