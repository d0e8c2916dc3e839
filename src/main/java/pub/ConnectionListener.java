/*
 * What a Connection reports to: each packet the server sends, send or read errors, the server
 * closing the connection, and a clock tick several times a second. CardTable implements it.
 */
package pub;

public interface ConnectionListener {
	/** A packet from the server; type is its int at 0. */
	boolean onPacket(int type, Packet packet);

	void onError(int code, String text);

	/** The server closed the connection (not reported after the client's own close). */
	void onDisconnected();

	/** The current time in milliseconds, about four times a second while connected. */
	void tick(long now);
}
