/*
 * Shares one UDP port among many server sessions. run, on its own thread, binds the port and reads
 * datagrams forever, handing each one to the session registered for its source address, or to
 * acceptEvents when there is none. accept takes the next unclaimed datagram, creates a Session
 * from the bean factory, gives it that first datagram and registers it by address. Sessions then
 * wait through receive and unregister through close. The bean factory and session bean name must
 * be set before accept is called.
 */
package org.lansalor.ttcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lansalor.ttcp.util.ByteArrayUtils;
import org.lansalor.ttcp.util.EventQueue;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class PortManager implements Runnable, BeanFactoryAware {
    private static final Log log = LogFactory.getLog(PortManager.class);
    /**
     * Client packets are at most 63 bytes; a longer datagram is cut to this size by the socket.
     */
    private static final int MAX_PACKET_SIZE = 256;
    /**
     * Synchronized because the run thread reads it while accept and close change it from other
     * threads.
     */
    private Map<SocketAddress, Session> receiveWaitSessions = Collections.synchronizedMap(new HashMap<SocketAddress, Session>());
    private EventQueue<DatagramPacket> acceptEvents = new EventQueue<DatagramPacket>();
    private BeanFactory beanFactory;
    private String sessionBeanName;
    private final int port;

    public PortManager(int port) {
        this.port = port;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
    public void setSessionBeanName(String sessionBeanName) throws BeansException {
        this.sessionBeanName = sessionBeanName;
    }
    
    /**
     * A datagram that fails to parse is logged and skipped, and the loop waits for the next one;
     * that session is never registered.
     */
    public Session accept() throws IOException {
        for (;;) {
            log.debug("waitEvent");
            DatagramPacket receivePacket = acceptEvents.waitEvent();
            log.debug("acceptEvents poll: " + receivePacket.getSocketAddress());
            
            try {
                // Every accepted client needs its own Session, so the named bean must yield a new
                // instance for each getBean call.
                Session result = (Session) beanFactory.getBean(sessionBeanName);
                result.setPacket(receivePacket);
                // Registered after setPacket, which sets the remote address used as the key.
                receiveWaitSessions.put(result.getRemote(), result);
                log.debug("register session: " + result);
                return result;
            } catch (BrokenPacketException e) {
                log.warn("", e); 
            }
        }
    }

    /**
     * True when a datagram arrived before the session's wait ran out.
     */
    protected boolean receive(Session session) throws BrokenPacketException, IOException {
        return session.waitForEvent();
    }
    
    protected void close(Session session) {
        // After this, a late datagram from the same address takes the accept path and may start a
        // new session.
        receiveWaitSessions.remove(session.getRemote());
        log.debug("unregister session: " + session);
    }

    @Override
    public void run() {
        try {
            // If the port cannot be bound, the outer catch logs it and run returns.
            DatagramSocket receiveSocket = new DatagramSocket(port);
            for (;;) {
                try {
                    for (;;) {
                        // A new buffer for each datagram, since the packet is queued for another
                        // thread and reusing it would overwrite queued data.
                        DatagramPacket receivePacket = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
                        receiveSocket.receive(receivePacket);
                        log.debug("receivePacket " + receivePacket.getSocketAddress());
                        log.debug(ByteArrayUtils.toHexString(ByteArrayUtils.sub(receivePacket.getData(), 0, receivePacket.getLength())));
                        
                        Session session = receiveWaitSessions.get(receivePacket.getSocketAddress());
                        if (session != null) {
                            log.debug("dispatch session " + session.getRemote());
                            session.getEventQueue().postEvent(receivePacket);
                        } else {
                            log.debug("dispatch accept");
                            acceptEvents.postEvent(receivePacket);
                        }
                    }
                } catch(IOException e) {
                    // A failed receive is logged and the loop goes on with the same socket.
                    log.warn("", e);
                }
            }
        } catch(IOException e) { 
            log.warn("", e);
        }
    }
    
}
