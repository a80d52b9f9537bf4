/*
 * Runs everything outside a match and prepares each match. While Game is not running the match,
 * update either steps Match's asset loading one call a frame or handles the menu, and always
 * requests a repaint. A menu choice fills both Side objects through startMatch, which starts
 * loading; finishLoading then resets the match. finishMatch turns a result into stat gains and
 * tournament progress and saves the profile, which loadProfile reads back at start. Both pass the
 * same stream through Match.persist, so the field order must match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The images and the sprite table, the player's data and profile, and the screens outside a
 * match: the main menu, loading and the pause menu over the match.
 */
public class Sprites {
    // The bitmap font sits outside the match range and is loaded at start.
    public static final int FONT_IMAGE               = 0;
    /**
     * Match images are indices 1 up to, but not including, MATCH_IMAGE_END, which is also the
     * length of images.
     */
    public static final int MATCH_FIRST_IMAGE        = 1;
    public static final int OVERLAY_IMAGE            = 1;
    public static final int PLAYER_FIRST_SHEET       = 2;
    public static final int PLAYER_LAST_SHEET        = 5;
    public static final int OPPONENT_FIRST_SHEET     = 6;
    public static final int OPPONENT_LAST_SHEET      = 9;
    public static final int SCORE_FONT_IMAGE         = 10;
    public static final int PLAYER_ALT_FIRST_SHEET   = 11;
    public static final int PLAYER_ALT_LAST_SHEET    = 14;
    public static final int OPPONENT_ALT_FIRST_SHEET = 15;
    public static final int OPPONENT_ALT_LAST_SHEET  = 18;
    public static final int PROPS_IMAGE              = 19;
    public static final int BOARD_IMAGE              = 20;
    public static final int MATCH_IMAGE_END          = 21;

    /**
     * Indexed by the image constants above: index 10 is the score image and 19 the props.
     */
    public static final String[] imagePaths = {
        "/Font.png", "/Net.png",
        "/Player1.png", "/Player2.png", "/Player3.png", "/Player4.png",
        "/Opponent1.png", "/Opponent2.png", "/Opponent3.png", "/Opponent4.png",
        "/Score.png",
        "/PlayerAlt1.png", "/PlayerAlt2.png", "/PlayerAlt3.png", "/PlayerAlt4.png",
        "/OpponentAlt1.png", "/OpponentAlt2.png", "/OpponentAlt3.png", "/OpponentAlt4.png",
        "/Props.png", "/Board.png"
    };

    // The exact byte size of each recoloured sheet, indexed by image - MATCH_FIRST_IMAGE
    public static final int[] imageSizes = {
        0, 914, 918, 908, 905, 887, 884, 881, 890, 0,
        910, 910, 904, 905, 886, 887, 880, 890, 0, 0
    };

    /**
     * Glyph ids into spriteRects: 0-25 are 8-px font cells, the accented letters follow, and the
     * period and spacing glyph are 4 and 5 px wide.
     */
    public static final int FONT_A             = 0;
    public static final int FONT_E_ACUTE       = 26;
    public static final int FONT_A_GRAVE       = 27;
    public static final int FONT_U_UMLAUT      = 28;
    public static final int FONT_O_ACUTE       = 29;
    public static final int FONT_PERIOD        = 30;
    public static final int FONT_SPACING_GLYPH = 31;
    public static final int SCORE_DIGIT_0      = 32;
    public static final int SCORE_DIGIT_1      = 33;
    public static final int SCORE_DIGIT_3      = 34;
    public static final int SCORE_DIGIT_4      = 35;
    public static final int SCORE_DIGIT_5      = 36;
    public static final int SCORE_LETTER_1     = 37;
    public static final int SCORE_LETTER_2     = 38;
    public static final int SCORE_LETTER_3     = 39;
    public static final int SCORE_LETTER_4     = 40;
    public static final int SCORE_LETTER_5     = 41;
    public static final int SCORE_LETTER_6     = 42;
    public static final int SCORE_LETTER_7     = 43;
    public static final int SCORE_LETTER_8     = 44;
    public static final int SCORE_LETTER_9     = 45;
    public static final int SCORE_LETTER_10    = 46;
    public static final int SCORE_LETTER_11    = 47;
    public static final int SCORE_LETTER_12    = 48;
    public static final int SCORE_LETTER_13    = 49;
    public static final int SCORE_LETTER_14    = 50;
    public static final int SCORE_SEPARATOR    = 51;
    public static final int SET_MARK           = 52;
    public static final int UNPLAYED_MARK      = 53;
    public static final int SCOREBOARD         = 54;
    public static final int OVERLAY_SPRITE     = 55;
    public static final int LEFT_PROP          = 56;
    public static final int LEFT_FAR_PROP      = 57;
    public static final int RIGHT_PROP         = 58;
    /**
     * Ids 59-62 are four bounce frames that grow from 6×3 to 12×6 px.
     */
    public static final int BOUNCE_FIRST_FRAME = 59;

