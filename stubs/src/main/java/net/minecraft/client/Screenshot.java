package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

/** Stand-in for the host type Screenshot, not the real one: writes the frame as a PNG under screenshots/. */
public final class Screenshot {
    private Screenshot() {}

    /** A null name means a timestamp. */
    public static void m_92295_(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
        File dir = new File(gameDir, "screenshots");
        String file = name != null ? name : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".png";
        try {
            dir.mkdirs();
            ImageIO.write(target.image(), "png", new File(dir, file));
            done.accept(Component.m_237113_("Saved screenshot as " + file));
        } catch (IOException e) {
            done.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
