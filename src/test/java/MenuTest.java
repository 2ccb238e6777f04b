/*
 * Steps the menu screens, either from splash 0 or directly through open(), and checks where keys
 * and frames lead; text reads string n from the shared text tables.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class MenuTest extends Phone
{
	// Splash 0 and 1 each leave after 32 frames or on a key, then the music question.
	@Test
	public void startRunsSplashesThenMusicQuestionThenTitle() {
		open(0);
		frames(33);
		assertEquals(1, MidletContext.screenId);
		key(FIRE);
		frames(1);
		assertEquals(9, MidletContext.screenId);
		key(FIRE);
		frames(1);
		assertEquals(2, MidletContext.screenId);
		// The button slides down to its place, 8 pixels a frame.
		frames(20);
		assertEquals(Game.panel[20], Game.panel[10]);
	}

	@Test
	public void titleShowsVersionForAWhileAndSoftKeyGoesToQuit() {
		open(2);
		// Key 35 sets a panel flag and shows the version as string 10; 48 frames later the flag is
		// clear.
		key(35);
		assertTrue((Game.panel[3] & 2097152) != 0);
		assertEquals("1.0.0", text(10).substring(0, 5));
		frames(48);
		assertEquals(0, Game.panel[3] & 2097152);
		key(SOFT_LEFT);
		frames(1);
		assertEquals(7, MidletContext.screenId);
	}

	@Test
	public void mainMenuMovesWrapsOpensRowsAndGoesBack() {
		open(3);
		// UP lands on row 4, and two DOWNs then land on row 1, so DOWN from row 4 wraps to row 0.
		key(UP);
		assertEquals(4, Game.panel[19]);
		key(DOWN);
		key(DOWN);
		assertEquals(1, Game.panel[19]);
		// The unselected first row slides out by 4 a frame up to 16.
		frames(5);
		assertEquals(16, Game.menuItems[0] >> 24 & 255);
		key(FIRE);
		frames(1);
		assertEquals(4, MidletContext.screenId);
		open(3);
		key(42);
		frames(1);
		assertEquals(7, MidletContext.screenId);
	}

	@Test
	public void marqueeCyclesItsTwoTexts() {
		open(3);
		int first = Game.panel[29];
		// Waits at most 400 frames for slot 29 to change, then expects the other of its two
		// values.
		for(int n = 0; n < 400 && Game.panel[29] == first; n++) {
			frames(1);
		}
		assertEquals(1 - first, Game.panel[29]);
		assertEquals(11, Game.panel[30] & 65535);
	}

	@Test
	public void helpScrollsWithinItsLinesAndReturns() {
		open(4);
		assertTrue((Game.panel[3] & 32768) != 0);
		key(UP);
		// UP at the top stays at 0, and 40 DOWNs stop at the limit held in slot 14.
		assertEquals(0, Game.panel[16]);
		for(int n = 0; n < 40; n++) {
			key(DOWN);
		}
		assertEquals(Game.panel[14], Game.panel[16]);
		key(SOFT_LEFT);
		frames(1);
		assertEquals(3, MidletContext.screenId);
	}

	@Test
	public void creditsRollWithVersionAndReturnToMenu() {
		open(6);
		assertEquals("1.0.0", text(0).substring(0, 5));
		int lines = Game.panel[14];
		// Allows line height plus one frames for each line, plus 400 more, for the roll to finish.
		frames(lines * (Screen.lineHeight(0) + 1) + 400);
		assertEquals(3, MidletContext.screenId);
		open(6);
		key(SOFT_LEFT);
		frames(1);
		assertEquals(3, MidletContext.screenId);
	}

	@Test
	public void quitNoReturnsToMenu() {
		open(7);
		key(DOWN);
		key(FIRE);
		frames(1);
		assertEquals(3, MidletContext.screenId);
	}

	static String text(int n) {
		// Each string ends where string n + 1 begins.
		return new String(Screen.textChars, Screen.textData[n], Screen.textData[n + 1] - Screen.textData[n]);
	}
}
