/*
 * A button drawn as one of three images by its state: the disabled image while disabled (the
 * normal one when none is given), the focused image while it has the focus, and otherwise the
 * normal image. setImages also takes a pressed image, which no caller gives and which is not drawn.
 * Nothing is drawn while it is hidden.
 */
package pub;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageButton extends Component {
	private Image normalImage;
	private Image focusedImage;
	private Image disabledImage;

	public ImageButton() {
		focusable = true;
	}

	public ImageButton(Rect r) {
		this();
		setBounds(r);
	}

	public void setImages(Image normal, Image focused, Image pressed, Image disabled) {
		normalImage = normal;
		focusedImage = focused;
		disabledImage = disabled;
	}

	public void paint(Graphics g) {
		if (!visible)
			return;
		Image img = normalImage;
		if (!enabled) {
			if (disabledImage != null)
				img = disabledImage;
		} else if (focusedImage != null && hasFocus()) {
			img = focusedImage;
		}
		if (img != null)
			g.drawImage(img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
	}
}
