/*
 * Collects the counts for one server session and, on close, writes them once as a comma-separated
 * line to the "udpSession" log. Each acknowledgement or reply sent appends the number of request
 * packets held at that moment; close replays that history to compare packets that arrived with
 * packets still outstanding at each reply.
 */
package org.lansalor.ttcp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionHistory {
    private static final Log log = LogFactory.getLog(SessionHistory.class);
    private static final Log udpSessionLog = LogFactory.getLog("udpSession");
    /**
     * Stays 0 until an END packet arrives; Session then sets it to the END sequence plus 1.
     */
    private int requestPacketCount = 0;
    /**
     * Replies after which the held count changed, plus one when a close packet arrives.
     */
    private int receiveCount = 0;
    private int responseCount = 0;
    private final List<Integer> receivePacketCountHistory = new ArrayList<Integer>();
    private boolean closed = false;
    private String additionalInfo;

    public void setRequestPacketCount(int requestPacketCount) {
        this.requestPacketCount = requestPacketCount;
    }

    /**
     * The first entry never counts as a change: counts 2, 2, 4 give receiveCount 1 and
     * responseCount 3.
     */
    public void addReceiveAndSendLog(int receivePacketCount) {
        responseCount += 1;
        int pre;
        if (receivePacketCountHistory.size() == 0) {
            pre = 0;
        } else {
            pre = receivePacketCountHistory.get(receivePacketCountHistory.size() - 1);
            if (pre != receivePacketCount) {
                receiveCount += 1;
            }
        }
        receivePacketCountHistory.add(receivePacketCount);
    }
    
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
    
    public void close(boolean isReceiveClose) {
        // Only the first call logs; both close paths in Session may reach here.
        if (closed) return;
        closed = true;

        if (isReceiveClose) {
            receiveCount += 1;
        } else {
            int pre;
            if (receivePacketCountHistory.size() == 0) {
                pre = 0;
            } else {
                pre = receivePacketCountHistory.get(receivePacketCountHistory.size() - 1);
            }
            // Without a close packet, the last count is repeated so the final unanswered wait adds
            // its outstanding packets once more.
            receivePacketCountHistory.add(pre);
        }
       
        
        int arriveTotal = 0; // 受け取ったパケットトータル   
        int requestTotal = 0;
        int request = requestPacketCount;
        int preReceivePacketCount = 0;
        // With 3 requested and history [1, 3]: requestTotal 3 + 2 = 5 and arriveTotal 1 + 2 = 3,
        // which is always the last count.
        for(int receivePacketCount : receivePacketCountHistory) {
            requestTotal += request;
            arriveTotal += receivePacketCount - preReceivePacketCount;
            request -= receivePacketCount - preReceivePacketCount;
            preReceivePacketCount = receivePacketCount;
        }
        
        if(requestPacketCount == 0) {
            log.debug("summary ... request: " + arriveTotal + "/unknown response: " + receiveCount + "/" + responseCount);
        } else {
            log.debug("summary ... request: " + arriveTotal + "/" + requestTotal +
            " response: " + receiveCount + "/" + responseCount);
        }
        insert(isReceiveClose, arriveTotal, requestTotal);
    }

    /**
     * Field order: arrived, outstanding total (or -1), count changes, replies sent, success flag,
     * extra info.
     */
    private void insert(boolean isReceiveClose, int arriveTotal, int requestTotal) {
        HistoryRecord record = new HistoryRecord();
        record.request = arriveTotal;
        if(requestPacketCount == 0) {
            record.requestTotal = -1; // 予期せず切断された時
        } else {
            record.requestTotal = requestTotal; 
        }
        record.response = receiveCount;
        record.responseTotal = responseCount;
        // Success needs both an END packet and a close packet from the client.
        record.isSucceeded = requestPacketCount != 0 && isReceiveClose;

        udpSessionLog.info(
                 record.request + ","
                + record.requestTotal + "," 
                +record.response + "," 
                +record.responseTotal + "," 
                + (record.isSucceeded ? 1 : 0)  + "," 
                + additionalInfo);
    }

    /**
     * One row of the summary line; insert builds it and logs its fields.
     */
    private static class HistoryRecord {
        private int request;
        private int requestTotal;
        private int response;
        private int responseTotal;
        private boolean isSucceeded;
        
        public int getRequest() {
            return request;
        }
        public int getRequestTotal() {
            return requestTotal;
        }
        public int getResponse() {
            return response;
        }
        public int getResponseTotal() {
            return responseTotal;
        }
        public boolean isSucceeded() {
            return isSucceeded;
        }
    }
}
