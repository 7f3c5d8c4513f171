/*
 * Plans and fires computer pool shots by simulating candidate strikes on copies of the balls.
 * chooseTarget ranks the target balls with a clear path by distance and picks likely pockets for
 * each. It then sweeps the aim angle one step at a time through simulateShot, which moves a copy
 * of the cue ball and then of the struck ball until a pocket, a miss or a timeout. The result is
 * left in chosenAngle, offsetIndex, retry and cueState for shoot, which must be called afterwards
 * and adds random scatter that shrinks as level rises. One 7000 ms budget, counted from the start
 * of chooseTarget, bounds every simulation in a call.
 */
package com.lorrefen.realitypool.ai;

import com.lorrefen.realitypool.physicalengine.Ball;
import com.lorrefen.realitypool.physicalengine.PhysicsWorld;
import com.lorrefen.utility.FontLoader;

import java.util.Random;

public final class ShotPlanner {
    /**
     * These fields are static, so every ShotPlanner instance shares them and the most recent
     * constructor call sets level for all of them.
     */
    private static int level;
    private static int searchDepth;
    private static int chosenAngle;
    private static long startTime;
    private static boolean retry;
    private static boolean noTargets;
    private static boolean trying;
    /**
     * Cue power used in simulateShot and shoot. chooseTarget copies it from the cue ball before
     * each target.
     */
    private static int cueState;
    /**
     * Set when a simulated cue ball drops into a pocket after contact. chooseTarget then cycles
     * spin offsets instead of turning the aim.
     */
    private static boolean cueInterrupted = false;
    /**
     * Last aim angle whose simulation kept the cue ball on the table. It starts as the direct
     * angle to the target.
     */
    private static int targetAngle;
    private static Random random = new Random();
   
    // spin offsets tried in turn when a shot does not work out
    private static final int[][] offsets = {
    	{0, 0},
    	{0, 32768},
    	{0, -16384},
    	{-16384, 0},
    	{16384, 0},
    	{0, -32768},
    	{-32768, 0},
    	{32768, 0},
    	{-32768, -32768},
    	{-32768, 32768},
    	{32768, -32768},
    	{32768, 32768}
    };
        
    /**
     * Holds the cue-to-target distance before contact. After contact it becomes the struck ball's
     * running path length, capped at PhysicsWorld.height.
     */
    private static int travelled;
    private static int previousTravelled;
    /**
     * False until the cue ball touches the target in the current simulation. After that,
     * simulateShot follows the struck ball instead.
     */
    private boolean finished   = false;
    /**
     * Cue ball path length after contact, reset by each simulateShot.
     */
    private int  distance = 0;
    /**
     * Row of offsets used for spin in path checks, simulations and the final shot.
     */
    private int offsetIndex;
    
    private PhysicsWorld table;

    public ShotPlanner(int difficulty, PhysicsWorld table) {
        this.table = table;
        level = difficulty;
        // Largest number of one-unit angle steps swept for each pocket.
        searchDepth= 90;
    }

