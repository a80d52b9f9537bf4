/*
 * Drives one player, called by Match each frame: update animates, then either serves, when the
 * ball is in this side's hand, or moves and swings. The human reads Game's key flags and clears
 * the fire press it uses; the computer uses Random scaled by its skills. Both end in Gauge.hit
 * with a target and a flight time in frames. Positions are world units, clamped to x ±3000 and z
 * 400..6500 for the far side or -6500..-400 for the near one. resetPosition places both players
 * before a point and clears their timers and Match's bar.
 */
import java.util.Random;

/**
 * One player on court. Side 0 is the computer on the far half (z > 0), side 1 the user on the
 * near one. The skills run 0-100: first run speed, second ball speed, third aim, fourth serve,
 * fifth reach.
 */
public class Side {
    public static final int ANIM_READY           = 0;
    public static final int ANIM_RUN_ACROSS      = 1;
    public static final int ANIM_RUN_DEPTH       = 4;
    public static final int ANIM_SERVE           = 7;
    public static final int ANIM_FOREHAND        = 8;
    public static final int ANIM_BACKHAND        = 9;
    public static final int ANIM_VOLLEY          = 10;
    public static final int ANIM_CHEER           = 13;
    public static final int ANIM_TROPHY          = 14;
    public static final int ANIM_CELEBRATE       = 15;
    public static final int ANIM_TRAILING_FIRST  = 16;
    public static final int ANIM_TRAILING_SECOND = 17;

    private final Game  game;
    private final Match match;
    private final Gauge gauge;
    private final boolean far;
    public final boolean human;
    private final Random random = new Random();

    public int points;
    public int setsWon;
    public int gameCount;
    public int[] counters = new int[6];
    // Rows 0-9 of Clothes.pal for the five parts of the clothing
    public int paletteA;
    public int paletteB;
    public int paletteC;
    public int paletteD;
    public int paletteE;
    /**
     * Index into Match.sideLengths and Match.sideFrames, set only through setAnimation.
     */
    public int animation;
    public int animFrame;
    /**
     * When set, the animation holds its last pose instead of looping.
     */
    private boolean once;
    // 1 the toss and 2 charging on a serve, 6 lost and 7 won
    public int pose;
    /**
     * Court position in world units, moved by move() and placed by resetPosition.
     */
    public int worldX;
    public int worldZ;
    public int x;
    public int y;
    public String name;
    /**
     * Filled in by Sprites.startMatch: from playerStats for the user, and one level for all five
     * on the computer.
     */
    public int firstSkill;
    public int secondSkill;
    public int thirdSkill;
    public int fourthSkill;
    public int fifthSkill;

    /**
     * Frames left in the current swing, 7 at its start. The run animation is not changed while it
     * is above 0.
     */
    private int swingTimer;
    /**
     * Frames the computer has waited in the hand; it tosses on the 16th.
     */
    private int waitTimer;
    /**
     * Bar level at which the computer strikes its serve, picked at the toss.
     */
    private int targetLevel;
    /**
     * Distance run while the ball was coming, since the last hit. A human return after more than
     * 2000 counts toward progress type 0.
     */
    private int runDistance;

    public Side(Game game, Match match, Gauge gauge, boolean far, boolean computer) {
        this.game  = game;
        this.match = match;
        this.gauge = gauge;
        this.far   = far;
        this.human = !computer;
    }

    // animFrame grows by sideFrames each update and animFrame >> 4 is the pose.
    public void setAnimation(int animation, boolean once) {
        // Example: a length of 4 with a step of 8 gives an end of 64; animFrame runs 0, 8, ... 56,
        // so each pose shows for two updates. It then wraps to 0, or holds at 63 (pose 3) when
        // once is set.
        this.animation = animation;
        this.animFrame = 0;
        this.once      = once;
    }

