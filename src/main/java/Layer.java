import javax.microedition.lcdui.Graphics;

/**
 * A moving thing drawn over the map. Positions and speed are 8.8 fixed point.
 */
public class Layer
{
	public int posX, posY;
	public int speed;
	public int health;
	public int drawOffsetX, drawOffsetY;
	public byte[] animData;
	public int anim;
	public int animFrame;
	public int animTimer;

	public void init(int[] params) {
	}

	public void setAnimation(int index) {
		anim = index;
		animFrame = 0;
		animTimer = 0;
	}

	// Steps the animation one frame, looping at its end.
	public void update() {
		if(animData == null) {
			return;
		}
		if(++animTimer > Screen.frameDuration(animFrame, anim, animData)) {
			animTimer = 0;
			if(++animFrame >= Screen.frameCount(anim, animData)) {
				animFrame = 0;
			}
		}
	}

	public void draw(Graphics g) {
		if(animData != null) {
			Screen.drawAnimation(g, Screen.toScreenX(0, posX >> 8) - drawOffsetX, Screen.toScreenY(0, posY >> 8) - drawOffsetY, anim, animFrame, -1, true, 0, animData);
		}
	}

	public void stop() {
		speed = 0;
	}

	public void release() {
		animData = null;
	}
}
