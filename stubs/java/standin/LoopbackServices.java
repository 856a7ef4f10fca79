/*
 * Starts a real outside service on a loopback port for the README's adapter commands; not part of
 * the SDK:
 *   LoopbackServices activemq PORT   an ActiveMQ broker at tcp://127.0.0.1:PORT
 *   LoopbackServices smtp PORT       a GreenMail SMTP server on 127.0.0.1:PORT that prints each mail
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.apache.activemq.broker.BrokerService;

public class LoopbackServices {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        if (args[0].equals("activemq")) {
            BrokerService broker = new BrokerService();
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector("tcp://127.0.0.1:" + port);
            broker.start();
            System.out.println("ActiveMQ broker at tcp://127.0.0.1:" + port);
            broker.waitUntilStopped();
        } else {
            GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            System.out.println("SMTP server on 127.0.0.1:" + port);
            for (int seen = 0; ; Thread.sleep(500)) {
                MimeMessage[] received = mail.getReceivedMessages();
                for (; seen < received.length; seen++) {
                    System.out.println("To " + received[seen].getAllRecipients()[0] + ": " + received[seen].getSubject());
                }
            }
        }
    }
}
