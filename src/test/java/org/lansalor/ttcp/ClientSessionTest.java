/*
 * Drives ClientSession against a plain DatagramSocket that plays the server's part by reading and
 * writing datagrams itself. A request goes out as packets with a three-byte header (control code,
 * sequence number, body length) and at most 60 body bytes. The hand-written answers follow the
 * layout the server uses in ServerTest: a count of held sequence numbers, the numbers themselves,
 * then a reply length and the reply.
 */
package org.lansalor.ttcp;

import static org.junit.jupiter.api.Assertions.*;
import static org.lansalor.ttcp.ServerTest.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * ClientSession against a peer socket that plays the server's part by hand.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ClientSessionTest {
    @Test
    void sendsPacketsOf60ResendsExactlyWhatHeldListLacksAndClosesOnReply() throws Exception {
        DatagramSocket server = peer();
        ClientSession client = new ClientSession(server.getLocalSocketAddress());
        // 130 bytes split into 60, 60 and 10, so the three packets carry codes 0, 1 and 2 and
        // sequence numbers 0 to 2.
        byte[] request = new byte[130];
        for (int i = 0; i < request.length; i++) {
            request[i] = (byte) i;
        }
        client.send(request);

        DatagramPacket first = new DatagramPacket(new byte[512], 512);
        // Read into an explicit packet so the client's address is known for the answers sent
        // below.
        server.receive(first);
        SocketAddress clientAddress = first.getSocketAddress();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        byte[][] packets = {Arrays.copyOf(first.getData(), first.getLength()), receive(server), receive(server)};
        int[][] headers = {{0, 0, 60}, {1, 1, 60}, {2, 2, 10}};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(bytes(headers[i]), Arrays.copyOf(packets[i], 3));
            bodies.write(packets[i], 3, packets[i].length - 3);
        }
        assertArrayEquals(request, bodies.toByteArray());

        FutureTask<byte[]> reply = async(client::receive);
        // Two held numbers, 0 and 2, then reply length 0, so packet 1 is the only one the client
        // may resend.
        byte[] held = bytes(2, 0, 2, 0);
        server.send(new DatagramPacket(held, held.length, clientAddress));
        assertArrayEquals(packets[1], receive(server));
        // All three numbers are held, followed by reply length 2 and "ok"; this ends the request,
        // and the client answers with a bare close packet.
        byte[] complete = bytes(3, 0, 1, 2, 2, 'o', 'k');
        server.send(new DatagramPacket(complete, complete.length, clientAddress));
        assertArrayEquals("ok".getBytes(), reply.get());
        assertArrayEquals(bytes(3), receive(server));
    }

    @Test
    void retryThreadInterruptedInItsPauseEnds() throws Exception {
        DatagramSocket server = peer();
        // The resend comes after about 10 seconds, which is past the 5-second timeout that peer()
        // sets.
        server.setSoTimeout(15000);
        ClientSession client = new ClientSession(server.getLocalSocketAddress());
        client.send(new byte[130]);
        receive(server);
        receive(server);
        DatagramPacket last = new DatagramPacket(new byte[512], 512);
        server.receive(last);
        FutureTask<byte[]> reply = async(client::receive);
        // packet 0 again after 10 s: the retry thread now pauses before packet 1
        receive(server);
        byte[] complete = bytes(3, 0, 1, 2, 0);
        server.send(new DatagramPacket(complete, complete.length, last.getSocketAddress()));
        reply.get();
        // This check runs right after receive returns, so receive must not return before the retry
        // thread has ended.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("$SendRetryThread")));
        client.close();
    }

    @Test
    void requestOver255PacketsIsRefused() throws Exception {
        ClientSession client = new ClientSession(peer().getLocalSocketAddress());
        // 255 * 60 + 1 = 15301 bytes would need 256 packets, one more than a one-byte sequence
        // number can number.
        assertThrows(IllegalArgumentException.class, () -> client.send(new byte[255 * 60 + 1]));
    }
}
