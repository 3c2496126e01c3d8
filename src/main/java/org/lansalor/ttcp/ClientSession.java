/*
 * Sends one request to a remote UDP peer and waits for its reply. send cuts the request into
 * 60-byte chunks, frames each with a control code, a sequence and a length, sends them, and keeps
 * every framed packet in packetList by sequence. receive reads acknowledgements listing the
 * sequences the peer holds, drops those from packetList and resends the rest, until none remain
 * and the reply body can be read; it then sends a one-byte close packet. While receive blocks, a
 * helper thread resends the whole request every 10 s. Call send, then receive, then close.
 */
package org.lansalor.ttcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lansalor.ttcp.util.ByteArrayUtils;

public class ClientSession {
    private static final Log log = LogFactory.getLog(ClientSession.class);
    /**
     * Request bytes per datagram: a 125-byte request goes out as 60, 60 and 5 bytes with sequences
     * 0, 1 and 2.
     */
    private static final int PACKET_BODY_SIZE = 60;
    /**
     * A largest reply (count byte, 255 sequence bytes, length byte, 255 body bytes) is exactly 512
     * bytes, so it fits.
     */
    private static final int RECEIVE_BUF_SIZE = 512;
    private static final int SEND_INTERVAL_MILLISEC = 200;
    private static final int RECEIVE_WAIT = 10000;

    private final SocketAddress remote;
    private final DatagramSocket socket;
    /**
     * Framed packets not yet acknowledged, keyed by sequence: sendPacket adds them, receive
     * removes them, resend replays them.
     */
    private final Map<Integer, byte[]> packetList = new HashMap<Integer, byte[]>();
    /**
     * Kept so the retry thread can send the same request again from the start.
     */
    private byte[] request; 

    public ClientSession(SocketAddress remote) throws SocketException {
        this.remote = remote;
        this.socket= new DatagramSocket();
    }
    
    /**
     * An empty request sends nothing. A request of 1 to 60 bytes is one END packet with sequence
     * 0.
     */
    public void send(byte[] request) {
        // Sequences and the server's count of held packets are single bytes, so 255 packets at most.
        if (request.length > 255 * PACKET_BODY_SIZE) {
            throw new IllegalArgumentException("request over 255 packets: " + request.length + " bytes");
        }
        this.request = request;
        byte[] buf = new byte[PACKET_BODY_SIZE];
        ByteArrayInputStream in = new ByteArrayInputStream(request);
        int sequence = 0;
        while(in.available() >= 1) {
            try {
                // size is 60 for every chunk but the last, which holds the remainder.
                int size = in.read(buf);
                sendPacket(sequence++, ByteArrayUtils.sub(buf, 0, size), in.available() == 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void sendPacket(int sequence, byte[] packetBody, boolean isEnd)
            throws SocketException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is three bytes (control code, sequence, body length), so a full packet is 63
        // bytes.
        out.write(getControlCode(sequence, isEnd));
        // Sequence and body length are each written as one byte; send() keeps both below 256.
        out.write(sequence);
        out.write(packetBody.length);
        try {
            out.write(packetBody);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        byte[] packet = out.toByteArray();
        // Stored before sending, so a resend replays the exact bytes; sending a sequence again
        // replaces its entry.
        packetList.put(sequence, packet);
        sendPacket(packet);
    }
    private void sendPacket(byte[] packet) throws IOException, SocketException {
        try {
            // Every datagram, resends included, waits 200 ms first. An interrupt cuts the pause
            // short and stays set, so an interrupted retry thread sends the rest at once and ends.
            Thread.sleep(SEND_INTERVAL_MILLISEC);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        socket.send(new DatagramPacket(packet, packet.length, remote));
        log.debug("send packet control code:" +  packet[0] + " local: " + socket.getLocalPort());
    }

    /**
     * END is tested first, so a one-packet request is marked END, never START; the server counts
     * packets from the END sequence.
     */
    private int getControlCode(int sequence, boolean isEnd) {
        int result;
        if (isEnd) {
            result = ReceivePacket.END_PACKET;
        } else if (sequence == 0) {
            result = ReceivePacket.START_PACKET;
        } else {
            result = ReceivePacket.MIDDLE_PACKET;
        }
        return result;
    }

    /**
     * Reply layout: count n, then n sequence bytes, then, once all are acknowledged, a length byte
     * and the body. For 02 00 01 03 41 42 43 with sequences 0 and 1 sent, both are removed, so the
     * three bytes 41 42 43 are returned.
     */
    public byte[] receive() throws IOException, BrokenPacketException {
        for (;;) {
            DatagramPacket receive = new DatagramPacket(new byte[RECEIVE_BUF_SIZE], RECEIVE_BUF_SIZE);
            log.debug("receive start local: " + socket.getLocalPort());
            // While this thread is blocked in receive, a new retry thread resends the whole
            // request every 10 s. Once any datagram arrives it is interrupted and waited for, so
            // the two threads never use packetList at once.
            SendRetryThread sendRetryThread = new SendRetryThread();
            sendRetryThread.start();
            // The socket has no timeout set, so this blocks until a datagram arrives; only the
            // retry thread resends meanwhile.
            socket.receive(receive);
            sendRetryThread.interrupt();
            try {
                sendRetryThread.join();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            log.debug("receive end local: " + socket.getLocalPort());
            ByteArrayInputStream in = new ByteArrayInputStream(receive.getData(), 0, receive.getLength());
    
            int packetCount = in.read();
            if (packetCount == -1) {
                throw new BrokenPacketException();
            }
            for (int i = 0; i < packetCount; i++) {
                int sequence = in.read();
                if (sequence == -1) {
                    throw new BrokenPacketException();
                }
                // Removing a sequence that is not held is a no-op, so repeated acknowledgements
                // are harmless.
                packetList.remove(sequence);
            }
            if (packetList.isEmpty()) {    
                int size = in.read();
                if (size == -1) {
                    throw new BrokenPacketException();
                }
                byte[] result = new byte[size];
                // A zero length skips the read and yields an empty array.
                if (size != 0 && in.read(result) != size) {
                    throw new BrokenPacketException();
                }
                // The close packet ends the peer's wait for confirmation; it is sent once and not
                // repeated.
                sendClose();
                return result;
            } else {
                // Unacknowledged packets go out again in ascending sequence order, then the loop
                // waits once more with a new retry thread.
                resend();
            }
        }
    }

    private void resend() throws SocketException, IOException {
        List<Integer> keyList = new ArrayList<Integer>(packetList.keySet());
        Collections.sort(keyList);
        for (int sequence : keyList) {
            sendPacket(packetList.get(sequence));
        }
    }

    public void close() {
        socket.close();
    }

    /**
     * The close packet is the single control-code byte, with no sequence or length.
     */
    private void sendClose() throws SocketException, IOException {
        byte[] buf = new byte[1];
        buf[0] = ReceivePacket.CLOSE_PACKET;
        socket.send(new DatagramPacket(buf, buf.length, remote));
        log.debug("sendClose local: " + socket.getLocalPort());
    }
    
    /**
     * Each resend calls send, which puts every sequence back into packetList. An interrupt during
     * the resend leaves the flag set, so the next sleep throws at once and the thread ends.
     */
    private class SendRetryThread extends Thread {
        public void run() {
            for (;;) {
                try {
                    Thread.sleep(RECEIVE_WAIT);
                    send(request);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
