package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music. play loops a track when sound is on; stop rewinds it, pause holds it where it is, and
 * resume plays on from there.
 */
public final class GameData {

    private Player player = null;

    public final void play(int track, int mode) {
        close();
        if (mode != 1) {
            return;
        }
        try {
            InputStream is = "".getClass().getResourceAsStream("/sound/" + track + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            close();
        }
    }

    public final void stop() {
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public final void pause() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void resume() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