    // sprite entry format: {x, y, width, height, image}
    public static final int[][] spriteRects = {
        { 0, 0, 8, 10, FONT_IMAGE }, { 8, 0, 8, 10, FONT_IMAGE }, { 16, 0, 8, 10, FONT_IMAGE },
        { 24, 0, 8, 10, FONT_IMAGE }, { 32, 0, 8, 10, FONT_IMAGE }, { 40, 0, 8, 10, FONT_IMAGE },
        { 48, 0, 8, 10, FONT_IMAGE }, { 56, 0, 8, 10, FONT_IMAGE }, { 64, 0, 8, 10, FONT_IMAGE },
        { 72, 0, 8, 10, FONT_IMAGE }, { 80, 0, 8, 10, FONT_IMAGE }, { 88, 0, 8, 10, FONT_IMAGE },
        { 96, 0, 8, 10, FONT_IMAGE }, { 104, 0, 8, 10, FONT_IMAGE }, { 112, 0, 8, 10, FONT_IMAGE },
        { 120, 0, 8, 10, FONT_IMAGE }, { 128, 0, 8, 10, FONT_IMAGE }, { 136, 0, 8, 10, FONT_IMAGE },
        { 144, 0, 8, 10, FONT_IMAGE }, { 152, 0, 8, 10, FONT_IMAGE }, { 160, 0, 8, 10, FONT_IMAGE },
        { 168, 0, 8, 10, FONT_IMAGE }, { 176, 0, 8, 10, FONT_IMAGE }, { 184, 0, 8, 10, FONT_IMAGE },
        { 192, 0, 8, 10, FONT_IMAGE }, { 200, 0, 8, 10, FONT_IMAGE },
        { 208, 0, 8, 10, FONT_IMAGE }, { 216, 0, 8, 10, FONT_IMAGE }, { 224, 0, 8, 10, FONT_IMAGE },
        { 232, 0, 8, 10, FONT_IMAGE }, { 240, 0, 4, 10, FONT_IMAGE }, { 248, 0, 5, 10, FONT_IMAGE },
        { 0, 0, 10, 14, SCORE_FONT_IMAGE }, { 10, 0, 10, 14, SCORE_FONT_IMAGE }, { 20, 0, 10, 14, SCORE_FONT_IMAGE },
        { 30, 0, 10, 14, SCORE_FONT_IMAGE }, { 40, 0, 10, 14, SCORE_FONT_IMAGE },
        { 50, 0, 10, 14, SCORE_FONT_IMAGE }, { 60, 0, 10, 14, SCORE_FONT_IMAGE }, { 70, 0, 10, 14, SCORE_FONT_IMAGE },
        { 80, 0, 10, 14, SCORE_FONT_IMAGE }, { 90, 0, 10, 14, SCORE_FONT_IMAGE }, { 100, 0, 10, 14, SCORE_FONT_IMAGE },
        { 110, 0, 10, 14, SCORE_FONT_IMAGE }, { 120, 0, 10, 14, SCORE_FONT_IMAGE }, { 130, 0, 10, 14, SCORE_FONT_IMAGE },
        { 140, 0, 10, 14, SCORE_FONT_IMAGE }, { 150, 0, 10, 14, SCORE_FONT_IMAGE }, { 160, 0, 10, 14, SCORE_FONT_IMAGE },
        { 170, 0, 10, 14, SCORE_FONT_IMAGE }, { 180, 0, 10, 14, SCORE_FONT_IMAGE },
        { 190, 0, 10, 14, SCORE_FONT_IMAGE },
        { 200, 0, 12, 12, SCORE_FONT_IMAGE }, { 212, 0, 12, 12, SCORE_FONT_IMAGE },
        { 0, 0, 160, 80, BOARD_IMAGE },
        { 0, 0, 200, 24, OVERLAY_IMAGE },
        { 0, 0, 200, 48, PROPS_IMAGE }, { 0, 48, 100, 66, PROPS_IMAGE }, { 100, 48, 120, 66, PROPS_IMAGE },
        { 0, 114, 6, 3, PROPS_IMAGE }, { 12, 114, 8, 4, PROPS_IMAGE }, { 24, 114, 10, 5, PROPS_IMAGE },
        { 36, 114, 12, 6, PROPS_IMAGE }
    };

