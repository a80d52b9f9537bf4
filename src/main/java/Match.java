/*
 * Runs one match between two sides: it loads the match graphics one step per call, advances a
 * state machine once per frame in update, and draws the court, both sides, the gauge object and
 * the HUD in paint. Two Side objects and one Gauge share this object's fields, and projectToScreen
 * turns their world coordinates into screenX and screenY, which each caller reads straight after
 * the call. reset starts a match, startRound and beginTurn start each round and turn, and endSet
 * records finished sets. A ring buffer of per-frame positions feeds the replay state. Character
 * sheets are built by recolouring PNG templates from a shared palette file and then rewriting the
 * palette chunk's CRC.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Match {
    private final Game  game;
    public final Sprites sprites;

    /**
     * Next step for loadNextStep. Step 0 loads the background, step k loads image
     * MATCH_FIRST_IMAGE + k - 1, and the first step past the image range finishes loading.
     */
    public int    loadStep;
    /**
     * Set when the right soft key opens the in-match menu. From then on update only drives the
     * sprites menu, and paint draws the scene only when redraw asks for it.
     */
    public boolean ended;
    /**
     * Forces paint to draw the scene even while the menu is up. paint clears it, so it covers a
     * single frame.
     */
    public boolean redraw;
    /**
     * While true, the play state only ticks timers. An expiring announcement 151 is then followed
     * by 152 instead of being cleared.
     */
    private boolean holdPending;

    public boolean active;
    public boolean computerWon;
    /**
     * Screen point that projectToScreen offsets from. originY starts at -59 and gains half the
     * spare screen height once the background is loaded.
     */
    private int    originX;
    private int    originY;

    /**
     * Output of projectToScreen. Any later call overwrites both values, so callers copy them
     * before projecting again.
     */
    public int  screenX;
    public int  screenY;

    /**
     * Power bar position. paint resets barY to -1 and only the active side's paint method sets it,
     * so the bar is drawn only when that side was drawn.
     */
    public int  barX;
    public int  barY;
    /**
     * Bar fill value. paint shows (barLevel >> 4) * 41 / 100 pixels of a 41-pixel bar, and a full
     * flashing bar from 1440 on.
     */
    public int  barLevel;
    /**
     * Takes values 1 to 4. startRound picks 1 when side 0 starts and 4 otherwise, and beginTurn
     * without continuation flips within the pairs 1/2 and 3/4.
     */
    public int direction;
    /**
     * update's state: 0 opening countdown, 1 play, 2 set finished and waiting for a key, 3 match
     * finished, 4 replay.
     */
    public int  state;
    /**
     * Indexes roundDurations, so it must be 0 to 2. Mode 2 lets side 0 start, skips the replay and
     * the score wait, and shows the upgrade meters.
     */
    public int mode;
    /**
     * Picks the background from backgroundNames, so it must be 0 to 3.
     */
    public int skinIndex;
    /**
     * Set by the final load step. unloadAssets does nothing until it is true.
     */
    private boolean ready;
    /**
     * Bottom edge for the overlay image, computed once in the final load step.
     */
    private int    overlayY;
    public Image background;
    public int backgroundHeight;
    private static final String[] backgroundNames = {
        "Sand_352x416",
        "Grass_352x416",
        "Lilac_352x416",
        "Synth_352x416"
    };
    /**
     * Bytes of /Clothes.pal, read on the first buildCharacterImage call and dropped by
     * unloadAssets. It holds 10 rows of 288 bytes, and each row has slices for parts A to E.
     */
    byte[] palette;

    /**
     * Screen anchors for the three props. The final load step projects these once from fixed world
     * points, so they do not follow later changes to the origin.
     */
    private int leftPropX;
    private int leftPropY;
    private int leftFarPropX;
    private int leftFarPropY;
    private int rightPropX;
    private int rightPropY;

    /**
     * Winner (0 or 1) of each set in play order, or -1 while unplayed. endSet writes entry
     * setCount, and the scoreboard reads entries below setCount.
     */
    private int[] setWinners = { -1, -1, -1 };
    /**
     * Priority of the announcement on screen. showAnnouncement accepts only an equal or higher
     * priority, and -1 lets any request through.
     */
    private int lockLevel;

    /**
     * String id of the announcement on screen, or -1 for none. tickTimers clears it when
     * announceTimer runs out.
     */
    public int announcement;
    private int    announceOffset;
    private int    announceExtra;
    private int   announceTimer;
    /**
     * Milliseconds that state 0 lasts before play, chosen by mode in reset.
     */
    public static final int[] roundDurations = { 3500, 2500, 1000 };
    public int roundTime;

    /**
     * Counts down in state 3. When it reaches zero or a key is pressed, the match hands back to
     * the sprites.
     */
    public int waitTimer;
    public int bonusPoints;
    public int setCount;
    /**
     * Indexes roundLengths, so it must be 0 to 2.
     */
    public int roundIndex;
    public int stepCount;
    /**
     * Number of steps per round, by roundIndex. finalStep is true when stepCount + 1 reaches this
     * value.
     */
    public static final int[] roundLengths = { 1, 2, 3 };
    public boolean finalStep;
    /**
     * When true, startRound sets scores to 100 instead of 0, and beginTurn uses its 106-point rule
     * instead of the 3 and 4 rule.
     */
    public boolean reversed;
    public int auxFirst;
    public int auxSecond;
    public int   phaseTimer;
    /**
     * The side that starts the round. reset picks it by mode, and state 2 toggles it before each
     * new round.
     */
    public int activeSide;
    /**
     * update passes faults == 1 to beginTurn, so exactly one fault continues the turn without
     * flipping direction.
     */
    public int faults;
    public int idleTime;
    /**
     * While set, paintHud counts down countdown, then advances elapsed and shows the score, and
     * recordHistory keeps recording for only 1000 ms more.
     */
    public boolean timerRunning;
    /**
     * Read when a turn ends. A replay runs only if this side is not human.
     */
    public int leadSide;
    /**
     * beginTurn sets countdown to 2000 and elapsed to 0. elapsed grows only in paintHud after the
     * countdown runs out, and update waits for 2000 of it.
     */
    public int countdown;
    public int elapsed;
    /**
     * beginTurn clears both flags and endSet sets them. matchOver means the winner has two sets.
     */
    public boolean setOver;
    public boolean matchOver;
    public int matchWinner;

    Gauge  gauge;
    /**
     * Side 0 is drawn by paintSide0 from spriteTable, and side 1 by paintSide1 from
     * clothSpriteTable.
     */
    Side[] sides = new Side[2];

    /**
     * One row per upgrade type. Column 0 is a string id, 1 the hit count, 2 the progress at match
     * start, 3 the progress 0 to 99, 4 the levels gained this match, and 5 a flash timer in
     * milliseconds.
     */
    public int[][] upgrades = {
        { 84, 0, 0, 0, 0, 0 },
        { 86, 0, 0, 0, 0, 0 },
        { 88, 0, 0, 0, 0, 0 },
        { 85, 0, 0, 0, 0, 0 },
        { 87, 0, 0, 0, 0, 0 }
    };

    /**
     * Hits needed for one progress step, by type and by tier = playerStats[type] / 5. A stat of 12
     * gives tier 2, so 5 hits are needed.
     */
    public static final int[][] upgradeThresholds = {
        { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 },
        { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 },
        { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 },
        { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 },
        { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 }
    };

    /**
     * Replay ring buffer of 715 ints, which is 65 slots of 11 values. Both indices count ints and
     * stay multiples of 11, and read == write means empty.
     */
    public int[] history;
    public int historyRead;
    public int historyWrite;
    public int historyTimer;

    /**
     * One bounce animation at a projected point. dropLane is the world z used both to project it
     * and to depth-sort it in paint.
     */
    public boolean dropActive;
    public int dropLane;
    public int dropX;
    public int dropY;
    public int dropFrame;

    // Score glyph sequences per language, indexed by a side's points
    public static final int lineups[][][] = {
        {
            {Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_1, Sprites.SCORE_DIGIT_5},
            {Sprites.SCORE_DIGIT_3, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_4, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_LETTER_1, Sprites.SCORE_LETTER_4, Sprites.SCORE_LETTER_13, Sprites.SCORE_LETTER_14}
        },
        {
            {Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_1, Sprites.SCORE_DIGIT_5},
            {Sprites.SCORE_DIGIT_3, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_4, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_LETTER_1, Sprites.SCORE_LETTER_13, Sprites.SCORE_LETTER_3, Sprites.SCORE_LETTER_9,
             Sprites.SCORE_LETTER_14}
        },
        {
            {Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_1, Sprites.SCORE_DIGIT_5},
            {Sprites.SCORE_DIGIT_3, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_4, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_LETTER_2, Sprites.SCORE_LETTER_10, Sprites.SCORE_LETTER_11, Sprites.SCORE_LETTER_12,
             Sprites.SCORE_LETTER_5, Sprites.SCORE_LETTER_7, Sprites.SCORE_LETTER_8}
        },
        {
            {Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_1, Sprites.SCORE_DIGIT_5},
            {Sprites.SCORE_DIGIT_3, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_4, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_LETTER_2, Sprites.SCORE_LETTER_5, Sprites.SCORE_LETTER_9, Sprites.SCORE_LETTER_12,
             Sprites.SCORE_LETTER_14}
        },
        {
            {Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_1, Sprites.SCORE_DIGIT_5},
            {Sprites.SCORE_DIGIT_3, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_DIGIT_4, Sprites.SCORE_DIGIT_0},
            {Sprites.SCORE_LETTER_2, Sprites.SCORE_LETTER_9, Sprites.SCORE_LETTER_12, Sprites.SCORE_LETTER_6,
             Sprites.SCORE_LETTER_14}
        }
    };

    /**
     * CRC-32 lookup table for PNG chunks, filled once by the first buildCharacterImage call that
     * reaches the CRC step.
     */
    boolean crcReady;
    long[]  crcTable;
    
    /**
     * Frames for side 0 in the format noted below the table. paintSide0 adds 47 to reach the rows
     * for the alternate sheets, and the sheet column counts from 1.
     */
    public static final int[][] spriteTable = {
        { 0, 0, 30, 52, 15, 31, 1 },
        { 58, 54, 35, 54, 15, 29, 1 },
        { 108, 0, 36, 53, 18, 32, 1 },
        { 129, 54, 40, 54, 8, 29, 1 },
        { 0, 108, 47, 54, 0, 29, 1 },
        { 107, 55, 42, 55, 5, 28, 2 },
        { 35, 55, 36, 55, 9, 28, 2 },
        { 71, 55, 36, 55, 9, 28, 2 },
        { 27, 57, 29, 59, 21, 29, 3 },
        { 120, 0, 32, 55, 21, 28, 2 },
        { 123, 108, 29, 55, 24, 28, 1 },
        { 0, 55, 35, 55, 27, 28, 2 },
        { 93, 54, 36, 54, 26, 28, 1 },
        { 100, 0, 27, 56, 21, 29, 3 },
        { 0, 57, 27, 59, 21, 29, 3 },
        { 127, 0, 27, 57, 23, 28, 3 },
        { 27, 54, 31, 54, 17, 28, 1 },
        { 56, 57, 40, 62, 8, 20, 3 },
        { 96, 57, 36, 63, 14, 17, 3 },
        { 132, 57, 27, 77, 21, 5, 3 },
        { 0, 0, 29, 55, 21, 28, 2 },
        { 144, 0, 24, 54, 26, 26, 1 },
        { 0, 54, 27, 54, 21, 28, 1 },
        { 0, 110, 48, 55, 14, 25, 2 },
        { 48, 110, 50, 55, 15, 25, 2 },
        { 30, 0, 39, 52, 24, 28, 1 },
        { 98, 110, 50, 55, 15, 25, 2 },
        { 47, 108, 48, 54, 12, 26, 1 },
        { 50, 0, 50, 55, 9, 25, 3 },
        { 69, 0, 39, 52, 11, 28, 1 },
        { 0, 0, 50, 55, 9, 25, 3 },
        { 29, 0, 30, 55, 21, 28, 2 },
        { 59, 0, 30, 55, 21, 28, 2 },
        { 89, 0, 31, 55, 20, 28, 2 },
        { 95, 108, 28, 55, 23, 28, 1 },
        { 0, 38, 39, 52, 10, 31, 4 },
        { 78, 38, 67, 53, 0, 29, 4 },
        { 84, 91, 85, 54, -8, 29, 4 },
        { 0, 0, 57, 26, 2, 59, 4 },
        { 114, 0, 36, 38, 17, 47, 4 },
        { 0, 38, 39, 52, 10, 31, 4 },
        { 39, 38, 39, 52, 19, 31, 4 },
        { 145, 38, 68, 53, 0, 29, 4 },
        { 0, 91, 84, 54, -8, 29, 4 },
        { 57, 0, 57, 26, 4, 59, 4 },
        { 150, 0, 36, 38, 18, 47, 4 },
        { 39, 38, 39, 52, 19, 31, 4 },
        { 0, 0, 28, 52, 17, 31, 1 },
        { 0, 106, 33, 54, 17, 29, 1 },
        { 48, 52, 36, 53, 18, 32, 1 },
        { 72, 106, 40, 54, 8, 29, 1 },
        { 42, 110, 47, 55, 0, 28, 2 },
        { 0, 110, 42, 55, 5, 28, 2 },
        { 98, 55, 36, 55, 9, 28, 2 },
        { 134, 55, 36, 55, 9, 28, 2 },
        { 0, 59, 29, 59, 21, 29, 3 },
        { 31, 55, 32, 55, 21, 28, 2 },
        { 77, 0, 29, 55, 24, 28, 2 },
        { 63, 55, 35, 55, 27, 28, 2 },
        { 33, 106, 39, 54, 23, 28, 1 },
        { 50, 0, 27, 56, 21, 29, 3 },
        { 131, 0, 27, 59, 21, 29, 3 },
        { 77, 0, 26, 57, 24, 28, 3 },
        { 135, 52, 31, 54, 17, 28, 1 },
        { 29, 59, 40, 62, 8, 20, 3 },
        { 69, 59, 36, 63, 14, 17, 3 },
        { 105, 59, 27, 77, 21, 5, 3 },
        { 50, 0, 27, 55, 23, 28, 2 },
        { 84, 52, 24, 54, 26, 26, 1 },
        { 108, 52, 27, 54, 21, 28, 1 },
        { 108, 0, 48, 52, 14, 28, 1 },
        { 112, 106, 50, 54, 15, 26, 1 },
        { 67, 0, 41, 52, 24, 28, 1 },
        { 89, 110, 50, 55, 15, 25, 2 },
        { 0, 52, 48, 52, 12, 28, 1 },
        { 0, 0, 50, 54, 9, 26, 2 },
        { 28, 0, 39, 52, 11, 28, 1 },
        { 0, 0, 50, 55, 9, 25, 3 },
        { 106, 0, 30, 55, 21, 28, 2 },
        { 136, 0, 30, 55, 21, 28, 2 },
        { 0, 55, 31, 55, 20, 28, 2 },
        { 103, 0, 28, 57, 23, 26, 3 },
        { 0, 38, 39, 52, 10, 31, 4 },
        { 78, 38, 67, 53, 0, 29, 4 },
        { 84, 91, 85, 54, -8, 29, 4 },
        { 0, 0, 57, 26, 2, 59, 4 },
        { 114, 0, 36, 38, 17, 47, 4 },
        { 0, 38, 39, 52, 10, 31, 4 },
        { 39, 38, 39, 52, 19, 31, 4 },
        { 145, 38, 68, 53, 0, 29, 4 },
        { 0, 91, 84, 54, -8, 29, 4 },
        { 57, 0, 57, 26, 4, 59, 4 },
        { 150, 0, 36, 38, 18, 47, 4 },
        { 39, 38, 39, 52, 19, 31, 4 }
    };
    
    // sprite entry format: {srcX, srcY, width, height, offsetX, offsetY, sheet}

    public static final int[][] clothSpriteTable = {
        { 220, 70, 40, 72, 17, 31, 1 },
        { 0, 142, 40, 72, 20, 31, 1 },
        { 142, 70, 39, 72, 20, 31, 1 },
        { 40, 142, 40, 72, 23, 31, 1 },
        { 161, 142, 47, 72, 24, 31, 1 },
        { 0, 70, 55, 70, 20, 33, 1 },
        { 0, 0, 66, 72, 17, 31, 2 },
        { 0, 0, 47, 80, 18, 22, 3 },
        { 91, 0, 32, 73, 21, 30, 2 },
        { 120, 142, 41, 72, 18, 31, 1 },
        { 167, 0, 41, 75, 15, 28, 2 },
        { 45, 75, 49, 75, 2, 28, 2 },
        { 0, 151, 47, 76, 6, 27, 2 },
        { 0, 88, 34, 89, 20, 13, 3 },
        { 149, 0, 32, 87, 24, 15, 3 },
        { 199, 75, 28, 76, 26, 24, 2 },
        { 82, 70, 30, 72, 29, 28, 1 },
        { 123, 0, 44, 73, 27, 27, 2 },
        { 31, 0, 36, 69, 29, 31, 1 },
        { 34, 88, 27, 94, 24, 6, 3 },
        { 66, 0, 25, 73, 26, 27, 2 },
        { 181, 70, 39, 72, 23, 31, 1 },
        { 80, 142, 40, 72, 23, 31, 1 },
        { 207, 151, 56, 77, 18, 28, 2 },
        { 99, 151, 53, 77, 21, 28, 2 },
        { 208, 0, 45, 75, 27, 28, 2 },
        { 94, 75, 52, 75, 23, 30, 2 },
        { 152, 151, 55, 77, 14, 28, 2 },
        { 47, 151, 52, 77, 14, 28, 2 },
        { 0, 75, 45, 75, 14, 28, 2 },
        { 146, 75, 53, 75, 6, 30, 2 },
        { 178, 0, 32, 70, 18, 30, 1 },
        { 91, 0, 27, 70, 20, 30, 1 },
        { 67, 0, 24, 70, 24, 30, 1 },
        { 55, 70, 27, 72, 23, 30, 1 },
        { 118, 0, 30, 70, 21, 30, 1 },
        { 210, 0, 32, 70, 21, 30, 1 },
        { 148, 0, 30, 70, 23, 30, 1 },
        { 0, 0, 31, 69, 20, 30, 1 },
        { 107, 0, 42, 85, 26, 15, 3 },
        { 214, 0, 50, 88, 27, 12, 3 },
        { 156, 88, 51, 99, 23, 0, 3 },
        { 111, 88, 45, 99, 30, 0, 3 },
        { 61, 88, 50, 96, 30, 3, 3 },
        { 227, 75, 33, 76, 27, 24, 2 },
        { 47, 0, 30, 84, 21, 16, 3 },
        { 77, 0, 30, 84, 26, 16, 3 },
        { 181, 0, 33, 88, 27, 12, 3 },
        { 112, 70, 30, 72, 27, 28, 1 },
        { 188, 0, 34, 60, 19, 40, 4 },
        { 0, 120, 81, 78, -6, 21, 4 },
        { 133, 60, 101, 60, -10, 39, 4 },
        { 0, 0, 57, 31, 12, 69, 4 },
        { 114, 0, 37, 45, 19, 54, 4 },
        { 188, 0, 34, 60, 19, 40, 4 },
        { 0, 60, 34, 60, 27, 40, 4 },
        { 81, 120, 81, 78, 1, 21, 4 },
        { 34, 60, 99, 60, -11, 39, 4 },
        { 57, 0, 57, 31, 7, 69, 4 },
        { 151, 0, 37, 45, 19, 54, 4 },
        { 0, 60, 34, 60, 27, 40, 4 },
        { 0, 136, 39, 69, 18, 34, 1 },
        { 117, 136, 40, 69, 20, 34, 1 },
        { 39, 136, 39, 69, 20, 34, 1 },
        { 157, 136, 40, 69, 23, 34, 1 },
        { 82, 0, 47, 69, 24, 34, 2 },
        { 45, 67, 55, 67, 20, 36, 1 },
        { 178, 0, 66, 69, 17, 34, 2 },
        { 0, 0, 47, 77, 18, 25, 3 },
        { 51, 139, 32, 72, 21, 31, 2 },
        { 0, 0, 41, 69, 18, 34, 2 },
        { 41, 0, 41, 69, 15, 34, 2 },
        { 129, 0, 49, 69, 2, 34, 2 },
        { 44, 69, 47, 70, 6, 33, 2 },
        { 179, 0, 34, 84, 20, 18, 3 },
        { 147, 0, 32, 84, 24, 18, 3 },
        { 185, 139, 28, 73, 26, 27, 2 },
        { 197, 67, 30, 69, 29, 31, 1 },
        { 0, 69, 44, 70, 27, 30, 2 },
        { 33, 0, 36, 66, 29, 34, 1 },
        { 50, 85, 27, 91, 24, 9, 3 },
        { 145, 67, 25, 69, 26, 31, 1 },
        { 78, 136, 39, 69, 23, 34, 1 },
        { 197, 136, 40, 69, 23, 34, 1 },
        { 194, 69, 53, 70, 21, 33, 2 },
        { 83, 139, 51, 72, 21, 31, 2 },
        { 0, 67, 45, 67, 27, 33, 1 },
        { 91, 69, 51, 70, 23, 33, 2 },
        { 142, 69, 52, 70, 14, 33, 2 },
        { 134, 139, 51, 72, 15, 31, 2 },
        { 100, 67, 45, 68, 14, 31, 1 },
        { 0, 139, 51, 71, 9, 31, 2 },
        { 180, 0, 32, 67, 18, 33, 1 },
        { 93, 0, 27, 67, 20, 33, 1 },
        { 69, 0, 24, 67, 24, 33, 1 },
        { 170, 67, 27, 69, 23, 33, 1 },
        { 120, 0, 30, 67, 21, 33, 1 },
        { 212, 0, 32, 67, 21, 33, 1 },
        { 150, 0, 30, 67, 23, 33, 1 },
        { 0, 0, 33, 66, 20, 33, 1 },
        { 107, 0, 40, 82, 26, 18, 3 },
        { 0, 85, 50, 85, 27, 15, 3 },
        { 172, 85, 51, 98, 23, 1, 3 },
        { 127, 85, 45, 96, 30, 3, 3 },
        { 77, 85, 50, 93, 30, 6, 3 },
        { 213, 139, 33, 73, 27, 27, 2 },
        { 47, 0, 30, 81, 21, 19, 3 },
        { 77, 0, 30, 81, 26, 19, 3 },
        { 213, 0, 33, 85, 27, 15, 3 },
        { 227, 67, 30, 69, 27, 31, 1 },
        { 188, 0, 34, 60, 19, 40, 4 },
        { 0, 120, 81, 78, -6, 21, 4 },
        { 133, 60, 101, 60, -10, 39, 4 },
        { 0, 0, 57, 31, 12, 69, 4 },
        { 114, 0, 37, 45, 19, 54, 4 },
        { 188, 0, 34, 60, 19, 40, 4 },
        { 0, 60, 34, 60, 27, 40, 4 },
        { 81, 120, 81, 78, 1, 21, 4 },
        { 34, 60, 99, 60, -11, 39, 4 },
        { 57, 0, 57, 31, 7, 69, 4 },
        { 151, 0, 37, 45, 19, 54, 4 },
        { 0, 60, 34, 60, 27, 40, 4 }
    };
    
    // sprite entry format: {srcX, srcY, width, height, offsetX, offsetY, sheet}

    public static final int sideOffsets[] = { 0, 3, 3, 3, 10, 10, 10, 16, 23, 27, 31, 31, 35, 35, 39, 44, 49, 54 };
    /**
     * Frame counts per animation. Together with sideOffsets, frame f of animation a is row
     * sideOffsets[a] + f, where f = animFrame >> 4.
     */
    public static final int sideLengths[] = { 3, 6, 6, 6, 6, 6, 6, 7, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6 };
    public static final int sideFrames[] = { 4, 5, 7, 9, 4, 6, 8, 7, 10, 10, 10, 10, 10, 10, 8, 5, 8, 8 };

    /**
     * The gauge is built before the sides because each Side receives it. Each match gets its own
     * upgrades rows and a 715-int history.
     */
    public Match(Game game) {
        this.loadStep = 0;
        this.ended = false;
        this.redraw = false;
        this.holdPending = false;
        this.active = false;
        this.computerWon = false;
        this.barLevel = 0;
        this.direction = 1;
        this.state = 0;
        this.mode = 0;
        this.skinIndex = 0;
        this.ready = false;
        this.background = null;
        this.palette = null;
        this.setWinners = new int[] { -1, -1, -1 };
        this.lockLevel = 0;
        this.announcement = -1;
        this.announceOffset = -1;
        this.announceExtra = 0;
        this.announceTimer = 0;
        this.roundTime = 0;
        this.waitTimer = 0;
        this.bonusPoints = 0;
        this.setCount = 0;
        this.roundIndex = 0;
        this.stepCount = 0;
        this.finalStep = false;
        this.reversed = false;
        this.activeSide = 0;
        this.faults = 0;
        this.idleTime = 0;
        this.timerRunning = false;
        this.leadSide = 0;
        this.countdown = 0;
        this.elapsed = 0;
        this.setOver = false;
        this.matchOver = false;
        this.matchWinner = 0;
        this.upgrades = new int[][]{{84, 0, 0, 0, 0, 0}, {86, 0, 0, 0, 0, 0}, {88, 0, 0, 0, 0, 0}, {85, 0, 0, 0, 0, 0}, {87, 0, 0, 0, 0, 0}};
        this.history = new int[715];
        this.historyRead = 0;
        this.historyWrite = 0;
        this.historyTimer = 0;
        this.dropActive = false;
        this.crcReady = false;
        this.crcTable = new long[256];
        this.game = game;
        this.sprites = this.game.sprites;
        this.originX = this.game.centerX;
        // Placeholder origin until step 0 of loading adds the background's vertical centring.
        this.originY = -59;
        this.gauge = new Gauge(this.game, this);
        this.sides[0] = new Side(this.game, this, this.gauge, true, true);
        this.sides[1] = new Side(this.game, this, this.gauge, false, false);
    }
    /**
     * What outlives a match: the hit count (column 1) and the progress (column 3) of each
     * upgrades row.
     */
    public void persist(DataInputStream in, DataOutputStream out, boolean saving) throws IOException {
        // Save and load walk the rows in the same order and move two ints per row, 10 ints in all.
        // Changing the order or the columns makes older saved streams load into the wrong fields.
        for (int i = 0; i < 5; ++i) {
            if (saving) {
                out.writeInt(this.upgrades[i][1]);
                out.writeInt(this.upgrades[i][3]);
            } else {
                this.upgrades[i][1] = in.readInt();
                this.upgrades[i][3] = in.readInt();
            }
        }
    }

    /**
     * Returns true once the final step has run. Progress per step is 100 / imageCount + 1 percent,
     * so with 20 images each step adds 6. A failed asset still advances loadStep, because
     * loadAsset reports it as not done.
     */
    public boolean loadNextStep() {
        boolean done = this.loadAsset(this.loadStep);
        if (!done) {
            this.game.sprites.setLoadProgress(this.loadStep * (100 / (Sprites.MATCH_IMAGE_END - Sprites.MATCH_FIRST_IMAGE) + 1));
            ++this.loadStep;
        } else {
            this.game.sprites.setLoadProgress(100);
            this.game.sprites.finishLoading();
        }

        // Collects after every step so that the next image decodes with as much free memory as
        // possible.
        System.gc();
        return done;
    }

    /**
     * Performs one load step and returns true only for the first step past the image range. Any
     * exception is swallowed and reported as false.
     */
    public boolean loadAsset(int step) {
        boolean done   = false;
        int     index  = Sprites.MATCH_FIRST_IMAGE + (step - 1);
        boolean training = this.mode == 2;

        try {
            System.gc();
            Thread.yield();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                ;
            }

            // Step 0 loads the background for skinIndex and centres the scene vertically around
            // it.
            if (step == 0) {
                try {
                    this.background = Image.createImage("/" + backgroundNames[this.skinIndex] + ".png");
                    this.backgroundHeight = this.background.getHeight();
                    // Adds half the spare height to the origin. For example, a 416-pixel
                    // background on a 480-pixel screen moves it down by 32.
                    this.originY = -59 + (this.game.screenHeight - this.backgroundHeight >> 1);
                } catch (Exception e) {
                    // With a height of 0, paint's letterbox fill covers the whole screen.
                    this.backgroundHeight = 0;
                }
            } else if (index < Sprites.MATCH_IMAGE_END) {
                // Slots already filled are kept, so sheets that are still loaded are not rebuilt.
                if (this.sprites.images[index] == null) {
                    // Only the range picked by playerStats[6] is built: the regular sheets when it
                    // is 0, the alternate sheets otherwise. The other range stays null. imageSizes
                    // starts at 1, 10, 5 and 14 for the four ranges.
                    if (index >= Sprites.PLAYER_FIRST_SHEET && index <= Sprites.PLAYER_LAST_SHEET) {
                        if (this.sprites.playerStats[6] == 0) {
                            // The player's sheets always swap the part C row, using side 1's
                            // palette choices.
                            this.sprites.images[index] = this.buildCharacterImage(
                                true,
                                Sprites.imagePaths[index],
                                Sprites.imageSizes[1 + (index - Sprites.PLAYER_FIRST_SHEET)],
                                this.sides[1].paletteA, this.sides[1].paletteB, this.sides[1].paletteC, this.sides[1].paletteD, this.sides[1].paletteE
                            );
                        }
                    } else if (index >= Sprites.PLAYER_ALT_FIRST_SHEET && index <= Sprites.PLAYER_ALT_LAST_SHEET) {
                        if (this.sprites.playerStats[6] != 0) {
                            this.sprites.images[index] = this.buildCharacterImage(
                                true,
                                Sprites.imagePaths[index],
                                Sprites.imageSizes[10 + (index - Sprites.PLAYER_ALT_FIRST_SHEET)],
                                this.sides[1].paletteA, this.sides[1].paletteB, this.sides[1].paletteC, this.sides[1].paletteD, this.sides[1].paletteE
                            );
                        }
                    } else if (index >= Sprites.OPPONENT_FIRST_SHEET && index <= Sprites.OPPONENT_LAST_SHEET) {
                        // Opponents numbered 10 and up use the alternate sheets. In mode 2
                        // the opponent's part C row is swapped as well.
                        if (this.sprites.opponent < 10) {
                            // The opponent's sheets swap part C only in mode 2 and use side 0's
                            // palette choices.
                            this.sprites.images[index] = this.buildCharacterImage(
                                training,
                                Sprites.imagePaths[index],
                                Sprites.imageSizes[5 + (index - Sprites.OPPONENT_FIRST_SHEET)],
                                this.sides[0].paletteA, this.sides[0].paletteB, this.sides[0].paletteC, this.sides[0].paletteD, this.sides[0].paletteE
                            );
                        }
                    } else if (index >= Sprites.OPPONENT_ALT_FIRST_SHEET && index <= Sprites.OPPONENT_ALT_LAST_SHEET) {
                        if (this.sprites.opponent >= 10) {
                            this.sprites.images[index] = this.buildCharacterImage(
                                training,
                                Sprites.imagePaths[index],
                                Sprites.imageSizes[14 + (index - Sprites.OPPONENT_ALT_FIRST_SHEET)],
                                this.sides[0].paletteA, this.sides[0].paletteB, this.sides[0].paletteC, this.sides[0].paletteD, this.sides[0].paletteE
                            );
                        }
                    } else {
                        try {
                            // Other match images load unchanged. A failure leaves the slot null,
                            // and drawing code skips null images.
                            this.sprites.images[index] = Image.createImage(Sprites.imagePaths[index]);
                        } catch (Exception e) {
                            this.sprites.images[index] = null;
                        }
                    }
                }
            } else {
                // Final step: the overlay sits at the world origin and the props at fixed world
                // points. Each position is read straight after its own projection.
                this.projectToScreen(0, 0, 0);
                // Anchored by its bottom edge, a quarter of the sprite height below the projected
                // point.
                this.overlayY = this.screenY + (Sprites.spriteRects[Sprites.OVERLAY_SPRITE][3] >> 2);
                this.projectToScreen(-4480, 0, 0);
                this.leftPropX = this.screenX;
                this.leftPropY = this.screenY + (Sprites.spriteRects[Sprites.LEFT_PROP][3] >> 3);
                this.projectToScreen(-3680, 0, 800);
                this.leftFarPropX = this.screenX;
                this.leftFarPropY = this.screenY + (Sprites.spriteRects[Sprites.LEFT_FAR_PROP][3] / 3);
                this.projectToScreen(3680, 0, -640);
                this.rightPropX = this.screenX;
                this.rightPropY = this.screenY + (Sprites.spriteRects[Sprites.RIGHT_PROP][3] / 3);
                this.ready = true;
                done = true;
            }
        } catch (Exception e) {
            ;
        }

        return done;
    }

    /**
     * Drops the background, the palette and every match image so they can be collected. ready is
     * cleared first, so a second call does nothing.
     */
    public void unloadAssets() {
        if (this.ready) {
            this.ready = false;
            System.gc();
            this.background = null;
            this.palette = null;

            for (int i = Sprites.MATCH_FIRST_IMAGE; i < Sprites.MATCH_IMAGE_END; ++i) {
                this.sprites.images[i] = null;
            }

            System.gc();
            Thread.yield();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * Starts a new match. It stops sounds, clears scores and per-side counters, copies each
     * upgrade's progress into column 2, and enters state 0 for the mode's countdown time.
     */
    public void reset(boolean restart) {
        this.game.sound.stopAll();
        this.game.matchRunning = true;
        this.active = false;
        this.holdPending = false;
        this.state = 0;
        this.roundTime = roundDurations[this.mode];
        this.computerWon = false;
        this.ended = false;
        // With frameTime at 0, the first update subtracts nothing from the timers.
        this.game.frameTime = 0L;
        this.dropActive = false;

        int i;
        for (i = 0; i < 2; ++i) {
            this.sides[i].setsWon = 0;
            this.sides[i].gameCount = 0;

            for (int j = 0; j < 6; ++j) {
                this.sides[i].counters[j] = 0;
            }
        }

        this.setCount   = 0;
        this.stepCount  = 0;
        // With stepCount 0, this is true only when roundLengths[roundIndex] is 1, which means
        // roundIndex 0.
        if (this.stepCount + 1 >= roundLengths[this.roundIndex]) {
            this.finalStep = true;
        } else {
            this.finalStep = false;
        }
        this.reversed   = false;
        this.phaseTimer = 1000;
        // In mode 2, side 0 starts. Otherwise side 1 does.
        if (this.mode == 2) {
            this.activeSide = 0;
        } else {
            this.activeSide = 1;
        }
        this.announcement     = -1;
        this.announceOffset   = -1;
        this.announceTimer    = 0;
        // A lock of 0 lets the priority-0 clear in startRound through.
        this.lockLevel        = 0;

        for (i = 0; i < 3; ++i) {
            this.setWinners[i] = -1;
        }

        // Clears the per-match level count and the flash timer. Column 2 keeps the starting
        // progress for comparison.
        for (i = 0; i < 5; ++i) {
            this.upgrades[i][4] = 0;
            this.upgrades[i][5] = 0;
            this.upgrades[i][2] = this.upgrades[i][3];
        }

        this.startRound();
    }

    /**
     * Sets both scores to 0, or to 100 when reversed, picks the direction from the starting side,
     * and begins a fresh turn. The closing priority-0 clear removes an announcement only when the
     * lock is 0 or below.
     */
    private void startRound() {
        int level = 0;
        if (this.reversed) {
            level = 100;
        }

        for (int i = 0; i < 2; ++i) {
            this.sides[i].points = level;
        }

        if (this.activeSide == 0) {
            this.direction = 1;
        } else {
            this.direction = 4;
        }

        this.faults = 0;
        // true keeps the direction just chosen. false would flip it at once.
        this.beginTurn(true);
        this.showAnnouncement(-1, -1, 0, 0, 0);
    }

    /**
     * Runs one frame: the state machine first, then the right soft key, which is checked in every
     * state and opens the menu.
     */
    public void update() {
        if (this.ended) {
            this.game.repaint = true;
            this.game.sprites.updateMenu();
        } else {
            this.game.repaint = true;
            switch (this.state) {
                case 0:
                    this.tickTimers();
                    // Subtracts the last frame's length in milliseconds. When the counter reaches
                    // zero, play begins.
                    this.roundTime -= this.game.frameTime;
                    if (this.roundTime <= 0) {
                        this.state   = 1;
                        this.redraw  = true;
                    }

                    // Holds both sides on ANIM_READY frame 1 (16 >> 4) for the whole countdown.
                    this.sides[0].setAnimation(Side.ANIM_READY, false);
                    this.sides[0].animFrame = 16;
                    this.sides[1].setAnimation(Side.ANIM_READY, false);
                    this.sides[1].animFrame = 16;
                    break;

                case 1:
                    if (this.holdPending) {
                        this.tickTimers();
                        break;
                    }

                    // Side 0 updates before side 1, then the gauge. Timers and the history
                    // snapshot follow, so the snapshot holds this frame's positions.
                    this.sides[0].update(0);
                    this.sides[1].update(1);
                    this.gauge.update();
                    this.tickTimers();
                    this.recordHistory();
                    // The turn ends once gauge.state is 0 and, outside mode 2, the score has been
                    // shown for 2000 ms.
                    if (this.gauge.state == 0 && (this.mode == 2 || this.elapsed >= 2000)) {
                        // A replay runs only when the side in the lead is computer-controlled, and
                        // never in mode 2.
                        if (this.mode != 2 && !this.sides[this.leadSide].human) {
                            this.game.clearKeys();
                            this.state  = 4;
                            this.redraw = true;
                        } else {
                            // Exactly one fault continues the turn. Any other count flips the
                            // direction and clears the faults.
                            this.beginTurn(this.faults == 1);
                        }
                    }
                    break;

                case 2:
                    this.sides[0].update(0);
                    this.sides[1].update(1);
                    this.gauge.update();
                    this.tickTimers();
                    // Either confirm key ends the wait. Keys and the sides' input are cleared so
                    // the press does not carry into the next round.
                    if (this.game.firePressed || this.game.leftSoftPressed) {
                        this.game.clearKeys();
                        this.sides[0].clearInput();
                        this.sides[1].clearInput();
                        // matchOver means one side has won two sets, so the match ends through
                        // state 3.
                        if (this.matchOver) {
                            if (!this.sides[this.matchWinner].human) {
                                this.showAnnouncement(149, -1, this.game.centerY, 6000, 3);
                            } else {
                                this.showAnnouncement(150, -1, this.game.centerY, 6000, 3);
                            }

                            this.state     = 3;
                            this.waitTimer = 5000;
                        } else {
                            this.state = 1;
                            // Toggles 0 and 1, so the rounds alternate their starting side.
                            ++this.activeSide;
                            this.activeSide &= 1;
                            this.startRound();
                        }
                    }
                    break;

                case 3:
                    this.sides[0].update(0);
                    this.sides[1].update(1);
                    this.gauge.update();
                    this.tickTimers();
                    this.waitTimer -= this.game.frameTime;
                    // Ends after 5000 ms or on a key, and then stops the match loop.
                    if (this.waitTimer <= 0 || this.game.firePressed || this.game.leftSoftPressed) {
                        this.game.firePressed = false;
                        this.game.leftSoftPressed = false;
                        this.game.matchRunning = false;
                        this.game.sprites.finishMatch();
                    }
                    break;

                case 4:
                    // Plays one snapshot per frame until the buffer drains or a key is pressed,
                    // then resumes play the same way state 1 ends a turn.
                    if (this.replayNext() || this.game.firePressed || this.game.leftSoftPressed) {
                        this.game.clearKeys();
                        this.sides[0].clearInput();
                        this.sides[1].clearInput();
                        this.state = 1;
                        this.beginTurn(this.faults == 1);
                    }
            }

            // Opening the menu also sets redraw, so the scene is drawn once more beneath the menu.
            if (this.game.rightSoftPressed) {
                this.game.leftSoftPressed = false;
                this.game.rightSoftPressed = false;
                this.ended    = true;
                this.sprites.openMenu();
                this.game.repaint = true;
                this.redraw  = true;
            }
        }
    }

    /**
     * Draws the scene unless the menu is up, and redraw forces one scene draw beneath it. The
     * layers are background, gauge shadow, objects sorted by depth around the two sides with the
     * overlay and props between them, the HUD, the power bar and the soft keys. When ended, the
     * menu is drawn last.
     */
    public void paint(Graphics graphics) {
        if (!this.ended || this.redraw) {
            this.barY = -1;
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            // Fills black bars above and below a background shorter than the screen.
            if (this.backgroundHeight < this.game.screenHeight) {
                int gap = this.game.screenHeight - this.backgroundHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.game.screenWidth, gap);
                graphics.fillRect(0, this.game.screenHeight - gap, this.game.screenWidth, gap);
            }

            if (this.background != null) {
                // Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
                graphics.drawImage(this.background, this.game.centerX, this.game.screenHeight >> 1, 3);
            }

            this.redraw = false;
            // Projects the gauge's ground point, centres its shadow box on it, and stores the
            // corner on the gauge for its own painting.
            this.projectToScreen(this.gauge.x, 0, this.gauge.z);
            this.screenX -= this.gauge.shadowWidth >> 1;
            this.screenY -= this.gauge.shadowHeight >> 1;
            this.gauge.screenX = this.screenX;
            this.gauge.screenY = this.screenY;
            graphics.setColor(0);
            // The shadow is a black rectangle half the box height tall.
            graphics.fillRect(this.screenX, this.screenY, this.gauge.shadowWidth, this.gauge.shadowHeight >> 1);

            // Draw back to front by depth
            if (this.dropLane > this.sides[0].worldZ) {
                this.paintDrop(graphics);
            }

            if (this.gauge.z > this.sides[0].worldZ) {
                this.gauge.paint(graphics);
            }

            this.paintSide0(graphics);

            // Objects whose z lies between 0 and side 0's depth go in front of side 0 but behind
            // the overlay and props.
            if (this.dropLane <= this.sides[0].worldZ && this.dropLane > 0) {
                this.paintDrop(graphics);
            }

            if (this.gauge.z <= this.sides[0].worldZ && this.gauge.z > 0) {
                this.gauge.paint(graphics);
            }

            // Restores the full clip, because the sprite draws above narrowed it.
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

            if (this.sprites.images[Sprites.OVERLAY_IMAGE] != null) {
                // Anchor 33 is BOTTOM | HCENTER, so overlayY is the image's bottom edge.
                graphics.drawImage(this.sprites.images[Sprites.OVERLAY_IMAGE], this.game.centerX, this.overlayY, 33);
            }

            // The far prop is drawn first so that nearer ones cover it.
            this.sprites.drawSprite(graphics, Sprites.LEFT_FAR_PROP, this.leftFarPropX, this.leftFarPropY, 0, 33);
            this.sprites.drawSprite(graphics, Sprites.RIGHT_PROP, this.rightPropX, this.rightPropY, 0, 33);
            this.sprites.drawSprite(graphics, Sprites.LEFT_PROP, this.leftPropX, this.leftPropY, 0, 33);

            // Objects with z from 0 down to side 1's depth go between the props and side 1.
            if (this.dropLane <= 0 && this.dropLane >= this.sides[1].worldZ) {
                this.paintDrop(graphics);
            }

            if (this.gauge.z <= 0 && this.gauge.z >= this.sides[1].worldZ) {
                this.gauge.paint(graphics);
            }

            this.paintSide1(graphics);

            // Objects at or below side 1's depth go on top of side 1.
            if (this.dropLane <= this.sides[1].worldZ) {
                this.paintDrop(graphics);
            }

            if (this.gauge.z <= this.sides[1].worldZ) {
                this.gauge.paint(graphics);
            }

            // HUD before the bar, so the bar stays visible above it.
            this.paintHud(graphics);

            // Shown only if the active side was drawn this frame (barY set), has charge, and is in
            // pose 1 or 2.
            if (this.barY != -1 && this.barLevel > 0 && (this.sides[this.activeSide].pose == 1 || this.sides[this.activeSide].pose == 2)) {
                // For example, barLevel 800 gives 50 * 41 / 100 = 20 of 41 pixels, capped at 41.
                int fill = (this.barLevel >> 4) * 41 / 100;
                if (fill > 41) {
                    fill = 41;
                }

                graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(this.barX, this.barY, 9, 41);
                // At 1440 or more the bar is full and alternates between two colours on even and
                // odd frames.
                if (this.barLevel >= 1440) {
                    fill = 41;
                    if ((Game.frameCounter & 1) == 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16776960);
                    }
                } else {
                    graphics.setColor(16752640);
                }

                // Filled from the bottom, then outlined.
                graphics.fillRect(this.barX, this.barY + 41 - fill, 9, fill);
                graphics.setColor(16777215);
                graphics.drawRect(this.barX, this.barY, 9, 41);
            }

            // The left soft key shows the skip label only in state 2 or 3 without an announcement,
            // and in state 4.
            if (!this.ended) {
                graphics.setColor(0);
                int leftLabel = -1;
                if (this.state == 2 && this.announcement == -1
                    || this.state == 3 && this.announcement == -1
                    || this.state == 4) {
                    leftLabel = Game.skipLabel;
                }

                this.game.drawSoftKeys(graphics, leftLabel, Game.pauseLabel);
            }
        }

        if (this.ended) {
            this.game.sprites.paintMenu(graphics);
            this.game.drawSoftKeys(graphics, Game.selectLabel, Game.backLabel);
        }
    }

    /**
     * Picks the frame as sideOffsets[animation] + (animFrame >> 4). Animation start 10 with
     * animFrame 35 gives row 12.
     */
    private void paintSide0(Graphics graphics) {
        int poseIndex = sideOffsets[this.sides[0].animation] + (this.sides[0].animFrame >> 4);
        int spriteBase = Sprites.OPPONENT_FIRST_SHEET;
        if (this.sides[0].animation == Side.ANIM_TRAILING_SECOND || this.sides[0].animation == Side.ANIM_TRAILING_FIRST) {
            // For the two trailing animations, the index moves back by the combined frame counts
            // of cheer, trophy and celebrate.
            poseIndex -= sideLengths[Side.ANIM_CHEER] + sideLengths[Side.ANIM_TROPHY] + sideLengths[Side.ANIM_CELEBRATE];
        }

        if (this.sprites.opponent >= 10) {
            spriteBase = Sprites.OPPONENT_ALT_FIRST_SHEET;
            poseIndex += 47;
        }

        // Draws nothing while the frame's sheet is not loaded. The sheet column counts from 1.
        if (this.sprites.images[spriteBase + spriteTable[poseIndex][6] - 1] != null) {
            this.projectToScreen(this.sides[0].worldX, 0, this.sides[0].worldZ);
            // The side's box corner sits 34 left of and 80 above the projected foot point.
            // paintHud places the name from this corner.
            this.screenX -= 34;
            this.screenY -= 80;
            this.sides[0].x = this.screenX;
            this.sides[0].y = this.screenY;
            if (0 == this.activeSide) {
                // The bar sits 20 pixels above the box, against its right edge.
                this.barX = this.screenX + 52 - 9;
                this.barY = this.screenY - 20;
            }

            this.screenX += spriteTable[poseIndex][4];
            this.screenY += spriteTable[poseIndex][5];
            // Skips frames that lie fully off screen.
            if (this.screenX > -spriteTable[poseIndex][2] && this.screenX < this.game.screenWidth
                && this.screenY > -spriteTable[poseIndex][3] && this.screenY < this.game.screenHeight) {
                graphics.setClip(this.screenX, this.screenY, spriteTable[poseIndex][2], spriteTable[poseIndex][3]);
                // Clips to the frame's size at the target spot and draws the whole sheet shifted
                // by the frame's source corner, so only that frame shows. Anchor 20 is TOP | LEFT.
                graphics.drawImage(this.sprites.images[spriteBase + spriteTable[poseIndex][6] - 1], this.screenX - spriteTable[poseIndex][0], this.screenY - spriteTable[poseIndex][1], 20);
            }
        }
    }

    /**
     * Same as paintSide0, but for side 1 from clothSpriteTable. The alternate sheets start 61 rows
     * later, and the box corner is offset by 43 and 97.
     */
    private void paintSide1(Graphics graphics) {
        int poseIndex = sideOffsets[this.sides[1].animation] + (this.sides[1].animFrame >> 4);
        int spriteBase = Sprites.PLAYER_FIRST_SHEET;
        if (this.sprites.playerStats[6] != 0) {
            spriteBase = Sprites.PLAYER_ALT_FIRST_SHEET;
            poseIndex += 61;
        }

        if (this.sprites.images[spriteBase + clothSpriteTable[poseIndex][6] - 1] != null) {
            this.projectToScreen(this.sides[1].worldX, 0, this.sides[1].worldZ);
            this.screenX -= 43;
            this.screenY -= 97;
            this.sides[1].x = this.screenX;
            this.sides[1].y = this.screenY;
            if (1 == this.activeSide) {
                this.barX = this.screenX + 77 - 9;
                this.barY = this.screenY - 20;
            }

            this.screenX += clothSpriteTable[poseIndex][4];
            this.screenY += clothSpriteTable[poseIndex][5];
            if (this.screenX > -clothSpriteTable[poseIndex][2] && this.screenX < this.game.screenWidth
                && this.screenY > -clothSpriteTable[poseIndex][3] && this.screenY < this.game.screenHeight) {
                graphics.setClip(this.screenX, this.screenY, clothSpriteTable[poseIndex][2], clothSpriteTable[poseIndex][3]);
                graphics.drawImage(this.sprites.images[spriteBase + clothSpriteTable[poseIndex][6] - 1], this.screenX - clothSpriteTable[poseIndex][0], this.screenY - clothSpriteTable[poseIndex][1], 20);
            }
        }
    }

    /**
     * With continued false, direction toggles within its pair (1↔2, 3↔4) and faults is cleared.
     */
    public void beginTurn(boolean continued) {
        // Each turn forces a redraw and resets the timers, the history, both positions and the
        // gauge, so the score countdown and the replay restart for this turn.
        this.redraw = true;
        if (!continued) {
            this.faults = 0;
            if (this.direction == 1) {
                this.direction = 2;
            } else if (this.direction == 2) {
                this.direction = 1;
            } else if (this.direction == 3) {
                this.direction = 4;
            } else if (this.direction == 4) {
                this.direction = 3;
            }
        }

        this.timerRunning = false;
        this.countdown    = 2000;
        this.elapsed      = 0;
        this.setOver      = false;
        this.matchOver    = false;
        this.resetHistory();
        this.sides[0].resetPosition(0);
        this.sides[1].resetPosition(1);
        this.gauge.reset();

        // A tie counts side 1 as the leader.
        int leader;
        if (this.sides[0].points > this.sides[1].points) {
            leader = 0;
        } else {
            leader = 1;
        }

        int trailer = leader + 1 & 1;
        boolean decisive = false;
        if (!this.reversed) {
            // Without reversed, 3-3 shows 143 at priority 1. A side at 3 with the other below 3,
            // or any side at 4, makes the turn decisive: 3-1 is decisive, 3-3 is not.
            if (this.sides[0].points == 3 && this.sides[1].points == 3) {
                this.showAnnouncement(143, -1, this.game.centerY, 2000, 1);
            } else if (this.sides[0].points == 3 && this.sides[1].points < 3 || this.sides[1].points == 3 && this.sides[0].points < 3 || this.sides[0].points == 4 || this.sides[1].points == 4) {
                decisive = true;
            }
        } else if (this.sides[leader].points >= 106 && this.sides[trailer].points <= this.sides[leader].points - 1) {
            decisive = true;
        }

        // Shows 147 when the leader already holds one set and 145 otherwise, at priority 3, which
        // replaces the 3-3 message.
        if (decisive) {
            if (this.sides[leader].setsWon == 1) {
                this.showAnnouncement(147, -1, this.game.centerY, 2000, 3);
            } else {
                this.showAnnouncement(145, -1, this.game.centerY, 2000, 3);
            }
        }
    }

    /**
     * setCount must be below 3 on entry, because it indexes setWinners. reset clears it.
     */
    public void endSet() {
        boolean extraBonus = false;

        this.setOver      = false;
        this.matchOver    = false;
        this.timerRunning = false;

        int winner;
        // A tie gives the set to side 1.
        if (this.sides[0].points > this.sides[1].points) {
            winner = 0;
        } else {
            winner = 1;
        }

        int loser = winner + 1 & 1;
        this.game.clearKeys();
        // Moves to state 2, where update waits for a key to start the next round or end the match.
        this.state      = 2;
        this.waitTimer  = 4000;
        this.setOver    = true;
        // Records the set winner before setCount advances, so setCount also counts finished sets
        // for the scoreboard.
        this.setWinners[this.setCount] = winner;
        ++this.setCount;
        ++this.sides[winner].setsWon;
        // The second set won ends the match. computerWon is set only when the computer wins.
        if (this.sides[winner].setsWon == 2) {
            this.matchOver = true;
            this.matchWinner = winner;
            if (!this.sides[winner].human) {
                this.computerWon = true;
            }
        }

        this.game.sound.play(Sound.SFX_POINT, 64, 1);
        // When side 1 wins, it takes pose 7 and the loser pose 6, and bonusPoints is reset before
        // any award below.
        if (winner == 1) {
            this.sides[winner].pose = 7;
            this.sides[loser].pose = 6;
            this.bonusPoints = 0;
            if (this.matchOver) {
                // Winning round 6 in mode 0 earns the trophy and 5 bonus points. Any other
                // match win earns 3.
                if (this.game.sprites.round == 6 && this.mode == 0) {
                    this.sides[winner].setAnimation(Side.ANIM_TROPHY, true);
                    this.bonusPoints = 5;
                } else {
                    this.sides[winner].setAnimation(Side.ANIM_CELEBRATE, true);
                    this.bonusPoints = 3;
                }
            } else if (extraBonus) {
                this.sides[winner].setAnimation(Side.ANIM_CELEBRATE, true);
                this.bonusPoints = 2;
            }
        } else {
            // When side 0 wins, both sides take pose 6 and ANIM_READY, and bonusPoints keeps its
            // value.
            this.sides[0].pose = 6;
            this.sides[0].setAnimation(Side.ANIM_READY, true);
            this.sides[1].pose = 6;
            this.sides[1].setAnimation(Side.ANIM_READY, true);
        }
    }

    // Perspective projection of a world point into screenX/screenY
    public void projectToScreen(int x, int y, int z) {
        // Moves the point to the camera, rotates it about the x axis by a fixed angle (the >> 10
        // rescales the sin and cos products), then divides by depth.
        short angle = 0x8A;
        int dx = z - -27284;
        int dy = y - 17182;
        int depth = dx * Game.cos(angle) - dy * Game.sin(angle) >> 10;
        int sy = dy * Game.cos(angle) + dx * Game.sin(angle) >> 10;
        // Keeps the divisions below from dividing by zero.
        if (depth == 0) {
            depth++;
        }
        this.screenX = this.originX - x * 1251 / depth;
        this.screenY = this.originY - sy * 863 / depth;
        // dy + 17182 is y again, so height moves the point by its own perspective-scaled amount.
        this.screenY += (dy + 17182) * 863 / depth;
    }

    /**
     * Shows string id for duration milliseconds, counted down by tickTimers, when priority is at
     * least the current lock. Equal priority replaces the current message, and a lower one is
     * ignored.
     */
    public void showAnnouncement(int id, int offset, int extra, int duration, int priority) {
        if (priority >= this.lockLevel) {
            // Redraws when an announcement appears where none was shown.
            if (this.announcement == -1) {
                this.redraw = true;
            }

            this.announcement   = id;
            this.announceOffset = offset;
            this.announceExtra  = extra;
            this.announceTimer  = duration;
            // id -1 clears the message and drops the lock to -1, so the next request of any
            // priority is accepted.
            if (id == -1) {
                this.lockLevel = -1;
                this.redraw    = true;
            } else {
                this.lockLevel = priority;
            }
        }
    }

    public void paintAnnouncement(Graphics graphics) {
        if (this.announcement != -1) {
            // Centres one font line vertically on centerY. drawText turns anchor 17, TOP |
            // HCENTER, into a left shift of half the text width.
            int y = this.game.centerY - (Sprites.spriteRects[Sprites.FONT_A][3] >> 1);
            this.drawText(graphics, Strings.get(this.announcement), this.game.centerX, y, 17);
            if (this.announceOffset != -1) {
                y += Sprites.spriteRects[Sprites.FONT_A][3] + (Sprites.spriteRects[Sprites.FONT_A][3] >> 1);
                this.drawText(graphics, Strings.get(this.announcement), this.game.centerX, y, 17);
            }
        }
    }

    /**
     * Sums glyph widths with the same character mapping as drawText: space, four accented capitals
     * by code, period and A to Z. Any other character, lowercase included, adds no width.
     */
    public int measureText(String text) {
        int len   = text.length();
        int total = 0;

        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                total += Sprites.spriteRects[Sprites.FONT_SPACING_GLYPH][2];
            } else {
                int id = -1;
                if (ch == 201) {
                    id = Sprites.FONT_E_ACUTE;
                } else if (ch == 192) {
                    id = Sprites.FONT_A_GRAVE;
                } else if (ch == 220) {
                    id = Sprites.FONT_U_UMLAUT;
                } else if (ch == 211) {
                    id = Sprites.FONT_O_ACUTE;
                } else if (ch == 46) {
                    id = Sprites.FONT_PERIOD;
                } else if (ch >= 65 && ch <= 90) {
                    // Capitals map in order, so 'C' (67) becomes FONT_A + 2.
                    id = Sprites.FONT_A + (ch - 65);
                }

                if (id != -1) {
                    total += Sprites.spriteRects[id][2];
                }
            }
        }

        return total;
    }

    /**
     * Draws nothing until the font image is loaded. Alignment is applied here by moving x, and
     * each glyph is then drawn TOP | LEFT.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int align) {
        if (this.sprites.images[Sprites.FONT_IMAGE] != null) {
            if ((align & Graphics.HCENTER) != 0) {
                x -= this.measureText(text) >> 1;
            } else if ((align & Graphics.RIGHT) != 0) {
                x -= this.measureText(text);
            }

            int len = text.length();

            for (int i = 0; i < len; ++i) {
                char ch = text.charAt(i);
                if (ch == ' ') {
                    x += Sprites.spriteRects[Sprites.FONT_SPACING_GLYPH][2];
                } else {
                    int id = -1;
                    if (ch == 201) {
                        id = Sprites.FONT_E_ACUTE;
                    } else if (ch == 192) {
                        id = Sprites.FONT_A_GRAVE;
                    } else if (ch == 220) {
                        id = Sprites.FONT_U_UMLAUT;
                    } else if (ch == 211) {
                        id = Sprites.FONT_O_ACUTE;
                    } else if (ch == 46) {
                        id = Sprites.FONT_PERIOD;
                    } else if (ch >= 65 && ch <= 90) {
                        id = Sprites.FONT_A + (ch - 65);
                    }

                    if (id != -1) {
                        this.sprites.drawSprite(graphics, id, x, y, 0, 20);
                        x += Sprites.spriteRects[id][2];
                    }
                }
            }
        }
    }

    private void tickTimers() {
        // Upgrade flash timers (column 5) only count down in mode 2, the only mode that
        // draws the upgrade meters.
        if (this.mode == 2) {
            for (int i = 0; i < 5; ++i) {
                if (this.upgrades[i][5] > 0) {
                    this.upgrades[i][5] -= this.game.frameTime;
                }
            }
        }

        // Counts down the shown announcement. On expiry it is cleared and the lock dropped, unless
        // the 151 to 152 chain applies.
        if (this.announcement != -1) {
            this.announceTimer -= this.game.frameTime;
            if (this.announceTimer <= 0) {
                // While holdPending, 151 is followed by 152 at priority 6. holdPending is cleared
                // when a message then expires.
                if (this.holdPending && this.announcement == 151) {
                    this.showAnnouncement(152, -1, this.game.centerY, 2000, 6);
                } else {
                    this.holdPending = false;
                    this.announcement = -1;
                    this.lockLevel    = -1;
                    this.redraw      = true;
                }
            }
        }
    }

    /**
     * Replay shows only a blinking caption. Mode 2 shows the upgrade meters. Other modes show the
     * opening band, the score once the countdown ends, and the scoreboard after a set.
     * Announcements go on top everywhere except the replay.
     */
    private void paintHud(Graphics graphics) {
        if (this.state == 4) {
            // Bit 1 of the frame counter shows the caption for two frames and hides it for two.
            if ((Game.frameCounter & 2) == 0) {
                this.drawText(graphics, Strings.get(144), 4, 4, 20);
            }

        } else {
            if (this.mode == 2) {
                // Black box sized to the title text plus 4 pixels, drawn with font 3.
                int labelWidth = 4 + this.game.textWidth(Strings.get(89), 3);
                int lineHeight = this.game.fontHeights[3] + 2;
                int left = 2;
                int top = 3;
                graphics.setColor(0);
                graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                graphics.fillRect(left, top, labelWidth, lineHeight);
                this.game.drawString(graphics, Strings.get(89), left + 2, top + 1, 20, -1, 3, false);
                int labelColumn = 44;
                int meterWidth = 40;
                int meterHeight = 6;
                int meterBottom = meterHeight - 1;
                int meterLeft = left + labelColumn;
                int rowY = 8 + lineHeight;

                for (int i = 0; i < 5; ++i) {
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left, rowY, labelColumn + meterWidth, meterHeight);
                    if (this.upgrades[i][5] > 0) {
                        if ((Game.frameCounter & 2) != 0) {
                            graphics.setColor(16777215);
                            // Meter width is 38 * progress / 100, so progress 50 fills 19 pixels.
                            // While column 5 is above 0 the fill blinks.
                            graphics.fillRect(meterLeft, rowY, (meterWidth - 2) * this.upgrades[i][3] / 100, meterHeight);
                        }
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(meterLeft, rowY, (meterWidth - 2) * this.upgrades[i][3] / 100, meterHeight);
                    }

                    graphics.setColor(8421504);
                    graphics.drawLine(meterLeft, rowY, left + labelColumn, rowY + meterBottom);
                    graphics.drawLine(meterLeft + meterWidth - 2, rowY, meterLeft + meterWidth - 2, rowY + meterBottom);
                    // The label blinks along with the meter while its flash timer runs.
                    if (this.upgrades[i][5] <= 0 || (Game.frameCounter & 2) != 0) {
                        this.game.drawString(graphics, Strings.get(this.upgrades[i][0]), left + 2, rowY - 4, 20, -1, 3, false);
                    }

                    rowY += lineHeight;
                }
            } else {
                if (this.state == 0) {
                    // Names are centred (anchor 17) on the box corners stored by paintSide0 and
                    // paintSide1. Side 0's name goes below its box and side 1's above.
                    this.game.drawString(graphics, this.sides[0].name, this.sides[0].x + 34, this.sides[0].y + 88, 17, -1, 3, false);
                    this.game.drawString(graphics, this.sides[1].name, this.sides[1].x + 43, this.sides[1].y, 17, -1, 3, false);
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphics.setColor(0);
                    // Black band two font heights tall across centerY, edged with lines.
                    graphics.fillRect(0, this.game.centerY - this.game.fontHeights[3], this.game.screenWidth, this.game.fontHeights[3] << 1);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, this.game.centerY - this.game.fontHeights[3], this.game.screenWidth, this.game.centerY - this.game.fontHeights[3]);
                    graphics.drawLine(0, this.game.centerY + this.game.fontHeights[3], this.game.screenWidth, this.game.centerY + this.game.fontHeights[3]);
                    String label;
                    if (this.mode == 0) {
                        if (this.sprites.round == 6) {
                            label = Strings.get(115);
                        } else if (this.sprites.round == 5) {
                            label = Strings.get(114);
                        } else {
                            // Round number within the current tournament. Round 3 with a base of 2
                            // gives 2.
                            int roundNumber = 1 + (this.sprites.round - Sprites.tournamentRoundBase[Sprites.tournaments[this.sprites.tournament][1]]);
                            label = this.sprites.format(Strings.get(113), roundNumber);
                        }
                    } else if (this.mode == 1) {
                        label = Strings.get(41);
                    } else {
                        label = Strings.get(23);
                    }

                    this.game.drawString(graphics, label, this.game.centerX, this.game.centerY, 3, -1, 3, false);
                }

                if (this.timerRunning) {
                    this.countdown -= this.game.frameTime;
                    if (this.countdown <= 0) {
                        // elapsed only advances here, in paint, while the score is up. update()
                        // case 1 waits for elapsed ≥ 2000 before ending the turn (except in
                        // mode 2), so the turn only ends if the HUD is painted with
                        // timerRunning set.
                        this.elapsed += this.game.frameTime;
                        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                        int textY = this.game.centerY - (Sprites.spriteRects[Sprites.SCORE_DIGIT_0][3] >> 1);
                        if (this.sprites.images[Sprites.SCORE_FONT_IMAGE] != null) {
                            int side0Points = this.sides[0].points;
                            int side1Points = this.sides[1].points;
                            int lang  = Game.language;
                            // lineups has five entries per language, so both scores must be 0 to 4
                            // here.
                            int side0Length = lineups[lang][side0Points].length;
                            int side1Length = lineups[lang][side1Points].length;
                            // The separator gets 2 pixels of padding on each side.
                            int totalWidth = Sprites.spriteRects[Sprites.SCORE_SEPARATOR][2] + 4;

                            int i;
                            for (i = 0; i < side0Length; ++i) {
                                totalWidth += Sprites.spriteRects[lineups[lang][side0Points][i]][2];
                            }

                            for (i = 0; i < side1Length; ++i) {
                                totalWidth += Sprites.spriteRects[lineups[lang][side1Points][i]][2];
                            }

                            int drawX = this.game.centerX - (totalWidth >> 1);

                            // Side 1's score is drawn on the left, then the separator, then side
                            // 0's.
                            for (i = 0; i < side1Length; ++i) {
                                int glyph = lineups[lang][side1Points][i];
                                this.sprites.drawSprite(graphics, glyph, drawX, textY, 0, 20);
                                drawX += Sprites.spriteRects[glyph][2];
                            }

                            this.sprites.drawSprite(graphics, Sprites.SCORE_SEPARATOR, drawX + 2, textY, 0, 20);
                            drawX += Sprites.spriteRects[Sprites.SCORE_SEPARATOR][2] + 4;

                            for (i = 0; i < side0Length; ++i) {
                                int glyph = lineups[lang][side0Points][i];
                                this.sprites.drawSprite(graphics, glyph, drawX, textY, 0, 20);
                                drawX += Sprites.spriteRects[glyph][2];
                            }
                        }

                        int nameY = textY + (Sprites.spriteRects[Sprites.SCORE_DIGIT_0][3] + 4);
                        // Anchor 24 is TOP | RIGHT and 20 is TOP | LEFT, so the names sit 8 pixels
                        // either side of centre.
                        this.game.drawString(graphics, this.sides[1].name, this.game.centerX - 8, nameY, 24, -1, 3, false);
                        this.game.drawString(graphics, this.sides[0].name, this.game.centerX + 8, nameY, 20, -1, 3, false);
                    }
                }

                // The scoreboard appears after a set, outside state 3 and while no announcement is
                // shown.
                if (this.setOver && this.state != 3 && this.announcement == -1) {
                    int boardX = this.game.centerX - (Sprites.spriteRects[Sprites.SCOREBOARD][2] >> 1);
                    int boardY = this.game.centerY - (Sprites.spriteRects[Sprites.SCOREBOARD][3] >> 1);
                    this.sprites.drawSprite(graphics, Sprites.SCOREBOARD, boardX, boardY, 0, 20);

                    int i;
                    for (i = 0; i < this.setCount; ++i) {
                        // Each finished set puts a mark in its column, on the winner's row.
                        this.sprites.drawSprite(graphics, Sprites.SET_MARK, boardX + Sprites.scoreColumnX[i], boardY + Sprites.scoreRowY[this.setWinners[i]], 0, 20);
                    }

                    // After a 2-0 result, both rows of the third column get the unplayed mark.
                    if (this.setCount == 2 && this.setWinners[0] == this.setWinners[1]) {
                        this.sprites.drawSprite(graphics, Sprites.UNPLAYED_MARK, boardX + Sprites.scoreColumnX[2], boardY + Sprites.scoreRowY[0], 0, 20);
                        this.sprites.drawSprite(graphics, Sprites.UNPLAYED_MARK, boardX + Sprites.scoreColumnX[2], boardY + Sprites.scoreRowY[1], 0, 20);
                    }

                    this.game.drawString(graphics, this.sides[0].name, boardX + 52, boardY + 29, 3, -1, 3, false);
                    this.game.drawString(graphics, this.sides[1].name, boardX + 52, boardY + 61, 3, -1, 3, false);
                }
            }

            this.paintAnnouncement(graphics);
        }
    }

    /**
     * Counts one hit for type. When the hits reach the threshold for the current tier, progress
     * grows by amount. Every full 100 gives a level: the player's stat and the matching skill of
     * side 1 grow by 5, and the row flashes for 1000 ms.
     */
    public void addProgress(int type, int amount) {
        int tier = this.sprites.playerStats[type] / 5;
        // The hit count only rises while tier is below 20. A stat of 100 gives tier 20 and stops
        // all progress.
        if (tier < 20 && ++this.upgrades[type][1] >= upgradeThresholds[type][tier]) {
            this.upgrades[type][1] = 0;
            this.upgrades[type][3] += amount;
            if (this.upgrades[type][3] >= 100) {
                // Progress wraps: 90 + 25 = 115 becomes 15 with one more level.
                this.upgrades[type][3] -= 100;
                ++this.upgrades[type][4];
                // Checked at 95 or below before adding 5, so the stat tops out at 100.
                if (this.sprites.playerStats[type] <= 95) {
                    this.sprites.playerStats[type] += 5;
                }

                // Type 0 raises firstSkill, 1 thirdSkill, 2 fifthSkill, 3 secondSkill and 4
                // fourthSkill, each capped the same way.
                switch(type) {
                case 0:
                    if (this.sides[1].firstSkill <= 95) {
                        this.sides[1].firstSkill += 5;
                    }
                    break;

                case 1:
                    if (this.sides[1].thirdSkill <= 95) {
                        this.sides[1].thirdSkill += 5;
                    }
                    break;

                case 2:
                    if (this.sides[1].fifthSkill <= 95) {
                        this.sides[1].fifthSkill += 5;
                    }
                    break;

                case 3:
                    if (this.sides[1].secondSkill <= 95) {
                        this.sides[1].secondSkill += 5;
                    }
                    break;

                case 4:
                    if (this.sides[1].fourthSkill <= 95) {
                        this.sides[1].fourthSkill += 5;
                    }
                }
            }

            this.upgrades[type][5] = 1000;
        }
    }

    /**
     * Read == write empties the buffer. The 1000 ms budget applies once the score timer runs.
     */
    public void resetHistory() {
        this.historyWrite = 0;
        this.historyRead  = 0;
        this.historyTimer = 1000;
    }

    // Ring buffer of 11 values per frame, used for the replay
    public void recordHistory() {
        // Once the score timer runs, recording continues for only 1000 ms, so the replay ends
        // shortly after the score appears.
        if (this.timerRunning) {
            this.historyTimer -= this.game.frameTime;
            if (this.historyTimer < 0) {
                return;
            }
        }

        this.history[this.historyWrite++] = this.gauge.x;
        this.history[this.historyWrite++] = this.gauge.y;
        this.history[this.historyWrite++] = this.gauge.z;
        this.history[this.historyWrite++] = this.sides[0].worldX;
        this.history[this.historyWrite++] = this.sides[0].worldZ;
        this.history[this.historyWrite++] = this.sides[0].animation;
        this.history[this.historyWrite++] = this.sides[0].animFrame;
        this.history[this.historyWrite++] = this.sides[1].worldX;
        this.history[this.historyWrite++] = this.sides[1].worldZ;
        this.history[this.historyWrite++] = this.sides[1].animation;
        this.history[this.historyWrite++] = this.sides[1].animFrame;
        // 715 is 65 * 11, so the write index lands exactly on the end before wrapping.
        if (this.historyWrite >= 715) {
            this.historyWrite = 0;
        }

        // On catching up, the oldest snapshot is dropped, so the buffer holds at most 64
        // snapshots.
        if (this.historyRead == this.historyWrite) {
            this.historyRead += 11;
            if (this.historyRead >= 715) {
                this.historyRead = 0;
            }
        }
    }

    /**
     * Writes the next snapshot over the live gauge and side fields. Returns true when the buffer
     * was already empty or this was its last snapshot.
     */
    public boolean replayNext() {
        if (this.historyWrite == this.historyRead) {
            return true;
        } else {
            this.gauge.x = this.history[this.historyRead++];
            this.gauge.y = this.history[this.historyRead++];
            this.gauge.z = this.history[this.historyRead++];
            this.sides[0].worldX = this.history[this.historyRead++];
            this.sides[0].worldZ = this.history[this.historyRead++];
            this.sides[0].animation = this.history[this.historyRead++];
            this.sides[0].animFrame = this.history[this.historyRead++];
            this.sides[1].worldX = this.history[this.historyRead++];
            this.sides[1].worldZ = this.history[this.historyRead++];
            this.sides[1].animation = this.history[this.historyRead++];
            this.sides[1].animFrame = this.history[this.historyRead++];
            if (this.historyRead >= 715) {
                this.historyRead = 0;
            }

            if (this.historyRead == this.historyWrite) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The position is projected once here. The drop keeps it even if the origin changes later.
     */
    public void dropAt(int worldX, int lane) {
        this.dropLane = lane;
        this.projectToScreen(worldX, 0, lane);
        this.dropX = this.screenX;
        this.dropY = this.screenY;
        this.dropFrame = 0;
        this.dropActive = true;
    }

    /**
     * Advances in paint, 4 per call: frame 0 shows for 3 calls and frames 1 to 3 for 4 calls each.
     * The animation ends on the 16th call.
     */
    public void paintDrop(Graphics graphics) {
        if (this.dropActive) {
            this.dropFrame += 4;
            int frame = this.dropFrame >> 4;
            if (frame > 3) {
                this.dropActive = false;
            } else {
                this.sprites.drawSprite(graphics, Sprites.BOUNCE_FIRST_FRAME + frame, this.dropX, this.dropY, 0, 33);
            }
        }
    }

    /**
     * Rebuilds the current opponent's sheet range from side 0's present palette choices, without
     * the part C swap.
     */
    public void refreshSprites() {
        int first = Sprites.OPPONENT_FIRST_SHEET;
        int last = Sprites.OPPONENT_LAST_SHEET;
        int sizeBase = 5;
        if (this.sprites.opponent >= 10) {
            first = Sprites.OPPONENT_ALT_FIRST_SHEET;
            last = Sprites.OPPONENT_ALT_LAST_SHEET;
            sizeBase = 14;
        }

        for (int i = first; i < last + 1; ++i) {
            if (this.sprites.images[i] != null) {
                this.sprites.images[i] = null;
            }

            this.sprites.images[i] = this.buildCharacterImage(
                false,
                Sprites.imagePaths[i],
                Sprites.imageSizes[sizeBase + (i - first)],
                this.sides[0].paletteA, this.sides[0].paletteB, this.sides[0].paletteC, this.sides[0].paletteD, this.sides[0].paletteE
            );
        }
    }


    /**
     * Reads a PNG template of length bytes, replaces slices of its PLTE data with palette rows
     * chosen by partA to partE, rewrites that chunk's CRC, and decodes the result. Returns null if
     * the palette file cannot be read or no PLTE tag is found.
     */
    public Image buildCharacterImage(boolean swapSkin, String resource, int length, int partA, int partB, int partC, int partD, int partE) {
        byte[] data = new byte[length];

        // Swap the part C row with the alternate colour row
        if (swapSkin) {
            // Only the values 0 and altColour trade places. Any other row number passes through
            // unchanged.
            if (partC == 0) {
                partC = this.sprites.altColour;
            } else if (partC == this.sprites.altColour) {
                partC = 0;
            }
        }

        // Load palette file (Clothes.pal)
        if (this.palette == null) {
            // On a read failure the palette stays null, so the next call tries the file again.
            this.palette = new byte[2880]; // 10 rows × 288 bytes

            DataInputStream palStream;
            try {
                palStream = new DataInputStream(getClass().getResourceAsStream("/Clothes.pal"));
                palStream.readFully(this.palette);
            } catch (Exception e) {
                this.palette = null;
                return null;
            }

            if (palStream != null) {
                try {
                    palStream.close();
                } catch (Exception ignored) {}
            }
        }

        // Load PNG template
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
        try {
            // A resource shorter than length makes readFully throw. The error is ignored, and the
            // rest of data stays zero.
            stream.readFully(data);
        } catch (Exception ignored) {}
        try {
            stream.close();
        } catch (Exception ignored) {}

        // Find PLTE chunk offset
        boolean found = false;
        int pos = 0;
        while (pos + 5 < length && !found) {
            if (data[pos] == 'P' && data[pos+1] == 'L' && data[pos+2] == 'T' && data[pos+3] == 'E') {
                found = true;
            } else {
                pos++;
            }
        }

        if (!found) {
            return null;
        }

        // pos now points at the first palette byte, just after the chunk type.
        pos += 4; // advance past "PLTE"

        // Part A: 0 → pal row partA, slice 0, 48 bytes
        for (int i = 0; i < 48; i++) {
            // In the 768-byte palette data, part A fills bytes 0-47, B 48-71, C 96-143, D 144-167
            // and E 528-671. The other bytes keep the template's colours.
            data[pos + 0 + i] = this.palette[0 + partA * 288 + i];
        }

        // Part B: 1 → pal row partB, slice 48, 24 bytes
        for (int i = 0; i < 24; i++) {
            data[pos + 48 + i] = this.palette[48 + partB * 288 + i];
        }

        // Part C: 2 → pal row partC, slice 72, 48 bytes
        for (int i = 0; i < 48; i++) {
            data[pos + 96 + i] = this.palette[72 + partC * 288 + i];
        }

        // Part D: 3 → pal row partD, slice 120, 24 bytes
        for (int i = 0; i < 24; i++) {
            data[pos + 144 + i] = this.palette[120 + partD * 288 + i];
        }

        // Part E: 4 → pal row partE, slice 144, 144 bytes
        for (int i = 0; i < 144; i++) {
            data[pos + 528 + i] = this.palette[144 + partE * 288 + i];
        }

        pos -= 4; // back to chunk type field

        // Build CRC32 table once
        if (!this.crcReady) {
            // Standard reflected CRC-32 table for PNG chunks, built once and kept in crcTable.
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1L) != 0L) {
                        crc = 0xEDB88320L ^ (crc >> 1);
                    } else {
                        crc = crc >> 1;
                    }
                }
                this.crcTable[i] = crc;
            }
            this.crcReady = true;
        }

        // Compute CRC32 over chunk type and data (4 type + 768 data = 772 bytes)
        long crc = 0xFFFFFFFFL;
        // Covers the 4 type bytes and 768 data bytes, so the template's PLTE chunk must hold
        // exactly 256 colours.
        for (int i = 0; i < 772; i++) {
            crc = this.crcTable[(int)((crc ^ data[pos + i]) & 0xFFL)] ^ (crc >> 8);
        }
        // The final inversion completes the CRC. It is then stored big-endian right after the 768
        // data bytes, so the chunk stays valid with its new colours.
        crc = crc ^ 0xFFFFFFFFL;

        // Write CRC32 big-endian after chunk data
        data[pos + 4 + 768]     = (byte)((crc >> 24) & 0xFFL);
        data[pos + 4 + 768 + 1] = (byte)((crc >> 16) & 0xFFL);
        data[pos + 4 + 768 + 2] = (byte)((crc >> 8)  & 0xFFL);
        data[pos + 4 + 768 + 3] = (byte)( crc         & 0xFFL);

        // Decodes the patched bytes. A template with a mismatched chunk length or CRC may fail
        // here.
        return Image.createImage(data, 0, length);
    }
}
