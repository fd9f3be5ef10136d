/*
 * Maps integer handles to SocketClient instances so native game code can drive sockets by number.
 * Each socket's connect, disconnect and message events are forwarded to the native onCallback on
 * the GL thread. createSocket must be called first to get a handle. Handles count up from 0 and
 * are never reused, and calls with an unknown handle do nothing.
 */
package cn.belrelin.lib.socket;

import android.os.AsyncTask;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SocketClientHelper {
	private static SparseArray<SocketClient> mSocketArray = new SparseArray<SocketClient>();
	private static int mObjectTag = 0;

	public static void __onCallback(final int index, final String event,
			final String msgBack) {
		// Delegate events arrive on socket worker threads, so they are posted to the GL thread
		// before reaching native code.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onCallback(index, event, msgBack);
			}
		});
	}

	public static int createSocket() {
		final int index = mObjectTag;

		SocketClient socket = new SocketClient(new ISocketDelegate() {
			public void onConnected() {
				__onCallback(index, "onConnected", "");
			}

			public void onDisconnected(String msg) {
				__onCallback(index, "onDisconnected", msg);
			}

			public void onReceiveMSG(String msg) {
				__onCallback(index, "onReceiveMSG", msg);
			}
		});

		mSocketArray.put(index, socket);
		mObjectTag++;
		return index;
	}

	public static void removeSocket(final int index) {
		SocketClient socket = mSocketArray.get(index);
		if (socket != null) {
			socket.disconnect();
			socket.shutdown();
			mSocketArray.remove(index);
		}
	}

	public static void connect(final int index, final String host,
			final int port) {
		// Opening a socket blocks, so it runs in an AsyncTask off the main thread. The boolean
		// result is ignored here because success and failure already arrive as onConnected or
		// onDisconnected.
		new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... id) {
				int index = id[0];
				SocketClient socket = mSocketArray.get(index);
				if (socket != null) {
					return socket.connect(host, port);
				}
				return false;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}

		}.execute(index);
	}

	public static void send(final int index, String msg) {
		SocketClient socket = mSocketArray.get(index);
		if (socket != null) {
			socket.send(msg);
		}
	}

	public static void disConnect(final int index) {
		SocketClient socket = mSocketArray.get(index);
		if (socket != null) {
			socket.disconnect();
		}
	}

	private static native void onCallback(int id, String event, String msgBack);
}
