/*
 * Tracks one pool ball in integer fixed-point arithmetic: position, previous position, velocity, a
 * sideways acceleration vector, spin, and height with its own vertical speed. strike sets the
 * starting motion from a cue hit. move advances the position, and simulate then damps and adjusts
 * the motion terms, ending with limitSpeed so that no step exceeds half a radius. collide handles
 * ball-to-ball contact. resolveContact and pocket handle cushions, corner points and pockets,
 * using the boundary and pocket tables that every ball reads from PoolPhysics.
 */
package com.lorrefen.realitypool.physicalengine;

import com.lorrefen.utility.FixedMath;

/**
 * Fixed-point state of a single ball: position, velocity, spin, cushion and pocket handling.
 */
public final class Ball {
    /**
     * Works out to 2.5·ballSize/160, since half of 5 is divided by 160/ballSize.
     * PoolPhysics.ballSize must therefore hold its value before this class is initialised.
     */
    public static final int DEFAULT_RADIUS = FixedMath.fixedDiv(
            FixedMath.toFixed(5, 0) >> 1,
            FixedMath.fixedDiv(FixedMath.toFixed(160, 0), PoolPhysics.ballSize));

    /**
     * Equals 0.97. collide uses it to push each ball past the shared mass-weighted velocity along
     * the line of centres.
     */
    private static final int CONTACT_FRICTION = FixedMath.fixedDiv(
            FixedMath.toFixed(97, 0),
            FixedMath.toFixed(100, 0));

    /**
     * Equals 0.70. It multiplies the velocity after every cushion or corner-point bounce.
     */
    private static final int ROLL_DAMPING = FixedMath.fixedDiv(
            FixedMath.toFixed(70, 0),
            FixedMath.toFixed(100, 0));

    /**
     * Per-step speed loss used by dampVelocity. ACCEL_LIMIT has the same value and drives the
     * decay of acceleration and spin, so both scale with ballSize.
     */
    private static final int SLIDE_LIMIT = FixedMath.fixedMul(0x1800, PoolPhysics.ballSize);
    private static final int ACCEL_LIMIT = FixedMath.fixedMul(0x1800, PoolPhysics.ballSize);

    /**
     * applyRoll divides a unit direction by this value, so it adds at most 1/40 to velX and 2/40
     * to velY per step.
     */
    private static final int ROLL_FACTOR = FixedMath.toFixed(40, 0);

    /**
     * Scaled by 512, this is the downward change taken from spinVel each step in decaySpin. It
     * also sets the lift in strike.
     */
    private static final int SPIN_LIMIT = FixedMath.fixedMul(0x0168000, PoolPhysics.ballSize);

    public boolean active;
    public int index;

    public int mass;
    public int radius;

    public int posX;
    public int posY;
    public int posZ;

    public int prevX;
    public int prevY;
    public int prevZ;

    public int velX;
    public int velY;
    /**
     * Used as the vertical speed: move adds it to posZ, and decaySpin pulls it down.
     */
    public int spinVel;

    public int accX;
    public int accY;
    /**
     * A rotation amount. rotateBySpin turns velocity and acceleration by an angle of
     * toInt(2·spin), and dampAccel decays it toward zero.
     */
    public int spin;

    public boolean pocketed;
    public boolean collided;

    /**
     * Holds the first ball this one touched. It is set only while null and cleared by reset.
     */
    public Ball partner;

    /**
     * Stays -1 until pocket stores the number of the pocket that caught the ball.
     */
    public int pocketIndex;
    public int pocketState;
    public boolean cueBall;

    public Ball(int ballIndex) {
        this(ballIndex, false);
    }

    public Ball(int ballIndex, boolean isCueBall) {
        this.mass = FixedMath.fixedOne;
        this.radius = DEFAULT_RADIUS;
        this.active = true;
        this.pocketIndex = -1;
        this.index = ballIndex;
        this.cueBall = isCueBall;

        // Cue ball radius goes from r to 1.8r and then gains 40%, giving 2.52r. Mass becomes 2m +
        // m + m/2 = 3.5 units.
        if (isCueBall) {
            this.radius = FixedMath.fixedMul(
                    this.radius << 1,
                    FixedMath.fixedDiv(
                            FixedMath.toFixed(90, 0),
                            FixedMath.toFixed(100, 0)));
            this.radius += FixedMath.fixedMul(
                    this.radius,
                    FixedMath.fixedDiv(
                            FixedMath.toFixed(40, 0),
                            FixedMath.toFixed(100, 0)));
            this.mass = (this.mass << 1) + this.mass + (this.mass >> 1);
        }
    }

