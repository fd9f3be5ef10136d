package cn.belrelin.lib.socket;

/**
 * Receives a SocketClient's link events and messages.
 */
public interface ISocketDelegate {
	void onConnected();

	void onDisconnected(String msg);

	void onReceiveMSG(String msg);
}
