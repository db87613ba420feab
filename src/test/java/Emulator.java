import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Exodus once per test run, headless in MicroEmulator with its memory record
 * store, and hands out GameScreens joined to it as Exodus.startApp joins its own.
 */
final class Emulator {
    private static Exodus midlet;

    static synchronized Exodus start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Exodus"});
            midlet = (Exodus) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** A GameScreen with its images, player, enemies and stage loaded, and no timer. */
    static GameScreen newGame() {
        GameScreen game = new GameScreen();
        game.loadImages(start());
        return game;
    }
}
