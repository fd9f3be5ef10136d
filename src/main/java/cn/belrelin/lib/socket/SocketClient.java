/*
 * Keeps one TCP connection whose messages are text strings, each ended by a zero byte. connect
 * opens the socket, starts a reader task and a heartbeat task on a shared two-thread scheduler,
 * and reports events through the delegate; send writes a string plus its terminator. The reader
 * and send update lastReceiveTime and lastSendTime, and the heartbeat compares them to drop a
 * silent link or keep an idle one alive. A null delegate is replaced by this object's own empty
 * callbacks, so delegate calls never need a null check.
 */
package cn.belrelin.lib.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SocketClient implements ISocketDelegate {
	private Socket socket;
	private boolean connected;
	private String ip;
	private int port;

	private long lastReceiveTime;
	private long lastSendTime;
	private ScheduledFuture<?> futureHeartbeat;

	private OutputStream os;
	private PrintWriter pw;
	private InputStream is;

	private ISocketDelegate delegate;

	public boolean isConnected() {
		return connected;
	}

	private byte[] buffer;
	/**
	 * Largest message the reader holds; bufferOffset wraps to 0 on reaching this size, so the rest
	 * of a longer message overwrites the bytes already read.
	 */
	private final int BufferSize = (1024 * 100);
	private int bufferOffset;

	public SocketClient(ISocketDelegate delegate) {
		this.delegate = delegate;
		if (delegate == null) {
			this.delegate = this;
		}

		buffer = new byte[BufferSize];
		bufferOffset = 0;

		connected = false;
	}

	private int luaHandler = 0;

	/**
	 * 设置Lua的onCallbackLua句柄
	 */
	public void setLuaHandler(int luaHandler) {
		this.luaHandler = luaHandler;
	}

	private ScheduledExecutorService threadExecutor = Executors
			.newScheduledThreadPool(2);

	/**
	 * 建立Socket连接
	 */
	public boolean connect(String ip, int port) {
		this.ip = ip;
		this.port = port;

		try {
			// Closes any earlier connection first, which also cancels its heartbeat and fires
			// onDisconnected.
			disconnect();
			bufferOffset = 0;

			socket = new Socket(ip, port);
			connected = true;

			os = socket.getOutputStream();
			pw = new PrintWriter(os);
			is = socket.getInputStream();

			lastSendTime = lastReceiveTime = now();

			startRead();

			futureHeartbeat = threadExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					heartbeat();
				}
			}, 10, 10, TimeUnit.SECONDS);

			delegate.onConnected();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			delegate.onDisconnected(e.getMessage());
			return false;
		}
	}

	/**
	 * 当前时间
	 */
	private long now() {
		return new Date().getTime();
	}

	/**
	 * 建立连接后，启动一个线程读取网络数据
	 */
	private void startRead() {
		final Socket link = socket;
		threadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads one byte at a time into buffer at bufferOffset, and a zero byte ends a
					// message: "ab\0" is delivered as "ab", and a lone zero as an empty string.
					// read returns -1 at end of stream, which leaves the loop and disconnects.
					while (is.read(buffer, bufferOffset, 1) == 1) {
						if (buffer[bufferOffset] == 0) {
							if (bufferOffset != 0) {
								delegate.onReceiveMSG(new String(buffer, 0,
										bufferOffset));
								bufferOffset = 0;
							} else {
								delegate.onReceiveMSG("");
							}
							lastReceiveTime = now();
						} else {
							bufferOffset += 1;
							if (bufferOffset == BufferSize) {
								bufferOffset = 0;
							}
						}
					}
					disconnect();
				} catch (SocketException se) {
					// A reset by the peer ends the link; a close by connect or disconnect has
					// already moved on.
					if (link == socket) {
						disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void disconnect() {
		if (connected) {
			connected = false;
			futureHeartbeat.cancel(true);

			try {
				pw.close();
				os.close();
				is.close();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			delegate.onDisconnected("");
		}
	}

	/**
	 * Ends the reader and heartbeat threads for good, once the client is removed.
	 */
	public void shutdown() {
		threadExecutor.shutdownNow();
	}

	public void send(String msg) {
		pw.print(msg + "\0");
		pw.flush();
		lastSendTime = now();
	}

	// 心跳包 每10秒钟
	private void heartbeat() {
		long now = now();
		long deltaReceiveTime = now - lastReceiveTime;
		long deltaSendTime = now - lastSendTime;
		// Runs every 10 seconds. If the last receive was 30 s ago and the last send 5 s ago, the
		// peer has stopped answering and the link is dropped. If the last send was 12 s ago and
		// receives are recent, an empty message goes out as a keep-alive.
		if (deltaReceiveTime > 25 * 1000 && deltaSendTime < 21 * 1000) {
			disconnect();
		} else if (connected && deltaSendTime > 9 * 1000) {
			send("");
		}
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(String msg) {
	}

	@Override
	public void onReceiveMSG(String msg) {
	}
}
