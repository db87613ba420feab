/*
 * Runs the whole game on one full-screen canvas. A fixed-rate timer task steps a state machine
 * keyed on screenState every TICK_PERIOD ms and then repaints, and paint draws the view for that
 * state, or a full-screen text prompt while pageMode is non-zero. Key callbacks only set flags and
 * indices that the next tick reads. During play, updateGame moves the ship, the eight enemies and
 * the three pickups, and processCollisions applies hits between them. Progress and a top-eight
 * score table go through SaveStore, and prompt confirmations send an SMS from the tick. loadImages
 * must run before resetGame, startTimer or paint, because they use the player, enemies, pickups
 * and stage manager it creates.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements CommandListener only for the two commands on nameForm, which the ending screen hands
 * to the midlet.
 */
public class GameScreen extends Canvas implements CommandListener {
    static final int BAR_WIDTH = 176;
    static final int BAR_HEIGHT = 220;
    static final int BAR_OFFSET = 190;
    /**
     * findHitSprite results are compared with this value to mean that no sprite overlapped the
     * given bounds.
     */
    static final int NO_SELECTION = -1;
    /**
     * Used as both the first delay and the period of scheduleAtFixedRate, so there are about 14
     * ticks per second. A timer of 150 ticks on the menu is therefore about 10.5 s.
     */
    static final int TICK_PERIOD = 70;
    static final int HUD_MARGIN = 8;
    /**
     * The pause menu has three entries, so selection wraps within 0..2 while paused.
     */
    static final int MAX_CHOICE = 3;
    static final int MAX_SLOTS = 8;
    /**
     * drawIcon switches on these values, and a kind with no case there draws nothing inside its
     * clip.
     */
    static final int KIND_0 = 0;
    static final int KIND_1 = 1;
    static final int KIND_2 = 2;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    static final int KIND_7 = 7;
    static final int KIND_8 = 8;
    static final int KIND_9 = 9;
    static final int KIND_10 = 10;
    static final int KIND_11 = 11;
    static final int KIND_12 = 12;
    static final int KIND_13 = 13;
    static final int KIND_14 = 14;
    static final int KIND_15 = 15;
    static final int KIND_16 = 16;
    static final int KIND_17 = 17;
    static final int KIND_18 = 18;
    static final int KIND_19 = 19;
    static final int KIND_20 = 20;
    static final int KIND_21 = 21;
    static final int KIND_22 = 22;
    static final int KIND_23 = 23;
    static final int KIND_24 = 24;
    static final int KIND_25 = 25;
    static final int KIND_26 = 26;
    static final int KIND_27 = 27;
    static final int KIND_28 = 28;
    static final int KIND_29 = 29;
    static final int SEL_0 = 0;
    static final int SEL_1 = 1;
    static final int SEL_2 = 2;
    static final int SEL_3 = 3;
    static final int SEL_4 = 4;
    static final int SEL_5 = 5;
    static final int SEL_6 = 6;
    static final int SEL_7 = 7;
    static final int SEL_8 = 8;

    /**
     * The digit, star and pound values equal the MIDP codes for those keys (0x30..0x39, 42 and
     * 35). The negative values are the raw codes that keyPressed compares for arrows, fire and
     * soft keys.
     */
    static final byte KEY_0 = 0x30;
    static final byte KEY_1 = 0x31;
    static final byte KEY_2 = 0x32;
    static final byte KEY_3 = 0x33;
    static final byte KEY_4 = 0x34;
    static final byte KEY_5 = 0x35;
    static final byte KEY_6 = 0x36;
    static final byte KEY_7 = 0x37;
    static final byte KEY_8 = 0x38;
    static final byte KEY_9 = 0x39;
    static final byte KEY_STAR = 0x2A;
    static final byte KEY_POUND = 0x23;
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_LEFT = -3;
    static final byte KEY_RIGHT = -4;
    static final byte KEY_FIRE = -5;
    static final byte KEY_SOFT_RIGHT = -7;
    static final byte KEY_SOFT_LEFT = -6;

    /**
     * Created by startTimer and stopped by cancelTimers. Both stay null until startTimer runs.
     */
    private Timer tickTimer;
    private TimerTask gameTask;
    private Image logoImage;
    private Image menuImage;
    private Image cursorImage;
    private Image subMenuImage;
    private Image titleImage;
    private Image helpImage;
    private Image aboutImage;
    /**
     * Six 146x30 strips cut from one sheet, one per main menu entry, drawn in order top to bottom.
     */
    private Image[] optionImages;
    private Image saveImage;
    private Image onOffImage;
    private Image onOffMainImage;
    /**
     * A slide-out offset of 0..28 px for each of the six menu entries, advanced by the menu tick
     * and added to each entry's x in paint.
     */
    int[] sliderValues = new int[6];
    /**
     * Selects both the tick branch and the paint branch: 0 logo, 1 main menu, 2 level intro image,
     * 3 play, 4 ending, 5 pause, 6 load, 7 help, 8 score table, 9 about.
     */
    int screenState;
    /**
     * Saved by setScreen and setWaiting. The pause state returns to it when its countdown ends.
     */
    int previousScreen;
    /**
     * A tick counter whose meaning depends on the state. In the pause state, -1 means stay paused
     * until a key resumes the game.
     */
    int timer;
    /**
     * Cursor index, 0..5 on the main menu and 0..2 on the pause menu.
     */
    int selection;
    /**
     * In play it is -1 until the player confirms the stage-end dialog, then takes selectedChoice.
     * A value of 0 makes the stage advance save the game.
     */
    int countdownMode;
    /**
     * Cursor of the stage-end dialog: left or up sets 0, right or down sets 1. Paint moves the
     * cursor 60 px per step.
     */
    int selectedChoice;
    int countdownValue;
    /**
     * Holds the loadGame result in the load state, choosing the text shown and whether the game
     * goes on to the level intro or back to the menu.
     */
    boolean dataLoaded;
    /**
     * Set by setScreen. The next tick runs the new state's one-time setup and clears it, and until
     * then paint returns without drawing.
     */
    boolean screenChanged;
    /**
     * Set when the ending starts and cleared by either form command. While it is set and lives are
     * not zero, the tick forces pageMode 4.
     */
    boolean gameOver;
    private boolean paused;
    /**
     * Direction flags are written together by setInputFlags and read once per tick by updateGame.
     */
    private boolean moveUp;
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean fireHeld;
    /**
     * Used for quit() and for setScreen() when switching between this canvas and nameForm.
     */
    Exodus midlet;
    Ship player;
    StageScreen stageManager;
    /**
     * Eight enemies and three pickups, built once in loadImages and reset in place by resetGame.
     */
    private Enemy[] enemies;
    private Bullet[] pickups;
    /**
     * Parallel top-eight table: playerNames[i] belongs to scores[i], and addScore keeps higher
     * scores at lower indices.
     */
    private String[] playerNames;

    /**
     * Destination and message prefixes for sendSms. Each prompt appends its own fixed suffix
     * before sending.
     */
    public String phoneNumber = "000000000";
    public String lifeCode = "SERVICE_CODE_1";
    public String upgradeCode = "SERVICE_CODE_2";
    public String pointsCode = "SERVICE_CODE_3";

