/*
 * GameCanvas.layoutHand's two rows (17 cards) and one row (10 cards) with CardBoard's up and down
 * keys between the rows and off the board (1050 up, 1051 down), and GameCanvas.onTick's whole
 * seconds and the timeout actions. The ticks are fed while holding the table's lock, which keeps
 * the connection's own ticks out.
 */
package game;

import static game.CardTableRulesTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import harness.Phone;
import pub.ControlListener;

public class LayoutAndTimerTest {
	static Card at(CardTable t, int row, int col) {
		for (Card c : t.handCards) {
			if (c.isVisible() && c.gridPosition == (row << 16 | col)) {
				return c;
			}
		}
		throw new AssertionError("no card at row " + row + " column " + col);
	}

	static void assertCard(CardTable t, int row, int col, int x, int y) {
		Card c = at(t, row, col);
		assertEquals(row + "/" + col, x + "," + y, c.bounds.x + "," + c.bounds.y);
	}

	@Test
	public void handRowsAndUpDownKeys() throws Exception {
		CardTable t = join();
		GameCanvas g = game();
		deal(t, 1, HAND);
		assertEquals(2, g.handBoard.rows);
		assertCard(t, 1, 1, 16, 90);
		assertCard(t, 1, 8, 100, 90);
		assertCard(t, 2, 1, 10, 109);
		assertCard(t, 2, 9, 106, 109);
		List<Integer> events = new ArrayList<>();
		g.handBoard.setListener(new ControlListener() {
			public void onPlayerEvent(Object source, int event) {
				events.add(event);
			}

			public void onSelectionChanged(Object source, boolean value) {
			}
		});
		try {
			g.focusHandBoard();
			g.handBoard.setFocus(at(t, 2, 9));
			g.keyPressed(g.upKey);
			assertSame("up from the longer row's last card", at(t, 1, 8), g.handBoard.getFocused());
			g.keyPressed(g.upKey);
			g.keyPressed(g.downKey);
			assertSame(at(t, 2, 8), g.handBoard.getFocused());
			g.keyPressed(g.downKey);
			bidEnd(t, 1);
			play(t, 1, 2, 52, 53, 10, 23, 36, 49, 0); // 10 cards left
			assertEquals(1, g.handBoard.rows);
			assertCard(t, 1, 1, 4, 99);
			assertCard(t, 1, 10, 112, 99);
			g.focusHandBoard();
			g.handBoard.setFocus(at(t, 1, 5));
			g.keyPressed(g.upKey);
			g.keyPressed(g.downKey);
			assertSame(at(t, 1, 5), g.handBoard.getFocused());
			assertEquals("[1050, 1051, 1050, 1051]", events.toString());
		} finally {
			g.handBoard.setListener(g);
		}
	}

	static int countdown(GameCanvas g) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("countdownSeconds");
		f.setAccessible(true);
		return f.getInt(g);
	}

	@Test
	public void onTickCountsWholeSeconds() throws Exception {
		CardTable t = join();
		GameCanvas g = game();
		synchronized (t) {
			g.resetTimer();
			long[] ticks = { 5000, 5700, 6500, 9000 };
			int[] left = { 60, 60, 59, 56 };
			for (int i = 0; i < ticks.length; i++) {
				g.onTick(ticks[i]);
				assertEquals("at " + ticks[i], left[i], countdown(g));
			}
		}
	}

	/** Sixty seconds pass on the countdown. */
	static void timeout(CardTable t, GameCanvas g) {
		synchronized (t) {
			g.resetTimer();
			g.onTick(1000);
			g.onTick(61000);
		}
	}

	@Test
	public void timeoutActsOnTheLocalTurnOnly() throws Exception {
		CardTable t = join();
		GameCanvas g = game();
		timeout(t, g);
		// phase 1: the start is sent, and the stand-in, its robots ready, deals
		Phone.waitFor(() -> t.phase == 5, 5000);
		// phase, seat to act, whether the local seat sent a zero bid or a pass (shown waiting)
		int[][] cases = { { 5, 0, 0 }, { 5, 1, 1 }, { 7, 0, 0 }, { 7, 1, 1 } };
		for (int[] c : cases) {
			synchronized (t) {
				deal(t, c[0] == 5 ? c[1] : 0, HAND);
				if (c[0] == 7) {
					bidEnd(t, c[1]);
				}
				assertFalse(g.waitingShown);
				timeout(t, g);
				assertEquals("phase " + c[0] + ", seat " + c[1], c[2] == 1, g.waitingShown);
			}
		}
	}
}
