package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/** Stand-in for the host type FriendlyByteBuf, not the real one: a netty buffer with var-ints and strings. */
public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        return this;
    }

    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
        return this;
    }

    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            // Overlong input gives IllegalArgumentException here, where the real reader throws
            // RuntimeException.
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public long m_130258_() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** A string of at most maxLength characters, as a var-int byte count and UTF-8. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // The real writer throws EncoderException and also rejects UTF-8 encodings longer than
        // three bytes per allowed character.
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int n = m_130242_();
        // The real reader throws DecoderException for these checks.
        if (n < 0 || n > maxLength * 3) throw new IllegalArgumentException("bad string length " + n);
        String s = buf.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalArgumentException("string longer than " + maxLength);
        return s;
    }

    public ByteBuf writeBoolean(boolean v) { return buf.writeBoolean(v); }
    public ByteBuf writeFloat(float v) { return buf.writeFloat(v); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public float readFloat() { return buf.readFloat(); }
    public int readableBytes() { return buf.readableBytes(); }
}
