/*
 * Server side of one client exchange. setPacket stores each request packet at the index of its
 * sequence, leaving null gaps, until the END packet is held and no gap remains. Every wait goes
 * through PortManager.receive to waitForEvent, which takes one datagram or a 3-second timeout from
 * eventQueue and hands it to the current state. While receiving, a timeout sends an
 * acknowledgement listing the held sequences; after send, a timeout resends the reply and a close
 * packet ends the session. Callers use receive, then send, then close, and counts go to
 * SessionHistory.
 */
package org.lansalor.ttcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lansalor.ttcp.util.ByteArrayUtils;
import org.lansalor.ttcp.util.EventQueue;

public class Session {
    private static final Log log = LogFactory.getLog(Session.class);
    /**
     * Index is the sequence number; null marks a packet not yet received.
     */
    private final List<ReceivePacket> packets = new ArrayList<ReceivePacket>();
    /**
     * Needed because the list length alone cannot show whether later packets are still coming.
     */
    private boolean isReceivedEndPacket = false;
    private SocketAddress remote;
    private static final int RESEND_TIMEOUT = 3000;
    /**
     * Timeouts in a row allowed before giving up.
     */
    private static final int RETRY_MAX = 4;
    private PortManager portManager;
    private final EventQueue<DatagramPacket> eventQueue = new EventQueue<DatagramPacket>();
    /**
     * Starts receiving; send swaps in SendState, so later timeouts and datagrams mean the reply
     * phase.
     */
    private State state = new ReceiveState();
    private SessionHistory sessionHistory;
    
    protected Session() throws BrokenPacketException {
    }

    public void setPortManager(PortManager portManager) {
        this.portManager = portManager;
    }

    public void setSessionHistory(SessionHistory sessionHistory) {
        this.sessionHistory = sessionHistory;
    }

    public SessionHistory getSessionHistory() {
        return sessionHistory;
    }

    /**
     * Packet with sequence 3 into an empty list gives [null, null, null, p3]; a duplicate
     * overwrites its own slot. END with sequence 4 records 5 request packets.
     */
    protected void setPacket(DatagramPacket datagramPacket) throws BrokenPacketException {
        ReceivePacket packet = new ReceivePacket(datagramPacket);
        remote = datagramPacket.getSocketAddress();
        
        log.debug("control code : " + packet.getControlCode());
        if (packet.getControlCode() == ReceivePacket.CLOSE_PACKET) {
            throw new BrokenPacketException("Unexpected close packet " + packet);
        }
        if (packet.getControlCode() == ReceivePacket.END_PACKET) {
            isReceivedEndPacket = true;
            sessionHistory.setRequestPacketCount(packet.getSequenceNumber() + 1);
        }
        
        while(packets.size() <= packet.getSequenceNumber()) {
            packets.add(null);
        }
        packets.set(packet.getSequenceNumber(), packet);
    }

    /**
     * The count resets on every arrival, so only four silent waits in a row (about 12 s) throw.
     * Completion is tested before each wait, so a one-packet request returns at once.
     */
    public byte[] receive() throws IOException, BrokenPacketException {
        int i = 0;
        while(i < RETRY_MAX) {
            if (isCompleted()) {
                log.debug("assemblePackets.");
                return assemblePackets();
            }
            if(portManager.receive(this)) {
                i = 0;
            } else {
                i++;
            }
        }
        throw new IOException("retry over");
    }

