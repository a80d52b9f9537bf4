/*
 * Test harness that sets up MicroEmulator once per JVM and gives each test a new Game on an empty
 * profile. frames steps the game with a fixed 40 ms frame time and sends update and paint to the
 * Match while one runs, or to Sprites otherwise. until and choose build on frames to wait for a
 * condition or to walk the main menu.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets MicroEmulator's device up as its Headless start does (memory RMS) and makes a Main the
 * current MIDlet, then runs the game's frames by hand: the loop's update, and a paint, since Match
 * counts its timers there too.
 */
public class Phone {
    private static Main midlet;

    public static Game start() throws Exception {
        // The device and MIDlet are set up only on the first call; later calls reuse the same
        // Main.
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            // The emulator field is not accessible, so reflection reads it to call initParams with
            // memory record stores.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            ((Common) emulator.get(headless)).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = new Main();
            MIDletBridge.setCurrentMIDlet(midlet);
        }
        // Each test starts from a new profile.
        try {
            // Deleting fails with a RecordStoreException when no profile exists yet, as on the
            // first start; that case is ignored.
            RecordStore.deleteRecordStore("profile");
        } catch (RecordStoreException e) {
            ;
        }
        return new Game(midlet);
    }

    // The last frame painted.
    public static Image screen;

    public static void frames(Game game, int count) {
        // A new image on each call means screen holds only the last frame of this call.
        screen = Image.createImage(game.screenWidth, game.screenHeight);
        Graphics graphics = screen.getGraphics();
        for (int i = 0; i < count; ++i) {
            // Timers advance exactly 40 ms per frame, so 25 frames make one second.
            game.frameTime = 40L;
            ++Game.frameCounter;
            if (game.matchRunning) {
                game.match.update();
                game.match.paint(graphics);
            } else {
                game.sprites.update();
                game.sprites.paint(graphics);
            }
        }
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // Runs frames until done holds; fails past the limit.
    public static void until(Game game, BooleanSupplier done, int limit) {
        // The condition is checked before each frame, so no frame runs if it already holds. At
        // most limit frames run before the error.
        for (int i = 0; !done.getAsBoolean(); ++i) {
            if (i == limit) {
                throw new AssertionError("not reached in " + limit + " frames");
            }
            frames(game, 1);
        }
    }

    // Chooses a main menu item (0 tournament, 1 exhibition, 2 training) and loads until play.
    public static void choose(Game game, int item) {
        for (int i = 0; i < item; ++i) {
            // One frame per press, so each down press is handled on its own frame.
            game.downPressed = true;
            frames(game, 1);
        }
        game.firePressed = true;
        // Fire is set only once; the remaining frames cover the loading until the match runs.
        until(game, () -> game.matchRunning, 100);
    }
}
