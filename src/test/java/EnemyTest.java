/*
 * EnemyTest checks enemy behaviour through GameScreen and StageScreen. It covers the script's
 * spawn timing, per-kind movement and firing, shots hitting the shielded or bare ship, points, the
 * closing groups at tick 2100, the stage-end dialog and save, the stage 3 escort respawn, and
 * stage picking from the menu. Ticks come from updateGame or from StageScreen.update(120, 145).
 * Explosions are advanced by painting, because Enemy.paint is where an explosion ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy craft, the stages' wave scripts and their closing groups. */
public class EnemyTest {
    @Test
    public void stageOneSendsAKind13CraftInAtTick30() {
        GameScreen game = Emulator.newGame();
        Enemy first = game.stageManager.sprites[0];
        // After 29 ticks slot 0 is still dead. The 30th tick spawns kind 13 at x 237, y 45.
        for (int i = 0; i < 29; i++) {
            game.updateGame();
        }
        assertTrue(first.isDead());
        game.updateGame();
        assertFalse(first.isDead());
        assertEquals(13, first.getKind());
        assertEquals(237, first.getX());
        assertEquals(45, first.getY());
    }

    @Test
    public void craftFlyHomeDropAndFireAtTheShip() {
        GameScreen game = Emulator.playing();
        StageScreen stage = game.stageManager;
        Enemy[] craft = new Enemy[4];
        // Each row is kind, x, y. Kind 13 flies straight, kind 14 tracks y, kind 20 dives, and
        // kind 17 fires.
        int[][] spawns = {{13, 200, 40}, {14, 200, 100}, {20, 120, 1}, {17, 230, 40}};
        for (int i = 0; i < 4; i++) {
            stage.routeTouch(spawns[i][0], spawns[i][1], spawns[i][2]);
            craft[i] = stage.sprites[i];
        }
        game.updateGame();
        // With dx and dy of 4, kind 13 only moves left (200 to 196). Even kind 14 also steps down
        // toward the ship (100 to 104). Kind 20 drops 4 and steers left toward the ship at x 0
        // (120 to 116).
        assertEquals(196, craft[0].getX());
        assertEquals(40, craft[0].getY());
        assertEquals(196, craft[1].getX());
        assertEquals(104, craft[1].getY());
        assertEquals(116, craft[2].getX());
        assertEquals(5, craft[2].getY());
        // After 39 ticks no kind 17 shot is on the field, and after the 40th one is, matching its
        // shootInterval of 40.
        for (int i = 0; i < 38; i++) {
            game.updateGame();
        }
        assertEquals(-1, craft[3].findHitSprite(wholeField()));
        game.updateGame();
        int shot = craft[3].findHitSprite(wholeField());
        assertEquals(10, craft[3].getSpriteType(shot));
        // The aimed shot heads down and left, 4 pixels per tick on each axis.
        assertEquals(-4, craft[3].sprites[shot].getDx());
        assertEquals(4, craft[3].sprites[shot].getDy());
    }

    private static Hitbox wholeField() {
        Hitbox field = new Hitbox();
        // The box covers the play field down to y 290, the same line below which Enemy.follow
        // removes craft.
        field.setBounds(0, 0, 240, 290);
        return field;
    }

