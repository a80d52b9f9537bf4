/*
 * Moves the ball and judges each point. reset puts the ball in the server's hand, hit launches it
 * on a computed arc, and update advances it one frame. update turns a crossing of z 0 below
 * NET_HEIGHT into a miss and a landing into a bounce. bounce and miss decide between a fault, an
 * out ball and a point. award then changes the Side scores and sets Match's faults, leadSide and
 * timerRunning, and a game won goes to Match.endSet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The ball. World x across, y up, z depth, the net at z 0; one step per frame under gravity.
 * It keeps the rules of a point: bounces, the net, out, the service box and the score.
 */
public class Gauge {
    /**
     * The ball rests at this height in the server's hand. Side.serve compares y with it to tell
     * that a toss has come back.
     */
    public static final int HAND_HEIGHT = 700;
    public static final int NET_HEIGHT  = 420;
    /**
     * Taken off vy every frame before y moves, in the hand's toss as well as in play.
     */
    public static final int GRAVITY     = 6;

    private final Game  game;
    private final Match match;

    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;
    // 0 dead (the turn is over), 1 in the server's hand or tossed, 2 in play
    public int state;
    /**
     * Index of the side that last sent the ball: 0 the far computer, 1 the user. Every bounce and
     * miss is judged against it.
     */
    public int hitter;
    /**
     * Reset to 0 by each hit, so two bounces mean the receiver never returned the ball.
     */
    public int bounces;
    /**
     * Stays true from reset until the serve's first bounce is judged good, or until a miss ends
     * the turn.
     */
    public boolean serve;
    /**
     * Only shadowWidth is used here, to centre the ball on its shadow in paint.
     */
    public int shadowWidth;
    public int shadowHeight;
    /**
     * Screen position of the shadow, read by paint; nothing in this class sets it.
     */
    public int screenX;
    public int screenY;

    public Gauge(Game game, Match match) {
        this.game  = game;
        this.match = match;
        this.shadowWidth  = 8;
        this.shadowHeight = 6;
    }

    // Directions 1 and 2 are side 0's serves, 3 and 4 side 1's.
    public int server() {
        // Example: direction 3 gives server 1, the near user.
        if (this.match.direction <= 2) {
            return 0;
        }
        return 1;
    }

    // The server stands on this side of the centre line: 1 for directions 1 and 3, else -1.
    public int court() {
        // Example: direction 1 gives 1, so side 0 serves from x 800 toward the box at x ≤ 0.
        if (this.match.direction == 1 || this.match.direction == 3) {
            return 1;
        }
        return -1;
    }

    public void reset() {
        // The ball goes to wherever the server stands now. hitter starts as the server, so a fault
        // on the first serve is charged to it.
        Side side = this.match.sides[this.server()];
        this.x  = side.worldX;
        this.y  = HAND_HEIGHT;
        this.z  = side.worldZ;
        this.vx = 0;
        this.vy = 0;
        this.vz = 0;
        this.state   = 1;
        this.hitter  = this.server();
        this.bounces = 0;
        // In training the feeds are no serves.
        this.serve   = this.match.mode != 2;
    }

    /**
     * Sends the ball from where it is so that it lands on (targetX, targetZ) after the given
     * number of frames: y after n frames is y + n * vy - GRAVITY * n * (n + 1) / 2.
     */
    public void hit(int side, int targetX, int targetZ, int frames) {
        // Example: from y 700 over 28 frames, vy = (6*28*29/2 - 700)/28 = 1736/28 = 62. Moving
        // from x 0 to 1200, vx = 42. Integer division can leave the landing a little short, and
        // frames must be above 0.
        this.hitter  = side;
        this.bounces = 0;
        this.state   = 2;
        this.vx = (targetX - this.x) / frames;
        this.vz = (targetZ - this.z) / frames;
        this.vy = (GRAVITY * frames * (frames + 1) / 2 - this.y) / frames;
    }

    public void update() {
        if (this.state == 1) {
            // In the server's hand, or tossed and falling back to it
            Side side = this.match.sides[this.server()];
            this.x = side.worldX;
            this.z = side.worldZ;
            // Resting in the hand (vy 0, y 700) skips the fall. A toss with vy 66 rises through
            // 60, 54, ... 0 to 1030 in 11 frames, then falls 6, 12, ... 60 back to 700 in 10 more.
            if (this.vy != 0 || this.y > HAND_HEIGHT) {
                this.vy -= GRAVITY;
                this.y  += this.vy;
                if (this.y <= HAND_HEIGHT) {
                    this.y  = HAND_HEIGHT;
                    this.vy = 0;
                }
            }
        } else if (this.state == 2) {
            // A change in the sign test between lastZ and z means the step crossed the net. z
            // exactly 0 counts as the near side, and y is checked after the step.
            int lastZ = this.z;
            this.x  += this.vx;
            this.z  += this.vz;
            this.vy -= GRAVITY;
            this.y  += this.vy;
            if ((lastZ > 0) != (this.z > 0) && this.y < NET_HEIGHT) {
                // Into the net: it drops on the hitter's side.
                this.z = lastZ;
                // The ball is kept at its last z, so it lies dead on the hitter's side of the net.
                this.y = 0;
                this.miss();
            } else if (this.y <= 0) {
                this.y  = 0;
                // Each bounce keeps 60% of the speed: vy -60 becomes 36. y, which may have gone
                // below 0 in the step, is clamped first.
                this.vy = -this.vy * 6 / 10;
                this.bounce();
            }
        }
    }

