/*
 * Starts a client in a temporary directory with the flybrain.shots property set, then polls for
 * the first meadow screenshot under screenshots/. Once it exists, the test checks the script's
 * fill and summon log lines, the fly count, the day time, the camera player and the image size.
 * Server state is read only through onTick, and try-with-resources closes the Launch.
 */
package de.evnezo.flybrain.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evnezo.flybrain.Launch;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screenshot director's script runs on a client started with -Dflybrain.shots=true. */
class ShotDirectorTest {
    @TempDir
    Path dir;

    @Test
    void scriptBuildsTheMeadowSummonsFliesAndWritesScreenshots() throws Exception {
        System.setProperty("flybrain.shots", "true");
        try (Launch l = Launch.client(dir)) {
            Path shot = dir.resolve("screenshots/flybrain_meadow_wide_1.png");
            // This is polled through until, so every later check runs only after the script has
            // written its first shot.
            l.until("the first shot is written", () -> Files.exists(shot));
            l.await("^Successfully filled 9747 block\\(s\\)");
            l.await("^Summoned new Fly");
            assertEquals(8, l.onTick(() -> l.flies().size()));
            // Its gamerules hold the day at the time it set; its camera player is a spectator.
            assertEquals(3500L, l.onTick(() -> l.server().overworld().getDayTime()));
            assertTrue(l.onTick(() -> l.server().m_6846_().getPlayers().get(0).m_5833_()));
            BufferedImage image = ImageIO.read(shot.toFile());
            assertEquals(854, image.getWidth());
            assertEquals(480, image.getHeight());
        }
    }
}
