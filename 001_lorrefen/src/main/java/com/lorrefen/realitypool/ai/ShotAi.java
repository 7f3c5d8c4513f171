package com.lorrefen.realitypool.ai;

import com.lorrefen.realitypool.physicalengine.Ball;
import com.lorrefen.realitypool.physicalengine.PoolPhysics;
import com.lorrefen.utility.FixedMath;

import java.util.Random;

// Shot selection for the computer player
public final class ShotAi {

	/* AI properties  */
	private static int maxSteps;
	private static int chosenShot;
	/**
	 * All simulations run by one chooseShot() call share the 7000 ms budget counted from this
	 * time.
	 */
	private static long startTime;

	private boolean collided = false;

	/* Difficulty level */
	private static int difficulty;

	private static int distanceTravelled;
	private static int previousDistance;
	private int accumulatedDistance = 0;

	/* Recovery Mode */
	private static boolean fallback;
	private static boolean retry = false;
	private static int targetAngle;
	private static boolean noCandidates;
	private static boolean inRecovery;

	private PoolPhysics table;

	/* To vary the shot */
	private static Random random = new Random();
	/**
	 * Cue ball strike offsets, tried in order. Entry 0 is no offset, and entry 1 is the only one
	 * run with fallback set.
	 */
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
		{32768, 32768},
	};
	private int offsetIndex;
	private static int cuePower;

	public ShotAi(int difficulty, PoolPhysics table) {
		this.table = table;
		// difficulty is static, so the last instance constructed sets it for all. Up to 1000
		// counts as beginner and above 1500 as expert.
		ShotAi.difficulty = difficulty;

		// Each pocket attempt sweeps at most 90 angle units; at 1024 units per turn that is about
		// 32 degrees.
		maxSteps = 90;
	}

	/*
	 * Selects a target ball and a shot angle for it. Returns the pocket index
	 * last aimed at.
	 */
	public final int chooseShot(Ball[] balls, boolean repositionCue) {
		startTime = System.currentTimeMillis();
		int shot;
		int pocket = 0;
		noCandidates = false;

		if(repositionCue) {
			// Ball in hand?
			repositionCue(balls);
		}

		offsetIndex = 0;
		int[] candidates;

		int bestShot = -1;
		int firstShot = -1;

		// Rank target candidates by straight-line distance (they should all be clear paths)
		candidates = rankTargets(balls);

		for(int candidate = 0; candidate < candidates.length; candidate++) {
			int targetBall = candidates[candidate];
			fallback = false;
			retry = false;
			inRecovery = false;
			cuePower = balls[0].computeMaxStep();

			targetAngle = shot = angleToBall(balls, targetBall);
			boolean hit = false;

			// No clear path to any ball, try cushion shots
			if(noCandidates && !isBeginner()) {
				// advanceBall() skips its moving-away check in recovery, since a cushion shot
				// first travels away from the target.
				inRecovery = true;
				int[] cushionAngles = cushionAngles(balls, targetBall);
				for(int i = 0; i < cushionAngles.length; i++) {
					int result = simulateShot(targetBall, cushionAngles[i], table.balls, balls);
					// Any result other than a stopped or pocketed cue ball or a contact is
					// accepted, including -1.
					if(result != STATE_OFF_TABLE && result != STATE_CONTACT) {
						shot = cushionAngles[i];
						hit = true;
						break;
					}
				}

				if(!hit) {
					fallback = true;
					// No cushion shot worked, so the sweep starts again from offset 1, which runs
					// with fallback set.
					offsetIndex = 1;
				}

				inRecovery = false;
			}

			if(hit) {
				firstShot = shot;
			} else {
				int[] pocketCandidates = pocketCandidates(balls, targetBall, shot);
				for(int candidatePocket = 0; candidatePocket < pocketCandidates.length; candidatePocket++) {
					pocket = pocketCandidates[candidatePocket];

					int pocketAngle = angleToPocket(balls, 0, pocket);
					int shotAngle = shot;

					int quadMod = 1024;

					// When the two angles lie on either side of 0, one is raised by 1024 so the
					// difference goes the short way. For example, pocket 10 and shot 1000 give
					// 1034 - 1000 = 34.
					int quadPocket = quadrant(pocketAngle);
					int quadShot = quadrant(shotAngle);

					if(quadPocket == 1 && quadShot == 4)
						pocketAngle += quadMod; // margin of error is not crossing quadrants
					if(quadPocket == 4 && quadShot == 1)
						shotAngle += quadMod; // margin of error is not crossing quadrants

					// The sweep moves the aim away from the pocket's bearing.
					int direction = 1;
					if(pocketAngle - shotAngle > 0)
						direction = -1;

					// We will try farther and farther out away from center line
					int step = 0;
					int outcome = STATE_TIME_OUT; // any value outside bounds check will work...
					// Ends when the sweep runs out or the overall time budget is spent (-4). A -1
					// result falls through to the next step.
					while(step < maxSteps && (outcome = simulateShot(targetBall, shot +
							step * direction, table.balls, balls)) != STATE_TIME_OUT) {
						if(outcome == STATE_OFF_TABLE) {
							if(retry) {
								// Cue ball was pocketed, recompute the cue step
								cuePower = balls[0].computeMaxStep();
							}
							step = 0;
							break;

						} else if(outcome == STATE_CONTACT) {
							if(isBeginner()) {
								step -= step != 0 ? 3 : 0; // back off 3 steps
								break;
							}

							// Without retry, jump back to two units short of targetAngle. For
							// example, targetAngle 100, shot 100 and direction 1 give step -2, and
							// the final shot becomes 98.
							if(!retry) {
								// Jump back close to the center line
								step = (targetAngle - 2 * direction - shot) / direction;
								break;
							} else {
								// Try the next cue ball offset
								if(offsetIndex < offsets.length - 1) {
									++offsetIndex;
									fallback = offsetIndex == 1;
									retry = false;
									// Cancels the ++step below, so the same angle is tried again
									// with the next offset.
									--step;
								} else {
									offsetIndex = 0;
									fallback = false;
									step = (targetAngle - 2 * direction - shot) / direction;
									break;
								}
							}
						} else if(outcome > -1) {
							if(retry) {
								// On retry, a shot that pockets ball 8 goes back to the unswept
								// angle.
								if(targetBall == 8) {
									step = 0;
								}
							}

							pocket = outcome;
							break;
						}

						// Keep moving off center line
						++step;
					}

					// Equals shot + step * direction. shot itself stays the direct angle, where the
					// next pocket's sweep starts.
					int aim = shot + (direction == 1 ? step : -step);

					// The very first aim is kept as the shot to take when nothing gets pocketed.
					if(candidate == 0 && candidatePocket == 0) {
						firstShot = aim;
					}

					if(outcome > -1) {
						bestShot = aim;
						// Pushing both counters past their ends stops both loops after this break.
						candidate = candidates.length;
						candidatePocket = pocketCandidates.length;
						break;
					}
				}
			}
		}

		if(bestShot == -1) {
			chosenShot = firstShot;
		} else {
			chosenShot = bestShot;
		}

		return pocket;
	}

	public final void shoot() {
		int maxOffset = 32768;
		// Higher difficulty narrows the random offset; 1000 gives 16384. difficulty must stay
		// below 2000 so the modulo divisor is nonzero.
		maxOffset = (maxOffset * (2000 - difficulty)) / 2000;
		int xOffset  = random.nextInt();
		// Java's % keeps the sign of the dividend, so each offset lies strictly between -maxOffset
		// and maxOffset.
		xOffset %= maxOffset;
		int yOffset  = random.nextInt();
		yOffset %= maxOffset;
		int angleOffset = 0;

		// Beginners get an angle error of -3..3, middle levels -1..1, and experts none.
		if(isBeginner()) {
			angleOffset = random.nextInt();
			angleOffset %= 4;
		} else if(!isExpert()) {
			angleOffset = random.nextInt();
			angleOffset %= 2;
		}

		// The angle is passed as 1024 minus the shot, the same convention simulateShot() uses for
		// strike().
		table.restore(cuePower, 1024 - chosenShot + angleOffset, xOffset +
				offsets[offsetIndex][0], yOffset + offsets[offsetIndex][1], fallback);
	}

	private int[] pocketCandidates(Ball[] balls, int targetBall, int shot) {
		int i = 0;
		int cueY = balls[0].posY;
		int targetX = balls[targetBall].posX;
		int targetY = balls[targetBall].posY;
		int[] pockets = {-1, -1, -1, -1, -1}; // last entry always stays -1 as terminator

		// sixteenthSector() returns 1 to 16, so every case sets at least pockets[0] and the result
		// is never empty.
		switch(sixteenthSector(shot)) {
		case 1:
		case 2:
			pockets[0] = 1;
			pockets[1] = 2;
			if(cueY > PoolPhysics.initialBallSize >> 1) {
				pockets[2] = 3;
			}

			break;
		case 3:
			pockets[0] = 1;
			if(targetY > PoolPhysics.initialBallSize >> 1) {
				pockets[1] = 2;
			}

			break;
		case 4:
		case 5:
			pockets[0] = 0;
			pockets[1] = 1;
			if(targetY > PoolPhysics.initialBallSize >> 1) {
				pockets[2] = 5;
				pockets[3] = 2;
			}

			break;
		case 6:
		case 7:
			pockets[0] = 0;
			if(targetY > PoolPhysics.initialBallSize >> 1) {
				pockets[1] = 5;
			}

			break;
		case 8:
			pockets[0] = 0;
			pockets[1] = 5;
			if(targetY > PoolPhysics.initialBallSize >> 1) {
				pockets[2] = 4;
			}

			break;
		case 9:
			pockets[0] = 5;
			pockets[1] = 4;
			if(targetY < PoolPhysics.initialBallSize >> 1){
				pockets[2] = 0;
			}
			break;
		case 10:
		case 11:
			pockets[0] = 4;
			if(targetY < PoolPhysics.initialBallSize >> 1) {
				pockets[1] = 5;
			}

			break;
		case 12:
		case 13:
			pockets[0] = 3;
			pockets[1] = 4;
			if(targetY < PoolPhysics.initialBallSize >> 1) {
				pockets[2] = 5;
				pockets[3] = 2;
			}

			break;
			case 14:
			case 15:
			pockets[0] = 3;
			if(targetY < PoolPhysics.initialBallSize >> 1) {
				pockets[1] = 2;
			}

			break;
			case 16:
			pockets[0] = 2;
			pockets[1] = 3;
			if(targetY < PoolPhysics.initialBallSize >> 1) {
				pockets[2] = 1;
			}

			break;
		}

		// Sort pockets by distance
		int[] distances = new int[pockets.length];

		for(i = 0; pockets[i] != -1; i++) {
			distances[i] = FixedMath.fixedDistance(targetX, targetY, pocketX(pockets[i]),
					pocketY(pockets[i]));
		}

		int length = i;
		int tmp;

		// Bubble sort on the distance from target to pocket, swapping pocket ids alongside. Equal
		// distances keep their order.
		for(int j = 0; j < length; j++) {
			for(int k = 0; k < length - 1; k++) {
				if(distances[k] > distances[k + 1]) {
					tmp = distances[k];
					distances[k] = distances[k + 1];
					distances[k + 1] = tmp;
					tmp = pockets[k];
					pockets[k] = pockets[k + 1];
					pockets[k + 1] = tmp;
				}
			}
		}

		// Trim to appropriate length
		int[] retValue = new int[length];
		for(int k = 0; k < length; k++)
			retValue[k] = pockets[k];

		return retValue;
	}

	private int angleToPocket(Ball[] balls, int ballIndex, int pocket) {
		int angle = FixedMath.angle(balls[ballIndex].posX, balls[ballIndex].posY, pocketX(pocket),
				pocketY(pocket));

		// Adding 1024 maps a negative angle into 0..1023; for example, -256 becomes 768.
		if(angle < 0) {
			angle = 1024 + angle;
		}

		return angle;
	}

	private int complementAngle(Ball[] balls, int ballIndex) {
		// Mirrors the angle the same way callers pass 1024 - shot to strike().
		return 1024 - angleToBall(balls, ballIndex);
	}

	private int angleToBall(Ball[] balls, int ballIndex) {
		int angle = FixedMath.angle(balls[0].posX, balls[0].posY, balls[ballIndex].posX,
				balls[ballIndex].posY);

		if(angle < 0) {
			angle = 1024 + angle;
		}

		return angle;
	}

	private int pocketX(int pocketId) {
		// Pockets 0, 1, 3 and 4 sit at midpoints of bound pairs. Pockets 2 and 5 shift the stored
		// pocket x by edgeOffset in opposite directions.
		if(pocketId == 0 || pocketId == 4)
			return (PoolPhysics.xBounds[1] + PoolPhysics.xBounds[22]) >> 1;

		if(pocketId == 2)
			return PoolPhysics.pocketXs[pocketId] - PoolPhysics.edgeOffset;

		if(pocketId == 1 || pocketId == 3)
			return (PoolPhysics.xBounds[2] + PoolPhysics.xBounds[5]) >> 1;

		return PoolPhysics.pocketXs[pocketId] + PoolPhysics.edgeOffset;
	}

	private int pocketY(int pocketId) {
		if(pocketId == 0 || pocketId == 1)
			return (PoolPhysics.yBounds[1] + PoolPhysics.yBounds[22]) >> 1;

		if(pocketId == 3 || pocketId == 4)
			return (PoolPhysics.yBounds[10] + PoolPhysics.yBounds[13]) >> 1;

		return PoolPhysics.pocketYs[pocketId];
	}

	private int quadrant(int angle) {
		// The sign is dropped and only the low 10 bits are kept, so -10 reads as 10 and 1030 as 6.
		angle = Math.abs(angle);
		angle &= 0x03FF; // get just the angle

		if(angle < 256) {
			return 1;
		} else if(angle < 512) {
			return 2;
		} else if(angle < 768) {
			return 3;
		} else {
			return 4;
		}
	}

	private int octant(int angle) {
		int quadrant = quadrant(angle);
		angle = Math.abs(angle);
		angle &= 0x00FF;

		if(angle < 128) {
			return (quadrant << 1) - 1;
		} else {
			return quadrant << 1;
		}
	}

	/**
	 * Each level halves the span: quadrants cover 256 units, octants 128 and sectors 64. For 300
	 * this gives quadrant 2, octant 3 and sector 5.
	 */
	private int sixteenthSector(int angle) {
		int octant = octant(angle);
		angle = Math.abs(angle);
		angle &= 0x007F; // 7 bits

		if(angle < 64) {
			return (octant << 1) - 1;
		} else {
			return octant << 1;
		}
	}

	/**
	 * True when the simulated cue ball stops or leaves play without touching anything, or when the
	 * first ball it touches is targetBall.
	 */
	public final boolean isPathClear(int targetBall, Ball[] balls, int xDiff, int yDiff, boolean fallback) {
		boolean hitSomething = false;
		int ballHit = targetBall;

		// Simulate an aimed shot to see what ball it hits
		Ball sim = new Ball(-1);

		balls[0].copyFrom(sim);
		sim.strike(sim.computeMaxStep(), complementAngle(balls, targetBall), xDiff,
				yDiff, fallback);

		while(sim.active && sim.isMoving() && !hitSomething) {
			sim.move();

			// Check for collisions
			for(int i = 1; i < balls.length; i++) {
				// Null or inactive balls cannot block the path.
				if(balls[i] == null || !balls[i].active) {
					continue;
				}

				if(Ball.overlaps(sim, balls[i])) {
					ballHit = i;
					hitSomething = true;
					break;
				}
			}

			sim.simulate();
		}

		return hitSomething && ballHit != targetBall ? false : true;
	}

	private int[] cushionAngles(Ball[] balls, int targetBall) {
		int cueX = balls[0].posX;
		int cueY = balls[0].posY;
		int targetBallX = balls[targetBall].posX;
		int targetBallY = balls[targetBall].posY;

		// Aim points reflect the target across a table bound; for example, 2*xBounds[5] - x is the
		// target reflected across x = xBounds[5].
		int[] cushionAngles = new int[4];

		cushionAngles[0] = FixedMath.angle(cueX, cueY, targetBallX,
						FixedMath.fixedMul(PoolPhysics.yBounds[1], FixedMath.toFixed(2, 0)) - targetBallY);
		cushionAngles[1] = FixedMath.angle(cueX, cueY,
				FixedMath.fixedMul(PoolPhysics.xBounds[5], FixedMath.toFixed(2, 0)) -
				targetBallX, targetBallY);
		cushionAngles[2] = FixedMath.angle(cueX, cueY, targetBallX,
				FixedMath.fixedMul(PoolPhysics.yBounds[13], FixedMath.toFixed(2, 0)) -
				targetBallY);
		cushionAngles[3] = FixedMath.angle(cueX, cueY,
				FixedMath.fixedMul(PoolPhysics.xBounds[17], FixedMath.toFixed(2, 0)) - targetBallX, targetBallY);

		// Loop through and fix any that are below our range
		for(int i = 0; i < cushionAngles.length; i++) {
			if(cushionAngles[i] < 0) {
				cushionAngles[i] += 1024;
			}
		}

		return cushionAngles;
	}

	private boolean isBeginner() {
		if(difficulty <= 1000) {
			return true;
		}

		return false;
	}

	private boolean isExpert() {
		if(difficulty > 1500) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the clear-path balls nearest first. When none is clear, it sets noCandidates and
	 * returns only the first active ball.
	 */
	public final int[] rankTargets(Ball[] balls) {
		int[] distances = new int[balls.length];
		int[] candidates = new int[balls.length];
		int candidate = 0;

		// Collect the balls that can be reached on a clear path
		for(int ball = 1; ball < balls.length; ball++) {
			if(balls[ball] == null || !balls[ball].active) {
				continue;
			}

			// The path test uses table.balls, while the distances use the balls passed in.
			if(isPathClear(ball, table.balls, offsets[offsetIndex][0], offsets[offsetIndex][1],
					fallback)) {
				distances[candidate] = FixedMath.fixedDistance(balls[0].posX,  balls[0].posY,
						balls[ball].posX,  balls[ball].posY);
				candidates[candidate] = ball;
				candidate++;
			}
		}

		// No clear path: fall back to the first active ball
		if(candidate == 0) {
			noCandidates = true;
			int ball = 1;
			while(ball < balls.length) {
				if(balls[ball] != null && balls[ball].active) {
					break;
				}

				++ball;
			}

			int[] returnBall = {ball}; // an array of 1 so we can iterate in main loop
			return returnBall;
		}

		// Sort target candidates to find closest
		int tmp;
		// Sorts the distances and the ball indices together.
		for(int j = 0; j < candidate; j++) {
			for(int k = 0; k < candidate - 1; k++) {
				if(distances[k] > distances[k + 1]) {
					tmp = distances[k];
					distances[k] = distances[k + 1];
					distances[k + 1] = tmp;
					tmp = candidates[k];
					candidates[k] = candidates[k + 1];
					candidates[k + 1] = tmp;
				}
			}
		}

		// Trim results to available candidates
		int[] realCandidates = new int[candidate];
		System.arraycopy(candidates, 0, realCandidates, 0, candidate);

		return realCandidates;
	}

	private void repositionCue(Ball []balls) {
		int candidates[] = rankTargets(balls);

		// Places the cue ball behind each target ball on the line to each pocket, at
		// growing distances, until it lands on a free spot on the table
		for(int step = FixedMath.toFixed(4, 0);
			step < FixedMath.fixedDiv(PoolPhysics.initialBallSize, balls[0].radius);
			step += FixedMath.toFixed(2, 0)) {
			for(int candidate = 0; candidate < candidates.length; candidate++) {
				int ballIndex = candidates[candidate];
				// The bearing from (tableSize/2, initialBallSize/2) to the ball decides which
				// pockets are tried.
				int pocketAngle = FixedMath.angle(PoolPhysics.tableSize >> 1, PoolPhysics.initialBallSize >> 1,
						balls[ballIndex].posX, balls[ballIndex].posY);
				int[] pocketCandidates = pocketCandidates(balls, ballIndex, pocketAngle);

				for(int pocketIndex = 0; pocketIndex < pocketCandidates.length; pocketIndex++) {
					int pocketId = pocketCandidates[pocketIndex];
					int angle = angleToPocket(balls, ballIndex, pocketId);
					boolean works = true;

					// The cue goes radius * step from the target, opposite the target's bearing to
					// the pocket. The first step of 4 puts it four radii away.
					balls[0].posX = balls[ballIndex].posX -
							FixedMath.fixedMul(FixedMath.cosFixed(angle), FixedMath.fixedMul(balls[ballIndex].radius, step));
					balls[0].posY = balls[ballIndex].posY +
							FixedMath.fixedMul(FixedMath.sinFixed(angle),
									FixedMath.fixedMul(balls[ballIndex].radius, step));
					// The checks below use the position as adjusted by placeBallNear().
					table.placeBallNear(0, balls[0].posX, balls[0].posY);

					// Loop through to see if this isn't in another ball
					for(int ring = 1; ring < balls.length; ring++) {
						// ring starts at 1, so the cue ball is not compared with itself.
						if(balls[ring] != null && Ball.overlaps(balls[0], balls[ring])) {
							works = false;
							break;
						}
					}

					if(balls[0].isOffTable())
						works = false;

					// Rejects y below three quarters of initialBallSize; a size of 400 requires y
					// of at least 300.
					if(balls[0].posY < FixedMath.fixedMul(FixedMath.fixedDiv(PoolPhysics.initialBallSize, FixedMath.toFixed(4, 0)),
							FixedMath.toFixed(3, 0)))  {
						works = false;
					}

					if(works) {
						return;
					}
				}
			}
		}

		// No free spot was found at any distance.
		table.resetCue();
	}

	/**
	 * Results of simulateShot(): values from 0 upward are pocket indices and these negatives are
	 * failures. simulateStep() returns 1 when the target is struck.
	 */
	private static final int STATE_OPEN = 0;
	private static final int STATE_CONTACT = -2;
	private static final int STATE_OFF_TABLE = -3;
	private static final int STATE_FALL_BACK = -1;
	private static final int STATE_TIME_OUT = -4;
	private static final long HIDDEN_SIMULATION_TIME = 7000L;

	/**
	 * Only the first overlapping ball counts. Striking the target hands motion to simBall and
	 * returns 1; any other ball gives -1 in fallback mode and -2 otherwise.
	 */
	private int simulateStep(int targetBall, Ball[] balls, Ball cueBall, Ball simBall) {
		int result = STATE_OPEN;

		for(int ballIndex = 1; ballIndex < balls.length; ballIndex++) {
			if(balls[ballIndex] == null || !balls[ballIndex].active) {
				continue;
			}

			if(Ball.overlaps(cueBall, balls[ballIndex])) {
				if(ballIndex == targetBall) {
					Ball.collide(cueBall, simBall);
					result = 1;
				} else if(fallback) {
					result = STATE_FALL_BACK;
				} else {
					result = STATE_CONTACT;
				}

				break; // We have contact
			}
		}

		return result;
	}

	/*
	 * Simulates a shot at the given angle. Returns the pocket the target ball
	 * falls into, or one of the STATE_ values.
	 */
	private int simulateShot(int targetBall, int shot, Ball[] balls, Ball[] referenceBalls) {
		int hitBall = 0;
		int hasCollided = 0;
		int result = STATE_OPEN;
		int ballPushes = 0;

		collided = false;
		Ball cueBall = new Ball(-1);
		Ball simBall = new Ball(-1);
		balls[0].copyFrom(cueBall);
		balls[targetBall].copyFrom(simBall);

		// Before contact, advanceBall() overwrites this with the cue-to-target distance. After
		// contact, the target's travel is added to whatever it holds, and passing initialBallSize
		// ends the shot.
		distanceTravelled = PoolPhysics.initialBallSize;
		accumulatedDistance = 0;
		cueBall.strike(cuePower, 1024 - shot, offsets[offsetIndex][0],
				offsets[offsetIndex][1], fallback);
		long time;
		long shotStart = System.currentTimeMillis();
		// Two limits apply: 7000 ms from startTime across this chooseShot() call, which gives -4,
		// and 500 ms for this shot, which gives -1.
		while((time = System.currentTimeMillis()) - startTime < HIDDEN_SIMULATION_TIME) {
			if(time - shotStart > 500) {
				return STATE_FALL_BACK;
			}
			if(!collided) {
				// Cue ball needs to collide
				result = advanceBall(balls, targetBall, cueBall, simBall);
				if(result != 0) {
					return result;
				}
			} else {
				// Continues while either ball is moving and active; once both are at rest the
				// result is -1.
				if(simBall.isMoving() && simBall.active && isBeginner() ||
						simBall.isMoving() && simBall.active ||
						cueBall.isMoving() && cueBall.active) {
					if(!isBeginner()) {
						// For non-beginners this also advances the cue ball after contact; its travel
						// past initialBallSize fails the shot as well.
						if((hitBall = accumulateTravel(cueBall)) < 0) {
							return hitBall;
						}
					}

					simBall.move();

					// Accumulate distance travelled
					distanceTravelled += FixedMath.fixedDistance(simBall.posX, simBall.posY, simBall.prevX,
							simBall.prevY);

					if(distanceTravelled > PoolPhysics.initialBallSize) {
						return STATE_FALL_BACK;
					}

					// Check for collisions
					int pushedNext = 0;
					for(int ballIndex = 1; ballIndex < balls.length; ballIndex++) {
						if(ballIndex == targetBall || balls[ballIndex] == null || !balls[ballIndex].active) {
							continue;
						}

						if(Ball.overlaps(simBall, balls[ballIndex])) {
							// At most four pushes (counter 0 to 3), and only onto balls present in
							// referenceBalls. The pushed ball's state replaces simBall, and that
							// ball becomes the target.
							if(!isBeginner() && ballPushes <= 3 && referenceBalls[ballIndex] != null) {
								Ball pushBall = new Ball(-1);

								balls[ballIndex].copyFrom(pushBall);
								Ball.collide(simBall, pushBall);
								pushedNext = ballIndex;
								pushBall.copyFrom(simBall);

								++ballPushes;
							} else {
								return STATE_FALL_BACK; // won't work
							}

							// Follow the pushed ball as the new target
							if(pushedNext != 0) {
								ballIndex = pushedNext;
								targetBall = ballIndex;
								break;
							}
						}else if(!isBeginner() && Ball.overlaps(cueBall, balls[ballIndex])) {
							// Let the cue ball knock into other balls
							Ball pushBall = new Ball(-1);

							// The collision is applied to pushBall, a new Ball, not to
							// balls[ballIndex].
							balls[ballIndex].copyFrom(pushBall);
							Ball.collide(cueBall, pushBall);
						}
					}

					// Check for pocket
					result = checkPocket(cueBall, shot);
					if(result != 0) {
						return result;
					}

					// Check if we are pocketed
					simBall.resolveContact();
					if(simBall.pocketed) {
						return simBall.pocketIndex;
					}
					// Collided and out of action
					if(simBall.collided && ++hasCollided >= 6) {
						return STATE_FALL_BACK;
					}

					simBall.simulate();
				} else {
					return STATE_FALL_BACK;
				}
			}
		}

		// Time out
		return STATE_TIME_OUT;
	}

	private int advanceBall(Ball[] balls, int targetBall, Ball cueBall, Ball simBall) {
		int hitBall = STATE_OPEN;

		cueBall.move();

		if(!cueBall.isMoving()) {
			// Cue ball stopped
			return STATE_OFF_TABLE;
		}

		// Check for collisions
		int ballIndex = simulateStep(targetBall, balls, cueBall, simBall);
		if(ballIndex < 0) {
			hitBall = ballIndex;
		} else if(ballIndex > 0) {
			collided = true;
		}

		// See if we are getting farther or closer to our target ball
		if(!collided && hitBall != STATE_CONTACT && !inRecovery) {
			previousDistance = distanceTravelled;
			distanceTravelled = FixedMath.fixedDistance(cueBall.posX, cueBall.posY,
					balls[targetBall].posX, balls[targetBall].posY);
			if(distanceTravelled > previousDistance) {
				return STATE_CONTACT;
			}
		}

		// Check whether the cue ball is pocketed or stopped
		int result = checkBallState(cueBall);
		if(result != 0) {
			return result;
		}

		// Keep going
		cueBall.simulate();

		return hitBall;
	}

	/**
	 * Pocketed, stopped or inactive all give -3.
	 */
	private int checkBallState(Ball simBall) {

		simBall.resolveContact();
		if(simBall.pocketed || !simBall.isMoving()) {
			return STATE_OFF_TABLE;
		}

		if(!simBall.active) {
			return STATE_OFF_TABLE;
		}

		return 0;
	}

	private int checkPocket(Ball simBall, int shot) {

		// A pocketed cue ball fails the shot
		if(!isBeginner()) {
			simBall.resolveContact();

			// Sets retry so chooseShot() tries the next cue offset at the same angle; beginners
			// never set it.
			if(simBall.pocketed) {
				retry = true;
				return STATE_CONTACT;
			}

			// Only an angle whose cue ball stays on the table becomes targetAngle, the point
			// chooseShot() jumps back toward.
			retry = false;
			targetAngle = shot;
		}

		return 0;
	}

	private int accumulateTravel(Ball simBall) {
		simBall.move();

		// Accumulate distance travelled
		accumulatedDistance += FixedMath.fixedDistance(simBall.posX, simBall.posY,
				simBall.prevX, simBall.prevY);

		if(accumulatedDistance > PoolPhysics.initialBallSize) {
			return STATE_FALL_BACK;
		}

		return 0;
	}
}