    // Set marks on the scoreboard: a column per set, a row per side
    public static final int[] scoreColumnX = { 104, 122, 140 };
    public static final int[] scoreRowY    = { 23, 55 };

    // {court, level}; a tournament starts at tournamentRoundBase[level]: round 5 is the
    // semi-final and 6 the final.
    public static final int[][] tournaments = { { 0, 0 }, { 1, 1 }, { 2, 1 }, { 3, 2 } };
    /**
     * Example: tournament 3 has level 2 and starts at round 1, so it plays six matches to the
     * final; tournament 0 starts at round 3.
     */
    public static final int[] tournamentRoundBase = { 3, 2, 1 };

    // The 20 opponents: five Clothes.pal rows and a skill level each
    private static final String[] opponentNames = {
        "Abel", "Brandt", "Castor", "Dunne", "Eklund", "Ferro", "Galvan", "Hollis", "Ivers", "Jansky",
        "Kato", "Lund", "Moreau", "Nyberg", "Orsini", "Pell", "Quade", "Rask", "Sayer", "Tolle"
    };
    /**
     * Column 5 is the base skill, 20 to 66. startMatch adds the round's strength to it and caps
     * the sum at 100.
     */
    private static final int[][] opponents = {
        { 0, 5, 0, 5, 4, 20 }, { 2, 4, 0, 4, 5, 22 }, { 3, 1, 0, 1, 4, 25 }, { 6, 4, 0, 4, 5, 28 },
        { 7, 4, 0, 4, 1, 30 }, { 8, 1, 0, 5, 4, 33 }, { 9, 5, 0, 5, 4, 36 }, { 4, 0, 0, 0, 5, 40 },
        { 5, 3, 0, 3, 4, 44 }, { 1, 6, 0, 6, 4, 48 }, { 0, 4, 0, 4, 5, 30 }, { 2, 5, 0, 5, 4, 34 },
        { 3, 5, 0, 5, 2, 38 }, { 6, 5, 0, 5, 4, 42 }, { 7, 9, 0, 9, 4, 46 }, { 8, 5, 0, 5, 1, 50 },
        { 9, 4, 0, 4, 3, 54 }, { 4, 2, 0, 2, 5, 58 }, { 5, 8, 0, 8, 4, 62 }, { 1, 4, 0, 4, 6, 66 }
    };
    /**
     * The user's five clothing rows, the same for every match.
     */
    private static final int[] playerPalette = { 1, 4, 0, 1, 5 };

    /**
     * Strings ids that double as choices: updateMenu starts a tournament on 165, a random match on
     * 41 and training on 23, and quits on 166.
     */
    private static final int[] mainMenu  = { 165, 41, 23, 166 };
    /**
     * 167 returns to the match, while 168 unloads it and goes back to the main menu.
     */
    private static final int[] pauseMenu = { 167, 168 };

    private final Game game;
    private final Random random = new Random();
    /**
     * Only the font at index 0 is loaded here; drawSprite skips any entry whose image is still
     * null.
     */
    public Image[] images = new Image[MATCH_IMAGE_END];
    // 0-4 the five skills in addProgress's type order, 6 the player's sheet set (0 normal)
    public int[] playerStats = { 20, 20, 20, 20, 20, 0, 0 };
    /**
     * The opponent index last passed to startMatch.
     */
    public int opponent;
    public int round;
    public int tournament;
    public int altColour = 7;

    /**
     * The menu shown; openMenu switches it to the pause menu, and leaving a match switches it
     * back.
     */
    private int[] menu = mainMenu;
    private int cursor;
    private boolean loading;
    private int loadProgress;

    public Sprites(Game game) {
        this.game = game;
        // Starts at the first tournament's first round; loadProfile may replace it.
        this.round = tournamentRoundBase[tournaments[0][1]];
        try {
            // If this fails, images[0] stays null and the font glyphs are not drawn.
            this.images[FONT_IMAGE] = Image.createImage(imagePaths[FONT_IMAGE]);
        } catch (Exception e) {
            ;
        }
    }

    public void drawSprite(Graphics graphics, int id, int x, int y, int transform, int anchor) {
        int[] rect = spriteRects[id];
        if (this.images[rect[4]] != null) {
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            // rect gives the source region in its image; transform and anchor go to drawRegion
            // unchanged.
            graphics.drawRegion(this.images[rect[4]], rect[0], rect[1], rect[2], rect[3], transform, x, y, anchor);
        }
    }

