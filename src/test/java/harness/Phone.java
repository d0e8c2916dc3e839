/*
 * Test harness: starts the MIDlet once per test run in MicroEmulator, headless, at 128x160 with the
 * project's descriptor, and the stand-ins on free ports of 127.0.0.1, which Config is pointed at.
 */
package harness;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import pub.Config;
import pub.Util;
import room.GLWorld;
import stubs.GameServer;
import stubs.PortalService;

public final class Phone {
	public static PortalService portal;
	public static GameServer server;

	public interface Check {
		boolean ok() throws Exception;
	}

	/** The running MIDlet, showing the portal's main menu on its first start. */
	public static synchronized GLWorld start() throws Exception {
		if (Util.midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "160",
					"--propertiesjad", "src/main/jad/landlord.jad", "room.GLWorld" });
			waitFor(() -> Util.midlet != null && Util.midlet.display.getCurrent() != null, 20000);
			portal = PortalService.start(0);
			Config.serviceUrl = "http://127.0.0.1:" + portal.port() + "/portal";
		}
		return Util.midlet;
	}

	/** A new game server stand-in, replacing the last one; robots act after paceMs. */
	public static GameServer server(boolean agreeToQuit, boolean robotQuit, int paceMs) throws Exception {
		start();
		if (server != null) {
			server.stop();
		}
		server = GameServer.start(0, agreeToQuit, robotQuit, paceMs);
		Config.serverPort = server.port();
		return server;
	}

	public static Displayable current() {
		return Util.midlet.display.getCurrent();
	}

	/** Waits until the check holds, failing the test after ms milliseconds. */
	public static void waitFor(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