    private void animate() {
        int end = Match.sideLengths[this.animation] << 4;
        this.animFrame += Match.sideFrames[this.animation];
        if (this.animFrame >= end) {
            if (this.once) {
                this.animFrame = end - 1;
            } else {
                this.animFrame -= end;
            }
        }
    }

    // The server just behind its baseline on the side of match.direction, the receiver across.
    public void resetPosition(int i) {
        // The far side stands deeper, so that its name clears the intro banner on a 320-px screen.
        int depth = 6000;
        // Example: direction 1 (court 1, server 0) puts side 0 at x 800, z 6000*21/20 = 6300, and
        // side 1 at x -1200, z -5000, diagonally across.
        if (!this.far) {
            depth = -5000;
        }

        this.worldX = -this.gauge.court() * 1200;
        this.worldZ = depth;
        if (i == this.gauge.server()) {
            this.worldX = this.gauge.court() * 800;
            this.worldZ = depth * 21 / 20;
        }
        this.pose = 0;
        this.waitTimer = 0;
        // The bar belongs to Match, but whichever side is reset last clears it here as well.
        this.match.barLevel = 0;
        this.clearInput();
        this.setAnimation(ANIM_READY, false);
    }

    public void clearInput() {
        this.swingTimer  = 0;
        this.runDistance = 0;
    }

    public void update(int i) {
        this.animate();
        // A dead ball or a finished pose (6 lost, 7 won) freezes the player, while animate above
        // keeps its animation running.
        if (this.gauge.state == 0 || this.pose >= 6) {
            return;
        }

        if (this.gauge.state == 1 && i == this.gauge.server()) {
            this.serve(i);
        } else {
            this.move();
            this.swing(i);
        }
    }

    /**
     * The human tosses with fire and strikes with fire again while the bar rises; the computer
     * waits a moment, tosses and strikes at a level it picked. In training side 0 only feeds.
     */
    private void serve(int i) {
        // The human's fire is consumed here, so the same press cannot also strike or swing.
        if (this.pose == 0) {
            boolean start;
            if (this.human) {
                start = this.game.firePressed;
                this.game.firePressed = false;
            } else {
                start = ++this.waitTimer > 15;
            }

            if (start && this.match.mode == 2) {
                // A training feed skips the toss: hit puts the ball straight in play toward the
                // near half, at x -1200..1199 and z -3600, over 28 frames.
                this.gauge.hit(i, this.random.nextInt(2400) - 1200, -3600, 28);
            } else if (start) {
                this.pose = 1;
                this.gauge.vy = 66;
                // The strike level runs from 400 upward; a skill of 100 gives at most 1399. A
                // skill of 20 allows up to 1639, and 1440 or more strikes a full-bar serve.
                this.targetLevel = 400 + this.random.nextInt(1000 + (100 - this.fourthSkill) * 3);
                this.setAnimation(ANIM_SERVE, true);
            }
        } else {
            // The bar climbs 80 per update while the toss is up. pose 2 marks the ball falling,
            // once the toss's vy is no longer positive.
            this.match.barLevel += 80;
            if (this.gauge.vy <= 0) {
                this.pose = 2;
            }

            if (this.gauge.y == Gauge.HAND_HEIGHT) {
                // Not struck: the ball is back in the hand.
                this.pose = 0;
                this.match.barLevel = 0;
                this.setAnimation(ANIM_READY, false);
            } else if (this.human && this.game.firePressed) {
                this.game.firePressed = false;
                this.strike(i);
            } else if (!this.human && this.match.barLevel >= this.targetLevel) {
                this.strike(i);
            }
        }
    }

