/*
 * Drives one stage of play on a 240 by 290 field and draws its background. Each call to update
 * advances a tick counter, fires periodic and scripted spawns for the current stage, and moves
 * every live bullet. Enemies and shots are never created here: routeTouch and fireBullet reuse the
 * first suitable slot in the Enemy and Bullet arrays the caller passes to the constructor. At tick
 * 2100 activateSprites puts fixed groups into fixed slots, and from then on the slot in
 * activeIndex decides the end: its explosion sets every other slot exploding and stops new spawns,
 * and its death sets the finished flag. paint draws the two-copy backdrop, a per-stage strip cut
 * from bgImage and a star field, using the offsets that update advances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScreen {

	/**
	 * Static, so it is shared by every instance. The constructor loads it and paint cuts the
	 * per-stage strips from it; a failed load leaves what an earlier instance loaded, or null on
	 * first use.
	 */
	static Image bgImage = null;
	/**
	 * Also static. Each loadStage branch replaces it with that stage's backdrop, and paint draws
	 * it twice per call, at bgOffset and at bgOffset plus 240.
	 */
	static Image stageBgImage = null;
	/**
	 * Selects the branch in update, paint and activateSprites. Stages 2 and 3 have their own
	 * branches, and every other value, 1 included, takes the default branch.
	 */
	private int stage = 1;
	/**
	 * Counts update calls since the last loadStage or reset. The scripted wave switches match
	 * exact values, so each scripted wave fires once per stage, and tick 2100 hands over to
	 * activateSprites.
	 */
	private int tick = 0;
	/**
	 * Horizontal offset of the bgImage strip. In stages 2 and 3 it steps by 1 each update and
	 * wraps from 121 to 0; in the default branch it steps once every 30 ticks and stops at 93.
	 */
	private int scroll = 0; 
	/**
	 * Shift of the stageBgImage pair, moved 10 left per update. After -240, the next step gives
	 * -250, which resets to 0, so it cycles through 25 values: -10 down to -240, then 0.
	 */
	private int bgOffset = 0;

	/**
	 * Sprite slot whose state ends the stage. It stays -1 until activateSprites runs, and update
	 * skips every end check while it is -1.
	 */
	private int activeIndex = -1;
	/**
	 * Slot refilled by the stage 3 respawn logic in update. Only activateSprites for stage 3 sets
	 * it (to 6), and only the stage 3 branch reads it.
	 */
	private int bossIndex = -1;
	/**
	 * Countdown for the stage 3 respawn: 200 after a reset or load, and 250 once stage 3 reaches
	 * activateSprites.
	 */
	private int respawnTimer = 200;

	/**
	 * While this is false, fireBullet, routeTouch and activateSprites spawn nothing, but update
	 * still ticks, scrolls and moves bullets already in flight.
	 */
	private boolean active = true;
	/**
	 * Set once the activeIndex slot reports dead. update stops doing anything only when this is
	 * true and active is false.
	 */
	private boolean finished = false;
	protected int score = 0;
	protected int wave = 0;
	/**
	 * Twelve star x positions, paired with starY by index. paintStars moves these values in place
	 * on every call; they belong to the instance and are not reset by loadStage or reset, so the
	 * field carries on from where it was.
	 */
	private int[] starX = { 5, 59, 32, 155, 80, 169, 54, 37, 83, 100, 131, 9 };
	/**
	 * Never changed, so each star keeps its row for the life of the instance.
	 */
	private int[] starY = { 106, 120, 40, 9, 22, 125, 155, 66, 82, 164, 3, 94 };
	/**
	 * Pool of enemy slots supplied by the caller. activateSprites indexes slots 5, 6 and 7
	 * directly, so the array needs at least eight entries.
	 */
	public Enemy[] sprites = null;
	/**
	 * Pool of projectile slots supplied by the caller. fireBullet takes the lowest free index, and
	 * update moves and culls the live ones.
	 */
	public Bullet[] bullets = null;
	/**
	 * Cycles from 0 to 5 and picks the periodic bullet type as 4 plus this value, so types 4
	 * through 9 come in turn.
	 */
	private int spawnIndex = 0;

	/**
	 * The two arrays are kept by reference, so every spawn and reset done here acts on the
	 * caller's Enemy and Bullet objects.
	 */
	public StageScreen(int stageNo, String levelName, Enemy[] sp, Bullet[] bu) {
		stage = stageNo;
		sprites = sp;
		bullets = bu;
		activeIndex = -1;
		bossIndex = -1;
		respawnTimer = 200;
		active = true;
		tick = 0;
		scroll = 0;

		// bgImage is loaded before loadStage. If the load throws, the constructor returns at once:
		// loadStage never runs, the pools are not reset, and this call loads no stage images.
		try {
			bgImage = Image.createImage("/bgStage.png");
		} catch (Exception e) {
			return;
		}
		// loadStage repeats most of the field resets above, then resets every pool slot and loads
		// the stage's images.
		loadStage(stageNo);
	}

	/**
	 * Prepares a stage to be played from tick 0. Counters and flags go back to their start values,
	 * every Enemy and Bullet in the pools is reset, and the stage's backdrop and boss image are
	 * loaded.
	 */
	public void loadStage(int stageNo) {
		stage = stageNo;
		tick = 0;
		spawnIndex = 0;
		activeIndex = -1;
		bossIndex = -1;
		respawnTimer = 200;
		active = true;
		finished = false;

		// Every slot in both pools has reset called, so neither pool keeps state set during an
		// earlier stage. A null entry in either array would throw here.
		for (int index = 0; index < sprites.length; index++) {
			sprites[index].reset();
		}
		for (int index = 0; index < bullets.length; index++) {
			bullets[index].reset();
		}

		// default is written first, but Java still matches case 2 and case 3 first. Any stage
		// number other than 2 or 3 therefore loads the first image set.
		switch (stageNo) {
		default:
			scroll = 0;
			bgOffset = 0;
			// Enemy.bossImage is a static field shared by all enemies. If the boss image throws,
			// the stageBgImage line is skipped too; both fields keep what they held before, and
			// the exception is dropped.
			try {
				Enemy.bossImage = Image.createImage("/boss-S1.png");
				stageBgImage = Image.createImage("/stageBG1.png");
			} catch (Exception e) {
			}
			break;
		case 2:
			scroll = 0;
			bgOffset = 0;
			// Same pattern as the default branch, with the second image set.
			try {
				Enemy.bossImage = Image.createImage("/boss-S2.png");
				stageBgImage = Image.createImage("/stageBG2.png");
			} catch (Exception e) {
			}
			break;
		case 3:
			scroll = 0;
			bgOffset = 0;
			// Same pattern again, with the third image set.
			try {
				Enemy.bossImage = Image.createImage("/boss-S3.png");
				stageBgImage = Image.createImage("/stageBG3.png");
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * Puts one projectile into the first free bullet slot and returns true. It returns false when
	 * the stage is inactive or no slot is free. Types 4 to 9 pass their own type with 1 and damage
	 * 1; types 4 to 6 end with 12 and 14, types 7 to 9 with 17 and 14. Any other type, 0 included,
	 * spawns as type 0 with 80, 22 and 26 and damage 80, so fireBullet(12, ...) acts exactly like
	 * fireBullet(0, ...).
	 */
	public boolean fireBullet(int type, int x, int y, int dx, int dy) {
		if (!active)
			return false;
		int index = 0;
		while (index < bullets.length) {
			// The scan runs from index 0 and stops at the first free slot, so low slots are reused
			// first.
			if (bullets[index].isFree()) {
				switch (type) {
				case 4:
					bullets[index].spawn(4, 1, dx, dy, x, y, 12, 14);
					// damage is assigned after spawn, so this value wins over anything spawn
					// itself set.
					bullets[index].damage = 1;
					break;
				case 5:
					bullets[index].spawn(5, 1, dx, dy, x, y, 12, 14);
					bullets[index].damage = 1;
					break;
				case 6:
					bullets[index].spawn(6, 1, dx, dy, x, y, 12, 14);
					bullets[index].damage = 1;
					break;
				case 7:
					bullets[index].spawn(7, 1, dx, dy, x, y, 17, 14);
					bullets[index].damage = 1;
					break;
				case 8:
					bullets[index].spawn(8, 1, dx, dy, x, y, 17, 14);
					bullets[index].damage = 1;
					break;
				case 9:
					bullets[index].spawn(9, 1, dx, dy, x, y, 17, 14);
					bullets[index].damage = 1;
					break;
				default:
					bullets[index].spawn(0, 80, dx, dy, x, y, 22, 26);
					bullets[index].damage = 80;
				}
				// setDead(false) runs after spawn for every type, so the slot counts as live
				// whatever spawn did to that flag.
				bullets[index].setDead(false);
				return true;
			}
			index += 1;
		}
		// Reached only when no slot is free; the shot is dropped, and update ignores this result.
		return false;
	}

	/**
	 * Starts an enemy group of the given type at (x, y) in the first slot that is both dead and
	 * ready, and returns true. With no such slot, or when the stage is inactive, nothing is queued
	 * and it returns false. The scripted waves ignore the result, so a wave with more calls than
	 * qualifying slots loses its later calls.
	 */
	public boolean routeTouch(int type, int x, int y) {
		if (!active)
			return false;
		int index = 0;
		while (index < sprites.length) {
			// Each call scans from slot 0 at the moment it is made, so calls within one wave are
			// served in the order they are written.
			if (sprites[index].isDead() && sprites[index].isReady()) {
				sprites[index].spawnGroup(type, x, y);
				return true;
			}
			index += 1;
		}
		return false;
	}

	/**
	 * Called from each update branch at tick 2100. It calls spawnGroup on fixed slots without the
	 * dead or ready check that routeTouch applies, so whatever those slots held is replaced. It
	 * also sets activeIndex (and, for stage 3, bossIndex and a 250 respawn delay), which turns on
	 * the end checks in update. Stage 2 fills slots 6, 7 and 5 with types 25, 26 and 27 and
	 * watches 6. Stage 3 fills 7 and 6 with 28 and 29 and watches 7. Any other stage fills 7 and 6
	 * with 23 and 24 and watches 7.
	 */
	public boolean activateSprites() {
		if (!active)
			return false;
		switch (stage) {
		case 2:
			activeIndex = 6;
			sprites[activeIndex].spawnGroup(25, 237, 174);
			sprites[7].spawnGroup(26, 240, 106);
			sprites[5].spawnGroup(27, 240, 240);
			break;
		case 3:
			activeIndex = 7;
			bossIndex = 6;
			respawnTimer = 250;
			sprites[activeIndex].spawnGroup(28, 240, 76);
			sprites[bossIndex].spawnGroup(29, 227, 121);
			break;
		default:
			activeIndex = 7;
			sprites[activeIndex].spawnGroup(23, 240, 23);
			sprites[6].spawnGroup(24, 227, 89);
		}
		// Always true once past the active check; update does not read the result.
		return true;
	}

	/**
	 * Returns counters and flags to the stage 1 start values. It does not reset the pools or load
	 * images, so stageBgImage and Enemy.bossImage stay as the last loadStage left them, and starX
	 * keeps its current values.
	 */
	public void reset() {
		stage = 1;
		tick = 0;
		spawnIndex = 0;
		scroll = 0;
		bgOffset = 0;
		activeIndex = -1;
		bossIndex = -1;
		respawnTimer = 200;
		active = true;
		finished = false;
	}

	/**
	 * Becomes true only inside update, when the activeIndex slot reports dead.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Advances the stage by one tick. It scrolls the backdrop and runs the current stage's branch:
	 * periodic shots, the scripted wave table, activateSprites at tick 2100, then the end checks.
	 * Last, it moves and culls every live bullet.
	 */
	public void update(int playerX, int playerY) {

		// Stops only when both flags agree. After the activeIndex slot explodes, active is false
		// but the method keeps running, so bullets finish flying and the end check can still see
		// that slot die and set finished; the next call then returns here.
		if (!active && finished) {
			return;
		} 

		// Field size used for spawn positions. The cull loop below and paint repeat 240 and 290 as
		// literals, so all of them must change together.
		int screenWidth = 240;
		int screenHeight = 290;
		// tick is incremented before any check, so the first update sees 1 and a tick % 160 == 0
		// test first passes at 160.
		tick++;
		bgOffset -= 10;
		// Example: at -240 nothing happens; on the next call -250 is below -240 and becomes 0.
		if (bgOffset < -240) {
			bgOffset = 0;
		}

		switch (stage) {

		case 2:
			// Wraps at 122, so scroll stays within 0 to 121 in this stage.
			scroll += 1;
			if (scroll >= 122) {
				scroll = 0;
			}
			// Every 100 ticks a type 0 shot, which fireBullet gives damage 80, enters at x 237
			// with a horizontal step of -4. Its y is 20 plus GameScreen.randomInt(250), and its
			// vertical step is GameScreen.randomInt(6) minus 3.
			if (tick % 100 == 0) {
				fireBullet(0, screenWidth - 3, 20 + GameScreen.randomInt(screenHeight - 40), -4,
							GameScreen.randomInt(6) - 3);
			}
			// Every 160 ticks comes one shot of type 4 plus spawnIndex, with no vertical step. The
			// index advances even when fireBullet found no free slot, so a dropped shot still uses
			// its turn. Example: ticks 160, 320 and so on up to 960 give types 4 to 9, and tick
			// 1120 gives type 4 again.
			if (tick % 160 == 0) {
				fireBullet(4 + spawnIndex, screenWidth - 3, 
						   20 + GameScreen.randomInt(screenHeight - 40), -4, 0);
				spawnIndex += 1;
				if (spawnIndex > 5) spawnIndex = 0;
			}
			// scripted enemy waves, keyed by tick
			switch (tick) {
				// Each case fires once, because tick only grows. Groups start at x 237, just
				// inside the right edge, at the listed y, and calls in one case fill slots in the
				// order written.
				case 30: routeTouch(15, (screenWidth - 3), 45); break;
				case 40: routeTouch(16, (screenWidth - 3), 75); break;
				case 50: routeTouch(17, (screenWidth - 3), 105); break;
				case 60: routeTouch(14, (screenWidth - 3), 135); break;
				case 70:
						  routeTouch(17, (screenWidth - 3), 105);
						  routeTouch(17, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 165);
						  break;
				case 100:
						  routeTouch(14, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 150);
						  break;
				case 150:
						  routeTouch(16, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 165);
						  routeTouch(17, (screenWidth - 3), 195);
						  break;
				case 200:
						  routeTouch(18, (screenWidth - 3), 30);
						  routeTouch(18, (screenWidth - 3), 90);
						  routeTouch(18, (screenWidth - 3), 150);
						  routeTouch(18, (screenWidth - 3), 210);
						  break;
				case 250:
						  routeTouch(18, (screenWidth - 3), 45);
						  routeTouch(17, (screenWidth - 3), 75);
						  routeTouch(16, (screenWidth - 3), 105);
						  routeTouch(16, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 165);
						  routeTouch(18, (screenWidth - 3), 195);
						  break;
				case 300: routeTouch(13, (screenWidth - 3), 45); break;
				case 305: routeTouch(14, (screenWidth - 3), 75); break;
				case 310: routeTouch(15, (screenWidth - 3), 120); break;
				case 315: routeTouch(13, (screenWidth - 3), 150); break;
				case 320: routeTouch(14, (screenWidth - 3), 90); break;
				case 325: routeTouch(15, (screenWidth - 3), 60); break;
				case 380:
						  routeTouch(16, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(18, (screenWidth - 3), 165);
						  routeTouch(17, (screenWidth - 3), 210);
						  routeTouch(16, (screenWidth - 3), 30);
						  break;
				case 400:
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 30);
						  break;
				case 410:
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(14, (screenWidth - 3), 105);
						  break;
				case 420:
						  routeTouch(17, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 90);
						  break;
				case 430: routeTouch(18, (screenWidth - 3), 120); break;
				case 440: routeTouch(16, (screenWidth - 3), 75); break;
				case 450: routeTouch(13, (screenWidth - 3), 105); break;
				case 460: routeTouch(15, (screenWidth - 3), 180); break;
				case 470: routeTouch(14, (screenWidth - 3), 45); break;
				case 500:
						  routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 150);
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(13, (screenWidth - 3), 210);
						  break;
				case 520:
						  // First appearance of type 19 in this table; earlier waves use types 13
						  // to 18.
						  routeTouch(19, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 195);
						  break;
				case 550:
						  routeTouch(16, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 210);
						  break;
				case 580:
						  routeTouch(19, (screenWidth - 3), 45);
						  routeTouch(19, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 165);
						  break;
				case 600:
						  routeTouch(15, (screenWidth - 3), 75);
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(13, (screenWidth - 3), 225);
						  break;
				case 620:
						  routeTouch(16, (screenWidth - 3), 45);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(14, (screenWidth - 3), 150);
						  routeTouch(18, (screenWidth - 3), 180);
						  break;
				case 640:
						  routeTouch(16, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 180);
						  routeTouch(18, (screenWidth - 3), 225);
						  routeTouch(14, (screenWidth - 3), 75);
						  break;
				case 670:
						  routeTouch(19, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 90);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 165);
						  break;
				case 700:
						  routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 90);
						  break;
				case 720:
						  routeTouch(19, (screenWidth - 3), 75);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 165);
						  break;
				case 750:
						  routeTouch(15, (screenWidth - 3), 30);
						  routeTouch(17, (screenWidth - 3), 135);
						  routeTouch(16, (screenWidth - 3), 195);
						  break;
				case 780:
						  routeTouch(16, (screenWidth - 3), 30);
						  routeTouch(17, (screenWidth - 3), 150);
						  routeTouch(18, (screenWidth - 3), 210);
						  routeTouch(19, (screenWidth - 3), 75);
						  break;
				case 800:
						  routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(16, (screenWidth - 3), 210);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(18, (screenWidth - 3), 75);
						  break;
				case 850:
						  routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 165);
						  routeTouch(17, (screenWidth - 3), 210);
						  routeTouch(18, (screenWidth - 3), 240);
						  break;
				case 900:
						  routeTouch(16, (screenWidth - 3), 30);
						  routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(16, (screenWidth - 3), 90);
						  routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(18, (screenWidth - 3), 195);
						  break;
				case 950:
						  routeTouch(17, (screenWidth - 3), 45);
						  routeTouch(18, (screenWidth - 3), 90);
						  routeTouch(17, (screenWidth - 3), 135);
						  routeTouch(18, (screenWidth - 3), 180);
						  break;
				case 970:
						  routeTouch(18, (screenWidth - 3), 30);
						  routeTouch(19, (screenWidth - 3), 75);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 165);
						  break;
				case 1000:
						  routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(17, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1020:
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 165);
						  break;
				case 1040:
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(18, (screenWidth - 3), 150);
						  break;
				case 1060:
						  routeTouch(19, (screenWidth - 3), 165);
						  routeTouch(17, (screenWidth - 3), 195);
						  routeTouch(15, (screenWidth - 3), 105);
						  break;
				case 1100:
						  routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 135);
						  routeTouch(18, (screenWidth - 3), 180);
						  break;
				case 1150:
						  routeTouch(19, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 105);
						  routeTouch(17, (screenWidth - 3), 135);
						  break;
				case 1180:
						  // Type 20 first appears here, with both groups at y 1: one at x 237 and
						  // one at the middle column, x 120. Every other type in this stage starts
						  // along the right edge.
						  routeTouch(20, (screenWidth - 3), 1);
						  routeTouch(19, (screenWidth - 3), 75);
						  routeTouch(20, (screenWidth / 2), 1);
						  routeTouch(15, (screenWidth - 3), 135);
						  break;
				case 1200:
						  routeTouch(18, (screenWidth - 3), 30);
						  routeTouch(19, (screenWidth - 3), 60);
						  routeTouch(20, (screenWidth - 3), 120);
						  break;
				case 1220:
						  routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 248);
						  break;
				case 1240:
						  routeTouch(13, (screenWidth - 3), 105);
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 165);
						  break;
				case 1260:
						  routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(19, (screenWidth - 3), 105);
						  routeTouch(20, (screenWidth / 2), 1);
						  break;
				case 1280:
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 75);
						  break;
				case 1290:
						  routeTouch(19, (screenWidth - 3), 45);
						  routeTouch(20, (screenWidth - 3), 1);
						  break;
				case 1300:
						  routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 120);
						  break;
				case 1310:
						  routeTouch(16, (screenWidth - 3), 165);
						  break;
				case 1320:
						  routeTouch(15, (screenWidth - 3), 90);
						  routeTouch(17, (screenWidth - 3), 135);
						  break;
				case 1350:
						  routeTouch(16, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 135);
						  routeTouch(14, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 165);
						  routeTouch(15, (screenWidth - 3), 45);
						  break;
				case 1400:
						  routeTouch(15, (screenWidth - 3), 30);
						  routeTouch(16, (screenWidth - 3), 60);
						  routeTouch(17, (screenWidth - 3), 90);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 195);
						  break;
				case 1450:
						  routeTouch(20, (screenWidth - 3), 15);
						  routeTouch(13, (screenWidth - 3), 90);
						  routeTouch(19, (screenWidth - 3), 135);
						  routeTouch(16, (screenWidth - 3), 180);
						  break;
				case 1500:
						  routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 135);
						  routeTouch(16, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 225);
						  break;
				case 1550:
						  routeTouch(19, (screenWidth - 3), 105);
						  routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(15, (screenWidth - 3), 150);
						  break;
				case 1560:
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(20, (screenWidth - 3), 1);
						  break;
				case 1570:
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(13, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 105);
						  break;
				case 1580:
						  routeTouch(15, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 60);
						  break;
				case 1640:
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 210);
						  routeTouch(16, (screenWidth - 3), 225);
						  routeTouch(17, (screenWidth - 3), 150);
						  routeTouch(18, (screenWidth - 3), 120);
						  break;
				case 1670:
						  routeTouch(20, (screenWidth - 3), 1);
						  routeTouch(19, (screenWidth - 3), 210);
						  routeTouch(20, (screenWidth / 2), 15);
						  routeTouch(19, (screenWidth - 3), 150);
						  routeTouch(18, (screenWidth - 3), 120);
						  break;
				case 1700:
						  routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(18, (screenWidth - 3), 60);
						  routeTouch(17, (screenWidth - 3), 90);
						  routeTouch(18, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 180);
						  break;
				case 1750:
						  routeTouch(20, (screenWidth - 3), 1);
						  routeTouch(19, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 210);
						  break;
				case 1800:
						  routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(18, (screenWidth - 3), 180);
						  break;
				case 1820:
						  routeTouch(16, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 120);
						  routeTouch(19, (screenWidth - 3), 150);
						  break;
				case 1840:
						  routeTouch(15, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(20, (screenWidth / 2), 1);
						  break;
				case 1860:
						  routeTouch(14, (screenWidth - 3), 210);
						  routeTouch(14, (screenWidth - 3), 240);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1880:
						  routeTouch(13, (screenWidth - 3), 75);
						  routeTouch(13, (screenWidth - 3), 90);
						  routeTouch(18, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 210);
						  break;
				case 1930:
						  routeTouch(16, (screenWidth - 3), 60);
						  routeTouch(16, (screenWidth - 3), 210);
						  routeTouch(20, (screenWidth - 3), 1);
						  break;
				case 1950:
						  routeTouch(16, (screenWidth - 3), 75);
						  routeTouch(18, (screenWidth - 3), 195);
						  routeTouch(20, (screenWidth / 2), 1);
						  break;
				case 1970:
						  routeTouch(19, (screenWidth - 3), 90);
						  routeTouch(19, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 135);
						  break;
				case 1990:
						  routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1995:
						  routeTouch(18, (screenWidth - 3), 90);
						  routeTouch(19, (screenWidth - 3), 120);
						  // Two type 20 groups share this tick with two others; how many start
						  // depends on how many slots are dead and ready, since routeTouch drops
						  // the rest.
						  routeTouch(20, (screenWidth / 2), 1);
						  routeTouch(20, (screenWidth - 3), 1);
						  break;
				// Tick 2100 comes 105 ticks after the last wave at 1995. From here the end checks
				// below are live, because activeIndex is no longer -1.
				case 2100:
						activateSprites();
						break;
				default:
			}
			// The two checks are ordered: an exploding active slot wins over a dead one, so the
			// cascade and the stop on spawning come before finished can be set.
			if (activeIndex != -1) {
				if (sprites[activeIndex].isExploding()) {
					// Every other slot is told to explode without checking its state; only the
					// activeIndex slot is skipped.
					for (int index = 0; index < sprites.length; index++) {
						if (index != activeIndex)
							sprites[index].setExploding(true);
					}
					// From here fireBullet and routeTouch return false, so periodic shots and any
					// remaining waves stop, while the bullet loop keeps moving shots already out.
					active = false;
				} else if (sprites[activeIndex].isDead()) {
					// finished can also be set while active is still true, if the slot turns dead
					// without update seeing it exploding. isFinished then reports true although
					// update keeps running.
					finished = true;
				}
			}
			break;
		case 3:
			// Same wrap as stage 2: 0 to 121.
			scroll += 1;
			if (scroll >= 122) {
				scroll = 0;
			}
			// Timed apart from stage 2: type 0 shots fire at ticks 20, 100, 180 and every 80 ticks
			// after.
			if (tick % 80 == 20) {
				fireBullet(0, screenWidth - 3, 20 + GameScreen.randomInt(screenHeight - 40), -4, 
							GameScreen.randomInt(6) - 3);
			}
			// An extra type 22 group every 100 ticks at a random y, on top of the scripted table.
			// At ticks such as 300 or 1000, where both run, this call comes first and takes the
			// lowest qualifying slot before the table's calls.
			if (tick % 100 == 0) {
				routeTouch(22, (screenWidth - 3), 20 + GameScreen.randomInt(screenHeight - 40));
			}
			// Same cycling of types 4 to 9 as in stage 2.
			if (tick % 160 == 0) {
				fireBullet(4 + spawnIndex, screenWidth - 3, 20 + GameScreen.randomInt(screenHeight - 40), -4, 0);
				spawnIndex += 1;
				if (spawnIndex > 5)
					spawnIndex = 0;
			}
			// scripted enemy waves, keyed by tick
			switch (tick) {
			// This table, with the periodic call above, is the only source of types 21 and 22
			// among the three stages. Otherwise it follows the same right-edge start at x 237.
			case 30: routeTouch(19, screenWidth - 3, 45);
					 routeTouch(19, screenWidth - 3, 150);
				     break;
			case 40: routeTouch(18, screenWidth - 3, 75);
					 routeTouch(18, screenWidth - 3, 180);
				     break;
			case 50: routeTouch(17, screenWidth - 3, 120);
					 routeTouch(17, screenWidth - 3, 225);
				     break;
			case 60: routeTouch(16, screenWidth - 3, 30);
					 routeTouch(16, screenWidth - 3, 150);
				     break;
			case 70: routeTouch(15, screenWidth - 3, 105);
					 routeTouch(14, screenWidth - 3, 135);
					 routeTouch(13, screenWidth - 3, 165);
					 break;
			case 105: routeTouch(15, screenWidth - 3, 30);
					  routeTouch(16, screenWidth - 3, 75);
					  routeTouch(17, screenWidth - 3, 120);
					  routeTouch(18, screenWidth - 3, 165);
					  routeTouch(19, screenWidth - 3, 210);
					  break;
			// Type 20 at x 120, y 1 starts at the middle of the top edge rather than at the right
			// edge.
			case 150: routeTouch(20, screenWidth / 2, 1);
					  routeTouch(19, screenWidth - 3, 120);
					  routeTouch(18, screenWidth - 3, 15);
					  routeTouch(19, screenWidth - 3, 195);
					  break;
			case 200: routeTouch(17, screenWidth - 3, 30);
					  routeTouch(18, screenWidth - 3, 90);
					  routeTouch(17, screenWidth - 3, 150);
					  routeTouch(18, screenWidth - 3, 210);
					  break;
			case 250: routeTouch(18, screenWidth - 3, 45);
					  routeTouch(17, screenWidth - 3, 75);
					  routeTouch(20, screenWidth / 2, 1);
					  routeTouch(16, screenWidth - 3, 135);
					  routeTouch(17, screenWidth - 3, 165);
					  routeTouch(18, screenWidth - 3, 195);
					  break;
			case 300: routeTouch(19, screenWidth - 3, 45); break;
			case 305: routeTouch(18, screenWidth - 3, 75); break;
			case 310: routeTouch(15, screenWidth - 3, 105); break;
			case 315: routeTouch(13, screenWidth - 3, 135); break;
			case 320: routeTouch(14, screenWidth - 3, 165); break;
			case 325: routeTouch(17, screenWidth - 3, 195); break;
			case 380: routeTouch(16, screenWidth - 3, 75);
					  routeTouch(17, screenWidth - 3, 120);
					  routeTouch(18, screenWidth - 3, 165);
					  routeTouch(19, screenWidth - 3, 210);
					  routeTouch(20, screenWidth - 3, 1);
					  break;
			case 400: routeTouch(15, screenWidth - 3, 120);
					  routeTouch(18, screenWidth - 3, 165);
					  break;
			case 410: routeTouch(18, screenWidth - 3, 135);
					  routeTouch(19, screenWidth - 3, 105);
					  break;
			case 420: routeTouch(17, screenWidth - 3, 150);
					  routeTouch(17, screenWidth - 3, 90);
					  break;
			case 430: routeTouch(18, screenWidth - 3, 120);
					  break;
			case 440: routeTouch(16, screenWidth - 3, 75);
					  break;
			case 450: routeTouch(13, screenWidth - 3, 105);
					  break;
			case 460: routeTouch(15, screenWidth - 3, 180);
					  break;
			case 470: routeTouch(14, screenWidth - 3, 45);
					  break;
			case 500: routeTouch(20, screenWidth / 2, 1);
					  routeTouch(19, screenWidth - 3, 90);
					  routeTouch(18, screenWidth - 3, 135);
					  routeTouch(18, screenWidth - 3, 180);
					  routeTouch(19, screenWidth - 3, 225);
					  routeTouch(20, screenWidth - 3, 1);
					  break;
			case 520: routeTouch(19, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 135);
					  routeTouch(17, screenWidth - 3, 225);
					  break;
			case 550: routeTouch(16, screenWidth - 3, 60);
					  routeTouch(20, screenWidth - 3, 1);
					  routeTouch(19, screenWidth - 3, 210);
					  break;
			case 580: routeTouch(19, screenWidth - 3, 45);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 165);
					  break;
			case 600: routeTouch(15, screenWidth - 3, 75);
					  routeTouch(18, screenWidth - 3, 180);
					  routeTouch(13, screenWidth - 3, 225);
					  break;
			case 620: routeTouch(16, screenWidth - 3, 45);
					  routeTouch(17, screenWidth - 3, 120);
					  routeTouch(14, screenWidth - 3, 150);
					  routeTouch(18, screenWidth - 3, 180);
					  break;
			case 640: routeTouch(16, screenWidth - 3, 135);
					  routeTouch(17, screenWidth - 3, 180);
					  routeTouch(18, screenWidth - 3, 225);
					  routeTouch(20, screenWidth / 2, 1);
					  break;
			case 670: routeTouch(19, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 90);
					  routeTouch(17, screenWidth - 3, 120);
					  routeTouch(16, screenWidth - 3, 165);
					  break;
			case 700: routeTouch(13, screenWidth - 3, 30);
					  routeTouch(14, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 90);
					  break;
			case 720: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 165);
					  break;
			case 750: routeTouch(15, screenWidth - 3, 30);
					  routeTouch(17, screenWidth - 3, 135);
					  routeTouch(16, screenWidth - 3, 195);
					  break;
			case 780: routeTouch(16, screenWidth - 3, 135);
					  routeTouch(17, screenWidth - 3, 180);
					  routeTouch(18, screenWidth - 3, 225);
					  routeTouch(19, screenWidth - 3, 60);
					  break;
			case 800: routeTouch(20, screenWidth / 2, 1);
					  routeTouch(15, screenWidth - 3, 180);
					  routeTouch(16, screenWidth - 3, 225);
					  routeTouch(17, screenWidth - 3, 240);
					  routeTouch(18, screenWidth - 3, 75);
					  break;
			case 850: routeTouch(13, screenWidth - 3, 30);
					  routeTouch(14, screenWidth - 3, 75);
					  routeTouch(15, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 165);
					  routeTouch(17, screenWidth - 3, 210);
					  routeTouch(18, screenWidth - 3, 240);
					  break;
			case 900: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(17, screenWidth - 3, 60);
					  routeTouch(16, screenWidth - 3, 90);
					  break;
			case 950: routeTouch(17, screenWidth - 3, 45);
					  routeTouch(18, screenWidth - 3, 90);
					  routeTouch(16, screenWidth - 3, 135);
					  routeTouch(15, screenWidth - 3, 180);
					  break;
			case 970: routeTouch(20, screenWidth / 2, 1);
					  routeTouch(19, screenWidth - 3, 75);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 165);
					  break;
			case 1000: routeTouch(15, screenWidth - 3, 30);
					  routeTouch(13, screenWidth - 3, 60);
					  routeTouch(14, screenWidth - 3, 150);
					  routeTouch(17, screenWidth - 3, 180);
					  break;
			// First use of type 21 in this table. Type 22 appears in the table only from tick
			// 1500, though the periodic call sends it from tick 100.
			case 1020: routeTouch(21, screenWidth - 3, 75);
					  routeTouch(21, screenWidth - 3, 135);
					  break; 
			case 1040: routeTouch(15, screenWidth - 3, 135);
					  routeTouch(18, screenWidth - 3, 150);
					  routeTouch(15, screenWidth - 3, 195);
					  break;
			case 1060: routeTouch(19, screenWidth - 3, 165);
					  routeTouch(17, screenWidth - 3, 195);
					  routeTouch(20, screenWidth - 3, 1);
					  break;
			case 1100: routeTouch(13, screenWidth - 3, 30);
					  routeTouch(14, screenWidth - 3, 90);
					  routeTouch(16, screenWidth - 3, 150);
					  routeTouch(18, screenWidth - 3, 195);
					  break;
			case 1150: routeTouch(19, screenWidth - 3, 75);
					  routeTouch(17, screenWidth - 3, 105);
					  routeTouch(21, screenWidth - 3, 135);
					  break;
			case 1180: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(21, screenWidth - 3, 195);
					  routeTouch(17, screenWidth - 3, 225);
					  break; 
			case 1200: routeTouch(18, screenWidth - 3, 30);
					  routeTouch(19, screenWidth - 3, 90);
					  routeTouch(20, screenWidth / 2, 1);
					  break; 
			case 1220: routeTouch(17, screenWidth - 3, 30);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 248);
					  break;
			case 1240: routeTouch(19, screenWidth - 3, 90);
					  routeTouch(14, screenWidth - 3, 135);
					  routeTouch(17, screenWidth - 3, 180);
					  break; 
			case 1260: routeTouch(17, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 105);
					  routeTouch(20, screenWidth - 3, 1);
					  break;
			case 1280: routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 75);
					  break; 
			case 1290: routeTouch(19, screenWidth - 3, 45);
					  routeTouch(20, screenWidth - 3, 1);
					  break; 
			case 1300: routeTouch(14, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 180); 
					  routeTouch(17, screenWidth - 3, 120);
					  break; 
			case 1310: routeTouch(16, screenWidth - 3, 165);
					  routeTouch(15, screenWidth - 3, 45);
					  break; 
			case 1320: routeTouch(21, screenWidth - 3, 90);
					  routeTouch(17, screenWidth - 3, 135);
					  break;
			case 1350: routeTouch(16, screenWidth - 3, 75);
					  routeTouch(13, screenWidth - 3, 120);
					  routeTouch(14, screenWidth - 3, 210);
					  routeTouch(15, screenWidth - 3, 180);
					  routeTouch(20, screenWidth / 2, 15);
					  routeTouch(19, screenWidth - 3, 45);
					  break; 
			case 1400: routeTouch(21, screenWidth - 3, 30);
					  routeTouch(20, screenWidth - 3, 15);
					  routeTouch(17, screenWidth - 3, 90);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(19, screenWidth - 3, 195);
					  break;
			case 1450: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(13, screenWidth - 3, 90);
					  routeTouch(21, screenWidth - 3, 135);
					  routeTouch(16, screenWidth - 3, 180);
					  break;
			case 1500: routeTouch(22, screenWidth - 3, 45);
					  routeTouch(14, screenWidth - 3, 90);
					  routeTouch(15, screenWidth - 3, 135);
					  routeTouch(16, screenWidth - 3, 180);
					  routeTouch(17, screenWidth - 3, 225);
					  break; 
			case 1550: routeTouch(22, screenWidth - 3, 105);
					  routeTouch(17, screenWidth - 3, 45);
					  routeTouch(22, screenWidth - 3, 180);
					  break;
			case 1560: routeTouch(18, screenWidth - 3, 120);
					  routeTouch(20, screenWidth / 2, 15);
					  routeTouch(15, screenWidth - 3, 30);
					  break; 
			case 1570: routeTouch(16, screenWidth - 3, 165);
					  routeTouch(18, screenWidth - 3, 75);
					  routeTouch(21, screenWidth - 3, 105);
					  break;
			case 1580: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(21, screenWidth - 3, 60);
					  routeTouch(22, screenWidth - 3, 120);
					 break;
			case 1640: routeTouch(14, screenWidth - 3, 30);
					  routeTouch(15, screenWidth - 3, 195);
					  routeTouch(16, screenWidth - 3, 225);
					  routeTouch(17, screenWidth - 3, 135);
					  routeTouch(18, screenWidth - 3, 90);
					  break;
			case 1670: routeTouch(20, screenWidth / 2, 1);
					  routeTouch(19, screenWidth - 3, 210);
					  routeTouch(22, screenWidth - 3, 240);
					  routeTouch(19, screenWidth - 3, 105);
					  routeTouch(20, screenWidth - 3, 30);
					  break;
			case 1700: routeTouch(21, screenWidth - 3, 30);
					  routeTouch(18, screenWidth - 3, 60);
					  routeTouch(22, screenWidth - 3, 90);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(13, screenWidth - 3, 180);
					  break;
			case 1750: routeTouch(20, screenWidth - 3, 15);
					  routeTouch(19, screenWidth - 3, 90);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(17, screenWidth - 3, 150);
					  routeTouch(16, screenWidth - 3, 180);
					  routeTouch(21, screenWidth - 3, 210);
					  break; 
			case 1800: routeTouch(22, screenWidth - 3, 30);
					  routeTouch(21, screenWidth - 3, 60);
					  routeTouch(20, screenWidth - 3, 1);
					  break;
			case 1820: routeTouch(19, screenWidth - 3, 90);
					  routeTouch(18, screenWidth - 3, 120);
					  routeTouch(17, screenWidth - 3, 150);
					  break;
			case 1840: routeTouch(20, screenWidth - 3, 1);
					  routeTouch(15, screenWidth - 3, 180);
					  routeTouch(20, screenWidth - 3, 30);
					  break;
			case 1860: routeTouch(22, screenWidth - 3, 210);
					  routeTouch(14, screenWidth - 3, 240);
					  routeTouch(17, screenWidth - 3, 180);
					  break;
			case 1880: routeTouch(22, screenWidth - 3, 75);
					  routeTouch(20, screenWidth / 2, 15);
					  routeTouch(18, screenWidth - 3, 105);
					  routeTouch(21, screenWidth - 3, 135);
					  routeTouch(19, screenWidth - 3, 180);
					  break;
			case 1930: routeTouch(16, screenWidth - 3, 60);
					  routeTouch(13, screenWidth - 3, 210);
					  routeTouch(20, screenWidth - 3, 1);
					  routeTouch(22, screenWidth - 3, 165);
					  break;
			case 1950: routeTouch(22, screenWidth - 3, 60);
					  routeTouch(18, screenWidth - 3, 195);
					  routeTouch(20, screenWidth / 2, 1);
					  break;
			case 1970: routeTouch(21, screenWidth - 3, 90);
					  routeTouch(20, screenWidth - 3, 1);
					  routeTouch(22, screenWidth - 3, 135);
					  break;
			case 1990: routeTouch(21, screenWidth - 3, 60);
					  routeTouch(20, screenWidth / 2, 1);
					  routeTouch(19, screenWidth - 3, 120);
					  routeTouch(18, screenWidth - 3, 150);
					  routeTouch(17, screenWidth - 3, 180);
					  break;
			case 1995: routeTouch(22, screenWidth - 3, 90);
					  routeTouch(21, screenWidth - 3, 135);
					  routeTouch(20, screenWidth / 2, 1);
					  routeTouch(16, screenWidth - 3, 180);
					  break;
			// Same handover as in the other stages; for stage 3, activateSprites also sets
			// bossIndex to 6 and respawnTimer to 250.
			case 2100:
					  activateSprites();
					  break;
			default:
			}
			// Same ordering as stage 2, plus a third case that refills the bossIndex slot.
			if (activeIndex != -1) {
				if (sprites[activeIndex].isExploding()) {
					for (int index = 0; index < sprites.length; index++) {
						if (index != activeIndex)
							sprites[index].setExploding(true);
					}
					active = false;
				} else if (sprites[activeIndex].isDead()) {
					finished = true;
				} else if (sprites[bossIndex].isDead() && active) {
					// respawn the escort periodically while the boss is alive
					respawnTimer -= 1;
					// respawnTimer counts down only on ticks where the bossIndex slot is dead and
					// the stage is still active. activateSprites sets it to 250 for this stage, so
					// the first respawn comes 250 such ticks after the slot dies and later ones
					// every 200. The group reappears at x 231, y 145.
					if (respawnTimer <= 0) {
						respawnTimer = 200;
						// spawnGroup is called on the slot directly, as activateSprites does, not
						// through routeTouch, so isReady is not consulted.
						sprites[bossIndex].spawnGroup(29, 
													  screenWidth - 9, screenHeight / 2);
					}
				}
			}
			break;
		default:
			// tick % 30 < 1 holds only when tick is a multiple of 30. scroll therefore grows by 1
			// at ticks 30, 60 and so on, reaches 93 at tick 2790, and then stays there without
			// wrapping.
			if ((scroll < 93) && (tick % 30 < 1)){
				scroll += 1;
			} 
			// This branch has no random type 0 shots, only the cycling types 4 to 9 every 160
			// ticks.
			if (tick % 160 == 0) {
				fireBullet(4 + spawnIndex, screenWidth - 3, 20 + GameScreen.randomInt(screenHeight - 40), -4, 0);
				spawnIndex += 1;
				if (spawnIndex > 5) spawnIndex = 0;
			}
			// scripted enemy waves, keyed by tick
			switch (tick) {
				// The default table uses only types 13 to 17, and every start y is a multiple of
				// 15 from 30 to 255.
				case 30: routeTouch(13, (screenWidth - 3), 45);
						  break;
				case 40: routeTouch(13, (screenWidth - 3), 75);
						  break;
				case 50: routeTouch(13, (screenWidth - 3), 105);
						  break;
				case 60: routeTouch(13, (screenWidth - 3), 135);
						  break;
				case 70: routeTouch(13, (screenWidth - 3), 165);
						  break;
				case 105: routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(13, (screenWidth - 3), 150);
						  routeTouch(14, (screenWidth - 3), 210);
						  break;
				case 150: routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(14, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 165);
						  routeTouch(14, (screenWidth - 3), 210);
						  break;
				case 200: routeTouch(15, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(13, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 210);
						  break;
				case 250: routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(13, (screenWidth - 3), 75);
						  routeTouch(14, (screenWidth - 3), 105);
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(15, (screenWidth - 3), 165);
						  routeTouch(15, (screenWidth - 3), 195);
						  break;
				case 300: routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 180);
						  break;
				case 305: routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 195);
						  break;
				case 310: routeTouch(15, (screenWidth - 3), 120);
						  break;
				case 315: routeTouch(13, (screenWidth - 3), 150);
						  break;
				case 320: routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 180);
						  break;
				case 325: routeTouch(15, (screenWidth - 3), 60);
						  routeTouch(13, (screenWidth - 3), 150);
						  break;
				case 380: routeTouch(13, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 165);
						  routeTouch(14, (screenWidth - 3), 210);
						  routeTouch(13, (screenWidth - 3), 255);
						  break;
				case 400: routeTouch(15, (screenWidth - 3), 45);
						  break;
				case 410: routeTouch(14, (screenWidth - 3), 75);
						  break;
				case 420: routeTouch(13, (screenWidth - 3), 120);
						  break;
				case 430: routeTouch(15, (screenWidth - 3), 150);
						  break;
				case 440: routeTouch(14, (screenWidth - 3), 75);
						  break;
				case 450: routeTouch(13, (screenWidth - 3), 105);
						  break;
				case 460: routeTouch(15, (screenWidth - 3), 180);
						  break;
				case 470: routeTouch(14, (screenWidth - 3), 120);
						  break;
				case 500: routeTouch(15, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(14, (screenWidth - 3), 150);
						  routeTouch(13, (screenWidth - 3), 195);
						  break;
				case 520: routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(15, (screenWidth - 3), 225);
						  break;
				case 550: routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 210);
						  break;
				case 580: routeTouch(15, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 150);
						  break;
				case 600: routeTouch(15, (screenWidth - 3), 75);
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(13, (screenWidth - 3), 225);
						  break;
				case 620: routeTouch(15, (screenWidth - 3), 45);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 225);
						  break;
				case 640: routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(13, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 225);
						  break;
				case 700: routeTouch(14, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 90);
						  break;
				case 720: routeTouch(13, (screenWidth - 3), 75);
						  routeTouch(13, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 165);
						  break;
				case 750: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(15, (screenWidth - 3), 255);
						  break;
				case 800: routeTouch(13, (screenWidth - 3), 135);
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(13, (screenWidth - 3), 225);
						  routeTouch(14, (screenWidth - 3), 255);
						  routeTouch(15, (screenWidth - 3), 75);
						  break;
				case 850: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 165);
						  routeTouch(14, (screenWidth - 3), 210);
						  routeTouch(13, (screenWidth - 3), 255);
						  break;
				case 900: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 135);
						  routeTouch(14, (screenWidth - 3), 165);
						  routeTouch(13, (screenWidth - 3), 195);
						  break;
				case 950: routeTouch(15, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 135);
						  routeTouch(13, (screenWidth - 3), 210);
						  break;
				case 970: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 90);
						  break;
				case 1000: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(13, (screenWidth - 3), 60);
						  break;
				case 1020: routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(14, (screenWidth - 3), 120);
						  break;
				case 1040: routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 150);
						  break;
				// Type 16 enters the default table here for the first time.
				case 1060: routeTouch(16, (screenWidth - 3), 165);
						  routeTouch(16, (screenWidth - 3), 195);
						  break;
				case 1100: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 150);
						  routeTouch(16, (screenWidth - 3), 210);
						  routeTouch(16, (screenWidth - 3), 120);
						  break;
				case 1150: routeTouch(16, (screenWidth - 3), 75);
						  routeTouch(16, (screenWidth - 3), 105);
						  routeTouch(14, (screenWidth - 3), 150);
						  break;
				case 1180: routeTouch(13, (screenWidth - 3), 150);
						  routeTouch(14, (screenWidth - 3), 195);
						  routeTouch(16, (screenWidth - 3), 240);
						  routeTouch(15, (screenWidth - 3), 60);
						  break;
				case 1200: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 195);
						  break;
				case 1220: routeTouch(16, (screenWidth - 3), 30);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(14, (screenWidth - 3), 210);
						  break;
				case 1240: routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(14, (screenWidth - 3), 135);
						  break;
				case 1260: routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 210);
						  break;
				case 1280: routeTouch(16, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 60);
						  break;
				case 1290: routeTouch(16, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 150);
						  break;
				case 1300: routeTouch(16, (screenWidth - 3), 60);
						  routeTouch(16, (screenWidth - 3), 180);
						  routeTouch(13, (screenWidth - 3), 120);
						  break;
				case 1310: routeTouch(14, (screenWidth - 3), 165);
						  routeTouch(14, (screenWidth - 3), 60);
						  break;
				case 1320: routeTouch(15, (screenWidth - 3), 195);
						  routeTouch(15, (screenWidth - 3), 45);
						  break;
				case 1350: routeTouch(16, (screenWidth - 3), 90);
						  routeTouch(13, (screenWidth - 3), 120);
						  routeTouch(14, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 195);
						  routeTouch(13, (screenWidth - 3), 30);
						  break;
				case 1400: routeTouch(14, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 60);
						  routeTouch(15, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(13, (screenWidth - 3), 210);
						  break;
				case 1450: routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(13, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 135);
						  routeTouch(16, (screenWidth - 3), 180);
						  break;
				case 1500: routeTouch(13, (screenWidth - 3), 45);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 135);
						  routeTouch(16, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 225);
						  break;
				// Type 17 begins here, and the next three ticks place it in pairs mirrored about y
				// 105: 60 and 150, 45 and 165, 30 and 180.
				case 1550: routeTouch(17, (screenWidth - 3), 105);
						  break;
				case 1560: routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(17, (screenWidth - 3), 150);
						  break;
				case 1570: routeTouch(17, (screenWidth - 3), 45);
						  routeTouch(17, (screenWidth - 3), 165);
						  break;
				case 1580: routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1640: routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(15, (screenWidth - 3), 210);
						  routeTouch(16, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 60);
						  routeTouch(13, (screenWidth - 3), 90);
						  break;
				case 1700: routeTouch(13, (screenWidth - 3), 30);
						  routeTouch(14, (screenWidth - 3), 75);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 165);
						  break;
				case 1750: routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1800: routeTouch(17, (screenWidth - 3), 30);
						  routeTouch(16, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 150);
						  break;
				case 1820: routeTouch(16, (screenWidth - 3), 90);
						  routeTouch(16, (screenWidth - 3), 120);
						  routeTouch(17, (screenWidth - 3), 195);
						  break;
				case 1840: routeTouch(15, (screenWidth - 3), 150);
						  routeTouch(15, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 45);
						  break;
				case 1860: routeTouch(14, (screenWidth - 3), 210);
						  routeTouch(14, (screenWidth - 3), 240);
						  routeTouch(17, (screenWidth - 3), 60);
						  break;
				case 1880: routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(13, (screenWidth - 3), 90);
						  routeTouch(14, (screenWidth - 3), 180);
						  routeTouch(17, (screenWidth - 3), 150);
						  break;
				case 1930: routeTouch(16, (screenWidth - 3), 60);
						  routeTouch(16, (screenWidth - 3), 210);
						  break;
				case 1950: routeTouch(17, (screenWidth - 3), 75);
						  routeTouch(17, (screenWidth - 3), 195);
						  break;
				case 1970: routeTouch(15, (screenWidth - 3), 90);
						  routeTouch(13, (screenWidth - 3), 180);
						  break;
				case 1990: routeTouch(13, (screenWidth - 3), 60);
						  routeTouch(14, (screenWidth - 3), 90);
						  routeTouch(15, (screenWidth - 3), 120);
						  routeTouch(16, (screenWidth - 3), 150);
						  routeTouch(17, (screenWidth - 3), 180);
						  break;
				case 1995: routeTouch(17, (screenWidth - 3), 120);
						  routeTouch(17, (screenWidth - 3), 135);
						  routeTouch(17, (screenWidth - 3), 150);
						  break;
				// The table ends here too. Since this branch has no bossIndex handling, like stage
				// 2 it ends only through the activeIndex slot.
				case 2100:
						  activateSprites();
						  break;
				default: 
			}
			// Same two ordered end checks as stage 2.
			if (activeIndex != -1) {
				if (sprites[activeIndex].isExploding()) {
					for (int index = 0; index < sprites.length; index++) {
						if (index != activeIndex)
							sprites[index].setExploding(true);
					}
					active = false;
				} else if (sprites[activeIndex].isDead()) {
					finished = true;
				}
			}
		}
		// Runs for every stage, and also while active is false. Each live bullet's update runs
		// first; then getX and getY are read. A bullet is marked dead once it is wholly past the
		// left edge or its x is beyond 240, or likewise past the top or below y 290. Example:
		// width 22 at x -23 gives -1, which is below 0, so it is culled; at x -22 the sum is 0 and
		// it stays.
		for (int index = 0; index < bullets.length; index++) {
			if (!bullets[index].isFree()) {
				bullets[index].update();
				if ((bullets[index].getX() + bullets[index].getWidth() < 0)
						|| (bullets[index].getX() > 240)) 
				{
					bullets[index].setDead(true);
				} else if ((bullets[index].getY() + bullets[index].getHeight() < 0)
						|| (bullets[index].getY() > 290)) 
				{
					bullets[index].setDead(true);
				}
			}
		}
	}
	public int getStage() {
		return stage;
	}

	/**
	 * Changes the branch that update, paint and activateSprites take without calling loadStage, so
	 * images, tick, flags and pools keep their current state.
	 */
	public void setStage(int val) {
		stage = val;
	}

	/**
	 * Draws only the background layers. The clip is left at the last region the stage branch set,
	 * so anything drawn afterwards must set its own clip. stageBgImage and bgImage must already be
	 * loaded.
	 */
	public void paint(Graphics g) {

		int startX = 0;
		int startY = 0;
		int screenWidth = 240;
		int screenHeight = 290;

		// Full-field clip for the backdrop pair. The second copy is placed 240 to the right of the
		// first, so at bgOffset -100 the copies start at -100 and 140.
		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(stageBgImage, 0 + bgOffset, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(stageBgImage, screenWidth + bgOffset, 0, Graphics.LEFT | Graphics.TOP);
		// As in update, any stage other than 2 or 3 uses the default branch.
		switch (stage) {
		default:
			startX = screenWidth;
			startY = 245;
			// The window is 87 by 52 at x 240 minus scroll and y 245, so it slides in from the
			// right as scroll grows; at scroll 93 it spans x 147 to 233. The image is drawn 53
			// above the window, so image rows 53 to 104 show through.
			g.setClip(startX - scroll, startY, 87, 52);
			g.drawImage(bgImage, startX - scroll, startY - 53, Graphics.LEFT | Graphics.TOP);
			// paintStars sets its own full-field clip, so in this branch the clip ends at 0, 0,
			// 240, 290 rather than the panel window.
			paintStars(g);
			break;
		case 2:
			// Stars are drawn first here, so the strip below is painted over them.
			paintStars(g);
			startX = screenWidth;
			startY = 272;
			// Bottom strip: a 24-row window at y 272 showing the top 24 rows of bgImage. It is
			// drawn three times, 240 apart, starting at minus scroll; for example, scroll 121 puts
			// the copies at -121, 119 and 359.
			g.setClip(0, startY, screenWidth, 24);
			g.drawImage(bgImage, 0 - scroll, startY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX - scroll, startY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX + screenWidth - scroll, startY, Graphics.LEFT | Graphics.TOP);
			break;
		case 3:
			startX = screenWidth;
			startY = 272; 
			g.setClip(0, startY, screenWidth, 24);
			g.drawImage(bgImage, 0 - scroll, startY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX - scroll, startY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX + screenWidth - scroll, startY, Graphics.LEFT | Graphics.TOP);
			// Stage 3 adds a top strip. The clip covers rows 0 to 22 and the image is drawn 25
			// above the top, so image rows 25 to 47 show. No stars are drawn in this stage, so
			// starX does not move.
			g.setClip(0, 0, screenWidth, 23);
			g.drawImage(bgImage, 0 - scroll, -25, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX - scroll, -25, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bgImage, startX + screenWidth - scroll, -25, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws each star as a two-pixel white horizontal line, then moves it left, so stars advance
	 * once per paint call rather than per update. Stars 0 to 3 step 1, stars 4 to 7 step 3 and
	 * stars 8 to 11 step 5, giving three speeds. The colour stays white for whatever the caller
	 * draws next.
	 */
	public void paintStars(Graphics g) {
		// Replaces any clip the caller set with the whole field.
		g.setClip(0, 0, 240, 290);
		g.setColor(0xffffff);
		for (int index = 0; index < starX.length; index++) {
			g.drawLine(starX[index], starY[index], starX[index] + 1, starY[index]);
			if (index < 4) {
				starX[index] -= 1;
			} else if (index < 8) {
				starX[index] -= 3;
			} else {
				starX[index] -= 5;
			}
			// The test follows the move, so a star is drawn at its old x before it wraps. Example:
			// star 11 at x 9 goes to 4, then to -1, which becomes 240, and it is drawn there on
			// the next call.
			if (starX[index] < 0) {
				starX[index] = 240;
			}
		}
	}

}
