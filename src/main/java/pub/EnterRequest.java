/*
 * The request to join a game table, sent by Connection.connect as the join packet. mode is the
 * local player's server position, plus 4 to resume or watch; replay 1 asks for the resume block.
 * Join packet (type 513, 108 bytes, big-endian): 0 type, 4 length 100, 8 roomId, 12 mode,
 * 16 replay, 20 Config.accessMode, 24 name (20 bytes), 44 Config.sessionId (32 bytes),
 * 76 Config.keyId (32 bytes); text is UTF-8, zero-padded.
 */
package pub;

public class EnterRequest {
	public String name;
	public int roomId;
	public int mode;
	public int replay;

	public EnterRequest(String name, int roomId, int mode, int replay) {
		this.name = name;
		this.roomId = roomId;
		this.mode = mode;
		this.replay = replay;
	}

	Packet toPacket() {
		Packet p = new Packet(108);
		p.writeInt(0, 513);
		p.writeInt(4, 100);
		p.writeInt(8, roomId);
		p.writeInt(12, mode);
		p.writeInt(16, replay);
		p.writeInt(20, Config.accessMode);
		putText(p, 24, name, 20);
		putText(p, 44, Config.sessionId, 32);
		putText(p, 76, Config.keyId, 32);
		return p;
	}

	private static void putText(Packet p, int off, String s, int max) {
		if (s == null) {
			return;
		}
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		p.writeBytes(off, b, Math.min(b.length, max));
	}
}