    /**
     * The bar gives the serve's speed, the fourth skill adds to it and narrows the error. A full
     * bar (1440) is too hard and goes long.
     */
    private void strike(int i) {
        // Example: level 900 with a skill of 20 gives a spread of 320, so depth falls in
        // 1940..2260 and the flight takes 34 - 9 - 0 = 25 frames. A full bar's 3100 exceeds the
        // box's 2700, so Gauge calls it out.
        int level  = this.match.barLevel;
        int spread = (100 - this.fourthSkill) * 4;
        int depth  = 1800 + level / 3 + this.random.nextInt(spread + 1) - (spread >> 1);
        if (level >= 1440) {
            depth = 3100;
        }

        int aim = this.random.nextInt(1201) - 600;
        if (this.human) {
            aim = this.aimAcross(600);
        }
        // The target x sits across the centre line from the server: with court 1, -1000 ± 600,
        // inside the box's x ≤ 0. toward() makes the depth negative for the far side.
        this.gauge.hit(i, -this.gauge.court() * 1000 + aim, this.toward() * depth, 34 - level / 100 - this.fourthSkill / 50);
        this.pose = 0;
        this.match.barLevel = 0;
    }

    private int toward() {
        if (this.far) {
            return -1;
        }
        return 1;
    }

    // Left on screen is larger x.
    private int aimAcross(int amount) {
        // The human aims and runs with the same left and right keys.
        if (this.game.leftHeld) {
            return amount;
        } else if (this.game.rightHeld) {
            return -amount;
        }
        return 0;
    }

    private boolean incoming() {
        // The side's index is taken from its half: far is 0, near is 1, matching Gauge.hitter.
        int index = 1;
        if (this.far) {
            index = 0;
        }
        return this.gauge.state == 2 && this.gauge.hitter != index;
    }

    /**
     * The human runs with the held keys; the computer runs to where the ball will cross its
     * depth, or back to the middle.
     */
    private void move() {
        // Example: a first skill of 20 moves 70 units a frame, and 100 moves 150.
        int speed = 50 + this.firstSkill;
        int dx = 0;
        int dz = 0;
        if (this.human) {
            dx = this.aimAcross(speed);
            if (this.game.upHeld) {
                dz = speed;
            } else if (this.game.downHeld) {
                dz = -speed;
            }
        } else {
            int targetX = 0;
            if (this.incoming() && this.gauge.vz != 0) {
                // The computer predicts where the ball will cross its own depth. Example: z 3000,
                // vz -100, x 0, vx 40 and worldZ -5000 give 80 frames and x 3200, then the step
                // toward it is capped at speed. The computer never moves in z.
                targetX = this.gauge.x + this.gauge.vx * ((this.worldZ - this.gauge.z) / this.gauge.vz);
            }
            dx = targetX - this.worldX;
            if (dx > speed) {
                dx = speed;
            } else if (dx < -speed) {
                dx = -speed;
            }
        }

        this.worldX += dx;
        this.worldZ += dz;
        // Clamping follows the step, so running into a limit still counts the full step in
        // runDistance.
        this.worldX = Math.max(-3000, Math.min(3000, this.worldX));
        if (this.far) {
            this.worldZ = Math.max(400, Math.min(6500, this.worldZ));
        } else {
            this.worldZ = Math.max(-6500, Math.min(-400, this.worldZ));
        }

        if (this.incoming()) {
            this.runDistance += Math.abs(dx) + Math.abs(dz);
        }

        if (this.swingTimer == 0) {
            int animation = ANIM_READY;
            if (Math.abs(dx) > 10 && Math.abs(dx) >= Math.abs(dz)) {
                // firstSkill / 34 picks one of three run variants: 0 up to 33, 2 at 100. It is set
                // only when it differs, so a looping run isn't restarted every frame.
                animation = ANIM_RUN_ACROSS + this.firstSkill / 34;
            } else if (Math.abs(dz) > 10) {
                animation = ANIM_RUN_DEPTH + this.firstSkill / 34;
            }
            if (animation != this.animation) {
                this.setAnimation(animation, false);
            }
        }
    }

