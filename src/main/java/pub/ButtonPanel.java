/*
 * A group of ImageButtons. FIRE on the focused, enabled button tells the panel's listener
 * onPlayerEvent(button, 1001).
 * Visible buttons take the focus even while disabled. select focuses a button and gives the panel
 * the focus of its FocusManager; getSelected is the focused button while the panel has the focus.
 * A locked panel keeps the focus: it tells its listener of no focus leaving it.
 */
package pub;

public class ButtonPanel extends Group {
	private boolean locked;

	public ButtonPanel(Rect r) {
		super(r);
	}

	public boolean onFire(int keyCode) {
		Component c = getFocused();
		if (null == c || !c.enabled)
			return false;
		if (listener != null)
			listener.onPlayerEvent(c, 1001);
		return true;
	}

	boolean canFocus(Component c) {
		return c.visible && c.focusable;
	}

	protected void focusOut(int event) {
		if (!locked)
			super.focusOut(event);
	}

	/** Does nothing when the button cannot take the focus (hidden). */
	public void select(Component c) {
		if (!canFocus(c))
			return;
		setFocus(c);
		if (manager != null)
			manager.setFocus(this);
	}

	public Component getSelected() {
		return hasFocus() ? getFocused() : null;
	}

	public void reset() {
		clearFocus();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
