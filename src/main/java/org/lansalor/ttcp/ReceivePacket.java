/*
 * Parses one datagram into its fields: a control code byte; for every code but close, a sequence
 * byte, a body length byte and the body. Malformed input raises BrokenPacketException, and bytes
 * after the declared body are ignored. The sender address and datagram length are kept only for
 * toString.
 */
package org.lansalor.ttcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.SocketAddress;

public class ReceivePacket {
    /**
     * Values of the first byte of every datagram.
     */
    public static final int START_PACKET = 0;
    public static final int MIDDLE_PACKET = 1;
    public static final int END_PACKET = 2;
    public static final int CLOSE_PACKET = 3;
    private int size; 
    private int controlCode;
    private int sequenceNumber;
    private SocketAddress remote;
    private byte[] body;

    public ReceivePacket(DatagramPacket packet) throws BrokenPacketException {
        remote = packet.getSocketAddress();
        size = packet.getLength();
        InputStream in = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
        
        try {
            controlCode = in.read();
            if (controlCode == -1) {
                throw new BrokenPacketException();
            }
            if (controlCode != START_PACKET && controlCode != MIDDLE_PACKET
                    && controlCode != END_PACKET && controlCode != CLOSE_PACKET) {
                // At this point toString shows sequence 0, since it has not been read yet.
                throw new BrokenPacketException("Inalid control code: " + controlCode + " " + this);
            }
            if (controlCode == CLOSE_PACKET) {
                // A close packet has no more fields: the sequence stays 0 and the body null.
                return;
            }
            
            sequenceNumber = in.read();
            if (sequenceNumber == -1) {
                throw new BrokenPacketException("Unexpected EOF. expect sequenceNumber " + this);
            }
            int bodySize = in.read();
            if (bodySize == -1) {
                throw new BrokenPacketException("Unexpected EOF. expect bodySize " + this);
            }
            body = new byte[bodySize];
            // With 02 01 03 41 42, the declared length 3 meets only 2 bytes, so read returns 2 and
            // the packet is rejected.
            if (bodySize != 0 && in.read(body) != bodySize) {
                throw new BrokenPacketException("Wrong body size: " + bodySize + " " + this);
            }
        } catch (IOException e) {
            // IOException is wrapped as unchecked; it is not part of this method's contract.
            throw new IllegalStateException(e);
        }
    }
    
    public int getControlCode() {
        return controlCode;
    }
    public int getSequenceNumber() {
        return sequenceNumber;
    }
    /**
     * Null for a close packet.
     */
    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "size:" + size + " " + controlCode + " " + sequenceNumber + " (" + remote + ")";
    }
}