    /**
     * Returns the pocket index where the chosen shot is predicted to drop the ball. If no shot
     * pockets a ball, it returns the last pocket tried, or 0 when no pocket was tried. When
     * isNewFrame is set, it first moves the cue ball in place through placeCueBall.
     */
    public final int chooseTarget(Ball[] array, boolean isNewFrame) {
        int[] shotAngles = null;
        int candidateWithClearPath = 0;
        int bestAngle = -1;
        int fallbackAngle = -1;
        int[] pocketIndices = null;
        // Start of the shared 7000 ms simulation budget checked in simulateShot.
        startTime = System.currentTimeMillis();
        noTargets = false;
        if(isNewFrame)
        	placeCueBall(array);
       
        offsetIndex = 0;
        shotAngles = sortedTargets(array);
        
       for(int currentShotIndex=0;currentShotIndex<shotAngles.length;currentShotIndex++){
            int currentTarget = shotAngles[currentShotIndex];
            retry = false;
            cueInterrupted = false;
            trying = false;
            cueState = array[0].getPower();
            int angleToBall = (targetAngle = primaryAngle(array, currentTarget));
            
            boolean cushionFound = false;
            // No target has a clear direct path, so, unless on easy, a shot off one of four
            // cushions is tried. While trying is set, advanceShot skips its moving-away test.
            if (noTargets && !isEasy()) {
                trying = true;

                int[] cushionAngles = cushionShotAngles(array, currentTarget);
                for(int s2=0;s2<cushionAngles.length;s2++){
                    int result;
                    
                    // A cushion angle is accepted unless the cue ball stopped or dropped before
                    // contact (-3) or touched another ball first (-2), so a plain miss (-1) also
                    // counts.
                    if ((result = simulateShot(currentTarget, cushionAngles[s2], table.balls, array)) != -3 && result != -2) {
                        angleToBall = cushionAngles[s2];
                        cushionFound = true;
                        break;
                    }
                }
                if (!cushionFound) {
                    // The first spin row is used in the direct sweeps that follow.
                    retry = true;
                    offsetIndex = 1;
                }
                trying = false;
            }
            // The cushion angle is kept only as the fallback, and the pocket sweep is skipped for
            // this target.
            if (cushionFound) {
                fallbackAngle = angleToBall;
                continue;
            }
            
            pocketIndices = pocketCandidates(array, currentTarget, angleToBall);
            for(int p2=0;p2<pocketIndices.length;p2++){
                candidateWithClearPath = pocketIndices[p2];
                int pocketAngle = angleToPocket(array, 0, candidateWithClearPath);
                int adjustedPocketAngle = pocketAngle;
                int adjustedBallAngle = angleToBall;
                // unwrap angles that lie on both sides of zero
                if (quadrant(adjustedPocketAngle) == 1 && quadrant(adjustedBallAngle) == 4)
                    adjustedPocketAngle += 1024;
                if (quadrant(adjustedPocketAngle) == 4 && quadrant(adjustedBallAngle) == 1)
                    adjustedBallAngle += 1024;
                
                // step is -1 when the pocket lies at a larger angle than the ball, so the aim
                // turns away from the pocket's direction.
                int step = (adjustedPocketAngle - adjustedBallAngle > 0) ? -1 : 1;
                
                int outcome = -4;
                int offset = 0;
                // Each pass simulates angleToBall + offset * step. A -1 result (a miss) moves on
                // to the next step.
                for (; offset < searchDepth; ++offset) {
                    outcome = simulateShot(currentTarget, angleToBall + offset * step, table.balls, array);
                    // The time budget ran out, so the current offset is kept.
                    if (outcome == -4) {
                        break;
                    }
                    // The cue ball stopped or dropped before reaching the target, so the aim goes
                    // back to the direct angle.
                    if (outcome == -3) {
                        if (cueInterrupted) {
                            cueState = array[0].getPower();
                        }
                        offset = 0;
                        break;
                    }
                    // The cue ball hit another ball first, moved away from the target, or was
                    // pocketed after contact.
                    if (outcome == -2) {
                        if (isEasy()) {
                            // Easy backs off three steps from the failing angle. For example, a
                            // failure at offset 10 leaves offset 7.
                            offset -= ((offset != 0) ? 3 : 0);
                            break;
                        }
                        if (!cueInterrupted) {
                            // Aims two steps short of targetAngle. Example: step 1, angleToBall
                            // 200, targetAngle 210 gives offset 8, an aim of 208.
                            offset = (targetAngle - 2 * step - angleToBall) / step;
                            break;
                        }
                        // Every spin row has been tried with a dropped cue ball, so spin resets
                        // and the two-step fallback aim is used.
                        if (offsetIndex >= offsets.length - 1) {
                            offsetIndex = 0;
                            retry = false;
                            offset = (targetAngle - 2 * step - angleToBall) / step;
                            break;
                        }
                        ++offsetIndex;
                        // retry is only true for the first spin row after the base one.
                        retry = (offsetIndex == 1);
                        cueInterrupted = false;
                        // Decrementing offset cancels the loop increment, so the same angle is
                        // retried with the next spin row.
                        --offset;
                    }
                    else {
                        if (outcome > -1) {
                            // For target 8 after a cue-ball drop, the aim reverts to the direct
                            // angle.
                            if (cueInterrupted && currentTarget == 8) {
                                offset = 0;
                            }
                            candidateWithClearPath = outcome;
                            break;
                        }
                        continue;
                    }
                }

                // angleToBall stays the direct angle, where the next pocket's sweep starts.
                int aimAngle = angleToBall + offset * step;
                // The very first pocket of the nearest target supplies the fallback aim when
                // nothing pockets.
                if (currentShotIndex == 0 && p2 == 0) {
                    fallbackAngle = aimAngle;
                }

                if (outcome > -1) {
                    bestAngle = aimAngle;
                    // A pocketing shot ends both loops by pushing their indices past the end.
                    p2 = pocketIndices.length;
                    currentShotIndex = shotAngles.length;
                }
            }

        }
        if (bestAngle==-1) {
            chosenAngle = fallbackAngle;
        }
        else 
            chosenAngle = bestAngle;
        return candidateWithClearPath;
    }

