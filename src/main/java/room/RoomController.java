/*
 * The room list. Choosing a room joins a table through GameCanvas.handlePlayRequest with an
 * EnterRequest naming the stored phone (or a guest); Watch enters with the resume bit and Resume
 * asks for a replay. It also finds rooms by id and keeps each player's RoomInfo by name.
 */
package room;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import pub.Config;
import pub.EnterRequest;
import pub.Util;

public class RoomController implements CommandListener, Runnable {
	private GLWorld world;
	private List list;
	private Vector rooms = new Vector();
	private Hashtable users = new Hashtable();
	private Command watchCommand = new Command("旁观", Command.SCREEN, 1);
	private Command resumeCommand = new Command("续玩", Command.SCREEN, 2);
	private Command backCommand = new Command("返回", Command.BACK, 1);
	/** The join that run() sends, off the user interface thread. */
	private EnterRequest pending;

	/**
	 * Reads the rooms from Config.rooms, "id name" pairs separated by commas.
	 */
	public RoomController(GLWorld world) {
		this.world = world;
		list = new List("游戏大厅", List.IMPLICIT);
		String text = Config.rooms + ",";
		int start = 0;
		for (int end = text.indexOf(',', start); end >= 0; end = text.indexOf(',', start)) {
			String item = text.substring(start, end).trim();
			int space = item.indexOf(' ');
			if (space > 0) {
				Room room = new Room(Integer.parseInt(item.substring(0, space)), item.substring(space + 1).trim());
				rooms.addElement(room);
				list.append(room.name, null);
			}
			start = end + 1;
		}
		list.addCommand(watchCommand);
		list.addCommand(resumeCommand);
		list.addCommand(backCommand);
		list.setCommandListener(this);
	}

	/**
	 * Screen 0 is the room list, the only screen this controller has.
	 */
	public void show(int screen) {
		world.display.setCurrent(list);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			world.back();
			return;
		}
		int index = list.getSelectedIndex();
		if (index < 0) {
			return;
		}
		String name = Util.profile.phone == null ? "guest" : Util.profile.phone;
		int id = ((Room) rooms.elementAt(index)).id;
		if (c == watchCommand) {
			pending = new EnterRequest(name, id, 4, 1);
		} else if (c == resumeCommand) {
			pending = new EnterRequest(name, id, 0, 1);
		} else {
			pending = new EnterRequest(name, id, 0, 0);
		}
		Util.showAlert("提示", "正在进入游戏……", 2);
		new Thread(this).start();
	}

	public void run() {
		boolean joined = world.game.handlePlayRequest(pending);
		Util.dismissAlert();
		if (joined) {
			world.display.setCurrent(world.game);
		} else {
			Util.showAlert("提示", "无法进入游戏桌，请稍后再试。");
		}
	}

	public Room find(byte[] boardId) {
		String key = Util.bytesToString(boardId);
		for (int i = 0; i < rooms.size(); ++i) {
			Room room = (Room) rooms.elementAt(i);
			if (key.equals(Integer.toString(room.id))) {
				return room;
			}
		}
		return null;
	}

	/**
	 * The RoomInfo kept for the player with this name field, made on its first look-up.
	 */
	public RoomInfo findUser(byte[] name) {
		String key = Util.bytesToString(name);
		RoomInfo info = (RoomInfo) users.get(key);
		if (info == null) {
			info = new RoomInfo();
			users.put(key, info);
		}
		return info;
	}
}