    public int pageMode = 0; //0为游戏页面 1为购买生命提示 3为升级提示 4为积分上传提示
    /**
     * The constructor sets this to 1, so music starts on.
     */
    int musicOnType = 0; //音乐状态 0关 1开
    /**
     * Set while the star or pound key is held and cleared on release. The tick polls them only
     * while a pageMode prompt is showing.
     */
    boolean confirmPressed = false;
    boolean cancelPressed = false;
    /**
     * Counts presses of the 0 key. An odd count while the formation is 3, 4 or 5 opens the
     * pageMode 3 prompt and restarts the count.
     */
    public int zeroKeyCount = 0;
    /**
     * mainMusic is created on the way into the menu and is stopped and dropped when play starts,
     * and gameMusic is created at that point.
     */
    MidiPlayer mainMusic, gameMusic;
    Image titleBackground;

    Image levelImage;
    Image endingImage;
    /**
     * Shared by randomInt and by the shield roll after a confirmed pageMode 3 prompt.
     */
    static Random random = new Random();
    int[] scores;
    /**
     * At most 5 characters, with constraint 0 (any input).
     */
    private TextField nameField;
    /**
     * Command types 4 and 3 are the MIDP OK and CANCEL types, with priorities 1 and 2.
     */
    private Command okCommand;
    private Command cancelCommand;
    private Form nameForm;

    public GameScreen() {
        // Full-screen mode lets the fixed 240x320 drawing in paint cover the display without a
        // title or command bar.
        setFullScreenMode(true);
        tickTimer = null;
        gameTask = null;
        logoImage = null;
        endingImage = null;
        menuImage = null;
        cursorImage = null;
        subMenuImage = null;
        titleImage = null;
        titleBackground = null;
        aboutImage = null;
        helpImage = null;
        optionImages = null;
        musicOnType = 1;
        screenState = 0;
        previousScreen = 0;
        timer = 20;
        selection = 0;
        countdownMode = 0;
        selectedChoice = 0;
        countdownValue = 0;
        dataLoaded = false;
        screenChanged = true;
        gameOver = false;
        paused = false;
        moveUp = false;
        moveDown = false;
        moveLeft = false;
        moveRight = false;
        fireHeld = false;
        midlet = null;
        player = null;
        stageManager = null;
        enemies = null;
        pickups = null;
        playerNames = new String[8];
        scores = new int[8];
        nameField = new TextField("Name", null, 5, 0);
        okCommand = new Command("OK", 4, 1);
        cancelCommand = new Command("Cancel", 3, 2);
        // The ending shows this form; the field can belong to one form only, so it is made once.
        nameForm = new Form("Name");
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(cancelCommand);
        nameForm.setCommandListener(this);
    }

    /**
     * Keeps the midlet, loads every image and builds the game objects. All images share one try
     * block, so a failure skips the images after it while the objects below are still created.
     */
    public void loadImages(Exodus midlet) {
        this.midlet = midlet;
        try {
            logoImage = Image.createImage("/logo.png");
            titleBackground = Image.createImage("/title.png");
            menuImage = Image.createImage("/menu&item.png");
            cursorImage = Image.createImage("/cursor.png");
            subMenuImage = Image.createImage("/subMenu.png");
            titleImage = Image.createImage("/title3.png");
            helpImage = Image.createImage("/help.png");
            aboutImage = Image.createImage("/about.png");
            saveImage = Image.createImage("/save.png");
            onOffImage = Image.createImage("/onoff.png");
            onOffMainImage = Image.createImage("/onoffmain.png");
            Image optionsSheet = Image.createImage("/option.png");
            optionImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                // Strip i is the 146x30 region at y = 30 * i of the sheet, so the last entry
                // starts at y 150. Transform 0 means no rotation or mirroring.
                optionImages[i] = Image.createImage(optionsSheet, 0, 30 * i, 146, 30, 0);
            }
            // Drops the sheet reference so only the cut strips stay reachable.
            optionsSheet = null;
        } catch (Exception imageError) {
        }

