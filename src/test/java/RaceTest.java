import static org.junit.Assert.*;
import org.junit.Test;

public class RaceTest extends Phone
{
	static void untilSignal() {
		for(int n = 0; n < 500 && (Game.gameFlags & 131072) == 0; n++) {
			frames(1);
		}
		assertTrue((Game.gameFlags & 131072) != 0);
	}

	@Test
	public void fireWhileTheSignalShowsGivesThePlayerTheStart() {
		enterGame(7, 1);
		playUntil(0);
		frames(16);
		assertEquals(0, Game.gameFlags & 131072);
		untilSignal();
		// The signal's frames last their durations: ten frames on it still shows.
		frames(10);
		assertTrue((Game.gameFlags & 131072) != 0);
		key(FIRE);
		for(int n = 0; n < 200 && unit(0).mode == 0; n++) {
			frames(1);
		}
		assertEquals(3, unit(0).mode);
		assertEquals(8, unit(1).mode);
		assertTrue(unit(0).delay > 0);
		frames(9);
		assertEquals(3, unit(1).mode);
	}

	@Test
	public void withoutFireTheRivalStartsFirstAndReachingTheGoalFadesToType1() {
		enterGame(7, 1);
		playUntil(0);
		for(int n = 0; n < 200 && unit(1).mode == 0; n++) {
			frames(1);
		}
		assertEquals(3, unit(1).mode);
		assertEquals(8, unit(0).mode);
		reachGoal(0);
		playUntil(1);
	}

	@Test
	public void steeringTurnsAndChangesSpeedAndTheRivalHeadsForTheGoal() {
		enterGame(7, 1);
		playUntil(2);
		frames(1);
		int direction = unit(0).direction;
		key(LEFT);
		assertEquals(direction - unit(0).turnStep & 255, unit(0).direction);
		key(UP);
		key(UP);
		assertEquals(128, unit(0).speed);
		key(DOWN);
		assertEquals(64, unit(0).speed);
		int y = unit(1).posY;
		frames(30);
		assertTrue(unit(1).posY < y);
		// The rival stays south of the view's centre while the camera leads the player north.
		assertTrue(Game.compassAngle > 0 && Game.compassAngle < 128);
	}

	// Each map's objects animate from slots that its race type loads.
	@Test
	public void everyObjectOfTheThreeMapsAnimatesAndDraws() {
		enterGame(7, 1);
		for(int type = 0; type <= 2; type++) {
			playUntil(type);
			for(int id = 0; id < Game.units.length; id++) {
				Game.units[id] |= 10;
			}
			frames(40);
		}
	}

	@Test
	public void poleCostsHealthStopsShakesFlashesAndRests() {
		enterGame(7, 1);
		playUntil(2);
		UnitLayer player = unit(0);
		player.speed = 200;
		int health = player.health;
		int pole = unitOfKind(6);
		player.touchObject(pole);
		assertEquals(health - 1, player.health);
		assertEquals(0, player.speed);
		assertEquals(0, Game.units[pole] & 1);
		assertEquals(11, Game.cursor >> 16 & 255);
		assertTrue(Game.shakeTimer > 0 && (Game.gameFlags & 8388608) != 0);
		assertEquals(1, Game.spriteCount);
		assertEquals(pole, Game.lastTarget);
		frames(70);
		assertEquals(1, Game.units[pole] & 1);
	}

	@Test
	public void rampJumpsOverPolesForSixteenFrames() {
		enterGame(7, 1);
		playUntil(2);
		UnitLayer player = unit(0);
		player.touchObject(unitOfKind(4));
		assertEquals(1, player.overlay);
		int health = player.health;
		player.touchObject(unitOfKind(6));
		assertEquals(health, player.health);
		frames(16);
		assertEquals(0, player.overlay);
	}

	@Test
	public void healthAtZeroLosesAndTheRivalReachingTheGoalLosesToo() {
		enterGame(7, 1);
		playUntil(2);
		unit(0).health = 1;
		unit(0).touchObject(unitOfKind(6));
		assertEquals(5, unit(0).mode);
		assertTrue((Game.gameFlags & 4194304) != 0);
		enterGame(7, 1);
		playUntil(1);
		// In type 1 the rival only stops at the goal.
		reachGoal(1);
		assertEquals(5, unit(1).mode);
		assertEquals(0, Game.gameFlags & 8);
	}

	@Test
	public void idlePlayerGivesUpExceptOnLevel7() {
		enterGame(7, 1);
		playUntil(2);
		frames(360);
		assertTrue((Game.gameFlags & 4194304) != 0);
		enterGame(7, 7);
		playUntil(2);
		frames(360);
		assertEquals(0, Game.gameFlags & 4194304);
	}

	// The idle frames of a lost round do not end the next round's first race before its start.
	@Test
	public void afterAnIdleLossTheNextRoundCountsIdleFramesAfresh() {
		enterGame(7, 4);
		playUntil(2);
		frames(360);
		assertTrue((Game.gameFlags & 4194304) != 0);
		playUntil(0);
		assertEquals(5, Game.level);
		untilSignal();
		assertEquals(0, Game.gameFlags & 4194304);
	}

	// Player and rival reach the goal in one frame, the player first: only the win counts.
	@Test
	public void aDeadHeatAtTheGoalCountsOnlyTheFirstTouch() {
		enterGame(7, 1);
		playUntil(2);
		int level = Game.saveData[1];
		reachGoal(0);
		reachGoal(1);
		assertTrue((Game.gameFlags & 2097152) != 0);
		assertEquals(0, Game.gameFlags & 4194304);
		assertEquals(level + 1, Game.saveData[1]);
	}

	@Test
	public void gameMenuOpensOverTheRaceTogglesOptionsAndCloses() {
		enterGame(7, 1);
		playUntil(2);
		key(35);
		assertTrue((Game.gameFlags & 2) != 0);
		int x = unit(0).posX;
		key(DOWN);
		key(FIRE);
		assertEquals(1, Game.menuItems[1]);
		key(DOWN);
		int sound = Game.sound;
		key(FIRE);
		assertEquals(sound ^ 1, Game.sound);
		key(SOFT_LEFT);
		assertEquals(0, Game.menuItems[1]);
		key(35);
		assertEquals(0, Game.gameFlags & 2);
		Game.sound = sound;
		// Soft key in the race leaves for the title.
		key(SOFT_LEFT);
		frames(40);
		assertEquals(2, MidletContext.screenId);
	}

	// New game to the credits: round 2 won and the others lost ties rank 2 at level 9; the play-off is won.
	@Test
	public void wholeGameWithATieAndThePlayOff() {
		Game.saveData[0] = 0;
		Game.saveAll();
		open(3);
		key(FIRE);
		frames(1);
		boolean playOff = false;
		for(int n = 0; n < 100000 && MidletContext.screenId != 6; n++) {
			if(running(2)) {
				playOff |= Game.level == 10;
				reachGoal(Game.level == 5 || Game.level < 4 || Game.level == 10 ? 0 : 1);
			}
			play();
		}
		assertTrue(playOff);
		assertEquals(6, MidletContext.screenId);
	}
}
