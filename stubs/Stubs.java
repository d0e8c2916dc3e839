/*
 * Starts both stand-ins on 127.0.0.1: the game server (port 9100) and the portal's sign-in and
 * billing service (port 9180), the addresses in the MIDlet descriptor. Options are the game
 * server's: [--refuse-quit] [--robot-quit] [--pace MS].
 */
package stubs;

public class Stubs {
	public static void main(String[] args) throws Exception {
		PortalService.start(9180);
		System.out.println("portal service stand-in on 127.0.0.1:9180/portal");
		GameServer.main(args);
	}
}
