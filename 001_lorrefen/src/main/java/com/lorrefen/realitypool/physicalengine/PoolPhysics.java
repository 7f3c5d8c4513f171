/*
 * Simulates a pool table driven by a keypad: it holds the balls, turns key presses into cue
 * turning, fine aiming, ball placement and shot power, and steps the balls every frame. onKeyDown
 * and onKeyUp set key flags and change the integer state, and update dispatches on that state to
 * one routine per frame. A shot runs from state 0 (turning) to 8 (power swing) on fire press, to 2
 * (pull-back) on fire release, then through finishShot into 3 (balls rolling), which drops to 7
 * once nothing moves. Collisions, pocketing, placement and the strike leave a short event code
 * that a caller reads once through takeEvent. All lengths are FixedMath fixed-point values scaled
 * in the static initializer.
 */
package com.lorrefen.realitypool.physicalengine;

import com.lorrefen.realitypool.control.MainCanvas;
import com.lorrefen.realitypool.SoundPlayer;
import com.lorrefen.utility.FixedMath;

import javax.microedition.lcdui.Canvas;

public final class PoolPhysics
{
    /**
     * Distance one nudge moves a ball, ballSize/100, which is 0.2 with ballSize 20.0.
     */
    private static final int nudgeStep;
    /**
     * Step for the fine aim offsets, 1/20 = 0.05.
     */
    private static final int fineStep;
    public static final int ballSize;
    public static int initialBallSize;
    /**
     * Width used to centre placed balls: 88·20/160 = 11.0, so tableSize >> 1 is 5.5.
     */
    public static int tableSize;
    /**
     * 24 outline points in table units; yBounds[1], yBounds[13], xBounds[22] and xBounds[5] bound
     * placement, for example xBounds[5] = 78/8 = 9.75.
     */
    public static int[] xBounds;
    public static int[] yBounds;
    public static int edgeOffset;
    public static int[] pocketXs;
    public static int[] pocketYs;
    /**
     * Centre distance at which ball 0 touches a ball of default radius: the sum of the two radii.
     */
    public int minGap;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean fireHeld;
    public int cueAngle;
    /**
     * Frames a turn key has been held, capped at 128; updateTurning turns by half of it per frame.
     */
    public int holdTicks;
    /**
     * Clock for the power swing (set on fire press) and the replay return (set in restore).
     */
    public long startTime;
    public int power;
    public int savedPower;
    /**
     * Value animated in states 2, 5 and 8; in state 2 its fall to zero fires the shot.
     */
    public int pulseValue;
    public int pulseStep;
    public boolean aimReversed;
    /**
     * Offset where the cue meets ball 0, kept within 0.5 of zero by updateAimPosition and passed
     * negated to strike.
     */
    public int aimX;
    public int aimY;
    /**
     * Entry 0 is the ball that is placed by hand, aimed at and struck.
     */
    public Ball[] balls;
    public int state;
    public boolean aimAssist;
    /**
     * Position in targets of the chosen target; -1 means none chosen yet.
     */
    private int ballIndex;
    private Ball[] targets;
    public int ballCount;
    /**
     * One-shot code read by takeEvent: 8 balls stopped, 9 placement accepted, 10 shot taken, 11
     * ball pocketed, -1 after a read.
     */
    private short pendingEvent;
    private static int vibrationMs;
    
    /**
     * Creates ballCount balls, only entry 0 built with the variant flag, hands this instance to
     * TableView.setup and starts idle in state 7.
     */
    public PoolPhysics(final int ballCount, final int reserved, final boolean variant) {
        this.keyUp = false;
        this.keyDown = false;
        this.keyLeft = false;
        this.keyRight = false;
        this.fireHeld = false;
        this.cueAngle = -256;
        this.aimReversed = false;
        this.aimAssist = true;
        this.ballCount = ballCount;
        this.power = 0;
        (this.balls = new Ball[this.ballCount])[0] = new Ball(0, variant);
        for (int i = 1; i < this.ballCount; ++i) {
            this.balls[i] = new Ball(i);
        }
        this.minGap = this.balls[0].radius + Ball.DEFAULT_RADIUS;
        TableView.setup(this, variant);
        this.setState(7);
    }
    
