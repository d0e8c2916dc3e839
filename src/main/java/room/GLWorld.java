/*
 * The MIDlet that the phone starts. It reads the descriptor's settings into Config, loads the
 * stored profile, builds the portal, the room list and the game screen, and shows the portal's
 * main menu. startGame counts a trial start and opens the room list; back returns to the menu.
 */
package room;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;
import jaldaRo.Portal;
import pub.Config;
import pub.Util;

public class GLWorld extends MIDlet {
	public Display display;
	public Portal portal;
	public RoomController rooms;
	public GameCanvas game;

	/**
	 * Builds everything on the first start only; a start after a pause shows what was shown.
	 */
	protected void startApp() {
		if (display != null) {
			return;
		}
		display = Display.getDisplay(this);
		Util.midlet = this;
		Config.serverHost = setting("Server-Host", Config.serverHost);
		Config.serverPort = Integer.parseInt(setting("Server-Port", Integer.toString(Config.serverPort)));
		Config.serviceUrl = setting("Service-URL", Config.serviceUrl);
		Config.rooms = setting("Rooms", Config.rooms);
		Util.profile.load();
		try {
			Util.waitingImage = Image.createImage("/waiting.png");
		} catch (IOException e) {
			Util.waitingImage = null;
		}
		portal = new Portal(this);
		rooms = new RoomController(this);
		game = new GameCanvas(this, rooms);
		display.setCurrent(portal.mainScreen);
	}

	private String setting(String key, String value) {
		String s = getAppProperty(key);
		return s == null ? value : s.trim();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Called after Trial or a successful authentication. A trial start (access mode 0) adds one to
	 * the stored trial count before the room list shows.
	 */
	public void startGame() {
		if (0 == Config.accessMode) {
			Util.profile.trialCount++;
			Util.profile.save();
		}
		rooms.show(0);
	}

	public void back() {
		display.setCurrent(portal.mainScreen);
	}
}
