/*
 * Groups a fixed set of cards as focusable children and moves focus between grid rows on up and
 * down keys. Every other key goes to Group. When focus would leave the top or bottom row, or when
 * there is only one row or no card can take the focus, the board calls onFire(-8) and tells its
 * listener with 1050 for up or 1051 for down.
 */
package game;

import javax.microedition.lcdui.Graphics;

import pub.Component;
import pub.Group;
import pub.Rect;

public class CardBoard extends Group {
	private Card cards[];

	protected short rows = 1;
	protected int cardCount;

	/**
	 * Cards get a null canvas, so they repaint through their owner group.
	 */
	public CardBoard(Rect parent, int maxItems) {
		super(parent);
		cards = new Card[maxItems];
		for (int i = 0; i < maxItems; ++i) {
			cards[i] = new Card(null);
			add(cards[i]);
		}
	}

	public Card[] getCards() {
		return cards;
	}

	/**
	 * Copies the cards back into items in array order, which undoes any reordering of items, and
	 * then calls refresh. items must hold at least cards.length entries.
	 */
	public void syncCards() {
		for (int i = 0; i < cards.length; ++i) {
			items[i] = cards[i];
		}

		refresh();
	}

	/**
	 * The focused card is painted again last so that its frame sits above any overlapping
	 * neighbours.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Component c = getFocused();
		if (c != null) {
			c.paint(g);
		}
	}

	protected void handleKey(int keyCode) {
		if (upKey == keyCode || downKey == keyCode) {
			if (1 == rows || null == getFocused()) {
				onFire(-8);
				if (listener != null)
					listener.onPlayerEvent(this,
							(upKey == keyCode) ? 1050 : 1051);
				return;
			}
		} else {
			super.handleKey(keyCode);
			return;
		}

		Component f = getFocused();
		if (null == f)
			return;

		// gridPosition packs the row in its high 16 bits and the column in its low 16 bits.
		short row = (short) (f.gridPosition >> 16), col = (short) (f.gridPosition & 0xFFFF);
		int dst = 0;
		if (upKey == keyCode) {
			if (row > 1) {
				dst = ((row - 1) << 16) | col;
				// With an odd cardCount, the column just past the middle shifts one left when
				// moving up: with cardCount 5, column 3 goes to column 2 of the row above.
				if (0 != cardCount % 2) {
					if (col == cardCount / 2 + 1)
						dst = ((row - 1) << 16) | (col - 1);
				}
			} else {
				onFire(-8);
				if (listener != null)
					listener.onPlayerEvent(this, 1050);
			}
		} else {
			if (row < rows) {
				dst = ((row + 1) << 16) | col;
			} else {
				onFire(-8);
				if (listener != null)
					listener.onPlayerEvent(this, 1051);
			}
		}

		// dst stays 0 when focus leaves the board. If no focusable item sits at dst, focus does
		// not move.
		if (0 != dst) {
			for (int i = 0; i < items.length; ++i) {
				if (items[i].isFocusable() && items[i].gridPosition == dst) {
					setFocus(items[i]);
					return;
				}
			}

		}
	}
}
