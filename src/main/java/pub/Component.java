/*
 * The base of everything drawn on the game screen that a Group holds: its bounds, whether it is
 * visible, enabled and able to take the focus, the listener told of its events, the group that
 * owns it, and its place in a grid. It has the focus while it is its group's focused item and
 * the group has the focus. refresh repaints its bounds through the owner.
 */
package pub;

import javax.microedition.lcdui.Graphics;

public class Component {
	public Rect bounds = new Rect(0, 0);
	protected boolean visible = true;
	protected boolean enabled = true;
	protected boolean focusable;
	protected ControlListener listener;
	protected Group owner;
	/** Row in the high 16 bits, column in the low 16 bits. */
	public int gridPosition;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public boolean hasFocus() {
		return owner != null && owner.hasFocus() && owner.getFocused() == this;
	}

	public void setListener(ControlListener listener) {
		this.listener = listener;
	}

	public void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	public void setBounds(Rect r) {
		bounds.set(r.x, r.y, r.width, r.height);
	}

	public int getY() {
		return bounds.y;
	}

	public void paint(Graphics g) {
	}

	/** Returns true when the key code was used. */
	public boolean onFire(int keyCode) {
		return false;
	}

	public void refresh() {
		if (owner != null)
			owner.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
	}
}
