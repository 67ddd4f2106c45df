/*
 * Sends one XML message with a fixed set of business fields and a custom header to a JMS broker
 * through a pooled ActiveMQ connection, then reads a message back from the same destination,
 * twice. The broker address comes from the broker.url system property, with a built-in default.
 * The first round trip prints the received body. The second is timed, prints the elapsed
 * milliseconds and prints the body decoded as ISO-8859-1. Any exception is printed and ends the
 * run.
 */
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.jms.EsbJmsTemplate;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;

public class Main {

    public static void main(String[] args) {

        try {
            ActiveMQConnectionFactory amqConnectionFactory = new ActiveMQConnectionFactory("USERNAME", "PASSWORD",
                    System.getProperty("broker.url", "tcp://broker.example:4500"));

            PooledConnectionFactory connectionFactory = new PooledConnectionFactory(amqConnectionFactory);
            // The pool holds up to 10 connections, and it must be started before the template uses
            // it.
            connectionFactory.setMaxConnections(10);
            connectionFactory.start();

            EsbJmsTemplate template = new EsbJmsTemplate(connectionFactory);

            new EsbMessageFactory();

            EsbMessage esbMessage = EsbMessageFactory.createMessage();
            esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
            esbMessage.setBusinessUser("junitUser");
            esbMessage.setBusinessId("junit-businessId");
            esbMessage.setContext("junit-context");
            esbMessage.setServiceDestination("junitServiceDestination");
            esbMessage.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><test>éàèöäü</test>");
            esbMessage.addHeader("junitHeader", "junit");

            template.send(esbMessage);
            // Reads from the destination the message was just sent to.
            EsbMessage r = template.receive(esbMessage.getServiceDestination());
            System.out.println(r.getBodyAsString());

            // The figure covers exactly one send and one receive.
            long t = System.currentTimeMillis();
            template.send(esbMessage);
            r = template.receive(esbMessage.getServiceDestination());
            System.out.println("Exec time (ms) : " + (System.currentTimeMillis() - t));

            System.out.println(r.getBodyAsString("ISO-8859-1"));

            // Releases the pooled connections, but only when no earlier step threw, since the call
            // sits inside the try.
            connectionFactory.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
