package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** Stand-in for the host type RenderTarget, not the real one: the frame as an image. */
public class RenderTarget {
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() { return image; }
}
