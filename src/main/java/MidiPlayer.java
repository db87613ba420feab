import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops one MIDI tune from the classpath through javax.microedition.media. Media errors are
 * swallowed, so a machine that cannot play keeps the game running.
 */
public class MidiPlayer {
    private Player player;

    public MidiPlayer(String resource) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
        } catch (Exception mediaError) {
        }
    }

    public void play() {
        // Starts the tune, or goes on from where pause left it.
        try {
            player.start();
        } catch (Exception mediaError) {
        }
    }

    public void pause() {
        try {
            player.stop();
        } catch (Exception mediaError) {
        }
    }

    public void stop() {
        // Stops and releases the tune; the object is not played again.
        try {
            player.stop();
            player.close();
        } catch (Exception mediaError) {
        }
    }
}