    public final void shoot() {
    	// Example: level 1500 gives 32768 * 500 / 2000 = 8192, so each spin term lies strictly
    	// between -8192 and 8192.
    	int scatterRange = 32768 * (2000 - level) / 2000;
    	int angularOffset = random.nextInt() % scatterRange;
    	int verticalOffset = random.nextInt() % scatterRange;
        int randomFuzz;
        // Up to 3 angle units of error on easy (level up to 1000), up to 1 below 1501, and none
        // above 1500.
        if (isEasy()) {
            randomFuzz = random.nextInt() % 4;
        } else if (!isHard()) {
            randomFuzz = random.nextInt() % 2;
        } else {
            randomFuzz = 0;
        }
        int impactForce = cueState;
        // 1024 - chosenAngle matches the transform used in simulateShot, so the real strike
        // follows the simulated one apart from the added scatter.
        table.shoot(impactForce, 1024 - chosenAngle + randomFuzz, angularOffset + offsets[offsetIndex][0], verticalOffset + offsets[offsetIndex][1], retry);
    }

    /**
     * Chooses up to four pockets from the sixteenth of the circle that the aim angle falls in and
     * which half of the table the target (or, for sixteenths 1 and 2, the cue ball) is in. It
     * returns them nearest to the target first.
     */
    private int[] pocketCandidates(Ball[] array, int targetIdx, int angle) {
        int i = 0;
        int y1 = array[0].y;
        int x2 = array[targetIdx].x;
        int y2 = array[targetIdx].y;
        // The fifth slot always stays -1, ending the counting loop below.
        int[] poc = { -1, -1, -1, -1, -1 };
        switch (octant(angle)) {
        case 3: {
            poc[0] = 1;
            if (y2 > PhysicsWorld.height >> 1) {
                poc[1] = 2;
            }
            break;
        }
        case 1: 
        case 2: {
            poc[0] = 1;
            poc[1] = 2;
            if (y1 > PhysicsWorld.height >> 1) {
                poc[2] = 3;
                break;
            }
            break;
        }
        case 6:
        case 7: {
            poc[0] = 0;
            if (y2 > PhysicsWorld.height >> 1) {
                poc[1] = 5;
            }
            break;
        }
        case 8: {
            poc[0] = 0;
            poc[1] = 5;
            if (y2 > PhysicsWorld.height >> 1) {
                poc[2] = 4;
                break;
            }
            break;
        }
        case 4: 
        case 5: {
            poc[0] = 0;
            poc[1] = 1;
            if (y2 > PhysicsWorld.height >> 1) {
                poc[2] = 5;
                poc[3] = 2;
                break;
            }
            break;
        }
        case 10: 
        case 11:{
            poc[0] = 4;
            if (y2 < PhysicsWorld.height >> 1) {
                poc[1] = 5;
            }
            break;
        }
        case 12: 
        case 13: {
            poc[0] = 3;
            poc[1] = 4;
            if (y2 < PhysicsWorld.height >> 1) {
                poc[2] = 5;
                poc[3] = 2;
                break;
            }
            break;
        }
        case 14: 
        case 15:{
            poc[0] = 3;
            if (y2 < PhysicsWorld.height >> 1) {
                poc[1] = 2;
            }
            break;
        }
        case 16:{
            poc[0] = 2;
            poc[1] = 3;
            if (y2 < PhysicsWorld.height >> 1) {
                poc[2] = 1;
                break;
            }
            break;
        }
        case 9:{
            poc[0] = 5;
            poc[1] = 4;
            if (y2 < PhysicsWorld.height >> 1) {
                poc[2] = 0;
                break;
            }
            break;
        }
        }
        
        int count=0;
        int[] distances = new int[poc.length];
        while (poc[count] != -1) {
            distances[count] = FontLoader.distance(x2, y2, pocketX(poc[count]), pocketY(poc[count]));
            count++;
        }
        
        // Bubble sort on distance, swapping pocket numbers alongside.
        for (i = 0; i < count; i++) {
            for (int k = 0; k < count - 1; k++) {
                if (distances[k] > distances[k + 1]) {
                    int t1 = distances[k];
                    distances[k] = distances[k + 1];
                    distances[k + 1] = t1;
                    t1 = poc[k];
                    poc[k] = poc[k + 1];
                    poc[k + 1] = t1;
                }
            }
        }
        int[] result = new int[count];
        for (i = 0; i < count; i++) {
            result[i] = poc[i];
        }
        return result;
    }

