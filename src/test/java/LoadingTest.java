/*
 * Tests of asset loading, text lookup, text width and announcement timing, each driving a Game
 * through Phone. Choosing a mode loads the player and opponent sprite sheets picked by tournament,
 * round and a player stat, each coloured from a row of Clothes.pal. The tests are checked by
 * sampling sheet pixels against those palette rows. Game.language is static and shared by every
 * test, so the @After method sets it back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class LoadingTest {
    @After
    public void english() {
        Game.language = 0;
    }

    /**
     * Reads ten 288-byte rows and packs the first three bytes of the row as 0xRRGGBB. The masks
     * undo Java's signed bytes. Row 2, for example, reads bytes 576 to 578.
     */
    private static int paletteColour(int row) throws Exception {
        byte[] palette = new byte[2880];
        new DataInputStream(LoadingTest.class.getResourceAsStream("/Clothes.pal")).readFully(palette);
        return (palette[row * 288] & 255) << 16 | (palette[row * 288 + 1] & 255) << 8 | palette[row * 288 + 2] & 255;
    }

    // A sheet whose rewritten PLTE chunk had a wrong CRC would not decode here (the build stops
    // a test run that hangs in the decoder).
    private static void assertSheets(Game game, int first, int last, int row) throws Exception {
        for (int i = first; i <= last; ++i) {
            // Alpha is masked off, so only the RGB of the sheet's top-left pixel must match the
            // palette row.
            assertEquals(paletteColour(row), Phone.pixel(game.sprites.images[i], 0, 0) & 0xFFFFFF);
        }
    }

    private static void assertNoSheets(Game game, int first, int last) {
        for (int i = first; i <= last; ++i) {
            assertNull(game.sprites.images[i]);
        }
    }

    @Test
    public void loadingBuildsTheSheetsOfTheSetsInUseWithTheirPaletteRows() throws Exception {
        Game game = Phone.start();
        Match match = game.match;
        // Tournament 1 at round 4 meets opponent 10, who wears the alternate sheets.
        game.sprites.tournament = 1;
        game.sprites.round = 4;
        // Stat 6 picks the player's sheets: 0 gives the normal set, and 1 gives the alternate set,
        // as the second half shows.
        game.sprites.playerStats[6] = 0;
        Phone.choose(game, 0);
        assertEquals(10, game.sprites.opponent);
        assertSheets(game, Sprites.PLAYER_FIRST_SHEET, Sprites.PLAYER_LAST_SHEET, match.sides[1].paletteA);
        assertNoSheets(game, Sprites.PLAYER_ALT_FIRST_SHEET, Sprites.PLAYER_ALT_LAST_SHEET);
        assertSheets(game, Sprites.OPPONENT_ALT_FIRST_SHEET, Sprites.OPPONENT_ALT_LAST_SHEET, match.sides[0].paletteA);
        assertNoSheets(game, Sprites.OPPONENT_FIRST_SHEET, Sprites.OPPONENT_LAST_SHEET);
        assertNotNull(game.sprites.images[Sprites.OVERLAY_IMAGE]);

        match.unloadAssets();
        // choose waits until matchRunning is true, so it must be false first, or the second load
        // would return at once.
        game.matchRunning = false;
        game.sprites.tournament = 0;
        game.sprites.round = 3;
        game.sprites.playerStats[6] = 1;
        Phone.choose(game, 0);
        assertSheets(game, Sprites.PLAYER_ALT_FIRST_SHEET, Sprites.PLAYER_ALT_LAST_SHEET, match.sides[1].paletteA);
        assertNoSheets(game, Sprites.PLAYER_FIRST_SHEET, Sprites.PLAYER_LAST_SHEET);
        assertSheets(game, Sprites.OPPONENT_FIRST_SHEET, Sprites.OPPONENT_LAST_SHEET, match.sides[0].paletteA);

        // Row 9 is the last of the ten palette rows. refreshSprites must rebuild the opponent
        // sheets from it without a new load.
        match.sides[0].paletteA = 9;
        match.refreshSprites();
        assertSheets(game, Sprites.OPPONENT_FIRST_SHEET, Sprites.OPPONENT_LAST_SHEET, 9);
        game.sprites.playerStats[6] = 0;
    }

    @Test
    public void resetStartsTheIntroAndPlayFollowsIt() throws Exception {
        Game game = Phone.start();
        Phone.choose(game, 1);
        Match match = game.match;
        assertEquals(0, match.state);
        assertEquals(0, match.sides[0].points + match.sides[1].points + match.sides[0].setsWon + match.sides[1].setsWon);
        // Exhibition's intro lasts 2500 ms: 63 frames of 40 ms.
        Phone.frames(game, 62);
        assertEquals(0, match.state);
        // After 62 frames the clock stands at 2480 ms. The 63rd frame takes it to 2520 ms, past
        // 2500.
        Phone.frames(game, 1);
        assertEquals(1, match.state);
        assertEquals(1, match.gauge.state);
    }

    @Test
    public void stringsComeInTheChosenLanguageWithEveryIdTheGameUses() throws Exception {
        int[] ids = { 23, 41, 84, 85, 86, 87, 88, 89, 113, 114, 115, 143, 144, 145, 147, 149, 150,
                      160, 161, 162, 163, 164, 165, 166, 167, 168 };
        // Game.language itself is the loop counter, so each change makes the next get reload. The
        // message names the language and id of any missing text.
        for (Game.language = 0; Game.language < 5; ++Game.language) {
            for (int i = 0; i < ids.length; ++i) {
                assertNotNull(Game.language + ":" + ids[i], Strings.get(ids[i]));
            }
        }
        Game.language = 1;
        assertEquals("ÉGALITÉ", Strings.get(143));
        Game.language = 2;
        assertEquals("EINSTAND", Strings.get(143));
    }

    @Test
    public void measureTextCountsMappedCharactersOnly() throws Exception {
        Game game = Phone.start();
        // A and É are 8 wide, the space 5, the period 4; lower case and digits count nothing.
        assertEquals(8 + 8 + 5 + 4, game.match.measureText("AÉ .b1"));
    }

    @Test
    public void anAnnouncementLocksOutLowerPrioritiesUntilItExpires() throws Exception {
        Game game = Phone.start();
        Phone.choose(game, 1);
        Match match = game.match;
        // The second call has a lower priority (1 against 3), so it is ignored. 2000 ms at 40 ms a
        // frame is 50 frames, so 145 still shows after 49 frames and is cleared on the 50th.
        match.showAnnouncement(145, -1, 0, 2000, 3);
        match.showAnnouncement(143, -1, 0, 2000, 1);
        assertEquals(145, match.announcement);
        Phone.frames(game, 49);
        assertEquals(145, match.announcement);
        Phone.frames(game, 1);
        assertEquals(-1, match.announcement);
        match.showAnnouncement(143, -1, 0, 2000, 1);
        assertEquals(143, match.announcement);
    }
}
