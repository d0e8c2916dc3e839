/*
 * Rules of the portal screens: ResponseParser's reads and NodeNotFoundException, decodeBase64
 * against known vectors, AuthForm's trial count, and what AuthForm offers for each result code
 * (a fake HTTP service answers the codes, since the portal stand-in only refuses).
 */
package jaldaRo;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import harness.Phone;
import pub.Config;
import pub.Util;

public class PortalRulesTest {
	@Test
	public void responseParserReadsFirstElementOrThrows() throws Exception {
		// The spaces around -203 must be trimmed by getInt, and the second keyid must be ignored.
		// The unclosed open element counts as missing.
		ResponseParser r = new ResponseParser("<response><result_id> -203 </result_id><keyid>k1</keyid>"
				+ "<keyid>k2</keyid><bad>x</bad><open>y</response>");
		assertEquals(-203, r.getInt("result_id"));
		assertEquals("k1", r.getString("keyid"));
		assertArrayEquals("k1".getBytes(), r.getBytes("keyid"));
		for (String name : new String[] { "sessionid", "bad", "open" }) {
			try {
				// bad holds the non-number x, so it is read as an int. This expects the same
				// exception as a missing element, with the name as its message.
				if (name.equals("bad")) {
					r.getInt(name);
				} else {
					r.getString(name);
				}
				fail(name + " read");
			} catch (NodeNotFoundException e) {
				assertEquals(name, e.getMessage());
			}
		}
	}

	@Test
	public void decodeBase64Vectors() {
		// text, dest size, expected bytes (hex)
		String[][] cases = { { "Zg==", "4", "66" }, { "Zm8=", "4", "666f" }, { "Zm9v\r\nYmFy", "8", "666f6f626172" },
				{ "//48AA==", "8", "fffe3c00" }, { "+/8=", "2", "fbff" }, { "Zm9vYmFy", "4", "666f6f62" }, { "Zg==Zm8=", "4", "66" } };
		for (String[] c : cases) {
			byte[] dest = new byte[Integer.parseInt(c[1])];
			// n is the count of bytes written. For example, "Zm8=" into 4 bytes gives n=2, the
			// bytes 66 6f. "Zm9vYmFy" into 4 stops at the buffer's end with 666f6f62. "Zg==Zm8="
			// stops after the first padding with 66. CRLF is skipped, and "+/8=" covers the two
			// non-alphanumeric characters.
			int n = ResponseParser.decodeBase64(c[0].getBytes(), dest);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < n; i++) {
				hex.append(String.format("%02x", dest[i] & 0xFF));
			}
			assertEquals(c[0], c[2], hex.toString());
		}
	}

	static String commands(Displayable d) throws Exception {
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// Sorting the labels makes the comparison independent of the order commands were added.
		TreeSet<String> labels = new TreeSet<>();
		for (Object c : (java.util.Vector<?>) m.invoke(d)) {
			labels.add(((Command) c).getLabel());
		}
		return labels.toString();
	}

	static String labels(String... l) {
		return new TreeSet<>(java.util.Arrays.asList(l)).toString();
	}

	@Test
	public void trialCount29OffersOneTrial() throws Exception {
		Phone.start();
		Util.profile.trialCount = 29;
		AuthForm f = new AuthForm(Util.midlet.portal);
		// At 29 the form shows only the message, with try and back commands and no input fields.
		assertEquals(1, f.size());
		assertEquals("您还可以免费试用1次！", ((StringItem) f.get(0)).getText());
		assertEquals(labels("试用", "返回"), commands(f));
	}

	@Test
	public void authResultCodes() throws Exception {
		Phone.start();
		// The one-element array lets the handler read the code each case sets. Binding port 0
		// picks a free port.
		final int[] code = new int[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/portal", ex -> {
			byte[] b = ("<response><result_id>" + code[0] + "</result_id><sessionid>s</sessionid><keyid>k</keyid>"
					+ "</response>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		String url = Config.serviceUrl;
		Config.serviceUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/portal";
		String register = "您尚未注册，请先注册梦网用户。", again = "用户身份验证失败。";
		// code, first line shown, items, commands
		Object[][] cases = { { -202, register, 1, labels("注册", "返回") }, { -213, register, 1, labels("注册", "返回") },
				{ -203, "您尚未订购，请先订购本游戏。", 1, labels("订购", "返回") },
				{ -6, again, 3, labels("确定", "注册", "返回") }, { -110, again, 3, labels("确定", "注册", "返回") },
				{ -115, again, 3, labels("确定", "注册", "返回") }, { -212, again, 3, labels("确定", "注册", "返回") },
				{ -999, "用户验证出现未知错误(代号：-999)，请稍后重试！", 1, labels("返回") } };
		try {
			for (Object[] c : cases) {
				code[0] = (Integer) c[0];
				Util.profile.trialCount = 30; // past the trials: authenticates at once
				Util.profile.phone = "13800000000";
				Util.profile.password = "1234";
				AuthForm f = new AuthForm(Util.midlet.portal);
				// The form is made current only after the service answers, so the wait covers the
				// request.
				Phone.waitFor(() -> Phone.current() == f, 5000);
				String shown = ((StringItem) f.get(0)).getText().split("\n")[0];
				String got = shown + " | " + f.size() + " | " + commands(f);
				assertEquals("code " + c[0], c[1] + " | " + c[2] + " | " + c[3], got);
				// Three items mean the message plus two text fields for entering credentials
				// again.
				if (f.size() == 3) {
					assertTrue(f.get(1) instanceof TextField && f.get(2) instanceof TextField);
				}
			}
		} finally {
			Config.serviceUrl = url;
			http.stop(0);
		}
	}
}
