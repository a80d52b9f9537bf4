/*
 * Plays one effect at a time: play stops every player, creates and realizes the player for an id
 * on its first use and keeps it, then sets the volume and loop count and starts it. Any exception
 * leaves that effect silent.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects through MMAPI players made from resources. A phone without sound, or a failed
 * player, plays nothing; the failure is swallowed as Match does.
 */
public class Sound {
    public static final int SFX_POINT = 0;
    private static final String[] soundPaths = { "/Point.wav" };
    private final Player[] players = new Player[soundPaths.length];

    public void play(int id, int volume, int loops) {
        this.stopAll();
        try {
            if (this.players[id] == null) {
                this.players[id] = Manager.createPlayer(this.getClass().getResourceAsStream(soundPaths[id]), "audio/x-wav");
                this.players[id].realize();
            }

            // VolumeControl is optional in MMAPI, so the volume, 0 to 100, is set only when the
            // player offers it.
            VolumeControl control = (VolumeControl)this.players[id].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            // Per MMAPI, 1 plays once and -1 loops until stopped.
            this.players[id].setLoopCount(loops);
            this.players[id].start();
        } catch (Exception e) {
            ;
        }
    }

    public void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            } catch (Exception e) {
                ;
            }
        }
    }
}
