/*
 * Runs the game on one canvas. The constructor measures the screen and fonts, then builds Sound,
 * Sprites and Match in that order and loads the saved profile. run() is the loop on its own
 * thread: each pass measures frameTime and advances either the match, while matchRunning is set,
 * or the screens outside it. It repaints only when an update set the repaint flag, then sleeps to
 * fill 40 ms. The key callbacks only set public flags, which Sprites and Side read and clear;
 * clearKeys drops them all at once. drawString, drawSoftKeys and the fixed-point sin and cos are
 * shared helpers for the other classes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop. Each frame runs the match while one is in play, else
 * the screens outside it, and keys are kept as flags for whoever acts on them.
 */
public class Game extends Canvas implements Runnable {
    public final Main midlet;
    public Sprites sprites;
    public Sound   sound;
    public Match   match;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    /**
     * Milliseconds between the starts of the last two passes of run(). It is about 40 when a pass
     * finishes in time and larger when an update or paint overruns.
     */
    public long frameTime;
    /**
     * Counts loop passes since start. Gauge.award uses its lowest bit to choose one of two
     * trailing animations.
     */
    public static int frameCounter;
    // 0 English, 1 French, 2 German, 3 Spanish, 4 Italian: the order of Match.lineups
    public static int language;
    /**
     * Matched by prefix against the device locale in the static block, so the index found becomes
     * language.
     */
    private static final String[] locales = { "en", "fr", "de", "es", "it" };

    public boolean matchRunning;
    /**
     * Set by any update that changed what is on screen. run() clears it before painting, so a pass
     * with no change draws nothing.
     */
    public boolean repaint;
    /**
     * Cleared by Main.destroyApp; the loop then stops after the pass in progress.
     */
    public boolean running = true;

    // Presses stay set until whoever acts on them clears them. The directions are also held.
    public boolean firePressed;
    /**
     * The soft-key and fire flags are cleared only by their consumers or clearKeys, never by
     * keyReleased.
     */
    public boolean leftSoftPressed;
    public boolean rightSoftPressed;
    public boolean upPressed;
    public boolean downPressed;
    /**
     * The held flags follow the key: set on press and cleared on release or by clearKeys.
     * Side.move reads them every frame.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;

    /**
     * Text ids handed to Strings.get through drawSoftKeys, such as selectLabel on the main menu.
     */
    public static int skipLabel   = 160;
    public static int pauseLabel  = 161;
    public static int selectLabel = 162;
    public static int backLabel   = 163;

    /**
     * Indexed by the font argument of drawString and textWidth: 0 small plain, 1 medium plain, 2
     * large bold, 3 small bold (used for soft keys and the loading text).
     */
    private final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    /**
     * Cached in the constructor, so drawString's VCENTER case and the menu's line spacing cost no
     * font query.
     */
    public int[] fontHeights = new int[4];

