/*
 * Holds a fixed-capacity array of cards with a sortKey, and sort orders an array of such lists by
 * ascending sortKey. It uses the same middle-pivot quicksort as Card, with key subtraction as the
 * comparison.
 */
package game;

public class CardList {
	public Card[] items;
	public int index;
	public int sortKey; /* the smaller the earlier. */
	private int capacity; /* the max number of cards in this list. */

	/**
	 * Replaces any earlier contents with an empty array; capacity bounds every later put and get.
	 */
	public void allocate(int capacity) {
		items = new Card[capacity];
		if (items == null)
			this.capacity = 0;
		else
			this.capacity = capacity;
	}

	/**
	 * Returns the index on success, or -1 when index is at or past capacity; before allocate,
	 * capacity is 0, so every put returns -1.
	 */
	public int put(int index, Card item) {
		if (index >= capacity)
			return -1;
		items[index] = item;
		return index;
	}

	public Card get(int index) {
		if (index >= capacity)
			return null;
		return items[index];
	}

	/**
	 * capacity is the number of lists to sort, starting at index 0.
	 */
	public static void sort(CardList lists[], int capacity) {
		quickSort(lists, 0, capacity - 1);
	}

	private static void quickSort(CardList cards[], int i, int j) {
		if (j <= i)
			return;
		if (i + 1 == j) {
			CardList lastOne = cards[j], firstOne = cards[i];
			if (compare(firstOne, lastOne) > 0) {
				CardList tmp = firstOne;
				cards[i] = lastOne;
				cards[j] = tmp;
			}
		} else {
			CardList firstOne, mid;
			int left = i + 1, right = j;
			mid = cards[(i + j) >> 1];
			firstOne = cards[i];
			cards[i] = cards[(i + j) >> 1];
			cards[(i + j) >> 1] = firstOne;
			for (;;) {
				for (; left <= right && compare(cards[left], mid) < 0; ++left)
					;
				for (; left <= right && compare(cards[right], mid) >= 0; --right)
					;
				if (left < right) {
					firstOne = cards[left];
					cards[left] = cards[right];
					cards[right] = firstOne;
				}
				if (left >= right)
					break;
			}
			cards[i] = cards[right];
			cards[right] = mid;
			if (i + 1 < right)
				quickSort(cards, i, right - 1);
			if (right + 1 < j)
				quickSort(cards, right + 1, j);
		}
	}

	/**
	 * A smaller sortKey sorts earlier.
	 */
	private static int compare(CardList a, CardList b) {
		return a.sortKey - b.sortKey;
	}
}
