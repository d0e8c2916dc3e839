/*
 * A game packet: a byte buffer with big-endian reads and writes at fixed offsets. By convention the
 * type is the int at 0 and the length the int at 4 (the size minus the 8-byte header). Text fields
 * are UTF-8, zero-padded or zero-ended.
 */
package pub;

public class Packet {
	private byte[] data;

	public Packet(int size) {
		data = new byte[size];
	}

	public int readInt(int off) {
		return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
	}

	public void writeInt(int off, int v) {
		data[off] = (byte) (v >> 24);
		data[off + 1] = (byte) (v >> 16);
		data[off + 2] = (byte) (v >> 8);
		data[off + 3] = (byte) v;
	}

	public short readShort(int off) {
		return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
	}

	public void writeShort(int off, int v) {
		data[off] = (byte) (v >> 8);
		data[off + 1] = (byte) v;
	}

	public byte readByte(int off) {
		return data[off];
	}

	/** Copies len bytes from off into dest[0..len). */
	public void readBytes(int off, byte[] dest, int len) {
		System.arraycopy(data, off, dest, 0, len);
	}

	/** Copies src[0..len) to off. */
	public void writeBytes(int off, byte[] src, int len) {
		System.arraycopy(src, 0, data, off, len);
	}

	/** The text of a zero-padded field of len bytes, cut at its first zero byte. */
	public String readString(int off, int len) {
		return decode(data, off, Math.min(off + len, data.length));
	}

	/** The zero-ended text from off (or to the end of the packet). */
	public String readCString(int off) {
		return readString(off, data.length - off);
	}

	/** The packet's own buffer, not a copy. */
	public byte[] getBytes() {
		return data;
	}

	public Packet copy() {
		Packet p = new Packet(data.length);
		p.writeBytes(0, data, data.length);
		return p;
	}

	/** The UTF-8 text from off, cut at the first zero byte before limit. */
	static String decode(byte[] b, int off, int limit) {
		int end = off;
		while (end < limit && b[end] != 0) {
			end++;
		}
		try {
			return new String(b, off, end - off, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(b, off, end - off);
		}
	}
}
