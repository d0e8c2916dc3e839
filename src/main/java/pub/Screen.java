/*
 * The size of the game screen, the height of the font the game draws with, and the background
 * colour. setup records them from the canvas once it is in the wanted screen mode.
 */
package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class Screen {
	public static int width;
	public static int height;
	public static int fontHeight;
	/** A green card table. */
	public static int background = 0x00A0D0A0;

	public static void setup(Canvas canvas, boolean fullScreen) {
		canvas.setFullScreenMode(fullScreen);
		width = canvas.getWidth();
		height = canvas.getHeight();
		fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
	}
}