    /**
     * Adds one full turn of 1024 to a negative angle from FontLoader.angle.
     */
    private int angleToPocket(Ball[] array, int ballIdx, int pocket) {
        int angle;
        if ((angle = FontLoader.angle(array[ballIdx].x, array[ballIdx].y, pocketX(pocket), pocketY(pocket))) < 0) {
            angle += 1024;
        }
        return angle;
    }

    /**
     * Mirrors the direct angle the same way strikes do, for use in isPathClear.
     */
    private int complementAngle(Ball[] array, int targetIndex) {
        return 1024 - primaryAngle(array, targetIndex);
    }

    private int primaryAngle(Ball[] array, int targetIndex) {
        int angle;
        if ((angle = FontLoader.angle(array[0].x, array[0].y, array[targetIndex].x, array[targetIndex].y)) < 0) {
            angle += 1024;
        }
        return angle;
    }

    private int pocketX(int pocket) {
        switch (pocket) {
        case 0: 
        case 4: {
            // Addition binds tighter than the shift, so this is the midpoint of the two cushion
            // points.
            return PhysicsWorld.cushionX[1] + PhysicsWorld.cushionX[22] >> 1;
        }
        case 1: 
        case 3: {
            return PhysicsWorld.cushionX[2] + PhysicsWorld.cushionX[5] >> 1;
        }
        case 2: {
            // Pockets 2 and 5 aim at the pocket's own x, shifted by pocketOffset in opposite
            // directions.
            return PhysicsWorld.pocketX[pocket] - PhysicsWorld.pocketOffset;
        }
        default: {
            return PhysicsWorld.pocketX[pocket] + PhysicsWorld.pocketOffset;
        }
        }
    }

    private int pocketY(int pocket) {
        switch (pocket) {
        case 0: 
        case 1: {
            return PhysicsWorld.cushionY[1] + PhysicsWorld.cushionY[22] >> 1;
        }
        case 3: 
        case 4: {
            return PhysicsWorld.cushionY[10] + PhysicsWorld.cushionY[13] >> 1;
        }
        default: {
            return PhysicsWorld.pocketY[pocket];
        }
        }
    }

    /**
     * Maps an angle, taken as its absolute value modulo 1024, to a quarter 1 to 4. Example: 300
     * gives 2.
     */
    private int quadrant(int angle) {
        int wrapped;
        if ((wrapped = (Math.abs(angle) & 0x3FF)) < 256) {
            return 1;
        }
        if (wrapped < 512) {
            return 2;
        }
        if (wrapped < 768) {
            return 3;
        }
        return 4;
    }

    /**
     * Splits each quarter in two, giving 1 to 8. Example: 300 has low byte 44, below 128, so the
     * result is 3.
     */
    private int halfQuadrant(int angle) {
        int quarter = quadrant(angle);
        if ((Math.abs(angle) & 0xFF) < 128) {
            return (quarter << 1) - 1;
        }
        return quarter << 1;
    }
    
    /**
     * Splits again, giving 1 to 16. Example: 300 has low seven bits 44, below 64, so the result is
     * 5, covering 256 to 319.
     */
    private int octant(int angle) {
        int half = halfQuadrant(angle);
        if ((Math.abs(angle) & 0x7F) < 64) {
            return (half << 1) - 1;
        }
        return half << 1;
    }
    