    // Puts n in place of the one mark in a text such as ROUND %.
    public String format(String text, int n) {
        // The text needs a '%': without one indexOf gives -1 and substring throws. Only the first
        // mark is replaced: "ROUND %" with 3 gives "ROUND 3".
        int mark = text.indexOf('%');
        return text.substring(0, mark) + n + text.substring(mark + 1);
    }

    public void setLoadProgress(int percent) {
        this.loadProgress = percent;
    }

    public void finishLoading() {
        this.loading = false;
        // Loading ends here and the match is reset for its first point.
        this.game.match.reset(false);
    }

    /**
     * Sets the match up for a mode, court and opponent, then loads it: side 1 from playerStats,
     * side 0 from the opponents table, stronger by tournament round.
     */
    private void startMatch(int mode, int court, int opponent, int strength) {
        Match match = this.game.match;
        Side player = match.sides[1];
        Side rival  = match.sides[0];
        match.mode = mode;
        match.skinIndex = court;
        this.opponent = opponent;

        player.name = "Player";
        player.paletteA = playerPalette[0];
        player.paletteB = playerPalette[1];
        player.paletteC = playerPalette[2];
        player.paletteD = playerPalette[3];
        player.paletteE = playerPalette[4];
        // playerStats 0-4 map to the skills out of order: run speed, aim, reach, ball speed, then
        // serve.
        player.firstSkill  = this.playerStats[0];
        player.thirdSkill  = this.playerStats[1];
        player.fifthSkill  = this.playerStats[2];
        player.secondSkill = this.playerStats[3];
        player.fourthSkill = this.playerStats[4];

        // All five computer skills get one level. Example: tournament 1 at round 4 plays opponent
        // (6 + 4) % 20 = 10, base 30, with strength (4 - 2) × 6 + 8 = 20, giving 50.
        int level = Math.min(100, opponents[opponent][5] + strength);
        rival.name = opponentNames[opponent];
        rival.paletteA = opponents[opponent][0];
        rival.paletteB = opponents[opponent][1];
        rival.paletteC = opponents[opponent][2];
        rival.paletteD = opponents[opponent][3];
        rival.paletteE = opponents[opponent][4];
        rival.firstSkill  = level;
        rival.secondSkill = level;
        rival.thirdSkill  = level;
        rival.fourthSkill = level;
        rival.fifthSkill  = level;

        // loadStep 0 makes Match's loading start from its first step. loading switches update from
        // the menu to loadNextStep.
        match.loadStep = 0;
        this.loadProgress = 0;
        this.loading = true;
    }

    public void openMenu() {
        this.menu   = pauseMenu;
        this.cursor = 0;
    }

    /**
     * Up and down move, fire or the left soft key chooses; in the pause menu the right soft key
     * goes back to the match.
     */
    public void updateMenu() {
        if (this.game.upPressed) {
            // Adding length - 1 wraps backward without going negative: with 4 items, up from 0
            // gives 3.
            this.cursor = (this.cursor + this.menu.length - 1) % this.menu.length;
        }
        if (this.game.downPressed) {
            this.cursor = (this.cursor + 1) % this.menu.length;
        }
        // Presses are consumed even when nothing changes, so one press moves the cursor once.
        this.game.upPressed   = false;
        this.game.downPressed = false;

        int chosen = -1;
        if (this.game.firePressed || this.game.leftSoftPressed) {
            chosen = this.menu[this.cursor];
        } else if (this.game.rightSoftPressed && this.menu == pauseMenu) {
            // On the main menu the right soft key does nothing, and its flag stays set until a
            // later choice calls clearKeys.
            chosen = 167;
        }
        if (chosen == -1) {
            return;
        }

        Match match = this.game.match;
        // Clearing the keys keeps the press that chose from acting again in the match or the next
        // menu.
        this.game.clearKeys();
        if (chosen == 167) {
            match.ended  = false;
            match.redraw = true;
        } else if (chosen == 168) {
            match.unloadAssets();
            this.game.matchRunning = false;
            this.menu   = mainMenu;
            this.cursor = 0;
        } else if (chosen == 165) {
            int first = tournamentRoundBase[tournaments[this.tournament][1]];
            // The opponent and the strength grow with both round and tournament, as in the example
            // in startMatch.
            this.startMatch(0, tournaments[this.tournament][0], (this.tournament * 6 + this.round) % 20, (this.round - first) * 6 + this.tournament * 8);
        } else if (chosen == 41) {
            this.startMatch(1, this.random.nextInt(4), this.random.nextInt(20), 0);
        } else if (chosen == 23) {
            // Training always uses court 0 and opponent 0, at 20 + 30 = 50 in every skill.
            this.startMatch(2, 0, 0, 30);
            match.sides[0].name = "Coach";
        } else {
            // destroyApp stops the loop and saves the profile before the MIDlet tells the system
            // it is done.
            this.game.midlet.destroyApp(true);
            this.game.midlet.notifyDestroyed();
        }
    }

