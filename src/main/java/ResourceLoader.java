import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Pictures, the save record and its bit stream, music pages and sounds, and trigonometry in 256
 * steps a turn (64 points down, +y).
 */
public class ResourceLoader
{
	public static boolean keepTrack;
	public static int bitPosition;
	private static byte[] bits;
	private static Player track;
	private static boolean musicOff;

	public static ImageBank load(int id, int options) {
		ImageBank bank = new ImageBank();
		bank.frames = new Image[1];
		try {
			bank.frames[0] = Image.createImage("/" + id + ".png");
		} catch(Exception e) {
			throw new RuntimeException("image " + id + ": " + e);
		}
		return bank;
	}

	public static void release(ImageBank bank) {
		if(bank != null) {
			bank.frames = null;
		}
	}

	// A copy of frame 0 with each palette colour (even entries) replaced by the next entry.
	public static ImageBank recolor(ImageBank bank, int[] palette, int options) {
		Image image = bank.frames[0];
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for(int n = 0; n < pixels.length; n++) {
			for(int p = 0; p < palette.length; p += 2) {
				if((pixels[n] & 16777215) == palette[p]) {
					pixels[n] = pixels[n] & 0xff000000 | palette[p + 1];
					break;
				}
			}
		}
		ImageBank copy = new ImageBank();
		copy.frames = new Image[1];
		copy.frames[0] = Image.createRGBImage(pixels, width, height, true);
		return copy;
	}

	// Fills buf from record 1 of the save store; leaves it as it is when there is none.
	public static void readRecord(byte[] buf) {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if(store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
			}
			store.closeRecordStore();
		} catch(Exception e) {
		}
	}

	public static void writeRecord(byte[] buf) {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if(store.getNumRecords() > 0) {
				store.setRecord(1, buf, 0, buf.length);
			} else {
				store.addRecord(buf, 0, buf.length);
			}
			store.closeRecordStore();
		} catch(Exception e) {
		}
	}

	public static void attachBits(byte[] data) {
		bits = data;
	}

	// Reads n bits from bitPosition, high bit first.
	public static int readBits(int n) {
		int value = 0;
		for(int i = 0; i < n; i++, bitPosition++) {
			value = value << 1 | bits[bitPosition >> 3] >> 7 - (bitPosition & 7) & 1;
		}
		return value;
	}

	public static void writeBits(int value, int n) {
		for(int i = n - 1; i >= 0; i--, bitPosition++) {
			int mask = 128 >> (bitPosition & 7);
			if((value >> i & 1) != 0) {
				bits[bitPosition >> 3] |= mask;
			} else {
				bits[bitPosition >> 3] &= ~mask;
			}
		}
	}

	// Plays the MIDI track at path in a loop, unless music is off. A phone without a player goes on
	// silently.
	public static void loadTrack(MIDlet midlet, String path) {
		if(musicOff) {
			return;
		}
		try {
			InputStream in = midlet.getClass().getResourceAsStream(path);
			track = Manager.createPlayer(in, "audio/midi");
			track.setLoopCount(-1);
			track.start();
		} catch(Throwable e) {
			track = null;
		}
	}

	public static void unloadTrack() {
		if(track != null) {
			try {
				track.close();
			} catch(Throwable e) {
			}
			track = null;
		}
	}

	public static void setMusicOff(boolean off) {
		musicOff = off;
	}

	public static boolean isMusicOff() {
		return musicOff;
	}

	// Switches music on or off and returns the new off value; turning it off stops the track.
	public static boolean toggleMusic() {
		musicOff = !musicOff;
		if(musicOff) {
			unloadTrack();
		}
		return musicOff;
	}

	// Short sound n while Sound is on.
	public static void playSound(int n) {
		if((Game.sound & 1) != 0) {
			try {
				Manager.playTone(60 + n * 7, 120, 60);
			} catch(Throwable e) {
			}
		}
	}

	public static int sin(int r, int a) {
		return (int)(r * Math.sin(a * Math.PI / 128));
	}

	public static int cos(int r, int a) {
		return (int)(r * Math.cos(a * Math.PI / 128));
	}

	// The angle of (x, y), 0-255: the step whose direction lies closest to the vector.
	public static int atan2(int x, int y) {
		int best = 0;
		double most = -1e18;
		for(int a = 0; a < 256; a++) {
			double along = x * Math.cos(a * Math.PI / 128) + y * Math.sin(a * Math.PI / 128);
			if(along > most) {
				most = along;
				best = a;
			}
		}
		return best;
	}
}
