import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It owns the frame loop and switches screens: 0-10 are the panels
 * of panelData, 11 is the game.
 */
public class MidletContext extends MIDlet implements Runnable
{
	public static MidletContext midlet;
	public static Screen screen;
	public static int flags;		// 2 switch screen, 64 painted, 256 quit, 16384 credits return to the menu, 65536 shown again
	public static int screenId;
	public static int nextScreen;

	protected void startApp() {
		if(midlet != null) {
			return;
		}
		midlet = this;
		screen = new Screen();
		screen.setFullScreenMode(true);
		Screen.screenWidth = screen.getWidth();
		Screen.screenHeight = screen.getHeight();
		Display.getDisplay(this).setCurrent(screen);
		Game.initGame();
		Game.initSave();
		// The header holds the sound setting, so it shows as saved from the first screen on.
		Game.readSave();
		nextScreen = 0;
		flags |= 2;
		new Thread(this).start();
	}

	protected void pauseApp() {
		Game.resetTrack();
	}

	protected void destroyApp(boolean unconditional) {
		Game.resetTrack();
	}

	public void run() {
		while(midlet == this) {
			long start = System.currentTimeMillis();
			boolean quit;
			// Logic and paint take the same lock, so a frame never paints half updated state.
			synchronized(Screen.class) {
				quit = step();
			}
			if(quit) {
				Game.resetTrack();
				Game.freeSave();
				Game.freeGame();
				midlet = null;
				notifyDestroyed();
				return;
			}
			screen.repaint();
			screen.serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch(InterruptedException e) {
			}
		}
	}

	// One frame of logic; true when the MIDlet should quit.
	public static boolean step() {
		if((flags & 2) != 0) {
			flags &= -11;
			screenId = nextScreen;
			Screen.setView(0, 0, Screen.screenWidth, Screen.screenHeight);
			Screen.resetInput();
			if(screenId == 11) {
				Game.enterLevel();
			} else {
				Game.initPanel();
			}
		}
		if(screenId == 11) {
			Game.dispatchEvent();
		} else if(Game.updatePanel() || (flags & 256) != 0) {
			return true;
		}
		if(Game.advanceTrack()) {
			Screen.resumeTrack = Game.pendingTrack;
		}
		Screen.tick++;
		return false;
	}
}
