/*
 * Parses hand-built datagrams with ReceivePacket, checking the header fields it reads, where the
 * body is cut, and the inputs it rejects.
 */
package org.lansalor.ttcp;

import static org.junit.jupiter.api.Assertions.*;
import static org.lansalor.ttcp.ServerTest.bytes;

import java.net.DatagramPacket;

import org.junit.jupiter.api.Test;

public class ReceivePacketTest {
    private static ReceivePacket parse(int... values) throws BrokenPacketException {
        byte[] data = bytes(values);
        return new ReceivePacket(new DatagramPacket(data, data.length));
    }

    @Test
    void readsUnsignedHeaderAndBodyOfDeclaredLength() throws Exception {
        // 200 is stored as the byte -56, so the getter must read it unsigned, and the body takes
        // the declared 2 bytes, dropping the trailing 'c'.
        ReceivePacket packet = parse(1, 200, 2, 'a', 'b', 'c');
        assertEquals(ReceivePacket.MIDDLE_PACKET, packet.getControlCode());
        assertEquals(200, packet.getSequenceNumber());
        assertArrayEquals("ab".getBytes(), packet.getBody());
        assertEquals(ReceivePacket.CLOSE_PACKET, parse(3).getControlCode());
    }

    @Test
    void rejectsEmptyUnknownCodeMissingFieldAndShortBody() {
        // In order: no bytes, unknown code 4, no sequence number, no length, and a length of 3
        // with only two body bytes.
        int[][] broken = {{}, {4}, {0}, {0, 1}, {2, 0, 3, 'a', 'b'}};
        for (int[] values : broken) {
            assertThrows(BrokenPacketException.class, () -> parse(values));
        }
    }
}