    /**
     * Grows the ball array by one, keeping the existing Ball references, and puts the new ball
     * down near (x, y).
     */
    public final void addBall(final int index, final boolean variant, final int x, final int y) {
        final Ball[] balls = new Ball[this.ballCount + 1];
        for (int i = 0; i < this.ballCount; ++i) {
            balls[i] = this.balls[i];
        }
        balls[this.ballCount] = new Ball(index, variant);
        balls[this.ballCount].reset();
        // The new ball stays inactive only until canPlaceBall, reached through placeBallNear, sets
        // it active at its final spot.
        balls[this.ballCount].active = false;
        this.balls = balls;
        ++this.ballCount;
        // ballCount is already incremented here, so ballCount - 1 is the new ball.
        this.placeBallNear(this.ballCount - 1, x, y);
    }
    
    /**
     * False in states 1, 2 and 5 and in any code other than 0, 3, 4, 7 and 8.
     */
    public final boolean isReady() {
        return this.state == 7 || this.state == 3 || this.state == 4 || this.state == 8 || this.state == 0;
    }
    
    private void setState(final int state) {
        this.state = state;
        if (this.state == 0) {
            this.startTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Ball 0's position is written before every ball's own reset runs, so Ball.reset decides what
     * survives; for example posX = 11.0/2 = 5.5.
     */
    public final void reset() {
        this.balls[0].posX = FixedMath.fixedDiv(PoolPhysics.tableSize, FixedMath.toFixed(2, 0));
        this.balls[0].posY = FixedMath.fixedDiv(FixedMath.toFixed(7, 0), FixedMath.toFixed(8, 0));
        this.balls[0].posZ = 0;
        for (int i = 0; i < this.ballCount; ++i) {
            this.balls[i].reset();
        }
        this.aimX = 0;
        this.aimY = 0;
        this.cueAngle = -256;
        this.aimReversed = false;
    }
    
    public final void resetCue() {
        // Puts ball 0 at x = 5.5, three quarters of the way from yBounds[1] to yBounds[14]: 1.25 +
        // 0.75·(18.75 − 1.25) = 14.375.
        this.placeBallNear(0, PoolPhysics.tableSize >> 1, PoolPhysics.yBounds[1] + FixedMath.fixedMul(PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1], FixedMath.fixedDiv(FixedMath.toFixed(3, 0), FixedMath.toFixed(4, 0))));
    }
    
    // Keeps the ball off the cushions, then tries the directions in order 2, 1, 0, 3 and uses the one
    // that places the ball closest to the requested spot.
    public final void placeBallNear(final int index, int x, int y) {
        // A request within one radius of a cushion is pushed one radius inwards before any overlap
        // test.
        if (y - this.balls[index].radius <= PoolPhysics.yBounds[1]) {
            y += this.balls[index].radius;
        }
        if (y + this.balls[index].radius >= PoolPhysics.yBounds[13]) {
            y -= this.balls[index].radius;
        }
        if (x - this.balls[index].radius <= PoolPhysics.xBounds[22]) {
            x += this.balls[index].radius;
        }
        if (x + this.balls[index].radius >= PoolPhysics.xBounds[5]) {
            x -= this.balls[index].radius;
        }
        // A trial that ends more than 4·ballSize = 80.0 from the request never wins; if none wins,
        // direction 0 is used.
        int bestDistance = PoolPhysics.ballSize << 2;
        int bestDirection = 0;
        if (this.canPlaceBall(index, x, y, 2)) {
            // canPlaceBall has already moved the ball, so this is how far the nudging carried it;
            // for example 3 nudges down (0.6) lose to 1 nudge left (0.2).
            final int distance = FixedMath.hypot(x - this.balls[index].posX, y - this.balls[index].posY);
            // Zero means the spot was free with no nudge, so the ball is left exactly there.
            if (distance == 0) {
                return;
            }
            if (distance < bestDistance) {
                bestDirection = 2;
                bestDistance = distance;
            }
        }
        if (this.canPlaceBall(index, x, y, 1)) {
            final int distance = FixedMath.hypot(x - this.balls[index].posX, y - this.balls[index].posY);
            if (distance == 0) {
                return;
            }
            if (distance < bestDistance) {
                bestDirection = 1;
                bestDistance = distance;
            }
        }
        if (this.canPlaceBall(index, x, y, 0)) {
            final int distance = FixedMath.hypot(x - this.balls[index].posX, y - this.balls[index].posY);
            if (distance == 0) {
                return;
            }
            if (distance < bestDistance) {
                bestDirection = 0;
                bestDistance = distance;
            }
        }
        if (this.canPlaceBall(index, x, y, 3)) {
            final int distance = FixedMath.hypot(x - this.balls[index].posX, y - this.balls[index].posY);
            if (distance == 0) {
                return;
            }
            if (distance < bestDistance) {
                bestDirection = 3;
                bestDistance = distance;
            }
        }
        // Later trials overwrote the position, so the winning direction is replayed to leave the
        // ball at its best spot.
        this.canPlaceBall(index, x, y, bestDirection);
    }
    
    // Moves the ball step by step in the given direction until it overlaps no other ball;
    // returns false if it ends up off the table.
    public final boolean canPlaceBall(final int index, final int posX, final int posY, final int direction) {
        // Position, height and active flag are written before testing, so the ball stays where the
        // search stopped even when false is returned.
        this.balls[index].posX = posX;
        this.balls[index].posY = posY;
        this.balls[index].posZ = 0;
        this.balls[index].active = true;
        do {
            boolean overlapping = false;
            // Scans the whole array, not just ballCount entries, and restarts after every nudge
            // until no ball overlaps.
            for (int i = 0; i < this.balls.length; ++i) {
                if (i != index && Ball.overlaps(this.balls[index], this.balls[i])) {
                    overlapping = true;
                    break;
                }
            }
            if (!overlapping) {
                return !this.balls[index].isOffTable();
            }
            // 0 moves up (y decreases), 1 left, 2 down, 3 right, each by nudgeStep.
            switch (direction) {
                case 0: {
                    this.balls[index].posY -= PoolPhysics.nudgeStep;
                    break;
                }
                case 1: {
                    this.balls[index].posX -= PoolPhysics.nudgeStep;
                    break;
                }
                case 2: {
                    this.balls[index].posY += PoolPhysics.nudgeStep;
                    break;
                }
                case 3: {
                    this.balls[index].posX += PoolPhysics.nudgeStep;
                    break;
                }
            }
        } while (!this.balls[index].isOffTable());
        return false;
    }
    
    /**
     * Enters ball-in-hand state 4 with ball 0 moved to the resetCue spot; aimAssist later keeps it
     * from moving above that line.
     */
    public final void startAim(final boolean aimAssist) {
        this.aimX = 0;
        this.aimY = 0;
        this.aimReversed = false;
        this.setState(4);
        this.resetCue();
        this.aimAssist = aimAssist;
    }
    
    /**
     * Enters turning state 0 with the cue pointed at the first active target.
     */
    public final void setTargets(final Ball[] targets) {
        this.aimX = 0;
        this.aimY = 0;
        this.aimReversed = false;
        this.targets = targets;
        this.resetSelection();
        this.setState(0);
    }
    
    /**
     * Replaces the target list without changing the chosen index or the state.
     */
    public final void assignTargets(final Ball[] targets) {
        this.targets = targets;
    }
    
    /**
     * Replays a stored shot: aim values are copied, then startCharging(true) hides the power and
     * animates it back in state 5.
     */
    public final void restore(final int power, final int cueAngle, final int aimX, final int aimY, final boolean aimReversed) {
        this.power = power;
        this.cueAngle = cueAngle;
        this.aimReversed = aimReversed;
        this.aimX = aimX;
        this.aimY = aimY;
        this.startTime = System.currentTimeMillis();
        this.startCharging(true);
    }
    
    public final void startCharging(final boolean replay) {
        // Both start at ballSize/50 = 0.4, the amount updateOscillation adds per frame.
        this.pulseValue = (this.pulseStep = FixedMath.fixedMul(FixedMath.fixedDiv(FixedMath.fixedOne, FixedMath.toFixed(50, 0)), PoolPhysics.ballSize));
        if (replay) {
            // The real power is kept in savedPower while updateReturn drives power up from zero.
            this.savedPower = this.power;
            this.power = 0;
            this.setState(5);
        }
        else {
            this.setState(2);
        }
    }
    
    /**
     * Each action takes one negative key code and one keypad key.
     */
    private void setKeyState(final int keyCode, final boolean pressed) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                this.keyUp = pressed;
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                this.keyDown = pressed;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.keyLeft = pressed;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.keyRight = pressed;
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                this.fireHeld = pressed;
                break;
            }
        }
    }
    
    public final void onKeyDown(final int keyCode, final int gameAction) {
        this.setKeyState(keyCode, true);
        // * in state 0 switches to state 1, where # flips aimReversed.
        if (keyCode == Canvas.KEY_STAR && this.state == 0) {
            if (this.state == 0) {
                this.setState(1);
            }
            else if (this.state == 1) {
                this.setState(0);
            }
        }
        if (this.state == 1 && keyCode == Canvas.KEY_POUND) {
            this.aimReversed = !this.aimReversed;
        }
        // In state 0, 3 and 1 step to the next and previous target, and fire starts the power
        // swing with startTime taken at that press.
        switch (keyCode) {
            case Canvas.KEY_NUM3: {
                if (this.state == 0) {
                    this.cycleSelection(false);
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM1: {
                if (this.state == 0) {
                    this.cycleSelection(true);
                    break;
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                if (this.state == 0) {
                    this.startTime = System.currentTimeMillis();
                    this.setState(8);
                    break;
                }
                break;
            }
        }
    }
    
    public final void onKeyUp(final int keyCode, final int gameAction) {
        // Read before the flag is cleared, so a release acts only if fire was down.
        final boolean fireHeld = this.fireHeld;
        this.setKeyState(keyCode, false);
        switch (keyCode) {
            case -3:
            case Canvas.KEY_NUM4: {
                // Releasing a turn key restarts the speed-up in updateTurning.
                this.holdTicks = 0;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.holdTicks = 0;
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                if (fireHeld) {
                    switch (this.state) {
                        case 8: {
                            // Releasing fire during the swing keeps the power reached and starts
                            // the pull-back in state 2.
                            this.startCharging(false);
                            break;
                        }
                        case 1: {
                            this.setState(0);
                            break;
                        }
                        case 4: {
                            // Placement is refused with sound 3 while ball 0 overlaps any other
                            // ball; otherwise event 9 is posted and play idles in state 7.
                            for (int i = 1; i < this.ballCount; ++i) {
                                if (Ball.overlaps(this.balls[0], this.balls[i])) {
                                    SoundPlayer.play(3);
                                    return;
                                }
                            }
                            this.pendingEvent = 9;
                            this.setState(7);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
    
    private void resetSelection() {
        // With -1, a forward step starts at index 0.
        this.ballIndex = -1;
        this.cycleSelection(false);
    }
    
    // Steps to the next (or previous) active target and turns the cue towards it.
    private void cycleSelection(final boolean backward) {
        if (this.targets == null || this.targets.length <= 0) {
            return;
        }
        // -1, before the first target, counts as 0, so a loop with no active target ends too.
        final int ballIndex = Math.max(this.ballIndex, 0);
        if (!backward) {
            // For example with 4 targets, index 1 and target 2 inactive, the step goes 2 then 3;
            // going backward from 0 wraps to length - 1.
            this.ballIndex = (this.ballIndex + 1) % this.targets.length;
            while (this.targets[this.ballIndex] == null || !this.targets[this.ballIndex].active) {
                this.ballIndex = (this.ballIndex + 1) % this.targets.length;
                if (this.ballIndex == ballIndex) {
                    break;
                }
            }
        }
        else {
            --this.ballIndex;
            if (this.ballIndex < 0) {
                this.ballIndex = this.targets.length - 1;
            }
            while (this.targets[this.ballIndex] == null || !this.targets[this.ballIndex].active) {
                --this.ballIndex;
                if (this.ballIndex < 0) {
                    this.ballIndex = this.targets.length - 1;
                }
                if (this.ballIndex == ballIndex) {
                    break;
                }
            }
        }
        // With no active target, cueAngle is left unchanged.
        if (this.targets == null || this.targets[this.ballIndex] == null || !this.targets[this.ballIndex].active) {
            return;
        }
        // Turns the cue to 1024 minus FixedMath.angle from ball 0 to the chosen target.
        this.cueAngle = 1024 - FixedMath.angle(this.balls[0].posX, this.balls[0].posY, this.targets[this.ballIndex].posX, this.targets[this.ballIndex].posY);
    }
    
    // Runs one simulation step for all moving balls; returns true while any ball is still moving.
    private boolean updateBalls() {
        boolean moving = false;
        for (int i = 0; i < this.ballCount; ++i) {
            // Balls are handled in index order, so a ball hit earlier in this pass can still move
            // in the same pass.
            if (this.balls[i].active && this.balls[i].isMoving()) {
                this.balls[i].move();
                for (int j = 0; j < this.ballCount; ++j) {
                    // Each other active ball that collides plays sound 1 once.
                    if (this.balls[j].active && i != j && Ball.collide(this.balls[i], this.balls[j])) {
                        SoundPlayer.play(1);
                    }
                }
                // A pocketed ball is reported to TableView and sets event 11; only a ball still on
                // the table is tested with resolveContact, which plays sound 2.
                if (this.balls[i].pocket()) {
                    TableView.recordEvent(this.balls[i].index, 0);
                    this.pendingEvent = 11;
                }
                else if (this.balls[i].resolveContact()) {
                    SoundPlayer.play(2);
                }
                this.balls[i].simulate();
                // Checked after simulate, so a ball that stopped in this step no longer counts as
                // moving.
                if (this.balls[i].isMoving()) {
                    moving = true;
                }
            }
        }
        return moving;
    }
    
    private void updateBallInHand() {
        final int posX = this.balls[0].posX;
        final int posY = this.balls[0].posY;
        // Each held key moves ball 0 by nudgeStep; a left or right move that leaves the table is
        // taken back by half a step (0.1).
        if (this.keyUp) {
            this.balls[0].posY -= PoolPhysics.nudgeStep;
        }
        if (this.keyDown) {
            this.balls[0].posY += PoolPhysics.nudgeStep;
        }
        if (this.keyLeft) {
            this.balls[0].posX -= PoolPhysics.nudgeStep;
            if (this.balls[0].isOffTable()) {
                this.balls[0].posX += PoolPhysics.nudgeStep >> 1;
            }
        }
        if (this.keyRight) {
            this.balls[0].posX += PoolPhysics.nudgeStep;
            if (this.balls[0].isOffTable()) {
                this.balls[0].posX -= PoolPhysics.nudgeStep >> 1;
            }
        }
        // If the ball is still off the table after all moves, the whole frame's move is undone.
        if (this.balls[0].posX != posX || this.balls[0].posY != posY) {
            if (this.balls[0].isOffTable()) {
                this.balls[0].posX = posX;
                this.balls[0].posY = posY;
            }
            if (this.aimAssist) {
                // With aim assist, the same 14.375 line as resetCue is the smallest y ball 0 may
                // have.
                final int minY = PoolPhysics.yBounds[1] + FixedMath.fixedMul(PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1], FixedMath.fixedDiv(FixedMath.toFixed(3, 0), FixedMath.toFixed(4, 0)));
                if (this.balls[0].posY < minY) {
                    this.balls[0].posY = minY;
                }
            }
        }
    }
    
    private void updatePowerSwing() {
        // base is half of 4/3 of the maximum step, 2/3·maxStep, so for a sine from −1 to 1 power
        // swings from 0 to 4/3·maxStep.
        final int base = FixedMath.fixedMul(this.balls[0].computeMaxStep(), FixedMath.fixedDiv(FixedMath.toFixed(4, 0), FixedMath.toFixed(3, 0))) >> 1;
        final long elapsed = System.currentTimeMillis() - this.startTime;
        // Each second of holding adds 400 to the sine's argument.
        final int sine = FixedMath.sinFixed((int)(elapsed * 2L / 5L) - 256);
        this.power = base + FixedMath.fixedMul(base, sine);
        this.pulseValue = (this.balls[0].radius >> 1) + FixedMath.fixedMul(sine, Ball.DEFAULT_RADIUS);
    }
    
    private void updateTurning() {
        if (this.keyRight) {
            // The first held frame turns by 0, then by 1, 1, 2, 2 and so on, up to 64 per frame
            // after 128 frames.
            if (this.holdTicks < 128) {
                ++this.holdTicks;
            }
            this.cueAngle += this.holdTicks >> 1;
        }
        if (this.keyLeft) {
            if (this.holdTicks < 128) {
                ++this.holdTicks;
            }
            this.cueAngle -= this.holdTicks >> 1;
        }
    }
    
    private void updateAimPosition() {
        final int aimX = this.aimX;
        final int aimY = this.aimY;
        if (this.keyLeft) {
            this.aimX -= PoolPhysics.fineStep;
        }
        if (this.keyRight) {
            this.aimX += PoolPhysics.fineStep;
        }
        if (this.keyUp) {
            this.aimY -= PoolPhysics.fineStep;
        }
        if (this.keyDown) {
            this.aimY += PoolPhysics.fineStep;
        }
        // A step that would leave the 0.5 circle is undone; for example aimX 0.5 plus 0.05 gives
        // 0.55, so it goes back to 0.5.
        if (FixedMath.hypot(this.aimX, this.aimY) > FixedMath.fixedOne >> 1) {
            this.aimX = aimX;
            this.aimY = aimY;
        }
    }
    
    private void updateReturn() {
        // Elapsed milliseconds halved, so the 384 limit below is passed after more than 768 ms.
        final long elapsed = System.currentTimeMillis() - this.startTime >> 1;
        final int sine = FixedMath.sinFixed((int)elapsed - 256);
        this.pulseValue = (this.balls[0].radius >> 1) + FixedMath.fixedMul(sine, this.balls[0].radius);
        // Ends when power reaches savedPower or time runs out, and then the saved power is used
        // exactly for the pull-back in state 2.
        if (this.power >= this.savedPower || elapsed > 384L) {
            this.power = this.savedPower;
            this.startCharging(false);
            return;
        }
        final int base = FixedMath.fixedMul(this.balls[0].computeMaxStep(), FixedMath.fixedDiv(FixedMath.toFixed(4, 0), FixedMath.toFixed(3, 0))) >> 1;
        this.power = base + FixedMath.fixedMul(base, sine);
    }
    
    private void updateOscillation() {
        this.pulseValue += this.pulseStep;
        // The peak is ballSize/4 · power/maxStep, 5.0 at full maxStep: 0.4 steps reach it in about
        // 13 frames, then steps of −ballSize/12, about −1.67, bring it to zero in 3 more.
        if (this.pulseValue >= FixedMath.fixedMul(FixedMath.fixedDiv(PoolPhysics.ballSize, FixedMath.toFixed(4, 0)), FixedMath.fixedDiv(this.power, this.balls[0].computeMaxStep()))) {
            this.pulseStep = -FixedMath.fixedMul(FixedMath.fixedDiv(FixedMath.fixedOne, FixedMath.toFixed(12, 0)), PoolPhysics.ballSize);
            // The peak is clamped so the fall starts exactly from it.
            this.pulseValue = FixedMath.fixedMul(FixedMath.fixedDiv(PoolPhysics.ballSize, FixedMath.toFixed(4, 0)), FixedMath.fixedDiv(this.power, this.balls[0].computeMaxStep()));
        }
        // With power 0 the peak is 0, so the first frame reverses and the shot fires at once.
        if (this.pulseValue <= 0) {
            this.pulseValue = 0;
            this.finishShot();
        }
    }
    
    // Advances the current state by one frame.
    public final void update() {
        switch (this.state) {
            case 0: {
                this.updateTurning();
                return;
            }
            case 1: {
                this.updateAimPosition();
                return;
            }
            case 2: {
                this.updateOscillation();
                return;
            }
            case 3: {
                // Up to 10 simulation steps run per frame. When nothing moves any more, play stops
                // in state 7 with event 8, once an event 11 of a ball pocketed has been taken.
                for (int i = 0; i < 10; ++i) {
                    if (!this.updateBalls() && this.pendingEvent != 11) {
                        this.setState(7);
                        this.pendingEvent = 8;
                        return;
                    }
                }
                break;
            }
            case 4: {
                this.updateBallInHand();
                return;
            }
            case 5: {
                this.updateReturn();
                return;
            }
            case 8: {
                this.updatePowerSwing();
                return;
            }
        }
    }
    
    private void finishShot() {
        // Every ball is reset before ball 0 is struck, and the aim offsets are passed negated.
        for (int i = 0; i < this.ballCount; ++i) {
            this.balls[i].reset();
        }
        this.pendingEvent = 10;
        this.balls[0].strike(this.power, this.cueAngle, -this.aimX, -this.aimY, this.aimReversed);
        // The percentage power·100/maxStep: 80 or more triggers the vibration.
        if (FixedMath.toInt(FixedMath.fixedDiv(FixedMath.fixedMul(this.power, FixedMath.toFixed(100, 0)), this.balls[0].computeMaxStep())) >= 80) {
            MainCanvas.vibrate(PoolPhysics.vibrationMs);
        }
        SoundPlayer.play(2);
        this.power = 0;
        this.pulseValue = 0;
        // Power and pulse are cleared, and state 3 lets update roll the balls.
        this.setState(3);
    }
    
    public final short takeEvent() {
        final short event = this.pendingEvent;
        // Each event is read once; an unread event is overwritten by the next one written.
        this.pendingEvent = -1;
        return event;
    }
    
    static {
        // Static fields assign later fields from ballSize, so ballSize must be set first.
        ballSize = FixedMath.toFixed(20, 0);
        nudgeStep = FixedMath.fixedMul(FixedMath.fixedDiv(FixedMath.fixedOne, FixedMath.toFixed(100, 0)), PoolPhysics.ballSize);
        PoolPhysics.vibrationMs = 250;
        fineStep = FixedMath.fixedDiv(FixedMath.fixedOne, FixedMath.toFixed(20, 0));
        PoolPhysics.xBounds = new int[24];
        PoolPhysics.yBounds = new int[24];
        PoolPhysics.pocketXs = new int[6];
        PoolPhysics.pocketYs = new int[6];
        // scale = 160/20 = 8; the drawing values below are divided by it, for example edgeOffset =
        // 6/8 = 0.75 and bound 72 becomes 9.0.
        final int scale = FixedMath.fixedDiv(FixedMath.toFixed(160, 0), PoolPhysics.ballSize);
        PoolPhysics.edgeOffset = FixedMath.fixedDiv(FixedMath.toFixed(6, 0), scale);
        PoolPhysics.initialBallSize = PoolPhysics.ballSize;
        PoolPhysics.tableSize = FixedMath.fixedDiv(FixedMath.fixedMul(FixedMath.toFixed(88, 0), PoolPhysics.ballSize), FixedMath.toFixed(160, 0));
        final int[] boundXs = { 9, 15, 72, 78, 85, 78, 78, 85, 85, 78, 78, 85, 77, 72, 15, 10, 2, 10, 10, 2, 2, 10, 10, 2 };
        final int[] boundYs = { 3, 10, 10, 3, 9, 14, 73, 77, 82, 86, 145, 150, 156, 150, 150, 156, 150, 145, 86, 82, 77, 73, 14, 8 };
        for (int i = 0; i < 24; ++i) {
            PoolPhysics.xBounds[i] = FixedMath.fixedDiv(FixedMath.toFixed(boundXs[i], 0), scale);
            PoolPhysics.yBounds[i] = FixedMath.fixedDiv(FixedMath.toFixed(boundYs[i], 0), scale);
        }
        final int[] pocketXCoords = { 7, 80, 81, 80, 7, 6 };
        final int[] pocketYCoords = { 7, 7, 80, 152, 152, 80 };
        // The six pocket centres go through the same scaling, for example (7, 7) becomes (0.875,
        // 0.875).
        for (int j = 0; j < 6; ++j) {
            PoolPhysics.pocketXs[j] = FixedMath.fixedDiv(FixedMath.toFixed(pocketXCoords[j], 0), scale);
            PoolPhysics.pocketYs[j] = FixedMath.fixedDiv(FixedMath.toFixed(pocketYCoords[j], 0), scale);
        }
    }
}
