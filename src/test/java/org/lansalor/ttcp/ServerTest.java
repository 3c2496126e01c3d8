/*
 * Before each test, starts a fresh PortManager from the example's bean factory on a free port and
 * talks to it from loopback DatagramSockets. The tests check which session a datagram reaches, how
 * requests are assembled and replies retried and closed, and the one-line summaries that sessions
 * log. A handler on the "udpSession" logger feeds those summaries into a queue, and summary()
 * waits for the next one. The static helpers are also used by the package's other tests.
 */
package org.lansalor.ttcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.lansalor.ttcp.example.Echo;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * The server side as the example wires it: echo.xml beans, real datagrams on 127.0.0.1.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ServerTest {
    private static final Logger udpSession = Logger.getLogger("udpSession");
    private static final BlockingQueue<String> summaries = new LinkedBlockingQueue<String>();
    static {
        // Added once, when the class loads, so every message of the "udpSession" logger lands in
        // the summaries queue.
        udpSession.addHandler(new Handler() {
            public void publish(LogRecord record) { summaries.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
    }
    /**
     * Port of the current test's PortManager; send() always targets it.
     */
    private int port;
    private PortManager portManager;

    @BeforeEach
    void startPortManager() throws Exception {
        port = freePort();
        portManager = Echo.beanFactory(port).getBean(PortManager.class);
        start(portManager);
        // Cleared after the manager starts, so a test sees only its own summaries and none left by
        // earlier tests.
        summaries.clear();
    }

    @Test
    void exampleEchoesRequestAndLogsSummaryWithClientAddress() throws Exception {
        int echoPort = freePort();
        // Echo.main loops forever on accept, so it runs on start()'s daemon thread.
        start(() -> {
            try {
                Echo.main(new String[] {"server", "" + echoPort});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        byte[] request = new byte[130];
        Arrays.fill(request, (byte) 'x');
        ClientSession client = new ClientSession(new InetSocketAddress("127.0.0.1", echoPort));
        client.send(request);
        assertArrayEquals(request, client.receive());
        // A 130-byte request takes three packets, and the summary ends with the client address the
        // example stores as additional info.
        assertTrue(summary().startsWith("3,3,1,1,1,/127.0.0.1:"));
    }

    @Test
    void datagramGoesToSessionOfItsSenderElseToAccept() throws Exception {
        DatagramSocket a = peer(), b = peer();
        // a's first packet opens a session and b's lone last packet opens a second one; a's packet
        // with sequence 1 then joins a's session, giving "abc".
        send(a, 0, 0, 2, 'a', 'b');
        Session sessionA = portManager.accept();
        assertEquals(a.getLocalSocketAddress(), sessionA.getRemote());
        send(b, 2, 0, 1, 'z');
        assertEquals(b.getLocalSocketAddress(), portManager.accept().getRemote());
        send(a, 2, 1, 1, 'c');
        assertArrayEquals("abc".getBytes(), sessionA.receive());
    }

    @Test
    void acceptSkipsBrokenFirstDatagrams() throws Exception {
        DatagramSocket a = peer(), b = peer();
        // A close with no session, unknown code 9 and a datagram with no length field are all
        // passed over, so accept returns b's session.
        send(a, 3);
        send(a, 9, 0, 0);
        send(a, 0, 1);
        send(b, 2, 0, 2, 'h', 'i');
        Session session = portManager.accept();
        assertEquals(b.getLocalSocketAddress(), session.getRemote());
        assertArrayEquals("hi".getBytes(), session.receive());
    }

    @Test
    void receiveSendsHeldListThenAssemblesBySequence() throws Exception {
        DatagramSocket a = peer();
        send(a, 1, 1, 2, 'c', 'd');
        Session session = portManager.accept();
        send(a, 2, 2, 2, 'e', 'f');
        // Packets 1 and 2 arrive before packet 0. receive answers with the held list (two numbers,
        // 1 and 2, and reply length 0), then joins the bodies by sequence number once 0 arrives.
        FutureTask<byte[]> request = async(session::receive);
        assertArrayEquals(bytes(2, 1, 2, 0), receive(a));
        send(a, 0, 0, 2, 'a', 'b');
        assertArrayEquals("abcdef".getBytes(), request.get());
    }

    @Test
    void receiveWithNoEndGivesRetryOver() throws Exception {
        DatagramSocket a = peer();
        send(a, 0, 0, 1, 'a');
        Session session = portManager.accept();
        // With a first packet but no last one, receive gives up after its retries.
        assertEquals("retry over", assertThrows(IOException.class, session::receive).getMessage());
    }

    @Test
    void sendRepliesWithHeldListAndCloseConfirms() throws Exception {
        DatagramSocket a = peer();
        send(a, 2, 0, 2, 'h', 'i');
        Session session = portManager.accept();
        session.receive();
        session.getSessionHistory().setAdditionalInfo("peer");
        // The reply length is a single byte, so 256 bytes are refused.
        IOException e = assertThrows(IOException.class, () -> session.send(new byte[256]));
        assertEquals("reply over 255 bytes: 256", e.getMessage());
        // send waits for the client's close, so it runs on another thread while this thread plays
        // the client.
        FutureTask<Object> reply = async(() -> { session.send("ok".getBytes()); return null; });
        // One held number, 0, then reply length 2 and "ok".
        assertArrayEquals(bytes(1, 0, 2, 'o', 'k'), receive(a));
        send(a, 3);
        reply.get();
        assertEquals("1,1,1,1,1,peer", summary());
    }

    @Test
    void sendResendsAndWithNoCloseGivesRetryOver() throws Exception {
        DatagramSocket a = peer();
        send(a, 2, 0, 1, 'q');
        Session session = portManager.accept();
        session.receive();
        // No close ever comes, so send resends the same datagram and then fails; both copies wait
        // in the peer's socket buffer and are read afterwards.
        IOException e = assertThrows(IOException.class, () -> session.send("r".getBytes()));
        assertEquals("retry over (no close packet)", e.getMessage());
        assertArrayEquals(bytes(1, 0, 1, 'r'), receive(a));
        assertArrayEquals(bytes(1, 0, 1, 'r'), receive(a));
    }

    @Test
    void repliesLeaveNoSocketOpen() throws Exception {
        DatagramSocket a = peer();
        long open = 0;
        for (int i = 0; i < 6; i++) {
            // counted after one round has loaded its classes, and once other tests' unclosed
            // sockets are collected
            if (i == 1) {
                System.gc();
                Thread.sleep(300);
                // The baseline is taken before the second round, and the five rounds that follow
                // must not raise the count.
                open = openFiles();
            }
            send(a, 2, 0, 1, 'q');
            Session session = portManager.accept();
            session.receive();
            FutureTask<Object> reply = async(() -> { session.send("r".getBytes()); return null; });
            receive(a);
            send(a, 3);
            reply.get();
        }
        assertTrue(openFiles() <= open);
    }

    @Test
    void closeAfterFailureUnregistersAndRecordsUnconfirmedEnding() throws Exception {
        DatagramSocket a = peer();
        send(a, 0, 0, 1, 'a');
        Session session = portManager.accept();
        send(a, 3);
        // A close packet while the request is still incomplete makes receive fail.
        assertThrows(BrokenPacketException.class, session::receive);
        session.close();
        // -1 marks a session that never got its end packet; null because no additional info was
        // set.
        assertEquals("0,-1,0,0,0,null", summary());
        send(a, 2, 0, 1, 'b');
        // A new session shows that close removed the sender's registration from the manager.
        assertNotSame(session, portManager.accept());
    }

    // SessionHistory's arithmetic
    @Test
    void summaryCountsOutstandingPacketsEachRound() throws Exception {
        SessionHistory history = new SessionHistory();
        history.setRequestPacketCount(5);
        history.addReceiveAndSendLog(3);
        history.addReceiveAndSendLog(5);
        history.close(true);
        assertEquals("5,7,2,2,1,null", summary());
    }

    @Test
    void summaryWithNoEndPacketHasMinusOneAndFails() throws Exception {
        SessionHistory history = new SessionHistory();
        history.addReceiveAndSendLog(2);
        history.close(false);
        // The second close logs nothing more, as the empty poll below shows.
        history.close(true);
        assertEquals("2,-1,0,1,0,null", summary());
        assertNull(summaries.poll());
    }

    private static long openFiles() {
        // The cast works only where the JVM supplies the Unix bean; anywhere else it throws.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is closed on return so
        // PortManager can bind that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // PortManager has no signal that it is bound, so give its thread a moment.
    static void start(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(300);
    }

    static <T> FutureTask<T> async(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        new Thread(task).start();
        return task;
    }

    static DatagramSocket peer() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 5-second timeout makes a missing datagram throw instead of hanging.
        socket.setSoTimeout(5000);
        return socket;
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low eight bits, so 200 becomes -56 and chars such as 'a' can be written as
            // they are.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static byte[] receive(DatagramSocket socket) throws IOException {
        // 512 bytes is larger than any packet here, and the copy trims to the length that arrived.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private void send(DatagramSocket from, int... values) throws IOException {
        byte[] data = bytes(values);
        from.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    private static String summary() throws InterruptedException {
        // Gives null after 5 seconds with no summary.
        return summaries.poll(5, TimeUnit.SECONDS);
    }
}
