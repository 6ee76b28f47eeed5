/*
 * Runs a lap race on a full-screen canvas, with one loop thread and the paint calls sharing state.
 * The loop in run works through phases: splash, level load on a LevelLoader thread, countdown,
 * race and finish. During the race it moves the player along trackTiles at a rate set by energy
 * and finishes after the last lap. paint dispatches on state, and paintTrack draws the track rows
 * from far to near, places buoys, items and rivals, tests collisions and ramps, and poses the
 * player from the key fields. Key callbacks only record lastKey, keyCode and keyHeld; while a key
 * is held, run calls handleKey once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * The run loop keeps going only while this field still refers to the thread running it, so
     * storing null or another thread ends the loop after the current frame.
     */
    public Thread thread;
    /**
     * Flipped on every hideNotify. showNotify reads it to decide between opening the pause menu
     * and resuming.
     */
    private boolean paused;
    /**
     * Chooses what paint draws: 0 splash, 1 race with HUD, 3 loading text, 4 countdown, 5 finish.
     * Other values draw nothing.
     */
    public int state;

    public final int width;
    public final int height;
    private final int halfHeight;
    private final int halfWidth;
    /**
     * Top of the track area on screen; run sets it to half the screen height, so the rows fill the
     * lower half.
     */
    private int baseY;
    /**
     * Index into trackTiles of the tile just ahead of the player within the current lap. run keeps
     * it below trackTiles.length by wrapping it at each lap.
     */
    private int position;
    /**
     * Set by paintTrack to the odd slot of the last matched itemPositions pair. The constructor
     * path in run starts it at 1.
     */
    private int trackIndex;
    /**
     * Throttle level clamped to 0..50 by handleKey. It sets the frame delay and how many tiles a
     * frame advances; at 0 the player does not move and cannot steer.
     */
    private int energy;
    /**
     * Chooses the work run does each frame: 0 race frames, 2 splash, 3 load, 4 countdown, 5
     * finish. 1 matches no case, so the loop only idles.
     */
    public int phase;
    /**
     * While true, run skips phase work and scrolling, paint state 1 draws nothing, and keyPressed
     * ignores keys.
     */
    private boolean suspended;
    /**
     * True from keyPressed until keyReleased; it makes run call handleKey each frame and makes
     * paintTrack use lastKey instead of keyCode.
     */
    private boolean keyHeld;
    /**
     * Key from the most recent keyPressed; handleKey and the held-key poses in paintTrack switch
     * on it.
     */
    public int lastKey;
    /**
     * Key from the most recent keyReleased. paintTrack also writes its own values into it: 100
     * poses the rising jump and 200 matches no key, giving the neutral pose.
     */
    public int keyCode;
    /**
     * Set when a ramp is hit. While true, keyPressed is ignored and collision penalties are
     * skipped.
     */
    private boolean jumping;

    /**
     * Tiles per pixel of the progress bar, used to divide lap distance down to bar pixels.
     */
    public int pixelsPerStep;
    /**
     * Sideways step for the first steering frame of a press; run resets it to 7 each scrolling
     * frame and lowers it at higher energy.
     */
    private static int fastStep = 7;
    /**
     * Sideways step for every later steering frame of a held press, reset to 8 and lowered like
     * fastStep.
     */
    private static int slowStep = 8;
    /**
     * Last chosen step, kept so paintTrack can apply one more step of drift after a steering key
     * is released.
     */
    private int speedStep;
    /**
     * True only between the end of the countdown and the finish; it gates movement, the progress
     * bar and the rivals.
     */
    private boolean scrolling;

    /**
     * Two thirds of the screen width; barX centres it, since - binds before >>. A 176 px screen
     * gives width 117 at x 29.
     */
    public final int barWidth;
    private final int barX;
    
    /**
     * One marker colour per rival, indexed like lanePositions.
     */
    private static final int[] barColors = {0xffff00, 0x008000, 0xff00ff, 0x000080};
    /**
     * Each rival's distance in tiles counted across laps, so it compares directly with position +
     * lapIndex × track length.
     */
    private short[] lanePositions;
    /**
     * Tiles each rival gains per drawn frame. paint state 1 re-rolls these from rivalData, and
     * catch-up overrides them with 4.
     */
    private short[] laneSpeeds;
    /**
     * Per rival flag kept between frames, so catch-up lasts from more than 100 tiles behind until
     * within 20.
     */
    private boolean[] rivalCatchingUp;
    public final GMIDlet midlet;

    private int animFrame;
    /**
     * Moved forward by showNotify so the race clock leaves out time spent hidden.
     */
    private long startTime;
    private long endTime;
    public long finalTime;
    /**
     * Last whole second seen by paint state 1, so rival speeds are re-rolled at most once per
     * second value. run starts it at -1 so second 0 also counts.
     */
    private long lastSecond;
    /**
     * Race time already elapsed when the screen was hidden, read back by showNotify.
     */
    private long pauseStart;
    /**
     * Signed horizontal shift of each tile's centre; its length is the lap length in tiles.
     */
    public byte[] trackTiles;
    /**
     * Pairs of ints: even slots hold a tile index and odd slots hold two item types, the low byte
     * for one side and the next byte for the other. The scan in paintTrack stops at an entry past
     * the row, so it needs ascending tile order.
     */
    public int[] itemPositions;
    /**
     * Total tiles advanced, never wrapped by run; the progress bar takes it modulo the lap length.
     */
    public int distance;
    public byte laps;
    public byte lapIndex;
    /**
     * Extra length added to the energy bar during a bonus, 11 while active and 0 otherwise.
     */
    private int bonusBar;
    /**
     * Five bytes per rival, read by paint state 1 to choose speeds; see the roll comment there.
     */
    public byte[] rivalData;
    /**
     * First itemPositions slot the row scan starts from. It moves up as items reach the five
     * nearest rows and returns to 0 when the rows wrap into the next lap.
     */
    public int cursor;
    /**
     * Seconds between rival speed re-rolls; the check uses the seconds within the minute modulo
     * this value.
     */
    public static byte beatInterval = 5;
    /**
     * Sideways shift of the whole track in pixels, clamped to -300..300. Steering changes it, and
     * the player's fixed playerX is tested against the shifted rows.
     */
    private int offset;

    public int playerX;
    public int playerY;
    /**
     * Resting top y of the player sprite, 8 px above the sprite's height from the bottom. Bobbing
     * and jumps move playerY relative to it.
     */
    public static int groundY;
    /**
     * Width of one of the 7 columns in the player sheet, also the player's hit width.
     */
    public int frameWidth;
    public int frameHalfWidth;
    public int frameHalfHeight;

    public int rivalHitWidth;
    public int rivalHeight;
    public int rivalInset;
    public int sprayOffset;
    /**
     * Horizontal centre of the player sprite, where spray is drawn.
     */
    public int playerScreenX;
    /**
     * Height of the background strip; it is drawn so its bottom sits on baseY.
     */
    public int backgroundHeight;

    public Image backgroundImage;
    public Image playerImage;
    /**
     * Per obstacle type, three images from nearest band to farthest, indexed by item type minus 3.
     */
    public Image[][] obstacleFrames;
    public Image rivalImage;
    public Image bonusImage;
    public Image energyBarImage;
    public Image energyFrameImage;
    public Image smallDigitsImage;
    public Image timeDigitsImage;
    public Image introImage;
    public Image sprayImage;
    public Image buoyImage;
    public Image trackImage;
    public Image waterImage;
    public Image jumpImage;

    public final LevelLoader loader;
    /**
     * Set by run phase 3 so the next state 3 paint restarts the typed-text animation from its
     * first character.
     */
    private boolean resetText;
    private Image splashImage;
    public int introFrame;
    private int finishFrame;
    private Image waitImage;
    private long keyPressTime;
    private long keyReleaseTime;
    private long lastBlinkTime;
    private boolean bonusActive;
    private int bonusTimer;
    /**
     * Number of track rows drawn, half of halfHeight. Each row is 2 px tall, so they span
     * halfHeight pixels from baseY.
     */
    private int visibleTiles;
    /**
     * Set by rival or obstacle hit tests during painting and cleared by the penalty check at the
     * end of paintTrack in the same frame.
     */
    private boolean collided;
    private long jumpStartTime;
    private long animTime;
    private long vibrateTime;

    public String levelName;
    /**
     * Characters of the loading text shown in the highlight colour; it grows by one per state 3
     * paint and wraps to 0.
     */
    private int typedChars;
    public int levelIndex;
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq"};
    /**
     * One slot per sound in /snd, each a Player or null if that sound failed to load.
     */
    private Object[] sounds;
    private Player currentPlayer;
    /**
     * Time before which playSound drops requests.
     */
    private long nextSoundTime;

    /**
     * Sizes everything from the canvas and loads the fixed images and sounds. phase 2 makes the
     * first run start with the splash sequence.
     */
    public GameScreen(GMIDlet midlet) {
        this.lanePositions = new short[4];
        // Starting speeds; the first re-roll in a race replaces them.
        this.laneSpeeds = new short[] { 1, 2, 3, 3 };
        this.rivalCatchingUp = new boolean[] { false, false, false, false };
        this.midlet = midlet;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.halfHeight = this.height >> 1;
        this.halfWidth = this.width >> 1;
        this.barWidth = (this.width << 1) / 3;
        this.barX = this.width - this.barWidth >> 1;
        this.loader = new LevelLoader(this);
        this.suspended = false;
        this.jumping = false;
        this.levelName = "";
        this.phase = 2;
        this.setFullScreenMode(true);
        this.paused = false;
        // A failure in any createImage here jumps to the catch, leaving the later images, sizes
        // and sounds unset.
        try {
            this.bonusImage = Image.createImage("/tu");
            this.energyBarImage = Image.createImage("/gr");
            this.energyFrameImage = Image.createImage("/gr_e");
            this.smallDigitsImage = Image.createImage("/s_n");
            this.timeDigitsImage = Image.createImage("/r_dg");
            this.sprayImage = Image.createImage("/gs");
            this.waterImage = Image.createImage("/water2");
            this.playerImage = Image.createImage("/a-def");
            // The player sheet has 7 poses side by side: 0 and 1 lean one way, 2 neutral, 3 and 4
            // lean the other way, 5 airborne, 6 rising.
            this.frameWidth = this.playerImage.getWidth() / 7;
            this.frameHalfWidth = this.frameWidth >> 1;
            this.frameHalfHeight = this.playerImage.getHeight() >> 1;
            this.playerX = (this.width >> 1) - (this.frameWidth >> 1);
            GameScreen.groundY = this.height - this.playerImage.getHeight() - 8;
            this.playerY = GameScreen.groundY;
            this.playerScreenX = this.playerX + this.frameHalfWidth;
            this.sprayOffset = 23;
            this.rivalImage = Image.createImage("/o-def");
            this.rivalHeight = this.rivalImage.getHeight();
            // The rival sheet has 3 frames. The hit box drops a fifth of the frame width,
            // centred by halving the inset: a 60 px sheet gives frame 20, hitWidth 16, inset 2.
            this.rivalInset = (this.rivalHitWidth = this.rivalImage.getWidth() / 3) / 5;
            this.rivalHitWidth -= this.rivalInset;
            this.rivalInset >>= 1;
            this.jumpImage = Image.createImage("/jump");
            this.loadSounds();
        }
        catch (Exception ex) {}
    }

    public final void showNotify() {
        // Makes elapsed time read the same as when hidden: hidden at 40 s elapsed, startTime
        // becomes now minus 40000, so the clock resumes at 40 s.
        this.startTime = System.currentTimeMillis() - this.pauseStart;
        // The splash (0) and loading (3) states resume directly; any other state goes to the pause
        // menu instead of resuming.
        if (this.paused && this.state != 0 && this.state != 3) {
            this.midlet.showPauseMenu();
            return;
        }
        this.suspended = false;
        this.updateBacklight();
        this.paused = false;
    }

    public final void hideNotify() {
        this.suspended = true;
        // Toggles rather than sets, so paused reflects whether hide calls were odd or even since
        // the last reset.
        this.paused = !this.paused;
        this.pauseStart = System.currentTimeMillis() - this.startTime;
    }

    /**
     * Draws one frame of the race view and applies its side effects: animation timers, rival
     * movement, jump motion, release drift, collision penalties and item pickups. It is called
     * from the paint states for race, countdown and finish, so rivals move only while scrolling is
     * true.
     */
    private final void paintTrack(final Graphics graphics) {
        // the background strip repeats every 219 pixels and follows the sideways offset
        int tileX = this.offset;
        // Reduces the offset to within one tile width and draws a second copy beside it. Offset
        // -500 gives tileX -62 with copies at -62 and 157; offset 300 gives 81 and -138.
        if (this.offset <= 0) {
            if (this.offset < -219) {
                tileX -= this.offset / 219 * 219;
            }
            graphics.drawImage(this.backgroundImage, tileX, this.baseY - this.backgroundHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.backgroundImage, 219 + tileX, this.baseY - this.backgroundHeight, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.offset > 0) {
            if (this.offset > 219) {
                tileX -= this.offset / 219 * 219;
            }
            graphics.drawImage(this.backgroundImage, tileX, this.baseY - this.backgroundHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.backgroundImage, tileX - 219, this.baseY - this.backgroundHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Three 44 px columns of the 3-row track sheet, all on the same animation row.
        drawFrame(graphics, this.trackImage, 0, this.baseY, 1, 3, 0, this.animFrame);
        drawFrame(graphics, this.trackImage, 44, this.baseY, 1, 3, 0, this.animFrame);
        drawFrame(graphics, this.trackImage, 88, this.baseY, 1, 3, 0, this.animFrame);
        // The track animation steps every 200 ms whatever the frame rate, cycling rows 0, 1, 2.
        if (System.currentTimeMillis() > this.animTime + 200L) {
            if (++this.animFrame > 2) {
                this.animFrame = 0;
            }
            this.animTime = System.currentTimeMillis();
        }
        int rowY = this.baseY;
        int rowWidth = 34;
        int left = 0;
        int right = 0;
        int rivalX = 0;
        // Row centres by row number, kept so rivals can be placed on their row after this loop.
        final int[] centers = new int[this.visibleTiles + 1];
        final int length = this.trackTiles.length;
        // Player distance across laps, the same scale as lanePositions.
        final int totalPosition = this.position + this.lapIndex * length;
        // Seeded from the clock each frame, used only for the one-pixel buoy jitter.
        final Random random = new Random(System.currentTimeMillis());
        // rows are drawn from the farthest one towards the player, each wider than the last
        for (int i = this.visibleTiles; i > 0; --i) {
            rowWidth += 6;
            // Rows past the lap end read tiles from the next lap's start; the item cursor is reset
            // so the scan finds those early items.
            final int wrapped = this.position + i - length;
            int tileIndex;
            int center;
            if (wrapped >= 0) {
                this.cursor = 0;
                tileIndex = wrapped;
            }
            else {
                tileIndex = this.position + i;
            }
            // Each tile shifts its own row centre, and offset shifts every row together.
            centers[i] = center = this.halfWidth + this.offset + this.trackTiles[tileIndex];
            final int halfRow = rowWidth >> 1;
            left = center - halfRow;
            right = center + halfRow;
            // Buoys mark every fifth tile by absolute index, so they scroll with the track.
            if ((i + this.position) % 5 == 0) {
                // Java's remainder keeps the sign, so the jitter is -1, 0 or 1 px.
                final int itemY = rowY + random.nextInt() % 2;
                final int itemX = left;
                if (i > 0 && i < 20) {
                    // The buoy image holds three sizes side by side: 17, 12 and 7 px wide. Row
                    // bands 1-19, 20-29 and 30+ pick columns 0-16, 17-28 and 29-35 by clipping and
                    // shifting the draw.
                    graphics.setClip(itemX - 17, itemY - 15, 17, 15);
                    graphics.drawImage(this.buoyImage, itemX - 17, itemY - 15, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(itemX + rowWidth, itemY - 15, 17, 15);
                    graphics.drawImage(this.buoyImage, itemX + rowWidth, itemY - 15, Graphics.TOP | Graphics.LEFT);
                }
                else if (i >= 20 && i < 30) {
                    graphics.setClip(itemX - 12, itemY - 10, 12, 10);
                    graphics.drawImage(this.buoyImage, itemX - 17 - 12, itemY - 15, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(itemX + rowWidth, itemY - 10, 12, 10);
                    graphics.drawImage(this.buoyImage, itemX + rowWidth - 17, itemY - 15, Graphics.TOP | Graphics.LEFT);
                }
                else if (i >= 30) {
                    graphics.setClip(itemX - 7, itemY - 6, 7, 6);
                    graphics.drawImage(this.buoyImage, itemX - 17 - 12 - 7, itemY - 15, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(itemX + rowWidth, itemY - 6, 7, 6);
                    graphics.drawImage(this.buoyImage, itemX + rowWidth - 17 - 12, itemY - 15, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Only the first pair whose tile matches this row is drawn, and only pairs from cursor
            // onwards are checked.
            if (this.itemPositions != null) {
                for (int j = this.cursor; j < this.itemPositions.length - 1; j += 2) {
                    if (this.itemPositions[j] == tileIndex) {
                        // Clears the buoy clip before items draw.
                        graphics.setClip(0, 0, this.width, this.height);
                        this.trackIndex = j + 1;
                        // The two item bytes are drawn with opposite side flags; paintItem uses
                        // the flag to choose an x on either side of the row centre.
                        this.paintItem(graphics, this.itemPositions[this.trackIndex] & 0xFF, false, i, center, rowWidth, left, right, rowY);
                        this.paintItem(graphics, (this.itemPositions[this.trackIndex] & 0xFF00) >> 8, true, i, center, rowWidth, left, right, rowY);
                        // Moving the cursor only for the five nearest rows keeps items further
                        // ahead reachable for the rows drawn after this one.
                        if (i <= 5) {
                            this.cursor = j;
                        }
                        break;
                    }
                    if (this.itemPositions[j] > this.position + i) {
                        break;
                    }
                }
            }
            // Rows step 2 px down the screen, ending with the nearest and widest row.
            rowY += 2;
        }
        if (this.scrolling) {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(0);
            // Black outline, then a green bar, then a red 4 px player marker, with rival markers 2
            // px wide on top.
            graphics.fillRect(this.barX - 1, 1, this.barWidth + 2, 4);
            graphics.setColor(65280);
            graphics.fillRect(this.barX, 2, this.barWidth, 2);
            graphics.setColor(16711680);
            // Position within the lap: with a 200 tile lap, distance 450 gives lapCount 2 and
            // lapDistance 50.
            final int lapCount = this.distance / length;
            int lapDistance;
            if (lapCount > 0) {
                lapDistance = this.distance - length * lapCount;
            }
            else {
                lapDistance = this.distance;
            }
            graphics.fillRect(this.barX + lapDistance / this.pixelsPerStep, 0, 4, 6);
            for (int k = 0; k < 4; ++k) {
                graphics.setColor(GameScreen.barColors[k]);
                // rivals too far behind catch up at full speed
                if (totalPosition - this.lanePositions[k] > 100) {
                    this.rivalCatchingUp[k] = true;
                }
                if (this.rivalCatchingUp[k]) {
                    if (totalPosition - this.lanePositions[k] < 20) {
                        this.rivalCatchingUp[k] = false;
                    }
                    // Speed 4 stays in place after catch-up ends, until the next re-roll replaces
                    // it.
                    this.laneSpeeds[k] = 4;
                }
                // Rivals move once per drawn frame, not per tile the player advances.
                int l = this.lanePositions[k] += this.laneSpeeds[k];
                // Caps a rival at the full race length so it stops at the finish.
                if (l > length * this.laps) {
                    l = this.laps * length;
                }
                // Converts to a lap position: with 3 laps of 200, l 450 gives 50, and a finished l
                // of 600 stays at 200, the end of the bar.
                final int lapOffset = l / length;
                if (lapOffset > 0) {
                    if (lapOffset < this.laps) {
                        l -= length * lapOffset;
                    }
                    else {
                        l = length;
                    }
                }
                graphics.fillRect(this.barX + l / this.pixelsPerStep, 0, 2, 6);
                // Draws a rival only if it lies within the visible rows ahead of the player in
                // this lap.
                if (this.position < l && this.position + this.visibleTiles >= l) {
                    final int row = l - this.position;
                    // For a row past the array, rivalX keeps the value from an earlier rival or 0.
                    if (row < centers.length) {
                        rivalX = centers[row];
                    }
                    // Rival depth is measured up from the bottom of the screen, 2 px per row.
                    final int rivalY = this.height - row * 2;
                    if (row > 0 && row < 20) {
                        drawFrame(graphics, this.rivalImage, rivalX, rivalY - this.rivalHeight, 3, 1, 0, 0);
                        // The current colour is still this rival's bar colour, so the dot on its
                        // sprite matches its progress marker.
                        graphics.fillArc(rivalX + 14, rivalY + 7 - this.rivalHeight, 6, 6, 0, 360);
                        rivalX += this.rivalInset;
                        // Hits when either edge of the narrowed rival span lies within the
                        // player's span and the rival's foot reaches the player's mid-height.
                        if (((rivalX + this.rivalHitWidth >= this.playerX && this.playerX + this.frameWidth >= rivalX + this.rivalHitWidth) || (rivalX >= this.playerX && rivalX <= this.playerX + this.frameWidth)) && rivalY - this.frameHalfHeight >= this.playerY) {
                            this.collided = true;
                        }
                    }
                    else if (row >= 20 && row < 30) {
                        drawFrame(graphics, this.rivalImage, rivalX, rivalY - this.rivalHeight, 3, 1, 1, 0);
                    }
                    else if (row >= 30) {
                        drawFrame(graphics, this.rivalImage, rivalX, rivalY - this.rivalHeight, 3, 1, 2, 0);
                    }
                }
            }
        }
        int splashShift = 0;
        int waterFrame = 3;
        int waterFrames = 2;
        int waterX = -39;
        // A jump rises 3 px per frame for one second and then falls 3 px per frame until it
        // reaches groundY. At 60 ms frames the rise is about 50 px.
        if (this.jumping) {
            if (System.currentTimeMillis() < this.jumpStartTime + 1000L) {
                this.playerY -= 3;
                this.keyCode = 100;
            }
            else {
                this.playerY += 3;
                if (this.playerY >= GameScreen.groundY) {
                    this.jumping = false;
                    this.keyCode = 200;
                }
            }
            // Clearing keyHeld while jumping makes the pose come from keyCode, which is 100 during
            // the rise.
            this.keyHeld = false;
        }
        else if (System.currentTimeMillis() <= this.lastBlinkTime + 280L) {
            waterFrame = 1;
            this.playerY = GameScreen.groundY - 3;
        }
        else {
            if (System.currentTimeMillis() > this.lastBlinkTime + 560L) {
                this.lastBlinkTime = System.currentTimeMillis();
            }
            waterFrame = 0;
            this.playerY = GameScreen.groundY;
        }
        // After release, paintTrack uses keyCode; while held, it uses lastKey and the time since
        // the press.
        if (!this.keyHeld) {
            switch (this.keyCode) {
                case -62:
                case KEY_NUM3:
                case KEY_NUM6: {
                    drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 3, 0);
                    // A released steering key keeps the lean pose for 200 ms, then moves the track
                    // one more speedStep and returns to neutral. Clearing keyPressTime makes the
                    // next press start with fastStep.
                    if (System.currentTimeMillis() - this.keyReleaseTime >= 200L) {
                        this.offset -= this.speedStep;
                        if (this.offset < -300) {
                            this.offset = -300;
                        }
                        this.keyPressTime = 0L;
                        this.keyReleaseTime = 0L;
                        this.keyCode = 200;
                    }
                    splashShift = -3;
                    break;
                }
                case -61:
                case KEY_NUM1:
                case KEY_NUM4: {
                    drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 1, 0);
                    if (System.currentTimeMillis() - this.keyReleaseTime >= 200L) {
                        this.offset += this.speedStep;
                        if (this.offset > 300) {
                            this.offset = 300;
                        }
                        this.keyPressTime = 0L;
                        this.keyReleaseTime = 0L;
                        this.keyCode = 200;
                    }
                    splashShift = 3;
                    break;
                }
                case 100: {
                    drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 6, 0);
                    break;
                }
                default: {
                    // Neutral pose on the ground, airborne pose while above groundY.
                    if (this.playerY < GameScreen.groundY) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 5, 0);
                        break;
                    }
                    drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 2, 0);
                    break;
                }
            }
        }
        else {
            switch (this.lastKey) {
                case -62:
                case KEY_NUM6: {
                    // Holding a steering key for 200 ms or more switches to the stronger lean
                    // pose.
                    if (System.currentTimeMillis() - this.keyPressTime >= 200L) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 4, 0);
                    }
                    else {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 3, 0);
                    }
                    splashShift = -3;
                    // Steering uses the 4-column water sheet; these adjustments move the 0/1 bob
                    // frames onto this direction's pair of columns.
                    waterFrames = 4;
                    if (waterFrame == 1) {
                        ++waterFrame;
                    }
                    break;
                }
                case -61:
                case KEY_NUM4: {
                    if (System.currentTimeMillis() - this.keyPressTime >= 200L) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 0, 0);
                    }
                    else {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 1, 0);
                    }
                    splashShift = 3;
                    waterFrames = 4;
                    waterX = 15;
                    if (++waterFrame == 2) {
                        ++waterFrame;
                    }
                    break;
                }
                case -59:
                case KEY_NUM2: {
                    if (this.playerY < GameScreen.groundY) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 5, 0);
                    }
                    else {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 2, 0);
                    }
                    // The spray sprite dips 12 px on every fifth tile.
                    if (this.position % 5 == 0) {
                        graphics.setClip(this.playerScreenX, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX, this.playerY + this.sprayOffset + 12, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else {
                        graphics.setClip(this.playerScreenX, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX, this.playerY + this.sprayOffset, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, this.width, this.height);
                    break;
                }
                case KEY_NUM1: {
                    if (System.currentTimeMillis() - this.keyPressTime >= 200L) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 0, 0);
                    }
                    else {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 1, 0);
                    }
                    if (this.position % 5 == 0) {
                        graphics.setClip(this.playerScreenX + 3, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX + 3, this.playerY + this.sprayOffset + 12, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else {
                        graphics.setClip(this.playerScreenX + 3, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX + 3, this.playerY + this.sprayOffset, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    splashShift = 3;
                    waterFrames = 4;
                    waterX = 15;
                    if (++waterFrame == 2) {
                        ++waterFrame;
                    }
                    graphics.setClip(0, 0, this.width, this.height);
                    break;
                }
                case KEY_NUM3: {
                    if (System.currentTimeMillis() - this.keyPressTime >= 200L) {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 4, 0);
                    }
                    else {
                        drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 3, 0);
                    }
                    if (this.position % 5 == 0) {
                        graphics.setClip(this.playerScreenX - 3, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX - 3, this.playerY + this.sprayOffset + 12, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else {
                        graphics.setClip(this.playerScreenX - 3, this.playerY + this.sprayOffset - 12, 10, 12);
                        graphics.drawImage(this.sprayImage, this.playerScreenX - 3, this.playerY + this.sprayOffset, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    splashShift = -3;
                    waterFrames = 4;
                    if (waterFrame == 1) {
                        ++waterFrame;
                    }
                    graphics.setClip(0, 0, this.width, this.height);
                    break;
                }
                default: {
                    drawFrame(graphics, this.playerImage, this.playerX, this.playerY, 7, 1, 2, 0);
                    break;
                }
            }
        }
        // Water under the player, drawn last so it covers the sprite's base.
        drawFrame(graphics, this.waterImage, this.playerX + waterX, GameScreen.groundY + 9, waterFrames, 1, waterFrame, 0);
        // hit something or left the track at the nearest row
        if (this.collided || this.playerX < left || this.playerX + this.frameWidth > right) {
            this.collided = false;
            // An airborne player takes no penalty, and returning here also skips the bonus overlay
            // this frame.
            if (this.jumping) {
                return;
            }
            if (this.playerY >= GameScreen.groundY - 3) {
                drawFrame(graphics, this.waterImage, this.playerX + 11, GameScreen.groundY + 3, 4, 1, 3, 0);
                drawFrame(graphics, this.waterImage, this.playerX - 35, GameScreen.groundY + 3, 4, 1, 2, 0);
            }
            // Costs 5 energy per frame of contact; a result below zero becomes 5, so energy 3 ends
            // at 5 and the player keeps moving.
            this.energy -= 5;
            if (this.energy < 0) {
                this.energy = 5;
            }
            // Sound and vibration fire at most once a second during a long contact.
            if (System.currentTimeMillis() > this.vibrateTime + 1000L) {
                this.playSound(0);
                this.vibrate();
                this.vibrateTime = System.currentTimeMillis();
            }
        }
        if (this.bonusActive) {
            graphics.drawImage(this.bonusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The spray alternates between two 10 px columns of its sheet as bonusTimer counts
            // down, showing the second column on every fourth frame.
            if (this.bonusTimer % 4 != 0) {
                graphics.setClip(this.playerScreenX + splashShift, this.playerY + this.sprayOffset - 24, 10, 24);
                graphics.drawImage(this.sprayImage, this.playerScreenX + splashShift - 10, this.playerY + this.sprayOffset, Graphics.BOTTOM | Graphics.LEFT);
            }
            else {
                graphics.setClip(this.playerScreenX + splashShift, this.playerY + this.sprayOffset - 24, 10, 24);
                graphics.drawImage(this.sprayImage, this.playerScreenX + splashShift - 10 - 10, this.playerY + this.sprayOffset, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.setClip(0, 0, this.width, this.height);
        }
    }

    /**
     * Draws one item on a track row and applies its effect if it is in the nearest band and
     * overlaps the player. Type 0 is the finish flag, 1 a ramp, 2 a bonus, and 3 upwards an
     * obstacle.
     */
    private void paintItem(final Graphics graphics, final int type, final boolean rightSide, final int row, final int center, final int rowWidth, final int left, final int right, final int rowY) {
        switch (type) {
            case 0: {
                // finish line flag
                graphics.setColor(16776960);
                final int flagY = rowY + new Random(System.currentTimeMillis()).nextInt() % 2;
                // Row counts from the player outward, so nearer rows give larger flags. With
                // visibleTiles 40, row 40 gives height 5 and cell 2, and row 8 gives height 101
                // and cell 6.
                int flagHeight = 5 + (this.visibleTiles - row) * 3;
                if (flagHeight < 0) {
                    flagHeight = 5;
                }
                final int cell = 2 + (this.visibleTiles - row >> 3);
                if (flagY < this.height) {
                    final int midY = flagY - flagHeight + (cell << 1);
                    // Only the call with the side flag set draws the flag, across the middle third
                    // of the row, so it appears once per row.
                    if (rightSide) {
                        graphics.setColor(255, 255, 255);
                        final int third = rowWidth / 3;
                        final int startX = left + third;
                        final int endX = startX + third;
                        graphics.fillRect(startX, midY - cell, third, cell * 3);
                        graphics.setColor(0);
                        // Three rows of cells, with the middle row shifted one cell, form the
                        // checker pattern.
                        for (int x = startX; x < endX; x += cell << 1) {
                            graphics.fillRect(x, midY - cell, cell, cell);
                            graphics.fillRect(x + cell, midY, cell, cell);
                            graphics.fillRect(x, midY + cell, cell, cell);
                        }
                    }
                }
                break;
            }
            case 1: {
                int rampX;
                if (rightSide) {
                    rampX = center - (rowWidth >> 2);
                }
                else {
                    rampX = center + (rowWidth >> 3);
                }
                // The jump image stacks three sizes vertically. The near band shows image rows
                // 26-46, the middle band rows 10-25 and the far band rows 0-9, chosen by the clip
                // and y shift.
                if (row > 0 && row < 20) {
                    graphics.setClip(rampX, rowY - 21, 50, 21);
                    graphics.drawImage(this.jumpImage, rampX, rowY - 21 - 16 - 10, Graphics.TOP | Graphics.LEFT);
                    rampX += 5;
                    // Same span-overlap test as the rivals, on a 40 px span starting 5 px in, with
                    // the ramp's row at or below the player's top.
                    if (((rampX + 40 >= this.playerX && this.playerX + this.frameWidth >= rampX + 40) || (rampX >= this.playerX && rampX <= this.playerX + this.frameWidth)) && rowY >= this.playerY) {
                        if (this.jumping) {
                            return;
                        }
                        // Guarantees at least energy 5 so the player keeps moving through the
                        // jump.
                        if (this.energy < 5) {
                            this.energy = 5;
                        }
                        this.jumping = true;
                        this.jumpStartTime = System.currentTimeMillis();
                        this.playSound(4);
                    }
                    break;
                }
                if (row >= 20 && row < 30) {
                    graphics.setClip(rampX, rowY - 16, 50, 16);
                    graphics.drawImage(this.jumpImage, rampX, rowY - 16 - 10, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (row >= 30) {
                    graphics.setClip(rampX, rowY - 10, 50, 10);
                    graphics.drawImage(this.jumpImage, rampX, rowY - 10, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 2: {
                // Bonuses are drawn and collected only on rows at least 50 px down the screen.
                if (rowY >= 50) {
                    int bonusX;
                    if (rightSide) {
                        bonusX = center - (rowWidth >> 2);
                    }
                    else {
                        bonusX = center + (rowWidth >> 3);
                    }
                    graphics.drawImage(this.bonusImage, bonusX, rowY, Graphics.BOTTOM | Graphics.LEFT);
                    bonusX += 6;
                    if (this.playerX <= bonusX && bonusX <= this.playerX + this.frameWidth && rowY - this.frameHalfHeight >= this.playerY) {
                        this.playSound(1);
                        // A pickup during an active bonus plays the sound but neither extends the
                        // 150-frame timer nor refills energy.
                        if (!this.bonusActive) {
                            this.bonusTimer = 150;
                            this.energy = 50;
                            this.bonusActive = true;
                        }
                    }
                }
                break;
            }
            default: {
                final int index = type - 3;
                // An unknown type, or one with no frames loaded, draws nothing.
                if (this.obstacleFrames != null && index >= 0 && index < this.obstacleFrames.length && this.obstacleFrames[index] != null) {
                    int obstacleX;
                    if (rightSide) {
                        obstacleX = center - (rowWidth >> 2);
                    }
                    else {
                        obstacleX = center + (rowWidth >> 3);
                    }
                    if (row > 0 && row < 20) {
                        graphics.drawImage(this.obstacleFrames[index][0], obstacleX, rowY, Graphics.BOTTOM | Graphics.LEFT);
                        final int frameWidth = this.obstacleFrames[index][0].getWidth();
                        // Narrows the hit box by a fifth and centres it, as for rivals: a 30 px
                        // image gives hitWidth 24 starting 3 px in.
                        final int inset = frameWidth / 5;
                        final int hitWidth = frameWidth - inset;
                        final int hitX = obstacleX + (inset >> 1);
                        if (((hitX + hitWidth >= this.playerX && this.playerX + this.frameWidth >= hitX + hitWidth) || (hitX >= this.playerX && hitX <= this.playerX + this.frameWidth)) && rowY - this.frameHalfHeight >= this.playerY) {
                            this.collided = true;
                        }
                        break;
                    }
                    if (row >= 20 && row < 30) {
                        graphics.drawImage(this.obstacleFrames[index][1], obstacleX, rowY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    if (row >= 30) {
                        graphics.drawImage(this.obstacleFrames[index][2], obstacleX, rowY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                return;
            }
        }
    }

    /**
     * Draws cell (column, row) of a sheet cut into columns × rows, by clipping to one cell and
     * shifting the whole image. A 140 px strip with 7 columns gives 20 px cells; cell 3 is drawn
     * at x - 60. The clip is reset to the full screen afterwards, so a caller's clip does not
     * survive.
     */
    private final void drawFrame(final Graphics graphics, final Image image, final int x, final int y, final int columns, final int rows, final int column, final int row) {
        final int cellWidth = image.getWidth() / columns;
        final int cellHeight = image.getHeight() / rows;
        graphics.setClip(x, y, cellWidth, cellHeight);
        graphics.drawImage(image, x - column * cellWidth, y - row * cellHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Draws value as right-aligned digits ending at x. Higher positions with no digits left draw
     * the blank frame unless padZeros is set; a value of 0 still shows one 0. With value 7, 2
     * digits and padZeros set, it draws 7 then 0, showing 07.
     */
    private void drawNumber(final Graphics graphics, final Image image, int value, final int digits, final int x, final int y, final int spacing, final boolean padZeros) {
        // the digit strip holds 0-9 and a blank frame; digits are drawn right to left
        final int digitWidth = image.getWidth() / 11;
        int digitX = x - digitWidth;
        for (int i = 0; i < digits; i++) {
            int digit = 10;
            if (value > 0) {
                digit = value % 10;
            }
            else if (value == 0 && (padZeros || i == 0)) {
                digit = 0;
            }
            drawFrame(graphics, image, digitX, y, 11, 1, digit, 0);
            // Every third digit adds a double gap, as a thousands separator.
            digitX -= digitWidth + (i + 1 > 0 && (i + 1) % 3 == 0 ? 2 * spacing : spacing);
            value /= 10;
        }
    }

    /**
     * Runs on the UI thread while run changes state and phase, so each call draws whatever state
     * holds at that moment.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.width, this.height);
                // state 0 is only a black screen until run loads a splash image.
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }
            case 1: {
                if (this.suspended) {
                    return;
                }
                this.paintTrack(graphics);
                // second is the seconds part within the current minute.
                final long seconds = (System.currentTimeMillis() - this.startTime) / 1000L;
                final int second = (int)seconds % 60;
                if (second != this.lastSecond) {
                    this.lastSecond = second;
                    // rival speeds are re-rolled from the track data every few seconds
                    if (second % GameScreen.beatInterval == 0) {
                        final Random random = new Random(System.currentTimeMillis());
                        // Each rival gets an independent roll from one clock-seeded generator.
                        for (int i = 0; i < 4; ++i) {
                            final int roll = Math.abs(random.nextInt() % 10);
                            final int base = i * 5;
                            // rivalData holds 5 bytes per rival: two thresholds, then three
                            // speeds. With a roll of 0..9, t0=3 and t1=4, rolls 0-3 pick byte 2,
                            // rolls 4-7 pick byte 3, and rolls 8-9 pick byte 4. rivalData needs at
                            // least 20 bytes.
                            if (roll > this.rivalData[base]) {
                                if (roll - this.rivalData[base] > this.rivalData[base + 1]) {
                                    this.laneSpeeds[i] = this.rivalData[base + 4];
                                }
                                else {
                                    this.laneSpeeds[i] = this.rivalData[base + 3];
                                }
                            }
                            else {
                                this.laneSpeeds[i] = this.rivalData[base + 2];
                            }
                        }
                    }
                }
                graphics.drawImage(this.energyFrameImage, 1, 6, Graphics.TOP | Graphics.LEFT);
                // + binds before <<, so the width is (energy + bonusBar) × 2: energy 50 with
                // bonusBar 11 during a bonus gives 122 px.
                graphics.setClip(1, 6, this.energy + this.bonusBar << 1, 20);
                graphics.drawImage(this.energyBarImage, 1, 6, Graphics.TOP | Graphics.LEFT);
                // The count of rivals not behind the player plus one, drawn as a single digit.
                this.drawNumber(graphics, this.smallDigitsImage, this.countLives(), 1, 37, 18, 1, false);
                // Laps still to start, then total laps.
                this.drawNumber(graphics, this.smallDigitsImage, this.laps - this.lapIndex, 1, 96, 18, 1, false);
                this.drawNumber(graphics, this.smallDigitsImage, this.laps, 1, 109, 18, 1, false);
                final long minutes = seconds / 60L;
                // Seconds and minutes, zero-padded to two digits each.
                this.drawNumber(graphics, this.timeDigitsImage, second, 2, 89, 15, 1, true);
                this.drawNumber(graphics, this.timeDigitsImage, (int)minutes, 2, 62, 15, 1, true);
                return;
            }
            case 3: {
                if (this.resetText) {
                    this.resetText = false;
                    this.typedChars = 0;
                }
                graphics.setColor(8431865);
                graphics.fillRect(0, 0, this.width, this.height);
                // The loading text is strings[14]: its first typedChars characters use one colour
                // and the rest another, so the highlight sweeps across it one character per paint.
                final String typed = this.midlet.strings[14].substring(0, this.typedChars);
                final String untyped = this.midlet.strings[14].substring(this.typedChars);
                final Font font = Font.getDefaultFont();
                final int textX = (this.width >> 1) - (font.stringWidth(this.midlet.strings[14]) >> 1);
                graphics.setColor(16751617);
                graphics.drawString(typed, textX, this.height >> 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(7221504);
                graphics.drawString(untyped, textX + font.stringWidth(typed), this.height >> 1, Graphics.TOP | Graphics.LEFT);
                if (++this.typedChars >= this.midlet.strings[14].length()) {
                    this.typedChars = 0;
                    return;
                }
                return;
            }
            case 4: {
                this.paintIntro(graphics);
                return;
            }
            case 5: {
                this.paintTrack(graphics);
                if (this.waitImage != null) {
                    // The wait image holds 4 frames stacked vertically, cycled one per paint and
                    // centred on screen.
                    this.drawFrame(graphics, this.waitImage, (this.width >> 1) - (this.waitImage.getWidth() >> 1), (this.height >> 1) - (this.waitImage.getHeight() / 4 >> 1), 1, 4, 0, this.finishFrame);
                }
                if (++this.finishFrame >= 4) {
                    this.finishFrame = 0;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Returns 5 minus the number of rivals strictly behind the player, so 1 means no rival is
     * level or ahead. The finish phase treats 1 as first place.
     */
    private final int countLives() {
        int pos = position + this.lapIndex * this.trackTiles.length;
        int lives = 5;
        for (int i = 0; i < 4; i++) {
            if (this.lanePositions[i] < pos) {
                lives--;
            }
        }
        return lives;
    }

    /**
     * Game loop: a frame of at most one phase step plus movement, padded to 60 ms. Resetting the
     * view here means every new run starts a level from its first tile with zero energy.
     */
    public final void run() {
        this.baseY = this.halfHeight;
        this.position = 0;
        this.trackIndex = 1;
        this.visibleTiles = this.halfHeight / 2;
        this.offset = 0;
        this.animFrame = 0;
        this.cursor = 0;
        this.energy = 0;
        this.lastSecond = -1L;
        this.keyHeld = false;
        this.scrolling = false;
        // Claims the loop; release or phase 2 clears the field, and the loop ends once the current
        // frame finishes.
        this.thread = Thread.currentThread();
        final Thread current = Thread.currentThread();
        while (this.thread == current) {
            final long frameStart = System.currentTimeMillis();
            // Steering and throttle come from this per-frame call, so a held key acts once per
            // frame, not at the device's repeat rate.
            if (this.keyHeld) {
                this.handleKey(this.lastKey);
            }
            if (!this.suspended) {
                switch (this.phase) {
                    case 0: {
                        // Nothing is drawn until level data exists.
                        if (this.trackTiles != null) {
                            this.repaint();
                            this.serviceRepaints();
                        }
                        break;
                    }
                    case 2: {
                        // Suspending stops scrolling during the 3 s and 4 s splash images;
                        // clearing thread then ends the loop after returnToMenu.
                        this.suspended = true;
                        this.state = 0;
                        try {
                            this.splashImage = Image.createImage("/br");
                            this.repaint();
                            sleep(3000);
                        }
                        catch (Exception ex2) {}
                        this.splashImage = null;
                        try {
                            this.splashImage = Image.createImage("/sp");
                            this.repaint();
                            sleep(4000);
                        }
                        catch (Exception ex3) {}
                        this.splashImage = null;
                        this.thread = null;
                        this.midlet.returnToMenu();
                        break;
                    }
                    case 3: {
                        this.resetText = true;
                        this.state = 3;
                        // Setting phase 1 first means the loop idles after loading if the loader
                        // reports a message.
                        this.phase = 1;
                        this.repaint();
                        this.serviceRepaints();
                        this.suspended = true;
                        this.loader.resourceName = this.levelName;
                        final Thread loaderThread = new Thread(this.loader);
                        loaderThread.start();
                        // Repaints every 100 ms while the loader thread is alive, which drives the
                        // loading text animation.
                        while (loaderThread.isAlive()) {
                            this.repaint();
                            this.serviceRepaints();
                            sleep(100);
                        }
                        this.suspended = false;
                        // A non-empty loader message shows help and leaves phase 1, so the race
                        // never starts.
                        if (!this.loader.message.equals("")) {
                            this.midlet.showHelp(this.loader.message, 0);
                            break;
                        }
                        this.bonusActive = false;
                        this.bonusBar = 0;
                        this.state = 4;
                        this.phase = 4;
                        break;
                    }
                    case 4: {
                        try {
                            this.introImage = Image.createImage("/cd");
                        }
                        catch (Exception ex4) {}
                        this.scrolling = false;
                        this.state = 4;
                        this.offset = 25;
                        // introFrame counts -1 to 4, one step per 1.6 s with a sound at 0 to 3, so
                        // the countdown lasts about 6.4 s.
                        this.introFrame = -1;
                        long lastTick = 0L;
                        // countdown before the race starts
                        while (this.introFrame < 4) {
                            this.repaint();
                            this.serviceRepaints();
                            if (System.currentTimeMillis() >= lastTick + 1600L) {
                                lastTick = System.currentTimeMillis();
                                if (++this.introFrame >= 4) {
                                    break;
                                }
                                this.repaint();
                                this.serviceRepaints();
                                this.playSound(2);
                            }
                            sleep(70);
                        }
                        // Rivals start level at 0, and the clock starts as the countdown ends.
                        for (int i = 0; i < 4; ++i) {
                            this.lanePositions[i] = 0;
                        }
                        this.scrolling = true;
                        this.startTime = System.currentTimeMillis();
                        this.bonusBar = 0;
                        this.introImage = null;
                        this.state = 1;
                        this.phase = 0;
                        break;
                    }
                    case 5: {
                        try {
                            this.waitImage = Image.createImage("/wait");
                        }
                        catch (Exception ex5) {}
                        this.finishFrame = 0;
                        this.state = 5;
                        this.repaint();
                        this.serviceRepaints();
                        this.playSound(3);
                        this.keyHeld = false;
                        final long finishStart = System.currentTimeMillis();
                        // The finish screen stays for 3 s or until a key is pressed, since
                        // keyPressed sets keyHeld.
                        while (!this.keyHeld && System.currentTimeMillis() < finishStart + 3000L) {
                            this.repaint();
                            this.serviceRepaints();
                            sleep(100);
                        }
                        this.waitImage = null;
                        this.phase = 1;
                        final int lives = this.countLives();
                        // First place on the highest unlocked level unlocks the next one and saves
                        // the options.
                        if (lives == 1 && this.levelIndex == this.midlet.unlockedLevels) {
                            this.midlet.unlockedLevels = this.levelIndex + 1;
                            this.midlet.saveOptions();
                        }
                        final String place = this.midlet.strings[22] + ": " + lives;
                        final String result = place + "\n" + this.midlet.strings[15] + ": " + this.formatTime(this.endTime - this.startTime);
                        // Ending the loop and dropping the level data here means a later race must
                        // load again through phase 3.
                        this.thread = null;
                        this.paused = true;
                        this.release();
                        // The confirm dialog appears only when rankFor returns a rank other than
                        // -1 for this level and time.
                        if (this.midlet.rankFor(this.levelIndex - 1, this.finalTime) == -1) {
                            this.midlet.showHelp(result, 0);
                            break;
                        }
                        this.midlet.showConfirmDialog(result + "\n\n" + this.midlet.strings[23]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (this.scrolling) {
                    // The step sizes are recomputed each frame from the current energy.
                    GameScreen.fastStep = 7;
                    GameScreen.slowStep = 8;
                    if (this.energy > 0) {
                        // more energy means a shorter pause and more steps per frame
                        sleep(50 - this.energy);
                        if (this.bonusActive) {
                            if (--this.bonusTimer <= 0) {
                                this.bonusActive = false;
                                this.bonusBar = 0;
                            }
                            else {
                                this.bonusBar = 11;
                                // An active bonus adds one tile per frame and counts down
                                // bonusTimer frames.
                                ++this.position;
                                ++this.distance;
                            }
                        }
                        // Tiles per frame: 1, plus 1 above energy 10, plus 1 above 20, plus 1 in a
                        // bonus. Energy 25 with a bonus moves 4 tiles, with steps 3 and 4.
                        if (this.energy > 10) {
                            ++this.position;
                            ++this.distance;
                            GameScreen.fastStep -= 2;
                            GameScreen.slowStep -= 2;
                            if (this.energy > 20) {
                                ++this.position;
                                ++this.distance;
                                GameScreen.fastStep -= 2;
                                GameScreen.slowStep -= 2;
                            }
                        }
                        ++this.position;
                        ++this.distance;
                        // End of a lap: the last lap stops at the final tile and switches to the
                        // finish; other laps restart at tile 0 with the item scan reset.
                        if (this.position >= this.trackTiles.length) {
                            if (++this.lapIndex == this.laps) {
                                this.lapIndex--;
                                this.position = this.trackTiles.length - 1;
                                this.energy = 0;
                                this.keyHeld = false;
                                this.phase = 5;
                                this.state = 5;
                                this.scrolling = false;
                                this.endTime = System.currentTimeMillis();
                                this.finalTime = this.endTime - this.startTime;
                            }
                            else {
                                this.position = 0;
                                this.cursor = 0;
                            }
                        }
                    }
                }
            }
            // Pads each frame to 60 ms after frameStart; a longer frame runs the next one at once.
            final long delay = frameStart + 60L - System.currentTimeMillis();
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException ex) {}
            }
        }
        // Any loop end leaves state 3.
        this.resetState();
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds: 125000 gives 02:05. Minutes of 100 or
     * more print all their digits.
     */
    public String formatTime(final long millis) {
        final long minutes = millis / 1000L / 60L;
        final long seconds = millis / 1000L % 60L;
        String s = "";
        if (minutes < 10L) {
            s = "0";
        }
        String text = s + minutes + ":";
        if (seconds < 10L) {
            text = text + "0";
        }
        return text + seconds;
    }

    /**
     * Sleeps, ignoring interruption, so an interrupt only shortens the wait.
     */
    private static final void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Records the key for run's per-frame handleKey; presses during a jump or while suspended are
     * dropped.
     */
    public final void keyPressed(final int lastKey) {
        if (this.suspended || this.jumping) {
            return;
        }
        this.lastKey = lastKey;
        this.keyHeld = true;
    }

    /**
     * Release time and code drive the drift and pose in paintTrack, which runs even for presses
     * that keyPressed dropped.
     */
    public final void keyReleased(final int keyCode) {
        this.keyReleaseTime = System.currentTimeMillis();
        this.keyCode = keyCode;
        this.keyHeld = false;
    }

    /**
     * Applies one frame's effect of the held key. Steering needs energy above 0; the first frame
     * of a press uses fastStep and stamps keyPressTime, and later frames use slowStep until
     * keyPressTime is cleared after release.
     */
    private final void handleKey(final int key) {
        if (this.state == 5) {
            return;
        }
        switch (key) {
            case -62:
            case KEY_NUM6: {
                if (this.energy > 0) {
                    if (this.keyPressTime == 0L) {
                        this.speedStep = GameScreen.fastStep;
                        this.keyPressTime = System.currentTimeMillis();
                    }
                    else {
                        this.speedStep = GameScreen.slowStep;
                    }
                    this.offset -= this.speedStep;
                    if (this.offset < -300) {
                        this.offset = -300;
                    }
                }
                break;
            }
            case -61:
            case KEY_NUM4: {
                if (this.energy > 0) {
                    if (this.keyPressTime == 0L) {
                        this.speedStep = GameScreen.fastStep;
                        this.keyPressTime = System.currentTimeMillis();
                    }
                    else {
                        this.speedStep = GameScreen.slowStep;
                    }
                    this.offset += this.speedStep;
                    if (this.offset > 300) {
                        this.offset = 300;
                    }
                }
                break;
            }
            case -60:
            case KEY_NUM8: {
                // Throttle keys change energy by 1 per frame held: at 60 ms frames, 0 to 50 takes
                // about 3 s.
                if (--this.energy < 0) {
                    this.energy = 0;
                }
                break;
            }
            case -59:
            case KEY_NUM2: {
                if (++this.energy > 50) {
                    this.energy = 50;
                }
                break;
            }
            case -4: {
                // Opens the pause menu and suspends the loop; showNotify or the menu must clear
                // suspended for play to resume.
                this.keyHeld = false;
                this.suspended = true;
                this.paused = true;
                this.midlet.showPauseMenu();
                break;
            }
            // Keys 1 and 3 both add energy and steer, 1 the same way as 4 and 3 the same way as 6.
            case KEY_NUM1: {
                if (++this.energy > 50) {
                    this.energy = 50;
                }
                if (this.keyPressTime == 0L) {
                    this.speedStep = GameScreen.fastStep;
                    this.keyPressTime = System.currentTimeMillis();
                }
                else {
                    this.speedStep = GameScreen.slowStep;
                }
                this.offset += this.speedStep;
                if (this.offset > 300) {
                    this.offset = 300;
                }
                break;
            }
            case KEY_NUM3: {
                if (++this.energy > 50) {
                    this.energy = 50;
                }
                if (this.keyPressTime == 0L) {
                    this.speedStep = GameScreen.fastStep;
                    this.keyPressTime = System.currentTimeMillis();
                }
                else {
                    this.speedStep = GameScreen.slowStep;
                }
                this.offset -= this.speedStep;
                if (this.offset < -300) {
                    this.offset = -300;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Countdown view: the track under one frame of the 4-frame countdown strip. While introFrame
     * is -1 the strip lies outside the clip, so nothing shows before the first tick.
     */
    private final void paintIntro(final Graphics graphics) {
        this.paintTrack(graphics);
        if (this.introImage != null) {
            this.drawFrame(graphics, this.introImage, 56, 64, 4, 1, this.introFrame, 0);
        }
    }

    private final void resetState() {
        this.state = 3;
    }

    /**
     * Stops the loop and drops the level data and its images; the fixed images loaded by the
     * constructor stay.
     */
    public final void release() {
        this.state = 3;
        this.thread = null;
        this.trackTiles = null;
        this.itemPositions = null;
        this.backgroundImage = null;
        this.trackImage = null;
        this.rivalData = null;
        this.buoyImage = null;
    }

    /**
     * Reads /snd as a short count followed by a short length and bytes for each sound. Each sound
     * becomes a MIDI Player, realized and prefetched ahead of time so playing it starts quickly.
     */
    private final void loadSounds() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/snd"));
            final int count = dataInputStream.readShort();
            this.sounds = new Object[count];
            for (int i = 0; i < count; ++i) {
                final int length = dataInputStream.readShort();
                final byte[] data = new byte[length];
                dataInputStream.readFully(data, 0, length);
                InputStream byteArrayInputStream = null;
                try {
                    byteArrayInputStream = new ByteArrayInputStream(data);
                    final Player player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    player.realize();
                    player.prefetch();
                    this.sounds[i] = player;
                }
                catch (Exception ex) {}
                finally {
                    if (byteArrayInputStream != null) {
                        try {
                            byteArrayInputStream.close();
                        }
                        catch (IOException ex2) {}
                    }
                }
                // Yields between sounds so other threads can run during the loading.
                Thread.yield();
            }
        }
        catch (Exception ex3) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex4) {}
            }
        }
    }

    /**
     * Plays at most one sound per 1.2 s; calls inside that window are dropped, not queued. A
     * started player is stopped first.
     */
    private final void playSound(final int index) {
        if (!this.midlet.soundEnabled) {
            return;
        }
        // Unknown indices and sounds that failed to load are ignored without touching the timer.
        if (index < 0 || index >= this.sounds.length || this.sounds[index] == null) {
            return;
        }
        if (System.currentTimeMillis() < this.nextSoundTime) {
            return;
        }
        // The window starts before playback, so a player that fails to start still blocks sounds
        // for 1.2 s.
        this.nextSoundTime = System.currentTimeMillis() + 1200L;
        if (this.currentPlayer != null && this.currentPlayer.getState() == Player.STARTED) {
            try {
                this.currentPlayer.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        if (this.sounds[index] instanceof Player) {
            this.currentPlayer = (Player)this.sounds[index];
            try {
                this.currentPlayer.start();
                return;
            }
            catch (MediaException ex2) {
                return;
            }
        }
    }

    /**
     * Applied on showNotify: 1000000 ms keeps the backlight on for about 17 minutes, and 0 turns
     * it off.
     */
    private final void updateBacklight() {
        if (this.midlet.backlightEnabled) {
            this.midlet.display.flashBacklight(1000000);
            return;
        }
        this.midlet.display.flashBacklight(0);
    }

    /**
     * Vibrates for 100 ms when enabled and ignores devices that reject the call.
     */
    private final void vibrate() {
        if (!this.midlet.vibrationEnabled) {
            return;
        }
        try {
            this.midlet.display.vibrate(100);
        }
        catch (Exception ex) {}
    }
}
