package org.lansalor.ttcp.example;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.lansalor.ttcp.BrokenPacketException;
import org.lansalor.ttcp.ClientSession;
import org.lansalor.ttcp.PortManager;
import org.lansalor.ttcp.Session;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * Example caller. "server PORT" answers every request with the same bytes; "client HOST PORT TEXT"
 * sends TEXT and prints the reply.
 */
public class Echo {
    /**
     * The beans of echo.xml, with the PortManager bound to the given port.
     */
    public static BeanFactory beanFactory(int port) {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions("org/lansalor/ttcp/example/echo.xml");
        beanFactory.getBeanDefinition("portManager").getConstructorArgumentValues().addIndexedArgumentValue(0, port);
        return beanFactory;
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("server")) {
            PortManager portManager = beanFactory(Integer.parseInt(args[1])).getBean(PortManager.class);
            new Thread(portManager).start();
            for (;;) {
                final Session session = portManager.accept();
                // A thread a session, so accept() waits again at once.
                new Thread() {
                    public void run() {
                        try {
                            session.getSessionHistory().setAdditionalInfo(session.getRemote().toString());
                            session.send(session.receive());
                        } catch (IOException | BrokenPacketException e) {
                            System.err.println(e);
                            session.close();
                        }
                    }
                }.start();
            }
        } else {
            ClientSession client = new ClientSession(new InetSocketAddress(args[1], Integer.parseInt(args[2])));
            client.send(args[3].getBytes());
            System.out.println(new String(client.receive()));
            client.close();
        }
    }
}
