/*
 * Runs one race of a four-lane side-scrolling car game on a 240x320 screen: the player's car, kept
 * in slot 7 of the per-car arrays and in the player fields, races seven AI cars over a grid of
 * 60-px track blocks, jumping hills, slowing on dirt and crashing into junk and other cars. paint
 * is the per-frame entry; it shows the exit menu or pause overlay, runs the intro through
 * runPhase, ranks the finish, turns key bits into speed and steering, checks collisions and then
 * calls drawCars, which draws lanes back to front, steps each AI car inside drawCar and moves the
 * camera in updateDistance. All state is static and shared, so resetGame must run before paint to
 * allocate arrays and load images and text, and releaseResources drops them again. Track positions
 * are fixed point, with 50 units to a pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{
	/**
	 * With fullReset false, score, hits, upgrade level and difficulty carry over from the previous
	 * level, so only a new game should pass true. Arrays of 8 include the player's slot 7; arrays
	 * of 7 hold AI cars only.
	 */
	public static void resetGame(boolean fullReset) {
		if (fullReset) {
			totalScore = 0;
			score = 0;
			hitCount = 0;
			upgradeLevel = 0;
			difficultyBonus = 0;
		}
		showingPause = false;
		trackLength = 0;
		restartRequested = false;
		gameOverStart = 0;
		levelComplete = false;
		drawOrder = new int[8];
		drawKeys = new int[9];
		drawn = new boolean[8];
		speeds = new int[8];
		positionsX = new int[8];
		positions = new int[8];
		positionsY = new int[8];
		lanes = new int[8];
		states = new int[7];
		waiting = new boolean[7];
		cooldownFrames = new int[7];
		baseY = new int[7];
		carJumpStartX = new int[7];
		jumpOriginX = new int[7];
		verticalSpeeds = new int[7];
		jumpHills = new int[7];
		stallFrames = new int[7];
		animState = new int[7];
		animFrames = new int[7];
		stallStart = new long[7];
		stalled = new boolean[7];
		airborne = new boolean[7];
		boosting = new boolean[7];
		boostTimers = new int[7];
		cooldowns = new int[8];
		finishPositions = new int[8];
		laneOrder = new int[8];
		// laneOrder starts as the identity permutation 0..7; phase 10 of runPhase shuffles it into
		// the starting grid.
		int index = 8;
		while (index-- > 0)
		{
			laneOrder[index] = index;
		}
		currentY = new int[7];
		// Frames come off the sheet in order: the first is the player's (slot 7), the next three
		// fill slots 2, 1 and 0, and slots 3 to 6 then reuse those images, so slot 3 looks like
		// the player's car.
		Resources.openSheet("player.png");
		carFrames = new Image[8];
		carFrames[7] = Resources.nextFrame();
		Resources.advance(60,0,0);
		int frame = 3;
		while (--frame >= 0)
		{
			carFrames[frame] = Resources.nextFrame();
			Resources.advance(40,0,0);
		}
		carFrames[6] = carFrames[2];
		carFrames[5] = carFrames[1];
		carFrames[4] = carFrames[0];
		carFrames[3] = carFrames[7];
		// The head sheet uses the same slot layout; drawProgressBar draws these on the progress
		// strip.
		Resources.openSheet("head.png");
		carHeads = new Image[8];
		carHeads[7] = Resources.nextFrame();
		Resources.advance(60,0,0);
		int head = 3;
		while (--head >= 0)
		{
			carHeads[head] = Resources.nextFrame();
			Resources.advance(40,0,0);
		}
		carHeads[6] = carHeads[2];
		carHeads[5] = carHeads[1];
		carHeads[4] = carHeads[0];
		carHeads[3] = carHeads[7];
		// loadImages also resets the player's and cars' motion and sets phase 10, so the next
		// paint enters the intro at grid setup.
		loadResources();
		loadImages();
		track = Resources.loadTrack(level);
		// Each upgrade level adds 1 to the per-frame acceleration: upgradeLevel 2 gives accelRate
		// 8.
		accelRate = 6 + upgradeLevel;
		GameCanvas.sceneLoaded = true;
	}

	// returns 10 for a car just ahead, -(index + 1) for a car touching, index + 1 for a car just behind, else 0
	private static int findNearestCar(int car) {
		// Car index 10 stands for the player, whose x is distance and whose y is playerY; other
		// indices are AI cars.
		if (car == 10)
		{
			// The player has no car collisions while playerWaiting: on a ramp, airborne, crashed
			// or past the finish.
			if (playerWaiting) {
				return 0;
			}
			for (int other = 0; other < 7; ++other) {
				// Same row means within 6 px of y. Stalled, airborne and waiting cars are ignored.
				if (!stalled[other] && !airborne[other] && !waiting[other] && positionsY[other] - playerY < 7 && playerY - positionsY[other] < 7) {
					// The first matching car in index order decides the result. Example: distance
					// 100 and a car at 140 gives a gap of 40, over 10, so 10 (car just ahead); a
					// car at 105 gives 5 and the touching code -(other + 1).
					if (distance <= positionsX[other] && positionsX[other] - distance < 48) {
						if (positionsX[other] - distance > 10) {
							return 10;
						}
						return -other - 1;
					}
					// Car behind: distance 150 and a car at 120 gives a gap of 30, so other + 1.
					// Callers decode -result - 1 for touching and result - 1 for behind.
					if (distance > positionsX[other] && distance - positionsX[other] < 48) {
						if (distance - positionsX[other] > 10) {
							return other + 1;
						}
						return -other - 1;
					}
				}
			}
		}
		else
		{
			if (waiting[car]) {
				return 0;
			}
			final int carX = positionsX[car];
			final int carY = positionsY[car];
			for (int other = 0; other < 7; ++other) {
				if (!stalled[other] && !airborne[other] && !waiting[other] && positionsY[other] - carY < 7 && carY - positionsY[other] < 7) {
					// Only the ahead test needs car != other: a car's x equals its own, so the
					// strict carX > positionsX[other] test below never matches the car itself.
					if (carX <= positionsX[other] && positionsX[other] - carX < 48 && car != other) {
						if (positionsX[other] - carX > 10) {
							return 10;
						}
						return -other - 1;
					}
					if (carX > positionsX[other] && carX - positionsX[other] < 48) {
						if (carX - positionsX[other] > 10) {
							return other + 1;
						}
						return -other - 1;
					}
				}
			}
		}
		return 0;
	}

	private static int getTrackCell(int x, int y) {
		// Before the first block and past the last block the cell reads as empty (0). Rows outside
		// 0..3 read as 500, the off-track cost used by updateCar.
		if (x < 0 || x / 60 > trackLength) {
			return 0;
		}
		if (y <= 3 && y >= 0) {
			// x / 60 is the block index and y the lane row, so track is indexed [block][lane].
			return track[x / 60][y];
		}
		return 500;
	}

	/**
	 * Player collision step, run from paint and from every AI step in updateCar. Past trackBlocks
	 * * 4 blocks nothing is tested.
	 */
	private static void checkTrackEvents() {
		if (distance / 60 > Resources.trackBlocks * 4) {
			return;
		}
		// (playerY - 138 + 4) / 33 turns a y coordinate into a lane row with 4 px of rounding;
		// cell code 10 is junk, the code drawLaneObstacles draws with junkImage.
		final byte current = track[distance / 60][(playerY - 138 + 4) / 33];
		final byte next = track[distance / 60 + 1][(playerY - 138 + 4) / 33];
		if (current == 10 && !playerAirborne && !playerWaiting && !recovering) {
			++hitCount;
			crash();
			return;
		}
		// Junk in the next block also counts once the player is more than 5 px into the current
		// block.
		if (next == 10 && distance % 60 > 5 && !playerAirborne && !playerWaiting && !recovering) {
			++hitCount;
			crash();
			return;
		}
		int nearest = 0;
		// While recovering from a crash the player passes through cars, so no car test is made.
		if (!recovering) {
			nearest = findNearestCar(10);
		}
		// 10 means the player is 11 to 47 px behind another car: only the player crashes and takes
		// a hit.
		if (nearest == 10) {
			++hitCount;
			crash();
			return;
		}
		// Touching: both crash. A player moving up (state 3) is put 10 px below the other car, one
		// moving down (state 4) 10 px above it.
		if (nearest < 0) {
			final int other = -nearest - 1;
			if (playerState == 3) {
				playerY = positionsY[other] + 10;
			}
			else if (playerState == 4) {
				playerY = positionsY[other] - 10;
			}
			++hitCount;
			crash();
			crashCar(other);
			return;
		}
		// A car close behind the player crashes alone, and the player earns 100 points with no
		// hit.
		if (nearest > 0) {
			--nearest;
			crashCar(nearest);
			score += 100;
			totalScore += 100;
		}
	}

	/**
	 * AI counterpart of checkTrackEvents, run from paint for all seven cars and from updateCar; it
	 * stops one block earlier than the player check.
	 */
	private static void checkCarEvents(final int car) {
		if (positionsX[car] / 60 > Resources.trackBlocks * 4 - 1) {
			return;
		}
		// Junk in the car's own block only counts in the block's first 30 px; the row here is (y -
		// 138) / 33, without the 4 px rounding used for the player.
		if (track[positionsX[car] / 60][(positionsY[car] - 138) / 33] == 10 && !airborne[car] && !waiting[car] && !stalled[car] && positionsX[car] % 60 < 30) {
			crashCar(car);
			return;
		}
		int nearest = 0;
		if (!stalled[car]) {
			nearest = findNearestCar(car);
		}
		if (nearest == 0) {
			return;
		}
		// The car is driving into another one ahead, so only it crashes; the car ahead is
		// untouched.
		if (nearest == 10) {
			crashCar(car);
			return;
		}
		// Touching cars both crash, after the moving car is pushed 10 px off the other in the same
		// way as the player.
		if (nearest < 0) {
			final int other = -nearest - 1;
			if (states[car] == 3) {
				positionsY[car] = positionsY[other] + 10;
			}
			else if (states[car] == 4) {
				positionsY[car] = positionsY[other] - 10;
			}
			crashCar(car);
			crashCar(other);
			return;
		}
		// The car just behind crashes; AI collisions give no score.
		if (nearest > 0) {
			--nearest;
			crashCar(nearest);
		}
	}

	/**
	 * hillImage is read when the player lands: touchdown only counts past half this image's width
	 * from jumpStartX. Codes other than 1 to 3 leave the previous image in place.
	 */
	private static void selectHillImage(final int hill) {
		switch (hill) {
			case 1: {
				hillImage = hillSmallImage;
				break;
			}
			case 2: {
				hillImage = hillMidImage;
				break;
			}
			case 3: {
				hillImage = hillBigImage;
				break;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Loads the level's text; tipsText gets 11 tips, indices 10 down to 0, each a set of lines for
	 * drawTip.
	 */
	private static void loadResources() {
		scoreData = Text.loadText("score");
		tipsData = Text.loadText("tips");
		int tip = 11;
		while (--tip >= 0) {
			tipsText[tip] = Text.loadLines("tips_text_" + tip);
		}
		exitData = Text.loadLines("exit");
		bonusData = Text.loadText("bonus");
		pauseData = Text.loadLines("pause");
	}

	/**
	 * Used by drawPlayer to shift the player 4 px up (direction -1) or down (+1) while on a ramp
	 * or in the air. Any nonzero verticalVelocity, that is, during a flight, allows the shift at
	 * once.
	 */
	private static boolean isLaneClear(final int direction) {
		if (verticalVelocity != 0) {
			return true;
		}
		final int here = getTrackCell(distance, (playerY + 4 * direction - 138 + 4) / 33);
		final int ahead = getTrackCell(distance + 60, (playerY + 4 * direction - 138 + 4) / 33);
		final int behind = getTrackCell(distance - 60, (playerY + 4 * direction - 138 + 4) / 33);
		// The target row must hold a hill (codes 1 to 3) in the previous, current or next block,
		// or the shift is refused.
		if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3 && behind != 1 && behind != 2 && behind != 3) {
			return false;
		}
		final int targetBehind = getTrackCell(distance - 60, (playerY + 4 * direction - 138 + 4) / 33);
		final int targetHere = getTrackCell(distance, (playerY + 4 * direction - 138 + 4) / 33);
		final int currentBehind = getTrackCell(distance - 60, (playerY - 138 + 4) / 33);
		final int currentHere = getTrackCell(distance, (playerY - 138 + 4) / 33);
		// The shift is allowed only when the target row's previous and current blocks hold the
		// same cells as the current row, so the player can slide sideways only onto an identical
		// hill.
		if (targetBehind == currentBehind && targetHere == currentHere) {
			return true;
		}
		return false;
	}

	/**
	 * One decision step for an AI car, called by drawCar before it adds speed to the position.
	 * Lower cell values mean a better row: free cells become 0, a blocking vehicle 9, dirt stays
	 * 8, junk 10 and off-grid rows 500; the car stays, steers up (state 3) or down (state 4)
	 * toward the cheapest, and runs its boost cycle.
	 */
	private static void updateCar(final int car) {
		final int carX = positionsX[car];
		final int carY = positionsY[car];
		// Start-grid delay from runPhase (0 to 15 frames): the car keeps its speed but makes no
		// decisions until the count runs out.
		if (cooldowns[car] > 0) {
			--cooldowns[car];
			return;
		}
		// Airborne (5), on a ramp (9) or crashed (6): only speed drifts, +10 then -3 below 512, so
		// 500 becomes 507 in one frame.
		if (5 == states[car] || 9 == states[car] || 6 == states[car]) {
			if (speeds[car] < 512) {
				speeds[car] += 10;
			}
			boostTimers[car] -= 15;
			if (boostTimers[car] < 0) {
				boostTimers[car] = 0;
			}
			if (speeds[car] > 0) {
				speeds[car] -= 3;
				if (speeds[car] < 0) {
					speeds[car] = 0;
				}
			}
			return;
		}
		// Landing (state 2): brakes 10 per frame while the 7 cooldown frames set at touchdown run
		// out, then turns collisions back on and drives normally.
		if (states[car] == 2) {
			if (speeds[car] > 0) {
				speeds[car] -= 10;
			}
			if (speeds[car] < 0) {
				speeds[car] = 0;
			}
			if (cooldownFrames[car] > 0) {
				--cooldownFrames[car];
				return;
			}
			airborne[car] = false;
			waiting[car] = false;
		}
		// Past the last block the car parks in state 2 with collisions off, braking 10 per frame
		// to a standstill.
		if (carX / 60 > trackLength) {
			states[car] = 2;
			speeds[car] -= 10;
			if (speeds[car] < 0) {
				speeds[car] = 0;
			}
			waiting[car] = true;
			return;
		}
		// Looks two blocks (120 px) ahead in its own row and in the rows above and below.
		int ahead = getTrackCell(carX + 120, lanes[car]);
		int above = getTrackCell(carX + 120, lanes[car] - 1);
		int below = getTrackCell(carX + 120, lanes[car] + 1);
		// Free cells (0 to 7) above become 0, or 9 when the player or another car is up to 42 px
		// higher and within about one block of x.
		if (above < 8 && above >= 0) {
			above = 0;
			if (carX <= distance + 5 && distance - carX < 60 && carY > playerY && carY - playerY < 43) {
				above = 9;
			}
			int other = 7;
			while (--other >= 0) {
				final int otherX = positionsX[other];
				final int otherY = positionsY[other];
				if (carX <= otherX + 5 && otherX - carX < 60 && carY > otherY && carY - otherY < 43) {
					above = 9;
				}
			}
		}
		// Same test for the row below.
		if (below < 8 && below >= 0) {
			below = 0;
			if (carX <= distance + 5 && distance - carX < 60 && carY < playerY && playerY - carY < 43) {
				below = 9;
			}
			int other = 7;
			while (--other >= 0) {
				final int otherX = positionsX[other];
				final int otherY = positionsY[other];
				if (carX <= otherX + 5 && otherX - carX < 60 && carY < otherY && otherY - carY < 43) {
					below = 9;
				}
			}
		}
		// The row ahead is blocked (9) by a vehicle in the same row within 100 px, but only when
		// neither side is blocked, so a car hemmed in keeps straight on. A car already past 60 *
		// trackLength blocks regardless of the gap.
		if (ahead < 8 && ahead >= 0) {
			ahead = 0;
			if (carX < distance && distance - carX < 100 && carY - playerY < 6 && playerY - carY < 6 && below != 9 && above != 9) {
				ahead = 9;
			}
			int other = 7;
			while (--other >= 0) {
				final int otherX = positionsX[other];
				final int otherY = positionsY[other];
				if (carX < otherX && (otherX - carX < 100 || otherX > 60 * trackLength) && carY - otherY < 6 && otherY - carY < 6 && below != 9 && above != 9) {
					ahead = 9;
				}
			}
		}
		// While stalled after a crash, dirt or junk ahead counts as free, so only a blocking
		// vehicle makes the car leave its row.
		if (stalled[car] && ahead != 9) {
			ahead = 0;
		}
		// A car moving toward a row off the grid stops its lane change.
		if (above == 500 && states[car] == 3) {
			states[car] = 0;
		}
		if (below == 500 && states[car] == 4) {
			states[car] = 0;
		}
		// 48-bit linear congruential step with the java.util.Random constants; bits 40 to 47 give
		// a roll of 0 to 255. A roll under 6 (6 in 256) adds 1 to the ahead cost, so ties
		// sometimes tip into a lane change.
		randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
		if ((int)(randomSeed >>> 40 & 0xFFL) < 6 && ahead < 500) {
			++ahead;
		}
		// Staying in the row: the state drops to 0 only within 2 px of the lane centre and outside
		// a boost, so a lane change under way goes on until the car reaches a centre.
		if (ahead <= below && ahead <= above && ahead < 8) {
			final int laneCenter = laneY[lanes[car]];
			if (laneCenter - carY < 3 && carY - laneCenter < 3 && states[car] != 1) {
				states[car] = 0;
			}
		}
		else if (states[car] == 0 || states[car] == 1) {
			if (below <= ahead && below == above) {
				if (0L != System.currentTimeMillis() % 2) {
					states[car] = 4;
				}
				else {
					states[car] = 3;
				}
			}
			else if (below <= ahead && below <= above) {
				states[car] = 4;
			}
			else {
				states[car] = 3;
			}
			// When one side is off the grid and ahead costs 10 or more, the car is forced toward
			// the other side.
			if (above == 500 && ahead >= 10) {
				states[car] = 4;
			}
			if (below == 500 && ahead >= 10) {
				states[car] = 3;
			}
		}
		// A lane change moves 3 px per frame and recomputes the row at once, then tests collisions
		// for this car and the player.
		switch (states[car]) {
			case 3: {
				positionsY[car] -= 3;
				lanes[car] = (positionsY[car] - 138 + 4) / 33;
				checkCarEvents(car);
				checkTrackEvents();
				break;
			}
			case 4: {
				positionsY[car] += 3;
				lanes[car] = (positionsY[car] - 138 + 4) / 33;
				checkCarEvents(car);
				checkTrackEvents();
				break;
			}
			default: {
				break;
			}
		}
		// Cruise speed is 512 + 7 * level. Below it the car accelerates by accelRate; above it,
		// once the boost timer is empty, it boosts (state 1): +50 on the timer and +10 speed per
		// frame up to 1536. From a timer of 0, 21 frames pass the 1000 limit and end the boost.
		if (boosting[car]) {
			if (speeds[car] < 512 + level * 7) {
				states[car] = 0;
				speeds[car] += accelRate;
				boostTimers[car] -= 15;
				if (boostTimers[car] < 0) {
					boostTimers[car] = 0;
				}
			}
			else {
				if (states[car] == 0 && boostTimers[car] == 0) {
					states[car] = 1;
				}
				if (states[car] == 1) {
					boostTimers[car] += 50;
					if (speeds[car] < 1536) {
						speeds[car] += 10;
					}
					if (boostTimers[car] > 1000) {
						boosting[car] = false;
					}
				}
				else {
					states[car] = 0;
					boostTimers[car] -= 15;
					if (boostTimers[car] < 0) {
						boostTimers[car] = 0;
					}
				}
			}
		}
		else {
			boostTimers[car] -= 15;
			if (boostTimers[car] < 0) {
				boostTimers[car] = 0;
			}
			states[car] = 0;
			if (speeds[car] < 512 + level * 7) {
				speeds[car] -= 1;
			}
			else {
				speeds[car] -= 10;
			}
		}
		// Dropping below cruise re-arms boosting; above cruise with a timer over 500, the same
		// roll ends boosting early with chance (20 - 2 * level) / 256, for example 18 in 256 at
		// level 1.
		if (speeds[car] < 512 + level * 7) {
			boosting[car] = true;
		}
		else if (boosting[car] && boostTimers[car] > 500) {
			final int roll = (int)(randomSeed >>> 40 & 0xFFL);
			if (roll < 20 - level * 2) {
				boosting[car] = false;
			}
		}
		// Collisions are tested again after this frame's moves.
		checkCarEvents(car);
		checkTrackEvents();
	}

	/**
	 * AI counterpart of tryPlayerJump, called from drawCars for every car not crashed.
	 */
	private static void tryAiJump(final int car) {
		// Cars with collisions off cannot enter a ramp, except while landing (state 2).
		if (waiting[car] && states[car] != 2) {
			return;
		}
		final int hill = getTrackCell(positionsX[car] + 60, lanes[car]);
		// A hill (codes 1 to 3) in the next block, with the car more than 15 px into its current
		// block, starts the ramp state 9; baseY keeps the ground line and the start x anchors the
		// slope.
		if (hill >= 1 && hill <= 3 && positionsX[car] % 60 > 15) {
			states[car] = 9;
			baseY[car] = positionsY[car];
			carJumpStartX[car] = positionsX[car];
			jumpOriginX[car] = positionsX[car];
			waiting[car] = true;
			jumpHills[car] = hill;
		}
	}

	/**
	 * Crash state 6: playerWaiting turns car collisions off for the player while drawPlayer runs
	 * the crash animation.
	 */
	private static void crash() {
		playerAirborne = false;
		nitro = 0;
		playerState = 6;
		playerWaiting = true;
		explodeState = 0;
		frameTicks = 0;
		Sound.play(1);
	}

	/**
	 * Puts an AI car into crash state 6 with collisions off and restarts its crash animation,
	 * which drawCar then plays.
	 */
	private static void crashCar(final int car) {
		airborne[car] = false;
		states[car] = 6;
		waiting[car] = true;
		animState[car] = 0;
		animFrames[car] = 0;
		boostTimers[car] = 0;
	}

	/**
	 * Loads the per-level images, derives sprite sizes and resets the player's and cars' motion
	 * before the intro.
	 */
	private static void loadImages() {
		particleImage = Resources.loadImage("particle.png");
		// The particle sheet holds 4 frames side by side, cycled by animTick % 4 in
		// drawSmokeAndClamp.
		particleWidth = particleImage.getWidth() / 4;
		particleHeight = particleImage.getHeight();
		pointerImage = Resources.loadImage("pointer.png");
		tipImage = Resources.loadImage("tips.png");
		tipHalfHeight = tipImage.getHeight() / 2;
		tipWidth = tipImage.getWidth();
		numberImage = Resources.loadImage("numtitle.png");
		numberWidth = numberImage.getWidth();
		// numberImage holds 4 rows; paint picks one by finishing place.
		numberHeight = numberImage.getHeight() >> 2;
		trackImage = Resources.loadImage("g_trak.png");
		// trackWidth is the progress-strip length that drawProgressBar scales car positions onto.
		trackWidth = trackImage.getWidth() - 5;
		trackTitleImage = Resources.loadImage("trktitle.png");
		menuExitImage = Resources.loadImage("menuexit.png");
		gameOverImage = Resources.loadImage("gameover.png");
		rollbackImage = Resources.loadImage("rollback.png");
		hillSmallImage = Resources.loadImage("hill_sm.png");
		hillMidImage = Resources.loadImage("hill_mid.png");
		hillBigImage = Resources.loadImage("hill_big.png");
		dirtImage = Resources.loadImage("dirt.png");
		junkImage = Resources.loadImage("junk.png");
		digitsImage = Resources.loadImage("123.png");
		digitHeight = digitsImage.getHeight();
		// The countdown sheet holds 12 frames 26 px wide followed by one wider frame of digitPad
		// px, which paint shows just after the start.
		colWidth = 26;
		digitPad = digitsImage.getWidth() - 12 * colWidth;
		panelImage = Resources.loadImage("panel.png");
		// The panel sits flush with the bottom of the 320-px screen.
		panelY = 320 - panelImage.getHeight();
		heatImage = Resources.loadImage("heat.png");
		redImage = Resources.loadImage("red.png");
		finishImage = Resources.loadImage("finish.png");
		accelerating = false;
		playerAirborne = false;
		nitro = 0;
		speed = 0;
		playerWaiting = false;
		for (int car = 0; car < 7; ++car) {
			waiting[car] = false;
			speeds[car] = 0;
			positionsX[car] = 0;
			airborne[car] = false;
			stalled[car] = false;
		}
		// phase 10 makes runPhase build the starting grid on the next frame.
		introPlaying = true;
		speed = 0;
		playerState = 0;
		playerWaiting = false;
		playerAirborne = false;
		accelerating = false;
		nitro = 0;
		cameraOffset = 0;
		phase = 10;
	}

	/**
	 * Steps one AI car for a frame and draws it: updateCar decides, speed is added in fixed point,
	 * and the state picks jump physics, crash animation and the sprite row.
	 */
	private static void drawCar(final Graphics graphics, final int car) {
		// y is read before updateCar moves the car, so a lane change shows one frame late unless a
		// jump state replaces y.
		int y = positionsY[car];
		updateCar(car);
		// speeds are in 1/50 px per frame: 512 moves a car about 10 px per frame.
		positions[car] += speeds[car];
		positionsX[car] = positions[car] / 50;
		// The sheet row equals the state; the ramp state 9 reuses row 5, the airborne row.
		int frameRow = states[car];
		if (states[car] == 9) {
			frameRow = 5;
		}
		switch (states[car]) {
			case 0: {
				// Counts down the frames after a landing before collisions turn back on.
				if (cooldownFrames[car] > 0) {
					cooldownFrames[car]--;
					break;
				}
				waiting[car] = false;
				break;
			}
			case 5: {
				// ceiling is the largest y allowed this frame, a line that starts threshold px
				// above baseY and sinks slope/100 px per px travelled. Example: hill 2, 10 px past
				// carJumpStartX, gives baseY - 34 + 6 = baseY - 28.
				final int ceiling = baseY[car] - jumpThresholds[jumpHills[car]] + (positionsX[car] - carJumpStartX[car]) * jumpSlopes[jumpHills[car]] / 100;
				// verticalSpeeds loses 40 per frame further down, so the car rises, slows and
				// falls; y moves by verticalSpeeds / 50 px per frame.
				currentY[car] -= verticalSpeeds[car] / 50;
				if (currentY[car] > ceiling) {
					currentY[car] = ceiling;
				}
				final int here = getTrackCell(positionsX[car], lanes[car]);
				final int ahead = getTrackCell(positionsX[car] + 60, lanes[car]);
				// Falling onto a hill in the next block: the landing point is 15 px into the
				// current block, or the car's own x within 60 px of the last start; when the car
				// meets the slope height it returns to the ramp state on that hill.
				if (ahead > 0 && ahead <= 3 && positionsX[car] % 60 > 15 && verticalSpeeds[car] < 0) {
					int landing = (positionsX[car] / 60) * 60 + 15;
					if (landing < carJumpStartX[car] + 60) {
						landing = positionsX[car];
					}
					final int slopeY = baseY[car] - (positionsX[car] - landing) * jumpSlopes[ahead] / 100;
					if (currentY[car] >= slopeY) {
						jumpOriginX[car] = positionsX[car];
						states[car] = 9;
						currentY[car] = slopeY;
						jumpHills[car] = ahead;
						carJumpStartX[car] = landing;
						y = currentY[car];
						break;
					}
				}
				else if (here > 0 && here <= 3 && verticalSpeeds[car] < 0) {
					int landing = (positionsX[car] / 60 - 1) * 60 + 15;
					if (landing < carJumpStartX[car] + 60) {
						landing = positionsX[car];
					}
					final int slopeY = baseY[car] - (positionsX[car] - landing) * jumpSlopes[here] / 100;
					if (currentY[car] >= slopeY) {
						currentY[car] = slopeY;
						states[car] = 9;
						jumpOriginX[car] = positionsX[car];
						jumpHills[car] = here;
						carJumpStartX[car] = landing;
						y = currentY[car];
						break;
					}
				}
				else {
					// Cells 4 to 6 map to hill kinds 1 to 3; when 27 px into the previous block
					// lies more than 60 px past the current start, that point becomes the new
					// start and the ceiling is recomputed from it on the next frame.
					if (here >= 4 && here <= 6) {
						final int landing = (positionsX[car] / 60 - 1) * 60 + 27;
						if (landing > carJumpStartX[car] + 60) {
							jumpOriginX[car] = positionsX[car];
							carJumpStartX[car] = landing;
							jumpHills[car] = here - 3;
						}
					}
				}
				// Reaching the ground line ends the flight: landing row 2, 7 cooldown frames and
				// state 2, which brakes in updateCar.
				if (currentY[car] >= baseY[car]) {
					currentY[car] = baseY[car];
					frameRow = 2;
					cooldownFrames[car] = 7;
					states[car] = 2;
				}
				y = currentY[car];
				verticalSpeeds[car] -= 40;
				break;
			}
			case 6: {
				// Phase 0 of a crash: animFrames / 8 picks the sheet column, held at column 1 from
				// frame 12. The wreck keeps speed 512 on road cells but stops on empty (0) or dirt
				// (8) cells or past the end; after 2 s stopped it becomes stalled and drivable
				// again with collisions on.
				if (animState[car] == 0) {
					if (animFrames[car] >= 12) {
						animFrames[car] = 12;
						speeds[car] = 512;
						if (positionsX[car] / 60 > trackLength || track[positionsX[car] / 60][(positionsY[car] - 138) / 33] == 0 || 8 == track[positionsX[car] / 60][(positionsY[car] - 138) / 33]) {
							speeds[car] = 0;
						}
						if (speeds[car] == 0) {
							if (0L == stallStart[car]) {
								stallStart[car] = System.currentTimeMillis();
							}
							else if (System.currentTimeMillis() - stallStart[car] > 2000) {
								animState[car] = 1;
								stallStart[car] = System.currentTimeMillis();
								stallFrames[car] = 0;
								stalled[car] = true;
								states[car] = 0;
								waiting[car] = false;
							}
						}
					}
					// Drawn only while its screen x lies from -60 to 239.
					if (positionsX[car] - distance + cameraOffset >= -60 && positionsX[car] - distance + cameraOffset < 240) {
						graphics.setClip(positionsX[car] - distance + cameraOffset, y - 56 + 13 - 4, 60, 56);
						graphics.drawImage(carFrames[car], positionsX[car] + cameraOffset - distance - 60 * (animFrames[car] / 8), y - 56 + 13 - 4 - frameRow * 56, 0);
					}
					animFrames[car]++;
					return;
				}
				// Blink phase: drawn only in even 8-frame groups until frame 320, when the car
				// resumes driving.
				if (1 == animState[car] && animFrames[car] / 8 < 40) {
					if (animFrames[car] / 8 % 2 == 0) {
						graphics.setClip(positionsX[car] - distance + cameraOffset, y + 13 - 56 - 2, 60, 56);
						graphics.drawImage(carFrames[car], positionsX[car] - distance + cameraOffset - 60, y - 56 + 13 - 2, 0);
					}
					animFrames[car]++;
					if (animFrames[car] == 320) {
						states[car] = 0;
						waiting[car] = false;
					}
					return;
				}
				break;
			}
			case 9: {
				// On the ramp y climbs along the hill slope from carJumpStartX. Once the climb
				// exceeds the hill's threshold the car takes off with verticalSpeeds = speed *
				// jumpPower / 100, scaled by a run-up capped at 50 px. Example: speed 512 on hill
				// 3 gives 419; a 20-px run-up gives 167, then 67 after the -100 for run-ups under
				// 30.
				y = baseY[car] - (positionsX[car] - carJumpStartX[car]) * jumpSlopes[jumpHills[car]] / 100;
				if (baseY[car] - y > jumpThresholds[jumpHills[car]]) {
					states[car] = 5;
					verticalSpeeds[car] = speeds[car] * jumpPower[jumpHills[car]] / 100;
					if (positionsX[car] - jumpOriginX[car] > 50) {
						jumpOriginX[car] = positionsX[car] - 50;
					}
					verticalSpeeds[car] *= positionsX[car] - jumpOriginX[car];
					verticalSpeeds[car] /= 50;
					if (positionsX[car] - jumpOriginX[car] < 30) {
						verticalSpeeds[car] -= 100;
					}
					// The takeoff point plus 20 px anchors the ceiling line for the flight.
					carJumpStartX[car] = positionsX[car] + 20;
					currentY[car] = y;
					airborne[car] = true;
				}
				break;
			}
			default: {
				break;
			}
		}
		// A stalled car blinks by skipping every third frame; stalling ends 2 s after it began.
		if (stalled[car]) {
			if (System.currentTimeMillis() - stallStart[car] > 2000) {
				stallStart[car] = 0L;
				stalled[car] = false;
			}
			stallFrames[car]++;
			if (stallFrames[car] % 3 == 0) {
				return;
			}
		}
		// animTick & 1 alternates the sheet's two columns to animate a driving car.
		if (positionsX[car] - distance >= -60 - cameraOffset && positionsX[car] - distance < 240 - cameraOffset) {
			graphics.setClip(positionsX[car] - distance + cameraOffset, y - 56 + 13 - 4, 60, 56);
			graphics.drawImage(carFrames[car], cameraOffset - 60 * (animTick & 1) + (positionsX[car] - distance), y - 56 + 13 - 4 - frameRow * 56, 0);
		}
	}

	/**
	 * Draws the hills, dirt and junk of one lane, from 4 blocks right of the first visible block
	 * down to 2 blocks left of it; each kind gets its own x and y offset against the lane's ground
	 * line.
	 */
	private static void drawLaneObstacles(final Graphics graphics, final int lane) {
		final int firstBlock = (distance - cameraOffset) / 60;
		try {
			graphics.setClip(0, 0, 240, 320);
			int column = 5;
			while (--column >= -2) {
				// clamp the looked-up block into the track, the drawing position stays unclamped
				int block = column;
				while (firstBlock + block < 0) {
					block++;
				}
				while (firstBlock + block >= track.length) {
					block--;
				}
				switch (track[firstBlock + block][lane]) {
					case 1:
						graphics.drawImage(hillSmallImage, (firstBlock + column) * 60 - distance + cameraOffset - 15, 138 + (lane + 1) * 33 - 66 + 10, 0);
						break;
					case 2:
						graphics.drawImage(hillMidImage, (firstBlock + column) * 60 - distance + cameraOffset - 20, 138 + (lane + 1) * 33 - 66, 0);
						break;
					case 3:
						graphics.drawImage(hillBigImage, (firstBlock + column) * 60 - distance + cameraOffset - 20, 138 + (lane + 1) * 33 - 66 - 15, 0);
						break;
					case 8:
						graphics.drawImage(dirtImage, (firstBlock + column) * 60 - distance + cameraOffset + 3, 138 + (lane + 1) * 33 - 66 + 33, 0);
						break;
					case 10:
						graphics.drawImage(junkImage, (firstBlock + column) * 60 - distance + cameraOffset, 138 + (lane + 1) * 33 - 66 + 17, 0);
						break;
					default:
						break;
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Tiles the 240-px background twice, scrolling it with the player's track x minus the camera
	 * offset. Example: distance 300 and cameraOffset 0 give offset -60, tiles at -60 and 180.
	 */
	private static void drawSky(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		final int offset = -((distance - cameraOffset) % 240);
		graphics.drawImage(rollbackImage, offset, 0, 0);
		graphics.drawImage(rollbackImage, 240 + offset, 0, 0);
	}

	/**
	 * Draws a 23-px needle from the hub at (106, 293). value 1 to 1536 maps to angle 0 to 179,
	 * read from the tables at angle / 3, whose entries are scaled by 1000. Example: speed 512
	 * gives 180 * 511 / 1536 - 1 = 58 and index 19; speed 0 gives angle -1 and index 0 by Java's
	 * truncating division.
	 */
	private static void drawSpeedometer(final Graphics graphics, final int value) {
		graphics.setColor(255, 255, 255);
		final int angle = 180 * (value - 1) / 1536 - 1;
		graphics.drawLine(106 + 23 * cosTable[angle / 3] / 1000, 293 - 23 * sinTable[angle / 3] / 1000, 106, 293);
	}

	/**
	 * The heat strip is clipped to 1 + 2 * hitCount px, so 18 hits show 37 px. Reaching 18 hits
	 * outside a crash ends the level, which paint then treats as game over.
	 */
	private static void drawHitBar(final Graphics graphics) {
		graphics.setClip(188, 282, 1 + (hitCount << 1), 320);
		graphics.drawImage(heatImage, 188, 282, 0);
		if (hitCount >= 18 && playerState != 6) {
			levelComplete = true;
		}
	}

	/**
	 * The first call only starts the blink clock. Later calls toggle blinkOn every 100 ms and
	 * report true once nitro reaches its cap of 1000 + 150 * difficultyBonus, restarting the
	 * clock.
	 */
	private static boolean isOverheated() {
		final long now = System.currentTimeMillis();
		if (0L == blinkStart) {
			blinkStart = now;
			return false;
		}
		blinkOn = (0L == (now - blinkStart) / 100 % 2);
		if (nitro >= 1000 + difficultyBonus * 150) {
			blinkStart = 0L;
			return true;
		}
		return false;
	}

	/**
	 * fill ranges 0 to 18: nitro 600 with no difficulty bonus gives 10. Above 8 the warning marker
	 * blinks; a full bar outside a flight overheats, crashing the player and adding 2 hits.
	 */
	private static void drawNitroBar(final Graphics graphics) {
		int fill = 18 * nitro / (1000 + difficultyBonus * 150);
		blinkOn = false;
		if (fill <= 8) {
			blinkStart = 0L;
		}
		else if (isOverheated() && !playerAirborne) {
			fill = 0;
			nitro = 0;
			playerAirborne = false;
			hitCount += 2;
			crash();
		}
		// The bar shows 1 + 2 * fill px of the heat strip.
		graphics.setClip(143, 282, 1 + (fill << 1), 320);
		graphics.drawImage(heatImage, 143, 282, 0);
		if (blinkOn) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(redImage, markerX, markerY, 0);
		}
	}

	/**
	 * The start line is drawn at track x 240 during the first 5 blocks, and the finish image at
	 * track x trackLength * 60, the point paint uses as the finish, during the last 4 blocks.
	 */
	private static void drawFinishLine(final Graphics graphics) {
		if (distance / 60 <= 5) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(finishImage, 240 - distance + cameraOffset, 138, 0);
		}
		if (trackLength - distance / 60 <= 4) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(finishImage, -(60 - ((trackLength + 1) * 60 - distance + cameraOffset)), 140, 0);
		}
	}

	/**
	 * Draws the panel, gauges and score; the jump combo shows as " +count" and, from a multiplier
	 * of 2, as " +countXmultiplier".
	 */
	private static void drawHud(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(panelImage, 0, panelY, 0);
		drawSpeedometer(graphics, speed);
		drawHitBar(graphics);
		drawNitroBar(graphics);
		drawProgressBar(graphics);
		Text.setFont(1);
		final int labelEnd = Text.drawText(scoreData, 10, 30, graphics);
		final int scoreEnd = Text.drawBuffer(new StringBuffer().append(score), labelEnd, 30, graphics);
		if (comboCount > 0) {
			if (comboMultiplier == 1) {
				Text.drawBuffer(new StringBuffer().append(" +").append(comboCount), scoreEnd, 30, graphics);
				return;
			}
			Text.drawBuffer(new StringBuffer().append(" +").append(comboCount).append("X").append(comboMultiplier), scoreEnd, 30, graphics);
		}
	}

	/**
	 * Places each car's head along the strip at x * trackWidth / (trackLength * 60), clamped at
	 * trackWidth + 3. Example: trackWidth 100 on a 50-block track puts a car at x 1500 50 px in.
	 * The player's head (slot 7) is drawn last, on top.
	 */
	private static void drawProgressBar(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(trackImage, 36, 7, 0);
		int car = 7;
		while (--car >= 0) {
			int offset = positionsX[car] * trackWidth / (trackLength * 60);
			if (offset > trackWidth + 3) {
				offset = trackWidth + 3;
			}
			graphics.drawImage(carHeads[car], 36 + offset, 7, 0);
		}
		int offset = distance * trackWidth / (trackLength * 60);
		if (offset > trackWidth + 3) {
			offset = trackWidth + 3;
		}
		graphics.drawImage(carHeads[7], 36 + offset, 7, 0);
	}

	/**
	 * Intro-only draw at the car's raw track x, with frameCount alternating the two sheet columns.
	 */
	private static void drawCarSprite(final int car, final Graphics graphics) {
		graphics.setClip(positionsX[car], positionsY[car] - 56 + 13, 60, 56);
		graphics.drawImage(carFrames[car], positionsX[car] - frameCount % 2 * 60, positionsY[car] - 56 + 13 - 4, 0);
	}

	/**
	 * Intro state machine: 10 builds the grid, 0 rolls cars to their marks with the title sliding
	 * in, 2 slides the title out, shows tips and runs the countdown, and clearing introPlaying
	 * ends it.
	 */
	private static void runPhase(final Graphics graphics) {
		switch (phase) {
			case 0: {
				// phase becomes 2 unless some car is still short of its mark this frame. A car
				// that overshoots is clamped to the mark and stopped.
				pointerY = 0;
				pointerVelocity = 0;
				pointerTargetY = playerY - 56 + 13;
				phase = 2;
				for (int i = 0; i < 4; ++i) {
					final int front = laneOrder[i];
					drawCarSprite(front, graphics);
					if (positions[front] < finishPositions[front]) {
						positions[front] += speeds[front];
						positionsX[front] = positions[front] / 50;
						phase = 0;
					}
					if (positions[front] > finishPositions[front]) {
						positions[front] = finishPositions[front];
						speeds[front] = 0;
						positionsX[front] = positions[front] / 50;
					}
					final int back = laneOrder[i + 4];
					drawCarSprite(back, graphics);
					if (positions[back] < finishPositions[back]) {
						positions[back] += speeds[back];
						positionsX[back] = positions[back] / 50;
						phase = 0;
					}
					if (positions[back] > finishPositions[back]) {
						positions[back] = finishPositions[back];
						speeds[back] = 0;
						positionsX[back] = positions[back] / 50;
					}
				}
				++frameCount;
				graphics.setClip(0, 0, 240, 320);
				// The camera follows slot 7, the player's car, with cameraOffset equal to
				// distance, so distance - cameraOffset stays 0 and the background does not scroll.
				cameraPos = positions[7];
				distance = positionsX[7];
				cameraOffset = distance;
				// The title slides in from -180 at 7 px per frame and stops once slideX reaches 0
				// or more. Only its top half is shown, followed by the level number as level + 1.
				if (slideX < 0) {
					slideX += 7;
				}
				final int titleX = slideX + (240 - trackTitleImage.getWidth() >> 1);
				graphics.setClip(0, 160, 240, trackTitleImage.getHeight() >> 1);
				graphics.drawImage(trackTitleImage, titleX, 160, 0);
				Text.setFont(3);
				Text.drawBuffer(new StringBuffer(" ").append(level + 1), titleX + trackTitleImage.getWidth(), 160, graphics);
				return;
			}
			case 2: {
				++frameCount;
				for (int i = 0; i < 4; ++i) {
					drawCarSprite(laneOrder[i], graphics);
					drawCarSprite(laneOrder[i + 4], graphics);
				}
				if (slideX < 240) {
					slideX += 7;
					final int titleX = slideX + (240 - trackTitleImage.getWidth() >> 1);
					graphics.setClip(0, 160, 240, trackTitleImage.getHeight() >> 1);
					graphics.drawImage(trackTitleImage, titleX, 160, 0);
					Text.setFont(3);
					Text.drawBuffer(new StringBuffer(" ").append(level + 1), titleX + trackTitleImage.getWidth(), 160, graphics);
				}
				// Tips come first; the countdown clock starts on the first frame after updateIntro
				// reports them done.
				if (showingIntro) {
					showingIntro = updateIntro(graphics);
				}
				if (introStart == 0L && !showingIntro) {
					introStart = System.currentTimeMillis();
					introFrame = 0;
					introSubFrame = 0;
				}
				if (introStart > 0L) {
					// Shows sheet column 11 - introFrame, so the frames run from the right end of
					// the sheet toward the left.
					graphics.setClip((240 - colWidth) / 2, (320 - digitHeight) / 2, colWidth, digitHeight);
					graphics.drawImage(digitsImage, (240 - colWidth) / 2 - (11 - introFrame) * colWidth, (320 - digitHeight) / 2, 0);
				}
				// The countdown steps every 150 ms with sound 2. At introFrame 3, 7 and 11 it
				// holds for 4 ticks and then moves on silently.
				if (System.currentTimeMillis() - introStart > 150 && !showingIntro) {
					introStart = System.currentTimeMillis();
					if (introFrame % 4 == 3) {
						if (introSubFrame < 3) {
							++introSubFrame;
						}
						else {
							introSubFrame = 0;
							++introFrame;
						}
					}
					else {
						++introFrame;
						Sound.play(2);
					}
				}
				// At frame 12 the start sound is retried until Sound.play accepts it, and the race
				// begins.
				if (introFrame == 12) {
					while (!Sound.play(3)) {}
					introPlaying = false;
				}
				graphics.setClip(0, 0, 240, 320);
				// The pointer falls with +40 velocity per frame, moving velocity / 50 px per
				// frame, and on reaching its target bounces back at half speed, at least 140
				// upward.
				pointerVelocity += 40;
				pointerY += pointerVelocity / 50;
				if (pointerY >= pointerTargetY) {
					if (pointerVelocity < 280) {
						pointerVelocity = 280;
					}
					pointerVelocity = -pointerVelocity / 2;
					pointerY = pointerTargetY;
				}
				// Drawn above the player's car at its raw track x.
				graphics.drawImage(pointerImage, distance + 20 - pointerImage.getWidth() / 2, pointerY - pointerImage.getHeight(), 0);
				break;
			}
			case 10: {
				// placeRank -1 marks the finish rank as not yet computed.
				placeRank = -1;
				distance = 0;
				cameraOffset = 0;
				tipIndex = 0;
				introStart = 0L;
				phase = 0;
				frameCount = 0;
				final byte[] remaining = new byte[8];
				for (int j = 0; j <= 7; ++j)
				{
					remaining[j] = (byte)laneOrder[j];
				}
				// shuffle the starting grid
				for (int j = 7; j >= 0; --j)
				{
					// Fisher-Yates shuffle: pick = roll * (j + 1) / 256 lies in 0..j. Example: j 7
					// and roll 200 give 6.
					randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
					final int scaled = (int)((randomSeed >>> 40 & 0xFFL) * (j + 1));
					final int pick = scaled / 256;
					laneOrder[j] = remaining[pick];
					remaining[pick] = remaining[j];
				}
				for (int j = 0; j < 7; ++j)
				{
					speeds[j] = 0;
					positionsX[j] = 0;
					positions[j] = 0;
					states[j] = 0;
					waiting[j] = false;
					airborne[j] = false;
					boosting[j] = false;
				}
				// Intro roll-in marks in fixed point: front cars of lanes 0 and 2 stop at 180 px,
				// of lanes 1 and 3 at 120 px; back cars of lanes 0 and 2 at 60 px, of lanes 1 and
				// 3 at 0.
				finishPositions[laneOrder[0]] = 9000;
				finishPositions[laneOrder[1]] = 6000;
				finishPositions[laneOrder[2]] = 9000;
				finishPositions[laneOrder[3]] = 6000;
				finishPositions[laneOrder[4]] = 3000;
				finishPositions[laneOrder[5]] = 0;
				finishPositions[laneOrder[6]] = 3000;
				finishPositions[laneOrder[7]] = 0;
				// Start delays for updateCar, 0 to 15 frames, by grid slot.
				cooldowns[laneOrder[0]] = 0;
				cooldowns[laneOrder[1]] = 0;
				cooldowns[laneOrder[2]] = 5;
				cooldowns[laneOrder[3]] = 5;
				cooldowns[laneOrder[4]] = 10;
				cooldowns[laneOrder[5]] = 10;
				cooldowns[laneOrder[6]] = 15;
				cooldowns[laneOrder[7]] = 15;
				// laneOrder[j] and laneOrder[j + 4] share lane j. The front car starts 70 to 133
				// px before x 0 (bits 42 to 47 give 0 to 63), the back car 1 to 4 blocks behind
				// it, and both share a roll-in speed of 50 to 81.
				for (int j = 0; j < 4; ++j)
				{
					lanes[laneOrder[j]] = j;
					lanes[laneOrder[j + 4]] = j;
					positionsY[laneOrder[j]] = 138 + (j + 1) * 33 - 16;
					positionsY[laneOrder[j + 4]] = 138 + (j + 1) * 33 - 16;
					randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
					positions[laneOrder[j]] = (-(int)(randomSeed >>> 42) - 10 - 60) * 50;
					randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
					positions[laneOrder[j + 4]] = positions[laneOrder[j]] - ((int)(randomSeed >>> 46) + 1) * 60 * 50;
					positionsX[laneOrder[j]] = positions[laneOrder[j]] / 50;
					positionsX[laneOrder[j + 4]] = positions[laneOrder[j + 4]] / 50;
					randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
					speeds[laneOrder[j]] = 50 + (int)(randomSeed >>> 43);
					speeds[laneOrder[j + 4]] = speeds[laneOrder[j]];
				}
				// Slot 7 is placed like any AI car, and the player's y and camera are copied from
				// it.
				cameraPos = positions[7];
				distance = positionsX[7];
				cameraOffset = distance;
				playerY = positionsY[7];
				slideX = -180;
				introFrame = 0;
				return;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Draws the player and runs its state-specific motion: -1 finished, 5 flying, 6 crashed, 9 on
	 * a ramp; other states only pick the sheet row.
	 */
	private static void drawPlayer(final Graphics graphics) {
		int y = playerY;
		try {
			int frameRow = playerState;
			switch (playerState) {
				case -1: {
					// After the finish, a winner (placeRank 0) uses row 5 and everyone else row 0.
					if (placeRank > 0) {
						frameRow = 0;
						break;
					}
					frameRow = 5;
					break;
				}
				case 5: {
					// ceiling works as for AI cars in drawCar, but y here moves by
					// verticalVelocity / 100, and holding up (key bit 0x1) adds 4 px of lift per
					// frame.
					final int ceiling = targetY - jumpThresholds[jumpHill] + (distance - jumpStartX) * jumpSlopes[jumpHill] / 100;
					if ((GameCanvas.keys & 0x1) != 0) {
						currentPlayerY -= verticalVelocity / 100 + 4;
					}
					else {
						currentPlayerY -= verticalVelocity / 100;
					}
					// Touching the ceiling banks the combo; each frame of free flight adds 1 to
					// it. Example: 30 free frames with a multiplier of 2 bank 60 points.
					if (currentPlayerY > ceiling) {
						currentPlayerY = ceiling;
						score += comboCount * comboMultiplier;
						totalScore += comboCount * comboMultiplier;
						comboCount = 0;
					}
					else {
						++comboCount;
					}
					final int here = getTrackCell(distance, lanes[7]);
					final int ahead = getTrackCell(distance + 60, lanes[7]);
					// Landing on another hill while falling chains a jump: back to the ramp state
					// with the multiplier raised by 1.
					if (ahead > 0 && ahead <= 3 && distance % 60 > 15 && verticalVelocity < 0) {
						int landing = (distance / 60) * 60 + 15;
						if (landing < jumpStartX + 60) {
							landing = distance;
						}
						final int slopeY = targetY - (distance - landing) * jumpSlopes[ahead] / 100;
						if (currentPlayerY >= slopeY) {
							playerState = 9;
							jumpStart = distance;
							currentPlayerY = slopeY;
							++comboMultiplier;
							jumpHill = ahead;
							jumpStartX = landing;
							y = currentPlayerY;
							break;
						}
					}
					else if (here > 0 && here <= 3 && verticalVelocity < 0) {
						int landing = (distance / 60 - 1) * 60 + 15;
						if (landing < jumpStartX + 60) {
							landing = distance;
						}
						final int slopeY = targetY - (distance - landing) * jumpSlopes[here] / 100;
						if (currentPlayerY >= slopeY) {
							currentPlayerY = slopeY;
							playerState = 9;
							jumpStart = distance;
							++comboMultiplier;
							jumpHill = here;
							jumpStartX = landing + 20;
							y = currentPlayerY;
							break;
						}
					}
					else {
						// As for AI cars, cells 4 to 6 map to hill kinds 1 to 3 and move the start
						// point; here the player is also pulled up to the new ceiling at once.
						if (here >= 4 && here <= 6) {
							final int landing = (distance / 60 - 1) * 60 + 27;
							if (landing > jumpStartX + 60) {
								jumpStartX = landing;
								jumpStart = distance;
								jumpHill = here - 3;
								final int slopeY = targetY - jumpThresholds[jumpHill] + (distance - jumpStartX) * jumpSlopes[jumpHill] / 100;
								if (currentPlayerY >= slopeY) {
									currentPlayerY = slopeY;
								}
							}
						}
					}
					// Touchdown needs the ground line and a distance past jumpStartX of over half
					// the current hill image. The combo is banked, 7 landing frames start and
					// sideways control stops.
					if (currentPlayerY >= targetY && distance - jumpStartX > hillImage.getWidth() / 2) {
						score += comboCount * comboMultiplier;
						totalScore += comboCount * comboMultiplier;
						comboCount = 0;
						currentPlayerY = targetY;
						frameRow = 2;
						landFrames = 7;
						playerState = 2;
						controlsEnabled = false;
						lanes[7] = (playerY - 138 + 4) / 33;
					}
					y = currentPlayerY;
					// While controls are on, up and down shift the whole jump by 4 px, bounded by
					// the checks against 144 and 254.
					if (controlsEnabled && (GameCanvas.keys & 0x1) != 0 && isLaneClear(-1) && playerY > 144) {
						targetY -= 4;
						playerY -= 4;
						lanes[7] = (playerY - 138 + 4) / 33;
					}
					if (controlsEnabled && (GameCanvas.keys & 0x2) != 0 && isLaneClear(1) && playerY < 254) {
						targetY += 4;
						playerY += 4;
						lanes[7] = (playerY - 138 + 4) / 33;
					}
					// Gravity: 40 per frame.
					verticalVelocity -= 40;
					break;
				}
				case 6: {
					// The player's screen x eases toward 0 during a crash; updateDistance lowers
					// it as well.
					if (cameraOffset > 0) {
						--cameraOffset;
					}
					// Same crash sequence as AI cars in drawCar; when a stop has lasted 2 s the
					// player starts recovering, passing through cars and blinking via introFrame.
					if (explodeState == 0) {
						if (frameTicks >= 12) {
							frameTicks = 12;
							speed = 512;
							if (distance / 60 > trackLength || track[distance / 60][(playerY - 138) / 33] == 0 || 8 == track[distance / 60][(playerY - 138) / 33]) {
								speed = 0;
							}
							if (speed == 0) {
								if (0L == crashStart) {
									crashStart = System.currentTimeMillis();
								}
								else if (System.currentTimeMillis() - crashStart > 2000) {
									explodeState = 1;
									crashStart = System.currentTimeMillis();
									introFrame = 0;
									recovering = true;
									playerState = 0;
									playerWaiting = false;
								}
							}
						}
						graphics.setClip(cameraOffset, y + 13 - 56, 60, 56);
						graphics.drawImage(carFrames[7], cameraOffset - 60 * (frameTicks / 8), y - 56 + 13 - frameRow * 56, 0);
						++frameTicks;
						return;
					}
					// Blink phase, drawn in even 8-frame groups until frame 320.
					if (1 == explodeState && frameTicks / 8 < 40) {
						if (frameTicks / 8 % 2 == 0) {
							graphics.setClip(cameraOffset, y + 13 - 56 - 2, 60, 56);
							graphics.drawImage(carFrames[7], cameraOffset - 60, y - 56 + 13 - 2, 0);
						}
						++frameTicks;
						if (frameTicks == 320) {
							playerState = 0;
							playerWaiting = false;
						}
						return;
					}
					break;
				}
				case 9: {
					frameRow = 5;
					// Ramp climb as for AI cars; up and down shift the player 4 px under
					// isLaneClear while moving. Takeoff also waits until the player is at least 15
					// px into a block.
					y = targetY - (distance - jumpStartX) * jumpSlopes[jumpHill] / 100;
					if ((GameCanvas.keys & 0x1) != 0 && speed > 0 && isLaneClear(-1) && playerY > 144) {
						y -= 4;
						targetY -= 4;
						playerY -= 4;
					}
					if ((GameCanvas.keys & 0x2) != 0 && speed > 0 && isLaneClear(1) && playerY < 254) {
						y += 4;
						targetY += 4;
						playerY += 4;
						lanes[7] = (playerY - 138 + 4) / 33;
					}
					if (distance % 60 >= 15 && targetY - y >= jumpThresholds[jumpHill]) {
						playerState = 5;
						verticalVelocity = speed * jumpPower[jumpHill] / 100;
						if (distance - jumpStart > 50) {
							jumpStart = distance - 50;
						}
						verticalVelocity *= distance - jumpStart;
						verticalVelocity /= 50;
						if (distance - jumpStart < 30) {
							verticalVelocity -= 100;
						}
						jumpStartX = distance + 20;
						currentPlayerY = y;
						// playerAirborne stays set until the landing state ends in paint.
						playerAirborne = true;
					}
					break;
				}
				default: {
					break;
				}
			}
			// Recovery lasts 2 s from the stop; every third frame is skipped so the car blinks.
			if (recovering) {
				if (System.currentTimeMillis() - crashStart > 2000) {
					crashStart = 0L;
					recovering = false;
				}
				++introFrame;
				if (introFrame % 3 == 0) {
					return;
				}
			}
			graphics.setClip(cameraOffset, y + 13 - 56 - 4, 60, 56);
			graphics.drawImage(carFrames[7], cameraOffset - 60 * (animTick % 2), y - 56 + 13 - 4 - frameRow * 56, 0);
		}
		finally {
			// animTick advances on every call, early returns included, so the sheet columns keep
			// alternating.
			++animTick;
		}
	}

	/**
	 * Brake: state 2 and 10 less speed per frame, never below 0.
	 */
	private static void brake()
	{
		if (2 != playerState)
		{
			playerState = 2;
		}
		if (speed > 0)
		{
			speed -= 10;
		}
		if (speed < 0)
		{
			speed = 0;
		}
	}

	/**
	 * Boost: ignored in flight; heat rises 50 per frame up to the nitro cap, and speed gains 5
	 * below 512 or 10 above it, plus difficultyBonus, while under 1536. Example: difficultyBonus 1
	 * at speed 600 gives 611. The ramp state 9 is kept.
	 */
	private static void boost()
	{
		if (playerAirborne)
		{
			return;
		}
		if (1 != playerState && 9 != playerState)
		{
			playerState = 1;
		}
		accelerating = true;
		nitro += 50;
		if (speed < 1536)
		{
			speed += ((speed < 512) ? 5 : 10) + difficultyBonus;
		}
		if (nitro > 1000 + difficultyBonus * 150)
		{
			nitro = 1000 + difficultyBonus * 150;
		}
	}

	/**
	 * Moves the player 3 px down, clamped at 255, only when the row 3 px lower has no hill (codes
	 * 1 to 3) in the previous, current or next block, so the player cannot steer onto a ramp from
	 * the side.
	 */
	private static void steerDown()
	{
		final int here = getTrackCell(distance, (playerY + 3 - 138 + 4) / 33);
		final int ahead = getTrackCell(distance + 60, (playerY + 3 - 138 + 4) / 33);
		final int behind = getTrackCell(distance - 60, (playerY + 3 - 138 + 4) / 33);
		if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3 && behind != 1 && behind != 2 && behind != 3)
		{
			if (playerY < 255)
			{
				playerY += 3;
				playerState = 4;
			}
			else
			{
				playerY = 255;
				playerState = 0;
			}
			lanes[7] = (playerY - 138 + 4) / 33;
		}
	}

	/**
	 * Moves the player 3 px up, clamped at 143, under the same hill rule as steerDown.
	 */
	private static void steerUp()
	{
		final int here = getTrackCell(distance, (playerY - 3 - 138 + 4) / 33);
		final int ahead = getTrackCell(distance + 60, (playerY - 3 - 138 + 4) / 33);
		final int behind = getTrackCell(distance - 60, (playerY - 3 - 138 + 4) / 33);
		if (here != 1 && here != 2 && here != 3 && ahead != 1 && ahead != 2 && ahead != 3 && behind != 1 && behind != 2 && behind != 3)
		{
			if (playerY > 143)
			{
				playerY -= 3;
				playerState = 3;
			}
			else
			{
				playerY = 143;
				playerState = 0;
			}
			lanes[7] = (playerY - 138 + 4) / 33;
		}
	}

	/**
	 * Used in flight: speed sinks 3 per frame to a floor of 10, and anything below 10 is raised to
	 * 10.
	 */
	private static void slowDown()
	{
		if (speed > 10)
		{
			speed -= 3;
		}
		if (speed < 10)
		{
			speed = 10;
		}
	}

	/**
	 * Clears the move state when no key is held, ending a lane-change sprite row.
	 */
	private static void cancelMove()
	{
		if (playerState != 0)
		{
			playerState = 0;
		}
	}

	private static void tryPlayerJump()
	{
		// A ramp cannot be entered while playerWaiting, except during landing (state 2).
		if (playerWaiting && playerState != 2)
		{
			return;
		}
		final int hill;
		// A hill in the next block, reached more than 15 px into the current block, starts a ramp.
		// jumpStartX snaps to 15 px into the current block: distance 140 gives 135. The combo
		// resets and sideways control turns on.
		if ((hill = getTrackCell(distance + 60, lanes[7])) >= 1 && hill <= 3 && distance % 60 > 15)
		{
			playerState = 9;
			targetY = playerY;
			jumpStartX = distance / 60;
			jumpStartX *= 60;
			jumpStartX += 15;
			jumpStart = jumpStartX;
			jumpHill = hill;
			comboMultiplier = 1;
			comboCount = 0;
			playerWaiting = true;
			selectHillImage(jumpHill);
			controlsEnabled = true;
		}
	}

	private static boolean updateIntro(final Graphics graphics) {
		if (tipStartTime == 0L) {
			tipStartTime = System.currentTimeMillis();
		}
		// Each tip stays 2 s. The intro stops at the first tip with a nonzero block in
		// tipBlocks, which drawCars then shows on the track.
		if (tipStartTime > 0L && System.currentTimeMillis() - tipStartTime > 2000) {
			++tipIndex;
			tipStartTime = System.currentTimeMillis();
			if (tipBlocks[tipIndex] > 0) {
				return false;
			}
		}
		// In the intro cameraOffset equals distance, so block 0 puts the tip at the screen centre.
		drawTip(graphics, 0);
		return true;
	}

	/**
	 * Draws a tip panel at a track block: the full image supplies the header, then its lower half
	 * is tiled once per text line plus one, from the bottom up, to make room for the body.
	 * Example: 2 lines tile rows 3, 2 and 1.
	 */
	private static void drawTip(final Graphics graphics, final int block) {
		graphics.setClip(0, 0, 240, 320);
		final int tipX = (240 - tipWidth) / 2 + block * 60 - distance + cameraOffset;
		graphics.drawImage(tipImage, tipX, 15, 0);
		Text.setFont(0);
		Text.drawTextCentered(tipsData, tipX + (tipWidth >> 1), 15 + (tipHalfHeight - Text.lineHeight) / 2 + 1, graphics);
		int row = tipsText[tipIndex].length + 1;
		while (row >= 1) {
			graphics.setClip(tipX, 15 + row * tipHalfHeight, tipWidth, tipHalfHeight);
			graphics.drawImage(tipImage, tipX, 15 + --row * tipHalfHeight, 0);
		}
		Text.drawLinesCentered(tipsText[tipIndex], tipX + (tipWidth >> 1), 15 + tipHalfHeight + (tipHalfHeight >> 1), graphics);
	}

	/**
	 * Accelerate: heat drains by 15 + difficultyBonus, speed rises by accelRate up to 512 + 40 *
	 * upgradeLevel, and a ground move state is cleared.
	 */
	private static void accelerate()
	{
		nitro -= 15 + difficultyBonus;
		if (nitro < 0)
		{
			nitro = 0;
		}
		if (speed < 512 + upgradeLevel * 40)
		{
			speed += accelRate;
		}
		if (playerAirborne)
		{
			return;
		}
		if (playerState != 0)
		{
			playerState = 0;
		}
	}

	/**
	 * Per-frame entry. While the level runs it handles the overlays, the intro, the finish and
	 * input, then draws; once it ends it shows game over or moves on to the next level or the
	 * menu.
	 */
	public static void paint(final Graphics graphics)
	{
		drawSky(graphics);
		if (!levelComplete && !restartRequested)
		{
			if (showingMenu)
			{
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(panelImage, 0, panelY, 0);
				drawSpeedometer(graphics, speed);
				drawHitBar(graphics);
				drawNitroBar(graphics);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuExitImage, (240 - menuExitImage.getWidth()) / 2, (320 - menuExitImage.getHeight()) / 2, 0);
				graphics.setColor(255, 255, 0);
				final int shift = menuSelection == 0 ? -5 : 5;
				// Choice 0 boxes x 85, choice 1 x 128.
				graphics.drawRect(120 + menuSelection * 33 - 30 + shift, 166, 30, 20);
				Text.drawLinesCentered(exitData, 120, (320 - menuExitImage.getHeight()) / 2 + Text.lineHeight / 2 - 3, graphics);
				// Any of the four direction bits flips between the two choices, retrying the click
				// sound until it plays.
				if ((GameCanvas.keys & 0xF) != 0)
				{
					while (!Sound.play(0)) {}
					GameCanvas.clearKeys();
					menuSelection = 1 - menuSelection;
				}
				// Bit 0x10 confirms and, on choice 0, sets restartRequested; bit 0x20 just closes
				// the menu.
				if ((GameCanvas.keys & 0x30) != 0)
				{
					while (!Sound.play(0)) {}
					if (menuSelection == 0 && (GameCanvas.keys & 0x20) == 0)
					{
						restartRequested = true;
					}
					GameCanvas.clearKeys();
					showingMenu = false;
				}
				return;
			}
			if (showingPause)
			{
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(panelImage, 0, panelY, 0);
				drawSpeedometer(graphics, speed);
				drawHitBar(graphics);
				drawNitroBar(graphics);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuExitImage, (240 - menuExitImage.getWidth()) / 2, (320 - menuExitImage.getHeight()) / 2, 0);
				Text.drawLinesCentered(pauseData, 120, (320 - menuExitImage.getHeight()) / 2 + Text.lineHeight / 2, graphics);
				// Bit 0x10 resumes.
				if ((GameCanvas.keys & 0x10) != 0)
				{
					showingPause = false;
				}
				return;
			}
			// Bit 0x20 opens the exit menu with choice 1 preselected.
			if ((GameCanvas.keys & 0x20) != 0)
			{
				showingMenu = true;
				menuSelection = 1;
				GameCanvas.clearKeys();
				return;
			}
			if (introPlaying)
			{
				runPhase(graphics);
				drawHud(graphics);
				return;
			}
			// Crossing x trackLength * 60 ends the race. placeRank counts AI cars ahead at that
			// moment, once: 0 is first place.
			if (distance > trackLength * 60)
			{
				if (placeRank < 0)
				{
					placeRank = 0;
					int car = 7;
					while (--car >= 0)
					{
						if (positionsX[car] > distance)
						{
							++placeRank;
						}
					}
				}
				// First to third earn 2000, 1000 and 500 and pick rows 0 to 2 of numberImage;
				// lower places show row 3 and earn nothing.
				int rankOffset = 3 * numberHeight;
				int bonus = 0;
				if (placeRank == 0)
				{
					bonus = 2000;
					rankOffset = 0;
				}
				if (placeRank == 1)
				{
					bonus = 1000;
					rankOffset = numberHeight;
				}
				if (placeRank == 2)
				{
					bonus = 500;
					rankOffset = numberHeight << 1;
				}
				graphics.setClip(0, 160, 240, trackTitleImage.getHeight() >> 1);
				Text.setFont(3);
				final int titleY = 160 - (trackTitleImage.getHeight() >> 1);
				final int rankX = 240 - Text.charWidth - trackTitleImage.getWidth() - numberWidth >> 1;
				final int rankEnd = Text.drawBuffer(new StringBuffer().append(placeRank + 1), rankX, 160, graphics);
				graphics.drawImage(numberImage, rankEnd, 160 - rankOffset, 0);
				graphics.drawImage(trackTitleImage, rankEnd + numberWidth + 4, titleY, 0);
				Text.setFont(0);
				final int bonusY = titleY + (trackTitleImage.getHeight() + Text.lineHeight);
				Text.drawTextCentered(bonusData, 120, bonusY, graphics);
				Text.drawBufferCentered(new StringBuffer().append(bonus), 120, bonusY + Text.lineHeight, graphics);
				// The player coasts to a stop at 8 per frame with collisions off; when speed falls
				// below 0 the bonus is paid once and the level ends.
				playerWaiting = true;
				speed -= 8;
				if (playerState != 6)
				{
					playerState = -1;
				}
				if (speed < 0 && !levelComplete)
				{
					speed = 0;
					score += bonus;
					totalScore += bonus;
					levelComplete = true;
					return;
				}
			}
			if (playerWaiting)
			{
				// Airborne: nitro drains and speed sinks toward 10; the 0x8 key adds speed only
				// below 100.
				if (playerAirborne)
				{
					nitro -= 15 + difficultyBonus;
					if (nitro < 0)
					{
						nitro = 0;
					}
					slowDown();
					if ((GameCanvas.keys & 0x8) != 0 && speed < 100 && speed < 512 + 40 * upgradeLevel)
					{
						speed += accelRate;
					}
					if ((GameCanvas.keys & 0x4) != 0)
					{
						speed -= 10;
						if (speed < 0)
						{
							speed = 0;
						}
					}
				}
				// Ramp, landing and lane-change states get their own handling while collisions are
				// off.
				switch (playerState)
				{
					case 2:
					{
						// Landing brakes for 7 frames, then turns collisions and the airborne flag
						// off.
						brake();
						if (landFrames > 0)
						{
							--landFrames;
							break;
						}
						playerAirborne = false;
						playerWaiting = false;
						break;
					}
					case 3:
					{
						steerUp();
						break;
					}
					case 4:
					{
						steerDown();
						break;
					}
					case 9:
					{
						// On a ramp only one key acts per frame, in the order accelerate, boost,
						// brake; with none, the car coasts and heat drains.
						if ((GameCanvas.keys & 0x8) != 0)
						{
							if (speed < 512 + 40 * upgradeLevel)
							{
								speed += accelRate;
							}
							break;
						}
						// A new boost needs the heat fully drained (nitro 0); once accelerating,
						// holding the key keeps it going.
						if ((GameCanvas.keys & 0x10) != 0 && !boostLocked)
						{
							if (nitro != 0 && !accelerating)
							{
								break;
							}
							boost();
							break;
						}
						if ((GameCanvas.keys & 0x4) != 0)
						{
							speed -= 10;
							if (speed < 0)
							{
								speed = 0;
							}
							break;
						}
						if (!accelerating)
						{
							if (speed > 512 + upgradeLevel * 40)
							{
								speed -= 10;
							}
							else
							{
								speed -= 1;
							}
							nitro -= 15 + difficultyBonus;
							if (nitro < 0)
							{
								nitro = 0;
							}
						}
						if (speed < 0)
						{
							speed = 0;
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
			else
			{
				// Ground driving: brake and accelerate can both act in one frame. With no
				// accelerate key and no boost running, speed falls 10 per frame above cruise (512
				// + 40 * upgradeLevel), 1 below it, and heat drains.
				if ((GameCanvas.keys & 0x4) != 0)
				{
					brake();
				}
				if ((GameCanvas.keys & 0x8) != 0)
				{
					accelerate();
				}
				else if (!playerAirborne)
				{
					if (!accelerating)
					{
						if (speed > 512 + upgradeLevel * 40)
						{
							speed -= 10;
						}
						else
						{
							speed -= 1;
						}
						nitro -= 15 + difficultyBonus;
						if (nitro < 0)
						{
							nitro = 0;
						}
					}
					if (speed < 0)
					{
						speed = 0;
					}
				}
				// Starting a boost needs nitro 0 and plays sound 4; releasing the key ends it and
				// trims speed above cruise by 10.
				if ((GameCanvas.keys & 0x10) != 0)
				{
					if (nitro == 0 || accelerating)
					{
						if (!accelerating)
						{
							Sound.play(4);
						}
						boost();
					}
				}
				else
				{
					accelerating = false;
					if (speed > 512 + upgradeLevel * 40)
					{
						speed -= 10;
					}
				}
				// Steering needs some speed; up wins over down.
				if ((GameCanvas.keys & 0x1) != 0 && speed > 0)
				{
					steerUp();
				}
				else if ((GameCanvas.keys & 0x2) != 0 && speed > 0)
				{
					steerDown();
				}
				if (GameCanvas.keys == 0)
				{
					cancelMove();
				}
			}
			// Collisions are tested after input for the player and every AI car, then the frame is
			// drawn.
			checkTrackEvents();
			int car = 7;
			while (--car >= 0)
			{
				checkCarEvents(car);
			}
			drawFinishLine(graphics);
			drawCars(graphics);
			drawHud(graphics);
			// After the countdown the final wide frame of the digit sheet stays up to 900 ms from
			// the last countdown tick.
			if (introStart > 0L)
			{
				if (System.currentTimeMillis() - introStart > 900)
				{
					introStart = 0L;
				}
				graphics.setClip((240 - digitPad) / 2, (320 - digitHeight) / 2, digitPad, digitHeight);
				graphics.drawImage(digitsImage, (240 - digitPad) / 2 - 12 * colWidth, (320 - digitHeight) / 2, 0);
			}
			return;
		}
		// Game over when all seven AI cars finished ahead (placeRank 7) or after 18 hits: the
		// image shows for gameOverDelay ms first.
		if (levelComplete && (placeRank == 7 || hitCount >= 18))
		{
			if (gameOverStart == 0L)
			{
				gameOverStart = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - gameOverStart < gameOverDelay)
			{
				graphics.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2, (320 - gameOverImage.getHeight()) / 2, 0);
				return;
			}
		}
		levelComplete = false;
		MainMenu.canContinue = true;
		// Another level loads unless the race was lost, a restart was asked for or level 9 was
		// just played. Otherwise the menu returns with progress reset; a restart also zeroes the
		// scores, while an ended game submits the score and turns continuing off.
		if (placeRank != 7 && hitCount < 18 && !restartRequested && level != 9)
		{
			track = Resources.loadTrack(++level);
			GameCanvas.startNextLevel();
		}
		else
		{
			GameCanvas.returnToMenu();
			level = 0;
			hitCount = 0;
			upgradeLevel = 0;
			difficultyBonus = 0;
			if (restartRequested)
			{
				score = 0;
				totalScore = 0;
			}
			else
			{
				MainMenu.canContinue = false;
				MainMenu.selectedRow = 1;
				MainMenu.submitScore();
			}
		}
		showTip = false;
		showingIntro = false;
		// Keeps only bit 0x2 of settings[0][1] before saving.
		final byte[][] settings = Resources.loadSettings();
		settings[0][1] &= 2;
		Resources.saveSettings(settings);
		System.gc();
		restartRequested = false;
		GameCanvas.clearKeys();
	}

	/**
	 * Sorts all eight cars by depth, draws each lane's obstacles followed by that lane's cars,
	 * shows the current tip, applies dirt and ramp checks and finally moves the camera.
	 */
	private static void drawCars(final Graphics graphics) {
		int i = 7;
		drawn[7] = true;
		while (i-- > 0)
		{
			// drawn marks a car as still unsorted; drawKeys holds the y of its ground line.
			drawn[i] = true;
			if (airborne[i])
			{
				drawKeys[i] = baseY[i];
			}
			else
			{
				drawKeys[i] = positionsY[i];
			}
		}
		// playerAirborne is set at ramp takeoff and cleared once the landing state ends, so an
		// airborne player sorts by targetY, the ground line under the jump. Airborne cars sort by
		// baseY for the same reason, since airborne is true from takeoff.
		if (playerAirborne)
		{
			drawKeys[7] = targetY;
		}
		else
		{
			drawKeys[7] = playerY;
		}
		drawKeys[8] = 0;
		// sort cars by screen depth, deepest first
		int j = 8;
		// Selection sort: each pass takes the largest remaining key, filling drawOrder from index
		// 7 down, so drawOrder runs from the top of the screen to the bottom. Index 8 with key 0
		// is the starting pick, and ties keep the higher index. After the sort every drawn flag is
		// false.
		while (--j >= 0)
		{
			drawOrder[j] = 8;
			int k = 8;
			while (--k >= 0) {
				if (drawn[k] && drawKeys[k] > drawKeys[drawOrder[j]]) {
					drawOrder[j] = k;
				}
			}
			drawn[drawOrder[j]] = false;
		}
		// Lanes go top to bottom and each car is drawn with its lane, after its obstacles, so
		// nearer lanes cover farther ones. drawn now marks cars already drawn.
		for (int lane = 0; lane < 4; ++lane) {
			drawLaneObstacles(graphics, lane);
			for (i = 0; i <= 7; ++i) {
				if (!drawn[drawOrder[i]] && lanes[drawOrder[i]] == lane) {
					if (drawOrder[i] == 7) {
						drawPlayer(graphics);
					}
					else {
						drawCar(graphics, drawOrder[i]);
					}
					drawn[drawOrder[i]] = true;
				}
			}
		}
		if (showTip) {
			int block;
			// The tip at block tipBlocks[tipIndex] is drawn while the player is within 4 blocks
			// of it.
			if ((block = distance / 60) >= tipBlocks[tipIndex] - 4 && block <= tipBlocks[tipIndex] + 4) {
				drawTip(graphics, tipBlocks[tipIndex]);
			}
			// A tip more than 4 blocks behind is passed; showTip ends after the last one.
			if (block > tipBlocks[tipIndex] + 4) {
				++tipIndex;
			}
			if (tipIndex >= tipBlocks.length) {
				showTip = false;
			}
		}
		// Dirt slows every car, AI cars try a ramp unless crashed, the player does the same, and
		// the camera moves last.
		i = 7;
		while (--i >= 0)
		{
			speeds[i] = drawSmokeAndClamp(graphics, positionsX[i], positionsY[i], speeds[i]);
			if (states[i] != 6)
			{
				tryAiJump(i);
			}
		}
		if (!playerWaiting)
		{
			speed = drawSmokeAndClamp(graphics, distance, playerY, speed);
		}
		if (6 != playerState)
		{
			tryPlayerJump();
		}
		updateDistance();
	}

	/**
	 * Dirt (code 8) under a vehicle: smoke shows in the block's first 35 px and speed drops by 30
	 * per frame, to no less than 50. Example: 200 becomes 170, 60 becomes 50. Past the last block
	 * or while playerAirborne, speed is returned as is.
	 */
	private static int drawSmokeAndClamp(final Graphics graphics, final int posX,
		final int posY, int speed) {
		if (posX / 60 >= trackLength)
		{
			return speed;
		}
		if (playerAirborne)
		{
			return speed;
		}
		if (8 == track[posX / 60][(posY - 138) / 33])
		{
			if (posX % 60 < 35)
			{
				graphics.setClip(posX - distance + cameraOffset, posY + 13 - particleHeight, particleWidth, particleHeight);
				graphics.drawImage(particleImage, posX - distance + cameraOffset - particleWidth * (animTick % 4), posY + 13 - particleHeight, 0);
			}
			speed -= 30;
			if (speed > 50)
			{
				return speed;
			}
			return 50;
		}
		else
		{
			return speed;
		}
	}

	/**
	 * Adds the player's speed to cameraPos and derives distance. cameraOffset, the player's screen
	 * x, follows speed: 60 px at cruise 512 + 40 * upgradeLevel, so speed 1024 with no upgrade
	 * aims at 120. It may rise by at most speed / 50 px and fall by at most 3 px per frame.
	 */
	private static void updateDistance()
	{
		cameraPos += speed;
		distance = cameraPos / 50;
		if (playerState == 6)
		{
			if (cameraOffset > 0)
			{
				--cameraOffset;
			}
			return;
		}
		final int previousOffset = cameraOffset;
		cameraOffset = speed * 60 / (512 + 40 * upgradeLevel);
		if (cameraOffset - previousOffset > speed / 50)
		{
			cameraOffset = previousOffset + speed / 50;
		}
		if (previousOffset - cameraOffset > 3)
		{
			cameraOffset = previousOffset - 3;
		}
	}

	/**
	 * Drops every array, image and text loaded for the scene so memory can be reclaimed; resetGame
	 * must run again before paint.
	 */
	public static void releaseResources() {
		drawOrder = null;
		drawKeys = null;
		drawn = null;
		speeds = null;
		positionsX = null;
		positions = null;
		positionsY = null;
		lanes = null;
		states = null;
		waiting = null;
		cooldownFrames = null;
		baseY = null;
		carJumpStartX = null;
		jumpOriginX = null;
		verticalSpeeds = null;
		jumpHills = null;
		stallFrames = null;
		animState = null;
		animFrames = null;
		stallStart = null;
		stalled = null;
		airborne = null;
		boosting = null;
		boostTimers = null;
		cooldowns = null;
		finishPositions = null;
		laneOrder = null;
		currentY = null;
		for (int i = 7; --i >= 0;) carFrames[i] = null;
		carFrames[7] = null;
		carFrames = null;
		for (int i = 7; --i >= 0;) carHeads[i] = null;
		carHeads[7] = null;
		carFrames = null;
		carHeads = null;
		scoreData = null;
		tipsData = null;
		for (int i = 11; --i >= 0;) tipsText[i] = null;
		exitData = null;
		bonusData = null;
		pauseData = null;
		particleImage = null;
		pointerImage = null;
		tipImage = null;
		numberImage = null;
		trackImage = null;
		trackTitleImage = null;
		menuExitImage = null;
		gameOverImage = null;
		rollbackImage = null;
		hillSmallImage = null;
		hillMidImage = null;
		hillBigImage = null;
		dirtImage = null;
		junkImage = null;
		digitsImage = null;
		panelImage = null;
		heatImage = null;
		redImage = null;
		finishImage = null;
		hillImage = null;
		System.gc();
		GameCanvas.sceneLoaded = false;
	}

	/**
	 * Hill image of the current ramp, chosen by selectHillImage.
	 */
	public static Image hillImage;

	/**
	 * Lets up and down shift a jump; set at ramp entry, cleared at touchdown.
	 */
	public static boolean controlsEnabled = true;

	public static byte[] scoreData;

	public static byte[] tipsData;

	/**
	 * Lines of each of 11 tips, indexed by tipIndex.
	 */
	public static final byte[][][] tipsText = new byte[11][][];

	public static byte[][] exitData;

	public static byte[] bonusData;

	public static byte[][] pauseData;

	/**
	 * Screen position of the red warning image that blinks with a hot nitro bar.
	 */
	public static int markerX = 175;

	public static int markerY = 297;

	/**
	 * Start delay frames per car from the starting grid.
	 */
	public static int[] cooldowns;

	/**
	 * Track block of each tip; zero entries are intro tips shown on a timer, and the last entry
	 * lies beyond any track.
	 */
	public static final int[] tipBlocks = { 0, 0, 0, 0, 0, 4, 13, 24, 35, 50, 62, 1000000 };

	public static int tipIndex = 0;

	public static boolean showingMenu = false;

	public static boolean showingPause = false;

	public static boolean levelComplete;

	public static boolean showTip = false;

	public static boolean showingIntro = false;

	/**
	 * Shared 48-bit random state, seeded from the clock.
	 */
	public static long randomSeed = System.currentTimeMillis();

	public static int frameCount;

	public static int slideX;

	public static int menuSelection;

	public static int pointerVelocity = 0;

	public static int pointerY = 0;

	public static int pointerTargetY = 0;

	/**
	 * Both scores start at 10000 until resetGame(true) zeroes them.
	 */
	public static int totalScore = 10000;

	public static int score = 10000;

	/**
	 * Hits taken; 18 end the game.
	 */
	public static int hitCount = 0;

	public static int level = 0;

	public static int upgradeLevel = 0;

	public static int difficultyBonus = 0;

	/**
	 * Grid permutation of car indices 0 to 7; laneOrder[j] and laneOrder[j + 4] start in lane j.
	 */
	public static int[] laneOrder;

	/**
	 * Player's screen x; track objects are drawn at x - distance + cameraOffset.
	 */
	public static int cameraOffset = 0;

	/**
	 * Player's track x in fixed point (1/50 px).
	 */
	public static int cameraPos = 0;

	/**
	 * Player's track x in px.
	 */
	public static int distance = 0;

	public static long gameOverDelay = 2000L;

	public static long gameOverStart = 0L;

	public static boolean restartRequested = false;

	public static int colWidth;

	public static int digitHeight;

	public static int digitPad;

	/**
	 * Indexed by hill kind 1 to 3: climb before takeoff in px, slope in px per 100 px, and launch
	 * power as a percent of speed.
	 */
	public static final int[] jumpThresholds = { 0, 25, 34, 55 };

	public static final int[] jumpSlopes = { 0, 38, 60, 72 };

	public static final int[] jumpPower = { 0, 55, 68, 82 };

	public static int accelRate = 6;

	/**
	 * AI cars ahead at the finish, -1 until computed.
	 */
	public static int placeRank = 0;

	/**
	 * Free-flight frames not yet banked into score.
	 */
	public static int comboCount = 0;

	/**
	 * Raised by 1 for each chained hill, reset to 1 at ramp entry.
	 */
	public static int comboMultiplier = 1;

	public static Image trackImage;

	public static Image gameOverImage;

	public static int trackWidth;

	public static Image[] carHeads;

	public static Image trackTitleImage;

	public static Image numberImage;

	public static int numberWidth;

	public static int numberHeight;

	public static Image menuExitImage;

	public static Image particleImage;

	public static int particleWidth;

	public static int particleHeight;

	public static Image tipImage;

	public static Image pointerImage;

	public static int tipWidth;

	public static int tipHalfHeight;

	/**
	 * Set at ramp takeoff, cleared when the landing ends.
	 */
	public static boolean playerAirborne;

	public static boolean[] airborne;

	public static boolean accelerating = false;

	public static boolean boostLocked = false;

	public static boolean[] boosting;

	/**
	 * Heat from boosting, from 0 to 1000 + 150 * difficultyBonus.
	 */
	public static int nitro;

	public static int[] boostTimers;

	public static int[] drawOrder;

	public static int[] drawKeys;

	public static boolean[] drawn;

	public static int frameTicks = 0;

	public static int[] animFrames;

	/**
	 * Player crash phase: 0 runs the animation and the stop, 1 blinks.
	 */
	public static int explodeState;

	public static int[] animState;

	public static long tipStartTime = 0L;

	public static long blinkStart = 0L;

	public static long introStart = 0L;

	public static long crashStart = 0L;

	public static long[] stallStart;

	public static boolean blinkOn = false;

	public static boolean[] stalled;

	public static int verticalVelocity = 0;

	public static int[] stallFrames;

	public static int introFrame = 0;

	public static int introSubFrame = 0;

	/**
	 * Player's speed in 1/50 px per frame.
	 */
	public static int speed = 100;

	public static int[] speeds;

	public static int[] positionsX;

	/**
	 * AI track x in 1/50 px; positionsX holds positions / 50.
	 */
	public static int[] positions;

	public static int[] positionsY;

	public static int[] lanes;

	/**
	 * AI state codes, read like playerState.
	 */
	public static int[] states;

	/**
	 * True turns collisions off for that car.
	 */
	public static boolean[] waiting;

	public static int[] baseY;

	public static int[] carJumpStartX;

	public static int[] jumpOriginX;

	public static int[] verticalSpeeds;

	public static int[] jumpHills;

	public static int[] currentY;

	public static int[] cooldownFrames;

	public static Image[] carFrames;

	/**
	 * Cells by [block][lane]: 1 to 3 hills, 4 to 6 read as hill kinds 1 to 3 in flight, 8 dirt, 10
	 * junk, 0 empty.
	 */
	public static byte[][] track;

	public static Image dirtImage = null;

	public static Image junkImage = null;

	public static Image hillSmallImage = null;

	public static Image hillMidImage = null;

	public static Image hillBigImage = null;

	public static Image digitsImage = null;

	public static Image rollbackImage = null;

	public static Image panelImage = null;

	public static int panelY;

	public static Image heatImage = null;

	public static Image redImage = null;

	public static Image finishImage = null;

	public static int animTick = 0;

	/**
	 * Lane centre y where an AI car ends a lane change.
	 */
	public static final int[] laneY = { 154, 187, 220, 253 };

	/**
	 * -1 finished, 0 driving, 1 boosting, 2 braking or landing, 3 moving up, 4 moving down, 5
	 * flying, 6 crashed, 9 on a ramp.
	 */
	public static int playerState = 0;

	public static int playerY;

	/**
	 * True turns the player's car collisions off.
	 */
	public static boolean playerWaiting = false;

	/**
	 * True for 2 s after a crash stop; the player then ignores cars and blinks.
	 */
	public static boolean recovering = false;

	public static int landFrames;

	/**
	 * Ground line under the current ramp or jump.
	 */
	public static int targetY;

	/**
	 * Anchor x of the slope and ceiling lines.
	 */
	public static int jumpStartX;

	/**
	 * x where the player entered the current ramp, giving the run-up length at takeoff.
	 */
	public static int jumpStart;

	public static int currentPlayerY;

	public static int jumpHill;

	public static int trackLength;

	public static boolean introPlaying;

	public static int phase;

	/**
	 * Roll-in marks each car reaches in intro phase 0, in fixed point.
	 */
	public static int[] finishPositions;

	public static final int[] sinTable;

	public static final int[] cosTable;

	/**
	 * Both tables hold 61 entries scaled by 1000, read by drawSpeedometer at angle / 3.
	 */
	static
	{
		sinTable = new int[] { 0, 52, 104, 156, 207, 258, 309, 358, 406, 453, 499, 544, 587, 629, 669, 707, 743, 777, 809, 838,
			866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998, 994, 987, 978, 965, 951, 933, 913, 891,
			866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 52 };
		cosTable = new int[] { -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -848, -809, -777, -743, -707, -669,
			-629, -587, -544, -499, -453, -406, -358, -309, -258, -207, -156, -104, -52, 2, 52, 104, 156, 207, 258,
			309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978,
			987, 994, 998, 1000, 1000 };
	}
}
