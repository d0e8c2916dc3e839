/*
 * Rules of CardTable that play rests on: playSelected's errors and the hand types it sends,
 * nextHint's candidates and its pass, onPlay's leading, enterRoom's checks of the join reply
 * (a fake server answers), and Card.sortCards' three modes. The table joins the game-server
 * stand-in with idle robots, then takes deal, bid and play packets built here.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import harness.Phone;
import pub.Config;
import pub.EnterRequest;
import pub.Packet;
import pub.Util;

public class CardTableRulesTest {
	/** KKKK, rocket, 999, 66, 77, 88, 5, 3 (id % 13 is the rank, 0 = "3"; 52, 53 the jokers). */
	static final int[] HAND = { 10, 23, 36, 49, 52, 53, 6, 19, 32, 3, 16, 4, 17, 5, 18, 2, 0 };
	static final String BEAT = "出牌错误,您必须出比上家更大的牌!";

	static GameCanvas game() throws Exception {
		return Phone.start().game;
	}

	static CardTable table() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("gameState");
		f.setAccessible(true);
		return (CardTable) f.get(game());
	}

	/** Closes the table's connection quietly (only once the game screen is built). */
	static void hangUp(CardTable t) {
		synchronized (t) {
			if (t.handCards != null) {
				t.disconnect(false);
			}
		}
	}

	/** Joins a fresh stand-in at server position 1, so seat i is server id i. */
	static CardTable join() throws Exception {
		CardTable t = table();
		hangUp(t);
		Phone.server(true, false, 600000);
		assertTrue(game().handlePlayRequest(new EnterRequest("me", 1, 1, 0)));
		return t;
	}

	static Packet packet(int type, int size) {
		Packet p = new Packet(size);
		p.writeInt(0, type);
		p.writeInt(4, size - 8);
		return p;
	}

	static void feed(CardTable t, Packet p) {
		synchronized (t) {
			assertTrue(t.onPacket(p.readInt(0), p));
		}
	}

	static void deal(CardTable t, int firstBidder, int... ids) {
		Packet p = packet(524, 56 + ids.length);
		p.writeInt(48, firstBidder);
		for (int i = 0; i < ids.length; i++) {
			p.getBytes()[56 + i] = (byte) ids[i];
		}
		feed(t, p);
	}

	/** Bidding over: the landlord plays first. */
	static void bidEnd(CardTable t, int landlord) {
		Packet p = packet(73736, 24);
		p.writeInt(8, -1);
		p.writeInt(12, 3);
		p.writeInt(16, landlord);
		p.writeInt(20, 3);
		feed(t, p);
	}

	static void play(CardTable t, int who, int next, int... ids) {
		Packet p = packet(73744, 24 + 4 * ids.length);
		p.writeInt(8, who);
		p.writeInt(12, next);
		p.writeInt(16, ids.length);
		p.writeInt(20, 1);
		for (int i = 0; i < ids.length; i++) {
			p.writeInt(24 + 4 * i, ids[i]);
		}
		feed(t, p);
	}

	/** A table where seat 0 led the given cards and the local seat must answer. */
	static CardTable led(int[] hand, int... ids) throws Exception {
		CardTable t = join();
		deal(t, 0, hand);
		bidEnd(t, 0);
		play(t, 0, 1, ids);
		return t;
	}

	static void choose(CardTable t, int... ids) {
		t.selectAll(false);
		for (int i = 0; i < t.handCards.length; i++) {
			for (int id : ids) {
				if (t.handCards[i].isVisible() && t.handCards[i].getId() == id) {
					t.handCards[i].setSelected(true);
				}
			}
		}
	}

	/** The ranks of the chosen hand cards, ascending. */
	static String chosen(CardTable t) {
		List<Integer> r = new ArrayList<>();
		for (Card c : t.handCards) {
			if (c.isVisible() && c.isSelected()) {
				r.add(c.rank);
			}
		}
		r.sort(null);
		return r.toString();
	}

	/** Plays the chosen cards: "sent", or the text of the error alert shown. */
	static String playChosen(CardTable t) throws Exception {
		Util.midlet.display.setCurrent(Util.midlet.portal.mainScreen);
		Phone.waitFor(() -> Phone.current() == Util.midlet.portal.mainScreen, 3000);
		if (t.playSelected()) {
			return "sent";
		}
		long end = System.currentTimeMillis() + 3000;
		while (!(Phone.current() instanceof Alert) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return Phone.current() instanceof Alert ? ((Alert) Phone.current()).getString() : "nothing";
	}

	@Test
	public void validHandsThatBeatTheLastAreSent() throws Exception {
		CardTable t = led(HAND, 13);
		int[] four = { 1, 14, 27, 40 }, run = { 13, 14, 15, 29, 30 };
		int[][][] cases = { { { 13 }, { 6 } }, { { 14, 27 }, { 6, 19 } }, { { 14, 27, 40 }, { 6, 19, 32 } },
				{ run, { 2, 3, 4, 5, 6 } }, { { 13, 26, 14, 27, 15, 28 }, { 3, 16, 4, 17, 5, 18 } },
				{ { 14, 27, 40, 13 }, { 6, 19, 32, 0 } }, { { 14, 27, 40, 13, 26 }, { 6, 19, 32, 3, 16 } },
				{ four, { 10, 23, 36, 49 } }, { four, { 52, 53 } }, { run, { 10, 23, 36, 49 } } };
		for (int[][] c : cases) {
			play(t, 0, 1, c[0]);
			choose(t, c[1]);
			assertEquals(Arrays.toString(c[1]) + " on " + Arrays.toString(c[0]), "sent", playChosen(t));
		}
	}

	@Test
	public void nothingBeatsTheRocket() throws Exception {
		int[] hand = { 10, 23, 36, 49, 0, 1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 15, 16 };
		CardTable t = led(hand, 52, 53);
		choose(t, 10, 23, 36, 49);
		String four = playChosen(t);
		t.selectAll(false);
		assertEquals("a four on the rocket, then the hint", BEAT + " / hint false", four + " / hint " + t.nextHint());
	}

	@Test
	public void nextHintCyclesThroughBeatingHands() throws Exception {
		// KKKK, rocket, Q, 2, 10 10, 33, 44, 5, 6, 7
		int[] hand = { 10, 23, 36, 49, 52, 53, 9, 12, 7, 20, 0, 13, 1, 14, 2, 3, 4 };
		CardTable t = led(hand, 21); // a single J
		String[] singles = { "[9]", "[10]", "[12]", "[13]", "[14]", "[10, 10, 10, 10]", "[13, 14]", "[9]" };
		for (String s : singles) {
			assertTrue(t.nextHint());
			assertEquals("on a J", s, chosen(t));
		}
		play(t, 0, 1, 30, 43); // a pair of 7s
		String[] pairs = { "[7, 7]", "[10, 10]", "[10, 10, 10, 10]", "[13, 14]", "[7, 7]" };
		for (String s : pairs) {
			assertTrue(t.nextHint());
			assertEquals("on 77", s, chosen(t));
		}
	}

	@Test
	public void passesBackToTheLeaderFreeTheNextPlay() throws Exception {
		CardTable t = join();
		deal(t, 1, HAND);
		bidEnd(t, 1);
		assertEquals(1, t.leading);
		play(t, 1, 2, 52); // the local seat leads
		assertEquals("a play makes the next must beat it", 0, t.leading);
		play(t, 2, 0);
		assertEquals("one pass, the turn is not back at the leader", 0, t.leading);
		play(t, 0, 1);
		assertEquals("both passed: the leader plays freely", 1, t.leading);
		choose(t, 0);
		assertEquals("a 3 after the small joker", "sent", playChosen(t));
	}

	@Test
	public void joinReplyChecks() throws Exception {
		CardTable t = table();
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		List<Socket> open = new ArrayList<>();
		int port = Config.serverPort;
		Config.serverPort = server.getLocalPort();
		// name, player count, positions, declared extra-text length, resume block length, joins
		Object[][] cases = { { "valid", 3, new int[] { 0, 1, 2 }, 12, 44, true },
				{ "four players", 4, new int[] { 0, 1, 2, 3 }, 12, 44, false },
				{ "two on one seat", 3, new int[] { 0, 0, 1 }, 12, 44, false },
				{ "extra text past the end", 3, new int[] { 0, 1, 2 }, 1000, 44, false },
				{ "short resume block", 3, new int[] { 0, 1, 2 }, 12, 40, false } };
		try {
			for (Object[] c : cases) {
				byte[] reply = joinReply((Integer) c[1], (int[]) c[2], (Integer) c[3], (Integer) c[4]);
				Thread answer = new Thread(() -> {
					try {
						Socket s = server.accept();
						open.add(s);
						new DataInputStream(s.getInputStream()).readFully(new byte[108]);
						s.getOutputStream().write(reply);
					} catch (Exception e) {
						// the join then fails
					}
				});
				answer.start();
				assertEquals((String) c[0], c[5], game().handlePlayRequest(new EnterRequest("me", 1, 1, 1)));
				answer.join();
			}
		} finally {
			hangUp(t);
			Config.serverPort = port;
			for (Socket s : open) {
				s.close();
			}
			server.close();
		}
	}

	/** A join reply: records of 48 bytes from 16, the extra text "1 1 1 1 1 2 ", a resume block. */
	static byte[] joinReply(int count, int[] positions, int extraLen, int block) {
		int base = 16 + 48 * positions.length, size = base + 4 + 12 + (block > 0 ? 4 + block : 0);
		Packet p = packet(513, size);
		p.writeShort(12, count);
		p.writeShort(14, 1);
		for (int i = 0; i < positions.length; i++) {
			p.writeInt(16 + 48 * i, positions[i]);
			p.writeBytes(20 + 48 * i, ("p" + i).getBytes(), 2);
		}
		p.writeInt(base, extraLen);
		p.writeBytes(base + 4, "1 1 1 1 1 2 ".getBytes(), 12);
		if (block > 0) {
			p.writeInt(base + 16, block);
		}
		return p.getBytes();
	}

	@Test
	public void sortCardsModes() throws Exception {
		Phone.start();
		int[] ids = { 32, 2, 53, 15, 10 }; // 9, 5, big joker, 5, K
		int[][] expected = { { 15, 2, 53, 10, 32 }, { 53, 10, 32, 15, 2 }, { 53, 32, 15, 10, 2 } };
		for (int mode = 0; mode < 3; mode++) {
			Card[] cards = new Card[ids.length];
			for (int i = 0; i < ids.length; i++) {
				cards[i] = new Card(null);
				cards[i].setId(ids[i]);
			}
			Card.sortCards(cards, cards.length, mode);
			int[] got = new int[cards.length];
			for (int i = 0; i < got.length; i++) {
				got[i] = cards[i].getId();
			}
			assertArrayEquals("mode " + mode, expected[mode], got);
		}
	}
}
