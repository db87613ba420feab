/*
 * EndingTest drives the ending through the running emulator. One test plays stage 3 to its end and
 * waits for the timer thread to show the name Form. The other enters screen 4 directly with a set
 * score and checks the OK and Cancel commands. Both tests cancel the timers and restore the first
 * screen afterwards, so later tests find the display as the MIDlet left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The ending after stage 3: the name form, the high-score entry and the score table. */
public class EndingTest {
    private static Displayable current() {
        // This reads what the shared display shows right now. The await loops poll it until the
        // timer thread changes it.
        return Display.getDisplay(Emulator.start()).getCurrent();
    }

    @Test
    public void finishingStageThreeEntersTheEndingWithTheNameForm() throws Exception {
        final GameScreen game = Emulator.newGame();
        Emulator.finishStage(game, 3);
        game.countdownMode = -1;
        game.timer = 0;
        // The timer starts only after finishStage, so the scripted stage ran entirely on this
        // thread.
        game.startTimer();
        try {
            Emulator.await(() -> current() instanceof Form);
        } finally {
            game.cancelTimers();
        }
        assertEquals(4, game.screenState);
        assertTrue(game.gameOver);
        Form form = (Form) current();
        // The Form's first item must be the game's own nameField object, which is read by
        // reflection.
        assertSame(Emulator.field(game, "nameField"), form.get(0));
        Emulator.start().setScreen(Emulator.firstScreen);
    }

    @Test
    public void okRecordsTheNameCancelDoesNotAndTheScoreTableFollows() throws Exception {
        try {
            // Deleting the store starts the table from its defaults, so 5000 lands as entry 0
            // under the name given.
            RecordStore.deleteRecordStore("Exodus_Score");
        } catch (Exception noStore) {
        }
        final GameScreen game = Emulator.newGame();
        game.player.setLives(0);
        game.player.setScore(5000);
        game.setScreen(4);
        game.startTimer();
        try {
            Emulator.await(() -> current() instanceof Form);
            Form form = (Form) current();
            ((TextField) form.get(0)).setString("ACE");
            game.commandAction((Command) Emulator.field(game, "okCommand"), form);
            assertFalse(game.gameOver);
            Emulator.await(() -> current() == game && game.screenState == 8 && !game.screenChanged);
            assertEquals(8, game.screenState);
            assertEquals("ACE", ((String[]) Emulator.field(game, "playerNames"))[0]);
            assertEquals(0x990052, Emulator.pixel(Emulator.paint(game), 50, 20));

            game.player.setScore(6000);
            game.setScreen(4);
            Emulator.await(() -> current() instanceof Form);
            // Zeroing entry 0 lets the await below notice when the table is filled again. Getting
            // 5000 back, and not 6000, shows that Cancel recorded nothing.
            game.scores[0] = 0;
            game.commandAction((Command) Emulator.field(game, "cancelCommand"), form);
            Emulator.await(() -> game.scores[0] != 0);
            assertEquals(5000, game.scores[0]);
            // Key 53 is the 5 key. On the score table it returns the game to screen 0.
            game.keyPressed(53);
            assertEquals(0, game.screenState);
        } finally {
            game.cancelTimers();
            Emulator.start().setScreen(Emulator.firstScreen);
        }
    }
}
