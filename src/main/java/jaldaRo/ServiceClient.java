/*
 * The client of the operator's sign-in and billing service. Each call is one HTTP GET to
 * Config.serviceUrl with the action and its values as URL-encoded query parameters, for example
 * ?action=auth&phone=13800000000&password=1234; it returns the reply text (UTF-8), or "" when the
 * request fails.
 */
package jaldaRo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import pub.Config;

public class ServiceClient {
	public String fetchAgreement() {
		return request("action=agreement");
	}

	public String authenticate(String phone, String password) {
		return request("action=auth" + param("phone", phone) + param("password", password));
	}

	public String retrievePassword(String phone) {
		return request("action=retrieve" + param("phone", phone));
	}

	public String register(String sessionId, String phone, String password) {
		return request("action=register" + param("sessionid", sessionId) + param("phone", phone)
				+ param("password", password));
	}

	public String order(String phone, String password) {
		return request("action=order" + param("phone", phone) + param("password", password));
	}

	/**
	 * "&name=value" with the value percent-encoded as UTF-8; a null value is sent empty.
	 */
	private static String param(String name, String value) {
		StringBuffer sb = new StringBuffer("&").append(name).append('=');
		if (value == null) {
			return sb.toString();
		}
		byte[] b;
		try {
			b = value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = value.getBytes();
		}
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
			}
		}
		return sb.toString();
	}

	private String request(String query) {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(Config.serviceUrl + "?" + query);
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return "";
			}
			in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
