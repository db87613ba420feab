import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoGivesWayToTheMenuAfterItsTicks() throws Exception {
        Exodus midlet = Emulator.start();
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        GameScreen game = (GameScreen) Display.getDisplay(midlet).getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (game.screenState != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, game.screenState);
    }
}
