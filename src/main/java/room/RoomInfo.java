/*
 * A player's results over the tables of this run: total score, wins and losses. CardTable links
 * each seat to the one kept for its player's name and adds each round's outcome.
 */
package room;

public class RoomInfo {
	public int totalScore;
	public int wins;
	public int losses;
}
