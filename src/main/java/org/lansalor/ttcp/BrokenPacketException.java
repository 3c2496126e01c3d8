/*
 * Checked exception for datagrams that cannot be used as received: a truncated header or body, an
 * unknown control code, or a close packet where request data is expected.
 */
package org.lansalor.ttcp;

public class BrokenPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public BrokenPacketException() {
        super();
    }

    public BrokenPacketException(String message) {
        super(message);
    }

    public BrokenPacketException(Throwable cause) {
        super(cause);
    }

    public BrokenPacketException(String message, Throwable cause) {
        super(message, cause);
    }

}
