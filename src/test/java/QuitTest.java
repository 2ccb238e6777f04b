import static org.junit.Assert.*;
import org.junit.Test;

public class QuitTest extends Phone
{
	@Test
	public void quitYesEndsTheMidlet() throws Exception {
		open(7);
		// The MIDlet's own thread takes the key and the quit path once the test lets go of the lock.
		MidletContext.screen.keyPressed(FIRE);
		for(int n = 0; n < 100 && MidletContext.midlet != null; n++) {
			Screen.class.wait(50);
		}
		assertNull(MidletContext.midlet);
		assertNull(Game.saveData);
	}
}
