/*
 * End-to-end rally and scoring tests. Each starts a mode through Phone, then either places the
 * ball (a Gauge) by hand and calls hit, or presses fire, and runs frames until a ball or match
 * state is reached. As these tests use them, ball state 1 waits for a serve, 2 is in flight and 0
 * means the point is over. Match state 1 is play, 2 the board after a game, 3 the match end and 4
 * a replay. Side 0 is the computer and side 1 the player, whose half has negative z.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    private Game  game;
    private Match match;
    private Gauge ball;

    // A mode from the main menu past its intro; in an exhibition the player serves first.
    private void play(int item) throws Exception {
        this.game  = Phone.start();
        Phone.choose(this.game, item);
        this.match = this.game.match;
        this.ball  = this.match.gauge;
        Phone.until(this.game, () -> this.match.state == 1, 100);
    }

    // A rally shot by the given side from where it stands to (x, z), played out to the point's end.
    private void shot(int side, int x, int z) {
        Side hitter = this.match.sides[side];
        // The ball starts at the hitter's position at height 700, with serve cleared so that hit
        // plays it as a rally shot.
        this.ball.x = hitter.worldX;
        this.ball.y = 700;
        this.ball.z = hitter.worldZ;
        this.ball.serve = false;
        this.ball.hit(side, x, z, 30);
        Phone.until(this.game, () -> this.ball.state == 0, 200);
    }

    // The loser of the point hits wide.
    private void point(int winner) {
        if (winner == 1) {
            // An x of 2600 lands wide. The computer aims at the player's half (negative z) and the
            // player aims at the computer's half.
            this.shot(0, 2600, -3000);
        } else {
            this.shot(1, 2600, 3000);
        }
        // This waits for the next serve, or for state 2 when the point ended a game, which gives
        // no new serve.
        Phone.until(this.game, () -> this.ball.state == 1 || this.match.state == 2, 400);
    }

    // The player tosses, lets the bar rise to the level and strikes.
    private void serve(int level) {
        this.game.firePressed = true;
        // The first fire tosses the ball; the second strikes once the rising bar has reached the
        // level, within 30 frames.
        Phone.until(this.game, () -> this.match.barLevel >= level, 30);
        this.game.firePressed = true;
        // This stops on a fault (the ball is dead) or a good serve (the first bounce).
        Phone.until(this.game, () -> this.ball.state == 0 || this.ball.bounces > 0, 100);
    }

    @Test
    public void aPlayerWhoTimesFireWinsAMatch() throws Exception {
        this.play(1);
        Side player = this.match.sides[1];
        Phone.until(this.game, () -> {
            this.game.leftHeld  = false;
            this.game.rightHeld = false;
            if (this.ball.state == 1 && this.ball.server() == 1) {
                // Fire at pose 0 to toss, then again at 1200, below the full 1440 bar that goes
                // long.
                this.game.firePressed = player.pose == 0 || this.match.barLevel >= 1200;
            } else if (this.ball.state == 2 && this.ball.hitter == 0 && this.ball.vz != 0) {
                // Run to where the ball crosses the player's depth, swing as it comes close.
                int x = this.ball.x + this.ball.vx * ((player.worldZ - this.ball.z) / this.ball.vz);
                // Within 60 of worldX neither key is held.
                this.game.leftHeld  = x > player.worldX + 60;
                this.game.rightHeld = x < player.worldX - 60;
                this.game.firePressed = this.ball.z < 0 && this.ball.z - player.worldZ < 900;
            } else {
                // Fire is pressed only from state 2 on, to step past the board and the end
                // screens.
                this.game.firePressed = this.match.state >= 2;
            }
            return !this.game.matchRunning;
        }, 40000);
        assertFalse(this.match.computerWon);
        // A won match here gives 3 bonus points.
        assertEquals(3, this.match.bonusPoints);
    }

    @Test
    public void deuceAdvantageLostAndGame() throws Exception {
        this.play(1);
        // Player 2 against computer 3; the player's point makes 3-3, which shows text 143, the
        // deuce text checked in LoadingTest.
        this.match.sides[0].points = 3;
        this.match.sides[1].points = 2;
        this.point(1);
        assertEquals(143, this.match.announcement);
        this.point(1);
        assertEquals(4, this.match.sides[1].points);
        // Losing the advantage takes the player back from 4 to 3 and leaves the computer at 3.
        this.point(0);
        assertEquals(3, this.match.sides[0].points);
        assertEquals(3, this.match.sides[1].points);
        this.point(1);
        this.point(1);
        assertEquals(2, this.match.state);
        assertEquals(1, this.match.sides[1].setsWon);
        assertEquals(0, this.match.sides[0].setsWon);
    }

    @Test
    public void theBoardShowsAfterAGameWonOnABallInTheNet() throws Exception {
        this.play(1);
        this.match.sides[1].points = 3;
        // With the player at 3 points, the computer's short shot (z -200) wins the player the
        // game.
        this.shot(0, 0, -200);
        Phone.until(this.game, () -> this.match.setOver && this.match.announcement == -1, 200);
        int[] rect = Sprites.spriteRects[Sprites.SCOREBOARD];
        // rect holds x, y, width, height and the image index in that order. A pixel 2 in from the
        // corner of the sheet's scoreboard must match the same pixel of the board drawn centred on
        // the screen.
        assertEquals(Phone.pixel(this.game.sprites.images[rect[4]], rect[0] + 2, rect[1] + 2),
                     Phone.pixel(Phone.screen, this.game.centerX - (rect[2] >> 1) + 2, this.game.centerY - (rect[3] >> 1) + 2));
    }

    @Test
    public void aFaultGivesASecondServeFromTheSameCourtAndTwoAreADoubleFault() throws Exception {
        this.play(1);
        assertEquals(4, this.match.direction);
        // A full bar goes long.
        this.serve(1440);
        // The first fault ends the ball (state 0) without giving a point, and the next serve is
        // from the same court (direction 4).
        assertEquals(0, this.ball.state);
        assertEquals(1, this.match.faults);
        Phone.until(this.game, () -> this.ball.state == 1, 300);
        assertEquals(4, this.match.direction);
        assertEquals(0, this.match.sides[0].points);

        this.serve(1440);
        // The second fault gives the computer the point and resets faults to 0. The next serve is
        // from the other court, so direction goes from 4 to 3.
        assertEquals(1, this.match.sides[0].points);
        assertEquals(0, this.match.faults);
        Phone.until(this.game, () -> this.ball.state == 1, 400);
        assertEquals(3, this.match.direction);
    }

    @Test
    public void outNetAndDoubleBounceGiveThePointToTheRightSide() throws Exception {
        this.play(1);
        Side computer = this.match.sides[0];
        Side player   = this.match.sides[1];
        this.point(1);
        assertEquals(1, player.points);

        this.shot(1, 0, 200);
        // Aimed just past the net at z 200, the ball ends on the player's side, so the point goes
        // to the computer.
        assertTrue(this.ball.z < 0);
        assertEquals(1, computer.points);
        Phone.until(this.game, () -> this.ball.state == 1, 400);

        // Too slow and too far to reach it, the computer lets it bounce twice.
        computer.worldX = -3000;
        computer.firstSkill = 0;
        this.shot(1, 1900, 3000);
        assertEquals(2, this.ball.bounces);
        assertEquals(2, player.points);
    }

    @Test
    public void aPointTheComputerWonIsReplayedThenPlayGoesOn() throws Exception {
        this.play(1);
        this.shot(1, 2600, 3000);
        // The computer's point leads through state 4 before play returns with a serve waiting.
        Phone.until(this.game, () -> this.match.state == 4, 200);
        Phone.until(this.game, () -> this.match.state == 1, 200);
        assertEquals(1, this.ball.state);
        assertEquals(3, this.match.direction);
    }

    @Test
    public void theSecondGameWonEndsTheMatchWithItsAnnouncement() throws Exception {
        for (int winner = 0; winner < 2; ++winner) {
            this.play(1);
            // Each pass starts a new Game, and so a new profile. One game already won plus a game
            // point lets one point end the match.
            this.match.sides[winner].setsWon = 1;
            this.match.sides[winner].points = 3;
            this.point(winner);
            assertEquals(2, this.match.state);
            // Fire on the game board (state 2) moves to the match end; text 149 is shown when the
            // computer wins and 150 when the player wins.
            this.game.firePressed = true;
            Phone.frames(this.game, 1);
            assertEquals(3, this.match.state);
            assertEquals(149 + winner, this.match.announcement);
            assertEquals(winner == 0, this.match.computerWon);
        }
    }

    @Test
    public void aServeInCountsTowardsTheServeSkill() throws Exception {
        this.play(1);
        // Stat 12: five serves in fill 20 points of progress; from 90 that wraps to 10.
        this.game.sprites.playerStats[4] = 12;
        this.match.upgrades[4][1] = 4;
        this.match.upgrades[4][3] = 90;
        int skill = this.match.sides[1].fourthSkill;
        this.serve(800);
        assertEquals(1, this.ball.bounces);
        // The serve in makes the fifth: [4][1] goes from 4 to 0, [4][3] from 90 to 10 and [4][4]
        // from 0 to 1. Stat 12 becomes 17, and fourthSkill rises by the same 5.
        assertEquals(0, this.match.upgrades[4][1]);
        assertEquals(10, this.match.upgrades[4][3]);
        assertEquals(1, this.match.upgrades[4][4]);
        assertEquals(17, this.game.sprites.playerStats[4]);
        assertEquals(skill + 5, this.match.sides[1].fourthSkill);
    }

    @Test
    public void trainingFeedsTheNextBallAtOnceAndKeepsNoScore() throws Exception {
        this.play(2);
        // In training the first ball in flight is the coach's feed from side 0.
        Phone.until(this.game, () -> this.ball.state == 2, 200);
        assertEquals(0, this.ball.hitter);
        // Not returned, the ball bounces twice and the next is in the coach's hand at once.
        Phone.until(this.game, () -> this.ball.state == 1, 60);
        // No points are counted, and play (state 1) goes on without a board.
        assertEquals(0, this.match.sides[0].points + this.match.sides[1].points);
        assertEquals(1, this.match.state);
    }
}
