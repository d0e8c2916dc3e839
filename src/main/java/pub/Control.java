/*
 * A component the FocusManager holds and gives the keys to while it has the focus. The two event
 * numbers tell a listener that the focus leaves the control backwards or forwards.
 */
package pub;

public abstract class Control extends Component {
	public static final int FOCUS_OUT_PREV = 1101;
	public static final int FOCUS_OUT_NEXT = 1102;

	/** Set by FocusManager.add; its canvas is where the control repaints. */
	FocusManager manager;

	public abstract void keyPressed(int keyCode);

	public boolean hasFocus() {
		return manager != null && manager.focused == this;
	}
}