    /**
     * Runs a probe copy of the cue ball at the direct aim with the given spin. It returns false
     * only when the first ball the probe touches is not the target. A probe that stops without
     * touching anything passes.
     */
    public final boolean isPathClear(int targetIdx, Ball[] array, int dx, int dy, boolean offsetFlag) {
        boolean hitFlag = false;
        int nearestIdx = targetIdx;
        Ball probe = new Ball(-1);
        array[0].copyTo(probe);
        probe.strike(probe.getPower(), complementAngle(array, targetIdx), dx, dy, offsetFlag);
        while (probe.active && probe.isMoving() && !hitFlag) {
            probe.move();
            for (int j = 1; j < array.length; ++j) {
                if (array[j] != null && array[j].active && Ball.collides(probe, array[j])) {
                    nearestIdx = j;
                    hitFlag = true;
                    break;
                }
            }
            probe.endStep();
        }
        return !(hitFlag && nearestIdx != targetIdx);
    }

    private int[] cushionShotAngles(Ball[] array, int targetIndex) {
        int ptx = array[0].x;
        int pty = array[0].y;
        int targetX = array[targetIndex].x;
        int targetY = array[targetIndex].y;
        // The aim points reflect the target, 2c - p, about cushionY[1], cushionX[5], cushionY[13]
        // and cushionX[17].
        int[] angles;
        (angles = new int[4])[0] = FontLoader.angle(ptx, pty, targetX, FontLoader.mul(PhysicsWorld.cushionY[1], FontLoader.toFixed(2, 0)) - targetY);
        angles[1] = FontLoader.angle(ptx, pty, FontLoader.mul(PhysicsWorld.cushionX[5], FontLoader.toFixed(2, 0)) - targetX, targetY);
        angles[2] = FontLoader.angle(ptx, pty, targetX, FontLoader.mul(PhysicsWorld.cushionY[13], FontLoader.toFixed(2, 0)) - targetY);
        angles[3] = FontLoader.angle(ptx, pty, FontLoader.mul(PhysicsWorld.cushionX[17], FontLoader.toFixed(2, 0)) - targetX, targetY);
        // Negative results get one full turn added, as in primaryAngle.
        for (int k = 0; k < angles.length; ++k) {
            if (angles[k] < 0) {
                angles[k] += 1024;
            }
        }
        return angles;
    }
    
    /**
     * level up to 1000 is easy, and level above 1500 is hard.
     */
    private boolean isEasy(){
        if(level<=1000)
            return true;
        
        return false;
    }

    private boolean isHard(){
        if(level>1500)
            return true;
        
        return false;
    }
        
    /**
     * Returns indices of active balls with a clear path under the current spin, nearest to the cue
     * ball first. If none is clear, it sets noTargets and returns just the first active ball.
     */
    public final int[] sortedTargets(Ball[] array) {
        int count = 0;
        int[] distances = new int[array.length];
        int[] indices = new int[array.length];
        
        int i;
        for (i = 1; i < array.length; ++i) {
            if (array[i] != null && array[i].active && isPathClear(i, table.balls, offsets[offsetIndex][0], offsets[offsetIndex][1], retry)) {
                distances[count] = FontLoader.distance(array[0].x, array[0].y, array[i].x, array[i].y);
                indices[count] = i;
                ++count;
            }
        }
        
        if (count == 0) {
            noTargets = true;
            for (i = 1; i < array.length; ++i) {
                if (array[i] != null && array[i].active) {
                    break;
                }
            }
            return new int[] { i };
        }
        
        for (i = 0; i < count; ++i) {
            for (int k = 0; k < count - 1; ++k) {
                if (distances[k] > distances[k + 1]) {
                    int tmp = distances[k];
                    distances[k] = distances[k + 1];
                    distances[k + 1] = tmp;
                    tmp = indices[k];
                    indices[k] = indices[k + 1];
                    indices[k + 1] = tmp;
                }
            }
        }
        
        int[] result = new int[count];
        System.arraycopy(indices, 0, result, 0, count);
        return result;
    }
    
