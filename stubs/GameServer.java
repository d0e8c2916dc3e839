/*
 * Stands in for the card game's server, which is outside this program (a game's server is not
 * rebuilt: this is a plain stand-in). It listens on 127.0.0.1 and seats each connecting client
 * with two robot seats at a table of its own; every deal, bid, play and score is computed from a
 * shuffled deck and the client's packets, in the layouts game.CardTable reads and writes.
 *
 * Usage: java -cp target/test-classes stubs.GameServer [--port 9100] [--refuse-quit] [--robot-quit] [--pace MS]
 *   --refuse-quit  a robot refuses the client's quit request (default: both agree)
 *   --robot-quit   a robot asks to quit (526) once play of the first round begins; agreed, it
 *                  leaves and the notice 549 closes the table
 *   --pace MS      wait before each robot action (default 500, or system property stub.pace)
 * Tests: GameServer.start(port, agreeToQuit, robotQuit, paceMs), port() and stop().
 *
 * Client packets: join 513 (pub.EnterRequest: 8 room, 12 mode, 16 replay, 24 name), keepalive
 * 514, logout 515, start, 532, bid, play, 526, 527 and 529 as CardTable sends them. Server
 * positions 0..2; the client sits at mode % 4, and turns go 0 -> 1 -> 2 -> 0. A mode of 4 or more
 * watches a table of three robots (from its first deal); otherwise replay 1 replays a new round
 * up to the client's first turn. Both get the resume block in the join reply, then the table's
 * packets so far, then the resume packet.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GameServer {
	static final int JOIN = 513, KEEPALIVE = 514, LOGOUT = 515, START = -2147483126, DEAL = 524, QUIT_ASK = 526,
			QUIT_REPLY = 527, QUIT = 529, SHOW = 532, SCORE = 533, READY = 535, NOTICE = 549, OFFLINE = 553,
			ONLINE = 554, STATES = -2147483093, BID = 73736, BOTTOM = 73737, PLAY = 73744, RESUME = -2147409918;

	private final ServerSocket server;
	private final boolean agreeToQuit, robotQuit;
	private final int pace;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	public static GameServer start(int port, boolean agreeToQuit, boolean robotQuit, int paceMs) throws IOException {
		GameServer g = new GameServer(port, agreeToQuit, robotQuit, paceMs);
		Thread t = new Thread(g::accept, "game-server");
		t.setDaemon(true);
		t.start();
		return g;
	}

	private GameServer(int port, boolean agreeToQuit, boolean robotQuit, int pace) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.agreeToQuit = agreeToQuit;
		this.robotQuit = robotQuit;
		this.pace = pace;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Closes the listening socket and every client connection. */
	public void stop() {
		close(server);
		synchronized (clients) {
			for (Socket s : clients) {
				close(s);
			}
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				clients.add(s);
				new Thread(new Table(s), "game-table").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 9100, pace = Integer.getInteger("stub.pace", 500);
		boolean agree = true, robotQuit = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--pace")) {
				pace = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--refuse-quit")) {
				agree = false;
			} else if (args[i].equals("--robot-quit")) {
				robotQuit = true;
			} else {
				System.err.println("usage: stubs.GameServer [--port N] [--refuse-quit] [--robot-quit] [--pace MS]");
				System.exit(2);
			}
		}
		GameServer g = start(port, agree, robotQuit, pace);
		System.out.println("game server stand-in on 127.0.0.1:" + g.port());
		synchronized (g) {
			g.wait();
		}
	}

	static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static int rank(int card) {
		return card >= 52 ? card - 39 : card % 13;
	}

	static ByteBuffer packet(int type, int size) {
		return ByteBuffer.allocate(size).putInt(0, type).putInt(4, size - 8);
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** One client's table: server positions 0..2, the client at self unless watching. */
	private class Table implements Runnable {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		final long seed = System.nanoTime();
		final Random random = new Random(seed);
		final String[] names = new String[3];
		final int[] totals = new int[3], show = new int[3];
		final boolean[] started = new boolean[3], offline = new boolean[3];
		final List<List<Integer>> hands = new ArrayList<>();
		List<Integer> bottom;
		boolean watch, robotAsked;
		/** phase 0 between rounds, 5 bidding, 7 playing; last is the play to beat, null to lead. */
		int self, phase, turn, highest, landlord, bids, lastPlayer, passes, multiple, rounds;
		int[] last;

		Table(Socket socket) {
			this.socket = socket;
		}

		boolean robot(int id) {
			return watch || id != self;
		}

		public void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				ByteBuffer join = read();
				if (join.getInt(0) != JOIN) {
					return;
				}
				int room = join.getInt(8), mode = join.getInt(12), replay = join.getInt(16);
				watch = mode >= 4;
				self = (mode & 3) % 3;
				for (int i = 0; i < 3; i++) {
					names[i] = robot(i) ? "Robot" + i : fit(text(join, 24, 20));
					show[i] = robot(i) ? 1 : 0;
				}
				log("join room " + room + " mode " + mode + " replay " + replay + " as " + names[self]);
				synchronized (this) {
					joinReply(room, watch || replay > 0);
					for (int i = 0; i < 3; i++) {
						if (robot(i)) {
							send(named(ONLINE, i));
							ByteBuffer b = packet(SHOW, 20).putShort(8, (short) i).putInt(12, show[i]);
							send(b);
						}
					}
					robotsStart();
					if (watch) {
						deal();
					} else if (replay > 0) {
						started[self] = true;
						send(packet(START, 64).putInt(12, self));
						deal();
						robots(0);
					}
					if (watch || replay > 0) {
						send(packet(RESUME, 8));
					}
				}
				if (watch) {
					new Thread(this::watchLoop, "game-watch").start();
				}
				while (true) {
					ByteBuffer p = read();
					synchronized (this) {
						if (!handle(p.getInt(0), p)) {
							break;
						}
					}
					if (!watch) {
						robots(pace);
					}
				}
			} catch (IOException e) {
				// the client closed, or stop()
			} finally {
				close(socket);
				clients.remove(socket);
				log("closed");
			}
		}

		/** Returns false to close the connection. */
		boolean handle(int type, ByteBuffer p) throws IOException {
			if (type != KEEPALIVE) {
				log("client packet " + type);
			}
			switch (type) {
			case LOGOUT:
				return false;
			case START:
				if (phase == 0 && !watch && !started[self]) {
					show[self] = p.getInt(60);
					started[self] = true;
					send(packet(START, 64).putInt(12, self));
					if (started[0] && started[1] && started[2]) {
						deal();
					}
				}
				break;
			case SHOW:
				show[self] = p.getInt(12);
				break;
			case BID:
				if (phase == 5 && turn == self && !watch) {
					bid(self, p.getInt(12));
				}
				break;
			case PLAY:
				if (phase == 7 && turn == self && !watch) {
					int[] cards = new int[p.getInt(16)];
					for (int i = 0; i < cards.length; i++) {
						cards[i] = p.getInt(24 + 4 * i);
					}
					play(self, cards);
				}
				break;
			case QUIT_ASK: {
				// Agreed: the reply concerns the asker; refused: it names the robot that refuses.
				int who = agreeToQuit ? self : (self + 1) % 3;
				send(packet(QUIT_REPLY, 20).putInt(8, who).putInt(12, phase).putInt(16, agreeToQuit ? 1 : 0));
				break;
			}
			case QUIT_REPLY: {
				int asker = p.getInt(12);
				if (p.getInt(16) > 0 && asker >= 0 && asker < 3 && robot(asker)) {
					offline[asker] = true;
					send(named(OFFLINE, asker));
					states();
					// The table cannot go on without the player who left: the notice closes it.
					notice("[" + names[asker] + "]已退出游戏，本桌游戏结束。");
					phase = 0;
				}
				break;
			}
			case QUIT:
				// The client has already reset to the room list: no notice.
				phase = 0;
				break;
			default:
				break;
			}
			return true;
		}

		/** The server notice 549: shown by the client, then the connection closes and the game resets. */
		void notice(String text) throws IOException {
			byte[] t = utf8(text);
			ByteBuffer b = packet(NOTICE, 36 + t.length + 1).putInt(8, 0).putInt(24, 1).putInt(28, 1);
			b.position(36);
			b.put(t);
			send(b);
		}

		void joinReply(int room, boolean block) throws IOException {
			// Extra text tokens 1..6: the multiples of triple, quad, plane, sequence, pair, bomb.
			byte[] extra = utf8("1 1 1 1 1 2 ");
			int base = 16 + 3 * 48, size = base + 4 + extra.length + (block ? 48 : 0);
			ByteBuffer b = packet(JOIN, size).putShort(12, (short) 3).putShort(14, (short) room);
			for (int i = 0; i < 3; i++) {
				int o = 16 + 48 * i;
				b.putInt(o, i).putInt(o + 44, i % 2);
				putText(b, o + 4, names[i]);
				putText(b, o + 24, "u" + (1000 + i));
			}
			b.putInt(base, extra.length);
			b.position(base + 4);
			b.put(extra);
			if (block) {
				// Resume block: 44 bytes; 0 deal seed, 4 deals so far, 12 + 4 id seat multiple,
				// 28 + 4 id running total.
				int o = base + 4 + extra.length;
				b.putInt(o, 44).putInt(o + 4, (int) seed).putInt(o + 8, rounds);
				for (int i = 0; i < 3; i++) {
					b.putInt(o + 16 + 4 * i, 1).putInt(o + 32 + 4 * i, totals[i]);
				}
			}
			send(b);
		}

		/** The robots (all three when watching) start: back online if they left, then ready. */
		void robotsStart() throws IOException {
			for (int i = 0; i < 3; i++) {
				if (robot(i)) {
					if (offline[i]) {
						offline[i] = false;
						send(named(ONLINE, i));
					}
					started[i] = true;
					send(packet(START, 64).putInt(12, i));
				}
			}
			states();
		}

		void states() throws IOException {
			ByteBuffer b = packet(STATES, 20 + 3 * 24);
			for (int i = 0; i < 3; i++) {
				putText(b, 20 + 24 * i, names[i]);
				b.putInt(40 + 24 * i, offline[i] ? 4 : phase == 0 && started[i] ? 2 : 1);
			}
			send(b);
		}

		void deal() throws IOException {
			List<Integer> deck = new ArrayList<>();
			for (int c = 0; c < 54; c++) {
				deck.add(c);
			}
			Collections.shuffle(deck, random);
			hands.clear();
			for (int i = 0; i < 3; i++) {
				hands.add(new ArrayList<>(deck.subList(17 * i, 17 * i + 17)));
			}
			bottom = deck.subList(51, 54);
			rounds++;
			phase = 5;
			turn = random.nextInt(3);
			highest = bids = 0;
			landlord = -1;
			multiple = 1;
			ByteBuffer b = packet(DEAL, 56 + 17).putInt(48, turn);
			for (int i = 0; i < 3; i++) {
				b.putInt(8 + 4 * i, show[i]).putInt(24 + 4 * i, totals[i]);
			}
			for (int j = 0; j < 17; j++) {
				b.put(56 + j, (byte) (int) hands.get(self).get(j));
			}
			send(b);
			if (watch) {
				// The watched seat shows its hand: count at 16, card bytes from 20.
				ByteBuffer s = packet(SHOW, 20 + 17).putShort(8, (short) self).putInt(12, show[self]).putInt(16, 17);
				for (int j = 0; j < 17; j++) {
					s.put(20 + j, (byte) (int) hands.get(self).get(j));
				}
				send(s);
			}
			log("deal " + rounds + ", first bidder " + turn);
		}

		void bid(int p, int value) throws IOException {
			if (value <= highest || value > 3) {
				value = 0;
			}
			if (value > 0) {
				highest = value;
				landlord = p;
			}
			bids++;
			boolean over = highest == 3 || (bids == 3 && highest > 0);
			turn = over ? -1 : (p + 1) % 3;
			send(packet(BID, 24).putInt(8, turn).putInt(12, highest).putInt(16, over ? landlord : -1).putInt(20, value));
			if (bids == 3 && highest == 0) {
				log("nobody bid: deal again");
				deal();
				return;
			}
			if (!over) {
				return;
			}
			ByteBuffer b = packet(BOTTOM, 28).putInt(8, 3).putInt(12, landlord);
			for (int i = 0; i < 3; i++) {
				b.putInt(16 + 4 * i, bottom.get(i));
			}
			send(b);
			hands.get(landlord).addAll(bottom);
			log("landlord " + landlord + " at " + highest);
			phase = 7;
			turn = landlord;
			lastPlayer = landlord;
			last = null;
			passes = 0;
			if (robotQuit && !robotAsked && !watch) {
				robotAsked = true;
				int r = (self + 1) % 3;
				send(packet(QUIT_ASK, 20).putInt(8, r).putInt(12, r));
			}
		}

		void play(int p, int[] cards) throws IOException {
			List<Integer> hand = hands.get(p);
			if (cards.length == 0 && last == null) {
				cards = new int[] { lowest(hand, -1) }; // a leader may not pass: its lowest single goes
			}
			for (int c : cards) {
				if (!hand.contains(c)) {
					log("card " + c + " is not in the hand of " + p + ": play ignored");
					return;
				}
			}
			for (int c : cards) {
				hand.remove((Integer) c);
			}
			if (cards.length > 0) {
				last = cards;
				lastPlayer = p;
				passes = 0;
				boolean rocket = cards.length == 2 && rank(cards[0]) + rank(cards[1]) == 27;
				boolean bomb = cards.length == 4 && rank(cards[0]) == rank(cards[1]) && rank(cards[1]) == rank(cards[2])
						&& rank(cards[2]) == rank(cards[3]);
				if (rocket || bomb) {
					multiple *= 2;
				}
			} else if (++passes == 2) {
				last = null; // both others passed: lastPlayer leads again
			}
			turn = hand.isEmpty() ? -1 : (p + 1) % 3;
			ByteBuffer b = packet(PLAY, 24 + 4 * cards.length).putInt(8, p).putInt(12, turn).putInt(16, cards.length)
					.putInt(20, multiple);
			for (int i = 0; i < cards.length; i++) {
				b.putInt(24 + 4 * i, cards[i]);
			}
			send(b);
			if (hand.isEmpty()) {
				score(p);
			}
		}

		/** The landlord wins or loses twice what each farmer does: bid x multiple. */
		void score(int winner) throws IOException {
			int unit = Math.max(highest, 1) * multiple, sign = winner == landlord ? 1 : -1;
			ByteBuffer b = packet(SCORE, 44).putInt(8, 3);
			for (int i = 0; i < 3; i++) {
				int diff = sign * (i == landlord ? 2 * unit : -unit);
				totals[i] += diff;
				b.putInt(32 + 4 * i, diff);
			}
			send(b);
			send(packet(READY, 12).putInt(8, 1));
			log("deal " + rounds + " won by " + winner + ", totals " + totals[0] + " " + totals[1] + " " + totals[2]);
			phase = 0;
			started[0] = started[1] = started[2] = false;
			if (!watch) {
				robotsStart();
			}
		}

		/** Lowest card ranking above the given rank, or -1. */
		int lowest(List<Integer> hand, int above) {
			int best = -1;
			for (int c : hand) {
				if (rank(c) > above && (best < 0 || rank(c) < rank(best))) {
					best = c;
				}
			}
			return best;
		}

		synchronized boolean robotTurn() {
			return (phase == 5 || phase == 7) && turn >= 0 && robot(turn);
		}

		/** Robots act while it is their turn, each after the delay. */
		void robots(int delay) throws IOException {
			while (robotTurn()) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					if (!robotTurn()) {
						return;
					}
					List<Integer> hand = hands.get(turn);
					if (phase == 5) {
						// Bid from the hand: jokers count 2, twos 1, aces a half.
						int strength = 0;
						for (int c : hand) {
							strength += rank(c) >= 13 ? 4 : rank(c) == 12 ? 2 : rank(c) == 11 ? 1 : 0;
						}
						bid(turn, strength >= 10 ? 3 : strength >= 6 ? 2 : strength >= 4 ? 1 : 0);
					} else {
						int c = last == null ? lowest(hand, -1) : last.length == 1 ? lowest(hand, rank(last[0])) : -1;
						play(turn, c < 0 ? new int[0] : new int[] { c });
					}
				}
			}
		}

		/** A watched table: three robots play round after round. */
		void watchLoop() {
			try {
				while (!socket.isClosed()) {
					robots(Math.max(pace, 300));
					Thread.sleep(2000);
					synchronized (this) {
						robotsStart();
						deal();
					}
				}
			} catch (Exception e) {
				close(socket);
			}
		}

		ByteBuffer read() throws IOException {
			int type = in.readInt(), len = in.readInt();
			if (len < 0 || len > 65536) {
				throw new IOException("bad length " + len);
			}
			ByteBuffer b = ByteBuffer.allocate(len + 8).putInt(type).putInt(len);
			in.readFully(b.array(), 8, len);
			return b;
		}

		void send(ByteBuffer b) throws IOException {
			synchronized (out) {
				out.write(b.array());
				out.flush();
			}
		}

		/** A 28-byte packet with a player's name at 8 (553 offline, 554 online). */
		ByteBuffer named(int type, int id) {
			ByteBuffer b = packet(type, 28);
			putText(b, 8, names[id]);
			return b;
		}

		void putText(ByteBuffer b, int off, String s) {
			byte[] t = utf8(s);
			System.arraycopy(t, 0, b.array(), off, Math.min(t.length, 19));
		}

		String text(ByteBuffer b, int off, int max) {
			int end = off;
			while (end < off + max && b.get(end) != 0) {
				end++;
			}
			return new String(b.array(), off, end - off, StandardCharsets.UTF_8);
		}

		/** Cut to at most 19 UTF-8 bytes, so a 20-byte field keeps its closing zero. */
		String fit(String s) {
			while (utf8(s).length > 19) {
				s = s.substring(0, s.length() - 1);
			}
			return s;
		}

		void log(String s) {
			System.out.println("[game " + socket.getPort() + "] " + s);
		}
	}
}
