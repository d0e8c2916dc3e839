/*
 * A control holding components in the order added, one of which has the focus within the group.
 * Left and right (key codes -3 and -4) move the focus among the items that are visible, enabled
 * and focusable; leaving the first or the last item, or the upKey or downKey, tells the listener
 * FOCUS_OUT_PREV or FOCUS_OUT_NEXT. FIRE (-5) goes to the focused item. An item that can no longer
 * take the focus hands it to its nearest neighbour that can. While inactive the group takes only
 * the upKey and downKey, so the focus can leave it, and shows no focus. showFrame draws nothing:
 * its callers only ever clear it.
 */
package pub;

import javax.microedition.lcdui.Graphics;

public class Group extends Control {
	protected Component[] items = new Component[0];
	public int upKey;
	public int downKey;
	public boolean showFrame;
	private Component focused;
	private boolean active = true;

	public Group(Rect r) {
		setBounds(r);
	}

	public void add(Component c) {
		Component[] a = new Component[items.length + 1];
		System.arraycopy(items, 0, a, 0, items.length);
		a[items.length] = c;
		items = a;
		c.owner = this;
	}

	public void paint(Graphics g) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i].visible)
				items[i].paint(g);
		}
	}

	public void keyPressed(int keyCode) {
		if (active || upKey == keyCode || downKey == keyCode)
			handleKey(keyCode);
	}

	protected void handleKey(int keyCode) {
		if (-3 == keyCode || -4 == keyCode) {
			int step = (-3 == keyCode) ? -1 : 1;
			int i = indexOf(getFocused());
			if (i < 0)
				i = (step < 0) ? items.length : -1;
			Component c = find(i + step, step);
			if (c != null)
				setFocus(c);
			else
				focusOut((step < 0) ? FOCUS_OUT_PREV : FOCUS_OUT_NEXT);
		} else if (-5 == keyCode) {
			onFire(keyCode);
		} else if (upKey == keyCode || downKey == keyCode) {
			focusOut((upKey == keyCode) ? FOCUS_OUT_PREV : FOCUS_OUT_NEXT);
		}
	}

	/** Tells the listener that the focus leaves the group. */
	protected void focusOut(int event) {
		if (listener != null)
			listener.onPlayerEvent(this, event);
	}

	/**
	 * With no focused item, the group takes its first item that can be focused once it has the
	 * focus itself.
	 */
	public Component getFocused() {
		if (null == focused ? hasFocus() : !canFocus(focused)) {
			int i = indexOf(focused);
			focused = find(i + 1, 1);
			if (null == focused)
				focused = find(i - 1, -1);
		}
		return focused;
	}

	public void setFocus(Component c) {
		if (c == focused || !canFocus(c))
			return;
		Component old = focused;
		focused = c;
		if (old != null)
			old.refresh();
		c.refresh();
	}

	/** Drops the focus within the group. */
	void clearFocus() {
		Component old = focused;
		focused = null;
		if (old != null)
			old.refresh();
	}

	public boolean onFire(int keyCode) {
		Component c = getFocused();
		return c != null && c.onFire(keyCode);
	}

	public void setActive(boolean active) {
		this.active = active;
		refresh();
	}

	public boolean hasFocus() {
		return active && super.hasFocus();
	}

	/** The bounds become the union of the visible items' bounds. */
	public void updateBounds() {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < items.length; ++i) {
			Rect r = items[i].bounds;
			if (!items[i].visible)
				continue;
			x0 = Math.min(x0, r.x);
			y0 = Math.min(y0, r.y);
			x1 = Math.max(x1, r.x + r.width);
			y1 = Math.max(y1, r.y + r.height);
		}
		if (x0 <= x1)
			bounds.set(x0, y0, x1 - x0, y1 - y0);
	}

	public void refresh() {
		repaint(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/** Repaints an area of the canvas the group was added to. */
	public void repaint(int x, int y, int width, int height) {
		if (manager != null)
			manager.canvas.repaint(x, y, width, height);
	}

	boolean canFocus(Component c) {
		return c.visible && c.enabled && c.focusable;
	}

	private int indexOf(Component c) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i] == c)
				return i;
		}
		return -1;
	}

	/** The first item from index i on, stepping by step, that can take the focus. */
	private Component find(int i, int step) {
		for (; i >= 0 && i < items.length; i += step) {
			if (canFocus(items[i]))
				return items[i];
		}
		return null;
	}
}