    /**
     * Moves the cue ball in place, straight behind a target on the far side from a candidate
     * pocket. Distances of 4, 6, 8 and so on ball radii are tried, nearest target first. It keeps
     * the first spot that overlaps no ball, stays in bounds and lies at or below three quarters of
     * the table height. Failing all of them, it calls table.resetCueBall.
     */
    private void placeCueBall(Ball[] array) {
    	int[] sortedNearestTargets = sortedTargets(array);
        for (int gap = FontLoader.toFixed(4, 0); gap < FontLoader.div(PhysicsWorld.height, array[0].radius); gap += FontLoader.toFixed(2, 0)) {
            for(int jj=0;jj<sortedNearestTargets.length;jj++){
                int targetIdx = sortedNearestTargets[jj];
                // Here pockets are chosen from the direction from table centre to target, not from
                // the cue ball.
                int[] pocketCandidates = pocketCandidates(array, targetIdx, FontLoader.angle(PhysicsWorld.width >> 1, PhysicsWorld.height >> 1, array[targetIdx].x, array[targetIdx].y));
                for(int pp=0;pp<pocketCandidates.length;pp++){
                    int pocketAngle = angleToPocket(array, targetIdx, pocketCandidates[pp]);
                    int free;
                    free = 1;
                    // put the cue ball behind the target, opposite the pocket
                    array[0].x = array[targetIdx].x - FontLoader.mul(FontLoader.cos(pocketAngle), FontLoader.mul(array[targetIdx].radius, gap));
                    array[0].y = array[targetIdx].y + FontLoader.mul(FontLoader.sin(pocketAngle), FontLoader.mul(array[targetIdx].radius, gap));
                    // Each trial spot is written to the table as well as to array[0].
                    table.moveBall(0, array[0].x, array[0].y);
                    
                    // Any non-null ball blocks the spot, active or not.
                    for (int other = 1; other < array.length; ++other) {
                        if (array[other] != null && Ball.collides(array[0], array[other])) {
                            free = 0;
                            break;
                        }
                    }
                    
                    if (array[0].isOutOfBounds()) {
                        free = 0;
                    }
                    
                    if (array[0].y < FontLoader.mul(FontLoader.div(PhysicsWorld.height, FontLoader.toFixed(4, 0)), FontLoader.toFixed(3, 0))) {
                        free = 0;
                    }
                    
                    if (free != 0) {
                        return;
                    }
                }
            }
        }
        
        table.resetCueBall();
    }
    
    /**
     * Result codes: a pocket index 0 or more when the struck ball drops; -1 for a miss; -2 when
     * another ball is touched first, the cue ball moves away or the cue ball drops; -3 when the
     * cue ball stops or drops before contact; -4 when the shared 7000 ms budget is spent.
     */
    private int simulateShot(int target, int angle, Ball[] balls, Ball[] candidates) {
        int contactCheck = 0;
        finished = false;
        int cushionHits = 0;
        Ball ball = new Ball(-1);
        Ball simBall = new Ball(-1);
        balls[0].copyTo(ball);
        balls[target].copyTo(simBall);
        // Starting at the height means the first cue-to-target distance always passes the
        // moving-away test.
        travelled = PhysicsWorld.height;
        distance = 0;
        ball.strike(cueState, 1024 - angle, offsets[offsetIndex][0], offsets[offsetIndex][1], retry);
        long now;
        long loopStart = (now = System.currentTimeMillis());
        while ((now = System.currentTimeMillis()) - startTime < 7000L) {
            // A single simulation longer than 500 ms counts as a miss.
            if (now - loopStart > 500L) return -1;
            if (!finished) {
                int stepResult;
                if ((stepResult = advanceShot(balls, target, ball, simBall)) != 0) {
                    return stepResult;
                }
            }
            else {
                // Runs while either ball still moves on the table. Once both stop, the result is a
                // miss.
                if ((simBall.isMoving() && simBall.active && isEasy()) || (simBall.isMoving() && simBall.active) || (ball.isMoving() && ball.active)) {
                    // Unless on easy, the cue ball keeps moving after contact so that a pocketed
                    // cue ball can be detected. Its path is capped at the table height.
                    if (!isEasy()) {
                        int travelResult;
                        if ((travelResult = accumulateDistance(ball)) < 0) return travelResult;
                    }
                    simBall.move();
                    travelled += FontLoader.distance(simBall.x, simBall.y, simBall.prevX, simBall.prevY);
                    if (travelled > PhysicsWorld.height) return -1;
                    for (int other = 1; other < balls.length; ++other) {
                        if (other != target) {
                            if (balls[other] != null && balls[other].active) {
                                if (Ball.collides(simBall, balls[other])) {
                                    // Unless on easy, up to four times the struck ball may push a
                                    // ball present in candidates. The simulation then follows that
                                    // ball as the new target.
                                    if (!isEasy() && contactCheck <= 3 && candidates[other] != null) {
                                        ++contactCheck;
                                        Ball pushBall = new Ball(-1);
                                        balls[other].copyTo(pushBall);
                                        Ball.resolveCollision(simBall, pushBall);
                                        target = other;
                                        pushBall.copyTo(simBall);
                                        break;
                                    }
                                    return -1;
                                }
                                else if (!isEasy() && Ball.collides(ball, balls[other])) {
                                    Ball pushBall = new Ball(-1);
                                    balls[other].copyTo(pushBall);
                                    // Resolved against pushBall rather than balls[other].
                                    Ball.resolveCollision(ball, pushBall);
                                }
                            }
                        }
                    }
                    int interruptResult;
                    // Returns -2 if the cue ball has dropped, which the sweep treats by changing
                    // spin.
                    if ((interruptResult = checkCueInterrupt(ball, angle)) != 0) return interruptResult;
                    
                    simBall.checkPockets();
                    
                    if (simBall.pocketed) {
                        return simBall.pocketIndex;
                    }
                    if (simBall.cushionHit) {
                        // Six cushion contacts by the struck ball count as a miss.
                        if (++cushionHits >= 6) {
                            return -1;
                        }
                    }
                    simBall.endStep();
                } else { return -1; }
            }
        }
        return -4;
    }
    