    /**
     * The human swings with fire and hits if the ball comes into reach during the swing; the
     * computer swings by itself when it can reach the ball, and misses more at lower skill.
     * Training's side 0 only feeds.
     */
    private void swing(int i) {
        // The timer counts down every frame, so a human swing is live for the 7 frames after fire
        // is pressed.
        if (this.swingTimer > 0) {
            --this.swingTimer;
        }

        boolean swinging = this.match.mode != 2;
        if (this.human) {
            if (this.game.firePressed && this.swingTimer == 0) {
                this.game.firePressed = false;
                this.swingTimer = 7;
                int animation = ANIM_FOREHAND;
                // A ball on the larger-x side of the player takes the backhand. Not yet bounced,
                // it adds 2 for the volley forms (10 or 11).
                if (this.gauge.x > this.worldX) {
                    animation = ANIM_BACKHAND;
                }
                if (this.gauge.bounces == 0) {
                    animation += ANIM_VOLLEY - ANIM_FOREHAND;
                }
                this.setAnimation(animation, true);
            }
            // Overrides the training rule for the human, so only the computer stops hitting in
            // training.
            swinging = this.swingTimer > 0;
        }

        // The swing plays on after the hit; the ball, now going away, is out of reach.
        if (swinging && this.inReach()) {
            if (!this.human) {
                this.swingTimer = 7;
                this.setAnimation(ANIM_FOREHAND, true);
            }
            this.hitBall(i);
        }
    }

    private boolean inReach() {
        // In reach means incoming, on this side of the net, within 300 + 6 × fifth skill across
        // (420 at 20, 900 at 100), within 500 in depth and no higher than 1500.
        int dz = this.gauge.z - this.worldZ;
        return this.incoming() && this.gauge.z * this.toward() < 0
            && Math.abs(this.gauge.x - this.worldX) <= 300 + this.fifthSkill * 6
            && dz >= -500 && dz <= 500 && this.gauge.y <= 1500;
    }

    /**
     * Aim from the held keys (the human) or at random (the computer), an error from the third
     * skill, and the ball's speed from the second.
     */
    private void hitBall(int i) {
        // hitBall calls Gauge.hit, which changes hitter, so incoming() is false on the following
        // frames and the rest of the swing cannot hit again.
        int targetX;
        int depth;
        if (this.human) {
            targetX = this.aimAcross(1400);
            depth = 3600;
            if (this.game.upHeld) {
                depth = 4300;
            } else if (this.game.downHeld) {
                depth = 2600;
            }

            if (this.runDistance > 2000) {
                this.match.addProgress(0, 20);
            }
            if (this.gauge.bounces == 0) {
                this.match.addProgress(2, 20);
            }
        } else {
            targetX = this.random.nextInt(2801) - 1400;
            depth = 2600 + this.random.nextInt(1801);
            // Example: a third skill of 20 mishits when the roll is 68 or more, 32% of the time; a
            // skill of 100 never mishits.
            if (this.random.nextInt(100) >= 60 + this.thirdSkill * 2 / 5) {
                // A mishit: long or into the net
                depth = 6000;
                if (this.random.nextInt(2) == 0) {
                    depth = 300;
                }
            }
        }

        // At skill 20 the spread is 640: x moves by up to ±640 and depth by ±320. Both the human
        // and the computer get this error.
        int spread = (100 - this.thirdSkill) * 8;
        targetX += this.random.nextInt(2 * spread + 1) - spread;
        depth   += this.random.nextInt(spread + 1) - (spread >> 1);
        int targetZ = this.toward() * depth;
        // Example: a second skill of 20 covers 248 units a frame, so z -4000 to 3600 takes
        // 7600/248 = 30 frames. Short shots still get 24 frames, which keeps hit's divisor above
        // 0.
        int frames  = Math.max(24, Math.abs(targetZ - this.gauge.z) / (220 + this.secondSkill * 14 / 10));
        this.gauge.hit(i, targetX, targetZ, frames);
        // Cleared so the next return's progress counts only the run made for it.
        this.runDistance = 0;
    }
}
