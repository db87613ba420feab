/*
 * ShipTest checks the player ship on the screen that Emulator.playing builds. It covers movement
 * limits, the shot pool and its timing, items and the obstacle drifting in and being drawn, the
 * effects of items, the ship going down and drifting back, and the HUD. Items and the obstacle are
 * placed with stageManager.fireBullet, whose first argument picks the kind: 0 for the obstacle, 4
 * to 9 for items, as these tests use them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The ship, its shots, the items and the obstacle on the play screen. */
public class ShipTest {
    /** Puts an item of the kind on the ship and lets processCollisions see it. */
    private static Bullet touch(GameScreen game, int kind) {
        // The item sits on the ship's own position with no motion, so the next processCollisions
        // sees the overlap. The tests assume it takes slot 0.
        game.stageManager.fireBullet(kind, game.player.getX(), game.player.getY(), 0, 0);
        game.processCollisions();
        return game.stageManager.bullets[0];
    }

    @Test
    public void shipMovesWithinItsBoundsAndStopsWhenTheKeyIsReleased() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        assertEquals(0, ship.getX());
        // Key 52 (4) moves the ship 5 pixels left per tick, and x may reach -5.
        game.keyPressed(52);
        game.updateGame();
        assertEquals(-5, ship.getX());
        ship.setPosition(200, 10);
        // Key 51 (3) moves the ship right and up. Over 8 ticks from (200, 10) it would reach (240,
        // -30), but stops at x 225 and y -5.
        game.keyPressed(51);
        for (int i = 0; i < 8; i++) {
            game.updateGame();
        }
        assertEquals(225, ship.getX());
        assertEquals(-5, ship.getY());
        game.keyReleased(51);
        game.updateGame();
        assertEquals(225, ship.getX());
        assertEquals(-5, ship.getY());
    }

    @Test
    public void shipFiresFromItsPoolWithASideShotEverySevenTicks() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        // Counting sprites whose age is 1 counts each shot once, in the tick after it fires. Over
        // 28 ticks that gives 7 main shots and 4 kind 2 side shots, one every 7 ticks.
        assertEquals(9, ship.sprites.length);
        int mainShots = 0;
        int sideShots = 0;
        for (int tick = 0; tick < 28; tick++) {
            game.updateGame();
            for (int i = 0; i < ship.sprites.length; i++) {
                if (!ship.spriteDead[i] && ship.sprites[i].age == 1) {
                    if (ship.sprites[i].getKind() == 2) {
                        sideShots++;
                    } else {
                        mainShots++;
                    }
                }
            }
        }
        assertEquals(4, sideShots);
        assertEquals(7, mainShots);
    }

    @Test
    public void itemsAndTheObstacleDriftInFromTheRightAndAreDrawn() {
        GameScreen game = Emulator.playing();
        game.stageManager.fireBullet(5, 237, 100, -4, 0);
        game.stageManager.fireBullet(0, 237, 200, -4, 0);
        for (int i = 0; i < 5; i++) {
            game.updateGame();
        }
        Bullet item = game.stageManager.bullets[0];
        // Moving -4 for 5 ticks from x 237 gives 217.
        assertEquals(217, item.getX());
        assertEquals(100, item.getY());
        Image frame = Emulator.paint(game);
        assertEquals(0xFFDF00, Emulator.pixel(frame, 218, 101));
        assertEquals(0x009992, Emulator.pixel(frame, 218, 201));
        item.setDead(true);
        // Once the item is freed, the same pixel shows another colour, so freed items are not
        // drawn.
        assertEquals(0xFF72DB, Emulator.pixel(Emulator.paint(game), 218, 101));
    }

    @Test
    public void itemsChangeTheWeaponShieldSpeedAndLives() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        // Collecting the first kind 5 item frees its slot and sets formation 5 at weapon level 0.
        // Four more leave the level at 3.
        assertTrue(touch(game, 5).isFree());
        assertEquals(5, ship.getFormation());
        assertEquals(0, ship.getWeaponLevel());
        for (int i = 0; i < 4; i++) {
            touch(game, 5);
        }
        assertEquals(3, ship.getWeaponLevel());
        // Kind 4 switches the formation and drops the weapon level back to 0. Kinds 7, 8 and 9 set
        // shield 3, speed 7 and lives 4.
        touch(game, 4);
        assertEquals(4, ship.getFormation());
        assertEquals(0, ship.getWeaponLevel());
        touch(game, 7);
        assertEquals(3, ship.getShieldTime());
        touch(game, 8);
        assertEquals(7, ship.getSpeed());
        touch(game, 9);
        assertEquals(4, ship.getLives());
        assertFalse(ship.isExploding());
    }

    @Test
    public void obstacleDownsTheShipAndEatsItsShots() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        game.stageManager.fireBullet(0, 150, 20, 0, 0);
        Bullet obstacle = game.stageManager.bullets[0];
        // This shot overlaps the obstacle, which removes it without harming the ship. Moved onto
        // the ship, the obstacle downs it and stays in play.
        ship.fireBullet(3, 1, 0, 0, 155, 25, 12, 7);
        assertTrue(ship.findHitSprite(obstacle.getBounds()) >= 0);
        game.processCollisions();
        assertEquals(-1, ship.findHitSprite(obstacle.getBounds()));
        assertFalse(ship.isExploding());
        obstacle.setPosition(ship.getX(), ship.getY());
        game.processCollisions();
        assertTrue(ship.isExploding());
        assertFalse(obstacle.isFree());
    }

    @Test
    public void downedShipExplodesLosesALifeAndDriftsBackIn() {
        GameScreen game = Emulator.playing();
        Ship ship = game.player;
        // The obstacle sits on the ship. Three paints end the explosion: a life is lost, hp
        // returns to 3, and the ship restarts at x -45, y 134, still marked as hit.
        touch(game, 0);
        for (int i = 0; i < 3; i++) {
            Emulator.paint(game);
        }
        assertFalse(ship.isExploding());
        assertEquals(2, ship.getLives());
        assertEquals(3, ship.getHp());
        assertEquals(-45, ship.getX());
        assertEquals(134, ship.getY());
        assertTrue(ship.isHit());
        // Freeing the obstacle stops it from hitting again while ten ticks bring the ship back to
        // x 0.
        game.stageManager.bullets[0].setDead(true);
        for (int i = 0; i < 10; i++) {
            game.updateGame();
        }
        assertEquals(0, ship.getX());
    }

    @Test
    public void hudShowsHpScoreAndWeaponLevel() {
        GameScreen game = Emulator.playing();
        game.player.setHp(2);
        game.player.setScore(12345);
        Image frame = Emulator.paint(game);
        // At hp 2 the red bar ends between x 65 and 66, where the HUD colour begins.
        assertEquals(0xFF0000, Emulator.pixel(frame, 65, 309));
        assertEquals(0xFFDF00, Emulator.pixel(frame, 66, 309));
        assertTrue(drawnOn(frame, 182, 302, 50, 16));
        // The weapon-level box stays empty at level 0 and is drawn once the level is 2.
        assertFalse(drawnOn(frame, 105, 310, 10, 10));
        game.player.setFormation(6, 2);
        assertTrue(drawnOn(Emulator.paint(game), 105, 310, 10, 10));
    }

    /** Whether anything but the HUD strip's own colour stands in the box. */
    private static boolean drawnOn(Image frame, int x, int y, int width, int height) {
        for (int i = x; i < x + width; i++) {
            // The scan runs column by column, stops at row 320, the frame's height, and returns on
            // the first pixel that differs.
            for (int j = y; j < y + height && j < 320; j++) {
                if (Emulator.pixel(frame, i, j) != 0xFFDF00) {
                    return true;
                }
            }
        }
        return false;
    }
}