    @Test
    public void enemyShotsDrainTheShieldOrDownTheShip() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        ship.setPosition(100, 134);
        game.stageManager.routeTouch(17, 200, 40);
        Enemy enemy = game.stageManager.sprites[0];
        // A shield time of 3 absorbs one shot. That hit removes the shield and the bullet, and the
        // next identical shot downs the ship.
        ship.setShieldTime(3);
        enemy.fireBullet(10, 1, 0, 0, 100, 134, 6, 6);
        game.processCollisions();
        assertFalse(ship.isExploding());
        assertFalse(ship.hasShield());
        assertEquals(-1, enemy.findHitSprite(ship.getBounds()));
        enemy.fireBullet(10, 1, 0, 0, 100, 134, 6, 6);
        game.processCollisions();
        assertTrue(ship.isExploding());
        assertEquals(-1, enemy.findHitSprite(ship.getBounds()));
    }

    @Test
    public void shotCraftExplodesAndItsPointsGoToTheScore() {
        GameScreen game = Emulator.playing();
        int score = game.player.getScore();
        // A kind 15 craft at the ship's height is struck by the ship's shots within 20 ticks and
        // scores 100 * (15 - 12) = 300.
        game.stageManager.routeTouch(15, 100, game.player.getY() + 2);
        Enemy craft = game.stageManager.sprites[0];
        for (int i = 0; i < 20 && !craft.isExploding(); i++) {
            game.updateGame();
        }
        assertTrue(craft.isExploding());
        assertEquals(score + 300, game.player.getScore());
        assertFalse(craft.isReady());
        // Three paints play the explosion out. Enemy.paint then sets hp to 0, and isReady turns
        // true.
        for (int i = 0; i < 3; i++) {
            Emulator.paint(game);
        }
        assertTrue(craft.isDead());
        assertTrue(craft.isReady());
    }

    @Test
    public void closingGroupsComeInAtTick2100() {
        GameScreen game = Emulator.newGame();
        StageScreen stage = game.stageManager;
        for (int i = 0; i < 2099; i++) {
            stage.update(120, 145);
        }
        // The boss kind 23 arrives in slot 7 on exactly tick 2100, at x 240 with 3000 hp, and kind
        // 24 takes slot 6.
        assertFalse(stage.sprites[7].getKind() == 23);
        stage.update(120, 145);
        assertEquals(23, stage.sprites[7].getKind());
        assertEquals(240, stage.sprites[7].getX());
        assertEquals(24, stage.sprites[6].getKind());
        assertEquals(3000, stage.sprites[7].getHp());
        game.updateGame();
        // The boss's right edge at 280 is past 232, so one frame moves it left by its dx of 2.
        assertEquals(238, stage.sprites[7].getX());
    }

    @Test
    public void finishedStageAsksSaveOrContinueThenShowsTheNextIntro() throws Exception {
        final GameScreen game = Emulator.newGame();
        Enemy watched = Emulator.finishStage(game, 1);
        assertTrue(game.stageManager.isFinished());
        assertTrue(watched.isDead());
        assertFalse(watched.isExploding());
        assertTrue(game.stageManager.sprites[6].isDead());
        // Destroying the watched kind 23 group scores that kind's flat 5000.
        assertEquals(5000, game.player.getScore());
        game.countdownMode = -1;
        game.timer = 0;
        game.startTimer();
        try {
            Emulator.await(() -> game.timer == 80);
            assertEquals(0x996044, Emulator.pixel(Emulator.paint(game), 120, 160));
            // Key -4 moves the choice to 1 and key -3 moves it back to 0. The sleep then shows the
            // screen stays at 3 until -5 confirms.
            game.keyPressed(-4);
            assertEquals(1, game.selectedChoice);
            game.keyPressed(-3);
            assertEquals(0, game.selectedChoice);
            Thread.sleep(300);
            assertEquals(3, game.screenState);
            game.keyPressed(-5);
            Emulator.await(() -> game.screenState == 2 && game.levelImage != null);
        } finally {
            game.cancelTimers();
        }
        assertEquals(2, game.stageManager.getStage());
        assertEquals(0x99001F, Emulator.pixel(Emulator.paint(game), 120, 160));
        // A fresh screen loading the save finds stage 2 and 5000 points, so finishing the stage
        // wrote the save.
        GameScreen loaded = Emulator.newGame();
        assertTrue(loaded.loadGame());
        assertEquals(2, loaded.stageManager.getStage());
        assertEquals(5000, loaded.player.getScore());
    }

    @Test
    public void stageThreeEscortComesBack250TicksAfterItDies() {
        GameScreen game = Emulator.newGame();
        StageScreen stage = game.stageManager;
        stage.loadStage(3);
        for (int i = 0; i < 2100; i++) {
            stage.update(120, 145);
        }
        assertEquals(29, stage.sprites[6].getKind());
        // The script's craft never move here, so free their slots for the 100-tick groups.
        for (int i = 0; i < 6; i++) {
            stage.sprites[i].reset();
        }
        // The escort comes back on the 250th update after its hp hits 0, as kind 29 at x 231, y
        // 145.
        stage.sprites[6].setHp(0);
        for (int i = 0; i < 249; i++) {
            stage.update(120, 145);
        }
        assertTrue(stage.sprites[6].isDead());
        stage.update(120, 145);
        assertFalse(stage.sprites[6].isDead());
        assertEquals(29, stage.sprites[6].getKind());
        assertEquals(231, stage.sprites[6].getX());
        assertEquals(145, stage.sprites[6].getY());
    }

    @Test
    public void menuKeysOneAndThreePickTheStage() {
        GameScreen game = Emulator.newGame();
        game.screenState = 1;
        // Key 51 (3) loads stage 3, whose first craft is kind 16 at x 249. Key 49 (1) goes back to
        // stage 1, which starts with kind 13.
        game.keyPressed(51);
        assertEquals(3, game.stageManager.getStage());
        assertEquals(16, game.stageManager.sprites[0].getKind());
        assertEquals(249, game.stageManager.sprites[0].getX());
        game.keyPressed(49);
        assertEquals(1, game.stageManager.getStage());
        assertEquals(13, game.stageManager.sprites[0].getKind());
    }
}
