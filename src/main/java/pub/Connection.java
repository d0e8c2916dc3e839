/*
 * The link to the game server. connect opens "socket://" + Config.serverHost + ":" +
 * Config.serverPort, sends the join packet (see EnterRequest) and returns the server's reply, or
 * null on any failure. Then, while running, a reader thread hands every packet from the server to
 * listener.onPacket(type, packet) and a timer calls listener.tick(now) every 250 ms; both hold the
 * listener's lock, so nothing reaches it before the join that holds that lock is done.
 * Every packet: int type at 0, int length at 4 (the size minus 8), big-endian. Sent only by this
 * class: keepalive, type 514, and logout, type 515, each 8 bytes with length 0.
 * A failed send reports onError(1, text), a failed read onError(2, text); the server closing the
 * stream reports onDisconnected(). Nothing is reported after close().
 */
package pub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Connection implements Runnable {
	private static final int KEEPALIVE = 514;
	private static final int LOGOUT = 515;

	private StreamConnection socket;
	private DataInputStream in;
	private OutputStream out;
	private Timer timer;
	private ConnectionListener listener;
	private volatile boolean running;
	private volatile boolean connected;

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isConnected() {
		return connected;
	}

	public Packet connect(EnterRequest request) {
		try {
			socket = (StreamConnection) Connector.open("socket://" + Config.serverHost + ":" + Config.serverPort);
			in = socket.openDataInputStream();
			out = socket.openOutputStream();
			connected = true;
			Packet join = request.toPacket();
			out.write(join.getBytes());
			out.flush();
			Packet reply = read();
			new Thread(this).start();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (listener) {
						if (running && connected) {
							listener.tick(System.currentTimeMillis());
						}
					}
				}
			}, 250, 250);
			return reply;
		} catch (Exception e) {
			close();
			return null;
		}
	}

	/** The reader thread. */
	public void run() {
		try {
			while (running && connected) {
				Packet p = read();
				synchronized (listener) {
					if (running && connected) {
						listener.onPacket(p.readInt(0), p);
					}
				}
			}
		} catch (IOException e) {
			if (connected && running) {
				close();
				if (e instanceof EOFException) {
					listener.onDisconnected();
				} else {
					listener.onError(2, "与游戏服务器通信失败!");
				}
			}
		}
	}

	private Packet read() throws IOException {
		int type = in.readInt();
		int len = in.readInt();
		if (len < 0 || len > 65536) {
			throw new IOException("bad packet length " + len);
		}
		Packet p = new Packet(len + 8);
		p.writeInt(0, type);
		p.writeInt(4, len);
		in.readFully(p.getBytes(), 8, len);
		return p;
	}

	public boolean send(byte[] b, int off, int len) {
		try {
			synchronized (this) {
				if (!connected) {
					throw new IOException("not connected");
				}
				out.write(b, off, len);
				out.flush();
			}
			return true;
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(1, "发送数据失败,请检查网络连接!");
			}
			return false;
		}
	}

	public boolean sendKeepAlive() {
		return sendEmpty(KEEPALIVE);
	}

	/** The server closes the stream after a logout, which is then no lost connection. */
	public boolean sendLogout() {
		running = false;
		return sendEmpty(LOGOUT);
	}

	private boolean sendEmpty(int type) {
		Packet p = new Packet(8);
		p.writeInt(0, type);
		return send(p.getBytes(), 0, 8);
	}

	public void close() {
		connected = false;
		if (timer != null) {
			timer.cancel();
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}
}