    private void bounce() {
        ++this.bounces;
        // Every landing, good or not, is reported to Match before it is judged.
        this.match.dropAt(this.x, this.z);
        if (this.bounces > 1) {
            // Not returned: the point goes to the hitter.
            if (this.hitter == 1) {
                // Progress type 3 counts the user's shots that bounced twice unreturned.
                this.match.addProgress(3, 20);
            }
            this.award(this.hitter);
            return;
        }

        // The first bounce must be in the other half, inside the lines; a serve in the diagonal
        // service box, on the other side of the centre line from its server.
        int depth = this.z;
        // depth is distance into the receiver's half. Side 0 hits toward z < 0, so its z is
        // negated. across is positive on the far side of the centre line from the server. Example:
        // court 1, x -1000 gives across 1000, which is a good box.
        if (this.hitter == 0) {
            depth = -depth;
        }
        int across = -this.x * this.court();

        // Limits: |x| ≤ 2000 and depth in 1..5000 for any ball; a serve also needs depth ≤ 2700
        // and across ≥ 0.
        if (this.x < -2000 || this.x > 2000 || depth <= 0 || depth > 5000
            || this.serve && (depth > 2700 || across < 0)) {
            this.miss();
        } else if (this.serve) {
            // Once the serve lands well, later bounces of this rally are judged as ordinary shots.
            this.serve = false;
            if (this.hitter == 1) {
                this.match.addProgress(4, 20);
            }
        } else if (this.hitter == 1) {
            this.match.addProgress(1, 20);
        }
    }

    // Out or into the net: a fault on a serve, else the point against the hitter.
    private void miss() {
        // The turn ends whether this is a fault or a point, so Side.update stops acting until
        // Match sets the ball up again.
        this.state = 0;
        // A second fault, with faults already 1, falls through to award and gives the point to the
        // receiver.
        if (this.serve && this.match.faults == 0) {
            // The first fault: Match keeps the court for the second serve. No replay of a fault.
            this.match.faults       = 1;
            this.match.leadSide     = 1;
            this.match.timerRunning = true;
        } else {
            this.award(1 - this.hitter);
        }
    }

    /**
     * Points 0-4 are 0, 15, 30, 40 and Adv. A side at Adv., or at 40 with the other below 40,
     * wins the game; Adv. lost goes back to deuce. Training keeps no score.
     */
    private void award(int winner) {
        // Worked cases: 3 against 2 wins the game. 3 against 3 goes to 4, Adv. 3 against 4 sends
        // the loser back to 3, deuce, and leaves the winner at 3. 4 goes to 5 and wins. endSet
        // therefore sees the winner at 4 or 5.
        Side won  = this.match.sides[winner];
        Side lost = this.match.sides[1 - winner];
        this.state = 0;
        // Every point clears faults, so the next turn starts with a first serve.
        this.match.faults = 0;
        if (winner == 1) {
            won.setAnimation(Side.ANIM_CHEER, true);
        }
        // Only the user cheers, while the loser of either side takes one of the two trailing
        // animations, chosen by frame parity.
        lost.setAnimation(Side.ANIM_TRAILING_FIRST + (Game.frameCounter & 1), true);
        // Training still plays the animations but leaves the score and the turn timer alone.
        if (this.match.mode == 2) {
            return;
        }

        if (won.points == 4 || won.points == 3 && lost.points < 3) {
            ++won.points;
            this.match.endSet();
        } else {
            if (lost.points == 4) {
                lost.points = 3;
            } else {
                ++won.points;
            }
            this.match.leadSide     = winner;
            this.match.timerRunning = true;
        }
    }

    // The ball above its shadow by its height
    public void paint(Graphics graphics) {
        // The ball is drawn above the shadow by y >> 5 pixels: at y 700, 21 px. The 7-px disc is
        // centred on the shadow's middle, at x + 4 for a width of 8.
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        graphics.setColor(15794020);
        graphics.fillArc(this.screenX + (this.shadowWidth >> 1) - 3, this.screenY - (this.y >> 5) - 3, 7, 7, 0, 360);
    }
}