    public void paintMenu(Graphics graphics) {
        // Example: a large font 20 high gives lines of 28; four items start 56 above centre, with
        // a black box from 8 above to 8 below.
        int lineHeight = this.game.fontHeights[2] + 8;
        int top = this.game.centerY - lineHeight * this.menu.length / 2;
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(16, top - 8, this.game.screenWidth - 32, lineHeight * this.menu.length + 16);
        for (int i = 0; i < this.menu.length; ++i) {
            int colour = -1;
            if (i == this.cursor) {
                colour = 16768000;
            }
            // Anchor 3 is HCENTER with VCENTER, which Game.drawString turns into a top-anchored
            // draw at each line's middle.
            this.game.drawString(graphics, Strings.get(this.menu[i]), this.game.centerX, top + i * lineHeight + (lineHeight >> 1), 3, colour, 2, true);
        }
    }

    /**
     * The player won unless the computer took the second set. A win adds the bonus to the five
     * stats; in a tournament it moves to the next round, and after the final to the next
     * tournament; a loss starts the tournament again.
     */
    public void finishMatch() {
        Match match = this.game.match;
        boolean won = !match.computerWon;
        match.unloadAssets();
        if (won) {
            for (int i = 0; i < 5; ++i) {
                // Each stat gains the bonus, capped at 100.
                this.playerStats[i] = Math.min(100, this.playerStats[i] + match.bonusPoints);
            }
        }

        if (match.mode == 0) {
            // Example: a win at round 5 moves to the final, 6. A win at 6 moves to the next
            // tournament, wrapping from 3 to 0. A loss restarts the same tournament at its first
            // round.
            if (won && this.round < 6) {
                ++this.round;
            } else {
                if (won) {
                    this.tournament = (this.tournament + 1) % tournaments.length;
                }
                this.round = tournamentRoundBase[tournaments[this.tournament][1]];
            }
        }

        this.saveProfile();
        this.menu   = mainMenu;
        this.cursor = 0;
    }

    // The profile: playerStats, tournament, round, then what Match keeps between matches
    public void saveProfile() {
        // The order is 7 ints of playerStats, tournament, round, then Match's data; loadProfile
        // reads in the same order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 7; ++i) {
                out.writeInt(this.playerStats[i]);
            }
            out.writeInt(this.tournament);
            out.writeInt(this.round);
            this.game.match.persist(null, out, true);

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("profile", true);
            // The store keeps a single record. RMS numbers the first record 1, so later saves
            // overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    public void loadProfile() {
        try {
            // Opening with create set means a first run finds an empty store and keeps the
            // defaults.
            RecordStore store = RecordStore.openRecordStore("profile", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 7; ++i) {
                    this.playerStats[i] = in.readInt();
                }
                this.tournament = in.readInt();
                this.round = in.readInt();
                this.game.match.persist(in, null, false);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    // Loading steps the match one asset a frame; otherwise the main menu.
    public void update() {
        if (this.loading) {
            this.game.match.loadNextStep();
        } else {
            this.updateMenu();
        }
        // A repaint is requested every frame outside a match, whether or not anything changed.
        this.game.repaint = true;
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        graphics.setColor(1056832);
        graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        if (this.loading) {
            // Example: on a 240-px screen the bar is 200 wide, and 50% fills 100 px. Progress is
            // capped at 100 so the fill stays inside the frame.
            int width = this.game.screenWidth - 40;
            this.game.drawString(graphics, Strings.get(164), this.game.centerX, this.game.centerY - 4, Graphics.BOTTOM | Graphics.HCENTER, -1, 3, false);
            graphics.setColor(16777215);
            graphics.drawRect(20, this.game.centerY, width, 10);
            graphics.fillRect(20, this.game.centerY, width * Math.min(100, this.loadProgress) / 100, 10);
        } else {
            this.paintMenu(graphics);
            this.game.drawSoftKeys(graphics, Game.selectLabel, -1);
        }
    }
}
