/*
 * SaveTest checks persistence through GameScreen: saving and loading a game, the load entry on
 * screen 6 with and without a save, the high-score table in the Exodus_Name and Exodus_Score
 * stores, and the music switches. Each test first deletes the stores it reads. The emulator and
 * its memory record store are shared by every test in the run, so leftovers from earlier tests
 * could otherwise change the results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The tunes, the saved game and the high-score table. */
public class SaveTest {
    private static void delete(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception noStore) {
        }
    }

    @Test
    public void savedGameComesBackOnAFreshScreenAndNoStoreLoadsNothing() {
        delete("ExodusGameData");
        GameScreen empty = Emulator.newGame();
        // With no store, loadGame returns false and the stage stays at 1.
        assertFalse(empty.loadGame());
        assertEquals(1, empty.stageManager.getStage());
        GameScreen game = Emulator.newGame();
        game.stageManager.setStage(3);
        game.player.setLives(4);
        game.player.setHp(2);
        game.player.setShieldTime(5);
        // setFormation(6, 2) sets both the formation and the weapon level, and both come back
        // after loading.
        game.player.setFormation(6, 2);
        game.player.setScore(4321);
        game.saveGame();
        GameScreen loaded = Emulator.newGame();
        assertTrue(loaded.loadGame());
        assertEquals(3, loaded.stageManager.getStage());
        assertEquals(4, loaded.player.getLives());
        assertEquals(2, loaded.player.getHp());
        assertEquals(5, loaded.player.getShieldTime());
        assertEquals(6, loaded.player.getFormation());
        assertEquals(2, loaded.player.getWeaponLevel());
        assertEquals(4321, loaded.player.getScore());
    }

    @Test
    public void loadEntryShowsNoDataThenTheMenuOrOpensTheSavedIntro() throws Exception {
        delete("ExodusGameData");
        final GameScreen game = Emulator.newGame();
        game.mainMusic = new MidiPlayer("/mainMenu.mid");
        game.setScreen(6);
        game.startTimer();
        try {
            Emulator.await(() -> game.screenState == 1);
            assertEquals(1, game.screenState);
            // A save from a fresh game holds stage 1. Loading it overrides the stage 2 set here
            // and opens the intro on screen 2.
            Emulator.newGame().saveGame();
            game.stageManager.setStage(2);
            game.setScreen(6);
            Emulator.await(() -> game.screenState == 2);
            assertEquals(2, game.screenState);
            assertEquals(1, game.stageManager.getStage());
        } finally {
            game.cancelTimers();
        }
    }

    @Test
    public void highScoreTableKeepsEightEntriesHighestFirstAcrossLoads() throws Exception {
        delete("Exodus_Name");
        delete("Exodus_Score");
        GameScreen game = Emulator.newGame();
        game.addScore("AAA", 9000);
        game.addScore("BBB", 8000);
        game.addScore("CCC", 5000);
        game.addScore("DDD", 7000);
        GameScreen fresh = Emulator.newGame();
        fresh.loadScores();
        // The four new scores come first in descending order. DDD's 7000 sits ahead of CCC's 5000
        // despite being added later, so entries are placed by value. The default entries from 1000
        // with names GSI0 to GSI3 fill the rest.
        int[] expected = {9000, 8000, 7000, 5000, 1000, 1100, 1200, 1300};
        assertArrayEquals(expected, fresh.scores);
        String[] names = (String[]) Emulator.field(fresh, "playerNames");
        assertArrayEquals(new String[] {"AAA", "BBB", "DDD", "CCC", "GSI0", "GSI1", "GSI2", "GSI3"}, names);
        // Loading a second time gives the same table, so loading neither appends nor shifts
        // entries.
        fresh.loadScores();
        assertArrayEquals(expected, fresh.scores);
    }

    @Test
    public void musicEntriesSwitchTheTunesOffAndOn() throws Exception {
        GameScreen game = Emulator.newGame();
        game.mainMusic = new MidiPlayer("/mainMenu.mid");
        game.screenState = 1;
        // Menu entry 4 with key 53 toggles musicOnType from 1 to 0 and back to 1.
        game.selection = 4;
        game.keyPressed(53);
        assertEquals(0, game.musicOnType);
        game.keyPressed(53);
        assertEquals(1, game.musicOnType);
        game.selection = 0;
        // Entry 0 starts the game. This releases the menu tune, leaving mainMusic null, creates
        // gameMusic, and moves to screen 2.
        game.keyPressed(53);
        assertNull(game.mainMusic);
        assertNotNull(game.gameMusic);
        assertEquals(2, game.screenState);
        game.screenState = 5;
        game.selection = 1;
        // On screen 5, entry 1 with key -5 toggles the same setting.
        game.keyPressed(-5);
        assertEquals(0, game.musicOnType);
        game.keyPressed(-5);
        assertEquals(1, game.musicOnType);
    }
}
