/*
 * Holds the controls of a canvas in the order added and gives the key presses to the one with
 * the focus (at first the first added). setFocus moves the focus to another visible,
 * enabled control; paint draws the visible controls; refresh repaints the canvas.
 */
package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FocusManager {
	Canvas canvas;
	Control focused;
	private Control[] controls = new Control[0];

	public FocusManager(Canvas canvas) {
		this.canvas = canvas;
	}

	public void add(Control c) {
		Control[] a = new Control[controls.length + 1];
		System.arraycopy(controls, 0, a, 0, controls.length);
		a[controls.length] = c;
		controls = a;
		c.manager = this;
		if (null == focused)
			focused = c;
	}

	public void setFocus(Control c) {
		if (c == focused || !c.visible || !c.enabled)
			return;
		Control old = focused;
		focused = c;
		if (old != null)
			old.refresh();
		c.refresh();
	}

	public void paint(Graphics g) {
		for (int i = 0; i < controls.length; ++i) {
			if (controls[i].visible)
				controls[i].paint(g);
		}
	}

	public void keyPressed(int keyCode) {
		if (focused != null && focused.visible && focused.enabled)
			focused.keyPressed(keyCode);
	}

	/** Keys act when pressed: a release does nothing. */
	public void keyReleased(int keyCode) {
	}

	public void refresh() {
		canvas.repaint();
	}
}
