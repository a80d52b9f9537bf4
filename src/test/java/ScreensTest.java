/*
 * Tests of the menu flow, the pause menu, tournament progress and the saved profile. The first
 * test drives key presses frame by frame through all three modes on one Game. The others set
 * Sprites and Match fields directly, call finishMatch or saveProfile, and check the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {
    @Test
    public void eachMenuItemStartsItsModeAndThePauseMenuResumesAndQuits() throws Exception {
        Game game = Phone.start();
        Match match = game.match;
        // One Game serves all three modes; quitting returns to the main menu, so choose works
        // again for the next item.
        for (int item = 0; item < 3; ++item) {
            Phone.choose(game, item);
            assertEquals(item, match.mode);
            assertNotNull(game.sprites.images[Sprites.OVERLAY_IMAGE]);
            Phone.frames(game, 30);

            int state = match.state;
            int ballZ = match.gauge.z;
            // The right soft key pauses, and ended reports the pause.
            game.rightSoftPressed = true;
            Phone.frames(game, 5);
            assertTrue(match.ended);
            // The right soft key, or CONTINUE, goes back to play as it stood.
            if (item == 0) {
                game.rightSoftPressed = true;
            } else {
                game.firePressed = true;
            }
            Phone.frames(game, 1);
            assertFalse(match.ended);
            // An unchanged state and ball z show that play stood still while paused.
            assertEquals(state, match.state);
            assertEquals(ballZ, match.gauge.z);

            game.rightSoftPressed = true;
            Phone.frames(game, 1);
            // From the pause menu, down then fire picks the second item, which quits; the match's
            // images are then unloaded.
            game.downPressed = true;
            Phone.frames(game, 1);
            game.firePressed = true;
            Phone.frames(game, 1);
            assertFalse(game.matchRunning);
            for (int i = Sprites.MATCH_FIRST_IMAGE; i < Sprites.MATCH_IMAGE_END; ++i) {
                assertNull(game.sprites.images[i]);
            }
        }
    }

    @Test
    public void aRoundWonMovesOnTheFinalWonStartsTheNextTournamentALossStartsAgain() throws Exception {
        Game game = Phone.start();
        Sprites sprites = game.sprites;
        Match match = game.match;
        match.mode = 0;
        sprites.tournament = 1;
        sprites.round = 2;
        sprites.playerStats = new int[] { 20, 20, 20, 20, 98, 0, 0 };
        match.bonusPoints = 3;
        sprites.finishMatch();
        assertEquals(3, sprites.round);
        // Each stat rises by the 3 bonus points, 20 to 23, but stat 4 goes from 98 only to 100.
        assertArrayEquals(new int[] { 23, 23, 23, 23, 100, 0, 0 }, sprites.playerStats);

        sprites.round = 6;
        sprites.finishMatch();
        assertEquals(2, sprites.tournament);
        // Winning round 6 completes the tournament; the next one starts at the round found through
        // tournaments[2][1] in tournamentRoundBase.
        assertEquals(Sprites.tournamentRoundBase[Sprites.tournaments[2][1]], sprites.round);

        sprites.round = 4;
        match.computerWon = true;
        // A loss keeps the tournament and sends the round back to its start, yet stat 0 still
        // gains the 3 bonus points (23 to 26).
        sprites.finishMatch();
        assertEquals(2, sprites.tournament);
        assertEquals(Sprites.tournamentRoundBase[Sprites.tournaments[2][1]], sprites.round);
        assertEquals(26, sprites.playerStats[0]);
    }

    @Test
    public void theProfileIsReadBackAtTheNextStart() throws Exception {
        Game game = Phone.start();
        game.sprites.playerStats = new int[] { 25, 30, 35, 40, 45, 0, 1 };
        game.sprites.tournament = 3;
        game.sprites.round = 5;
        game.match.upgrades[2][1] = 4;
        game.match.upgrades[2][3] = 60;
        game.sprites.saveProfile();

        // A Game built without a MIDlet must read the profile back from the record store.
        // Phone.start cleared the store first, so the values come from this save only.
        Game again = new Game(null);
        assertArrayEquals(game.sprites.playerStats, again.sprites.playerStats);
        assertEquals(3, again.sprites.tournament);
        assertEquals(5, again.sprites.round);
        assertEquals(4, again.match.upgrades[2][1]);
        assertEquals(60, again.match.upgrades[2][3]);
    }
}
