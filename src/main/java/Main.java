/*
 * Creates the game only on the first startApp, since a MIDlet's startApp can run again after a
 * pause, then shows it and starts its loop thread. destroyApp stops that loop and saves the
 * profile.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: one Game, shown full screen, with its loop on a thread of its own.
 */
public class Main extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game(this);
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.game != null) {
            // The loop ends after its current pass, while the profile is saved at once on this
            // caller's thread.
            this.game.running = false;
            this.game.sprites.saveProfile();
        }
    }
}
