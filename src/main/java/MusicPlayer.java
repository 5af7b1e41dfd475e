/*
 * Wraps one MIDI player loaded from a bundled resource: the constructor creates, realizes, sets
 * the loop count and prefetches it, play starts it only while GameCanvas.musicOn is set, rewind
 * stops it and returns to the start, and release frees it, after which the instance holds no
 * player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    public Player player;

    public MusicPlayer(String fileName, int loopCount) {
        try {
            // Any failure while creating or preparing is swallowed, so player can be left null or
            // not prefetched.
            player = Manager.createPlayer("0".getClass().getResourceAsStream(fileName), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
        } catch (Exception e) {
        }
    }

    public void setVolume(int level) {
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
    }

    public void play() {
        if (!GameCanvas.musicOn)
            return;
        try {
            player.start();
        } catch (Exception e) {

        }
    }

    public void rewind() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0L);
        } catch (MediaException e) {
        }
    }

    public void release() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
