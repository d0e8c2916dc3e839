/*
 * Told by the controls of the game screen what the player did: onPlayerEvent gets the source and
 * an event number (1001 a fired button, 1050/1051 and Control.FOCUS_OUT_PREV/NEXT the focus
 * leaving a group, 2001/2002 a card selected or not).
 */
package pub;

public interface ControlListener {
	void onPlayerEvent(Object source, int event);

	void onSelectionChanged(Object source, boolean value);
}
