/*
 * Tests that drive a GameScreen through the Emulator helper: the start of the MIDlet, screen
 * changes driven by its timer, pause and resume, and key handling on the menu. Most timing checks
 * wait on a condition with Emulator.await. Fixed sleeps are used only to show that a state has not
 * changed yet, or has stopped changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start in the host, and the menu that the logo leads to. */
public class StartTest {
    @Test
    public void midletShowsTheLogoThenTheMenuAfterFortyTicks() throws Exception {
        Emulator.start();
        assertTrue(Emulator.firstScreen instanceof GameScreen);
        final GameScreen game = (GameScreen) Emulator.firstScreen;
        game.setScreen(0);
        // The logo must still be showing after 1.5 seconds, so the switch to the menu cannot come
        // too early.
        Thread.sleep(1500);
        assertEquals(0, game.screenState);
        Emulator.await(() -> game.screenState == 1);
        assertEquals(1, game.screenState);
        assertNotNull(game.mainMusic);
    }

    @Test
    public void menuFallsBackToTheLogoWhenIdle() throws Exception {
        final GameScreen game = Emulator.newGame();
        game.screenState = 1;
        game.screenChanged = false;
        // A small timer value makes the idle countdown run out quickly and send the menu back to
        // the logo.
        game.timer = 3;
        game.startTimer();
        try {
            Emulator.await(() -> game.screenState == 0);
            assertEquals(0, game.screenState);
        } finally {
            // Runs even when the assertion fails, so no timer keeps ticking into later tests.
            game.cancelTimers();
        }
    }

    @Test
    public void resumeKeepsTheRunningGameAndCancelledTimersStopTheTick() throws Exception {
        Exodus midlet = Emulator.start();
        Object running = Emulator.field(midlet, "game");
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // The same object after pause and resume shows that startApp reuses the running game
        // instead of building a new one.
        assertSame(running, Emulator.field(midlet, "game"));

        final GameScreen game = Emulator.newGame();
        game.screenChanged = false;
        game.timer = 1000;
        game.startTimer();
        // Proves the timer is ticking (10 ticks gone) before the cancel is tested.
        Emulator.await(() -> game.timer < 990);
        game.cancelTimers();
        // Lets any tick that was already in flight finish before the value is sampled.
        Thread.sleep(100);
        int left = game.timer;
        Thread.sleep(300);
        assertEquals(left, game.timer);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        GameScreen game = Emulator.newGame();
        game.screenState = 1;
        game.keyPressed(-1);
        assertEquals(5, game.selection);
        game.keyPressed(56);
        assertEquals(0, game.selection);
        game.keyPressed(-2);
        // Starting from 0, -2 steps to 1, the first 50 steps back to 0, and the second wraps below
        // zero to 5.
        game.keyPressed(50);
        game.keyPressed(50);
        assertEquals(5, game.selection);
    }

    @Test
    public void helpAndAboutReturnToTheMenuOnAnyKey() {
        GameScreen game = Emulator.newGame();
        game.screenState = 1;
        game.selection = 2;
        game.keyPressed(53);
        assertEquals(7, game.screenState);
        game.keyPressed(35);
        assertEquals(1, game.screenState);
        game.selection = 3;
        // A second confirming key (-5) opens state 9 from selection 3, and another key returns to
        // the menu.
        game.keyPressed(-5);
        assertEquals(9, game.screenState);
        game.keyPressed(-3);
        assertEquals(1, game.screenState);
    }
}
