/*
 * The player's game settings: sound, chat, the hand's sort order and whether others may watch
 * (show-cards). The settings form of GameCanvas and the # and * keys change them.
 */
package pub;

public class Settings {
	/** Sound on or off, shared by every screen. */
	public static boolean sound = true;
	public boolean chatEnabled = true;
	/** Sort the hand by size (rule 1) instead of by group size (rule 0). */
	public boolean altSortOrder;
	/** Lets watchers see the hand; sent to the server by CardTable.sendShowCards. */
	public boolean showCards;
}