    /**
     * The prev fields keep the position from before this step. The step applies the same 512
     * scaling that limitSpeed and computeMaxStep assume.
     */
    public final void move() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;

        this.posX += FixedMath.fixedMul(this.velX, 512);
        this.posY += FixedMath.fixedMul(this.velY, 512);
        this.posZ += FixedMath.fixedMul(this.spinVel, 512);
    }

    /**
     * Compares squared lengths so the square root is taken only when the cap applies. Scaling both
     * components by (r/2)/speed keeps the direction: a step of length r gives scale 0.5, halving
     * velX and velY. spinVel is not capped.
     */
    public final void limitSpeed() {
        int dx = FixedMath.fixedMul(this.velX, 512);
        int dy = FixedMath.fixedMul(this.velY, 512);
        int speedSq = FixedMath.fixedSquare(dx) + FixedMath.fixedSquare(dy);
        int maxSq = FixedMath.fixedSquare(this.radius >> 1);

        // a single step may not move the ball further than half its radius
        if (speedSq > maxSq) {
            int speed = FixedMath.fixedSqrt(speedSq);
            int scale = FixedMath.fixedDiv((this.radius >> 1), speed);
            this.velX = FixedMath.fixedMul(this.velX, scale);
            this.velY = FixedMath.fixedMul(this.velY, scale);
        }
    }

    /**
     * Gives the velocity magnitude whose scaled step in move equals radius/2, which is the inverse
     * of the scaling limitSpeed tests.
     */
    public final int computeMaxStep() {
        return FixedMath.fixedDiv(this.radius >> 1, 512);
    }

    /**
     * Any motion term, or a height above or below zero, counts as moving. Only a ball resting on
     * the cloth with everything zero is still.
     */
    public final boolean isMoving() {
        if (this.velX == 0
                && this.velY == 0
                && this.spinVel == 0
                && this.accX == 0
                && this.accY == 0
                && this.spin == 0
                && this.posZ == 0)
            return false;

        return true;
    }

    /**
     * Writes this ball's state into other. index, pocket fields, partner and collided are not
     * copied.
     */
    public final void copyFrom(Ball other) {
        other.cueBall = this.cueBall;
        other.mass = this.mass;
        other.radius = this.radius;
        other.active = this.active;
        other.posX = this.posX;
        other.posY = this.posY;
        other.posZ = this.posZ;
        other.prevX = this.prevX;
        other.prevY = this.prevY;
        other.prevZ = this.prevZ;
        other.velX = this.velX;
        other.velY = this.velY;
        other.spinVel = this.spinVel;
        other.accX = this.accX;
        other.accY = this.accY;
        other.spin = this.spin;
    }

    /**
     * Clears only the pocketing and contact bookkeeping. Position, motion and active are left as
     * they are.
     */
    public final void reset() {
        this.pocketIndex = -1;
        this.pocketed = false;
        this.collided = false;
        this.partner = null;
        this.pocketState = 0;
    }

    /**
     * offsetY builds accY from velX and accX from velY, each taken at one eighth and swapped
     * between axes. spinAround and applyRoll use the same crossed pairing.
     */
    public final void strike(int strength, int angle, int offsetX, int offsetY, boolean hasTopspin) {
        this.velX = FixedMath.fixedMul(strength, FixedMath.cosFixed(angle));
        this.velY = FixedMath.fixedMul(strength, FixedMath.sinFixed(angle));

        this.accY = FixedMath.fixedMul(this.velX >> 3, offsetY);
        this.accX = FixedMath.fixedMul(this.velY >> 3, offsetY);

        // With top spin, offsetX takes a share of the velocity out of the acceleration and spin
        // starts at zero.
        if (hasTopspin) {
            this.accX -= FixedMath.fixedMul(this.velX, offsetX);
            this.accY -= FixedMath.fixedMul(this.velY, offsetX);
            this.spin = 0;

            // With top spin, a negative offsetY gives an upward speed of
            // √(2·SPIN_LIMIT·4r·(−offsetY)·strength/8).
            if (offsetY < 0) {
                this.spinVel = FixedMath.fixedSqrt(
                        FixedMath.fixedMul(
                                SPIN_LIMIT << 1,
                                FixedMath.fixedMul(
                                        FixedMath.fixedMul(FixedMath.toFixed(4, 0), this.radius),
                                        FixedMath.fixedMul(-offsetY, strength >> 3))));
            }
        } else {
            // Without top spin, the side force is scaled unevenly (x doubled, y quadrupled), and
            // spin takes strength·offsetX.
            this.accX <<= 1;
            this.accY <<= 2;
            this.spin = FixedMath.fixedMul(strength, offsetX);
        }

        // Caps only the horizontal start speed. Any lift placed in spinVel above is left alone.
        this.limitSpeed();
    }

    /**
     * The order matters. Velocity is damped before applyRoll adds to it, so the roll push survives
     * this step. limitSpeed runs last so it caps the final result.
     */
    public final void simulate() {
        this.dampVelocity();
        this.dampAccel();
        this.applyRoll();
        this.decaySpin();
        this.limitSpeed();
    }

    /**
     * Linear friction: a fixed amount is taken from speed each step. For a cue ball, limit is
     * divided by 3.5 for its mass and then doubled, about 0.57 of a normal ball's loss. Once speed
     * drops to the limit or below, velocity snaps to zero instead of creeping.
     */
    private void dampVelocity() {
        int speedSq = FixedMath.fixedSquare(this.velX) + FixedMath.fixedSquare(this.velY);
        int speed = FixedMath.fixedSqrt(speedSq);
        int limit = FixedMath.fixedDiv(
                FixedMath.fixedMul(SLIDE_LIMIT, 512),
                this.mass);

        if (this.cueBall)
            limit <<= 1;

        if (speed > limit) {
            int delta = speed - limit;
            int scale = FixedMath.fixedDiv(delta, speed);
            this.velX = FixedMath.fixedMul(this.velX, scale);
            this.velY = FixedMath.fixedMul(this.velY, scale);
        } else {
            this.velX = 0;
            this.velY = 0;
        }
    }

    /**
     * Here limit is multiplied by mass, so a cue ball's acceleration decays 3.5 times faster per
     * step. Like velocity, acceleration drops to zero once its length reaches the limit.
     */
    private void dampAccel() {
        int accelSq = FixedMath.fixedSquare(this.accX) + FixedMath.fixedSquare(this.accY);
        int accel = FixedMath.fixedSqrt(accelSq);
        int limit = FixedMath.fixedMul(
                FixedMath.fixedMul(ACCEL_LIMIT, 512),
                this.mass);

        if (accel > limit) {
            int scale = FixedMath.fixedDiv(accel - limit, accel);
            this.accX = FixedMath.fixedMul(this.accX, scale);
            this.accY = FixedMath.fixedMul(this.accY, scale);
        } else {
            this.accX = 0;
            this.accY = 0;
        }

        // Moves spin toward zero by limit without crossing zero.
        if (Math.abs(this.spin) > limit) {
            if (this.spin > 0)
                this.spin -= limit;
            else
                this.spin += limit;
        } else {
            this.spin = 0;
        }
    }

    /**
     * No roll push while the ball is rising (spinVel > 0).
     */
    private void applyRoll() {
        if (this.spinVel > 0)
            return;

        if (this.accX != 0 || this.accY != 0) {
            int accelSq = FixedMath.fixedSquare(this.accX) + FixedMath.fixedSquare(this.accY);
            int accel = FixedMath.fixedSqrt(accelSq);

            // Uses only the direction of the acceleration, not its size. For example, acc = (0, a)
            // adds ±1/40 to velX and nothing to velY.
            if (accel != 0) {
                this.velX += FixedMath.fixedDiv(
                        FixedMath.fixedDiv(this.accY, accel),
                        ROLL_FACTOR);
                this.velY += FixedMath.fixedDiv(
                        FixedMath.fixedDiv(this.accX << 1, accel),
                        ROLL_FACTOR);
            }
        }
    }

    /**
     * Acts like gravity on height. It runs while the ball is off the cloth or still has vertical
     * speed.
     */
    private void decaySpin() {
        if (this.posZ != 0 || this.spinVel != 0) {
            this.spinVel -= FixedMath.fixedMul(SPIN_LIMIT, 512);

            // bounce off the cloth, losing half the vertical speed
            if (this.posZ < 0) {
                this.posZ = 0;
                this.spinVel = FixedMath.fixedDiv(
                        -this.spinVel,
                        FixedMath.toFixed(2, 0));

                // A rebound smaller than twice the per-step pull ends the hop, and the ball
                // settles at height zero.
                if (this.spinVel < FixedMath.fixedMul(SPIN_LIMIT, 512) << 1) {
                    this.spinVel = 0;
                    this.posZ = 0;
                }
            }
        }
    }

    /**
     * Checks each axis separately first, so most far-apart pairs are rejected before any squaring.
     * Exact touching counts as overlap.
     */
    public static final boolean overlaps(Ball first, Ball second) {
        int dx = second.posX - first.posX;
        int dy = second.posY - first.posY;
        int dz = second.posZ - first.posZ;
        int combined = first.radius + second.radius;

        if (dx > combined || dx < -combined)
            return false;
        if (dy > combined || dy < -combined)
            return false;
        if (dz > combined || dz < -combined)
            return false;

        if (FixedMath.fixedSquare(dx) + FixedMath.fixedSquare(dy) + FixedMath.fixedSquare(dz) <= FixedMath.fixedSquare(combined))
            return true;

        return false;
    }

    // Steps the first ball back and forth along its velocity until it just touches the second one.
    private static void separate(Ball first, Ball second) {
        // Bisection along this ball's step. The first probe is one full move step and each attempt
        // halves it, so after 10 attempts the last probe is 1/512 of a step. Exact equality is
        // seldom reached in fixed point.
        int vx = FixedMath.fixedMul(first.velX, 512);
        int vy = FixedMath.fixedMul(first.velY, 512);
        int vz = FixedMath.fixedMul(first.spinVel, 512);
        int combinedRadius = first.radius + second.radius;

        for (int attempt = 0; attempt < 10; ++attempt) {
            int distSq = FixedMath.fixedSquare(second.posX - first.posX)
                    + FixedMath.fixedSquare(second.posY - first.posY)
                    + FixedMath.fixedSquare(second.posZ - first.posZ);

            if (distSq == FixedMath.fixedSquare(combinedRadius))
                break;

            if (distSq > FixedMath.fixedSquare(combinedRadius)) {
                first.posX += vx;
                first.posY += vy;
                first.posZ += vz;
            } else {
                first.posX -= vx;
                first.posY -= vy;
                first.posZ -= vz;
            }

            vx >>= 1;
            vy >>= 1;
            vz >>= 1;
        }

        int dx = first.posX - second.posX;
        int dy = first.posY - second.posY;
        int dz = first.posZ - second.posZ;
        int distance = FixedMath.fixedSqrt(
                FixedMath.fixedSquare(dx)
                        + FixedMath.fixedSquare(dy)
                        + FixedMath.fixedSquare(dz));

        // Finishes along the line of centres, pushing this ball out to exactly combinedRadius.
        if (distance <= combinedRadius) {
            int delta = combinedRadius - distance;
            int moveX = FixedMath.fixedDiv(FixedMath.fixedMul(dx, delta), distance);
            int moveY = FixedMath.fixedDiv(FixedMath.fixedMul(dy, delta), distance);
            int moveZ = FixedMath.fixedDiv(FixedMath.fixedMul(dz, delta), distance);

            first.posX += moveX;
            first.posY += moveY;
            first.posZ += moveZ;
        }

        // Any downward vertical speed on either ball is flipped upward.
        if (first.spinVel < 0)
            first.spinVel = -first.spinVel;
        if (second.spinVel < 0)
            second.spinVel = -second.spinVel;
    }

    /**
     * Projects the crossed pair (accY, accX) onto the direction of the pre-impact velocity. That
     * share is removed and added back along the post-impact velocity, so the side effect follows
     * the new heading. If the ball now has no horizontal velocity, the acceleration is left
     * unchanged.
     */
    private static void spinAround(Ball ball, int velX, int velY) {
        int hyp = FixedMath.hypot(velX, velY);

        if (hyp == 0)
            return;

        int unitX = FixedMath.fixedDiv(velX, hyp);
        int unitY = FixedMath.fixedDiv(velY, hyp);
        int dot = FixedMath.dotProduct(unitX, unitY, ball.accY, ball.accX);
        int nx = ball.accX - FixedMath.fixedMul(unitY, dot);
        int ny = ball.accY - FixedMath.fixedMul(unitX, dot);
        int velocityHyp = FixedMath.hypot(ball.velX, ball.velY);

        if (velocityHyp != 0) {
            ball.accX = nx + FixedMath.fixedMul(FixedMath.fixedDiv(ball.velY, velocityHyp), dot);
            ball.accY = ny + FixedMath.fixedMul(FixedMath.fixedDiv(ball.velX, velocityHyp), dot);
        }
    }

    public static final boolean collide(Ball first, Ball second) {
        if (!overlaps(first, second))
            return false;

        separate(first, second);

        int distance = FixedMath.fixedSqrt(
                FixedMath.fixedSquare(second.posX - first.posX)
                        + FixedMath.fixedSquare(second.posY - first.posY));

        // Centres stacked in the plane give no contact normal, so only partners are recorded.
        if (distance == 0) {
            if (first.partner == null)
                first.partner = second;
            if (second.partner == null)
                second.partner = first;
            return true;
        }

        int unitX = FixedMath.fixedDiv(second.posX - first.posX, distance);
        int unitY = FixedMath.fixedDiv(second.posY - first.posY, distance);

        // Two balls at rest are still separated, but nothing is exchanged and partner is not set.
        if (first.velX == 0 && first.velY == 0 && second.velX == 0 && second.velY == 0)
            return true;

        int firstVelX = first.velX;
        int firstVelY = first.velY;
        int secondVelX = second.velX;
        int secondVelY = second.velY;

        // split both velocities into parts along and across the line between the centres
        int firstParallel = FixedMath.fixedMul(first.velX, unitX) + FixedMath.fixedMul(first.velY, unitY);
        int firstPerp = FixedMath.fixedMul(first.velY, unitX) - FixedMath.fixedMul(first.velX, unitY);
        int secondParallel = FixedMath.fixedMul(second.velX, unitX) + FixedMath.fixedMul(second.velY, unitY);
        int secondPerp = FixedMath.fixedMul(second.velY, unitX) - FixedMath.fixedMul(second.velX, unitY);

        // Mass-weighted mean of the along-line speeds. With equal masses, first at 1 and second at
        // 0, the mean is 0.5. The first ball gets 0.5 + 0.97·(0.5−1) = 0.015 and the second gets
        // 0.985, while the across-line parts stay unchanged.
        int transferVelocity = FixedMath.fixedDiv(
                FixedMath.fixedMul(first.mass, firstParallel) + FixedMath.fixedMul(second.mass, secondParallel),
                first.mass + second.mass);
        int firstTransfer = transferVelocity
                + FixedMath.fixedMul(CONTACT_FRICTION, transferVelocity - firstParallel);
        int secondTransfer = transferVelocity
                + FixedMath.fixedMul(CONTACT_FRICTION, transferVelocity - secondParallel);

        first.velX = FixedMath.fixedMul(firstTransfer, unitX) - FixedMath.fixedMul(firstPerp, unitY);
        first.velY = FixedMath.fixedMul(firstTransfer, unitY) + FixedMath.fixedMul(firstPerp, unitX);
        second.velX = FixedMath.fixedMul(secondTransfer, unitX) - FixedMath.fixedMul(secondPerp, unitY);
        second.velY = FixedMath.fixedMul(secondTransfer, unitY) + FixedMath.fixedMul(secondPerp, unitX);

        // Passes the velocities saved before the exchange, which spinAround needs as the old
        // heading.
        spinAround(first, firstVelX, firstVelY);
        spinAround(second, secondVelX, secondVelY);
        first.rotateBySpin();
        second.rotateBySpin();
        first.limitSpeed();
        second.limitSpeed();
        if (first.partner == null)
            first.partner = second;
        if (second.partner == null)
            second.partner = first;

        return true;
    }

    /**
     * True once the ball's extent reaches the box set by yBounds[1], yBounds[13], xBounds[22] and
     * xBounds[5]. Low edges are inclusive and high edges exclusive. pocket and resolveContact do
     * nothing unless this holds.
     */
    public final boolean isOffTable() {
        return this.posY - this.radius <= PoolPhysics.yBounds[1]
                || this.posY + this.radius > PoolPhysics.yBounds[13]
                || this.posX - this.radius <= PoolPhysics.xBounds[22]
                || this.posX + this.radius > PoolPhysics.xBounds[5];
    }

    // Mirrors velocity and acceleration about the contact normal (dx, dy).
    private void rotateVelocity(int dx, int dy) {
        // Writes velocity in a basis of the unit normal and its perpendicular, negates the normal
        // part and rebuilds it. This is a mirror bounce that keeps the tangential part. The same
        // is done to acceleration, followed by spin rotation, a 0.7 loss and the speed cap.
        int unitX = -dx;
        int unitY = -dy;
        int h = FixedMath.hypot(unitX, unitY);

        unitX = FixedMath.fixedDiv(unitX, h);
        unitY = FixedMath.fixedDiv(unitY, h);

        int newX = -FixedMath.fixedMul(this.velX, unitX) - FixedMath.fixedMul(this.velY, unitY);
        int newY = FixedMath.fixedMul(this.velY, unitX) - FixedMath.fixedMul(this.velX, unitY);

        this.velX = FixedMath.fixedMul(newX, unitX) - FixedMath.fixedMul(newY, unitY);
        this.velY = FixedMath.fixedMul(newX, unitY) + FixedMath.fixedMul(newY, unitX);

        newX = -FixedMath.fixedMul(this.accX, unitX) - FixedMath.fixedMul(this.accY, unitY);
        newY = FixedMath.fixedMul(this.accY, unitX) - FixedMath.fixedMul(this.accX, unitY);

        this.accX = FixedMath.fixedMul(newX, unitX) - FixedMath.fixedMul(newY, unitY);
        this.accY = FixedMath.fixedMul(newX, unitY) + FixedMath.fixedMul(newY, unitX);

        this.rotateBySpin();
        this.applyRollingLoss();
        this.limitSpeed();
    }

    /**
     * Rotates velocity and acceleration together by the same angle, so their relative direction is
     * kept.
     */
    private void rotateBySpin() {
        int sin = FixedMath.sinFixed(FixedMath.toInt(this.spin << 1));
        int cos = FixedMath.cosFixed(FixedMath.toInt(this.spin << 1));
        int oldVx = this.velX;
        int oldVy = this.velY;

        this.velX = FixedMath.fixedMul(oldVx, cos) - FixedMath.fixedMul(oldVy, sin);
        this.velY = FixedMath.fixedMul(oldVx, sin) + FixedMath.fixedMul(oldVy, cos);

        int oldAx = this.accX;
        int oldAy = this.accY;

        this.accX = FixedMath.fixedMul(oldAx, cos) - FixedMath.fixedMul(oldAy, sin);
        this.accY = FixedMath.fixedMul(oldAx, sin) + FixedMath.fixedMul(oldAy, cos);
    }

    private void applyRollingLoss() {
        this.velX = FixedMath.fixedMul(this.velX, ROLL_DAMPING);
        this.velY = FixedMath.fixedMul(this.velY, ROLL_DAMPING);
    }

    /**
     * t is the projection of the centre onto the segment, as a fraction of its length. The two
     * inRange checks keep the projection between the endpoints, so only the segment itself counts,
     * not the whole line.
     */
    private boolean bounceOffCushion(int cornerIndex, int nextIndex) {
        int segX = PoolPhysics.xBounds[nextIndex] - PoolPhysics.xBounds[cornerIndex];
        int segY = PoolPhysics.yBounds[nextIndex] - PoolPhysics.yBounds[cornerIndex];

        if (FixedMath.hypot(segX, segY) == 0)
            return false;

        // project the ball centre onto the cushion segment
        int t = FixedMath.fixedDiv(
                FixedMath.dotProduct(
                        this.posX - PoolPhysics.xBounds[cornerIndex],
                        this.posY - PoolPhysics.yBounds[cornerIndex],
                        segX,
                        segY),
                FixedMath.dotProduct(segX, segY, segX, segY));
        int projX = PoolPhysics.xBounds[cornerIndex] + FixedMath.fixedMul(segX, t);
        int projY = PoolPhysics.yBounds[cornerIndex] + FixedMath.fixedMul(segY, t);
        int diffX = this.posX - projX;
        int diffY = this.posY - projY;

        if (FixedMath.hypot(diffX, diffY) < this.radius
                && FixedMath.inRange(projX, PoolPhysics.xBounds[cornerIndex], PoolPhysics.xBounds[nextIndex])
                && FixedMath.inRange(projY, PoolPhysics.yBounds[cornerIndex], PoolPhysics.yBounds[nextIndex])) {
            int dist = FixedMath.hypot(diffX, diffY);

            if (dist == 0)
                return true;

            // Pushes the centre out along the normal to exactly radius: the new distance is d +
            // d·(r−d)/d = r. For example, d = 0.6r gives a scale of about 0.667.
            int scale = FixedMath.fixedDiv(this.radius - dist, dist);
            this.posX += FixedMath.fixedMul(diffX, scale);
            this.posY += FixedMath.fixedMul(diffY, scale);
            this.rotateVelocity(this.posX - projX, this.posY - projY);
            return true;
        }

        return false;
    }

    /**
     * For i = 0, 4, …, 20 it tests segments i→i+1, i+1→i+2 and i+2→i+3, which is 18 segments. The
     * segment i+3→i+4 is never tested here. The first hit returns, so a call makes at most one
     * bounce.
     */
    private boolean bounceOffCushions() {
        for (int i = 0; i < 23; i += 4) {
            for (int j = 0; j < 3; j++) {
                if (this.bounceOffCushion(i + j, i + j + 1))
                    return true;
            }
        }

        // Cue balls also test straight segments 6→9 and 18→21, which span the points in between.
        if (this.cueBall) {
            if (this.bounceOffCushion(6, 9))
                return true;
            if (this.bounceOffCushion(18, 21))
                return true;
        }

        return false;
    }

    /**
     * Treats boundary points 1, 2, 5, 6, …, 21, 22 (twelve points) as round obstacles. A ball
     * closer than its radius is pushed straight away from the point, then bounced off the normal
     * from that point.
     */
    private boolean deflectFromPocket() {
        for (int i = 1; i < 23; i += 4) {
            for (int j = 0; j < 2; j++) {
                if (FixedMath.fixedSquare(
                        this.posX - PoolPhysics.xBounds[i + j])
                        + FixedMath.fixedSquare(this.posY - PoolPhysics.yBounds[i + j]) < FixedMath
                                .fixedSquare(this.radius)) {
                    int dx = PoolPhysics.xBounds[i + j] - this.posX;
                    int dy = PoolPhysics.yBounds[i + j] - this.posY;
                    int dist = FixedMath.hypot(dx, dy);
                    int scale = FixedMath.fixedDiv(this.radius - dist, dist);

                    this.posX -= FixedMath.fixedMul(dx, scale);
                    this.posY -= FixedMath.fixedMul(dy, scale);
                    this.rotateVelocity(
                            this.posX - PoolPhysics.xBounds[i + j],
                            this.posY - PoolPhysics.yBounds[i + j]);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The test is inclusive: a centre exactly edgeOffset from the pocket centre counts as in.
     */
    private boolean isInPocket(int pocketIndex) {
        if (FixedMath.fixedSquare(
                PoolPhysics.pocketXs[pocketIndex] - this.posX)
                + FixedMath.fixedSquare(PoolPhysics.pocketYs[pocketIndex] - this.posY) <= FixedMath
                        .fixedSquare(PoolPhysics.edgeOffset))
            return true;
        else
            return false;
    }

    /**
     * The first of the six pockets within reach wins. The spot where the ball fell in is kept in
     * the prev fields. A ball with index -1 stays where it was instead of being moved to the
     * pocket centre.
     */
    public final boolean pocket() {
        if (!this.isOffTable())
            return false;

        for (int i = 0; i < 6; i++) {
            if (this.isInPocket(i)) {
                this.pocketed = true;
                this.pocketIndex = i;
                this.prevX = this.posX;
                this.prevY = this.posY;
                this.prevZ = this.posZ;

                if (this.index != -1) {
                    this.posX = PoolPhysics.pocketXs[i];
                    this.posY = PoolPhysics.pocketYs[i];
                }

                this.spinVel = 0;
                // Clears every motion term, so isMoving reports false once posZ is also zero.
                this.velX = this.spin = this.accY = this.accX = this.velY = 0;
                this.active = false;
                this.pocketState = 1;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when a cushion or corner-point bounce happened, except for an index -1 ball.
     * That ball returns true after a bounce only if it then fails to drop into a pocket.
     */
    public final boolean resolveContact() {
        if (!this.isOffTable())
            return false;

        // deflectFromPocket runs only when no cushion segment was hit, so each call makes at most
        // one bounce.
        if (this.bounceOffCushions() || this.deflectFromPocket()) {
            this.collided = true;
            if (this.cueBall) {
                return true;
            } else if (this.index != -1) {
                return true;
            } else
                return !this.pocket();
        }

        // Without a bounce, only an index -1 ball is checked for a pocket here, and the call still
        // returns false.
        if (this.index == -1)
            this.pocket();

        return false;
    }
}
