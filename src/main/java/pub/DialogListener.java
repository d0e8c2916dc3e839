/*
 * Told the answer of a dialog shown by Util.showDialog: answer 3 for OK or Yes, 4 for No, with
 * the id the dialog was shown with.
 */
package pub;

public interface DialogListener {
	void onMenuCommand(int answer, int id);
}
