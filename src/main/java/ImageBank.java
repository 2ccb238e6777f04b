import javax.microedition.lcdui.Image;

/**
 * One loaded picture. The code draws frame 0.
 */
public class ImageBank
{
	public Image[] frames;
}
