import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host, then runs each test holding the frame
 * lock, so the MIDlet's own thread waits and the test drives the frames itself.
 */
public class Phone
{
	static Graphics g;
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Rule
	public TestRule lock = new TestRule() {
		public Statement apply(final Statement base, Description d) {
			return new Statement() {
				public void evaluate() throws Throwable {
					synchronized(Screen.class) {
						base.evaluate();
					}
				}
			};
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		if(MidletContext.midlet == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "MidletContext"});
			while(MidletContext.midlet == null) {
				Thread.sleep(10);
			}
			g = Image.createImage(240, 320).getGraphics();
		}
	}

	// One frame as the MIDlet's loop runs it: logic, then paint.
	static void frames(int n) {
		for(int i = 0; i < n; i++) {
			MidletContext.step();
			MidletContext.screen.paint(g);
		}
	}

	static void key(int code) {
		MidletContext.screen.keyPressed(code);
		frames(1);
	}

	static void open(int screen) {
		MidletContext.nextScreen = screen;
		MidletContext.flags |= 2;
		frames(1);
	}

	// Enters the game with this record: flags, level.
	static void enterGame(int flags, int level) {
		if(MidletContext.screenId == 11) {
			Game.exitLevel();
		}
		Game.resetSave();
		Game.saveData[0] = (byte)flags;
		Game.saveData[1] = (byte)level;
		Game.saveAll();
		open(11);
	}

	static boolean running(int type) {
		return MidletContext.screenId == 11 && Game.loadState == 1 && (Game.gameFlags & 8) == 0 && Game.type == type;
	}

	// One step of a player who presses FIRE through dialogs and the screens that wait for a key,
	// and reaches the goal in types 0 and 1; type 2 needs the test's own end.
	static void play() {
		if(MidletContext.screenId == 11 && Game.loadState == 1 && (Game.gameFlags & 8) == 0) {
			if((Game.gameFlags & 4) != 0 ? Screen.dialogState == 34 : Game.type == 3 || Game.type == 7 || Game.type == 8 || Game.type == 10) {
				key(FIRE);
				return;
			}
			if(Game.type <= 1) {
				reachGoal(0);
			}
		}
		frames(1);
	}

	static void playUntil(int type) {
		for(int n = 0; n < 20000; n++) {
			if(running(type)) {
				return;
			}
			play();
		}
		throw new AssertionError("type " + type + " not reached, at " + Game.type);
	}

	static int unitOfKind(int kind) {
		for(int id = 0; id < Game.units.length; id++) {
			if((Game.units[id] >> 4 & 31) == kind) {
				return id;
			}
		}
		return -1;
	}

	static void reachGoal(int layer) {
		unit(layer).touchObject(unitOfKind(8));
	}

	static UnitLayer unit(int layer) {
		return (UnitLayer)Game.layers[layer];
	}
}
