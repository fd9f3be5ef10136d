/*
 * Tests SocketClientHelper against a ServerSocket on the loopback address, taking a fresh free
 * port for each test. The shadowed onCallback turns every callback into one "id event msgBack"
 * string in the events queue, which the tests poll in order. A test must call createSocket, then
 * connect, then wait for onConnected before it accepts the peer. On the wire, each message ends
 * with a zero byte in both directions: the server writes terminated text, and readMessage reads
 * what the client sends up to the terminator.
 */
package cn.belrelin.lib.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ss911.android.AppHarness;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The socket jobs against a server on the loopback address, with the native side seen through a
 * shadow of SocketClientHelper.onCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketClientHelperTest.ShadowNativeCallback.class)
public class SocketClientHelperTest {
    /**
     * Static because Robolectric calls the shadow's static onCallback with no test instance; setUp
     * clears it so that events cannot leak from one test into the next.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Implements(SocketClientHelper.class)
    public static class ShadowNativeCallback {
        @Implementation
        protected static void onCallback(int id, String event, String msgBack) {
            events.add(id + " " + event + " " + msgBack);
        }
    }

    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        events.clear();
        AppHarness.start();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough because each test
        // accepts its peers one at a time.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static String nextEvent() throws InterruptedException {
        // poll gives null after 15 s, so a missing callback fails the assertEquals that follows
        // instead of hanging the run.
        return events.poll(15, TimeUnit.SECONDS);
    }

    private int connect() throws Exception {
        int index = SocketClientHelper.createSocket();
        SocketClientHelper.connect(index, "127.0.0.1", server.getLocalPort());
        // onConnected carries an empty msgBack, so the expected string ends in a space, for
        // example "0 onConnected ".
        assertEquals(index + " onConnected ", nextEvent());
        return index;
    }

    private static String readMessage(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        // Reading stops at the zero terminator; -1 before that means the link closed mid-message
        // and fails the test.
        for (int b = in.read(); b != 0; b = in.read()) {
            assertTrue("link closed", b != -1);
            text.append((char) b);
        }
        return text.toString();
    }

    @Test
    public void messagesBothWaysThenTheServerCloses() throws Exception {
        int index = connect();
        Socket peer = server.accept();
        OutputStream out = peer.getOutputStream();
        // Two zero bytes end two messages, so "hello\0\0" gives "hello" and then an empty message.
        out.write("hello\0\0".getBytes(StandardCharsets.UTF_8));
        assertEquals(index + " onReceiveMSG hello", nextEvent());
        assertEquals(index + " onReceiveMSG ", nextEvent());

        SocketClientHelper.send(index, "ping");
        assertEquals("ping", readMessage(peer.getInputStream()));

        // "stale" has no terminator, so it is never delivered; the reconnect below must report
        // "fresh", not "stalefresh".
        out.write("stale".getBytes(StandardCharsets.UTF_8));
        peer.close();
        assertEquals(index + " onDisconnected ", nextEvent());

        SocketClientHelper.connect(index, "127.0.0.1", server.getLocalPort());
        assertEquals(index + " onConnected ", nextEvent());
        server.accept().getOutputStream().write("fresh\0".getBytes(StandardCharsets.UTF_8));
        assertEquals(index + " onReceiveMSG fresh", nextEvent());
    }

    @Test
    public void disConnectAndRemoveSocketCloseTheLink() throws Exception {
        int index = connect();
        Socket peer = server.accept();
        SocketClientHelper.disConnect(index);
        assertEquals(index + " onDisconnected ", nextEvent());
        // -1 shows that the peer saw the client close its side.
        assertEquals(-1, peer.getInputStream().read());

        SocketClientHelper.connect(index, "127.0.0.1", server.getLocalPort());
        assertEquals(index + " onConnected ", nextEvent());
        peer = server.accept();
        SocketClientHelper.removeSocket(index);
        assertEquals(index + " onDisconnected ", nextEvent());
        assertEquals(-1, peer.getInputStream().read());

        // Once the socket is removed, send, disConnect and connect on its index must raise no
        // callback within 500 ms.
        SocketClientHelper.send(index, "lost");
        SocketClientHelper.disConnect(index);
        SocketClientHelper.connect(index, "127.0.0.1", server.getLocalPort());
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void removeSocketEndsItsThreads() throws Exception {
        // Snapshots the live threads so that only threads started after this point count; "pool-"
        // is the default name prefix of Executors threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        int index = connect();
        server.accept();
        SocketClientHelper.removeSocket(index);
        assertEquals(index + " onDisconnected ", nextEvent());
        AppHarness.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    @Test
    public void connectingWhereNothingListensReportsTheError() throws Exception {
        int port = server.getLocalPort();
        server.close();
        int index = SocketClientHelper.createSocket();
        SocketClientHelper.connect(index, "127.0.0.1", port);
        // The msgBack carries the connect failure's message text.
        assertEquals(index + " onDisconnected Connection refused", nextEvent());
    }

    @Test
    public void heartbeatSendsAnEmptyMessageOnAnIdleLink() throws Exception {
        connect();
        Socket peer = server.accept();
        // Without a heartbeat the read would block, so a 15 s timeout makes it fail instead; the
        // heartbeat is expected as a lone zero byte, that is, an empty message.
        peer.setSoTimeout(15000);
        assertEquals("", readMessage(peer.getInputStream()));
    }
}
