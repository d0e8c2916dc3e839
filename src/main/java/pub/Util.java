/*
 * Shared services of the program: the running MIDlet, the settings and stored profile, the alerts
 * and dialogs every screen shows (each comes back to the screen it covered), text decoding of the
 * protocol's byte fields, card names for the history, and cutting image sheets into frames.
 */
package pub;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Card;
import room.GLWorld;

public class Util {
	public static GLWorld midlet;
	public static Settings settings = new Settings();
	public static Profile profile = new Profile();
	/** Shown over the game buttons while others act; null when it could not be loaded. */
	public static Image waitingImage;
	/** The "sending" alert (kind 2) that dismissAlert takes down, and the screen it covered. */
	private static Alert sending;
	private static Displayable sendingCovered;
	/** The last screen that was not an alert, which an alert over an alert returns to. */
	private static Displayable lastScreen;
	private static final String[] RANK_NAMES = { "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q",
			"K", "A", "2", "小王", "大王" };

	public static void showError(String text) {
		showError("错误", text);
	}

	public static void showError(String title, String text) {
		show(new Alert(title, text, null, AlertType.ERROR), null);
	}

	public static void showAlert(String title, String text) {
		showAlert(title, text, 1);
	}

	/**
	 * Kind 2 is the "sending" alert, which stays until dismissAlert; other kinds are information.
	 */
	public static void showAlert(String title, String text, int kind) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		if (2 == kind) {
			sendingCovered = current();
			sending = alert;
		}
		show(alert, null);
	}

	public static void showAlertThen(String title, String text, int kind, Displayable next) {
		show(new Alert(title, text, null, AlertType.INFO), next);
	}

	/**
	 * Takes the "sending" alert down, back to the screen it covered, if it is still shown.
	 */
	public static void dismissAlert() {
		if (sending != null && midlet.display.getCurrent() == sending) {
			midlet.display.setCurrent(sendingCovered);
		}
		sending = null;
	}

	public static void showMessage(String title, String text) {
		showAlert(title, text);
	}

	public static void showInfo(String text) {
		showAlert("信息", text);
	}

	public static void showHelp(String text, String title) {
		showAlert(title, text);
	}

	/**
	 * Option 1 offers OK, option 2 Yes and No; the chosen command brings back the covered screen
	 * and calls listener.onMenuCommand(answer, id) with answer 3 for OK or Yes and 4 for No.
	 */
	public static void showDialog(String text, final DialogListener listener, final int id, int option) {
		final Alert alert = new Alert("提示", text, null, AlertType.CONFIRMATION);
		final Displayable covered = current();
		final Command yes = new Command(2 == option ? "是" : "确定", Command.OK, 1);
		alert.addCommand(yes);
		if (2 == option) {
			alert.addCommand(new Command("否", Command.CANCEL, 2));
		}
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				midlet.display.setCurrent(covered);
				listener.onMenuCommand(c == yes ? 3 : 4, id);
			}
		});
		show(alert, null);
	}

	/**
	 * Alerts wait for the user; an alert over an alert returns to the screen under the first. The
	 * alert is shown after the screen changes already asked for, so none of them replaces it.
	 */
	private static void show(final Alert alert, Displayable next) {
		alert.setTimeout(Alert.FOREVER);
		final Displayable under = next == null ? current() : next;
		midlet.display.callSerially(new Runnable() {
			public void run() {
				midlet.display.setCurrent(alert, under);
			}
		});
	}

	private static Displayable current() {
		Displayable d = midlet.display.getCurrent();
		if (d instanceof Alert || d == null) {
			return lastScreen;
		}
		lastScreen = d;
		return d;
	}

	/**
	 * UTF-16 little-endian: each character is the byte at i plus 256 times the byte at i + 1.
	 */
	public static String decodeText(byte[] bytes, int off, int len) {
		StringBuffer sb = new StringBuffer(len / 2);
		for (int i = off; i + 1 < off + len; i += 2) {
			sb.append((char) ((bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8)));
		}
		return sb.toString();
	}

	/**
	 * A zero-ended UTF-8 name field.
	 */
	public static String bytesToString(byte[] bytes) {
		return stringAt(bytes, 0);
	}

	/**
	 * The zero-ended UTF-8 text that starts at off.
	 */
	public static String stringAt(byte[] bytes, int off) {
		return Packet.decode(bytes, off, bytes.length);
	}

	/**
	 * Names the row's shown cards, which stand at its front; "无" when none is shown. The flag
	 * marks the local row of a running round, whose cards are named the same way.
	 */
	public static String formatCards(Card[] cards, boolean own) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cards.length && cards[i].isVisible(); ++i) {
			sb.append(RANK_NAMES[Card.rankOf(cards[i].getId())]).append(' ');
		}
		return sb.length() == 0 ? "无" : sb.toString();
	}

	/**
	 * Frames of w x h stand side by side in one row; frame i is cut at x (start + i) * w.
	 */
	public static Image[] splitImage(Image img, int w, int h, int count, int start) {
		Image[] frames = new Image[count];
		for (int i = 0; i < count; ++i) {
			frames[i] = Image.createImage(img, (start + i) * w, 0, w, h, Sprite.TRANS_NONE);
		}
		return frames;
	}

	/**
	 * Group g is row g of the sheet, its frame k at x k * w.
	 */
	public static Image[][] splitImageGroups(Image img, int w, int h, int groups, int perGroup) {
		Image[][] frames = new Image[groups][perGroup];
		for (int g = 0; g < groups; ++g) {
			for (int k = 0; k < perGroup; ++k) {
				frames[g][k] = Image.createImage(img, k * w, g * h, w, h, Sprite.TRANS_NONE);
			}
		}
		return frames;
	}

	/**
	 * Reports user activity; the program keeps no idle timer beyond the game's countdown, which
	 * GameCanvas resets itself.
	 */
	public static void onUserAction() {
	}
}
