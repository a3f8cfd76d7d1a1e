package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/** Stand-in for the host type GuiGraphics, not the real one: text and rectangles drawn with Java2D under the pose's translate and scale. */
public class GuiGraphics {
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage image) {
        this.g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public PoseStack m_280168_() { return pose; }

    private void apply(int color) {
        Matrix4f m = pose.last();
        g.setTransform(new AffineTransform(m.m00(), 0, 0, m.m11(), m.m30(), m.m31()));
        g.setColor(new Color(color, true));
    }

    /** Draws the text with its top-left corner at x, y; returns the x after it. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        apply(color);
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), x + i * Font.CHAR_WIDTH, y + 8);
        }
        return x + font.m_92895_(text);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        apply(color);
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}
