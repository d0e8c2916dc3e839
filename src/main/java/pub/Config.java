/*
 * Holds the program-wide settings: the screen colour, the session and key ids that the portal's
 * authentication returns, the access mode of the current start, and the addresses and rooms that
 * GLWorld reads from the MIDlet descriptor at start.
 */
package pub;

public class Config {
	public static int backgroundColor = 0xFFFFFF;
	public static String sessionId = "";
	public static String keyId = "";
	/** 0 for a trial start (AuthForm's Trial), 1 for an authenticated one. */
	public static int accessMode = 1;
	/** Game server address, from the descriptor's Server-Host and Server-Port. */
	public static String serverHost = "127.0.0.1";
	public static int serverPort = 9100;
	/** The portal service, from the descriptor's Service-URL. */
	public static String serviceUrl = "http://127.0.0.1:9180/portal";
	/** The rooms, from the descriptor's Rooms: "id name" pairs separated by commas. */
	public static String rooms = "1 新手房";
}
