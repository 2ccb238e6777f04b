import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its drawing kit. Every draw call takes coordinates relative to the
 * view (viewX, viewY, viewWidth, viewHeight) and adds viewX and viewY itself.
 */
public class Screen extends Canvas
{
	public static int screenWidth, screenHeight;
	public static int viewX, viewY, viewWidth, viewHeight;
	public static int keyCode;
	public static int keyAction;		// 1 fire, 2 up, 4 down, 8 left, 16 right
	public static boolean keyPending;
	public static int tick;
	public static int resumeTrack = -1;	// the track the game menu and a return from hideNotify start again
	public static char[] textChars;
	public static int[] textData;		// start offset of each text, and one more for the end
	public static int boxColor, borderColor;
	private static Random random = new Random();

	// Dialog: each line of the event's text block is a page; "@" and a letter name its portrait and
	// lines starting with ">" are the two answers shown with the last page.
	public static char[] dialogText;
	public static int[] dialogLines;
	public static int dialogState;		// 31 opened, 34 showing, 33 answered
	public static int dialogEvent;
	public static int dialogParam;		// answer << 16, 0 accepted
	public static int dialogFlags;		// 64 the speaker changed
	public static int dialogHeight;
	public static int dialogPage, dialogPages, dialogChoice;
	public static int portrait = -1;
	public static int eventResult;

	// Map of layer 0: tiles of 1 << tileShift pixels, objects of 5 ints (header, left, top, right, bottom)
	public static int mapColumns, mapRows, tileShift;
	public static int[] mapTiles;		// ground tiles, then overlay tiles (0 none)
	public static Image tileset;
	public static int[] objects;
	public static int objectCount;
	public static int layerWidth, layerHeight;
	public static int[] camera = new int[14];	// 10 left, 11 top, 12 width, 13 height
	public static Object[] resources = new Object[16];

	protected void paint(Graphics g) {
		synchronized(Screen.class) {
			if(MidletContext.screenId == 11) {
				Game.drawGame(g);
			} else {
				Game.drawPanel(g);
			}
		}
	}

