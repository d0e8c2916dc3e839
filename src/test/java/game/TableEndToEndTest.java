/*
 * What a player does at the table, end to end: Trial on the portal, a room chosen in the room list
 * (RoomController, GameCanvas.handlePlayRequest) against a fresh game-server stand-in, then keys and
 * buttons on GameCanvas and dialog answers through onMenuCommand. Robots play at a small pace where a
 * round is played through; at a large pace they never act and the test hands CardTable the server's
 * packets itself. A tap on the table's connection records what the program sends.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import harness.Phone;
import pub.Connection;
import pub.ImageButton;
import pub.Packet;
import pub.Settings;
import pub.Util;
import room.GLWorld;
import room.Room;

public class TableEndToEndTest {
	static final int START = -2147483126, DEAL = 524, BID = 73736, BOTTOM = 73737, PLAY = 73744, SHOW = 532,
			SCORE = 533, QUIT_ASK = 526, QUIT_REPLY = 527, QUIT = 529, NOTICE = 549, OFFLINE = 553, ONLINE = 554,
			STATES = -2147483093, KEEPALIVE = 514, LOGOUT = 515, IDLE = 600000;
	/**
	 * The local hand: ranks 3 to 2 once, 3 to 6 twice; no bomb, no joker. Seated by a plain join the
	 * local player is server id 0 (seat 1); id 1 sits at seat 2 (下家), id 2 at seat 0 (上家); turns go 0, 1, 2.
	 */
	static final int[] HAND = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	static GLWorld w;
	static GameCanvas g;
	static CardTable t;
	static Tap tap;

	@Test
	public void roomListJoinsWatchAndResume() throws Exception {
		join(IDLE, true, false, 1, null);
		assertEquals(2, t.roomNo);
		assertEquals("Robot2 guest Robot1", t.players[0].name + " " + t.players[1].name + " " + t.players[2].name);
		assertEquals(1, t.phase);
		assertTrue(buttons()[0].isVisible());
		join(IDLE, true, false, 0, "watchCommand");
		assertTrue(t.watching);
		Phone.waitFor(() -> !t.resumeFlag && shown() == 17, 5000);
		join(IDLE, true, false, 0, "resumeCommand");
		Phone.waitFor(() -> !t.resumeFlag, 5000);
		assertEquals(1, t.currentSeat);
		assertTrue(buttons()[t.phase == 5 ? 3 : 6].isVisible());
		assertTrue("the hand shows after the resume", Util.midlet.game.handBoard.isVisible());
	}

	@Test
	public void startDealsSortedHand() throws Exception {
		join(IDLE, true, false, 0, null);
		t.sortMode = 1;
		key(GameCanvas.KEY_NUM0);
		assertNotNull(tap.last(START));
		Phone.waitFor(() -> t.phase == 5, 5000);
		assertEquals(17, shown());
		for (int i = 1; i < 17; i++) {
			assertTrue(t.handCards[i - 1].rank >= t.handCards[i].rank);
		}
		assertEquals("16,90 10,109", pos(t.handCards[0]) + " " + pos(t.handCards[8]));
	}

	@Test
	public void bidButtonsTipAndBottomCards() throws Exception {
		join(IDLE, true, false, 0, null);
		deal(2, HAND);
		bid(0, 1, -1, 1); // id 2 bids 1; the local seat is next
		ImageButton[] b = buttons();
		assertEquals("false true true true", b[1].isEnabled() + " " + b[2].isEnabled() + " " + b[3].isEnabled() + " " + b[4].isEnabled());
		assertTrue(b[3].isVisible());
		assertEquals("the tip shows the bid", 1, t.lastBid);
		key(GameCanvas.KEY_NUM3);
		assertEquals(3, tap.last(BID).readInt(12));
		bid(-1, 3, 0, 3); // the stand-in's answer: bidding over, the local seat is landlord
		bottom(0, 17, 18, 19);
		assertEquals("17 18 19", t.tableCards[0].getId() + " " + t.tableCards[1].getId() + " " + t.tableCards[2].getId());
		assertEquals(20, shown());
		assertTrue(inHand(17) && inHand(18) && inHand(19));
		join(IDLE, true, false, 0, null);
		deal(0, HAND);
		assertTrue("no bid yet at the next table: every bid button enabled", b[1].isEnabled() && b[2].isEnabled());
	}

	@Test
	public void playErrorsAndPlayedRows() throws Exception {
		lead();
		key(GameCanvas.KEY_NUM2);
		alert("出牌时没有选择牌");
		choose(0, 1);
		key(GameCanvas.KEY_NUM2);
		alert("出牌错误,请阅读出牌规则!");
		choose(3, 16, 2, 15, 1, 0); // 665543: two pairs, then singles, no pair run
		key(GameCanvas.KEY_NUM2);
		assertNull(tap.last(PLAY));
		choose(1);
		key(GameCanvas.KEY_NUM2);
		assertEquals("1 1", tap.last(PLAY).readInt(16) + " " + tap.last(PLAY).readInt(24));
		play(0, 1, 1); // the stand-in's echo of that play
		assertEquals(19, shown());
		assertFalse(inHand(1));
		assertTrue(t.playedCards[1][0].isVisible() && t.playedCards[1][0].getId() == 1);
		play(1, 2, 7);
		assertTrue(t.playedCards[2][0].isVisible() && t.playedCards[2][0].getId() == 7);
		play(2, 0);
		choose(2);
		key(GameCanvas.KEY_NUM2);
		alert("出牌错误,您必须出比上家更大的牌!");
	}

	@Test
	public void hintCyclesThenPassesWhenNoneBeats() throws Exception {
		follow(7);
		String seen = "";
		for (int i = 0; i < 6; i++) {
			key(GameCanvas.KEY_NUM3);
			seen += selected();
		}
		assertEquals("8 9 10 11 12 8 ", seen);
		key(GameCanvas.KEY_NUM1);
		play(0, 1);
		play(1, 2, 53); // id 1 leads the big joker, which nothing in HAND beats
		play(2, 0);
		tap.sent.clear();
		key(GameCanvas.KEY_NUM3);
		assertEquals(0, tap.last(PLAY).readInt(16));
		assertTrue("the pass shows the waiting image", g.waitingShown);
	}

	@Test
	public void passRefusedWhileLeading() throws Exception {
		lead();
		key(GameCanvas.KEY_NUM1);
		assertNull(tap.last(PLAY));
		play(0, 1, 1);
		play(1, 2, 7);
		play(2, 0);
		key(GameCanvas.KEY_NUM1);
		assertEquals(0, tap.last(PLAY).readInt(16));
	}

	@Test
	public void roundEndScoresAndStartsAgain() throws Exception {
		join(50, true, false, 0, null);
		key(GameCanvas.KEY_NUM0);
		long end = System.currentTimeMillis() + 60000;
		while (!shows("合计:")) {
			assertTrue("the round did not end", System.currentTimeMillis() < end);
			int phase = t.phase;
			if (t.currentSeat == 1 && (phase == 5 || phase == 7)) {
				if (phase == 7 && t.leading > 0) {
					choose(t.handCards[shown() - 1].getId());
				} else {
					key(GameCanvas.KEY_NUM3);
				}
				if (phase == 7 && t.hasSelection()) {
					key(GameCanvas.KEY_NUM2);
				}
				settle(() -> t.currentSeat != 1 || t.phase != phase);
			}
			Thread.sleep(20);
		}
		String s = ((Alert) Phone.current()).getString();
		assertTrue(s, s.startsWith("上家:" + t.players[0].name) && s.contains("下家:" + t.players[2].name)
				&& s.contains("本家:" + t.players[1].name));
		for (UserInfo p : t.players) {
			assertTrue(s, s.contains(p.name + "\n得分:" + p.totalScore + "  合计:" + p.totalScore));
			assertEquals(Integer.toString(p.totalScore), p.totalScoreText);
		}
		assertEquals(0, t.players[0].totalScore + t.players[1].totalScore + t.players[2].totalScore);
		assertTrue(buttons()[0].isVisible());
		press(buttons()[0]);
		Phone.waitFor(() -> t.phase != 1 && shown() >= 17, 5000);
	}

	@Test
	public void countdownTimeoutsAndKeepalive() throws Exception {
		join(IDLE, true, false, 0, null);
		assertTrue(g.countdownVisible);
		assertEquals(1, field(g, "countdownSlot"));
		deal(2, HAND);
		assertEquals(0, field(g, "countdownSlot"));
		bid(0, 1, -1, 1);
		assertEquals("1 60", field(g, "countdownSlot") + " " + field(g, "countdownSeconds"));
		expire();
		assertEquals(0, tap.last(BID).readInt(12));
		assertNotNull(tap.last(KEEPALIVE));
		bid(-1, 1, 0, 1);
		expire();
		assertEquals(0, tap.last(PLAY).readInt(16));
		in(pk(SCORE, 44, 8, 3)); // round over: the local seat is to start
		expire();
		assertNotNull(tap.last(START));
	}

	@Test
	public void exitBetweenRoundsDuringARoundAndWatching() throws Exception {
		join(IDLE, true, false, 0, null);
		press(actions()[0]);
		alert("您一定要退出本游戏吗？");
		g.onMenuCommand(3, 2);
		assertNotNull(tap.last(LOGOUT));
		atRooms();

		join(IDLE, true, false, 0, null);
		deal(0, HAND);
		exitForm(0);
		assertNotNull(tap.last(QUIT_ASK));
		alert("正在等待其它用户应答...");
		exitForm(1);
		assertEquals(1, tap.last(QUIT).readInt(16));
		closed();

		join(IDLE, true, false, 0, "watchCommand");
		press(actions()[0]);
		assertNotNull(tap.last(LOGOUT));
		atRooms();

		join(IDLE, true, false, 0, "watchCommand");
		Phone.waitFor(() -> !t.resumeFlag, 5000);
		deal(0, HAND);
		play((Integer) field(t, "selfId"), 1, 0); // the watched seat plays; its hand lies in two rows
		key(g.handBoard.downKey);
		assertSame(actions()[0], g.buttonPanel.getFocused());
		key(-5);
		assertNotNull(tap.last(LOGOUT));
		atRooms();
	}

	@Test
	public void robotAsksToQuitAndTheAnswerIsSent() throws Exception {
		join(50, true, true, 0, null);
		key(GameCanvas.KEY_NUM0);
		long end = System.currentTimeMillis() + 20000;
		while (!shows("请求退出游戏")) {
			assertTrue("no quit request", System.currentTimeMillis() < end);
			if (t.phase == 5 && t.currentSeat == 1) {
				key(GameCanvas.KEY_NUM3);
				settle(() -> t.phase != 5 || t.currentSeat != 1);
			}
			Thread.sleep(20);
		}
		assertEquals("[Robot1]请求退出游戏,您是否同意?", ((Alert) Phone.current()).getString());
		g.onMenuCommand(3, 3);
		assertEquals(1, tap.last(QUIT_REPLY).readInt(16));
		alert("[Robot1]已退出游戏，本桌游戏结束。");
	}

	@Test
	public void quitAgreedRefusedAndServerNotice() throws Exception {
		askToQuit(true);
		alert("游戏正在进行中,如果您现在退出");
		g.onMenuCommand(3, 5);
		assertTrue(tap.last(QUIT).readInt(12) != 0 && tap.last(QUIT).readInt(16) == 0);
		closed();

		askToQuit(false);
		alert("[Robot1]不同意!");
		g.onMenuCommand(3, 4);
		assertEquals(1, tap.last(QUIT).readInt(16));
		closed();

		join(IDLE, true, false, 0, null);
		byte[] text = "本桌游戏结束。".getBytes("UTF-8");
		Packet n = pk(NOTICE, 37 + text.length, 24, 1, 28, 1);
		n.writeBytes(36, text, text.length);
		in(n);
		alert("本桌游戏结束。");
		g.onMenuCommand(3, 6);
		assertNull(field(t, "connection"));
		atRooms();
	}

	@Test
	public void settingsForm() throws Exception {
		join(IDLE, true, false, 0, null);
		deal(2, HAND);
		assertEquals(16, t.handCards[0].getId());
		press(actions()[1]);
		Form f = (Form) field(g, "settingsForm");
		Phone.waitFor(() -> Phone.current() == f, 5000);
		ChoiceGroup c = (ChoiceGroup) f.get(0);
		assertEquals(4, c.size());
		c.setSelectedFlags(new boolean[] { false, true, true, true });
		g.commandAction((Command) field(g, "okCommand"), f);
		assertFalse(Settings.sound);
		assertFalse(Util.settings.chatEnabled);
		assertEquals(12, t.handCards[0].getId());
		assertEquals(1, tap.last(SHOW).readInt(12));
		Phone.waitFor(() -> Phone.current() == g, 5000);
	}

	@Test
	public void historyListsEachSeatsLastCards() throws Exception {
		join(IDLE, true, false, 0, null);
		play(1, 2, 11);
		play(2, 0, 10);
		press(actions()[2]);
		alert("上家:\nK \n下家:\nA \n本家:\n无");
	}

	@Test
	public void chatScreenBlockedAlertAndBlinkingIcon() throws Exception {
		join(IDLE, true, false, 0, null);
		join(IDLE, true, false, 1, null);
		assertEquals(true, field(g, "chatActive"));
		int blink = (Integer) field(g, "blinkCounter");
		long now = System.currentTimeMillis();
		synchronized (t) {
			t.tick(now);
			t.tick(now + 2000);
		}
		assertTrue((Integer) field(g, "blinkCounter") >= blink + 2);
		Util.settings.chatEnabled = false;
		press(actions()[3]);
		alert("聊天功能已被屏蔽");
		Util.settings.chatEnabled = true;
		press(actions()[3]);
		Phone.waitFor(() -> Phone.current() == g.chatCanvas, 5000);
		assertEquals(false, field(g, "chatActive"));
		g.chatCanvas.commandAction((Command) field(g.chatCanvas, "backCommand"), g.chatCanvas);
		Phone.waitFor(() -> Phone.current() == g, 5000);
		Vector<?> lines = (Vector<?>) field(g.chatCanvas, "lines");
		assertEquals("guest 进入2号桌", lines.isEmpty() ? "no lines" : lines.lastElement());
	}

	@Test
	public void helpText() throws Exception {
		join(IDLE, true, false, 0, null);
		press(actions()[4]);
		Alert a = alert("快捷键:");
		assertEquals("斗地主游戏帮助", a.getTitle());
		assertTrue(a.getString().startsWith("游戏规则:"));
	}

	@Test
	public void starTogglesSoundPoundResortsHand() throws Exception {
		join(IDLE, true, false, 0, null);
		deal(2, HAND);
		key(GameCanvas.KEY_STAR);
		assertFalse(Settings.sound);
		Card first = t.handCards[0];
		assertEquals(16, first.getId());
		key(GameCanvas.KEY_POUND);
		assertEquals(1, t.sortMode);
		assertEquals(12, t.handCards[0].getId());
		assertEquals("16,90", pos(t.handCards[0]));
		assertNotEquals("16,90", pos(first));
	}

	@Test
	public void lostConnectionBackToRooms() throws Exception {
		join(IDLE, true, false, 0, null);
		Phone.server.stop();
		alert("与游戏服务器");
		g.onMenuCommand(3, 1);
		atRooms();
	}

	@Test
	public void playerStates() throws Exception {
		join(IDLE, true, false, 0, null);
		Phone.waitFor(() -> t.players[0].state == 2 && t.players[2].state == 2, 5000);
		in(named(OFFLINE, "Robot2"));
		assertEquals(4, t.players[0].state);
		g.paint(Image.createImage(128, 160).getGraphics());
		in(named(ONLINE, "Robot2"));
		assertEquals(1, t.players[0].state);
		t.players[2].name = null; // a seat that no join has named
		Packet states = pk(STATES, 92, 40, 4);
		states.writeBytes(20, "Robot2".getBytes("UTF-8"), 6);
		in(states);
		assertEquals(4, t.players[0].state);
		g.paint(Image.createImage(128, 160).getGraphics());
	}

	@Test
	public void lookupRoom() throws Exception {
		Room r = Phone.start().game.lookupRoom("2".getBytes("UTF-8"));
		assertEquals(2 + " 高手房", r.id + " " + r.name);
	}

	/**
	 * Trial on the portal, then room index room of the room list through the list's command how
	 * (null: select), against a new stand-in; leaves any table first.
	 */
	static void join(int pace, boolean agree, boolean robotQuit, int room, String how) throws Exception {
		w = Phone.start();
		g = w.game;
		t = (CardTable) field(g, "gameState");
		if (g.handBoard != null) {
			g.resetGame(false);
		}
		Phone.server(agree, robotQuit, pace);
		Util.profile.trialCount = 0;
		Util.profile.phone = null;
		Util.settings.chatEnabled = true;
		Util.settings.showCards = false;
		Settings.sound = true;
		g.chatShown = false;
		t.sortMode = 0;
		w.back();
		Phone.waitFor(() -> Phone.current() == w.portal.mainScreen, 5000);
		w.portal.mainScreen.setSelectedIndex(0, true);
		w.portal.commandAction(List.SELECT_COMMAND, w.portal.mainScreen);
		Phone.waitFor(() -> Phone.current() instanceof jaldaRo.AuthForm, 5000);
		Displayable auth = Phone.current();
		((CommandListener) auth).commandAction((Command) field(auth, "trialCommand"), auth);
		List list = rooms();
		Phone.waitFor(() -> Phone.current() == list, 5000);
		list.setSelectedIndex(room, true);
		w.rooms.commandAction(how == null ? List.SELECT_COMMAND : (Command) field(w.rooms, how), list);
		Phone.waitFor(() -> Phone.current() == g, 5000);
		Field c = CardTable.class.getDeclaredField("connection");
		c.setAccessible(true);
		synchronized (t) {
			tap = new Tap((Connection) c.get(t));
			c.set(t, tap);
		}
	}

	/** Joined (seated at server id 0), dealt HAND, landlord with 17 18 19: the local seat leads. */
	static void lead() throws Exception {
		join(IDLE, true, false, 0, null);
		deal(0, HAND);
		bid(-1, 3, 0, 3);
		bottom(0, 17, 18, 19);
	}

	/** Joined and dealt HAND; id 1 is landlord and plays card, id 2 passes: the local seat must beat it. */
	static void follow(int card) throws Exception {
		join(IDLE, true, false, 0, null);
		deal(1, HAND);
		bid(-1, 3, 1, 3);
		bottom(1, 20, 21, 22);
		play(1, 2, card);
		play(2, 0);
	}

	/** Exit during a round, then OK on the exit form with choice 0 (ask) or 1 (force). */
	static void exitForm(int choice) throws Exception {
		press(actions()[0]);
		Form f = (Form) field(g, "exitForm");
		Phone.waitFor(() -> Phone.current() == f, 5000);
		((ChoiceGroup) field(g, "exitChoices")).setSelectedIndex(choice, true);
		Command ok = (Command) field(g, "okCommand");
		ui(() -> g.commandAction(ok, f));
	}

	/** Runs r on the user interface thread, as the phone delivers a command, and waits for it. */
	static void ui(Runnable r) throws Exception {
		boolean[] done = new boolean[1];
		w.display.callSerially(() -> {
			r.run();
			done[0] = true;
		});
		Phone.waitFor(() -> done[0], 5000);
	}

	/**
	 * The table is closed and reset. (After a quit the stand-in's notice may still reach the table
	 * and show over the room list, so the screen is not checked.)
	 */
	static void closed() throws Exception {
		assertNull(field(t, "connection"));
		assertEquals(0, t.phase);
	}

	/** Once the screen changes asked for are done, the room list is shown. */
	static void atRooms() throws Exception {
		ui(() -> {
		});
		Displayable d = Phone.current();
		if (d != rooms()) {
			fail("not back at the rooms; shown: " + (d == g ? "the game screen" : d instanceof Alert ? ((Alert) d).getString() : d));
		}
	}

	/** Starts a round with robots at a small pace; asks to quit once the stand-in waits for the local seat. */
	static void askToQuit(boolean agree) throws Exception {
		join(50, agree, false, 0, null);
		key(GameCanvas.KEY_NUM0);
		Phone.waitFor(() -> (t.phase == 5 || t.phase == 7) && t.currentSeat == 1, 20000);
		exitForm(0);
	}

	static void key(int code) {
		g.keyPressed(code);
		g.keyReleased(code);
	}

	/** FIRE on a button of the panel. */
	static void press(ImageButton b) {
		g.buttonPanel.select(b);
		key(-5);
	}

	/** Clears the choice, then FIRE on each hand card with these ids. */
	static void choose(int... ids) {
		t.selectAll(false);
		for (int id : ids) {
			for (Card c : g.handCards) {
				if (c.isVisible() && c.getId() == id) {
					g.handBoard.setFocus(c);
					g.menuDispatcher.setFocus(g.handBoard);
					key(-5);
				}
			}
		}
	}

	static String selected() {
		String s = "";
		for (Card c : t.handCards) {
			s += c.isVisible() && c.isSelected() ? c.getId() + " " : "";
		}
		return s;
	}

	static int shown() {
		int n = 0;
		for (Card c : t.handCards) {
			n += c.isVisible() ? 1 : 0;
		}
		return n;
	}

	static boolean inHand(int id) {
		for (Card c : t.handCards) {
			if (c.isVisible() && c.getId() == id) {
				return true;
			}
		}
		return false;
	}

	static String pos(Card c) {
		return c.bounds.x + "," + c.bounds.y;
	}

	static ImageButton[] buttons() throws Exception {
		return (ImageButton[]) field(g, "cardButtons");
	}

	static ImageButton[] actions() throws Exception {
		return (ImageButton[]) field(g, "actionButtons");
	}

	static List rooms() throws Exception {
		return (List) field(w.rooms, "list");
	}

	/** Sixty-one seconds pass on the table's clock. */
	static void expire() {
		long now = System.currentTimeMillis();
		synchronized (t) {
			t.tick(now);
			t.tick(now + 61000);
		}
	}

	static boolean shows(String part) {
		Displayable d = Phone.current();
		return d instanceof Alert && ((Alert) d).getString().contains(part);
	}

	static Alert alert(String part) throws Exception {
		try {
			Phone.waitFor(() -> shows(part), 5000);
		} catch (AssertionError e) {
			Displayable d = Phone.current();
			fail("no alert \"" + part + "\"; shown: " + (d instanceof Alert ? ((Alert) d).getString() : d));
		}
		return (Alert) Phone.current();
	}

	/** Waits up to 2 s for the check, without failing. */
	static void settle(Phone.Check c) throws Exception {
		try {
			Phone.waitFor(c, 2000);
		} catch (AssertionError e) {
			// acted again on the next pass
		}
	}

	static Packet pk(int type, int size, int... at) {
		Packet p = new Packet(size);
		p.writeInt(0, type);
		p.writeInt(4, size - 8);
		for (int i = 0; i + 1 < at.length; i += 2) {
			p.writeInt(at[i], at[i + 1]);
		}
		return p;
	}

	/** Hands the packet to the table as its connection does, holding the table's lock. */
	static void in(Packet p) {
		synchronized (t) {
			t.onPacket(p.readInt(0), p);
		}
	}

	static void deal(int first, int... cards) {
		Packet p = pk(DEAL, 56 + cards.length, 48, first);
		for (int i = 0; i < cards.length; i++) {
			p.getBytes()[56 + i] = (byte) cards[i];
		}
		in(p);
	}

	static void bid(int next, int highest, int landlord, int value) {
		in(pk(BID, 24, 8, next, 12, highest, 16, landlord, 20, value));
	}

	static void bottom(int landlord, int a, int b, int c) {
		in(pk(BOTTOM, 28, 8, 3, 12, landlord, 16, a, 20, b, 24, c));
	}

	static void play(int who, int next, int... cards) {
		Packet p = pk(PLAY, 24 + 4 * cards.length, 8, who, 12, next, 16, cards.length, 20, 1);
		for (int i = 0; i < cards.length; i++) {
			p.writeInt(24 + 4 * i, cards[i]);
		}
		in(p);
	}

	static Packet named(int type, String name) throws Exception {
		Packet p = pk(type, 28);
		byte[] b = name.getBytes("UTF-8");
		p.writeBytes(8, b, b.length);
		return p;
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The table's connection with a record of every packet the program sends through it. */
	static class Tap extends Connection {
		final Connection real;
		final java.util.List<Packet> sent = new Vector<>();

		Tap(Connection real) {
			this.real = real;
		}

		public boolean send(byte[] b, int off, int len) {
			Packet p = new Packet(len);
			p.writeBytes(0, Arrays.copyOfRange(b, off, off + len), len);
			sent.add(p);
			return real.send(b, off, len);
		}

		public boolean sendKeepAlive() {
			sent.add(pk(KEEPALIVE, 8));
			return real.sendKeepAlive();
		}

		public boolean sendLogout() {
			sent.add(pk(LOGOUT, 8));
			return real.sendLogout();
		}

		public void setRunning(boolean running) {
			real.setRunning(running);
		}

		public void close() {
			real.close();
		}

		public boolean isConnected() {
			return real.isConnected();
		}

		/** The last packet sent of this type, or null. */
		Packet last(int type) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).readInt(0) == type) {
					return sent.get(i);
				}
			}
			return null;
		}
	}
}