    static {
        // The locale, such as "fr-FR", is compared by its first letters with each code. With no
        // property or no match, language keeps 0. If two codes matched, the later one would win.
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < locales.length; ++i) {
            if (locale.startsWith(locales[i])) {
                language = i;
            }
        }
    }

    /**
     * Sprites comes first and the screen fields are set before the match, because Match's
     * constructor reads both.
     */
    public Game(Main midlet) {
        // Full-screen mode is set before the size is read, so the width and height are those of
        // the full-screen canvas.
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenWidth  = this.getWidth();
        this.screenHeight = this.getHeight();
        // Halving by shift, so an odd size rounds down: 175 gives 87.
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        for (int i = 0; i < 4; ++i) {
            this.fontHeights[i] = this.fonts[i].getHeight();
        }

        this.sound   = new Sound();
        this.sprites = new Sprites(this);
        this.match   = new Match(this);
        // Comes last because it passes the stream to match.persist, which needs the Match built on
        // the line before.
        this.sprites.loadProfile();
        this.repaint = true;
    }

    public void run() {
        // Starting from the current time makes the first frameTime about 0.
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            this.frameTime = now - last;
            last = now;
            ++frameCounter;
            if (this.matchRunning) {
                this.match.update();
            } else {
                this.sprites.update();
            }

            if (this.repaint) {
                this.repaint = false;
                // serviceRepaints blocks until paint has run. This keeps painting and the next
                // update from overlapping on the shared state.
                this.repaint();
                this.serviceRepaints();
            }

            // About 25 frames a second
            long spent = System.currentTimeMillis() - now;
            // Only the remaining time is slept. If a pass took 15 ms it sleeps 25; if it took 55
            // it does not sleep, and the next frameTime shows the overrun.
            if (spent < 40L) {
                try {
                    Thread.sleep(40L - spent);
                } catch (InterruptedException e) {
                    // An interrupt only shortens this frame; the loop carries on.
                    ;
                }
            }
        }
    }

    /**
     * Takes the same branch as run(), so whichever object was updated also draws.
     */
    protected void paint(Graphics graphics) {
        if (this.matchRunning) {
            this.match.paint(graphics);
        } else {
            this.sprites.paint(graphics);
        }
    }

    protected void keyPressed(int keyCode) {
        // Codes -6 and -7 are taken as the left and right soft keys and checked before
        // getGameAction, so they never also count as fire or a direction.
        if (keyCode == -6) {
            this.leftSoftPressed = true;
        } else if (keyCode == -7) {
            this.rightSoftPressed = true;
        } else {
            switch (this.getGameAction(keyCode)) {
                case FIRE:
                    this.firePressed = true;
                    break;
                case UP:
                    // Up and down set both a one-shot press, which menus use, and a held flag,
                    // which movement uses. Left and right are only held, and fire is only a press.
                    this.upPressed = true;
                    this.upHeld = true;
                    break;
                case DOWN:
                    this.downPressed = true;
                    this.downHeld = true;
                    break;
                case LEFT:
                    this.leftHeld = true;
                    break;
                case RIGHT:
                    this.rightHeld = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Codes below -5, the soft keys among them, are ignored on release, since only the four
        // directions have flags that release clears.
        if (keyCode < -5) {
            return;
        }

        switch (this.getGameAction(keyCode)) {
            case UP:
                this.upHeld = false;
                break;
            case DOWN:
                this.downHeld = false;
                break;
            case LEFT:
                this.leftHeld = false;
                break;
            case RIGHT:
                this.rightHeld = false;
        }
    }

    /**
     * The held flags are cleared too, so a direction kept down across a menu choice does nothing
     * until it is pressed again.
     */
    public void clearKeys() {
        this.firePressed = false;
        this.leftSoftPressed = false;
        this.rightSoftPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
    }

    public int textWidth(String text, int font) {
        return this.fonts[font].stringWidth(text);
    }

    /**
     * Anchors as Graphics takes them, and VCENTER as well, which drawString itself refuses.
     * Colour -1 is white; a shadow is drawn one pixel down and right in black.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor, int colour, int font, boolean shadow) {
        // Example: with a font 16 high and y 100, the text's top goes to 92, and VCENTER is
        // swapped for TOP while the horizontal bits stay. Sprites.paintMenu passes anchor 3,
        // HCENTER with VCENTER, and relies on this.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.fontHeights[font] >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        // The clip is widened to the whole screen, so a clip left by earlier drawing cannot cut
        // the text.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(this.fonts[font]);
        if (shadow) {
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
        }

        // Any other value is used as given as an RGB colour.
        if (colour == -1) {
            colour = 16777215;
        }
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * An id of -1 leaves that key without a label. Labels sit 2 px in from the side and 1 px above
     * the bottom edge, in font 3 with a shadow.
     */
    public void drawSoftKeys(Graphics graphics, int leftId, int rightId) {
        if (leftId != -1) {
            this.drawString(graphics, Strings.get(leftId), 2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, -1, 3, true);
        }

        if (rightId != -1) {
            this.drawString(graphics, Strings.get(rightId), this.screenWidth - 2, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, -1, 3, true);
        }
    }

    // A full turn is 4096 units and 1024 stands for 1.0.
    public static int sin(short angle) {
        // Example: angle 1024, a quarter turn, gives sin 1024; angle 2048 gives cos -1024. The
        // cast truncates toward zero, so results lie in -1024..1024.
        return (int)(Math.sin(angle * Math.PI / 2048.0) * 1024.0);
    }

    public static int cos(short angle) {
        return (int)(Math.cos(angle * Math.PI / 2048.0) * 1024.0);
    }
}