    /**
     * Returns 1 when the cue ball first touches the target, passing the impulse to simBall. Returns
     * -2, or -1 while retry is set, when another ball is touched first. Returns 0 for no contact.
     */
    private int checkContact(int target, Ball[] array, Ball ball, Ball simBall) {
        for (int other = 1; other < array.length; ++other) {
            if (array[other] != null && array[other].active && Ball.collides(ball, array[other])) {
                if (other == target) {
                    Ball.resolveCollision(ball, simBall);
                    return 1;
                }
                // With retry set, hitting another ball first is a plain miss (-1) rather than -2.
                if (retry) return -1;
                return -2;
            }
        }
        return 0;
    }
    
    /**
     * Runs one cue ball step before contact. It returns -3 if the cue ball stops or drops, a
     * negative contact code on a wrong ball, -2 when the cue ball gets farther from the target,
     * and otherwise 0.
     */
    private int advanceShot(Ball[] array, int target, Ball ball, Ball simBall) {
        int result = 0;
        int checkContact;
        ball.move();
        
        if (!ball.isMoving()) return -3;
        if ((checkContact = checkContact(target, array, ball, simBall)) < 0) { 
            result = checkContact;
        }
        else if (checkContact > 0) finished = true;
        
        int stopped;
        // give up once the cue ball moves away from the target
        if (!(finished || result == -2 || trying)) {
            // Skipped while trying, because a cushion shot first travels away from the target.
            previousTravelled = travelled;
            travelled = FontLoader.distance(ball.x, ball.y, array[target].x, array[target].y);
            if (travelled > previousTravelled) return -2;
        }
        if ((stopped = checkStopped(ball)) != 0) return stopped;
        ball.endStep();
        return result;
    }
    
    /**
     * Moves the cue ball one step after contact and returns -1 once its path exceeds the table
     * height.
     */
    private int accumulateDistance(Ball ball) {
        ball.move();
        distance += FontLoader.distance(ball.x, ball.y, ball.prevX, ball.prevY);
        if (distance > PhysicsWorld.height) {
            return -1;
        }
        return 0;
    }
    
    /**
     * On easy nothing is checked, so cueInterrupted and targetAngle stay as they were.
     */
    private int checkCueInterrupt(Ball ball, int angle) {
        if (!isEasy()) {
            ball.checkPockets();
            if (ball.pocketed) {
                cueInterrupted = true;
                return -2;
            }
            cueInterrupted = false;
            targetAngle = angle;
        }
        return 0;
    }
    
    /**
     * Any of pocketed, stopped or inactive ends the cue ball's run with -3.
     */
    private int checkStopped(Ball ball) {
        int result;
        ball.checkPockets();
        if (ball.pocketed || !ball.isMoving() || !ball.active) {
            result = -3;
        } else result = 0;
        return result;
    }
}