	protected void keyPressed(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		} catch(Exception e) {
		}
		keyCode = action == FIRE && (code < KEY_NUM0 || code > KEY_NUM9) ? FIRE : code;
		keyAction = action == FIRE ? 1 : action == UP ? 2 : action == DOWN ? 4 : action == LEFT ? 8 : action == RIGHT ? 16 : 0;
		keyPending = true;
	}

	// A held key acts again. MicroEmulator reports the release of # (Shift+3) as 3, so it takes
	// each later # for a held one and sends it here.
	protected void keyRepeated(int code) {
		keyPressed(code);
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected void hideNotify() {
		Game.resetTrack();
	}

	protected void showNotify() {
		MidletContext.flags |= 65536;
	}

	public static void resetInput() {
		keyCode = 0;
		keyAction = 0;
		keyPending = false;
	}

	public static void setView(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	public static int clamp(int value, int low, int high) {
		return value < low ? low : value > high ? high : value;
	}

	// A whole number from low to high, both included.
	public static int random(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}

	// Numbers of N.dat, separated by anything that is not a digit or a minus sign.
	public static int[] loadInts(int id) {
		String s = readText("/" + id + ".dat");
		int[] values = new int[s.length() / 2 + 1];
		int count = 0;
		for(int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if(c == '-' || c >= '0' && c <= '9') {
				int end = n + 1;
				while(end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
					end++;
				}
				values[count++] = Integer.parseInt(s.substring(n, end));
				n = end;
			}
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	public static byte[] loadBytes(int id) {
		int[] values = loadInts(id);
		byte[] result = new byte[values.length];
		for(int n = 0; n < values.length; n++) {
			result[n] = (byte)values[n];
		}
		return result;
	}

	public static short[] loadShorts(int id) {
		int[] values = loadInts(id);
		short[] result = new short[values.length];
		for(int n = 0; n < values.length; n++) {
			result[n] = (short)values[n];
		}
		return result;
	}

	// Pairs of colour and replacement.
	public static int[] loadPalette(int id) {
		return loadInts(id);
	}

	private static String readText(String path) {
		try {
			InputStream in = Screen.class.getResourceAsStream(path);
			byte[] data = new byte[4096];
			int size = 0;
			for(int read; (read = in.read(data, size, data.length - size)) > 0; ) {
				size += read;
				if(size == data.length) {
					byte[] bigger = new byte[size * 2];
					System.arraycopy(data, 0, bigger, 0, size);
					data = bigger;
				}
			}
			in.close();
			return new String(data, 0, size, "UTF-8");
		} catch(Exception e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	// Text block N.txt: one text a line; "|" inside a text breaks the line.
	public static void loadText(int block) {
		String s = readText("/" + block + ".txt");
		int count = 0;
		for(int n = 0; n < s.length(); n++) {
			if(s.charAt(n) == '\n') {
				count++;
			}
		}
		textChars = new char[s.length()];
		textData = new int[count + 2];
		int length = 0;
		int text = 0;
		for(int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			if(c == '\n') {
				textData[++text] = length;
			} else if(c != '\r') {
				textChars[length++] = c;
			}
		}
		while(++text < textData.length) {
			textData[text] = length;
		}
	}

	public static void restoreText(char[] chars, int[] data) {
		textChars = chars;
		textData = data;
	}

	public static void freeTexts() {
		textChars = null;
		textData = null;
	}

	public static void freeCache() {
		System.gc();
	}

	// Replaces count chars of text at offset with s.
	public static void insertText(int text, int offset, int count, String s) {
		int at = textData[text] + offset;
		int grow = s.length() - count;
		char[] chars = new char[textChars.length + grow];
		System.arraycopy(textChars, 0, chars, 0, at);
		s.getChars(0, s.length(), chars, at);
		System.arraycopy(textChars, at + count, chars, at + s.length(), textChars.length - at - count);
		textChars = chars;
		for(int n = text + 1; n < textData.length; n++) {
			textData[n] += grow;
		}
	}

	public static Font font(int font) {
		return Font.getDefaultFont();
	}

	public static int lineHeight(int font) {
		return font(font).getHeight();
	}

	// Width of the text's widest line, without wrapping.
	public static int textWidth(int font, int text) {
		int widest = 0;
		int start = textData[text];
		for(int n = start; n <= textData[text + 1]; n++) {
			if(n == textData[text + 1] || textChars[n] == '|') {
				widest = Math.max(widest, font(font).charsWidth(textChars, start, n - start));
				start = n + 1;
			}
		}
		return widest;
	}

	// End of the line that starts at pos: a "|", the end, or the last space before wrap pixels.
	private static int lineEnd(int pos, int end, int wrap, Font f) {
		int space = -1;
		int x = 0;
		for(int n = pos; n < end; n++) {
			char c = textChars[n];
			if(c == '|') {
				return n;
			}
			if(c == ' ') {
				space = n;
			}
			x += f.charWidth(c);
			if(wrap > 0 && x > wrap && n > pos) {
				return space > pos ? space : n;
			}
		}
		return end;
	}

	// Wraps to width & 65535 (0: no wrap) and draws at most width >> 16 & 255 lines (0: all) from
	// firstLine. Anchor 11 and -501 centre on x, 15 on x and y, others are left and top. With a null
	// g it returns the line count; with anchor bit 65536 the x after the text; else the y below.
	public static int drawText(Graphics g, int text, int x, int y, int anchor, int width, int firstLine, int font) {
		Font f = font(font);
		int wrap = width & 65535;
		int limit = width >> 16 & 255;
		int end = textData[text + 1];
		int lines = 0;
		int pos = textData[text];
		do {
			pos = lineEnd(pos, end, wrap, f) + 1;
			lines++;
		} while(pos <= end);
		if(g == null) {
			return lines;
		}
		int shown = lines - firstLine;
		if(limit != 0 && shown > limit) {
			shown = limit;
		}
		if(anchor == 15) {
			y -= shown * f.getHeight() >> 1;
		}
		g.setFont(f);
		g.setColor(16777215);
		pos = textData[text];
		for(int line = 0; line < firstLine + shown; line++) {
			int lineEnd = lineEnd(pos, end, wrap, f);
			if(line >= firstLine) {
				int w = f.charsWidth(textChars, pos, lineEnd - pos);
				int left = anchor == 11 || anchor == 15 || anchor == -501 ? x - (w >> 1) : x;
				g.drawChars(textChars, pos, lineEnd - pos, viewX + left, viewY + y, Graphics.TOP | Graphics.LEFT);
				if((anchor & 65536) != 0) {
					return left + w;
				}
				y += f.getHeight();
			}
			pos = lineEnd + 1;
		}
		return y;
	}

	// Draws one char and returns the x after it; a width other than -1 centres it in that width.
	// Chars 0xb0-0xb3 are the down, right, up and left arrows.
	public static int drawChar(Graphics g, char c, int x, int y, int font, int width) {
		Font f = font(font);
		int arrow = c - 0xb0;
		int w = arrow >= 0 && arrow < 4 ? f.getHeight() * 2 / 3 : f.charWidth(c);
		if(width != -1) {
			x += width - w >> 1;
		}
		if(g != null) {
			int left = viewX + x;
			int top = viewY + y + (f.getHeight() - w >> 1);
			g.setColor(16777215);
			if(arrow == 0) {
				g.fillTriangle(left, top, left + w, top, left + (w >> 1), top + w);
			} else if(arrow == 1) {
				g.fillTriangle(left, top, left, top + w, left + w, top + (w >> 1));
			} else if(arrow == 2) {
				g.fillTriangle(left, top + w, left + w, top + w, left + (w >> 1), top);
			} else if(arrow == 3) {
				g.fillTriangle(left + w, top, left + w, top + w, left, top + (w >> 1));
			} else {
				g.setFont(f);
				g.drawChar(c, left, viewY + y, Graphics.TOP | Graphics.LEFT);
			}
		}
		return x + w;
	}

	// Draws the number at x, y and returns the x after it.
	public static int drawNumber(Graphics g, int value, int x, int y, int font, boolean padded, int width, int anchor) {
		String s = String.valueOf(value);
		for(int n = 0; n < s.length(); n++) {
			x = drawChar(g, s.charAt(n), x, y, font, -1);
		}
		return x;
	}

	// Frame 0 of the picture in the middle of the view.
	public static void drawCentered(Graphics g, ImageBank bank, byte anchor) {
		Image image = bank.frames[0];
		g.drawImage(image, viewX + (viewWidth - image.getWidth() >> 1), viewY + (viewHeight - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
	}

	// Covers the rectangle with copies of the picture, tileWidth by tileHeight apart.
	public static void tileImage(Graphics g, int x, int y, int w, int h, ImageBank bank, int frame, int tileWidth, int tileHeight) {
		for(int ty = 0; ty < h; ty += tileHeight) {
			for(int tx = 0; tx < w; tx += tileWidth) {
				g.drawRegion(bank.frames[frame], 0, 0, Math.min(tileWidth, w - tx), Math.min(tileHeight, h - ty), 0, viewX + x + tx, viewY + y + ty, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void setColors(int box, int border) {
		boxColor = box;
		borderColor = border;
	}
	// Opens the dialog of an event: text block event, state 31 until Game loads its portraits.
	public static void openDialog(int event, int portraitSet, int width, int x, int y, int options) {
		char[] chars = textChars;
		int[] data = textData;
		loadText(event);
		dialogText = textChars;
		dialogLines = textData;
		restoreText(chars, data);
		dialogPages = 0;
		while(dialogPages < dialogLines.length - 2 && dialogText[dialogLines[dialogPages]] != '>') {
			dialogPages++;
		}
		dialogEvent = event;
		dialogState = 31;
		dialogParam = 0;
		dialogChoice = 0;
		eventResult = 0;
		dialogPage = 0;
		portrait = -1;
		showPage();
		dialogHeight = 4 * lineHeight(0) + 8;
	}

	// The speaker of the current page; a new speaker sets dialogFlags 64.
	private static void showPage() {
		int start = dialogLines[dialogPage];
		int speaker = dialogText[start] == '@' ? (dialogText[start + 1] | 32) - 97 : -1;
		if(speaker != portrait) {
			dialogFlags |= 64;
		}
		portrait = speaker;
	}

	// FIRE or 5 turns the page; up and down pick an answer on the last page.
	public static void dialogKey(int code) {
		if(dialogState != 34) {
			return;
		}
		if(keyAction == 2 || keyAction == 4) {
			dialogChoice = keyAction == 2 ? 0 : 1;
		} else if(keyAction == 1 || code == FIRE || code == KEY_NUM5) {
			if(dialogPage + 1 < dialogPages) {
				dialogPage++;
				showPage();
			} else {
				dialogParam = dialogChoice << 16;
				dialogState = 33;
			}
		}
	}

	public static boolean dialogDone() {
		return dialogState == 33 && eventResult != 0;
	}

	// The box across the view at y, the page wrapped inside it and the answers under it.
	public static void drawDialog(Graphics g, int time, int x, int y) {
		if(dialogState != 34) {
			return;
		}
		g.setColor(boxColor);
		g.fillRect(viewX + x, viewY + y, viewWidth, dialogHeight);
		g.setColor(borderColor);
		g.drawRect(viewX + x, viewY + y, viewWidth - 1, dialogHeight - 1);
		char[] chars = textChars;
		int[] data = textData;
		textChars = dialogText;
		int start = dialogLines[dialogPage];
		textData = new int[] {start + (dialogText[start] == '@' ? 2 : 0), dialogLines[dialogPage + 1]};
		int textY = drawText(g, 0, x + 4, y + 4, 0, 3 << 16 | viewWidth - 8, 0, 0);
		if(dialogPage + 1 == dialogPages) {
			int arrow = drawChar(null, '\u00b1', 0, 0, 0, -1);
			for(int answer = dialogPages; answer < dialogLines.length - 2 && dialogLines[answer + 1] > dialogLines[answer]; answer++) {
				textData = new int[] {dialogLines[answer] + 1, dialogLines[answer + 1]};
				if(answer - dialogPages == dialogChoice && time % 20 != 0) {
					drawChar(g, '\u00b1', x + 8, textY, 0, -1);
				}
				textY = drawText(g, 0, x + 10 + arrow, textY, 0, 0, 0, 0);
			}
		} else if(time % 20 != 0) {
			drawChar(g, '\u00b0', x + viewWidth - 14, y + dialogHeight - lineHeight(0) - 2, 0, -1);
		}
		restoreText(chars, data);
	}

	// Reads map.dat: columns, rows, ground tiles, overlay tiles (0 none), the object count and 5
	// ints an object. Tiles of 1 << shift pixels are cut from picture tilesetId. It loads at once,
	// so it never asks to be called again.
	public static boolean loadMap(int map, int options, int tilesetId, int shift) {
		int[] data = loadInts(map);
		mapColumns = data[0];
		mapRows = data[1];
		tileShift = shift;
		int tiles = mapColumns * mapRows;
		mapTiles = new int[tiles * 2];
		System.arraycopy(data, 2, mapTiles, 0, tiles * 2);
		objectCount = data[2 + tiles * 2];
		objects = new int[objectCount * 5];
		System.arraycopy(data, 3 + tiles * 2, objects, 0, objects.length);
		tileset = ResourceLoader.load(tilesetId, 0).frames[0];
		return false;
	}

	// Layer 0 shows w by h pixels of the map; reset puts the view back on the whole screen first.
	public static void initLayer(int layer, int w, int h, boolean reset) {
		if(reset) {
			setView(0, 0, screenWidth, screenHeight);
		}
		layerWidth = w;
		layerHeight = h;
		camera[12] = w;
		camera[13] = h;
	}

	public static void getLayerSize(int layer, int[] out) {
		out[0] = layerWidth;
		out[1] = layerHeight;
	}

	// Centres the layer on x, y, kept inside the map.
	public static void setCamera(int layer, int x, int y, boolean snap, boolean bounded) {
		int left = x - (layerWidth >> 1);
		int top = y - (layerHeight >> 1);
		if(bounded) {
			left = Math.max(0, Math.min(left, (mapColumns << tileShift) - layerWidth));
			top = Math.max(0, Math.min(top, (mapRows << tileShift) - layerHeight));
		}
		camera[10] = left;
		camera[11] = top;
	}

	public static int toScreenX(int layer, int x) {
		return x - camera[10];
	}

	public static int toScreenY(int layer, int y) {
		return y - camera[11];
	}

	private static void drawTiles(Graphics g, int first, int dx, int dy, boolean skipEmpty) {
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		int size = 1 << tileShift;
		for(int row = camera[11] >> tileShift; row < mapRows && row << tileShift < camera[11] + layerHeight; row++) {
			for(int column = camera[10] >> tileShift; column < mapColumns && column << tileShift < camera[10] + layerWidth; column++) {
				int tile = mapTiles[first + row * mapColumns + column];
				if(tile != 0 || !skipEmpty) {
					g.drawRegion(tileset, tile * size, 0, size, size, 0, viewX + dx + (column << tileShift) - camera[10], viewY + dy + (row << tileShift) - camera[11], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public static void drawLayer(int layer, Graphics g, int dx, int dy, boolean skipEmpty) {
		drawTiles(g, 0, dx, dy, false);
	}

	public static void drawOverlay(int layer, Graphics g, int dx, int dy) {
		drawTiles(g, mapColumns * mapRows, dx, dy, true);
	}

	// Layer 0 has no effects of its own to draw.
	public static void drawEffects(Graphics g, int layer) {
	}

	// Writes from out[start] the index of each object of this class whose box meets the rectangle
	// (taken from the camera's corner when viewRelative) and returns the end index.
	public static int queryObjects(int x, int y, int w, int h, int objectClass, int[] out, int start, boolean viewRelative) {
		if(viewRelative) {
			x += camera[10];
			y += camera[11];
		}
		for(int n = 0, offset = 0; n < objectCount && start < out.length; n++, offset += 5) {
			if((objects[offset] & 57344) == objectClass && objects[offset + 1] <= x + w && objects[offset + 3] >= x && objects[offset + 2] <= y + h && objects[offset + 4] >= y) {
				out[start++] = n;
			}
		}
		return start;
	}

	// The box (left, top, right, bottom) of the first object from start of this class and kind.
	public static boolean findObject(int objectClass, int kind, int kindMask, int start, int[] out) {
		for(int offset = start * 5; offset < objectCount * 5; offset += 5) {
			if((objects[offset] & 57344) == objectClass && (objects[offset] & kindMask) >> 8 == kind) {
				System.arraycopy(objects, offset + 1, out, 0, 4);
				return true;
			}
		}
		return false;
	}

	public static void drawBox(int layer, Graphics g, int x, int y, int w, int h, boolean filled, int color, int options) {
		g.setColor(16777215);
		g.drawRect(viewX + x, viewY + y, w, h);
	}

	// Animation data id.dat into a free slot, which is returned.
	public static int loadResource(int id, int options, int kind) {
		int slot = 0;
		while(resources[slot] != null) {
			slot++;
		}
		resources[slot] = loadBytes(id);
		return slot;
	}

	public static void releaseResource(int slot, int kind) {
		if(slot >= 0) {
			resources[slot] = null;
		}
	}

	// Animation data: anim count, then per anim a frame count and per frame duration, tag, width,
	// height, red, green and blue.
	private static int frameOffset(int frame, int anim, byte[] data) {
		int offset = 1;
		for(int n = 0; n < anim; n++) {
			offset += 1 + data[offset] * 7;
		}
		return offset + 1 + frame * 7;
	}

	public static int frameCount(int anim, byte[] data) {
		return data[frameOffset(0, anim, data) - 1];
	}

	public static int frameDuration(int frame, int anim, byte[] data) {
		return data[frameOffset(frame, anim, data)];
	}

	public static int frameTag(int frame, int anim, byte[] data) {
		return data[frameOffset(frame, anim, data) + 1];
	}

	// A frame is a flat rectangle standing on x, y.
	public static void drawAnimation(Graphics g, int x, int y, int anim, int frame, int options, boolean visible, int transform, byte[] data) {
		int offset = frameOffset(frame, anim, data);
		int w = data[offset + 2] & 255;
		int h = data[offset + 3] & 255;
		g.setColor((data[offset + 4] & 255) << 16 | (data[offset + 5] & 255) << 8 | data[offset + 6] & 255);
		g.fillRect(viewX + x - (w >> 1), viewY + y - h, w, h);
	}
}
