import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One of the two units of a race: layer 0 the player, layer 1 the rival.
 */
public class UnitLayer extends Layer
{
	public int index;
	public int overlay;		// 1 while jumping: drawn above the map
	public int direction;	// 256 steps a turn, 64 points down
	public int mode;		// 0 waiting, 3 racing, 5 out, 8 held until Game.frame >= timer
	public int timer;
	public int delay;		// frames of boost left
	public int state;		// 1 in the race, 1024 out
	public int topSpeed;	// 8.8
	public int turnStep;
	public int jump;		// frames of the jump left
	private int[] box = new int[4];

	public void init(int[] params) {
		index = params[0];
	}

	// Unit values from an itemTable row; the player adds its two stats.
	public void setSkin(int row) {
		int offset = row * 28;
		topSpeed = Game.itemTable[offset + 1];
		health = Game.itemTable[offset + 2];
		turnStep = Game.itemTable[offset + 4];
		if(index == 0) {
			topSpeed += Game.stats[8];
			health += Game.stats[9];
		}
		Game.assignLayerData(index, Game.itemTable[offset + 0]);
	}

	// Back to the start place of this layer, facing the goal.
	public void reset() {
		if(Screen.findObject(32768, index, 3840, 0, box)) {
			posX = box[0] + box[2] >> 1 << 8;
			posY = box[1] + box[3] >> 1 << 8;
		}
		direction = goalAngle();
		mode = 0;
		speed = 0;
		delay = 0;
		jump = 0;
		overlay = 0;
		drawOffsetY = 0;
		state = 1;
		// Each race counts idle frames from its own start; 4096 survives from the race before.
		Game.idleCounter = 0;
	}

	private int goalAngle() {
		if(!Screen.findObject(49152, 8, 3840, 0, box)) {
			return direction;
		}
		return ResourceLoader.atan2((box[0] + box[2] >> 1) - (posX >> 8), (box[1] + box[3] >> 1) - (posY >> 8));
	}

	// Left and right turn, up and down change speed; FIRE while the start signal shows takes the start.
	public void handleKey(int code) {
		Game.idleCounter = 0;
		if((Game.gameFlags & 131072) != 0 && (Screen.keyAction == 1 || code == Canvas.FIRE || code == Canvas.KEY_NUM5)) {
			Game.gameFlags |= 32768;
		}
		if(mode != 3) {
			return;
		}
		if(Screen.keyAction == 8) {
			direction = direction - turnStep & 255;
		} else if(Screen.keyAction == 16) {
			direction = direction + turnStep & 255;
		} else if(Screen.keyAction == 2) {
			speed = Math.min(speed + 64, topSpeed);
		} else if(Screen.keyAction == 4) {
			speed = Math.max(speed - 64, 0);
		}
	}

	public void update() {
		super.update();
		if(mode == 8 && Game.frame >= timer) {
			mode = 3;
		}
		// In types 1 and 2 the race is already on when the units are placed.
		if(mode == 0 && Game.type != 0) {
			mode = 3;
		}
		if(jump > 0) {
			jump--;
			drawOffsetY = jump * (16 - jump) >> 2;
			if(jump == 0) {
				overlay = 0;
			}
		}
		if(mode == 3) {
			int top = delay > 0 ? topSpeed * 3 / 2 : topSpeed;
			if(delay > 0) {
				delay--;
			}
			if(index == 1) {
				// The rival steers to the goal at its top speed.
				int turn = (goalAngle() - direction + 128 & 255) - 128;
				direction = direction + Screen.clamp(turn, -turnStep, turnStep) & 255;
				speed = top;
			} else if(speed > top) {
				speed = top;
			}
			posX = Screen.clamp(posX + ResourceLoader.cos(speed, direction), 0, Screen.mapColumns << Screen.tileShift + 8);
			posY = Screen.clamp(posY + ResourceLoader.sin(speed, direction), 0, Screen.mapRows << Screen.tileShift + 8);
		}
		if(index == 0) {
			if(mode == 3) {
				Game.gameFlags |= 4096;
			}
			UnitLayer rival = (UnitLayer)Game.layers[1];
			Game.compassAngle = ResourceLoader.atan2((rival.posX >> 8) - Screen.camera[10] - (Screen.camera[12] >> 1), (rival.posY >> 8) - Screen.camera[11] - (Screen.camera[13] >> 1));
			// updateStart sets the start modes each time it runs, so it drives the camera only
			// until the race starts; the type 0 map fits one view and the camera stays on its goal.
			if(Game.type == 0) {
				if(mode == 0) {
					Game.updateStart();
				}
			} else if(Game.type == 1) {
				Game.updateCamera(null, true, 0);
			} else {
				Game.updateCamera(this, true, 2);
			}
		}
	}