    /**
     * Both states treat a null datagram as a timeout.
     */
    protected boolean waitForEvent() throws BrokenPacketException, IOException {
        DatagramPacket packet = eventQueue.waitEvent(RESEND_TIMEOUT);
        state.doPacket(packet);
        if(packet != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty body tells the client which sequences are held, so it resends only the rest.
     */
    private void responseUncompleted() throws IOException {
        sendReal(new byte[0]);
    }
    
    /**
     * Any arriving datagram ends the wait, whether close or not; only four timeouts in a row
     * throw.
     */
    public void send(byte[] body) throws IOException, BrokenPacketException {
        // The reply's body length goes out as one byte.
        if (body.length > 255) {
            throw new IOException("reply over 255 bytes: " + body.length);
        }
        state = new SendState(body);
        sendReal(body);
        for(int i = 0; i < RETRY_MAX; i++) {
            if(portManager.receive(this)) {
                return;
            }
        }
        throw new IOException("retry over (no close packet)");
    }

    /**
     * With sequences 0, 1 and 2 held and body "OK", the datagram is 03 00 01 02 02 4F 4B.
     */
    private void sendReal(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // placeholder byte, overwritten with the packet count below
        out.write(ReceivePacket.START_PACKET);
        int packetCount = 0;
        for(ReceivePacket packet : packets) {
            if (packet != null) {
                out.write(packet.getSequenceNumber());
                packetCount++;
            }
        }
        // Body length goes out as one byte; send() keeps it below 256.
        out.write(body.length);
        out.write(body);
        
        byte[] buf = out.toByteArray();
        buf[0] = (byte) packetCount;
        log.debug("sendReal packetCount:" + packetCount + " remote:" + remote);
        log.debug(ByteArrayUtils.toHexString(buf));
        // Logged once for each acknowledgement or reply sent, with the number of held packets.
        sessionHistory.addReceiveAndSendLog(getRealPacketSize());
        // A new socket per datagram; the client socket is not connected, so it takes the reply
        // from this port.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(buf, buf.length, remote));
        }
    }

    private int getRealPacketSize() {
        int result = 0;
        for(ReceivePacket packet : packets) {
            if (packet != null) {
                result++;
            }
        }
        return result;
    }
    
    /**
     * Called only after isCompleted, so no slot is null; bodies join in sequence order.
     */
    private byte[] assemblePackets() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for(ReceivePacket packet : packets) {
            try {
                os.write(packet.getBody());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return os.toByteArray();
    }

    /**
     * With END at sequence 2 and sequence 1 missing, the list [p0, null, p2] is not complete.
     */
    private boolean isCompleted() {
        if (!isReceivedEndPacket) {
            return false;
        }
        for(ReceivePacket packet : packets) {
            if (packet == null) {
                return false;
            }
        }
        return true;
    }

    public SocketAddress getRemote() {
        return remote;
    }

    public EventQueue<DatagramPacket> getEventQueue() {
        return eventQueue;
    }

    /**
     * Records an unsuccessful close; SessionHistory ignores any later close call.
     */
    public void close() {
        sessionHistory.close(false);
        portManager.close(this);
    }
    private void receiveClose() {
        sessionHistory.close(true);
        portManager.close(this);
    }

    private interface State {
        void doPacket(DatagramPacket packet) throws IOException, BrokenPacketException;
    }

    private class ReceiveState implements State {
        @Override
        public void doPacket(DatagramPacket datagramPacket) throws IOException, BrokenPacketException {
            // The empty branch is reached only if no packet was stored, since accept always gives
            // one.
            if(datagramPacket == null) {
                if (packets.size() >= 1) {
                    log.debug("responseUncompleted.");
                    responseUncompleted();
                } else { 
                    log.warn("no packet.");
                }
            } else {
                setPacket(datagramPacket);
            }
        }
    }

    /**
     * Holds the reply so every timeout resends the same bytes, with the current acknowledgement
     * list.
     */
    private class SendState implements State {
        private byte[] body;

        public SendState(byte[] body) throws IOException {
            this.body = body;
        }
        
        @Override
        public void doPacket(DatagramPacket datagramPacket) throws IOException, BrokenPacketException {
            if(datagramPacket == null) {
                log.debug("timeout! resend response");
                sendReal(body);
            } else {
                ReceivePacket receivePacket = new ReceivePacket(datagramPacket);
                if(receivePacket.getControlCode() == ReceivePacket.CLOSE_PACKET) {
                    log.debug("close packet received");
                    receiveClose();
                } else {
                    // Request packets that arrive late are dropped here.
                    log.warn("Discard packet. unexpected control code" + receivePacket);
                }
            }
        }
    }
}
