/*
 * Follows the story between race types: intro scenes and title cards after a new game, won and
 * lost rounds through their scenes and standings, the ending, continuing a save, and how
 * computeStandings picks a play-off rival on ties. Tests set a record with enterGame or saveData
 * and reach each type with playUntil. They then check the dialog event, level, save bytes or rank
 * grid.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StoryTest extends Phone
{
	@Test
	public void newGameRunsBothIntroScenesThenTheFirstTitleCard() {
		Game.saveData[0] = 0;
		Game.saveAll();
		open(3);
		key(FIRE);
		// Three frames after Play on a fresh record, screen 11 runs type 11, and seven more frames
		// open event 120.
		frames(3);
		assertEquals(11, MidletContext.screenId);
		assertEquals(11, Game.type);
		frames(7);
		assertEquals(120, Screen.dialogEvent);
		assertNotNull(Game.hintImage);
		playUntil(12);
		frames(2);
		assertEquals(121, Screen.dialogEvent);
		playUntil(3);
		assertEquals(0, Game.level);
		assertTrue((Game.saveData[0] & 2) != 0);
	}

	@Test
	public void titleCardMovesOnAfter64FramesToTheScenesBeforeTheRace() {
		enterGame(3, 2);
		playUntil(3);
		// The card leaves between frames 64 and 65: bit 8 is still clear after 63 frames and set
		// two frames later.
		frames(63);
		assertEquals(0, Game.gameFlags & 8);
		frames(2);
		assertTrue((Game.gameFlags & 8) != 0);
		playUntil(4);
		frames(2);
		assertEquals(124, Screen.dialogEvent);
		playUntil(15);
		playUntil(7);
		assertNotNull(Game.icons[0]);
		playUntil(14);
		frames(2);
		assertEquals(127, Screen.dialogEvent);
		// Level 2 goes from scene 14 straight to the race of type 1.
		playUntil(1);
	}

	@Test
	public void wonRoundGoesThroughWinSceneStandingsAndStatsToTheNextLevel() {
		enterGame(7, 4);
		playUntil(2);
		reachGoal(0);
		playUntil(5);
		frames(2);
		assertEquals(144, Screen.dialogEvent);
		playUntil(10);
		assertEquals(1, Game.rankGrid[0]);
		playUntil(8);
		int speed = Game.stats[8];
		// The 100 frames let the stats screen finish adding to stat 8.
		for(int n = 0; n < 100; n++) {
			frames(1);
		}
		// A favoured win: the expected result gives +1 to both.
		assertEquals(speed + 1, Game.stats[8]);
		playUntil(3);
		assertEquals(5, Game.level);
	}

	@Test
	public void lostRoundShowsTheLossSceneAndMarksTheRival() {
		enterGame(7, 5);
		playUntil(2);
		reachGoal(1);
		assertTrue((Game.gameFlags & 4194304) != 0);
		playUntil(6);
		frames(2);
		// The loss scene may open either of two events, so both are accepted.
		assertTrue(Screen.dialogEvent == 102 || Screen.dialogEvent == 103);
		playUntil(10);
		assertEquals(1, Game.rankGrid[1 + 2 * 6]);
		assertEquals(0, Game.rankGrid[1]);
	}

	@Test
	public void endingPicksItsEventByRankThenRollsTheCredits() {
		enterGame(7, 9);
		// The value 31 sets the low five bits of saveData[7], and with them the ending opens event
		// 114.
		Game.saveData[7] = 31;
		playUntil(2);
		reachGoal(0);
		playUntil(9);
		frames(2);
		assertEquals(114, Screen.dialogEvent);
		for(int n = 0; n < 2000 && MidletContext.screenId == 11; n++) {
			if(Screen.dialogState == 34 && (Game.gameFlags & 4) != 0) {
				key(FIRE);
			}
			frames(1);
		}
		assertEquals(6, MidletContext.screenId);
	}

	@Test
	public void continueResumesTheSavedLevelAtItsTitleCard() {
		Game.resetSave();
		Game.saveData[0] = 7;
		Game.saveData[1] = 6;
		Game.saveAll();
		open(3);
		key(FIRE);
		frames(1);
		assertEquals(5, MidletContext.screenId);
		key(FIRE);
		frames(3);
		assertEquals(11, MidletContext.screenId);
		playUntil(3);
		assertEquals(6, Game.level);
	}

	// Ties: the player sharing rank 2 with three rows, or rank 3 with one, picks the play-off rival.
	@Test
	public void tiesAtRankTwoAndThreePickThePlayOffRival() {
		enterGame(7, 9);
		playUntil(7);
		Game.saveData[7] = 2;
		// With saveData[7] at 2 the player ranks 2, the tie bit of gameFlags is set and
		// saveData[8] holds rival 2.
		assertEquals(2, Game.computeStandings(Game.buffer, 6));
		assertTrue((Game.gameFlags & 67108864) != 0);
		assertEquals(2, Game.saveData[8]);
		byte[] rivals = {1, 1, 1, 1, 2, 2};
		for(int n = 0; n < 36; n++) {
			Game.rankGrid[n] = 0;
		}
		for(int n = 0; n < 6; n++) {
			// Byte 6 of each 12-byte row from 4 to 9 gets 1 for rows 4 to 7 and 2 for rows 8 and
			// 9.
			Game.levelData[(4 + n) * 12 + 6] = rivals[n];
		}
		Game.saveData[7] = 0;
		assertEquals(3, Game.computeStandings(Game.buffer, 6));
		assertTrue((Game.gameFlags & 67108864) != 0);
		assertEquals(2, Game.saveData[8]);
		// A clear first place is no tie.
		Game.saveData[7] = 63;
		assertEquals(1, Game.computeStandings(Game.buffer, 6));
		assertEquals(0, Game.gameFlags & 67108864);
		Game.loadAssets();
	}
}
