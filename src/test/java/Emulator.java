import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Exodus once per test run, headless in MicroEmulator with its memory record
 * store, and hands out GameScreens joined to it as Exodus.startApp joins its own.
 */
final class Emulator {
    static Exodus midlet;
    /** What the display showed right after the MIDlet started. */
    static Displayable firstScreen;

    static synchronized Exodus start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Exodus"});
            midlet = (Exodus) MIDletBridge.getCurrentMIDlet();
            long end = System.currentTimeMillis() + 5000;
            while (firstScreen == null && System.currentTimeMillis() < end) {
                firstScreen = Display.getDisplay(midlet).getCurrent();
            }
        }
        return midlet;
    }

    /** A GameScreen with its images, player, enemies and stage loaded, and no timer. */
    static GameScreen newGame() {
        Exodus host = start();
        GameScreen game = new GameScreen();
        game.loadImages(host);
        return game;
    }

    /** A GameScreen on the play screen, past the ship's 40 ticks of drift-in and grace, with no craft left. */
    static GameScreen playing() {
        GameScreen game = newGame();
        game.screenState = 3;
        game.screenChanged = false;
        game.player.restart();
        for (int i = 0; i < 40; i++) {
            game.updateGame();
        }
        for (int i = 0; i < game.stageManager.sprites.length; i++) {
            game.stageManager.sprites[i].reset();
        }
        return game;
    }

    static Image paint(GameScreen game) {
        Image frame = Image.createImage(240, 320);
        game.paint(frame.getGraphics());
        return frame;
    }

    static int pixel(Image frame, int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits up to ten seconds for the condition that the timer thread should bring about. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Plays a stage's script to its closing groups through StageScreen.update, then lets a
     * player shot destroy the watched group (23, 25 or 28) and paints until the stage finishes.
     */
    static Enemy finishStage(GameScreen game, int stage) {
        StageScreen stageManager = game.stageManager;
        game.screenState = 3;
        game.screenChanged = false;
        stageManager.loadStage(stage);
        for (int i = 0; i < 2100; i++) {
            stageManager.update(120, 145);
        }
        int watchedKind = stage == 1 ? 23 : stage == 2 ? 25 : 28;
        Enemy watched = null;
        for (int i = 0; i < stageManager.sprites.length; i++) {
            if (stageManager.sprites[i].getKind() == watchedKind && !stageManager.sprites[i].isDead()) {
                watched = stageManager.sprites[i];
            }
        }
        watched.setHp(1);
        // Aimed right of x 259, where no small craft of the script stands.
        game.player.fireBullet(3, 1, 0, 0, watched.getX() + 24, watched.getY() + 30, 12, 7);
        game.processCollisions();
        for (int i = 0; i < 10 && !stageManager.isFinished(); i++) {
            stageManager.update(120, 145);
            paint(game);
        }
        return watched;
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
