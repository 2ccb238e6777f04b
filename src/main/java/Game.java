/*
 * Runs a MIDP game's menu screens and its levels from shared static fields. Menu screens keep
 * their state in the 36-int panel array: initPanel fills it from the panelData row of
 * MidletContext.screenId, layoutPanel measures and loads, handleKeys and updatePanel react each
 * frame, and drawPanel paints until a forward or back bit passes control to
 * MidletContext.nextScreen. For levels, enterLevel resets state, then dispatchEvent runs runStage
 * once per frame while loadState is 0, and afterwards handles input, dialogs, fades and per-type
 * updates, which drawGame paints. gameFlags bits link these steps, and progress lives in saveData
 * behind a checksummed header.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Game
{
	/**
	 * Track number asked for by selectTrack and loaded by advanceTrack; -1 means no track has been
	 * asked for.
	 */
	public static int pendingTrack;
	/**
	 * Track that advanceTrack last loaded. Setting it to -1 makes the next request load again,
	 * even when keepTrack is set.
	 */
	private static int currentTrack;
	/**
	 * Bit 1 marks a track request that has not been served yet. selectTrack sets it, and
	 * advanceTrack and resetTrack clear it.
	 */
	private static int trackFlags;
	/**
	 * The four banks are shared by menu screens and levels. Which asset each one holds depends on
	 * the screen or level type that loaded it, and releaseImages or releaseLevel frees them.
	 */
	public static ImageBank		flagImage;
	public static ImageBank		buttonImage;
	public static ImageBank		hintImage;
	public static ImageBank		backdropImage;
	/**
	 * 36 ints of menu-screen state. Indices used here: 0 forward screen, 1 back screen, 3 flag
	 * bits, 4 soft-key bits, 5 title text, 7 countdown, 8 fill colour, 13 body text, 14 item or
	 * line count, 15 rows shown, 16 first line shown, 17 text x, 18 top y, 19 selection, 20 button
	 * target y, 21-23 scroller setup, 26 track, 27-30 scroller state, 33 font, 34 padding and 35
	 * row gap.
	 */
	public static int[]		panel;
	/**
	 * On menu screens each entry packs a text id in bits 0-7, the next screen in bits 8-15, an
	 * icon frame plus one in bits 16-23 and the row's slide offset in bits 24-31. The in-level
	 * pause menu reuses the array with its own layout.
	 */
	public static int[]		menuItems;
	/**
	 * Next step that runStage will run. finishFade sets it to 1 so that the stage 0 allocations
	 * are kept.
	 */
	public static int			stage;
	public static byte[]		panelData;
	public static byte[]		tileData;
	public static byte[]		levelData;		// 12 bytes per level
	public static byte[]		rankGrid;		// 6x6 grid of round results
	public static short[]		unitType;		// 5 shorts per unit kind
	public static int[]		eventTable;		// 4 ints per entry: level, event, type flags, stat effect
	public static int[]		itemTable;
	/**
	 * Two UnitLayer instances. Their indices also serve as sort-key ids 0 and 1 in drawSorted, and
	 * handleInput steers index 0.
	 */
	public static Layer[]		layers;
	public static ImageBank[]	components;
	/**
	 * Screen resource handles indexed by slot, -1 while a slot is unloaded. ensureSlot fills them
	 * on demand and clearResources releases them.
	 */
	public static int[]		resourceSlots;
	/**
	 * 20-int scratch array shared by layer setup, object queries (from index 10 for collisions)
	 * and computeStandings.
	 */
	public static int[]		buffer;
	/**
	 * One packed int per map object of the unit class, indexed by the object's low byte;
	 * buildUnits describes the layout.
	 */
	public static int[]		units;

	// Sprite system
	public static short[]	spriteX;
	public static short[]	spriteY;
	public static int[]		spriteState;	// Packed: frame | slot<<7 | anim<<13 | timer<<21 | flags<<29
	/**
	 * Number of spriteState slots that are not -1. addSprite refuses new sprites once this reaches
	 * the array length.
	 */
	public static int		spriteCount;

	// Particle system
	public static int		particleMode;
	public static int[]		particles;		// 7 ints per particle: x, y, dx, dy, trailX, trailY, life

	/**
	 * Frame count of the first animation in resource slot 4, used to cycle kind 2 units.
	 */
	public static int		spinnerFrames;
	public static int		loadState;		// 0 while the stage is loading, 1 while running
	/**
	 * Bits used here include 1 clear the view on the next draw, 2 pause menu open, 4 dialog open,
	 * 8 fade running, 16 track requested, 32 fade once the story ends, 64 finish the level switch
	 * on the next update, 128 show text 0 in the fade, 2097152 won and 4194304 lost.
	 */
	public static int		gameFlags;
	public static int		frame;			// Frames since the stage started
	public static char[]	textChars;
	public static int[]		textData;
	/**
	 * Event id to open as a dialog, or -1 for none. openPendingEvent first waits eventDelay
	 * updates.
	 */
	public static int		pendingEvent;
	public static int		eventDelay;
	public static ImageBank[]	portraits;
	public static int		portraitX;
	public static int		nextAction;		// Action to execute when the fade completes
	public static int		fadeWidth;
	public static int		fadeCounter;
	/**
	 * Camera position and its target in 8.8 fixed point. updateCamera moves camX and camY toward
	 * targetX and targetY.
	 */
	public static int		camX, camY;
	public static int		targetX, targetY;
	/**
	 * Divisors for camera easing: each update closes 1/camSmooth of the remaining distance.
	 */
	public static int		camSmoothX, camSmoothY;
	/**
	 * Extra lead in pixels for camera mode 0, set per level type in startLevel.
	 */
	public static int		cameraLead;
	/**
	 * Pixel offsets added to sprites and units in drawSorted and to the map layer calls. Their
	 * sign alternates each frame while shakeTimer runs.
	 */
	public static int		shakeX, shakeY;
	public static int		shakeTimer;
	public static int		level;
	/**
	 * Current level type. startLevel and beginLevel branch on it, and finishFade replaces it with
	 * nextMode.
	 */
	public static int		type;
	/**
	 * Type that finishFade switches to once the current type ends.
	 */
	public static int		nextMode;
	public static int		mapId;
	/**
	 * Packed draw keys that collectUnits, collectSprites and the layers' collect build each frame,
	 * ordered afterwards by drawSorted.
	 */
	public static int[]		sortKeys;		// Sort keys for depth rendering
	public static int		visibleCount;
	public static int		menuCount;
	public static int		flashColor;
	public static int		compassAngle;
	/**
	 * Angle from the view centre to its corner, in the same 256-step units as compassAngle.
	 */
	public static int		compassCorner;
	public static int		reserved;
	public static int		idleCounter;
	public static int		lastTarget;
	public static ImageBank[]	icons;
	/**
	 * In levels this packs a moving text line (see setCursorRow). On the stat screen built by
	 * initForm it is the index of the stat pair shown: -1 before the first pair and -2 after the
	 * last.
	 */
	public static int		cursor;
	public static int[]		stats;
	/**
	 * 9-byte progress record. Byte 0 holds flag bits, 1 the level reached, 2 the story step, 4 a
	 * counter for alternating events, 5 and 6 two meters kept within 0-20, 7 one bit per round won
	 * from level 4, and 8 a rival index within 0-5.
	 */
	public static byte[]	saveData;
	/**
	 * Image of the stored record: an 8-byte header followed by recordSize bytes per slot.
	 */
	public static byte[]	saveBuffer;
	public static int		recordSize;
	public static int		saveSize;
	public static int		saveSlot;
	public static int		sound;
	/**
	 * Each method starts by comparing one of these fields with the same index of Guard.keys. When
	 * they differ it returns at once, with false or 0 where it has a result.
	 */
	public static int guard14=2188;
	public static int guard15=38738;
	public static int guard16=37715;
	public static int guard17=46735;

	static {
		pendingTrack = -1;
		currentTrack = -1;
		trackFlags = 0;
	}

	/**
	 * Records a track request for a later advanceTrack call to serve. Returns false only for -1 or
	 * a failed guard.
	 */
	public static boolean selectTrack(int track, int options) {
		if (guard15 != Guard.keys[15]) return false;
		if(track == -1) {
			return false;
		} else {
			pendingTrack = track;
			// Option bit 2 sets keepTrack. Bit 4 forgets the current track so the same number loads
			// again. A track of -1 is refused and leaves any earlier request in place.
			trackFlags |= 1;
			ResourceLoader.keepTrack = (options & 2) != 0;
			if((options & 4) != 0) {
				currentTrack = -1;
			}

			return true;
		}
	}

	public static boolean advanceTrack() {
		if (guard17 != Guard.keys[17]) return false;
		// Loads only when a request is pending. With keepTrack set, requesting the track already
		// loaded does nothing.
		if((trackFlags & 1) != 0 && pendingTrack != -1 && (!ResourceLoader.keepTrack || pendingTrack != currentTrack)) {
			// Clearing the request bit before loading means a second call does nothing until
			// selectTrack runs again.
			trackFlags &= -2;
			currentTrack = pendingTrack;
			// The previous track is unloaded before the new one loads, and collection follows, so
			// the old track's data is let go first.
			ResourceLoader.unloadTrack();
			// Track resources are named /m followed by the number, e.g. /m4.
			StringBuffer path = new StringBuffer(4).append("/m");
			path.append(currentTrack);
			ResourceLoader.loadTrack(MidletContext.midlet, path.toString());
			System.gc();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops any loaded or requested track and clears keepTrack, so the next request always loads.
	 */
	public static void resetTrack() {
		if (guard14 != Guard.keys[14]) return;
		ResourceLoader.unloadTrack();
		ResourceLoader.keepTrack = false;
		currentTrack = -1;
		pendingTrack = -1;
		trackFlags &= -2;
	}

	/**
	 * Builds panel for MidletContext.screenId. It copies the screen's panelData row, requests its
	 * track, sets per-screen flag bits in panel[3] and key bits in panel[4], then lets layoutPanel
	 * measure and load.
	 */
	public static void initPanel() {
		if (guard16 != Guard.keys[16]) return;
		panel = new int[36];
		// panelData holds 9 bytes per screen: 0 forward screen, 1 back screen, 2 title text, 3
		// button image (unsigned), 4 track, 5 background, 6 body text, 7 copied to panel[14], 8
		// text block (unsigned).
		int offset = MidletContext.screenId * 9;
		panel[0] = panelData[offset + 0];
		panel[1] = panelData[offset + 1];
		panel[5] = panelData[offset + 2];
		panel[6] = panelData[offset + 3] & 255;
		panel[13] = panelData[offset + 6];
		panel[14] = panelData[offset + 7];
		panel[9] = panelData[offset + 8] & 255;
		panel[26] = panelData[offset + 4];
		byte background = panelData[offset + 5];
		// Background value 2 paints the screen white (0xFFFFFF). Value 1 and any other value paint
		// it black.
		if(background == 1) {
			panel[8] = 0;
		} else if(background == 2) {
			panel[8] = 16777215;
		} else {
			panel[8] = 0;
		}

		panel[33] = 0;
		// Option 2 keeps the track if it is already loaded.
		selectTrack(panel[26], 2);
		// Each case sets the flag word panel[3] and, for most screens, the soft-key bits panel[4].
		// Screens 3 and 10 also fill panel[21..23] so that layoutPanel starts a scroller, and
		// screens 0 and 1 start a 32-frame countdown in panel[7].
		switch(MidletContext.screenId) {
		case 0:
		case 1:
			panel[3] = 24;
			panel[7] = 32;
			panel[4] = 5;
			break;
		case 2:
			panel[3] = 34078888;
			panel[4] = 3;
			panel[20] = 32;
			break;
		case 3:
			panel[3] = 134219392;
			panel[4] = 2;
			panel[22] = 2;
			panel[23] = 3;
			panel[21] = 11;
			break;
		case 4:
			panel[3] = 16896;
			panel[4] = 2;
			break;
		case 5:
			panel[3] = 1664;
			break;
		case 6:
			panel[3] = 524416;
			panel[4] = 5;
			break;
		case 7:
			panel[3] = 2688;
			break;
		case 8:
			panel[3] = 278528;
			break;
		case 9:
			panel[3] = 2048;
			break;
		case 10:
			panel[3] = 134750976;
			panel[4] = 2;
			panel[22] = 2;
			panel[23] = 3;
			panel[21] = 5;
			break;
		default:
			break;
		}

		layoutPanel();
	}

	/**
	 * Frees the banks and text caches a menu screen loaded and drops panel and menuItems.
	 * updatePanel and drawPanel then do nothing until initPanel runs again.
	 */
	public static void releaseImages() {
		if (guard14 != Guard.keys[14]) return;
		ResourceLoader.release(flagImage);
		flagImage = null;
		ResourceLoader.release(buttonImage);
		buttonImage = null;
		ResourceLoader.release(hintImage);
		hintImage = null;
		ResourceLoader.release(backdropImage);
		backdropImage = null;
		Screen.freeTexts();
		panel = null;
		menuItems = null;
		Screen.freeCache();
	}

	public static void layoutPanel() {
		if (guard17 != Guard.keys[17]) return;
		int lineHeight = Screen.lineHeight(panel[33]);
		int areaHeight = Screen.viewHeight;
		if (panel == null) {
			return;
		}
		// Bit 512 reserves the 42-pixel title bar of drawBackdrop, and bit 134217728 its 20-pixel
		// bottom bar. visibleLines counts the whole lines left: a 320-pixel view with both bars
		// and 16-pixel lines gives (320 - 42 - 20) / 16 = 16.
		if((panel[3] & 512) != 0) {
			areaHeight -= 42;
		}

		if((panel[3] & 134217728) != 0) {
			areaHeight -= 20;
		}

		int visibleLines = areaHeight / lineHeight;
		if((panel[3] & 8) != 0) {
			buttonImage = ResourceLoader.load(panel[6], 0);
			// With bit 32 the button image starts one image height above the view, and drawPanel
			// lowers panel[10] by 8 per frame until it reaches panel[20].
			if((panel[3] & 32) != 0) {
				panel[10] = -buttonImage.frames[0].getHeight();
			}

			if(panel[20] == -1) {
				// The shift binds after the subtraction, so this centres the image: a 200-pixel
				// view and a 60-pixel image give (200 - 60) >> 1 = 70.
				panel[20] = Screen.viewHeight - buttonImage.frames[0].getHeight() >> 1;
			}
		}

		if((panel[3] & 512) != 0) {
			// Title-bar screens replace the bank loaded for bit 8 with fixed images: the bar
			// slices, the tiled background and the highlighted menu icons.
			flagImage = ResourceLoader.load(58, 0);
			hintImage = ResourceLoader.load(60, 0);
			buttonImage = ResourceLoader.load(44, 0);
		}

		if(panel[9] != 0) {
			Screen.loadText(panel[9]);
		}

		// Bits 128 and 256 mark screens with their own drawing, which drawPanel runs before or
		// after the standard content. initMode sets them up.
		if((panel[3] & 384) != 0) {
			initMode();
		}

		// Bit 1024 lays out a vertical menu. Bit 8192 makes handleKeys move panel[19], rows are 25
		// pixels apart plus a gap of panel[35], and the list is centred between the bars inside
		// panel[34] of padding.
		if((panel[3] & 1024) != 0) {
			panel[3] |= 8192;
			panel[35] = 0;
			panel[20] = 0;
			panel[17] = 44;
			panel[34] = 4;
			loadMenuItems();
			panel[19] = 0;
			panel[14] = panel[15] = menuItems.length;
			int rowHeight = 25;
			int listHeight = rowHeight * panel[14] + panel[35] * (panel[14] - 1);
			panel[18] = 42;
			// Worked case: in a 208-pixel view with five rows, available is 208 - 62 - 8 = 138.
			// listHeight 125 fits, and panel[18] = 42 + 4 + (13 >> 1) = 52.
			int available = Screen.viewHeight - 42 - 20 - 2 * panel[34];
			// Too many rows turn on scrolling (268435456). 24 pixels go to the arrows and
			// panel[15] counts the rows that still fit: a 160-pixel view gives available 90,
			// panel[15] = (90 - 24) / 25 = 2 and panel[18] = 42 + 12 + 4 + 8 = 66.
			if(listHeight > available) {
				panel[3] |= 268435456;
				int arrowSpace = 24;
				panel[15] = (available - arrowSpace) / (rowHeight + panel[35]);
				listHeight = arrowSpace + (rowHeight * panel[15] + panel[35] * (panel[15] - 1));
				panel[18] += 12;
			}
			panel[18] += panel[34] + (available - listHeight >> 1);
		} else if((panel[3] & 2048) != 0) {
			panel[4] &= -2;
			panel[4] |= 2;
			// Called with a null Graphics, drawText serves here only as a line count. Short text
			// is centred together with its two option lines; long text starts just below the title
			// bar.
			panel[14] = 1 + Screen.drawText(null, panel[13], 0, 0, 11, Screen.viewWidth, 0, panel[33]);
			if(panel[14] > visibleLines) {
				panel[18] = 42;
			} else {
				panel[18] = Screen.viewHeight - (1 + panel[14]) * lineHeight >> 1;
			}
			panel[19] = 0;
			// From here panel[14] counts the two options that drawPanel shows.
			panel[14] = 2;
		} else if((panel[3] & 16384) != 0) {
			// Bit 16384 pages through long text. panel[11] packs the value from panelData byte 7
			// in bits 24-31, the lines per page in bits 16-23 and the width below them.
			panel[11] = (panel[14] & 255) << 24 | (visibleLines & 255) << 16 | Screen.viewWidth;
			panel[16] = 0;
			panel[14] = Screen.drawText(null, panel[13], 0, 0, 11, panel[11], 0, panel[33]);
			// When the text is longer than a page, panel[14] becomes the largest first line
			// panel[16] may take, and arrows appear (32768). For example, 30 lines with 16 per
			// page let panel[16] run from 0 to 14.
			if(panel[14] >= visibleLines) {
				panel[18] = 42;
				panel[14] -= visibleLines;
				panel[3] |= 32768;
			} else {
				panel[18] = Screen.viewHeight - (panel[20] + panel[14] * lineHeight) >> 1;
				panel[14] = 0;
			}
		}

		// panel[23] minus 1 gives the scroller mode, whose bit 2 is passed to setScroll. panel[21]
		// is the first text id and panel[22] the number of texts.
		if(panel[23] > 0) {
			int scrollMode = panel[23] - 1;
			setScroll(panel[21], panel[22], (scrollMode & 2) != 0);
		}

		// Bit 1 marks the panel as ready. Clearing keyAction and MidletContext flag 64 means the
		// screen cannot be left before drawPanel has painted it once.
		panel[3] |= 1;
		Screen.keyAction = 0;
		MidletContext.flags &= -65;
	}

	/**
	 * Per-frame update for a menu screen. Returns true only when the screen is left with no next
	 * screen, after setting MidletContext flag 256.
	 */
	public static boolean updatePanel() {
		if (guard16 != Guard.keys[16]) return false;
		if(panel == null) {
			return false;
		}
		// panel[25] counts frames even before the panel is ready.
		++panel[25];
		if((panel[3] & 1) == 0) {
			return false;
		}
		handleKeys();
		// Bit 16777216 reruns initMode and skips the rest of the update, on every frame while the
		// bit stays set.
		if((panel[3] & 16777216) != 0) {
			initMode();
			return false;
		}

		if((panel[3] & 33554432) != 0) {
			tickPanel();
		}

		// panel[7] is a frame countdown. On reaching zero, bit 1048576 calls endPanelTimer and bit
		// 16 sets the forward bit, so screens 0 and 1 move on after 32 frames.
		if(panel[7] > 0) {
			--panel[7];
			if(panel[7] <= 0) {
				panel[7] = 0;
				if((panel[3] & 1048576) != 0) {
					endPanelTimer();
				}

				if((panel[3] & 16) != 0) {
					panel[3] |= 2;
				}
			}
		}

		// Leaving needs a forward (2) or back (4) bit and a frame already drawn (MidletContext
		// flag 64). Back goes to panel[1] when that is not -1; forward, or back with no back
		// screen, goes to panel[0].
		if((MidletContext.flags & 64) != 0 && (panel[3] & 6) != 0) {
			MidletContext.flags |= 10;
			panel[3] &= -2;
			if((panel[3] & 2) == 0 && panel[1] != -1) {
				MidletContext.nextScreen = panel[1];
			} else {
				MidletContext.nextScreen = panel[0];
			}

			if((panel[3] & 384) != 0) {
				clearState();
			}

			// releaseImages nulls panel, so nothing after this call may read it.
			releaseImages();
			if(MidletContext.nextScreen == -1) {
				MidletContext.flags |= 256;
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws title text panel[5] centred in the 42-pixel top bar. The first drawText call only
	 * counts lines, and the second draws them centred vertically.
	 */
	public static void drawTitle(Graphics g) {
		if (guard16 != Guard.keys[16]) return;
		int lineHeight = Screen.lineHeight(panel[33]) - 2;
		// 90 pixels stay free for the decorations that drawBackdrop puts at both ends. Views
		// narrower than that use the full width.
		int width = Screen.viewWidth - 90;
		if(width < 0) {
			width = Screen.viewWidth;
		}
		int lines = Screen.drawText(null, panel[5], Screen.viewWidth >> 1, (42 - lineHeight >> 1) + 1, 11, 16777216 | width, 0, panel[33]);
		// The shift applies to the whole sum: two 14-pixel lines give (42 - 28 + 2) >> 1 = 8 as
		// the top.
		Screen.drawText(g, panel[5], Screen.viewWidth >> 1, 42 - lines * lineHeight + 2 >> 1, -501, 16777216 | width, 0, panel[33]);
	}

	/**
	 * Paints the title bar from slices of flagImage and, when bit 134217728 is set, the bottom
	 * bar. barOnly skips the title bar and the tiled background.
	 */
	public static void drawBackdrop(Graphics g, int areaWidth, int areaHeight, boolean barOnly) {
		if (guard15 != Guard.keys[15]) return;
		int width = Screen.viewWidth;
		int height = Screen.viewHeight;
		int xStart = Screen.viewX;
		int xSource = xStart;
		int yStart = Screen.viewY;
		int ySource = yStart;
		if(!barOnly) {
			if((panel[3] & 67108864) != 0) {
				Screen.tileImage(g, 0, 0, width, height, hintImage, 0, hintImage.frames[0].getWidth(), hintImage.frames[0].getHeight());
			}

			int xSpacing = 25;
			// Each flag is drawn plain and then mirrored beside itself.
			g.drawRegion(flagImage.frames[0], 172, 0, xSpacing, 47, Sprite.TRANS_NONE, xSource, ySource, Graphics.TOP | Graphics.LEFT);
			xSource += xSpacing;
			g.drawRegion(flagImage.frames[0], 172, 0, xSpacing, 47, Sprite.TRANS_MIRROR, xSource, ySource, Graphics.TOP | Graphics.LEFT);
			xSource += xSpacing;
			int cornerWidth = 24;
			g.drawRegion(flagImage.frames[0], 148, 0, cornerWidth, 42, Sprite.TRANS_MIRROR, xSource, ySource, Graphics.TOP | Graphics.LEFT);
			xSource += cornerWidth;
			// The middle is filled with 4-pixel slices so that the two sides meet. With a
			// 240-pixel view, middleWidth is 96 and count is 23, so the left part ends at 74 + 92
			// = 166, where the mirrored right corner starts (240 - 50 - 24 = 166).
			int middleWidth = width - 100 - 48 + 4;
			int count = (middleWidth - 1) / 4;

			for(int i = 0; i < count; ++i) {
				g.drawRegion(flagImage.frames[0], 144, 0, 4, 42, Sprite.TRANS_NONE, xSource, ySource, Graphics.TOP | Graphics.LEFT);
				xSource += 4;
			}

			int xSourceReverse = xStart + width - 50 - cornerWidth;
			g.drawRegion(flagImage.frames[0], 148, 0, cornerWidth, 42, Sprite.TRANS_NONE, xSourceReverse, ySource, Graphics.TOP | Graphics.LEFT);
			xSourceReverse += cornerWidth;
			g.drawRegion(flagImage.frames[0], 172, 0, xSpacing, 47, Sprite.TRANS_NONE, xSourceReverse, ySource, Graphics.TOP | Graphics.LEFT);
			xSourceReverse += xSpacing;
			g.drawRegion(flagImage.frames[0], 172, 0, xSpacing, 47, Sprite.TRANS_MIRROR, xSourceReverse, ySource, Graphics.TOP | Graphics.LEFT);
			ySource += 5;
			g.drawRegion(flagImage.frames[0], 224, 0, 32, 32, Sprite.TRANS_NONE, xStart + 10, ySource, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(flagImage.frames[0], 224, 0, 32, 32, Sprite.TRANS_NONE, xStart + width - 10 - 32 + 2, ySource, Graphics.TOP | Graphics.LEFT);
		}

		// The bottom bar is one text line plus 7 pixels tall: a 1-pixel white line, a 4-pixel
		// band, then the rest in a darker colour.
		if((panel[3] & 134217728) != 0) {
			int panelHeight = 5 + Screen.lineHeight(panel[33]) + 2;
			int barY = yStart + height - panelHeight;
			g.setColor(16777215);
			g.fillRect(xStart, barY, width, 1);
			++barY;
			panelHeight -= 1;
			g.setColor(14561668);
			g.fillRect(xStart, barY, width, 4);
			barY += 4;
			panelHeight -= 4;
			g.setColor(6488132);
			g.fillRect(xStart, barY, width, panelHeight);
		}
	}

	/**
	 * Starts the ticker. panel[30] packs the text count in its high 16 bits and the first text id
	 * in its low 16. panel[29] is the text now shown. panel[27] and panel[28] are its x and the x
	 * at which it has fully left the view, both in 8.8 fixed point.
	 */
	public static void setScroll(int firstText, int textCount, boolean option) {
		if (guard17 != Guard.keys[17]) return;
		panel[30] = (textCount & 65535) << 16 | firstText & 65535;
		panel[29] = 0;
		panel[27] = Screen.viewWidth << 8;
		panel[28] = -Screen.textWidth(panel[33], firstText + panel[29]) << 8;
	}

	/**
	 * Returns true on the frame that switches to the next text, wrapping to the first after the
	 * last.
	 */
	public static boolean drawScroller(Graphics g) {
		if (guard17 != Guard.keys[17]) return false;
		boolean wrapped = false;
		drawBackdrop(g, Screen.viewWidth, Screen.viewHeight, true);
		int count = panel[30] >> 16;
		int textY = Screen.viewHeight - 17;
		// 1024 in 8.8 is 4 pixels per frame, so a 100-pixel text in a 240-pixel view runs (240 +
		// 100) / 4 = 85 frames before the next text starts at the right edge.
		panel[27] -= 1024;
		if(panel[27] < panel[28]) {
			wrapped = true;
			++panel[29];
			if(panel[29] >= count) {
				panel[29] = 0;
			}

			panel[27] = Screen.viewWidth << 8;
			panel[28] = -Screen.textWidth(panel[33], (panel[30] & 65535) + panel[29]) << 8;
		}

		int x = panel[27] >> 8;
		Screen.drawText(g, panel[29] + (panel[30] & 65535), x, textY, 0, 0, 0, panel[33]);
		return wrapped;
	}

	/**
	 * Paints the live panel in a fixed order: fill colour, title bar and ticker, page arrows, bit
	 * 128 drawing, button image, then the list, prompt or paged text, and finally bit 256 drawing.
	 */
	public static void drawPanel(Graphics g) {
		if (guard16 != Guard.keys[16]) return;
		if(panel != null && (panel[3] & 1) != 0) {
			int lineHeight = Screen.lineHeight(panel[33]);
			// MidletContext flag 64 tells updatePanel that a frame has been shown, which it
			// requires before leaving.
			MidletContext.flags |= 64;
			g.setColor(panel[8]);
			g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
			if((panel[3] & 512) != 0) {
				drawBackdrop(g, Screen.viewWidth, Screen.viewHeight, false);
				if(panel[5] != -1) {
					drawTitle(g);
				}

				if(panel[23] != 0) {
					drawScroller(g);
				}
			}

			// The arrows blink off on one tick in every 20. The up arrow shows while panel[16] is
			// above 0, and the down arrow while it is below panel[14].
			if((panel[3] & 32768) != 0 && Screen.tick % 20 != 0) {
				if(panel[16] > 0) {
					Screen.drawChar(g, '\u00b2', Screen.viewWidth - Screen.drawChar(null, '\u00b2', 0, 0, panel[33], -1), 42, panel[33], -1);
				}

				if(panel[16] < panel[14]) {
					Screen.drawChar(g, '\u00b0', Screen.viewWidth - Screen.drawChar(null, '\u00b0', 0, 0, panel[33], -1), Screen.viewHeight - Screen.lineHeight(panel[33]), panel[33], -1);
				}
			}

			if((panel[3] & 128) != 0) {
				drawMode(g);
			}

			if((panel[3] & 8) != 0) {
				if((panel[3] & 32) != 0) {
					if(panel[10] < panel[20]) {
						panel[10] += 8;
					}

					int width = buttonImage.frames[0].getWidth();
					g.drawImage(buttonImage.frames[0], Screen.viewX + (Screen.viewWidth - width >> 1), Screen.viewY + panel[10], Graphics.TOP | Graphics.LEFT);
				} else {
					Screen.drawCentered(g, buttonImage, (byte)15);
				}
			}

			if((panel[3] & 1024) != 0) {
				int rowY = panel[18];
				int rowHeight = 25;
				int first;
				// Past the first page the window keeps the selection on its last row: panel[15] of
				// 2 with selection 3 shows rows 2 and 3.
				if(panel[19] < panel[15]) {
					first = 0;
				} else {
					first = panel[19] - panel[15] + 1;
				}

				int item = first;
				int row = 0;
				while(row < panel[15] && item < menuItems.length) {
					drawMenuRow(g, rowY, item, item == panel[19]);
					item++;
					row++;
					rowY += rowHeight + panel[35];
				}

				// Arrows appear only when the list scrolls: above the first row when rows are
				// hidden above, and below the last row while the selection is not the final item.
				if(panel[15] != menuItems.length && Screen.tick % 20 != 0) {
					rowY += 2;
					if(first > 0) {
						Screen.drawChar(g, '\u00b2', 0, panel[18] - 2 - 8 - 5, 0, Screen.viewWidth);
					}

					if(panel[19] < menuItems.length - 1) {
						Screen.drawChar(g, '\u00b0', 0, rowY - 5, 0, Screen.viewWidth);
					}
				}
			} else if((panel[3] & 2048) != 0) {
				// The prompt draws the body text, then texts 1 and 2 beneath it as the options,
				// with an arrow beside option panel[19].
				int arrowWidth = Screen.drawChar(null, '\u00b1', 0, 0, panel[33], -1);
				int textY = panel[18];
				int optionY = Screen.drawText(g, panel[13], Screen.viewWidth >> 1, textY, 11, Screen.viewWidth, 0, panel[33]) + (lineHeight >> 1);
				int arrowX = (Screen.viewWidth - Screen.textWidth(panel[33], 2) >> 1) - arrowWidth;
				if(Screen.tick % 20 != 0) {
					Screen.drawChar(g, '\u00b1', arrowX, optionY + (panel[19] == 0 ? 0 : lineHeight), panel[33], -1);
				}

				int optionX = arrowX + arrowWidth;
				Screen.drawText(g, 1, optionX, optionY, 0, 0, 0, panel[33]);
				Screen.drawText(g, 2, optionX, optionY + lineHeight, 0, 0, 0, panel[33]);
			} else if((panel[3] & 16384) != 0) {
				panel[24] = Screen.drawText(g, panel[13], Screen.viewWidth >> 1, panel[18], 11, panel[11], panel[16], panel[33]);
			}

			if((panel[3] & 256) != 0) {
				drawMode(g);
			}

			// Bit 262144 sets the forward bit after the first paint, so the screen leaves on the
			// next update.
			if((panel[3] & 262144) != 0) {
				panel[3] |= 2;
			}
		}
	}

	/**
	 * Consumes at most one pending key per call and applies it to the live panel.
	 */
	public static void handleKeys() {
		if (guard17 != Guard.keys[17]) return;
		if(!Screen.keyPending) {
			return;
		}
		Screen.keyPending = false;
		if(panel != null && (panel[3] & 1) != 0) {
			// Bit 524288 lets handleEvent see the key first. When it returns true, no default
			// handling runs.
			if((panel[3] & 524288) != 0 && handleEvent(Screen.keyCode, Screen.keyAction)) {
				return;
			}

			// -6 and the '*' key act as soft keys: with panel[4] bit 2 they go back, and
			// with bit 4 forward. Action 2 moves up and 4 down. Scrolling lists (268435456) stop
			// at the ends, while short lists wrap.
			if(Screen.keyCode != -6 && Screen.keyCode != Canvas.KEY_STAR) {
				if(Screen.keyAction == 2) {
					if((panel[3] & 8192) != 0) {
						--panel[19];
						if(panel[19] < 0) {
							// With five unscrolled items, moving up from item 0 selects item 4; a
							// scrolling list stays at 0.
							panel[19] = (panel[3] & 268435456) == 0 ? panel[14] - 1 : 0;
						}
					} else if((panel[3] & 32768) != 0) {
						if(panel[16] > 0) {
							--panel[16];
						}
					} else if((panel[3] & 2048) != 0) {
						panel[19] = 0;
					}
				} else if(Screen.keyAction == 4) {
					if((panel[3] & 8192) != 0) {
						++panel[19];
						if(panel[19] >= panel[14]) {
							panel[19] = (panel[3] & 268435456) == 0 ? 0 : panel[14] - 1;
						}
					} else if((panel[3] & 32768) != 0) {
						if(panel[16] < panel[14]) {
							++panel[16];
						}
					} else if((panel[3] & 2048) != 0) {
						panel[19] = 1;
					}
				} else if(Screen.keyAction == 1 || Screen.keyCode == Canvas.KEY_NUM5) {
					if((panel[4] & 1) != 0) {
						panel[3] |= 2;
					} else if((panel[3] & 1024) != 0) {
						panel[0] = menuItems[panel[19]] >> 8 & 255;
						panel[3] |= 2;
						handleSelect();
					} else if((panel[3] & 10240) != 0) {
						handleSelect();
					}
				}
			} else if((panel[4] & 2) != 0) {
				panel[3] |= 4;
			} else if((panel[4] & 4) != 0) {
				panel[3] |= 2;
			}
		}
	}

	/**
	 * Fixed menus for screens 3 and 5. Traced through handleKeys and drawMenuRow, 66820 is
	 * 0x010504: text 4, next screen 5, and icon field 1, which draws icon frame 0.
	 */
	public static void loadMenuItems() {
		if (guard14 != Guard.keys[14]) return;
		if(MidletContext.screenId == 3) {
			menuItems = new int[5];
			menuItems[0] = 66820;
			menuItems[1] = 197637;
			menuItems[2] = 133638;
			menuItems[3] = 263687;
			menuItems[4] = 329480;
		} else if(MidletContext.screenId == 5) {
			menuItems = new int[3];
			menuItems[0] = 2049;
			menuItems[1] = 2050;
			menuItems[2] = 328451;
		}
	}

	public static void clearState() {
		if (guard15 != Guard.keys[15]) return;
	}

	/**
	 * Screen-specific result of a select in handleKeys.
	 */
	public static void handleSelect() {
		if (guard17 != Guard.keys[17]) return;
		switch(MidletContext.screenId) {
		case 3:
			// Item text 4 copies slot saveSlot of saveBuffer into saveData. If the header fails
			// its check or record bit 1 is clear, a fresh record is written and the screen goes
			// forward to screen 8 instead of the item's screen.
			if((menuItems[panel[19]] & 255) == 4) {
				copySave(saveSlot, 0);
				if(!readSave() || readSave() && (saveData[0] & 1) == 0) {
					resetSave();
					copySave(saveSlot, 1);
					writeHeader();
					panel[3] |= 2;
					panel[0] = 8;
				}
			}

			break;
		case 5:
			// Item text 1 loads the stored record. Any other item starts a fresh record and writes
			// it.
			if((menuItems[panel[19]] & 255) == 1) {
				copySave(saveSlot, 0);
			} else {
				resetSave();
				copySave(saveSlot, 1);
				writeHeader();
			}

			break;
		// Row 0 moves forward, and on screen 9 also turns music on. Row 1 on screen 9 turns music
		// off and moves forward; on screen 7 it goes back when a back screen exists.
		case 7:
		case 9:
			if(panel[19] == 0) {
				if(MidletContext.screenId == 9) {
					ResourceLoader.setMusicOff(false);
				}

				panel[3] |= 2;
			} else if(MidletContext.screenId == 9) {
				ResourceLoader.setMusicOff(true);
				panel[3] |= 2;
			} else if(panel[1] != -1) {
				panel[3] |= 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the content of screens 2, 6 and 10. layoutPanel calls it for bits 128 or 256, and
	 * updatePanel calls it every frame while bit 16777216 is set.
	 */
	public static void initMode() {
		if (guard15 != Guard.keys[15]) return;
		switch(MidletContext.screenId) {
		case 2:
			Screen.insertText(10, 0, 0, "1.0.0");
			flagImage = ResourceLoader.load(62, 0);
			backdropImage = ResourceLoader.load(41, 0);
			break;
		case 6:
			if((MidletContext.flags & 16384) != 0) {
				MidletContext.flags &= -16385;
				panel[0] = 3;
			}

			// getAppProperty reads the MIDlet-Version attribute from the application descriptor;
			// it is inserted into text block 0 before that block is measured.
			Screen.insertText(0, 0, 0, MidletContext.midlet.getAppProperty("MIDlet-Version"));
			panel[16] = 0;
			// Screen 6 rolls text block 0 upward. panel[14] is its line count, panel[11] the
			// number of lines drawn at once (two more than fit, covering part lines at both
			// edges), and panel[18] starts at the bottom of the view.
			panel[14] = Screen.drawText(null, 0, 0, 0, 11, Screen.viewWidth, 0, panel[33]);
			panel[11] = 2 + Screen.viewHeight / Screen.lineHeight(panel[33]);
			panel[18] = Screen.viewHeight;
			break;
		case 10:
			// Screen 10 lists two settings, text ids 3 and 4, which handleEvent and drawMode match
			// by id.
			menuItems = new int[2];
			menuItems[0] = 3;
			menuItems[1] = 4;
			panel[14] = menuItems.length;
			break;
		default:
			break;
		}
	}

	/**
	 * Called when panel[7] expires with bit 1048576 set. On screen 2 it clears bit 2097152, so
	 * drawMode returns to text 9.
	 */
	public static void endPanelTimer() {
		if (guard14 != Guard.keys[14]) return;
		if(MidletContext.screenId == 2) {
			panel[3] &= -2097153;
		}
	}

	public static void tickPanel() {
		if (guard14 != Guard.keys[14]) return;
	}

	/**
	 * Key hook for screens with bit 524288. Returns true only when the key was fully handled.
	 */
	public static boolean handleEvent(int key, int action) {
		if (guard14 != Guard.keys[14]) return false;
		if(MidletContext.screenId == 2) {
			if(key == Canvas.KEY_POUND) {
				// On screen 2 the # key sets bits 2097152 and 1048576 and a 48-frame countdown, so
				// drawMode shows text 10 until endPanelTimer clears it.
				panel[3] |= 3145728;
				panel[7] = 48;
			}
		} else if(MidletContext.screenId == 6) {
			if(key == -6) {
				panel[3] |= 2;
			}
		} else if(MidletContext.screenId == 10) {
			// On screen 10, keys -7, Canvas.FIRE or 5 save the header with the current sound
			// setting and move forward.
			if(key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
				writeHeader();
				panel[3] |= 2;
				return true;
			}

			if(action == 8 || action == 16) {
				switch(menuItems[panel[19]] & 255) {
				case 3:
					// Left or right (actions 8 or 16) toggles the selected setting. When
					// toggleMusic returns false, the screen's track is requested with options 6,
					// which forgets the current track so that it loads again.
					if(!ResourceLoader.toggleMusic()) {
						selectTrack(panel[26], 6);
					}
					break;
				case 4:
					sound ^= 1;
					break;
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Screen-specific drawing for screens 2, 6 and 10, called from drawPanel.
	 */
	public static void drawMode(Graphics g) {
		if (guard14 != Guard.keys[14]) return;
		switch(MidletContext.screenId) {
		case 2: {
			if(backdropImage != null) {
				int width = backdropImage.frames[0].getWidth();
				int height = backdropImage.frames[0].getHeight();
				// panel[11] is the backdrop's x offset in 8.8, moving 1 pixel per frame. When
				// fewer than viewWidth pixels remain to the right, a second region from x 0 fills
				// the gap: with width 300 and offset 250, 50 pixels are drawn first and then
				// viewWidth - 50 from the start.
				panel[11] += 256;
				if(panel[11] >= width << 8) {
					panel[11] = 0;
				}

				int offset = panel[11] >> 8;
				int remaining = width - offset;
				int top = 0;
				if(height < Screen.viewHeight) {
					top = Screen.viewHeight - height >> 1;
				}

				g.drawRegion(backdropImage.frames[0], offset, 0, Math.min(remaining, Screen.viewWidth), height, Sprite.TRANS_NONE, Screen.viewX, Screen.viewY + top, Graphics.TOP | Graphics.LEFT);
				if(remaining < Screen.viewWidth) {
					g.drawRegion(backdropImage.frames[0], 0, 0, Screen.viewWidth - remaining, height, Sprite.TRANS_NONE, Screen.viewX + remaining, Screen.viewY + top, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The flag image sits in the bottom-right corner. The text is measured first so that
			// its last line ends at the bottom of the view.
			int flagX = Screen.viewWidth - flagImage.frames[0].getWidth();
			int flagY = Screen.viewHeight - flagImage.frames[0].getHeight();
			g.drawImage(flagImage.frames[0], Screen.viewX + flagX, Screen.viewY + flagY, Graphics.TOP | Graphics.LEFT);
			int textId = (panel[3] & 2097152) == 0 ? 9 : 10;
			int lines = Screen.drawText(null, textId, 0, 0, 11, 16842752 | Screen.viewWidth, 0, panel[33]);
			Screen.drawText(g, textId, Screen.viewWidth >> 1, Screen.viewHeight - lines * Screen.lineHeight(panel[33]), 11, 16777216 | lines << 16 | Screen.viewWidth, 0, panel[33]);
			break;
		}
		case 6: {
			int lineHeight = Screen.lineHeight(panel[33]);
			// The text rises one pixel per frame. Once it has moved a full line, panel[18] steps
			// back a line and panel[16] skips one line, and after the last line the screen moves
			// forward.
			panel[18]--;
			if(panel[18] < -lineHeight) {
				panel[18] += lineHeight;
				panel[16]++;
				if(panel[16] >= panel[14]) {
					panel[3] |= 2;
				}
			}

			Screen.drawText(g, 0, Screen.viewWidth >> 1, panel[18], 11, panel[11] << 16 | Screen.viewWidth, panel[16], panel[33]);
			break;
		}
		case 10: {
			int onWidth = Screen.textWidth(panel[33], 1);
			int offWidth = Screen.textWidth(panel[33], 2);
			int labelWidth = 0;
			for(int n = 0; n < menuItems.length; n++) {
				int width = Screen.textWidth(panel[33], menuItems[n]);
				if(width > labelWidth) {
					labelWidth = width;
				}
			}
			// The box is as wide as the longest label, the wider value text and two arrows, plus
			// 22 pixels of spacing. It is centred horizontally, and its rows are centred between
			// two 42-pixel margins.
			int boxWidth = labelWidth + Math.max(onWidth, offWidth) + Screen.drawChar(null, '\u00b3', 0, 0, panel[33], -1) * 2 + 10 + 12;
			int left = Screen.viewWidth - boxWidth >> 1;
			int rowHeight = 4 + Screen.lineHeight(panel[33]);
			int rowY = 42 + (Screen.viewHeight - 84 - menuItems.length * rowHeight >> 1);
			int row = 0;
			int valueText = 0;
			while(row < menuItems.length) {
				int x = left;
				Screen.drawText(g, menuItems[row], x, rowY, 0, 0, 0, panel[33]);
				// Unselected rows pass null, so their arrows are not drawn, while the returned
				// value still positions the value text on every row.
				int valueX = Screen.drawChar(panel[19] == row ? g : null, '\u00b3', x + (labelWidth + 10), rowY, panel[33], -1);
				valueX += 4;

				switch(menuItems[row]) {
				case 3:
					valueText = !ResourceLoader.isMusicOff() ? 1 : 2;
					break;
				case 4:
					valueText = (sound & 1) != 0 ? 1 : 2;
					break;
				default:
					break;
				}

				int arrowX = Screen.drawText(g, valueText, valueX, rowY, 65536, 0, 0, panel[33]);
				arrowX += 4;
				Screen.drawChar(panel[19] == row ? g : null, '\u00b1', arrowX, rowY, panel[33], -1);
				row++;
				rowY += rowHeight;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws one menu row. The slide offset lives in bits 24-31 of the item so that it carries over
	 * between frames. A highlighted row resets it to 0 and takes its icon from buttonImage instead
	 * of flagImage.
	 */
	public static void drawMenuRow(Graphics g, int rowY, int item, boolean highlighted) {
		if (guard17 != Guard.keys[17]) return;
		int top = Screen.viewY;
		int offset;
		if(highlighted) {
			menuItems[item] &= 16777215;
			offset = 0;
			menuItems[item] |= (offset & 255) << 24;
			int x = offset + Screen.viewX;
			g.drawRegion(flagImage.frames[0], 32, 24, 24, 18, Sprite.TRANS_NONE, x, top + rowY + 3, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(flagImage.frames[0], 0, 24, 32, 24, Sprite.TRANS_NONE, x + 24, top + rowY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(flagImage.frames[0], 32, 0, 112, 24, Sprite.TRANS_NONE, x + 24 + 32, Screen.viewY + rowY, Graphics.TOP | Graphics.LEFT);
			if((menuItems[item] >> 16 & 255) > 0) {
				g.drawRegion(buttonImage.frames[0], ((menuItems[item] >> 16 & 255) - 1) * 32, 0, 32, 24, Sprite.TRANS_NONE, x + 136, top + rowY + 1, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Unselected rows slide out to the left, 4 pixels per frame up to 16
			int slide = menuItems[item] >> 24 & 255;
			if(slide < 16) {
				slide += 4;
			}
			menuItems[item] &= 16777215;
			menuItems[item] |= (slide & 255) << 24;
			offset = -slide;
			int x = offset + Screen.viewX;
			g.setColor(6488132);
			g.fillRect(x, top + rowY + 3, 24, 18);
			g.drawRegion(flagImage.frames[0], 0, 0, 32, 24, Sprite.TRANS_NONE, x + 24, top + rowY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(flagImage.frames[0], 32, 0, 112, 24, Sprite.TRANS_NONE, x + 24 + 32, Screen.viewY + rowY, Graphics.TOP | Graphics.LEFT);
			if((menuItems[item] >> 16 & 255) > 0) {
				g.drawRegion(flagImage.frames[0], ((menuItems[item] >> 16 & 255) - 1) * 32, 48, 32, 24, Sprite.TRANS_NONE, x + 136, top + rowY + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Labels move with their row because offset is added to the text x in panel[17].
		Screen.drawText(g, menuItems[item] & 255, offset + panel[17], rowY + 4, 0, 0, 0, panel[33]);
	}

	/**
	 * Loads the static tables that the level code reads; unloadAssets drops them.
	 */
	public static void loadAssets() {
		if (guard15 != Guard.keys[15]) return;
		panelData = Screen.loadBytes(179);
		tileData = Screen.loadBytes(178);
		levelData = Screen.loadBytes(181);
		unitType = Screen.loadShorts(180);
		eventTable = Screen.loadInts(183);
		itemTable = Screen.loadInts(184);
	}

	public static void unloadAssets() {
		if (guard15 != Guard.keys[15]) return;
		panelData = null;
		tileData = null;
		levelData = null;
		unitType = null;
		eventTable = null;
		itemTable = null;
	}

	public static void resetStage() {
		if (guard16 != Guard.keys[16]) return;
		stage = 0;
	}

	public static void runStage() {
		if (guard15 != Guard.keys[15]) return;
		// Each call runs one stage and then advances. dispatchEvent calls it once per frame while
		// loadState is 0. Stage 2 returns without advancing while loadLevelMap reports true, so it is
		// retried next frame. Stage 4 (beginLevel) sets loadState to 1, which ends the sequence.
		switch(stage) {
		case 0:
			loadStage();
			createLayers();
			break;
		case 1:
			startLevel();
			break;
		case 2:
			if(mapId != -1) {
				if(loadLevelMap()) {
					return;
				}

				buildUnits();
			}

			break;
		case 3:
			loadLevelResources();
			break;
		case 4:
			beginLevel();
			break;
		default:
			break;
		}

		stage++;
	}

	/**
	 * Allocates the per-stage arrays and the holders for both layers. finishFade restarts runStage
	 * at stage 1, so these survive between level types until unloadStage.
	 */
	public static void loadStage() {
		if (guard14 != Guard.keys[14]) return;
		rankGrid = Screen.loadBytes(182);
		buffer = new int[20];
		components = new ImageBank[2];
		resourceSlots = new int[15];
		// initial is true here because the slots were just allocated and hold no handles to
		// release.
		clearResources(true);
		layers = new Layer[2];
		initSprites(30);
	}

	public static void unloadStage() {
		if (guard17 != Guard.keys[17]) return;
		freeSprites();
		clearResources(false);
		resourceSlots = null;
		components = null;
		buffer = null;
		releaseLayers();
		layers = null;
		rankGrid = null;
		units = null;
	}

	/**
	 * Zeroes buffer, releases the component banks and resets each resource slot to -1. The old
	 * handles are released first only when initial is false.
	 */
	public static void clearResources(boolean initial) {
		if (guard15 != Guard.keys[15]) return;
		if(buffer != null) {
			for(int n = 0; n < buffer.length; n++) {
				buffer[n] = 0;
			}
		}

		if(components != null) {
			for(int n = 0; n < components.length; n++) {
				ResourceLoader.release(components[n]);
				components[n] = null;
			}
		}

		if(resourceSlots != null) {
			for(int n = 0; n < resourceSlots.length; n++) {
				if(!initial) {
					Screen.releaseResource(resourceSlots[n], 3);
				}
				resourceSlots[n] = -1;
			}
		}
	}

	/**
	 * Loads map mapId with the resource in byte 9 of the saveData[1] row. The byte is masked to
	 * 0-255 unless it is -1, which is passed unchanged. runStage retries stage 2 while this
	 * returns true.
	 */
	public static boolean loadLevelMap() {
		if (guard16 != Guard.keys[16]) return false;
		int resourceId = levelData[saveData[1] * 12 + 9];
		if(resourceId != -1) {
			resourceId &= 255;
		}

		return Screen.loadMap(mapId, -1, resourceId, 4);
	}

	public static void ensureSlot(int slot) {
		if (guard14 != Guard.keys[14]) return;
		if(resourceSlots[slot] == -1) {
			// tileData has three bytes per slot, and byte 2 holds the resource to load. The mask
			// keeps ids above 127 positive.
			resourceSlots[slot] = Screen.loadResource(tileData[slot * 3 + 2] & 255, -1, 3);
		}
	}

	/**
	 * Loads the assets of the level type. Types 0-2 use tile slots and layer skins; the other
	 * types pick a single hint image by type.
	 */
	public static void loadLevelResources() {
		if (guard14 != Guard.keys[14]) return;
		if(type <= 2) {
			ensureSlot(0);
			ensureSlot(1);
			ensureSlot(5);
			((UnitLayer)layers[0]).setSkin(0);
			((UnitLayer)layers[1]).setSkin(levelData[saveData[1] * 12 + 3] & 255);
			components[0] = ResourceLoader.load(61, 0);
			if(type == 1) {
				ensureSlot(4);
				// Type 1 also needs slot 4, whose animation 0 frame count becomes spinnerFrames.
				spinnerFrames = Screen.frameCount(0, (byte[])Screen.resources[resourceSlots[4]]);
				if(level == 7) {
					components[1] = ResourceLoader.load(57, 0);
				}
			} else {
				ensureSlot(3);
			}
		} else {
			int imageId = 35;
			if(type == 14) {
				imageId = 40;
			} else if(type != 5 && type != 6 && type != 15) {
				if(type == 9) {
					if((gameFlags & 33554432) != 0) {
						imageId = 39;
					} else {
						imageId = 34;
					}
				} else if(type != 12 && type != 13) {
					if(type == 11) {
						imageId = 38;
					}
				} else {
					imageId = 37;
				}
			} else {
				imageId = 36;
			}

			hintImage = ResourceLoader.load(imageId, 0);
			// Image 37 also gets a recoloured copy in backdropImage, and drawGame alternates the
			// two each tick.
			if(imageId == 37) {
				backdropImage = ResourceLoader.recolor(hintImage, Screen.loadPalette(203), -1);
			}
		}
	}

	/**
	 * Each layer receives its index in buffer[0] and 0 in buffer[1] through init.
	 */
	public static void createLayers() {
		if (guard15 != Guard.keys[15]) return;
		layers[0] = new UnitLayer();
		buffer[0] = 0;
		buffer[1] = 0;
		layers[0].init(buffer);
		layers[1] = new UnitLayer();
		buffer[0] = 1;
		buffer[1] = 0;
		layers[1].init(buffer);
	}

	public static void pauseLayers() {
		if (guard14 != Guard.keys[14]) return;
		if(layers != null) {
			for(int n = 0; n < layers.length; ++n) {
				if(layers[n] != null) {
					layers[n].stop();
				}
			}
		}
	}

	public static void releaseLayers() {
		if (guard16 != Guard.keys[16]) return;
		if(layers != null) {
			for(int n = 0; n < layers.length; ++n) {
				if(layers[n] != null) {
					layers[n].release();
					layers[n] = null;
				}
			}
		}
	}

	/**
	 * Points a layer's animation data at the resource in a slot that must already be loaded, and
	 * restarts its animation 0.
	 */
	public static void assignLayerData(int layer, int slot) {
		if (guard14 != Guard.keys[14]) return;
		layers[layer].animData = (byte[])Screen.resources[resourceSlots[slot]];
		layers[layer].setAnimation(0);
	}

	// Packed unit: bit0 active, bit1 on screen, kind in bits 4-8, timer in bits 9-16,
	// animation frame in bits 17-24, object index in bits 25-31
	public static void buildUnits() {
		if (guard17 != Guard.keys[17]) return;
		// The first pass counts objects whose masked header equals 49152; the second allocates
		// units and fills it. The object's low byte indexes units, so it must be below that count.
		int count = 0;
		for(int pass = 0; pass < 2; pass++) {
			if(pass == 1) {
				units = new int[count];
			}

			int offset = 0;
			int index = 0;
			while(index < Screen.objectCount) {
				// Objects are five ints each: a packed header, then left, top, right and bottom,
				// as the overlap test in updateUnits reads them.
				if((Screen.objects[offset] & 57344) == 49152) {
					if(pass == 1) {
						int kind = (Screen.objects[offset] & 3840) >> 8;
						int id = Screen.objects[offset] & 255;
						// The kind comes from header bits 8-11. The kind's third unitType short is
						// ORed in as the starting flags, such as flag 4, which makes advanceUnits
						// loop the animation.
						units[id] = (index & 127) << 25 | (kind & 31) << 4 | 1;
						units[id] |= unitType[kind * 5 + 2];
					}
					count++;
				}
				index++;
				offset += 5;
			}
		}
	}

	/**
	 * Per-frame unit pass. It marks units near the view as on screen, lets each layer with health
	 * touch the active units it overlaps, then animates.
	 */
	public static void updateUnits() {
		if (guard17 != Guard.keys[17]) return;
		for(int n = 0; n < units.length; ++n) {
			// Flag 8 keeps the on-screen bit set even when the unit is out of view.
			if((units[n] & 8) == 0) {
				units[n] &= -3;
			}
		}

		// The query box reaches 64 pixels past each side of the view, so units just off screen
		// keep animating.
		int found = Screen.queryObjects(-64, -64, Screen.viewWidth + 128, Screen.viewHeight + 128, 49152, buffer, 0, true);
		for(int n = 0; n < found; ++n) {
			int offset = buffer[n] * 5;
			int id = Screen.objects[offset] & 255;
			units[id] |= 2;
		}

		for(int p = 0; p < 2; ++p) {
			UnitLayer unit = (UnitLayer)layers[p];
			if(unit.health != 0) {
				int left = (unit.posX >> 8) - 12;
				int right = left + 24;
				int top = (unit.posY >> 8) - 12;
				int bottom = top + 24;
				// The second query stores its results from buffer index 10, and the loop reads
				// from 10 up to the returned value. A 24-pixel box around the layer's position is
				// tested against each active unit's bounds.
				int hits = Screen.queryObjects(left - 12, top - 12, 36, 36, 49152, buffer, 10, false);
				for(int h = 10; h < hits; ++h) {
					int offset = buffer[h] * 5;
					int id = Screen.objects[offset] & 255;
					if((units[id] & 1) != 0 && right >= Screen.objects[offset + 1] && bottom >= Screen.objects[offset + 2] && left <= Screen.objects[offset + 3] && top <= Screen.objects[offset + 4]) {
						unit.touchObject(id);
					}
				}
			}
		}

		advanceUnits();
	}

	// Sort key: id in bits 0-7, x in bits 8-18, y in bits 19-31
	public static int collectUnits(int start, int[] keys, int base) {
		if (guard15 != Guard.keys[15]) return 0;
		// Adds a key for each active, on-screen unit. Kinds 6 and up sort by their centre, lower
		// kinds by their bottom edge. Keys are dropped once keys is full.
		int count = start;
		for(int n = 0; n < units.length; ++n) {
			if((units[n] & 3) == 3) {
				int offset = (units[n] >> 25 & 127) * 5;
				int x = Screen.objects[offset + 1] + Screen.objects[offset + 3] >> 1;
				int y;
				if((units[n] >> 4 & 31) >= 6) {
					y = Screen.objects[offset + 2] + Screen.objects[offset + 4] >> 1;
				} else {
					y = Screen.objects[offset + 4];
				}

				if(count < keys.length) {
					// Example: unit 3 with base 32 at x 100, y 200 packs as 200 << 19 | 100 << 8 |
					// 35, and drawSorted sends id 35 to drawUnit for unit 3.
					keys[count++] = (x & 2047) << 8 | (y & 8191) << 19 | (n + base & 255);
				}
			}
		}

		return count;
	}

	/**
	 * Second pass after the sorted one. drawUnit skips kinds 4 and 5 in the sorted pass, and they
	 * are drawn here on top, but only when byte 11 of the level row has bit 2.
	 */
	public static void drawUnits(Graphics g, int count, int[] keys) {
		if (guard15 != Guard.keys[15]) return;
		if((levelData[level * 12 + 11] & 2) != 0) {
			for(int n = 0; n < count; ++n) {
				int key = keys[n];
				int id = key & 255;
				if(id >= 32) {
					int unit = id - 32;
					int kind = units[unit] >> 4 & 31;
					if(kind == 4 || kind == 5) {
						drawUnit(g, unit, key >> 8 & 2047, key >> 19 & 8191, true);
					}
				}
			}
		}

		// In type 0, flag 131072 from advanceUnits adds frame 7 of animation 0 from slot 0 at the
		// view centre.
		if(type == 0 && (gameFlags & 131072) != 0) {
			Screen.drawAnimation(g, Screen.viewWidth >> 1, Screen.viewHeight >> 1, 0, 7, -1, true, 0, (byte[])Screen.resources[resourceSlots[0]]);
		}
	}

	/**
	 * Advances units marked on screen. Inactive units count their timer down and turn active at
	 * zero, except kinds 4, 5, 14 and 15; active units with an animation slot step through its
	 * frames.
	 */
	public static void advanceUnits() {
		if (guard17 != Guard.keys[17]) return;
		for(int n = 0; n < units.length; ++n) {
			if((units[n] & 2) != 0) {
				int timer = units[n] >> 9 & 255;
				int kind = units[n] >> 4 & 31;
				if((units[n] & 1) == 0) {
					if(kind != 14 && kind != 15 && kind != 4 && kind != 5) {
						if(--timer <= 0) {
							timer = 0;
							units[n] |= 1;
						}

						// -130561 is ~0x1FE00, which clears the timer in bits 9-16 before the new
						// value goes in.
						units[n] &= -130561;
						units[n] |= (timer & 255) << 9;
					}
				} else {
					// unitType holds five shorts per kind: resource slot (negative for none),
					// animation, starting flags, line colour and line height.
					short slot = unitType[kind * 5 + 0];
					if(slot >= 0) {
						short anim = unitType[kind * 5 + 1];
						int animFrame = units[n] >> 17 & 255;
						int duration = Screen.frameDuration(animFrame, anim, (byte[])Screen.resources[resourceSlots[slot]]);
						// The timer counts ticks within the current frame. Once it passes the
						// frame's duration the animation frame steps and the timer clears. At the
						// last frame, units with flag 4 wrap to frame 0, and the others hold the
						// last frame.
						if(++timer <= duration) {
							units[n] &= -130561;
							units[n] |= (timer & 255) << 9;
						} else {
							units[n] &= -130561;
							int frames = Screen.frameCount(anim, (byte[])Screen.resources[resourceSlots[slot]]);
							boolean ended = ++animFrame >= frames;
							if(ended) {
								if((units[n] & 4) != 0) {
									animFrame = 0;
								} else {
									animFrame = frames - 1;
								}
							}

							// Kind 0 is the start signal. It is held on frame 0 for the first
							// 16 frames. A non-zero frame tag sets 131072, and drawUnits then
							// plays an extra animation. Reaching the end sets 16384, which
							// updateStart waits for.
							if(kind == 0) {
								gameFlags &= -131073;
								if(frame < 16) {
									animFrame = 0;
								} else if((gameFlags & 16384) == 0) {
									if(!ended) {
										if(Screen.frameTag(animFrame, anim, (byte[])Screen.resources[resourceSlots[slot]]) != 0) {
											gameFlags |= 131072;
										}
									} else {
										gameFlags |= 16384;
									}
								}
							}

							units[n] &= 0xfe01ffff;
							units[n] |= (animFrame & 255) << 17;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws one unit at world x, y. In the sorted pass (behind false), kinds 4 and 5 are left for
	 * drawUnits.
	 */
	public static void drawUnit(Graphics g, int unit, int x, int y, boolean behind) {
		if (guard15 != Guard.keys[15]) return;
		int kind = units[unit] >> 4 & 31;
		if(!behind && (kind == 4 || kind == 5)) {
			return;
		}
		short slot = unitType[kind * 5 + 0];
		short anim = unitType[kind * 5 + 1];
		int animFrame = units[unit] >> 17 & 255;
		int screenX = Screen.toScreenX(0, x);
		int screenY = Screen.toScreenY(0, y);
		if(kind == 2) {
			// spinnerFrames is the frame count read in loadLevelResources for type 1. Kind 2 cycles
			// through that many frames using the global frame counter, so spinnerFrames must be
			// non-zero whenever a kind 2 unit is drawn.
			animFrame = frame % spinnerFrames;
		}

		if(slot >= 0) {
			// Kinds 6 and up first draw a vertical line upward from their base in the kind's
			// colour and length.
			if(kind >= 6) {
				g.setColor(unitType[kind * 5 + 3]);
				g.drawLine(Screen.viewX + screenX, Screen.viewY + screenY, Screen.viewX + screenX, Screen.viewY + screenY - unitType[kind * 5 + 4]);
			}

			Screen.drawAnimation(g, screenX, screenY, anim, animFrame, -1, true, 0, (byte[])Screen.resources[resourceSlots[slot]]);
		}

		// In type 0, kind 3 shows its object bounds as a box until the start finishes (16384).
		// Kind 0 has its frame field cleared during the first 16 frames.
		if(type == 0) {
			if(kind == 3 && (gameFlags & 16384) == 0) {
				int offset = (units[unit] >> 25 & 127) * 5;
				Screen.drawBox(0, g, Screen.objects[offset + 1] - Screen.camera[10], Screen.objects[offset + 2] - Screen.camera[11], Screen.objects[offset + 3] - Screen.objects[offset + 1], Screen.objects[offset + 4] - Screen.objects[offset + 2], false, 0, 0);
			} else if(kind == 0 && frame < 16) {
				units[unit] &= 0xfe01ffff;
			}
		}
	}

	public static void initSprites(int size) {
		if (guard14 != Guard.keys[14]) return;
		spriteX = new short[size];
		spriteY = new short[size];
		spriteState = new int[size];
		clearSprites();
	}

	public static void freeSprites() {
		if (guard16 != Guard.keys[16]) return;
		spriteX = null;
		spriteY = null;
		spriteState = null;
	}

	/**
	 * Marks every slot free (-1) and zeroes the count. spriteState must already be allocated by
	 * initSprites.
	 */
	public static void clearSprites() {
		if (guard17 != Guard.keys[17]) return;
		spriteCount = 0;
		for(int n = 0; n < spriteState.length; n++) {
			spriteState[n] = -1;
		}
	}

	/**
	 * Stores a sprite in the first free slot. Coordinates must be non-negative, and only 11 bits
	 * of x and 13 of y survive in sort keys. Flag 1 attaches the sprite to layer owner, 2 loops
	 * it, and 4 holds each frame for its duration.
	 */
	public static void addSprite(int x, int y, int slot, int anim, int animFrame, int flags, int owner) {
		if (guard14 != Guard.keys[14]) return;
		if(spriteCount < spriteState.length && x >= 0 && y >= 0) {
			int index = 0;
			// The search is bounded by the array length, and since spriteCount is below the length
			// a free slot exists.
			for(int tries = 0; tries < spriteState.length && spriteState[index] != -1; ++tries) {
				++index;
				if(index >= spriteState.length) {
					index = 0;
				}
			}

			spriteX[index] = (short)x;
			spriteY[index] = (short)y;
			spriteState[index] = (animFrame & 127) | (slot & 63) << 7 | (anim & 255) << 13 | (owner & 255) << 21 | (flags & 7) << 29;
			++spriteCount;
		}
	}

	/**
	 * Keys use id n + base. With base 2 and 30 slots the ids are 2-31, the range that drawSorted
	 * sends to drawSprite.
	 */
	public static int collectSprites(int start, int[] keys, int base) {
		if (guard15 != Guard.keys[15]) return 0;
		for(int n = 0; n < spriteState.length; ++n) {
			if(spriteState[n] != -1 && start < keys.length) {
				keys[start++] = (spriteX[n] & 2047) << 8 | (spriteY[n] & 8191) << 19 | (n + base & 255);
			}
		}

		return start;
	}

	/**
	 * Steps each live sprite one frame, or with flag 4 one tick of the frame's duration, counted
	 * in bits 21-28; a duration of -1 steps at once. Past the last frame, looping sprites restart
	 * and the others free their slot.
	 */
	public static void updateSprites() {
		if (guard16 != Guard.keys[16]) return;
		for(int n = 0; n < spriteState.length; n++) {
			int state = spriteState[n];
			if(state != -1) {
				int slot = state >> 7 & 63;
				int animFrame = state & 127;
				int anim = state >> 13 & 255;
				int flags = state >> 29 & 7;
				int timer = state >> 21 & 255;
				if((flags & 4) != 0) {
					int duration = Screen.frameDuration(animFrame, anim, (byte[])Screen.resources[resourceSlots[slot]]);
					if(duration != -1 && ++timer <= duration) {
						spriteState[n] &= 0xe01fffff;
						spriteState[n] |= (timer & 255) << 21;
						continue;
					}
				}

				++animFrame;
				if(animFrame >= Screen.frameCount(anim, (byte[])Screen.resources[resourceSlots[slot]])) {
					if((flags & 2) == 0) {
						spriteState[n] = -1;
						--spriteCount;
						continue;
					}

					animFrame = 0;
				}

				spriteState[n] &= -128;
				spriteState[n] |= animFrame & 127;
			}
		}
	}

	/**
	 * Draws a live sprite. With flag 1, x and y are offsets from the owner layer's position,
	 * shifted by the layer's draw offset and lifted by its speed in pixels.
	 */
	public static void drawSprite(Graphics g, int index, int x, int y) {
		if (guard16 != Guard.keys[16]) return;
		int state = spriteState[index];
		if(state == -1) {
			return;
		}
		int animFrame = state & 127;
		int slot = state >> 7 & 63;
		int anim = state >> 13 & 255;
		int flags = state >> 29 & 7;
		int owner = state >> 21 & 255;
		int screenX;
		int screenY;
		// Flag 1 attaches the sprite to the layer given in the owner field
		if((flags & 1) != 0) {
			int worldX = x + (layers[owner].posX >> 8);
			int worldY = y + (layers[owner].posY >> 8);
			screenX = Screen.toScreenX(0, worldX) - layers[owner].drawOffsetX;
			screenY = Screen.toScreenY(0, worldY) - layers[owner].drawOffsetY - (layers[owner].speed >> 8);
		} else {
			screenX = Screen.toScreenX(0, x);
			screenY = Screen.toScreenY(0, y);
		}

		Screen.drawAnimation(g, screenX, screenY, anim, animFrame, -1, true, 0, (byte[])Screen.resources[resourceSlots[slot]]);
	}

	/**
	 * Mode bits accumulate. The 84-int array holds 12 particles of 7 ints and is allocated only
	 * when no mode was active. Mode 1 scatters streaks over the camera area widened by 48 pixels
	 * on each side.
	 */
	public static void initParticles(int mode) {
		if (guard16 != Guard.keys[16]) return;
		if(particleMode == 0) {
			particles = new int[84];
		}

		particleMode |= mode;
		int left = Screen.camera[10];
		int top = Screen.camera[11];
		int width = Screen.camera[12];
		int height = Screen.camera[13];
		if((particleMode & 1) != 0) {
			for(int p = 0; p < 84; p += 7) {
				particles[p + 0] = Screen.random(left - 48, left + width + 48);
				particles[p + 1] = Screen.random(top, top + height);
				int dx = Screen.random(4, 5);
				particles[p + 2] = dx;
				int dy = Screen.random(32, 40);
				particles[p + 3] = dy;
				int length = Screen.random(80, 200);
				// The trail is the velocity scaled by length/256: length 128 with dy 32 gives a
				// 16-pixel drop.
				particles[p + 4] = length * dx >> 8;
				particles[p + 5] = length * dy >> 8;
				// Life 32 counts frames until the trail collapses to a point.
				particles[p + 6] = 32;
			}
		}
	}

	public static void freeParticles() {
		if (guard17 != Guard.keys[17]) return;
		particles = null;
		particleMode = 0;
	}

	/**
	 * Draws each streak as a line and moves it by its velocity. A particle whose trail has
	 * collapsed, or which has left the widened area or fallen below it, restarts at a random x on
	 * the top edge with full life.
	 */
	public static void drawParticles(Graphics g) {
		if (guard15 != Guard.keys[15]) return;
		if(particleMode != 0 && particles != null) {
			int left = Screen.camera[10];
			int top = Screen.camera[11];
			int width = Screen.camera[12];
			int height = Screen.camera[13];
			int originX = Screen.viewX;
			int originY = Screen.viewY;
			if((particleMode & 1) != 0) {
				g.setColor(14540253);
				int minX = left - 48;
				int maxX = left + width + 48;
				for(int p = 0; p < 84; p += 7) {
					int startX = originX + Screen.toScreenX(0, particles[p + 0]);
					int endX = startX;
					int startY = originY + Screen.toScreenY(0, particles[p + 1]);
					int endY = startY;
					--particles[p + 6];
					if(particles[p + 6] > 0) {
						endX += particles[p + 4];
						endY += particles[p + 5];
					}

					g.drawLine(startX, startY, endX, endY);
					particles[p + 0] += particles[p + 2];
					particles[p + 1] += particles[p + 3];
					if(particles[p + 0] < minX || particles[p + 0] > maxX || endX == startX || particles[p + 1] > top + height) {
						particles[p + 6] = 32;
						particles[p + 0] = Screen.random(minX, maxX);
						particles[p + 1] = top;
					}
				}
			}
		}
	}

	public static void initGame() {
		if (guard14 != Guard.keys[14]) return;
		sortKeys = new int[32];
		loadAssets();
	}

	public static void freeGame() {
		if (guard15 != Guard.keys[15]) return;
		unloadAssets();
		sortKeys = null;
	}

	/**
	 * Prepares a play session. A record at level 11 or beyond is replaced by a fresh one,
	 * per-level counters are reset, and the first type is 3 when saveData[0] bit 2 is set and 11
	 * otherwise. runStage then starts from stage 0.
	 */
	public static void enterLevel() {
		if (guard14 != Guard.keys[14]) return;
		if(saveData[1] >= 11) {
			resetSave();
			copySave(saveSlot, 1);
			writeHeader();
		}

		MidletContext.flags &= -16385;
		stats = new int[10];
		pendingEvent = -1;
		eventDelay = 0;
		gameFlags = 1;
		// Angle from the view centre to its corner for drawCompass; both halves are scaled by 1024
		// before atan2.
		compassCorner = ResourceLoader.atan2((Screen.viewWidth >> 1) * 1024, (Screen.viewHeight >> 1) * 1024);
		loadState = 0;
		lastTarget = -1;
		idleCounter = 0;
		visibleCount = 0;
		cursor = 0;
		shakeTimer = 0;
		if((saveData[0] & 2) != 0) {
			type = 3;
		} else {
			type = 11;
		}

		resetStage();
	}

	/**
	 * Ends the level and frees the stage, setting MidletContext flag 131072, as stepFade and
	 * closeDialog also do.
	 */
	public static void exitLevel() {
		if (guard15 != Guard.keys[15]) return;
		releaseLevel();
		stats = null;
		unloadStage();
		MidletContext.flags |= 131072;
	}

	/**
	 * Releases what one level type loaded and sets loadState to 0, so the next dispatchEvent runs
	 * runStage again. Layers are stopped but kept.
	 */
	public static void releaseLevel() {
		if (guard16 != Guard.keys[16]) return;
		releasePortraits();
		releaseForm();
		releaseStandingIcons();
		ResourceLoader.release(components[1]);
		components[1] = null;
		freeParticles();
		ResourceLoader.release(hintImage);
		hintImage = null;
		ResourceLoader.release(backdropImage);
		backdropImage = null;
		Screen.freeTexts();
		Screen.freeCache();
		textChars = null;
		textData = null;
		pauseLayers();
		clearResources(false);
		loadState = 0;
	}

	/**
	 * Stage 1: sets mapId, the next type and the text block for the current type, then looks for
	 * the first story event through advanceStory(1).
	 */
	public static void startLevel() {
		if (guard17 != Guard.keys[17]) return;
		int textId = 167;
		mapId = -1;
		// Clears bits left by the previous level, among them 2097152 and 4194304, which drawFade
		// reads.
		gameFlags &= -7340193;
		Screen.setColors(4594816, 16777215);
		// stats[8] and stats[9] start from the saved meters, so events and updateForm change these
		// copies.
		stats[8] = saveData[5];
		stats[9] = saveData[6];
		switch(type) {
		case 0:
			// levelData rows are 12 bytes: 0-2 the map for types 0-2, 3 a skin and item index, 4 a
			// text, 5 an event, 6 a rival row, 7 favoured, 8 weather, 9 a resource, 10 a track, 11
			// flags.
			mapId = levelData[level * 12 + 0] & 255;
			nextMode = 1;
			cameraLead = 0;
			gameFlags |= 128;
			break;
		case 1:
			mapId = levelData[level * 12 + 1] & 255;
			nextMode = 2;
			cameraLead = 60;
			gameFlags |= 128;
			break;
		case 2:
			mapId = levelData[level * 12 + 2] & 255;
			break;
		case 3:
			if((saveData[0] & 4) != 0) {
				nextMode = 7;
			} else {
				nextMode = 4;
			}

			textId = 174;
			level = saveData[1];
			if(level == 10) {
				// Level 10 takes its row from level 4 + saveData[8], the rival picked by
				// computeStandings. The copy overwrites row 10 (offset 120) in place.
				int source = (4 + saveData[8]) * 12;
				for(int n = 0; n < 12; ++n) {
					levelData[120 + n] = levelData[source + n];
				}
			}

			icons = new ImageBank[1];
			icons[0] = ResourceLoader.load(itemTable[levelData[saveData[1] * 12 + 3] * 28 + 3], 0);
			break;
		case 4:
		case 15:
			if(level == 2 && type == 4) {
				nextMode = 15;
			} else {
				nextMode = 7;
			}

			gameFlags |= 32;
			break;
		case 5:
		case 6:
			gameFlags &= -6291457;
			if(level >= 4) {
				nextMode = 10;
			} else {
				nextMode = 8;
			}

			gameFlags |= 32;
			break;
		case 7:
			initForm();
			if(level == 2) {
				nextMode = 14;
			} else {
				nextMode = 0;
			}

			textId = 165;
			gameFlags |= 128;
			break;
		case 8:
			initForm();
			if(saveData[1] == 4) {
				nextMode = 13;
			} else {
				nextMode = 3;
			}

			textId = 165;
			break;
		case 9:
			pendingEvent = 113;
			// From level 4, the standings pick the event: computeStandings returns the player's
			// rank, and ranks 1-3 select events 114-116, while any other rank clears 33554432. At
			// level 10 this is skipped when 256 is set.
			if(level >= 4 && (level < 10 || (gameFlags & 256) == 0)) {
				gameFlags |= 33554432;
				switch(computeStandings(buffer, level - 4 + 1)) {
				case 1:
					pendingEvent = 114;
					break;
				case 2:
					pendingEvent = 115;
					break;
				case 3:
					pendingEvent = 116;
					break;
				default:
					gameFlags &= 0xfdffffff;
					break;
				}
			}
			break;
		case 10:
			textId = 174;
			nextMode = 8;
			loadStandingIcons();
			// After level 9, when there is no tie (67108864), the record is closed and saved and
			// the next type becomes 9.
			if(level >= 9) {
				computeStandings(buffer, level - 4 + 1);
				if((gameFlags & 67108864) == 0) {
					saveData[0] &= -2;
					saveAll();
					nextMode = 9;
				}
			}
			break;
		case 11:
			level = saveData[1];
			gameFlags |= 32;
			nextMode = 12;
			break;
		case 12:
		case 13:
			level = saveData[1];
			gameFlags |= 32;
			nextMode = 3;
			Screen.setColors(0, 0);
			break;
		case 14:
			nextMode = 1;
			gameFlags |= 32;
			break;
		default:
			break;
		}

		// The text block is loaded after advanceStory, and its buffers are kept so that drawGame
		// can restore them each frame.
		advanceStory(1);
		Screen.loadText(textId);
		textChars = Screen.textChars;
		textData = Screen.textData;
	}

	/**
	 * Stage 4: prepares the view and camera for map types, picks the track and sets loadState to
	 * 1, which ends the stage sequence.
	 */
	public static void beginLevel() {
		if (guard14 != Guard.keys[14]) return;
		int trackMode = 2;
		byte track;
		if(type <= 2) {
			gameFlags &= 0xfa9c12ff;
			// The map view is at most 240 by 240 and centred in the screen area.
			int width = Math.min(240, Screen.viewWidth);
			int height = Math.min(240, Screen.viewHeight);
			Screen.initLayer(0, width, height, true);
			Screen.getLayerSize(0, buffer);
			Screen.setView(Screen.viewWidth - buffer[0] >> 1, Screen.viewHeight - buffer[1] >> 1, width, height);
			camSmoothY = 6;
			camSmoothX = 6;
			for(int n = 0; n < layers.length; n++) {
				((UnitLayer)layers[n]).reset();
			}
			if(type == 0) {
				updateCamera(null, false, 0);
			}
			int weather = levelData[level * 12 + 8] & 255;
			if(weather != 0) {
				initParticles(weather);
			}
			if(type == 0) {
				track = 1;
			} else {
				track = levelData[level * 12 + 10];
			}
		} else {
			// Other types use track 4, or tracks 6 and 7 with trackMode 0, which loads them again
			// even when the same track is loaded.
			track = 4;
			if(type == 5) {
				track = 6;
				trackMode = 0;
			} else if(type == 6 || type == 9) {
				track = 7;
				trackMode = 0;
			}
		}
		clearSprites();
		Screen.resetInput();
		shakeTimer = 0;
		shakeY = 0;
		shakeX = 0;
		loadState = 1;
		frame = 0;
		// trackMode 2 keeps a track that is already loaded; 0 loads it again.
		boolean failed = !selectTrack(track, trackMode);
		if(!failed) {
			gameFlags |= 16;
		}
		// When no track could be requested and no event is waiting, a sound plays instead.
		if(pendingEvent == -1 && failed) {
			ResourceLoader.playSound(2);
			MidletContext.flags |= 131072;
		}
	}

	/**
	 * Phase 1 runs when a level type starts and phase 2 when a dialog closes. When no further
	 * event is found and either phase is 1 or an event has been taken, progress is saved; in phase
	 * 2 with 32 set, the level moves on through a fade.
	 */
	public static void advanceStory(int phase) {
		if (guard17 != Guard.keys[17]) return;
		if(!pickEvent(phase) && (saveData[2] > 0 || phase == 1)) {
			// Types 0 and 4 store the meters and set saveData[0] bit 4, which startLevel reads for
			// type 3 to choose nextMode 7.
			if(type == 4 || type == 0) {
				saveData[5] = (byte)stats[8];
				saveData[6] = (byte)stats[9];
				saveData[0] |= 4;
			}
			if(type == 12) {
				saveData[0] |= 2;
			}
			// Type 9 keeps counting saveData[2]; every other type resets it to 0 for the next
			// type.
			if(type == 9) {
				saveData[2]++;
			} else {
				saveData[2] = 0;
			}
			saveAll();
			if(phase == 2 && (gameFlags & 32) != 0) {
				startFade(1);
			}
		}
		// After the last type 9 dialog, a set standings flag fades to screen 6 (action 2);
		// otherwise the fade goes back to screen 2.
		if(phase == 2 && type == 9 && pendingEvent == -1) {
			if((gameFlags & 33554432) != 0) {
				gameFlags &= 0xfdffffff;
				startFade(2);
			} else {
				startFade(0);
			}
		}
	}

	/**
	 * Finds the next event for the type and step saveData[2], sets pendingEvent, advances the step
	 * and returns true. False means no event is left.
	 */
	public static boolean pickEvent(int phase) {
		if (guard16 != Guard.keys[16]) return false;
		byte step = saveData[2];
		if(type == 9) {
			if(phase == 2 && (gameFlags & 33554432) != 0 && saveData[2] == 1) {
				pendingEvent = 112;
			}
		} else if(type == 5) {
			if(step == 0) {
				if(level == 9 && (gameFlags & 67108864) != 0) {
					pendingEvent = 110;
				} else if(level >= 3 && layers[1].health <= 0) {
					pendingEvent = 111;
				} else {
					pendingEvent = levelData[level * 12 + 5];
					if(pendingEvent != -1) {
						pendingEvent &= 255;
					}
				}
				// Each event taken advances saveData[2]. advanceStory saves progress only when no
				// event was found.
				saveData[2]++;
				return true;
			}
		} else if(type == 6) {
			if(step == 0) {
				if(level == 9 && (gameFlags & 67108864) != 0) {
					pendingEvent = 110;
				} else if(level < 4) {
					pendingEvent = 113;
				} else {
					// Later levels alternate events 102 and 103, using saveData[4] as a counter
					// kept in the record.
					pendingEvent = 102 + saveData[4]++ % 2;
				}
				saveData[2]++;
				return true;
			}
		} else {
			// Other types scan eventTable for rows of this level whose type sits in bits 1-8 of
			// the flags column. match counts such rows in a run and resets on a row of the same
			// level for another type, and step picks a row, so step 1 takes the second row of the
			// run.
			int match = 0;
			for(int n = 0; n < eventTable.length; n += 4) {
				if(eventTable[n + 0] == level) {
					if((eventTable[n + 2] >> 1 & 255) == type) {
						if(step == match) {
							pendingEvent = eventTable[n + 1];
							// Event 161 becomes 162 when cell saveData[8] of rankGrid is 1.
							if(pendingEvent == 161 && rankGrid[saveData[8]] == 1) {
								pendingEvent = 162;
							}
							saveData[2]++;
							return true;
						}
						match++;
					} else {
						match = 0;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens pendingEvent once eventDelay has counted down to 0, then clears it.
	 */
	public static void openPendingEvent() {
		if (guard14 != Guard.keys[14]) return;
		if(pendingEvent == -1) {
			return;
		}
		if(eventDelay > 0) {
			--eventDelay;
			return;
		}

		queueEvent(pendingEvent);
		pendingEvent = -1;
	}

	/**
	 * Takes one pending key. The pause menu gets it first, and it is ignored during loading or a
	 * fade.
	 */
	public static void handleInput() {
		if (guard15 != Guard.keys[15]) return;
		if(!Screen.keyPending) {
			return;
		}

		Screen.keyPending = false;
		if((gameFlags & 2) != 0) {
			handleMenu();
		} else if(loadState == 1 && (gameFlags & 8) == 0) {
			// -6 leaves for screen 2 through fade action 0; clearing 128 keeps text 0 out of that
			// fade.
			if(Screen.keyCode == -6) {
				gameFlags &= -129;
				startFade(0);
			} else if((gameFlags & 4) != 0) {
				Screen.dialogKey(Screen.keyCode);
			} else if(type <= 2) {
				UnitLayer player = (UnitLayer)layers[0];
				if(player != null) {
					player.handleKey(Screen.keyCode);
				}

				// # opens the pause menu in map types, after the layer has seen the key.
				if(Screen.keyCode == Canvas.KEY_POUND) {
					setMenuFlag(true);
				}
			} else if(type == 3 && (Screen.keyAction & 1) != 0) {
				startFade(1);
			}
		}
	}

	/**
	 * Per-frame level update. Returns true only on frames spent in runStage.
	 */
	public static boolean dispatchEvent() {
		if (guard17 != Guard.keys[17]) return false;
		// MidletContext flag 65536 requests Screen.resumeTrack again and is cleared once the
		// request is taken.
		if((MidletContext.flags & 65536) != 0 && selectTrack(Screen.resumeTrack, 6)) {
			MidletContext.flags &= -65537;
		}

		if(loadState == 0) {
			runStage();
			return true;
		}

		handleInput();
		// While a dialog is open, state 31 loads its portraits once and moves to 34, and state 33
		// applies the choice. When the dialog is done, closeDialog closes it.
		if((gameFlags & 4) != 0) {
			if(!Screen.dialogDone()) {
				if(Screen.dialogState == 31) {
					loadPortraits();
					Screen.dialogState = 34;
				} else if(Screen.dialogState == 33) {
					applyEvent(Screen.dialogEvent, Screen.dialogParam >> 8 & 255, Screen.dialogParam & 255, (Screen.dialogParam >> 16 & 255) == 0);
				}
			} else {
				closeDialog();
			}
		}

		// A running fade replaces all other updates, the pause menu freezes them, and a dialog
		// stops the type update and the frame counter.
		if((gameFlags & 8) != 0) {
			stepFade();
		} else {
			if((gameFlags & 2) != 0) {
				return false;
			}
			openPendingEvent();
			if((gameFlags & 4) == 0) {
				if((gameFlags & 64) != 0) {
					gameFlags &= -65;
					finishFade();
				} else if(type <= 2) {
					// With 4096 set, 357 idle frames end the level as a loss through retreat,
					// except on level 7.
					if((gameFlags & 4096) != 0) {
						++idleCounter;
						if(idleCounter > 356 && level != 7) {
							retreat();
							return false;
						}
					}

					updateSprites();
					layers[0].update();
					layers[1].update();
					updateUnits();
					scrollCursor();
				} else if(type != 7 && type != 8) {
					if(type == 10) {
						updateStandings();
					} else if(type == 3) {
						gameFlags |= 1;
						if(frame >= 64) {
							startFade(1);
						}
					}
				} else {
					updateForm();
				}

				// frame counts only updates with no fade, pause menu or dialog, so timings based
				// on it pause during dialogs.
				++frame;
			}
		}

		return false;
	}

	/**
	 * Paints the level. The level's text buffers are restored first so that text ids refer to this
	 * level's block.
	 */
	public static void drawGame(Graphics g) {
		if (guard15 != Guard.keys[15]) return;
		Screen.restoreText(textChars, textData);
		// 16777217 tests bits 1 and 16777216. Only bit 1 is cleared here, so 16777216 keeps
		// clearing the view every frame.
		if((gameFlags & 16777217) != 0) {
			gameFlags &= -2;
			g.setColor(0);
			g.fillRect(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
		}

		if(loadState == 1) {
			// Bit 8388608 fills the view with flashColor for a single frame.
			if((gameFlags & 8388608) != 0) {
				g.setColor(flashColor);
				g.fillRect(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
				gameFlags &= -8388609;
			} else if(type <= 2) {
				if((gameFlags & 16777216) == 0) {
					Screen.drawLayer(0, g, shakeX, shakeY, false);
				}

				// Sort ids: units get 32 and up, sprites 2-31, and the layers 0 and 1.
				visibleCount = collectUnits(0, sortKeys, 32);
				visibleCount = collectSprites(visibleCount, sortKeys, 2);
				visibleCount = ((UnitLayer)layers[0]).collect(visibleCount, sortKeys, 0);
				visibleCount = ((UnitLayer)layers[1]).collect(visibleCount, sortKeys, 0);
				for(int n = 0; n < layers.length; ++n) {
					((UnitLayer)layers[n]).drawShadow(g);
				}

				drawSorted(g, visibleCount, sortKeys);
				if((gameFlags & 16777216) == 0) {
					Screen.drawOverlay(0, g, shakeX, shakeY);
				}

				// Layers with overlay 1 are drawn again above the map overlay, the one with the
				// smaller posY first.
				boolean firstOnTop = ((UnitLayer)layers[0]).overlay == 1;
				boolean secondOnTop = ((UnitLayer)layers[1]).overlay == 1;
				if(firstOnTop && secondOnTop) {
					if(layers[0].posY < layers[1].posY) {
						layers[0].draw(g);
						layers[1].draw(g);
					} else {
						layers[1].draw(g);
						layers[0].draw(g);
					}
				} else if(firstOnTop) {
					layers[0].draw(g);
				} else if(secondOnTop) {
					layers[1].draw(g);
				}

				for(int n = 0; n < layers.length; ++n) {
					((UnitLayer)layers[n]).drawEffects(g);
				}

				drawUnits(g, visibleCount, sortKeys);
				drawParticles(g);
				if((gameFlags & 6291456) != 0) {
					Screen.drawText(g, (gameFlags & 2097152) != 0 ? 9 : 10, Screen.viewWidth >> 1, Screen.viewHeight >> 1, 15, 0, 0, 0);
				}

				Screen.drawEffects(g, 0);
				((UnitLayer)layers[0]).drawHud(g);
				if(type > 0 && (gameFlags & 262144) == 0) {
					drawCompass(g);
				}

				drawCursor(g);
			} else if(type != 7 && type != 8) {
				if(type == 10) {
					drawStandings(g);
				} else if(type == 3) {
					// The level card. From level 4 it shows text 1 and the number level - 3;
					// before that it shows text 0 and level + 1. The level row's text and the icon
					// loaded by startLevel follow.
					int labelText;
					int levelOffset;
					if(level >= 4) {
						labelText = 1;
						levelOffset = 4;
					} else {
						labelText = 0;
						levelOffset = 0;
					}

					int lineHeight = Screen.lineHeight(0);
					int x = Screen.viewWidth - (Screen.textWidth(0, labelText) + 8) >> 1;
					int y = Screen.viewHeight - 2 * lineHeight - icons[0].frames[0].getHeight() >> 1;
					int numberX = Screen.drawText(g, labelText, x, y, 65536, 0, 0, 0);
					Screen.drawNumber(g, level - levelOffset + 1, numberX, y, 0, false, -1, 0);
					int imageY = Screen.drawText(g, levelData[level * 12 + 4], Screen.viewWidth >> 1, y + lineHeight, 11, 16777216 | Screen.viewWidth, 0, 0);
					int width = icons[0].frames[0].getWidth();
					g.drawImage(icons[0].frames[0], Screen.viewX + (Screen.viewWidth - width >> 1), Screen.viewY + imageY + 2, Graphics.TOP | Graphics.LEFT);
				} else if(hintImage != null) {
					g.setColor(0);
					g.fillRect(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
					ImageBank image = hintImage;
					// When a recoloured copy exists, the two images alternate on odd and even
					// ticks. The image is centred in the space above the dialog when it fits.
					if(backdropImage != null && (Screen.tick & 1) != 0) {
						image = backdropImage;
					}

					int x = Screen.viewX + (Screen.viewWidth - image.frames[0].getWidth() >> 1);
					int y = Screen.viewY;
					int space = Screen.viewHeight - Screen.dialogHeight;
					if(image.frames[0].getHeight() <= space) {
						y += space - image.frames[0].getHeight() >> 1;
					}

					g.drawImage(image.frames[0], x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				drawForm(g);
			}

			if((gameFlags & 4) != 0) {
				Screen.drawDialog(g, Screen.tick, 0, Screen.viewHeight - Screen.dialogHeight);
				drawPortrait(g);
			} else if((gameFlags & 2) != 0) {
				drawMenu(g);
			}

			if((gameFlags & 8) != 0) {
				drawFade(g);
			}
		}
	}

	public static void drawCompass(Graphics g) {
		if (guard17 != Guard.keys[17]) return;
		UnitLayer target = (UnitLayer)layers[1];
		// The marker shows only while the second layer has state bit 1 without 1024 and is in
		// neither mode 5 nor 8.
		if((target.state & 1) != 0 && (target.state & 1024) == 0 && target.mode != 5 && target.mode != 8) {
			// Angles use 256 steps per turn, and compassCorner is the corner angle from
			// enterLevel. The marker goes on the bottom edge between radius and 128-radius, the
			// left edge within radius of 128, the top edge up to 256-radius, and otherwise the
			// right edge.
			if(compassAngle > compassCorner && compassAngle < 256 - compassCorner) {
				if(compassAngle < 128 - compassCorner) {
					int x = Screen.viewX + (Screen.viewWidth >> 1) + (ResourceLoader.cos(Screen.viewWidth >> 1 << 8, compassAngle) >> 8);
					g.setColor(16711680);
					g.fillRect(x - 2, Screen.viewY + Screen.viewHeight - 10, 4, 10);
				} else if(compassAngle < 128 + compassCorner) {
					int y = Screen.viewY + (Screen.viewHeight >> 1) + (ResourceLoader.sin(Screen.viewHeight >> 1 << 8, compassAngle) >> 8);
					g.setColor(16711680);
					g.fillRect(Screen.viewX, y - 2, 10, 4);
				} else {
					int x = Screen.viewX + (Screen.viewWidth >> 1) + (ResourceLoader.cos(Screen.viewWidth >> 1 << 8, compassAngle) >> 8);
					g.setColor(16711680);
					g.fillRect(x - 2, Screen.viewY, 4, 10);
				}
			} else {
				int y = Screen.viewY + (Screen.viewHeight >> 1) + (ResourceLoader.sin(Screen.viewHeight >> 1 << 8, compassAngle) >> 8);
				g.setColor(16711680);
				g.fillRect(Screen.viewX + Screen.viewWidth - 10, y - 2, 10, 4);
			}
		}
	}

	/**
	 * Sets the camera target by mode (0 both layers averaged, 1 the object findObject reports, 2
	 * ahead of unit), moves toward it, then runs the shake.
	 */
	public static void updateCamera(UnitLayer unit, boolean smooth, int mode) {
		if (guard14 != Guard.keys[14]) return;
		if(mode == 0) {
			targetX = 0;
			targetY = 0;
			for(int n = 0; n < layers.length; n++) {
				UnitLayer member = (UnitLayer)layers[n];
				// Targets are 8.8 fixed point. Each layer is led ahead along its direction by
				// cameraLead plus four times its speed, and the results are averaged.
				int lead = (cameraLead << 8) + member.speed * 4;
				targetX += member.posX + ResourceLoader.cos(lead, member.direction);
				targetY += member.posY + ResourceLoader.sin(lead, member.direction);
			}
			targetX /= layers.length;
			targetY /= layers.length;
		} else if(mode == 1) {
			// findObject fills buffer with bounds, and the target is their centre in 8.8. When no
			// object is found, the target stays unchanged.
			if(Screen.findObject(49152, 8, 3840, 0, buffer)) {
				targetX = buffer[0] + buffer[2] >> 1 << 8;
				targetY = buffer[1] + buffer[3] >> 1 << 8;
			}
		} else if(mode == 2 && unit != null) {
			int lead;
			// Mode 2 leads by 7 times the speed, plus 8 pixels when moving and 32 more when
			// direction is 128 or above. gameFlags 2048 removes the lead.
			if((gameFlags & 2048) == 0) {
				lead = unit.speed * 7;
				if(unit.speed > 0) {
					lead += 2048;
				}
				if(unit.direction >= 128) {
					lead += 8192;
				}
			} else {
				lead = 0;
			}
			targetX = unit.posX + ResourceLoader.cos(lead, unit.direction);
			targetY = unit.posY + ResourceLoader.sin(lead, unit.direction);
		}

		// With camSmooth at 6, each step is a sixth of the distance, capped at 4096 (16 pixels);
		// 50 pixels away (12800) gives a step of 2133, about 8 pixels. gameFlags 1024 forces one
		// jump and is then cleared.
		if(smooth && (gameFlags & 1024) == 0) {
			int step = (targetX - camX) / camSmoothX;
			if(Math.abs(step) > 4096) {
				step = step < 0 ? -4096 : 4096;
			}
			camX += step;
			step = (targetY - camY) / camSmoothY;
			if(Math.abs(step) > 4096) {
				step = step < 0 ? -4096 : 4096;
			}
			camY += step;
		} else {
			gameFlags &= -1025;
			camX = targetX;
			camY = targetY;
		}

		Screen.setCamera(0, camX >> 8, camY >> 8, false, true);
		// While shakeTimer runs, the shake offsets flip each frame; at zero they reset.
		if(shakeTimer > 0) {
			--shakeTimer;
			if(shakeTimer <= 0) {
				shakeY = 0;
				shakeX = 0;
			} else {
				setShake(true, true, 3);
			}
		}
	}

	/**
	 * Exchange-sorts the first count keys by y, then dispatches by id: below 2 a layer, below 32 a
	 * sprite, otherwise a unit. A layer whose key holds y 8191 is skipped.
	 */
	public static void drawSorted(Graphics g, int count, int[] keys) {
		if (guard17 != Guard.keys[17]) return;
		// Order by y so nearer objects are drawn last
		for(int i = 0; i < count - 1; i++) {
			for(int j = i + 1; j < count; j++) {
				int first = keys[i];
				int second = keys[j];
				if((first >> 19 & 8191) > (second >> 19 & 8191)) {
					keys[i] = second;
					keys[j] = first;
				}
			}
		}

		for(int n = 0; n < count; n++) {
			int key = keys[n];
			int id = key & 255;
			// Shake offsets move sprites and units; layers draw at their own position.
			int x = (key >> 8 & 2047) + shakeX;
			int y = (key >> 19 & 8191) + shakeY;
			if(id < 2) {
				if((key >> 19 & 8191) < 8191) {
					layers[id].draw(g);
				}
			} else if(id < 32) {
				drawSprite(g, id - 2, x, y);
			} else {
				drawUnit(g, id - 32, x, y, false);
			}
		}
	}

	/**
	 * won is true from completeLevel and false from retreat. Example: a favoured loss with the
	 * second layer's health at 0 turns meters 10 and 10 into 5 and 8, with the changes stored in
	 * stats[4], stats[5] and stats[7].
	 */
	public static void updateStats(boolean won) {
		if (guard16 != Guard.keys[16]) return;
		boolean favoured = levelData[level * 12 + 7] == 1;
		int first = saveData[5];
		int second = saveData[6];
		// stats[0..7] are four pairs of changes that updateForm applies one pair at a time
		// to stats[8] and stats[9]. Those two start from the old values.
		for(int n = 0; n < 8; n++) {
			stats[n] = 0;
		}
		stats[8] = first;
		stats[9] = second;
		if(favoured && won || !favoured && !won) {
			first++;
			second++;
			stats[0] = 1;
			stats[1] = 1;
		}
		if(won && !favoured) {
			first += 3;
			stats[2] = 3;
		}
		if(!won && favoured) {
			first -= 5;
			second -= 5;
			stats[4] = -5;
			stats[5] = -5;
		}
		if(layers[1].health <= 0) {
			second += 3;
			stats[7] = 3;
		}
		// Stored values stay within 0-20, the range that drawMeter buckets and applyEvent clamps
		// to.
		saveData[5] = (byte)Screen.clamp(first, 0, 20);
		saveData[6] = (byte)Screen.clamp(second, 0, 20);
	}

	/**
	 * Records a win. It clears saveData[0] bit 4 and the story step and advances the level; from
	 * level 4 it also sets the round's bit in saveData[7], so level 6 sets 1 << 2.
	 */
	public static void completeLevel() {
		if (guard17 != Guard.keys[17]) return;
		gameFlags |= 2097152;
		updateStats(true);
		saveData[0] &= -5;
		saveData[2] = 0;
		saveData[1]++;
		if(level >= 4) {
			saveData[7] |= 1 << level - 4;
			fillRankGrid();
			checkFinalRank();
		}
		// Past the last level, bit 1 of saveData[0] is cleared so that screen 3 starts a new
		// record, and type 9 follows; otherwise type 5 follows.
		if(level >= 10) {
			saveData[0] &= -2;
			nextMode = 9;
		} else {
			nextMode = 5;
		}
		saveAll();
		startFade(1);
	}

	public static void retreat() {
		if (guard16 != Guard.keys[16]) return;
		// Sets 4194304, the loss text in drawFade and drawGame, and 256, read by updateForm
		// and startLevel. Clears 128.
		gameFlags |= 4194560;
		gameFlags &= -129;
		updateStats(false);
		saveData[0] &= -5;
		saveData[2] = 0;
		// From level 4 a loss clears the round's bit and advances the level. Earlier levels keep
		// saveData[1] and go to type 9.
		if(level >= 4) {
			saveData[7] &= ~(1 << level - 4);
			fillRankGrid();
			saveData[1]++;
		}
		if(level >= 4) {
			checkFinalRank();
			if(level >= 10) {
				saveData[0] &= -2;
				saveData[1] = 0;
				nextMode = 9;
			} else {
				nextMode = 6;
			}
		} else {
			nextMode = 9;
		}
		saveAll();
		startFade(1);
	}

	/**
	 * Only at level 9, recomputes the standings and returns true when the tie flag 67108864 was
	 * set.
	 */
	public static boolean checkFinalRank() {
		if (guard17 != Guard.keys[17]) return false;
		if(level == 9) {
			computeStandings(buffer, level - 4 + 1);
			if((gameFlags & 67108864) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens or closes the pause menu, whose five ints are the cursor, the page and three entries.
	 */
	public static void setMenuFlag(boolean open) {
		if (guard14 != Guard.keys[14]) return;
		if(open) {
			gameFlags |= 2;
			menuItems = new int[5];
			fillMenu(0);
		} else {
			gameFlags &= -3;
			menuItems = null;
		}
	}

	// menuItems[0] is the cursor, menuItems[1] the page, entries start at index 2
	public static void fillMenu(int page) {
		if (guard16 != Guard.keys[16]) return;
		menuItems[0] = 0;
		menuItems[1] = page;
		menuCount = 2;
		if(page == 0) {
			menuItems[menuCount++] = 1;
			menuItems[menuCount++] = 2;
			menuItems[menuCount++] = 3;
		} else {
			menuItems[menuCount++] = 6;
			menuItems[menuCount++] = 7;
			menuItems[menuCount++] = 8;
		}
	}

	/**
	 * Up and down wrap over the three entries, and FIRE picks one. -6 acts as entry 1 on page 0
	 * and as entry 8 (save, then back to page 0) on page 1. # closes the menu only from page 0.
	 */
	public static void handleMenu() {
		if (guard15 != Guard.keys[15]) return;
		if(Screen.keyCode == Canvas.KEY_POUND && menuItems[1] == 0) {
			setMenuFlag(false);
		} else if(Screen.keyAction == 2) {
			menuItems[0]--;
			if(menuItems[0] < 0) {
				// With menuCount 5 there are three entries, so up from 0 selects 2.
				menuItems[0] = menuCount - 2 - 1;
			}
		} else if(Screen.keyAction == 4) {
			menuItems[0]++;
			if(menuItems[0] >= menuCount - 2) {
				menuItems[0] = 0;
			}
		} else if(Screen.keyCode == Canvas.FIRE || Screen.keyCode == -6) {
			int choice = menuItems[2 + menuItems[0]];
			if(menuItems[1] == 0) {
				if(Screen.keyCode == -6) {
					choice = 1;
				}
				switch(choice) {
				case 1:
					setMenuFlag(false);
					break;
				case 2:
					fillMenu(1);
					break;
				case 3:
					setMenuFlag(false);
					gameFlags &= -129;
					startFade(0);
					break;
				default:
					break;
				}
			} else {
				if(Screen.keyCode == -6) {
					choice = 8;
				}
				switch(choice) {
				case 6:
					if(!ResourceLoader.toggleMusic()) {
						selectTrack(Screen.resumeTrack, 6);
					}
					break;
				case 7:
					sound ^= 1;
					break;
				case 8:
					saveAll();
					fillMenu(0);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws the menu in a 136-pixel box sized to its entries. Entries 6 and 7 also show text 4 or
	 * 5 for their setting, and the arrow blinks off on one tick in 20.
	 */
	public static void drawMenu(Graphics g) {
		if (guard15 != Guard.keys[15]) return;
		int lineHeight = Screen.lineHeight(0);
		int arrowWidth = Screen.drawChar(null, '\u00b1', 0, 0, 0, -1);
		int valueWidth = Math.max(Screen.textWidth(0, 4), Screen.textWidth(0, 5));
		int boxWidth = 136;
		int boxHeight = 16 + lineHeight * (menuCount - 2);
		int x = Screen.viewWidth - boxWidth >> 1;
		int y = Screen.viewHeight - boxHeight >> 1;
		g.setColor(0);
		g.fillRect(Screen.viewX + x, Screen.viewY + y, boxWidth, boxHeight);
		g.setColor(16711680);
		g.drawRect(Screen.viewX + x, Screen.viewY + y, boxWidth, boxHeight);
		x += 8;
		y += 8;
		int row = 0;
		while(row < menuCount - 2) {
			int item = menuItems[2 + row];
			Screen.drawText(g, item, x + arrowWidth + 2, y, 0, 65536 | boxWidth, 0, 0);
			if(item == 6 || item == 7) {
				if(item == 6) {
					item = !ResourceLoader.isMusicOff() ? 4 : 5;
				}
				if(item == 7) {
					item = (sound & 1) != 0 ? 4 : 5;
				}
				Screen.drawText(g, item, x + boxWidth - valueWidth - 2 * arrowWidth - 16, y, 65536, 0, 0, 0);
			}
			if(menuItems[0] == row && Screen.tick % 20 != 0) {
				Screen.drawChar(g, '\u00b1', x, y, 0, -1);
			}
			row++;
			y += lineHeight;
		}
	}

	/**
	 * Packs a bit chosen by textId - 11 into bits 24 and up, the text id into bits 16-23, and the
	 * view height as the starting y into bits 0-11.
	 */
	public static void setCursorRow(int textId) {
		if (guard17 != Guard.keys[17]) return;
		cursor = 1 << textId - 11 << 24 | textId << 16 | Screen.viewHeight;
	}

	/**
	 * Moves the line up one pixel per frame until it is 64 pixels above its resting row at
	 * viewHeight - 16. It then jumps to that row, sets bit 4096 and moves down until it passes the
	 * bottom, where the text id is cleared and it stops.
	 */
	public static void scrollCursor() {
		if (guard15 != Guard.keys[15]) return;
		if((cursor >> 16 & 255) != 0) {
			int y = cursor & 4095;
			if((cursor & 4096) == 0) {
				y--;
				if(y < Screen.viewHeight - 16 - 64) {
					y = Screen.viewHeight - 16;
					cursor |= 4096;
				}
			} else {
				y++;
				if(y >= Screen.viewHeight) {
					y = 0;
					cursor &= -16711681;
				}
			}

			cursor &= -4096;
			cursor |= y;
		}
	}

	public static void drawCursor(Graphics g) {
		if (guard17 != Guard.keys[17]) return;
		if((cursor >> 16 & 255) != 0) {
			int y = cursor & 4095;
			// While the line is above the resting row, it is pinned to that row and blinks off on
			// 2 frames in 8; otherwise it is drawn at its real y.
			if(y < Screen.viewHeight - 16) {
				if((frame & 7) < 2) {
					return;
				}

				y = Screen.viewHeight - 16;
			}

			Screen.drawText(g, cursor >> 16 & 255, 4, y, -1, 0, 0, 0);
		}
	}

	/**
	 * Starts the closing wipe. stepFade then runs on every update and acts on action once the wipe
	 * has covered the view.
	 */
	public static void startFade(int action) {
		if (guard14 != Guard.keys[14]) return;
		fadeCounter = 0;
		fadeWidth = 0;
		nextAction = action;
		gameFlags |= 8;
	}

	public static void stepFade() {
		if (guard16 != Guard.keys[16]) return;
		++fadeCounter;
		if(fadeCounter > 16) {
			fadeCounter = 16;
		}

		// The step grows by one per frame up to 16. A 240-pixel view reaches 1 + 2 + ... + 16 =
		// 136 after 16 frames and 264, past 256, after 24.
		fadeWidth += fadeCounter;
		if(fadeWidth >= Screen.viewWidth + 16) {
			fadeWidth = Screen.viewWidth;
			gameFlags &= -9;
			// Action 0 leaves for screen 2, 1 loads nextMode, and 2 leaves for screen 6.
			switch(nextAction) {
			case 0:
				MidletContext.nextScreen = 2;
				MidletContext.flags |= 10;
				exitLevel();
				break;
			case 1:
				finishFade();
				break;
			case 2:
				MidletContext.nextScreen = 6;
				MidletContext.flags |= 16394;
				exitLevel();
				break;
			default:
				break;
			}

			MidletContext.flags |= 131072;
		}
	}

	/**
	 * Restarts at stage 1, so the stage 0 arrays and layers are kept and runStage loads the new
	 * type.
	 */
	public static void finishFade() {
		if (guard16 != Guard.keys[16]) return;
		releaseLevel();
		loadState = 0;
		stage = 1;
		type = nextMode;
	}

	/**
	 * Draws the wipe in 8-pixel rows, even rows closing from the left and odd rows from the right,
	 * with a result text centred on top.
	 */
	public static void drawFade(Graphics g) {
		if (guard14 != Guard.keys[14]) return;
		int textId = -1;
		int width = fadeWidth;
		if(width > Screen.viewWidth) {
			width = Screen.viewWidth;
		}

		int x = Screen.viewX;
		int y = Screen.viewY;
		int rows = Screen.viewHeight / 8;
		int rest = Screen.viewHeight - rows * 8;
		g.setColor(2236962);
		// Alternate rows close in from the left and from the right
		int row = 0;
		while(row < rows) {
			g.fillRect((row & 1) == 0 ? x : x + Screen.viewWidth - width, y, width, 8);
			row++;
			y += 8;
		}

		if(rest > 0) {
			g.fillRect((row & 1) == 0 ? x : x + Screen.viewWidth - width, y, width, rest);
		}

		// The loss text 10 takes precedence over the win text 9. Text 0 shows only with 128 set
		// and once half the view is covered.
		if((gameFlags & 4194304) != 0) {
			textId = 10;
		} else if((gameFlags & 2097152) != 0) {
			textId = 9;
		} else if((gameFlags & 128) != 0 && fadeWidth >= Screen.viewWidth >> 1) {
			textId = 0;
		}

		if(textId != -1) {
			Screen.drawText(g, textId, Screen.viewWidth >> 1, Screen.viewHeight >> 1, 15, 0, 0, 0);
		}
	}

	/**
	 * Loads icon banks 46-51 for the six standings entries and 57 for the marks.
	 */
	public static void loadStandingIcons() {
		if (guard15 != Guard.keys[15]) return;
		icons = new ImageBank[7];
		for(int i = 0; i < 6; i++) {
			icons[i] = ResourceLoader.load(46 + i, 0);
		}

		icons[6] = ResourceLoader.load(57, 0);
	}

	public static void releaseStandingIcons() {
		if (guard17 != Guard.keys[17]) return;
		if(icons != null) {
			for(int n = 0; n < icons.length; n++) {
				ResourceLoader.release(icons[n]);
				icons[n] = null;
			}
		}

		icons = null;
	}

	/**
	 * The standings stay until a select key or frame 256, then fade to nextMode.
	 */
	public static void updateStandings() {
		if (guard17 != Guard.keys[17]) return;
		gameFlags |= 1;
		if((Screen.keyAction & 1) != 0 || frame > 256) {
			startFade(1);
		}
	}

	/**
	 * Six icons sit on a circle whose radius grows over the first 16 frames; with a 240-pixel view
	 * and 32-pixel icons it reaches 120 - 4 - 36 = 80 pixels.
	 */
	public static void drawStandings(Graphics g) {
		if (guard16 != Guard.keys[16]) return;
		int numberX = Screen.drawText(g, 1, Screen.viewWidth - (Screen.textWidth(0, 1) + 8) >> 1, 0, 65536, 0, 0, 0);
		Screen.drawNumber(g, level - 4 + 1, numberX, 0, 0, false, -1, 0);
		int width = icons[0].frames[0].getWidth();
		int height = icons[0].frames[0].getHeight();
		int radius = (Screen.viewWidth >> 1) - 4 - (width + 4) << 8;
		int distance;
		if(frame < 16) {
			distance = radius / 16 * frame;
		} else {
			distance = radius;
		}

		for(int n = 0; n < 6; n++) {
			// 10922 / 256 is about 42.7 steps, a sixth of the 256-step circle, so n = 3 lands at
			// 127.
			int angle = 10922 * n >> 8;
			int centerX = Screen.viewX + (Screen.viewWidth >> 1);
			int centerY = Screen.viewY + (Screen.viewHeight >> 1);
			int iconX = centerX + ((ResourceLoader.cos(distance, angle) >> 8) - (width >> 1));
			int iconY = centerY + ((ResourceLoader.sin(distance, angle) >> 8) - (height >> 1));
			g.drawImage(icons[n].frames[0], iconX, iconY, Graphics.TOP | Graphics.LEFT);
			int midX = iconX + (width >> 1);
			int midY = iconY + (height >> 1);
			// The newest round's marks blink in after a short delay
			for(int round = 0; round < level - 4 + 1 && (round != level - 4 || frame >= 24 && (frame % 4 != 0 || frame >= 88)); round++) {
				if(rankGrid[round + n * 6] == 1) {
					// Each mark takes the next slot around its icon at a radius of 20 pixels (5120
					// in 8.8), numbered by the marks in earlier rounds.
					int markAngle = 10922 * countMarks(n, round) >> 8;
					int markX = midX + (ResourceLoader.cos(5120, markAngle) >> 8) - 2;
					int markY = midY + (ResourceLoader.sin(5120, markAngle) >> 8) - 2;
					g.drawImage(icons[6].frames[0], markX, markY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Counts rankGrid cells equal to 1 in the first rounds columns of one row of six.
	 */
	public static int countMarks(int row, int rounds) {
		if (guard17 != Guard.keys[17]) return 0;
		int count = 0;
		for(int n = 0; n < rounds; ++n) {
			if(rankGrid[n + row * 6] == 1) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Rows of rankGrid are entrants and columns are rounds, with row 0 for the player. For each of
	 * the six rounds, a set bit in saveData[7] marks the player's cell and clears the rival's,
	 * where the rival row is byte 6 of level row 4 + n; a clear bit does the reverse.
	 */
	public static void fillRankGrid() {
		if (guard17 != Guard.keys[17]) return;
		for(int n = 0; n < 6; ++n) {
			int own = n + 0;
			int rival = n + levelData[(4 + n) * 12 + 6] * 6;
			if((saveData[7] & 1 << n) != 0) {
				rankGrid[own] = 1;
				rankGrid[rival] = 0;
			} else {
				rankGrid[own] = 0;
				rankGrid[rival] = 1;
			}
		}
	}

	/**
	 * Writes marks << 16 | entrant into out[0..5], sorts by marks in descending order and adds
	 * rank << 8, where equal marks share a rank and the next rank is one higher. Returns the
	 * player's rank.
	 */
	public static int computeStandings(int[] out, int rounds) {
		if (guard15 != Guard.keys[15]) return 0;
		fillRankGrid();
		if(rounds > 6) {
			rounds = 6;
		}

		int size = 6;
		for(int n = 0; n < size; ++n) {
			out[n] = countMarks(n, rounds) << 16 | n;
		}

		for(int i = 0; i < size - 1; ++i) {
			for(int j = i + 1; j < size; ++j) {
				int first = out[i];
				int second = out[j];
				if(first >> 16 < second >> 16) {
					out[i] = second;
					out[j] = first;
				}
			}
		}

		int thirdCount = 0;
		int secondCount = 0;
		int firstCount = 0;
		int rank = 0;
		int playerRank = -1;
		int previous = -1;
		// Example: marks 3, 2, 2, 2, 1, 0 give ranks 1, 2, 2, 2, 3, 4.
		for(int n = 0; n < size; ++n) {
			if(out[n] >> 16 != previous) {
				++rank;
			}

			out[n] |= rank << 8;
			previous = out[n] >> 16;
			if((out[n] & 255) == 0) {
				playerRank = rank;
			}

			if(rank == 1) {
				++firstCount;
			}

			if(rank == 2) {
				++secondCount;
			}

			if(rank == 3) {
				++thirdCount;
			}
		}

		gameFlags &= 0xfbffffff;
		// A tie is flagged (67108864) when the player shares rank 2 with two others or rank 3 with
		// at least one other. saveData[8] then gets the first other entrant at that rank minus 1,
		// and startLevel takes level 10's row from level 4 + saveData[8].
		if(playerRank == 2 && secondCount > 2 || playerRank == 3 && thirdCount >= 2) {
			for(int n = 0; n < size; ++n) {
				if((out[n] & 255) != 0 && (out[n] >> 8 & 255) == playerRank) {
					gameFlags |= 67108864;
					saveData[8] = (byte)Screen.clamp((out[n] & 255) - 1, 0, 5);
					return playerRank;
				}
			}
			return playerRank;
		}

		return playerRank;
	}

	/**
	 * Sets up the stat screen for types 7 and 8: two meter rows, the bottom bar (134217728) and
	 * title text 2 or 3, with cursor at -1 for updateForm.
	 */
	public static void initForm() {
		if (guard17 != Guard.keys[17]) return;
		icons = new ImageBank[3];
		icons[0] = ResourceLoader.load(17, 0);
		icons[1] = ResourceLoader.load(18, 0);
		icons[2] = ResourceLoader.load(59, 0);

		panel = new int[36];
		panel[9] = -1;
		panel[8] = 0;
		panel[33] = 0;
		panel[3] = 134217728;
		panel[5] = type == 7 ? 2 : 3;
		flagImage = ResourceLoader.load(58, 0);
		cursor = -1;
	}

	public static void releaseForm() {
		if (guard17 != Guard.keys[17]) return;
		if(icons != null) {
			for(int n = 0; n < icons.length; n++) {
				ResourceLoader.release(icons[n]);
				icons[n] = null;
			}
		}

		icons = null;
		releaseImages();
		cursor = 0;
	}

	public static void updateForm() {
		if (guard16 != Guard.keys[16]) return;
		gameFlags |= 1;
		// In type 8, a select during a slide jumps the text to the centre, and during a hold it
		// ends the hold. Otherwise the select fades on, or back to screen 2 after a loss (256)
		// before level 4.
		if((Screen.keyAction & 1) != 0) {
			if(cursor != -2 && type == 8) {
				if(panel[29] == 0) {
					panel[17] = panel[28];
				} else {
					panel[29] = 16;
				}
			} else if((gameFlags & 256) != 0 && level < 4) {
				gameFlags &= -129;
				startFade(0);
			} else {
				startFade(1);
			}
		}

		if(type != 8) {
			panel[9] = 4;
			panel[17] = Screen.viewWidth - Screen.textWidth(0, panel[9]) >> 1;
			return;
		}

		gameFlags |= 1;
		if(cursor == -2) {
			return;
		}
		// A change text slides in 8 pixels per frame to the centre panel[28]. Its pair is then
		// applied to stats[8] and stats[9] and held for 16 frames, after which frame is set to 0
		// and the next pair starts.
		if(cursor >= 0) {
			if(panel[29] == 0) {
				panel[17] += 8;
				if(panel[17] > panel[28]) {
					panel[17] = panel[28];
					panel[29] = 1;
					stats[8] = Screen.clamp(stats[8] + stats[cursor * 2 + 0], 0, 20);
					stats[9] = Screen.clamp(stats[9] + stats[cursor * 2 + 1], 0, 20);
				}
			} else {
				++panel[29];
				if(panel[29] >= 16) {
					panel[29] = 0;
					panel[9] = -1;
					frame = 0;
				}
			}
		}

		// Move on to the next stat change that is not zero
		if(frame == 0) {
			do {
				// cursor starts at -1 from initForm, so the first step examines pair 0. Past
				// pair 3, cursor becomes -2 and nothing more is shown.
				++cursor;
				if(cursor >= 4) {
					cursor = -2;
					return;
				}
			} while(stats[cursor * 2 + 0] == 0 && stats[cursor * 2 + 1] == 0);

			panel[9] = 5 + cursor;
			panel[27] = Screen.textWidth(0, panel[9]);
			panel[17] = -panel[27];
			panel[28] = Screen.viewWidth - panel[27] >> 1;
			panel[29] = 0;
		}
	}

	/**
	 * Draws the backdrop, the title, two icons with meters and, during a hold, the signed changes
	 * beside them.
	 */
	public static void drawForm(Graphics g) {
		if (guard16 != Guard.keys[16]) return;
		drawBackdrop(g, Screen.viewWidth, Screen.viewHeight, false);
		drawTitle(g);
		int width = icons[0].frames[0].getWidth();
		int height = icons[0].frames[0].getHeight();
		int x = Screen.viewX + (Screen.viewWidth - (width + 16 + 16) >> 1);
		int y = Screen.viewY + 42 + (Screen.viewHeight - 20 - 42 - (2 * height + 10) >> 1);
		g.drawImage(icons[0].frames[0], x, y, Graphics.TOP | Graphics.LEFT);
		drawMeter(g, x + width + 16, y + (height - 16 >> 1), icons[2], stats[8]);
		g.drawImage(icons[1].frames[0], x, y + height + 10, Graphics.TOP | Graphics.LEFT);
		drawMeter(g, x + width + 16, y + height + 10 + (height - 16 >> 1), icons[2], stats[9]);
		if(panel[9] >= 0) {
			Screen.drawText(g, panel[9], panel[17], Screen.viewHeight - 17, 0, 0, 0, 0);
		}

		if(cursor >= 0 && panel[29] != 0) {
			int localX = x - Screen.viewX;
			int localY = y - Screen.viewY;
			for(int row = 0; row < 2; ++row) {
				int change = stats[cursor * 2 + row];
				if(change != 0) {
					int textX = localX + width + 16 + 16 + 8;
					int textY = localY + (height - Screen.lineHeight(0) >> 1) + row * (height + 10);
					if(change > 0) {
						textX = Screen.drawChar(g, '+', textX, textY, 0, -1);
					}

					Screen.drawNumber(g, change, textX, textY, 0, false, -1, 0);
				}
			}
		}
	}

	/**
	 * Picks one of five 16-pixel frames by value: 0-4, 5-8, 9-12, 13-17 and 18 and up; a value of
	 * 10 uses x 32.
	 */
	public static void drawMeter(Graphics g, int x, int y, ImageBank bank, int value) {
		if (guard15 != Guard.keys[15]) return;
		int sourceX;
		if(value <= 4) {
			sourceX = 0;
		} else if(value <= 8) {
			sourceX = 16;
		} else if(value <= 12) {
			sourceX = 32;
		} else if(value <= 17) {
			sourceX = 48;
		} else {
			sourceX = 64;
		}

		g.drawRegion(bank.frames[0], sourceX, 0, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void queueEvent(int eventId) {
		if (guard14 != Guard.keys[14]) return;
		postEvent(eventId);
	}

	/**
	 * Bit 4 marks the dialog as open, and dispatchEvent watches it until Screen reports the dialog
	 * done.
	 */
	public static void postEvent(int eventId) {
		if (guard16 != Guard.keys[16]) return;
		gameFlags |= 4;
		Screen.openDialog(eventId, -1, Screen.viewWidth, 0, 0, 16);
	}

	/**
	 * Runs when the dialog finishes: it frees the portraits, clears bit 4 and asks advanceStory(2)
	 * for the next event.
	 */
	public static void closeDialog() {
		if (guard16 != Guard.keys[16]) return;
		releasePortraits();
		ResourceLoader.playSound(2);
		MidletContext.flags |= 131072;
		gameFlags &= -5;
		gameFlags |= 1;
		advanceStory(2);
		Screen.resetInput();
	}

	/**
	 * Loads the portraits named in the dialog text, once, when the dialog reaches state 31.
	 */
	public static void loadPortraits() {
		if (guard15 != Guard.keys[15]) return;
		portraitX = 0;
		Screen.dialogFlags &= -65;
		portraits = new ImageBank[17];
		// Each "@" in the dialog text is followed by the letter of the portrait to show
		for(int n = 0; n < Screen.dialogText.length; ++n) {
			if(Screen.dialogText[n] == '@') {
				// | 32 makes ASCII letters lowercase, so @a or @A selects portrait 0 from bank 17.
				// Letters past the 17th are skipped.
				int letter = (Screen.dialogText[++n] | 32) - 97;
				if(letter < portraits.length && portraits[letter] == null) {
					portraits[letter] = ResourceLoader.load(17 + letter, 0);
				}
			}
		}
	}

	public static void releasePortraits() {
		if (guard17 != Guard.keys[17]) return;
		if(portraits != null) {
			for(int n = 0; n < portraits.length; n++) {
				ResourceLoader.release(portraits[n]);
				portraits[n] = null;
			}

			portraits = null;
		}
	}

	public static void drawPortrait(Graphics g) {
		if (guard15 != Guard.keys[15]) return;
		if(Screen.portrait < 0) {
			return;
		}

		int bottom = Screen.viewHeight - Screen.dialogHeight;
		if(portraits != null && Screen.portrait < portraits.length) {
			int height = portraits[Screen.portrait].frames[0].getHeight();
			int width = portraits[Screen.portrait].frames[0].getWidth();
			// Dialog flag 64 moves the portrait to the other side, where it is mirrored.
			if((Screen.dialogFlags & 64) != 0) {
				portraitX = portraitX == 0 ? Screen.viewWidth - width : 0;
				Screen.dialogFlags &= -65;
			}

			int transform = portraitX == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
			g.drawRegion(portraits[Screen.portrait].frames[0], 0, 0, width, height, transform, Screen.viewX + portraitX, Screen.viewY + bottom - height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Applies a dialog answer to the meters and sets Screen.eventResult to 3 for accept and 4 for
	 * decline. Event 138 instead sets 134217728 when accepted, or advances the story step when
	 * declined.
	 */
	public static void applyEvent(int eventId, int first, int second, boolean accepted) {
		if (guard15 != Guard.keys[15]) return;
		int effect = 0;
		if(eventId != 138) {
			if((eventId == 125 || eventId == 127) && accepted) {
				saveData[2]++;
			}

			for(int n = 0; n < eventTable.length; n += 4) {
				if(eventId == eventTable[n + 1]) {
					effect = eventTable[n + 3];
					break;
				}
			}

			// Four signed byte deltas: accepted uses bytes 0 and 2, declined bytes 1 and 3
			int firstShift;
			int secondShift;
			if(accepted) {
				firstShift = 0;
				secondShift = 16;
			} else {
				firstShift = 8;
				secondShift = 24;
			}

			// Each byte is sign-extended by shifting it to the top and back, so 0xFE gives -2, and
			// the result is clamped to 0-20.
			int value = stats[8] + ((effect >> firstShift & 255) << 24 >> 24);
			stats[8] = Screen.clamp(value, 0, 20);
			value = stats[9] + ((effect >> secondShift & 255) << 24 >> 24);
			stats[9] = Screen.clamp(value, 0, 20);
		} else if(!accepted) {
			saveData[2]++;
		} else {
			gameFlags |= 134217728;
		}

		Screen.eventResult = accepted ? 3 : 4;
	}

	/**
	 * Runs a level start. For 16 frames the camera snaps to both layers; after that it eases
	 * toward the object findObject reports. Once advanceUnits sets 16384, the layers get their
	 * modes, and 32768 decides which one takes mode 3.
	 */
	public static void updateStart() {
		if (guard15 != Guard.keys[15]) return;
		UnitLayer first = (UnitLayer)layers[0];
		UnitLayer second = (UnitLayer)layers[1];
		if(frame < 16) {
			updateCamera(null, false, 0);
			return;
		}
		gameFlags |= 8192;
		updateCamera(null, true, 1);
		if((gameFlags & 16384) == 0) {
			return;
		}
		if((gameFlags & 32768) != 0) {
			first.mode = 3;
			second.mode = 8;
			second.timer = frame + 8;
			first.delay = 64;
		} else {
			first.mode = 8;
			first.timer = frame + 8;
			second.mode = 3;
		}
	}

	/**
	 * The offset flips sign on alternate frames, so the view shakes by amount pixels each way.
	 */
	public static void setShake(boolean horizontal, boolean vertical, int amount) {
		if (guard17 != Guard.keys[17]) return;
		int offset = amount;
		if((frame & 1) == 0) {
			offset = -offset;
		}

		if(horizontal) {
			shakeX = offset;
		}

		if(vertical) {
			shakeY = offset;
		}
	}

	/**
	 * The buffer holds an 8-byte header and one 9-byte record, so slot 0 is the only slot inside
	 * it. Defaults are set before loadRecord reads the stored bytes.
	 */
	public static void initSave() {
		if (guard14 != Guard.keys[14]) return;
		sound = 1;
		recordSize = 9;
		saveSize = recordSize;
		saveBuffer = new byte[saveSize + 8];
		saveData = new byte[recordSize];
		saveSlot = 0;
		resetSave();
		loadRecord();
	}

	public static void freeSave() {
		if (guard14 != Guard.keys[14]) return;
		saveData = null;
		saveBuffer = null;
	}

	// Header: three magic bytes, the sound setting and a 32-bit checksum
	public static boolean readSave() {
		if (guard17 != Guard.keys[17]) return false;
		ResourceLoader.attachBits(saveBuffer);
		ResourceLoader.bitPosition = 0;
		byte magic1 = (byte)ResourceLoader.readBits(8);
		byte magic2 = (byte)ResourceLoader.readBits(8);
		byte magic3 = (byte)ResourceLoader.readBits(8);
		byte options = (byte)ResourceLoader.readBits(8);
		// The 32-bit checksum is read as two 16-bit halves. A matching header also restores the
		// sound setting.
		int stored = (ResourceLoader.readBits(16) << 16) + ResourceLoader.readBits(16);
		if(magic1 == 6 && magic2 == 13 && magic3 == 3) {
			// The record is accepted only when the magic bytes and the checksum both match.
			if(checksum(8, saveSize) != stored) {
				return false;
			}

			sound = options;
			return true;
		}
		return false;
	}

	public static void copySave(int slot, int direction) {
		if (guard16 != Guard.keys[16]) return;
		ResourceLoader.attachBits(saveBuffer);
		// Bit offset of the slot: byte 8 plus slot times recordSize, times 8, so slot 0 starts at
		// bit 64. direction 0 reads into saveData and 1 writes from it.
		ResourceLoader.bitPosition = 8 + slot * recordSize << 3;
		if(direction == 0) {
			for(int n = 0; n < recordSize; ++n) {
				saveData[n] = (byte)ResourceLoader.readBits(8);
			}
		} else if(direction == 1) {
			for(int n = 0; n < recordSize; ++n) {
				ResourceLoader.writeBits(saveData[n] & 255, 8);
			}
		}
	}

	public static void loadRecord() {
		if (guard16 != Guard.keys[16]) return;
		ResourceLoader.readRecord(saveBuffer);
	}

	/**
	 * Rewrites the header from the current sound setting and the record bytes, then writes the
	 * buffer to storage. Records must already be in saveBuffer, as copySave puts them there.
	 */
	public static void writeHeader() {
		if (guard16 != Guard.keys[16]) return;
		ResourceLoader.attachBits(saveBuffer);
		ResourceLoader.bitPosition = 0;
		ResourceLoader.writeBits(6, 8);
		ResourceLoader.writeBits(13, 8);
		ResourceLoader.writeBits(3, 8);
		ResourceLoader.writeBits(sound, 8);
		int sum = checksum(8, saveSize);
		ResourceLoader.writeBits(sum >> 16, 16);
		ResourceLoader.writeBits(sum & 65535, 16);
		ResourceLoader.writeRecord(saveBuffer);
	}

	/**
	 * Reloads the stored buffer, copies saveData into the current slot, then writes the header and
	 * the buffer back.
	 */
	public static void saveAll() {
		if (guard14 != Guard.keys[14]) return;
		loadRecord();
		copySave(saveSlot, 1);
		writeHeader();
	}

	/**
	 * Sums bytes as signed values; a buffer holding the fresh record 1, 0, 0, 0, 0, 10, 10, 0, 0
	 * gives 21.
	 */
	public static int checksum(int start, int length) {
		if (guard17 != Guard.keys[17]) return 0;
		int sum = 0;
		for(int n = start; n < start + length; ++n) {
			sum += saveBuffer[n];
		}

		return sum;
	}

	/**
	 * A fresh record: flag bit 1 set, both meters at 10 and every other byte 0.
	 */
	public static void resetSave() {
		if (guard16 != Guard.keys[16]) return;
		for(int n = 0; n < saveData.length; n++) {
			saveData[n] = 0;
		}

		saveData[0] = 1;
		saveData[5] = 10;
		saveData[6] = 10;
		saveData[7] = 0;
	}
}
