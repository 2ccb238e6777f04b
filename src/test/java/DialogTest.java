/*
 * Posts event dialogs on the form screen reached in @Before, presses keys, then checks dialog
 * state, portrait placement, stat changes and the result code each choice leaves.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class DialogTest extends Phone
{
	// The form screen (type 7) waits for a key and raises no event of its own.
	@Before
	public void toFormScreen() {
		enterGame(7, 1);
		playUntil(7);
	}

	@Test
	public void pagesTurnWithFireAndThePortraitMovesWhenTheSpeakerChanges() {
		// One frame after event 120 the dialog waits in state 34, with speaker 2's portrait at x
		// 0.
		Game.postEvent(120);
		frames(1);
		assertEquals(34, Screen.dialogState);
		assertEquals(2, Screen.portrait);
		assertNotNull(Game.portraits[2]);
		assertNotNull(Game.portraits[0]);
		assertEquals(0, Game.portraitX);
		key(FIRE);
		assertEquals(0, Screen.portrait);
		// Speaker 0's portrait sits at the right edge: its x is the view width minus the width of
		// its first frame.
		assertEquals(Screen.viewWidth - Game.portraits[0].frames[0].getWidth(), Game.portraitX);
		key(53);
		assertEquals(2, Screen.portrait);
		assertEquals(0, Game.portraitX);
		key(FIRE);
		frames(1);
		assertEquals(0, Game.gameFlags & 4);
		assertEquals(7, Game.type);
	}

	@Test
	public void choiceAppliesItsEffectOnceAndAcceptingSkipsTheNextEvent() {
		Game.stats[8] = 10;
		Game.stats[9] = 10;
		Game.saveData[2] = 0;
		Game.postEvent(125);
		frames(1);
		// DOWN then UP leaves the first option selected before FIRE accepts it.
		key(DOWN);
		key(UP);
		key(FIRE);
		frames(5);
		assertEquals(0, Game.gameFlags & 4);
		assertEquals(12, Game.stats[8]);
		assertEquals(9, Game.stats[9]);
		assertEquals(3, Screen.eventResult);
	}

	@Test
	public void declinedChoiceUsesTheDeclinedBytes() {
		Game.stats[8] = 10;
		Game.stats[9] = 20;
		Game.postEvent(125);
		frames(1);
		key(DOWN);
		key(FIRE);
		frames(2);
		assertEquals(10, Game.stats[8]);
		assertEquals(20, Game.stats[9]);
		assertEquals(4, Screen.eventResult);
	}
}
