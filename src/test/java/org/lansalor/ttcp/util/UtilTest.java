/*
 * Checks EventQueue's timed wait and two ByteArrayUtils helpers.
 */
package org.lansalor.ttcp.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class UtilTest {
    @Test
    void timedWaitGivesNullOnTimeoutAndPostedEventOtherwise() throws Exception {
        final EventQueue<String> queue = new EventQueue<String>();
        // Nothing has been posted, so the 100 ms wait gives null.
        assertNull(queue.waitEvent(100));
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Posted from another thread 100 ms later, well inside the 5-second wait below.
                queue.postEvent("event");
            }
        }.start();
        assertEquals("event", queue.waitEvent(5000));
    }

    @Test
    void subCopiesRangeAndHexDumpEndsEveryByteWithSpace() {
        byte[] source = {0x0a, (byte) 0xff, 0x10};
        // The first two bytes are kept; each prints as two lowercase hex digits and a space, with
        // 0xff shown as ff and not sign-extended.
        assertEquals("0a ff ", ByteArrayUtils.toHexString(ByteArrayUtils.sub(source, 0, 2)));
    }
}