	// What touching race object id does, by its kind: 8 the goal, 4 and 5 ramps, 6 and up poles.
	// Once a fade has started the race is decided, and later touches of that frame count for nothing.
	public void touchObject(int id) {
		if(overlay == 1 || (state & 1024) != 0 || (Game.gameFlags & 8) != 0) {
			return;
		}
		int kind = Game.units[id] >> 4 & 31;
		if(index == 0) {
			Game.lastTarget = id;
		}
		if(kind == 8) {
			if(index == 0) {
				if(Game.type == 2) {
					Game.completeLevel();
				} else {
					Game.startFade(1);
				}
			} else if(Game.type == 2) {
				Game.retreat();
			} else {
				mode = 5;
				speed = 0;
				state |= 1024;
			}
		} else if(kind == 4 || kind == 5) {
			jump = 16;
			overlay = 1;
		} else if(kind >= 6) {
			health--;
			speed = 0;
			// The pole rests for 60 frames (timer bits 9-16).
			Game.units[id] = Game.units[id] & -130562 | 60 << 9;
			if(index == 0) {
				Game.shakeTimer = 12;
				Game.gameFlags |= 8388608;
				Game.flashColor = 16777215;
				Game.setCursorRow(11);
				Game.addSprite(posX >> 8, posY >> 8, 5, 1, 0, 0, 0);
				ResourceLoader.playSound(1);
			}
			if(health <= 0) {
				health = 0;
				mode = 5;
				state |= 1024;
				if(index == 0) {
					Game.retreat();
				}
			}
		}
	}

	// The layer's sort key; y 8191 keeps it out of the sorted pass while jumping or out.
	public int collect(int count, int[] keys, int base) {
		if(count < keys.length) {
			int y = overlay == 1 || (state & 1024) != 0 ? 8191 : posY >> 8;
			keys[count++] = (posX >> 8 & 2047) << 8 | (y & 8191) << 19 | index + base & 255;
		}
		return count;
	}

	public void drawShadow(Graphics g) {
		if((state & 1024) == 0) {
			g.setColor(2236962);
			g.fillArc(Screen.viewX + Screen.toScreenX(0, posX >> 8) - 7, Screen.viewY + Screen.toScreenY(0, posY >> 8) - 4, 14, 8, 0, 360);
		}
	}

	// A short trail while boosting.
	public void drawEffects(Graphics g) {
		if(delay > 0 && mode == 3) {
			int x = Screen.viewX + Screen.toScreenX(0, posX >> 8);
			int y = Screen.viewY + Screen.toScreenY(0, posY >> 8);
			g.setColor(16776960);
			g.drawLine(x, y, x - ResourceLoader.cos(20, direction), y - ResourceLoader.sin(20, direction));
		}
	}

	// The player's health and a bar of its speed.
	public void drawHud(Graphics g) {
		Screen.drawNumber(g, health, 4, 2, 0, false, -1, 0);
		g.setColor(16776960);
		g.fillRect(Screen.viewX + Screen.viewWidth - 44, Screen.viewY + 4, speed * 40 / Math.max(1, topSpeed * 3 / 2), 6);
		g.setColor(16777215);
		g.drawRect(Screen.viewX + Screen.viewWidth - 44, Screen.viewY + 4, 40, 6);
	}
}
