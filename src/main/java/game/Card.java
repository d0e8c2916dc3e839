/*
 * Draws one playing card from a sprite sheet and tracks whether it is selected or locked, and also
 * sorts arrays of cards. All cards share one sheet and one card-sized buffer, which the first
 * constructor loads. To draw a card, its sheet cell is copied into the buffer and the buffer is
 * then drawn at the card's bounds. sortCards must store the mode in the static sortMode before
 * quickSort runs, because compareCards reads the mode from there.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.Component;
import pub.Config;
import pub.Rect;

public class Card extends Component {
	/**
	 * The sheet, the buffer and its graphics are static and shared by every card, so the cell size
	 * in cardWidth and cardHeight is the same for all cards.
	 */
	private static Image sheet = null;
	private static Image cardBuffer = null;
	private static Graphics bufferGraphics = null;
	private static int cardWidth;
	private static int cardHeight;
	public boolean selected;
	private int cardId;
	public int rank;
	public int suit;
	private int frame;
	private int raise;
	private boolean locked;
	private Canvas canvas;
	public int order;
	/**
	 * Written only by sortCards and read by compareCards, so one sort's mode stays in effect until
	 * the next sort.
	 */
	private static int sortMode;
	private boolean selectable = true;

	public Card(Canvas parent) {
		loadSheet("/cards.png", 12, 19);
		this.focusable = true;
		this.raise = 0;
		this.canvas = parent;
	}

	/**
	 * Loads only while the sheet or the buffer graphics is missing, so later calls with another
	 * uri or size are ignored and return true. On IOException all three images are cleared and
	 * false is returned, so the next call tries again; the width and height stay as passed.
	 */
	public static boolean loadSheet(String uri, int width, int height) {
		if (null == sheet || null == bufferGraphics) {
			try {
				cardWidth = width;
				cardHeight = height;
				sheet = Image.createImage(uri);
				// The buffer is exactly one cell in size, so drawing the sheet into it at a
				// negative offset clips everything except the wanted cell.
				cardBuffer = Image.createImage(width, height);
				bufferGraphics = cardBuffer.getGraphics();
				bufferGraphics.setColor(Config.backgroundColor);
				bufferGraphics.fillRect(0, 0, cardWidth, cardHeight);
			} catch (IOException e) {
				sheet = null;
				cardBuffer = null;
				bufferGraphics = null;
				return false;
			}
		}
		return true;
	}

	public void setup(int cardNum, Rect region, boolean activity) {
		this.bounds.set(region.x, region.y, region.width, region.height);
		this.visible = activity;
		this.cardId = cardNum;
		this.frame = frameOf(cardNum);
		this.rank = rankOf(cardNum);
		this.suit = suitOf(cardNum);
	}

	/**
	 * -1 is mapped to 54, which frameOf turns into frame 46, while rankOf and suitOf see 54 % 54 =
	 * 0.
	 */
	public void setId(int cardNum) {
		if (-1 == cardNum) {
			this.cardId = 54;
		} else {
			this.cardId = cardNum;
		}
		this.frame = frameOf(this.cardId);
		this.rank = rankOf(this.cardId);
		this.suit = suitOf(this.cardId);
	}

	public int getId() {
		return this.cardId;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public int getOffset() {
		return this.raise;
	}

	/**
	 * The focus frame is drawn after the selection frame and over the same two rectangles, so
	 * focus hides selection apart from the colour choice.
	 */
	public void paint(Graphics g) {
		if (!this.visible)
			return;
		drawCard(g);
		if (selected && selectable) {
			g.setColor(16776960);
			g.drawRect(this.bounds.x + 1, this.bounds.y + 1,
					this.bounds.width - 2 - 1, this.bounds.height - 2 - 1);
			g.setColor(16744448);
			g.drawRect(this.bounds.x, this.bounds.y,
					this.bounds.width - 1, this.bounds.height - 1);
		}
		if (hasFocus()) {
			if (selected && selectable) {
				g.setColor(16711680);
			} else {
				g.setColor(255);
			}
			g.drawRect(this.bounds.x + 1, this.bounds.y + 1,
					this.bounds.width - 2 - 1, this.bounds.height - 2 - 1);
			if (selected && selectable) {
				g.setColor(8388608);
			} else {
				g.setColor(128);
			}
			g.drawRect(this.bounds.x, this.bounds.y,
					this.bounds.width - 1, this.bounds.height - 1);
		}
	}

	/**
	 * frame % 16 is the 1-based sheet column (1..14), and (frame + 16) / 16 is the 1-based row
	 * (1..4). For example, frame 46 gives column 14 and row 3, so the sheet is drawn at (-13 *
	 * cardWidth, -2 * cardHeight). Frames out of range return -1 and draw nothing.
	 */
	private int drawCard(Graphics g) {
		int x = frame % 16;
		if (x < 1 || x > 14)
			return -1;
		int y = (frame + 16) / 16;
		if (y < 1 || y > 4)
			return -1;
		x = -cardWidth * (x - 1);
		y = -cardHeight * (y - 1);
		bufferGraphics.fillRect(0, 0, 0, 0);
		bufferGraphics.drawImage(sheet, x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(cardBuffer, this.bounds.x, this.bounds.y,
				Graphics.LEFT | Graphics.TOP);
		return 0;
	}

	/**
	 * For ids 0..51, the suit block id / 13 is remapped 0→2, 1→3, 2→1, 3→0 to get the sheet row,
	 * and (id % 13) + 3 wraps past 13 to give the column. For example, id 0 gives 2 * 16 + 3 = 35
	 * and id 12 gives 2 * 16 + 2 = 34. Ids 52, 53 and 54 map to the fixed cells 30, 14 and 46.
	 */
	private int frameOf(int cardNum) {
		if (54 == cardNum)
			return 15 * 3 + 1;
		cardNum %= 54;
		if (cardNum >= 52) {
			if (53 == cardNum)
				return 14;
			if (52 == cardNum)
				return 15 * 2;
		}
		int cur = cardNum / 13;
		if (0 == cur)
			cur = 2;
		else if (1 == cur)
			cur = 3;
		else if (2 == cur)
			cur = 1;
		else if (3 == cur)
			cur = 0;
		int rank = (cardNum % 13) + 3;
		if (rank > 13)
			rank -= 13;
		return cur * 16 + rank;
	}

	/**
	 * Gives 0..12 for ids 0..51, and 13 or 14 for 52 or 53, so those two rank above every normal
	 * card.
	 */
	public static int rankOf(int cardNum) {
		cardNum %= 54;
		if (cardNum >= 52)
			return 13 + (cardNum - 52);
		return cardNum % 13;
	}

	/**
	 * Gives 0..3 for normal cards; 52 and 53 return their own id, which sorts above every suit.
	 */
	public static int suitOf(int cardNum) {
		cardNum %= 54;
		if (cardNum >= 52)
			return cardNum;
		return cardNum / 13;
	}

	public void lock() {
		this.locked = true;
	}

	public void unlock() {
		this.locked = false;
	}

	public boolean isLocked() {
		return this.locked;
	}

	/**
	 * All modes sort in descending order. Mode 0 puts larger same-value groups first, then higher
	 * value, then higher suit; mode 1 sorts by value then suit; mode 2 by suit then value. For
	 * example, values 5, 5, 9 get order 2, 2, 1, so both 5s come before the 9. When len is 0,
	 * quickSort gets (0, -1) and returns at once.
	 */
	public static void sortCards(Card cards[], int len, int mode) {
		if (0 == mode) {
			/* count how many cards share each value */
			for (int i = 0; i < len; ++i) {
				// The -1 marker lets each value be counted once; cards already given a count are
				// skipped.
				cards[i].order = -1;
			}
			for (int i = 0; i < len; ++i) {
				if (-1 == cards[i].order) {
					int n = cards[i].rank;
					int order = 0;
					for (int j = 0; j < len; ++j) {
						if (cards[j].rank == n)
							++order;
					}
					for (int j = 0; j < len; ++j) {
						if (cards[j].rank == n)
							cards[j].order = order;
					}
				}
			}
		}
		sortMode = mode;
		quickSort(cards, 0, len - 1);
	}

	/**
	 * The middle element is swapped into slot i as the pivot. Entries that compare below it are
	 * gathered on the left before the pivot is dropped at right. A two-element range is ordered by
	 * a single compare and swap.
	 */
	private static void quickSort(Card cards[], int i, int j) {
		if (j <= i)
			return;
		if (i + 1 == j) {
			Card lastOne = cards[j], firstOne = cards[i];
			if (compareCards(firstOne, lastOne) > 0) {
				Card tmp = firstOne;
				cards[i] = lastOne;
				cards[j] = tmp;
			}
		} else {
			Card firstOne, mid;
			int left = i + 1, right = j;
			mid = cards[(i + j) >> 1];
			firstOne = cards[i];
			cards[i] = cards[(i + j) >> 1];
			cards[(i + j) >> 1] = firstOne;
			for (;;) {
				for (; left <= right
						&& compareCards(cards[left], mid) < 0; ++left)
					;
				for (; left <= right
						&& compareCards(cards[right], mid) >= 0; --right)
					;
				if (left < right) {
					firstOne = cards[left];
					cards[left] = cards[right];
					cards[right] = firstOne;
				}
				if (left >= right)
					break;
			}
			// When the loop ends, right is the last slot holding an entry below the pivot, or i
			// itself if there is none, so the pivot lands between the two parts.
			cards[i] = cards[right];
			cards[right] = mid;
			if (i + 1 < right)
				quickSort(cards, i, right - 1);
			if (right + 1 < j)
				quickSort(cards, right + 1, j);
		}
	}

	/**
	 * Value and suit are recomputed from the id rather than read from the public fields. The b
	 * minus a differences make higher cards sort first.
	 */
	private static int compareCards(Card a, Card b) {
		int aId = a.getId(), bId = b.getId();
		int aVal = rankOf(aId), bVal = rankOf(bId);
		int aSuit = suitOf(aId), bSuit = suitOf(bId);
		int aOrder = a.order, bOrder = b.order;

		switch (sortMode) {
		case 0:
			if (aOrder != bOrder)
				return bOrder - aOrder;
			if (aVal != bVal)
				return bVal - aVal;
			return bSuit - aSuit;
		case 1:
			if (aVal != bVal)
				return bVal - aVal;
			return bSuit - aSuit;
		case 2:
			if (aSuit != bSuit)
				return bSuit - aSuit;
			return bVal - aVal;
		}
		return 0;
	}

	public boolean onFire(int event) {
		if (event == -5) {
			setSelected(!selected);
			return true;
		}
		return false;
	}

	/**
	 * If the card is not selectable, selected stays unchanged, but the repaint and the 2001/2002
	 * event still fire with the requested flag.
	 */
	public void setSelected(boolean flag) {
		if (selected == flag)
			return;
		if (selectable)
			selected = flag;
		if (visible)
			repaintCard();
		if (listener != null)
			listener.onPlayerEvent(this, flag ? 2001 : 2002);
	}

	/**
	 * When unselected, the repaint area is stretched up by raise pixels. The canvas is used if one
	 * was given; otherwise the owner is used, as for cards built by CardBoard.
	 */
	public void repaintCard() {
		if (!visible)
			return;
		if (canvas != null) {
			canvas.repaint(bounds.x,
					selected ? bounds.y : bounds.y - raise, cardWidth,
					cardHeight + raise);
		} else if (owner != null) {
			owner.repaint(bounds.x,
					selected ? bounds.y : bounds.y - raise, cardWidth,
					cardHeight + raise);
		}
	}
}
