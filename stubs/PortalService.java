/*
 * Stand-in for the phone operator's sign-in and billing service behind the portal screens
 * (AgreementForm, AuthForm, RetrievePasswordForm, RegisterForm and Order). That service is not
 * rebuilt here: this is a plain stand-in that keeps registered phones in memory.
 *
 * It listens on 127.0.0.1 (port 9180 unless given) at /portal and reads the action and its values
 * from the URL-encoded query of a GET, as jaldaRo.ServiceClient sends them:
 *   action=agreement                                  -> agreement_info, sessionid
 *   action=register&sessionid=S&phone=P&password=W    -> records P and W, result_id 0
 *   action=retrieve&phone=P                           -> result_id 0 when P is registered, else -202
 *   action=auth&phone=P&password=W                    -> always refused: result_id -202 when P is
 *                                                        unknown, -203 (not ordered) when registered;
 *                                                        sessionid and keyid empty: a refusal makes no key
 *   action=order&phone=P&password=W                   -> always unpaid: result_id -202 when P is
 *                                                        unknown, -203 (not paid) when registered
 * Each reply is UTF-8 text of elements <name>value</name> inside <response>. The agreement text is
 * UTF-16LE with its byte-order mark, base64-encoded. An unknown action gets HTTP 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalService {
	static final String AGREEMENT = "梦网游戏服务条款\n"
			+ "一、本游戏由梦网提供，注册后方可订购与使用。\n"
			+ "二、订购后按月收取信息费，费用计入您的手机话费。\n"
			+ "三、请妥善保管您的梦网密码，忘记时可通过短信取回。\n"
			+ "四、选择“同意”即表示您接受以上条款。";

	private final HttpServer server;
	/** Registered phone number -> password. */
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private PortalService(HttpServer server) {
		this.server = server;
	}

	public static PortalService start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		PortalService service = new PortalService(server);
		server.createContext("/portal", service::handle);
		server.start();
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9180;
		start(port);
		System.out.println("PortalService listening on http://127.0.0.1:" + port + "/portal");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			String reply = answer(q);
			byte[] body = (reply == null ? "unknown action" : reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(reply == null ? 400 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The reply for one request, or null for an unknown action. */
	String answer(Map<String, String> q) {
		String action = q.getOrDefault("action", "");
		String phone = q.getOrDefault("phone", "");
		boolean registered = users.containsKey(phone);
		switch (action) {
		case "agreement":
			byte[] text = AGREEMENT.getBytes(StandardCharsets.UTF_16LE);
			byte[] withBom = new byte[text.length + 2];
			withBom[0] = (byte) 0xFF;
			withBom[1] = (byte) 0xFE;
			System.arraycopy(text, 0, withBom, 2, text.length);
			return reply(0, "agreement_info", Base64.getEncoder().encodeToString(withBom),
					"sessionid", newId());
		case "register":
			users.put(phone, q.getOrDefault("password", ""));
			return reply(0);
		case "retrieve":
			return reply(registered ? 0 : -202);
		case "auth":
			return reply(registered ? -203 : -202, "sessionid", "", "keyid", "");
		case "order":
			return reply(registered ? -203 : -202);
		default:
			return null;
		}
	}

	private static String reply(int resultId, String... nameValues) {
		StringBuilder sb = new StringBuilder("<response><result_id>").append(resultId).append("</result_id>");
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			sb.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1])
					.append("</").append(nameValues[i]).append('>');
		}
		return sb.append("</response>").toString();
	}

	private String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, String> parse(String s) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}
}