        player = new Ship(1, 1, 5, 5, -45, 134, 24, 20);
        pickups = new Bullet[3];
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = new Bullet(0, 80, 5, 5, 171, 89, 10, 10);
        }

        // Enemy i gets its own first argument 15 + i and y argument 5 + 45 * i, giving 5, 50, ...
        // 320 across the eight.
        enemies = new Enemy[8];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy(15 + i, 1, 4, 4, 249, 5 + i * 45, 22, 16);
        }

        // The stage manager is given the same enemy and pickup arrays that this class updates and
        // paints.
        stageManager = new StageScreen(1, "", enemies, pickups);
    }

    public void restartGame() {
        resetGame();
    }

    /**
     * Stops the task and then its timer. If startTimer never ran, both fields are null and the
     * exception is swallowed by the catch.
     */
    public void cancelTimers() {
        try {
            gameTask.cancel();
            tickTimer.cancel();
        } catch (Exception timerError) {
        }
    }

    public boolean sendSms(String phone, String message) {
        MessageConnection smsConnection = null;
        boolean sent = true;
        try {
            String address = "sms://" + phone;
            smsConnection = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) smsConnection.newMessage("text");
            sms.setAddress(address);
            sms.setPayloadText(message);
            smsConnection.send(sms);
        } catch (Throwable smsError) {
            sent = false;
        }
        // Close is attempted whether or not sending failed, and a failing close turns even a sent
        // message into false.
        if (smsConnection != null) {
            try {
                smsConnection.close();
                return sent;
            } catch (Exception closeError) {
                return false;
            }
        }
        return false;
    }

    /**
     * Each call makes a new Timer and overwrites both fields, so cancelTimers reaches only the
     * latest one. Every tick handles any pageMode prompt first, then runs the screenState branch,
     * then repaints.
     */
    public void startTimer() {
        tickTimer = new Timer();
        tickTimer.scheduleAtFixedRate(gameTask = new TimerTask() {

            public void run() {
                // While gameOver stays set with lives left, this re-raises the pageMode 4 prompt
                // on every tick.
                if (gameOver && player.getLives() != 0) {
                    pageMode = 4;
                }
                // On confirm, sends the points-code message. Success raises the formation by one
                // at weapon level 3, gives a random shield and pauses. Failure only pauses, and
                // cancel pauses as well.
                if (pageMode == 3) {
                    if (confirmPressed) {
                        boolean sent = sendSms(phoneNumber, new StringBuffer().append(pointsCode).append("goodluck").toString());
                        if (sent) {
                            player.setFormation(1 + player.getFormation(), 3);
                            // nextInt() % 6 lies in -5..5, so the shield becomes 0..5.
                            int shieldTime = Math.abs(random.nextInt() % 6);
                            player.setShieldTime(shieldTime);
                            setWaiting(true);
                            screenState = 5;
                            pageMode = 0;
                            confirmPressed = false;
                        } else {
                            setWaiting(true);
                            screenState = 5;
                            pageMode = 0;
                        }
                    }
                    if (cancelPressed) {
                        setWaiting(true);
                        screenState = 5;
                        pageMode = 0;
                    }
                }
                // Raised during play once lives reach 0. Confirm sends the life-code message, and
                // success adds 1000 lives and pauses. A failed send or cancel calls midlet.quit().
                if (pageMode == 1) {
                    if (confirmPressed) {
                        boolean sent = sendSms(phoneNumber, new StringBuffer().append(lifeCode).append("goodluck").toString());
                        if (sent) {
                            player.setLives(player.getLives() + 1000);
                            // Debug output of the new life count.
                            System.out.println(new StringBuffer().append("432534254325435=").append(player.lives).toString());
                            setWaiting(true);
                            pageMode = 0;
                            screenState = 5;
                            confirmPressed = false;
                        } else {
                            midlet.quit();
                        }
                    }
                    if (cancelPressed) {
                        midlet.quit();
                        cancelPressed = false;
                    }
                }
                // Confirm sends the upgrade-code message with the scores appended. Success sends
                // the game to the level intro state, while failure or cancel quits.
                if (pageMode == 4) {
                    if (confirmPressed) {
                        boolean sent = sendSms(phoneNumber, new StringBuffer().append(upgradeCode).append(scores).append("i0i0").toString());
                        if (sent) {
                            pageMode = 0;
                            screenState = 2;
                            confirmPressed = false;
                        } else {
                            midlet.quit();
                        }
                    }
                    if (cancelPressed) {
                        midlet.quit();
                        cancelPressed = false;
                    }
                }
                // The default branch covers state 0 and also state 9, which has no case here.
                // Either one waits 40 ticks (about 2.8 s) after entry and then goes to the menu.
                switch (screenState) {
                    default:
                        if (screenChanged) {
                            screenChanged = false;
                            countdownMode = 0;
                            selectedChoice = 0;
                            countdownValue = 20;
                            timer = 40;
                        } else if (timer > 0) {
                            timer--;
                        } else {
                            timer = 0;
                            // Menu music is created lazily here and on the key paths, and plays
                            // only when music is on.
                            if (mainMusic == null) {
                                mainMusic = new MidiPlayer("/mainMenu.mid");
                            }
                            if (musicOnType == 1) {
                                mainMusic.play();
                            }
                            setScreen(1);
                        }
                        break;

                    // Each tick slides the selected entry out by 7 px up to 28 and pulls the
                    // others back by 4 px down to 0. Selecting an entry therefore takes 0, 7, 14,
                    // 21, 28 (four ticks), and deselecting it takes seven ticks to return from 28
                    // to 0.
                    case 1:
                        for (int i = 0; i < 6; i++) {
                            if (i == selection) {
                                if (sliderValues[i] < 28) {
                                    sliderValues[i] += 7;
                                    if (sliderValues[i] > 28) {
                                        sliderValues[i] = 28;
                                    }
                                }
                            } else if (sliderValues[i] > 0) {
                                sliderValues[i] -= 4;
                                if (sliderValues[i] < 0) {
                                    sliderValues[i] = 0;
                                }
                            }
                        }
                        // The menu gives up after 150 idle ticks and returns to the logo. Up and
                        // down keys restart this count at 120.
                        if (screenChanged) {
                            screenChanged = false;
                            dataLoaded = false;
                            countdownMode = 0;
                            selectedChoice = 0;
                            countdownValue = 10;
                            selection = 0;
                            timer = 150;
                        } else if (timer > 0) {
                            timer--;
                        } else {
                            timer = 0;
                            setScreen(0);
                        }
                        break;
                    // The level intro loads its image once on entry and then waits for fire. A
                    // stage outside 1..3 leaves levelImage as it was.
                    case 2:
                        if (screenChanged) {
                            screenChanged = false;
                            dataLoaded = false;
                            countdownMode = 5;
                            countdownValue = 85;
                            selection = 0;
                            try {
                                switch (stageManager.getStage()) {
                                    default:
                                        break;
                                    case 1:
                                        // levelImage is nulled when fire leaves this screen, so
                                        // each later intro loads the picture for its own stage.
                                        if (levelImage == null) {
                                            levelImage = Image.createImage("/level1.png");
                                        }
                                        break;
                                    case 2:
                                        if (levelImage == null) {
                                            levelImage = Image.createImage("/level2.png");
                                        }
                                        break;
                                    case 3:
                                        if (levelImage == null) {
                                            levelImage = Image.createImage("/level3.png");
                                        }
                                        break;
                                }
                            } catch (Exception loadError) {
                            }
                        }
                        break;
                    // Play setup loads the current stage, restarts the player and waits 10 ticks
                    // before updates begin. When the stage finishes with timer at 0, timer becomes
                    // 80, and the next branch then holds without counting down until a choice is
                    // made.
                    case 3:
                        if (screenChanged) {
                            screenChanged = false;
                            dataLoaded = false;
                            countdownMode = -1;
                            selectedChoice = 0;
                            countdownValue = 0;
                            timer = 10;
                            selection = 0;
                            stageManager.loadStage(stageManager.getStage());
                            player.restart();
                        } else if (stageManager.isFinished() && timer <= 0) {
                            timer = 80;
                        } else if (stageManager.isFinished() && timer > 5) {
                            // After the third stage, a finished stage goes straight to the ending.
                            // Otherwise the stage advances only once fire has copied
                            // selectedChoice into countdownMode, and choice 0 saves first.
                            // Example: finishing stage 2 and confirming choice 0 saves with stage
                            // 3 recorded and shows the stage 3 intro.
                            if (stageManager.getStage() + 1 > 3) {
                                setScreen(4);
                            } else if (countdownMode != -1) {
                                stageManager.setStage(1 + stageManager.getStage());
                                if (countdownMode == 0) {
                                    saveGame();
                                }
                                setScreen(2);
                            }
                        } else if (timer > 0) {
                            timer--;
                        } else {
                            // With no lives left, the game stops updating and the pageMode 1
                            // prompt is raised, again on every tick.
                            if (player.getLives() <= 0) {
                                pageMode = 1;
                                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                            } else {
                                updateGame();
                            }
                        }
                        break;
                    // On entry to the ending, gameOver is set and 1000 points are added per
                    // remaining life (3 lives give 3000). The game-over or ending picture is
                    // picked by lives, and nameForm is handed to the midlet.
                    case 4:
                        if (screenChanged) {
                            screenChanged = false;
                            gameOver = true;
                            dataLoaded = false;
                            countdownMode = 180;
                            timer = 320;
                            player.addScore(1000 * player.getLives());
                            try {
                                if (player.getLives() <= 0) {
                                    endingImage = Image.createImage("/gameover.png");
                                } else {
                                    endingImage = Image.createImage("/ending.png");
                                }
                            } catch (Exception loadError) {
                            }
                            midlet.setScreen(nameForm);
                        } else if (!gameOver) {
                            try {
                                if (titleBackground == null) {
                                    titleBackground = Image.createImage("/title.png");
                                }
                            } catch (Exception loadError) {
                            }
                            setScreen(8);
                        } else if (gameOver && dataLoaded) {
                        }
                        break;

                    // With timer -1 the game stays paused. setWaiting(false) sets timer to 0, so
                    // this tick takes it to -1, clamps it to 0 and restores previousScreen.
                    // Because screenChanged is not set, the resumed state skips its setup.
                    case 5:
                        if (timer != -1) {
                            timer--;
                            if (timer <= 0) {
                                timer = 0;
                                screenState = previousScreen;
                            }
                        }
                        break;

                    // On entry, loadGame decides the path. Without data, "no data" shows for 20
                    // ticks and the game returns to the menu. With data, after 5 ticks it switches
                    // from menu music to game music and opens the level intro for the loaded
                    // stage.
                    case 6:
                        if (screenChanged) {
                            screenChanged = false;
                            dataLoaded = loadGame();
                            if (!dataLoaded) {
                                timer = 20;
                            } else {
                                timer = 5;
                            }
                        } else {
                            timer--;
                            if (timer <= 0) {
                                if (dataLoaded) {
                                    mainMusic.stop();
                                    mainMusic = null;
                                    System.gc();
                                    if (gameMusic == null) {
                                        gameMusic = new MidiPlayer("/bg0.mid");
                                    }
                                    if (musicOnType == 1) {
                                        gameMusic.play();
                                    }
                                    setScreen(2);
                                } else {
                                    setScreen(1);
                                }
                            }
                        }
                        break;

                    // The help state only clears its entry flag, and any key returns to the menu.
                    case 7:
                        if (screenChanged) {
                            screenChanged = false;
                            timer = 0;
                        }
                        break;

                    // The score table is read from storage once on entry. Paint then uses the
                    // arrays as loaded.
                    case 8:
                        if (screenChanged) {
                            screenChanged = false;
                            loadScores();
                        }
                        break;
                }
                repaint();
            }
        },
                TICK_PERIOD,
                TICK_PERIOD);
    }

    /**
     * Returns to the logo state with all input flags, stage, player, enemies and pickups reset.
     * pageMode, music objects and the score table are left as they are. setWaiting(false) zeroes
     * timer, and the logo setup on the next tick sets its own 40.
     */
    public void resetGame() {
        screenState = 0;
        previousScreen = 0;
        timer = 50;
        screenChanged = true;
        dataLoaded = false;
        gameOver = false;
        countdownMode = 0;
        selectedChoice = 0;
        selection = 0;
        moveUp = false;
        moveDown = false;
        moveLeft = false;
        moveRight = false;
        fireHeld = false;
        stageManager.reset();
        player.reset();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].reset();
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].reset();
        }
        setWaiting(false);
    }

    /**
     * Pausing is represented only by screenState 5.
     */
    public boolean isWaiting() {
        return screenState == 5;
    }

    /**
     * Entering the pause saves the current state once, so a repeated call while paused cannot
     * overwrite previousScreen with 5. Leaving only zeroes timer, and the state 5 tick performs
     * the actual return on the next tick.
     */
    public void setWaiting(boolean waiting) {
        if (waiting && !isWaiting()) {
            timer = -1;
            previousScreen = screenState;
            screenState = 5;
            selection = 0;
        } else if (!waiting) {
            setCountdown(0);
        }
    }

    public void setCountdown(int value) {
        // Negative values are made positive, so -7 gives 7. Integer.MIN_VALUE stays negative
        // because Math.abs overflows.
        timer = Math.abs(value);
    }

    public void setScreen(int screen) {
        // previousScreen must be taken before screenState is overwritten. screenChanged makes the
        // next tick run the new state's setup.
        previousScreen = screenState;
        screenState = screen;
        screenChanged = true;
    }

    public int getPreviousScreen() {
        return previousScreen;
    }

    /**
     * Applies the held direction flags, resolves collisions before the player's own update, then
     * steers each enemy and the stage toward the player's centre. Example: x 10 and width 24 give
     * a centre x of 22.
     */
    public void updateGame() {
        int playerX;
        int playerY;
        if (moveUp) {
            player.moveUp();
        }
        if (moveDown) {
            player.moveDown();
        }
        if (moveLeft) {
            player.moveLeft();
        }
        if (moveRight) {
            player.moveRight();
        }
        if (fireHeld) {
            player.fire();
        }
        processCollisions();
        player.update();
        playerX = player.getX() + player.getWidth() / 2;
        playerY = player.getY() + player.getHeight() / 2;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].follow(playerX, playerY);
        }
        stageManager.update(playerX, playerY);
    }

    /**
     * Three passes in order: player shots against live enemies, pickups against the player, then
     * enemy bodies and enemy shots against the player. The last pass runs only while the player is
     * not already hit.
     */
    public void processCollisions() {
        int hitRef = NO_SELECTION;
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isDead() && !enemies[i].isExploding()) {
                hitRef = player.findHitSprite(enemies[i].getBounds());
                if (hitRef != NO_SELECTION) {
                    // Shots of type other than 6 are removed on any hit. A type 6 shot passes
                    // through unless the enemy has more than 8 hp, in which case it is removed and
                    // deals 8 extra. Every hitting shot then deals getSpriteX(hitRef) as damage,
                    // and a result of 0 or below scores the enemy's points and starts its
                    // explosion.
                    if (player.getSpriteType(hitRef) != 6) {
                        player.removeSprite(hitRef);
                    } else if (enemies[i].getHp() > 8) {
                        player.removeSprite(hitRef);
                        enemies[i].takeDamage(8);
                    }
                    if (enemies[i].takeDamage(player.getSpriteX(hitRef)) <= 0) {
                        player.addScore(enemies[i].getPoints());
                        enemies[i].setExploding(true);
                    }
                }
            }
        }

        for (int i = 0; i < pickups.length; i++) {
            if (!pickups[i].isFree()) {
                if (pickups[i].getBounds().intersects(player.getBounds())) {
                    // Kind 0 is an obstacle. Touching it downs the player (its explosion starts), it
                    // is never freed, and player shots that hit it are removed.
                    if (pickups[i].getKind() == 0) {
                        if (!player.isHit()) {
                            player.setExploding(true);
                        }
                    } else if (pickups[i].getKind() == 8) {
                        player.setSpeed(2 + player.baseSpeed);
                        pickups[i].setDead(true);
                    } else if (pickups[i].getKind() == 9) {
                        player.setLives(1 + player.getLives());
                        pickups[i].setDead(true);
                    } else if (pickups[i].getKind() == 7) {
                        player.setShieldTime(player.getShieldTime() + 3);
                        pickups[i].setDead(true);
                    } else {
                        // Any other kind is a weapon formation. Picking the formation already held
                        // raises its level by one, while a different one starts at level 0.
                        // Example: formation 4 at level 1 plus a kind 4 pickup gives level 2, and
                        // a kind 5 pickup gives formation 5 at level 0.
                        int weaponLevel = player.getWeaponLevel();
                        if (player.getFormation() == pickups[i].getKind()) {
                            weaponLevel++;
                        } else {
                            weaponLevel = 0;
                        }
                        player.setFormation(pickups[i].getKind(), weaponLevel);
                        pickups[i].setDead(true);
                    }
                } else if (pickups[i].getKind() == 0) {
                    hitRef = player.findHitSprite(pickups[i].getBounds());
                    if (hitRef != NO_SELECTION) {
                        player.removeSprite(hitRef);
                    }
                }
            }
        }
        // Body contact with a shield hits the enemy for the whole shield value and then empties
        // the shield. Example: shield 5 deals 5 damage and leaves 0. Without a shield, contact
        // starts the player's explosion.
        if (!player.isHit()) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].isDead() && enemies[i].getBounds().intersects(player.getBounds())) {
                    if (player.getShieldTime() > 0) {
                        if (enemies[i].takeDamage(player.getShieldTime()) <= 0) {
                            player.addScore(enemies[i].getPoints());
                            enemies[i].setExploding(true);
                        }
                        player.setShieldTime(0);
                    } else {
                        player.setExploding(true);
                    }
                    // Stops scanning further enemies once player.isDead() is true.
                    if (player.isDead()) {
                        break;
                    }
                }
                // Enemy shots are tested against the player for each enemy, whether or not that
                // enemy itself is dead.
                hitRef = enemies[i].findHitSprite(player.getBounds());
                if (hitRef != NO_SELECTION) {
                    if (player.getShieldTime() > 0) {
                        // An enemy shot drains the shield by its getSpriteX value first. Only
                        // without a shield does the player take that damage, and the player is
                        // downed when it reaches 0 or below. The shot is removed either way.
                        player.setShieldTime(player.getShieldTime() - enemies[i].getSpriteX(hitRef));
                    } else if (player.takeDamage(enemies[i].getSpriteX(hitRef)) <= 0) {
                        player.setExploding(true);
                    }
                    enemies[i].removeSprite(hitRef);
                    if (player.isDead()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Coming back to the canvas during play opens the pause menu, and the menu music resumes if it
     * exists and music is on.
     */
    protected void showNotify() {
        if (screenState == 3) {
            setWaiting(true);
        }
        if (mainMusic != null && musicOnType == 1) {
            mainMusic.play();
        }
    }

    /**
     * Only the menu music is paused here, while game music keeps its current state.
     */
    protected void hideNotify() {
        if (mainMusic != null && musicOnType == 1) {
            mainMusic.pause();
        }
    }

    /**
     * nextInt() % maxValue lies in -(maxValue - 1)..maxValue - 1, and negating the negatives gives
     * 0..maxValue - 1. Example: 252 gives 0..251. A maxValue of 0 throws ArithmeticException.
     */
    public static int randomInt(int maxValue) {
        int value = random.nextInt() % maxValue;
        return value >= 0 ? value : -value;
    }

    /**
     * OK records the typed name with the current score when the score is not negative. Both
     * commands return to the canvas and clear gameOver, which lets the ending tick move on to the
     * score table.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (player.getScore() >= 0) {
                addScore(nameField.getString(), player.getScore());
                midlet.setScreen(this);

                if (gameOver) {
                    gameOver = false;
                }
            }
        } else if (command == cancelCommand) {
            midlet.setScreen(this);
            if (gameOver) {
                gameOver = false;
            }
        }
    }

    /**
     * Star and pound set their flags before any state check so that prompts can poll them. On the
     * help or about screen, any key returns to the menu. Otherwise the key and screenState
     * together choose the action.
     */
    protected void keyPressed(int key) {
        if (key == 42) {
            confirmPressed = true;
        }
        if (key == 35) {
            cancelPressed = true;
        }
        if (screenState == 7 || screenState == 9) {
            setScreen(1);
        } else {
            switch (key) {
                default:
                    break;
                case KEY_5:
                case KEY_FIRE:
                case KEY_SOFT_LEFT:
                    // Fire on the logo goes to the menu. On the menu, entry 0 starts a new game
                    // with game music, 1 loads, 2 shows help, 3 shows about, 4 toggles music and 5
                    // quits.
                    if (screenState == 0) {
                        if (mainMusic == null) {
                            mainMusic = new MidiPlayer("/mainMenu.mid");
                        }
                        if (musicOnType == 1) {
                            mainMusic.play();
                        }
                        setScreen(1);
                    } else if (screenState == 1) {
                        switch (selection) {
                            case 0:
                                mainMusic.stop();
                                mainMusic = null;
                                System.gc();
                                if (gameMusic == null) {
                                    gameMusic = new MidiPlayer("/bg0.mid");
                                }
                                if (musicOnType == 1) {
                                    gameMusic.play();
                                }
                                setScreen(2);
                                break;
                            case 1:
                                setScreen(6);
                                break;
                            case 2:
                                setScreen(7);
                                break;
                            case 3:
                                setScreen(9);
                                break;
                            case 4:
                                if (musicOnType == 0) {
                                    mainMusic.play();
                                    musicOnType = 1;
                                } else {
                                    mainMusic.pause();
                                    musicOnType = 0;
                                }
                                break;
                            case 5:
                                midlet.quit();
                                break;
                            default:
                                break;
                        }
                    } else if (screenState == 2) {
                        levelImage = null;
                        System.gc();
                        setScreen(3);
                    } else if (screenState == 3) {
                        // While the stage-end dialog is up, fire confirms the cursor choice. At
                        // any other time in play it pauses.
                        if (stageManager.isFinished() && timer > 5) {
                            countdownMode = selectedChoice;
                        } else {
                            setWaiting(true);
                        }
                    } else if (screenState == 5) {
                        // Pause entries 0 to 2 are resume, music toggle, and back to the logo
                        // screen. Soft right on entries 1 and 2 instead resets the game or quits.
                        if (selection == 0) {
                            setWaiting(false);
                        } else if (selection == 1) {
                            if (musicOnType == 0) {
                                gameMusic.play();
                                musicOnType = 1;
                            } else {
                                gameMusic.pause();
                                musicOnType = 0;
                            }
                        } else {
                            gameMusic.stop();
                            gameMusic = null;
                            resetGame();
                        }
                    } else if (screenState == 4) {
                        gameMusic.stop();
                        gameMusic = null;
                        resetGame();
                    } else if (screenState == 8) {
                        setScreen(1);
                        resetGame();
                    }
                    break;
                // On the menu 1 and 3 pick stage 1 or stage 3 and respawn the enemies at x 249
                // with a random y of 20..271. On every screen these keys, together with 7 and 9,
                // set a diagonal move: 1 up-left, 3 up-right, 7 down-left, 9 down-right.
                case KEY_1:
                    if (screenState == 1) {
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].spawnGroup(13 + i, 249, 20 + randomInt(252));
                        }
                        stageManager.setStage(1);
                    }
                    setInputFlags(true, false, true, false, false);
                    break;
                case KEY_3:
                    if (screenState == 1) {
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].spawnGroup(16 + i, 249, 20 + randomInt(252));
                        }
                        stageManager.setStage(3);
                    }
                    setInputFlags(true, false, false, true, false);
                    break;
                case KEY_7:
                    setInputFlags(false, true, true, false, false);
                    break;
                case KEY_9:
                    setInputFlags(false, true, false, true, false);
                    break;
                case KEY_SOFT_RIGHT:
                    // Soft right quits from the menu and pauses during play unless the stage is
                    // finished. In the ending it stops game music and resets. On the score table
                    // and every other state it resets.
                    if (screenState == 1) {
                        midlet.quit();
                    } else if (screenState == 3) {
                        if (!stageManager.isFinished()) {
                            setWaiting(true);
                        }
                    } else if (screenState == 5) {
                        if (selection == 0) {
                            setWaiting(false);
                        } else if (selection == 1) {
                            resetGame();
                        } else {
                            midlet.quit();
                        }
                    } else if (screenState == 4) {
                        gameMusic.stop();
                        gameMusic = null;
                        resetGame();
                    } else if (screenState == 8) {
                        setScreen(1);
                        resetGame();
                    } else {
                        resetGame();
                    }
                    break;
                case KEY_8:
                case KEY_DOWN:

                    // The menu selection wraps from 5 to 0, and the idle timer restarts at 120
                    // ticks.
                    if (screenState == 1) {
                        selection++;
                        if (selection > 5) {
                            selection = 0;
                        }
                        timer = 120;
                    } else if (screenState == 0) {
                        if (mainMusic == null) {
                            mainMusic = new MidiPlayer("/mainMenu.mid");
                        }
                        if (musicOnType == 1) {
                            mainMusic.play();
                        }
                        setScreen(1);
                    } else if (screenState == 3) {
                        // In play, down picks the second dialog choice if the dialog is up and
                        // otherwise moves down. It is ignored on the pause menu after a stage has
                        // finished.
                        if (stageManager.isFinished() && timer > 5) {
                            selectedChoice = 1;
                        } else {
                            setInputFlags(false, true, false, false, false);
                        }
                    } else if (screenState == 5 && !stageManager.isFinished()) {
                        selection++;
                        // The pause menu has MAX_CHOICE entries, so the index wraps within them.
                        if (selection > MAX_CHOICE - 1) {
                            selection = 0;
                        }
                    }
                    break;
                case KEY_UP:
                case KEY_2:
                    if (screenState == 1) {
                        selection--;
                        if (selection < 0) {
                            selection = 5;
                        }
                        timer = 120;
                    } else if (screenState == 0) {
                        if (mainMusic == null) {
                            mainMusic = new MidiPlayer("/mainMenu.mid");
                            if (musicOnType == 1) {
                                mainMusic.play();
                            }
                        }
                        setScreen(1);
                    } else if (screenState == 3) {
                        if (stageManager.isFinished() && timer > 5) {
                            selectedChoice = 0;
                        } else {
                            setInputFlags(true, false, false, false, false);
                        }
                    } else if (screenState == 5 && !stageManager.isFinished()) {
                        selection--;
                        if (selection < 0) {
                            selection = MAX_CHOICE - 1;
                        }
                    }
                    break;
                case KEY_6:
                case KEY_RIGHT:
                    if (screenState == 3) {
                        // Right and left act only during play, either choosing on the stage-end
                        // dialog or moving sideways.
                        if (stageManager.isFinished() && timer > 5) {
                            selectedChoice = 1;
                        } else {
                            setInputFlags(false, false, false, true, false);
                        }
                    }
                    break;
                case KEY_4:
                case KEY_LEFT:
                    if (screenState == 3) {
                        if (stageManager.isFinished() && timer > 5) {
                            selectedChoice = 0;
                        } else {
                            setInputFlags(false, false, true, false, false);
                        }
                    }
                    break;
                case 48:
                    // Example: with formation 4, the first 0 press makes the count 1 and opens the
                    // prompt. With formation 2 or 6 the count only grows.
                    zeroKeyCount++;
                    if (player.getFormation() <= 2 || zeroKeyCount % 2 != 1 || player.getFormation() >= 6) {
                        //非升级状态
                    } else {
                        //升级提示状态
                        pageMode = 3;
                        zeroKeyCount = 0;
                    }
                    // Debug output of the formation on every 0 press.
                    System.out.println("743973954395473937933475934753498=" + player.getFormation());
                    break;
            }
        }
    }

    /**
     * During play, releasing any key clears all five input flags, so letting go of one of two held
     * directions stops both.
     */
    protected void keyReleased(int key) {
        if (key == 42) {
            confirmPressed = false;
        }
        if (key == 35) {
            cancelPressed = false;
        }
        if (screenState == 3) {
            setInputFlags(false, false, false, false, false);
        }
    }

    protected void keyRepeated(int key) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * All five flags are replaced together, so a new direction key cancels the one before.
     */
    public void setInputFlags(boolean up, boolean down, boolean left, boolean right, boolean fire) {
        moveUp = up;
        moveDown = down;
        moveLeft = left;
        moveRight = right;
        fireHeld = fire;
    }

    public void paint(Graphics graph) {
        switch (pageMode) {
            default:
                break;
            case 1:
                graph.setColor(0xFFFFFF);
                graph.fillRect(0, 0, 240, 320);
                graph.setColor(0x000000);
                graph.drawString("购买生命请发短信", 0, 90, 0);
                graph.drawString("资费：1元，?确认？", 0, 120, 0);
                graph.drawString("*键确认，#键取消", 0, 150, 0);
                break;

            case 3:
                graph.setColor(0xFFFFFF);
                graph.fillRect(0, 0, 240, 320);
                graph.setColor(0x000000);
                graph.drawString("更新你的武器和护甲去", 0, 90, 0);
                graph.drawString("战胜邪恶的入侵者吧！", 0, 120, 0);
                graph.drawString("资费：1元，?确认？", 0, 150, 0);
                graph.drawString("*键确认，#键取消", 0, 180, 0);
                break;
            case 4:
                graph.setColor(0xFFFFFF);
                graph.fillRect(0, 0, 240, 320);
                graph.setColor(0x000000);
                graph.drawString("积分上传请发短信", 0, 90, 0);
                graph.drawString("资费：1元，?确认？", 0, 120, 0);
                graph.drawString("*键确认，#键取消", 0, 150, 0);
                break;

            case 0:
                int i = 0;
                int x = 0;
                int y = 0;
                String text = "";
                switch (screenState) {
                    case 1:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0xA6CAF0);
                            graph.fillRect(0, 0, 240, 320);
                            graph.drawImage(titleBackground, 0, 0, 0);
                            graph.drawImage(titleImage, 7, 10, 0);
                            for (i = 0; i < 6; i++) {
                                // Entries sit 30 px apart from y 89 and slide from x -45 to -17 as
                                // their offset grows to 28.
                                graph.drawImage(optionImages[i], -45 + sliderValues[i], 89 + 30 * i, 0);
                            }
                            // The music indicator is clipped to 16x16 beside entry 4 and moves
                            // with its slide. The image is shifted -16 + 16 * musicOnType, so off
                            // shows image x 16..31 and on shows x 0..15.
                            graph.setClip(71 + sliderValues[4], 219, 16, 16);
                            graph.drawImage(onOffMainImage, 71 + sliderValues[4] - 16 + 16 * musicOnType, 219, 0);
                            break;
                        }
                    case 2:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            graph.drawImage(levelImage, 0, 0, 0);
                            break;
                        }
                    case 3:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            stageManager.paint(graph);
                            player.paint(graph);
                            for (i = 0; i < pickups.length; i++) {
                                if (!pickups[i].isFree()) {
                                    x = pickups[i].getX();
                                    y = pickups[i].getY();
                                    drawIcon(graph, pickups[i].getKind(), x, y, pickups[i].getWidth(), pickups[i].getHeight());
                                }
                            }
                            for (i = 0; i < enemies.length; i++) {
                                enemies[i].paint(graph);
                            }
                            // The HUD strip starts at y 296, and menuImage is drawn 18 px higher
                            // so its rows from 18 down fill the strip.
                            y = 296;
                            graph.setClip(0, y, 240, 42);
                            graph.drawImage(menuImage, 0, y - 18, Graphics.LEFT | Graphics.TOP);
                            x = 50;
                            y = 308;
                            final int barWidth = 8;
                            graph.setColor(0xFF0000);
                            // The red bar is 8 px per hp point, so 3 gives 24 px. The blue bar
                            // below it is 4 px per shield unit.
                            graph.fillRect(x, y, barWidth * player.getHp(), 4);
                            if (player.getShieldTime() > 0) {
                                final int shieldPixelWidth = 4;
                                graph.setColor(0x0000FF);
                                graph.fillRect(x, y + 12, shieldPixelWidth * player.getShieldTime(), 4);
                            }
                            graph.setColor(0x000080);
                            text = String.valueOf(player.getScore());
                            graph.drawString(text, 182, 302, Graphics.LEFT | Graphics.TOP);
                            text = String.valueOf(player.getLives());
                            graph.drawString(text, 169, 317, Graphics.LEFT | Graphics.TOP);
                            // The formation icon is 12x14 at (89, 309) with its weapon level 16 px
                            // to the right. drawIcon leaves the clip on the icon, so it is widened
                            // again before the number is drawn.
                            if (player.getFormation() != 3) {
                                x = 89;
                                y = 309;
                                drawIcon(graph, player.getFormation(), x, y, 12, 14);
                                graph.setClip(0, 0, 240, 320);
                                graph.setColor(0xFF0000);
                                graph.drawString(String.valueOf(player.getWeaponLevel()), x + 16, y + 1, Graphics.LEFT | Graphics.TOP);
                            }
                            // The save dialog appears only after a finished stage has set timer to
                            // 80 and a next stage exists. The cursor sits 25 px in from the
                            // dialog's left plus 60 px per choice, and 102 px below its top.
                            if (!stageManager.isFinished() || timer <= 5 || stageManager.getStage() + 1 > 3) {
                                break;
                            }
                            // The HUD left the clip on its own strip.
                            graph.setClip(0, 0, 240, 320);
                            graph.drawImage(saveImage, (240 - saveImage.getWidth()) / 2, (320 - saveImage.getHeight()) / 2,
                                    0);
                            graph.drawImage(cursorImage, (240 - saveImage.getWidth()) / 2 + 25 + 60 * selectedChoice, (320 - saveImage.getHeight()) / 2 + 102, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                    case 4:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            graph.setColor(0xFFFFFF);
                            // The game-over picture is centred, while the ending picture is drawn
                            // from the top-left corner.
                            if (player.getLives() <= 0) {
                                graph.drawImage(endingImage, (240 - endingImage.getWidth()) / 2, (320 - endingImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                            } else {
                                graph.drawImage(endingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        }
                    case 5:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            // The pause menu is drawn on black, using the current pause selection.
                            drawSubMenu(graph, selection, 40, 80);
                            break;
                        }
                    case 6:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0x0);
                            graph.fillRect(0, 0, 240, 320);
                            // The text depends on whether loadGame found data.
                            if (!dataLoaded) {
                                drawCenteredText(graph, "没有数据", 225);
                            } else {
                                drawCenteredText(graph, "加载中..", 225);
                            }
                            break;
                        }
                    case 7:
                        if (screenChanged) {
                            return;
                        } else {
                            countdownMode = 10;
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            graph.setColor(0xFFFFFF);
                            graph.drawImage(helpImage, 0, 0, 0);
                            break;
                        }
                    case 8:
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            // The table is built from clipped parts of subMenuImage: a 168x60
                            // header, an 84x11 patch taken from image offset (89, 116), eight rows
                            // and a 12 px footer from image row 90. Rows start at y 75 and step 18
                            // px while each is clipped 27 high, so every row's background overlaps
                            // the next by 9 px. After the loop y is 75 + 8 * 18 = 219, where the
                            // footer goes.
                            final int scoreTableX = 48;
                            int scoreTableY = 15;
                            graph.setClip(scoreTableX, scoreTableY, 168, 60);
                            graph.drawImage(subMenuImage, scoreTableX, scoreTableY, Graphics.LEFT | Graphics.TOP);
                            graph.setClip(scoreTableX + 20, scoreTableY + 18, 84, 11);
                            graph.drawImage(subMenuImage, scoreTableX + 20 - 89, scoreTableY + 18 - 116, Graphics.LEFT | Graphics.TOP);
                            scoreTableY += 60;
                            graph.setColor(0x00FF00);
                            for (i = 0; i < 8; i++) {
                                graph.setClip(scoreTableX, scoreTableY, 168, 27);
                                graph.drawImage(subMenuImage, scoreTableX, scoreTableY - 60, Graphics.LEFT | Graphics.TOP);
                                graph.drawString((i + 1) + ".  " + playerNames[i],
                                        scoreTableX + 38, scoreTableY + 8, Graphics.LEFT | Graphics.TOP);
                                graph.drawString(String.valueOf(scores[i]), scoreTableX + 113, scoreTableY + 8, Graphics.LEFT | Graphics.TOP);
                                scoreTableY += 18;
                            }
                            graph.setClip(scoreTableX, scoreTableY, 168, 12);
                            graph.drawImage(subMenuImage, scoreTableX, scoreTableY - 90, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                    case 9:
                        if (screenChanged) {
                            return;
                        } else {
                            countdownMode = 10;
                            graph.setClip(0, 0, 240, 320);
                            graph.setColor(0x000000);
                            graph.fillRect(0, 0, 240, 320);
                            graph.setColor(0xFFFFFF);
                            graph.drawImage(aboutImage, 0, 0, 0);
                            break;
                        }
                    default:
                        // State 0 and any state without its own case show the logo centred on the
                        // light-blue fill.
                        if (screenChanged) {
                            return;
                        } else {
                            graph.setColor(0xA6CAF0);
                            graph.fillRect(0, 0, 240, 320);
                            graph.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                }
                break;
        }
    }

    /**
     * Clips to the icon's box and draws a sheet offset so that the wanted cell lands in the box.
     * Example: kind 8 at x 89 draws menuImage at x 22, showing its columns 67..78 for a 12 px
     * width. Kind 0 is cut from StageScreen.bgImage at (93, 33). The clip is left on the box for
     * the caller to widen.
     */
    public void drawIcon(Graphics graph, int kind, int x, int y, int width, int height) {
        int weaponLevel = player.getWeaponLevel();
        graph.setClip(x, y, width, height);
        switch (kind) {
            default:
                break;
            case KIND_0:
                graph.drawImage(StageScreen.bgImage, x - 93, y - 33, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_4:
                graph.drawImage(menuImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_5:
                graph.drawImage(menuImage, x - 16, y, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_6:
                graph.drawImage(menuImage, x - 30, y, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_7:
                graph.drawImage(menuImage, x - 45, y, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_8:
                graph.drawImage(menuImage, x - 67, y, Graphics.LEFT | Graphics.TOP);
                break;
            case KIND_9:
                graph.drawImage(menuImage, x - 89, y, Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    /**
     * The box is the text width plus 21 and starts 11 px left of where the text alone would be
     * centred. Example: a 60 px text gives x = 90 - 10 - 1 = 79 and a box 81 wide. It is drawn as
     * outer blue 0xFF, inner navy 0x80 and white text.
     */
    public void drawCenteredText(Graphics graph, String text, int y) {
        int textWidth = Font.getDefaultFont().stringWidth(text);
        int padding = 21;
        drawButton(graph, text, (240 - textWidth) / 2 - 20 / 2 - 1, y, textWidth + padding, 0xFF, 0x80, 0xFFFFFF);
    }

    /**
     * The box is 25 px tall with corner arcs of 21 outside and 20 inside and a 3 px border. The
     * text is centred horizontally and placed 8 px below the top.
     */
    public void drawButton(Graphics graph, String text, int x, int y, int width, int color1, int color2, int color3) {
        int buttonHeight = 25;
        int textWidth = Font.getDefaultFont().stringWidth(text);
        int padding = 21;
        drawRoundedBox(graph, x, y, width, buttonHeight, padding, padding - 1, 3, color1, color2);
        graph.setColor(color3);
        graph.drawString(text, x + (width - textWidth) / 2, y + 8, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The inner rectangle is inset on all four sides, so its size is width - 2 * inset by height -
     * 2 * inset. Example: 81x25 with inset 3 gives 75x19.
     */
    public void drawRoundedBox(Graphics graph, int x, int y, int width, int height, int roundFull, int roundInner, int inset,
            int outerColor, int innerColor) {
        graph.setColor(outerColor);
        graph.fillRoundRect(x, y, width, height, roundFull, roundFull);
        graph.setColor(innerColor);
        graph.fillRoundRect(x + inset, y + inset, width - inset - inset, height - inset - inset, roundInner, roundInner);
    }

    public void drawLabel(Graphics graph, String text, int y, int color) {
    }

    /**
     * The panel is centred horizontally with its top at the x argument, and the y argument is not
     * read. The cursor goes to left + 39 and top + 56 + 33 * selection, so entry 2 is at top +
     * 122. The music indicator shows onOffImage x 15..30 when off and 0..15 when on.
     */
    public void drawSubMenu(Graphics graph, int selection, int x, int y) {
        int left = (240 - subMenuImage.getWidth()) / 2;
        int top = x;
        graph.drawImage(subMenuImage, left, top, 0);
        graph.drawImage(cursorImage, left + 39, x + selection * 33 + 56, Graphics.LEFT | Graphics.TOP);
        graph.setClip(left + 117, top + 97, 16, 16);
        graph.drawImage(onOffImage, left + 117 - 15 + 15 * musicOnType, top + 97, 0);
    }

    public void saveGame() {
        // The field order here must match loadGame: stage, lives, hp, shield, speed,
        // formation, weapon level, score.
        int[] saveData = new int[8];
        saveData[0] = stageManager.getStage();
        saveData[1] = player.getLives();
        saveData[2] = player.getHp();
        saveData[3] = player.getShieldTime();
        saveData[4] = player.getSpeed();
        saveData[5] = player.getFormation();
        saveData[6] = player.getWeaponLevel();
        saveData[7] = player.getScore();
        // Written under the same store name that loadGame reads. The stage saved is the one about
        // to start, because the caller advances it first.
        final SaveStore storage = new SaveStore();
        storage.writeInts("ExodusGameData", saveData, 1);
    }

    /**
     * Returns false and changes nothing when the store has no records. Otherwise it restores the
     * eight values in saved order, passing formation and weapon level together because
     * setFormation takes both.
     */
    public boolean loadGame() {
        final SaveStore storage = new SaveStore();
        int recordCount = storage.getRecordSize("ExodusGameData");
        if (recordCount <= 0) {
            return false;
        }
        int[] saveData = storage.readInts("ExodusGameData", 8, 1);
        stageManager.setStage(saveData[0]);
        player.setLives(saveData[1]);
        player.setHp(saveData[2]);
        player.setShieldTime(saveData[3]);
        player.setSpeed(saveData[4]);
        player.setFormation(saveData[5], saveData[6]);
        player.setScore(saveData[7]);
        return true;
    }

    /**
     * Reads names from records 1..8. A row whose name read fails gets the default "GSI" + i and
     * score 1000 + 100 * i, so row 2 becomes "GSI2" with 1200. The score array is then read in one
     * go, and if that fails every row takes the defaults.
     */
    public void loadScores() {
        int i = 0;
        SaveStore storage = new SaveStore();
        for (i = 0; i < 8; i++) {
            try {
                playerNames[i] = storage.readString("Exodus_Name", i + 1).trim();
            } catch (Exception scoreError) {
                playerNames[i] = "GSI" + i;
                scores[i] = 1000 + i * 100;
            }
        }
        try {
            // The scores reference is replaced by the array readInts returns.
            scores = storage.readInts("Exodus_Score", scores.length, 1);
        } catch (Exception scoreError) {
            for (i = 0; i < 8; i++) {
                playerNames[i] = "GSI" + i;
                scores[i] = 1000 + i * 100;
            }
        }
    }

    /**
     * Reloads the table, then inserts at the first row the new score strictly beats, shifting
     * lower rows down one and dropping the last. A tie goes below the existing entry. Example:
     * [900, 800, ...] with 850 puts it at index 1 and moves 800 to index 2. The table is cleared
     * in storage and rewritten even when nothing was inserted.
     */
    public void addScore(String playerName, int score) {
        int i = 0;
        int j = 0;
        SaveStore storage = new SaveStore();
        loadScores();
        boolean inserted = false;
        for (i = 0; i < 8; i++) {
            if (score > scores[i]) {
                for (j = 7; j > i; j--) {
                    playerNames[j] = playerNames[j - 1];
                    scores[j] = scores[j - 1];
                }
                playerNames[i] = playerName;
                scores[i] = score;
                inserted = true;
                break;
            } else if (inserted) {
                break;
            }
        }
        storage.clear("Exodus_Name");
        storage.clear("Exodus_Score");
        for (i = 0; i < 8; i++) {
            // Names are written one per record numbered i + 1, matching how loadScores reads them
            // back.
            storage.writeString("Exodus_Name", playerNames[i].trim(), i + 1);
        }
        storage.writeInts("Exodus_Score", scores, 1);
    }
}
