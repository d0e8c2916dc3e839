/*
 * Reads the reply of the portal service, a text of elements of the form <name>value</name>:
 * getInt, getString and getBytes return the value of the first element of a name, and throw
 * NodeNotFoundException when there is none. decodeBase64 decodes the base64 that the agreement
 * arrives in.
 */
package jaldaRo;

public class ResponseParser {
	private String text;

	public ResponseParser(String text) {
		this.text = text == null ? "" : text;
	}

	public String getString(String name) throws NodeNotFoundException {
		String open = "<" + name + ">";
		int start = text.indexOf(open);
		int end = start < 0 ? -1 : text.indexOf("</" + name + ">", start + open.length());
		if (end < 0) {
			throw new NodeNotFoundException(name);
		}
		return text.substring(start + open.length(), end);
	}

	/**
	 * A value that is not a number counts as absent, so that the callers' parse error is shown.
	 */
	public int getInt(String name) throws NodeNotFoundException {
		try {
			return Integer.parseInt(getString(name).trim());
		} catch (NumberFormatException e) {
			throw new NodeNotFoundException(name);
		}
	}

	public byte[] getBytes(String name) throws NodeNotFoundException {
		return getString(name).getBytes();
	}

	/**
	 * Decodes the base64 characters of src into dest, skipping any character outside the
	 * alphabet (line breaks) and stopping at the '=' padding or when dest is full. Returns the
	 * number of bytes written; the rest of dest is left as it was.
	 */
	public static int decodeBase64(byte[] src, byte[] dest) {
		int bits = 0;
		int count = 0;
		int n = 0;
		for (int i = 0; i < src.length && n < dest.length; i++) {
			int c = src[i];
			int v;
			if (c >= 'A' && c <= 'Z') {
				v = c - 'A';
			} else if (c >= 'a' && c <= 'z') {
				v = c - 'a' + 26;
			} else if (c >= '0' && c <= '9') {
				v = c - '0' + 52;
			} else if (c == '+') {
				v = 62;
			} else if (c == '/') {
				v = 63;
			} else if (c == '=') {
				break;
			} else {
				continue;
			}
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				dest[n++] = (byte) (bits >> count);
			}
		}
		return n;
	}
}
