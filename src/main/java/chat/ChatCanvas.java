/*
 * The chat screen of a table: lists the lines that entries to the table add, newest at the foot,
 * and tells the game screen of new ones (a sound while sound is on, and the blinking icon). Back
 * returns to the game screen. While inactive it is empty and takes no lines.
 */
package chat;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import pub.EnterRequest;
import pub.Settings;

public class ChatCanvas extends Canvas implements CommandListener {
	private Display display;
	private GameCanvas gameCanvas;
	private Vector lines = new Vector();
	private boolean active = true;
	private Command backCommand = new Command("返回", Command.BACK, 1);

	public ChatCanvas(Display display, GameCanvas gameCanvas) {
		this.display = display;
		this.gameCanvas = gameCanvas;
		setTitle("聊天");
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Adds the line of an entry to table roomNo: a plain entry names the player who entered, a
	 * watching entry (who is not null) also names the seat's player who is watched.
	 */
	public void addMessage(EnterRequest request, int roomNo, String who) {
		if (!active) {
			return;
		}
		String line = request.name + " 进入" + roomNo + "号桌";
		if (who != null) {
			line = line + "，旁观 " + who;
		}
		lines.addElement(line);
		repaint();
	}

	/**
	 * Plays the alert sound while sound is on and starts the game screen's chat icon.
	 */
	public void alertNew() {
		if (Settings.sound) {
			AlertType.INFO.playSound(display);
		}
		gameCanvas.setChatState(1);
	}

	/**
	 * Inactive clears the lines, and no line is taken until it is active again.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			lines.removeAllElements();
		}
	}

	protected void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(font);
		// From the top, the newest lines that fit.
		int first = Math.max(0, lines.size() - getHeight() / font.getHeight());
		for (int i = first; i < lines.size(); ++i) {
			g.drawString((String) lines.elementAt(i), 2, (i - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void commandAction(Command c, Displayable d) {
		display.setCurrent(gameCanvas);
		gameCanvas.setChatState(2);
	}
}
