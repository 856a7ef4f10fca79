/*
 * Tests the e-mail output adapter end to end. A local Server runs the example program, and an
 * embedded GreenMail SMTP server receives the mail. The adapter runs on its own thread from
 * command-line flags, and tuples published to the Mail stream must arrive as messages. Each test
 * gets a fresh server and mail server.
 */
package com.zalvazo.adapter;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalvazo.toolbox.Toolbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class EMailOutputAdapterTest {
    Server server;
    GreenMail mail;
    int smtpPort;
    String stream;

    @Before
    public void start() throws Exception {
        server = new Server(0, null, null, null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
        stream = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Mail";
        // Binds port 0 to learn a free port, then closes it so GreenMail can take it; runAdapter
        // passes smtpPort in its flags.
        ServerSocket free = new ServerSocket(0);
        smtpPort = free.getLocalPort();
        free.close();
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @After
    public void stop() throws Exception {
        mail.stop();
        server.close();
    }

    void runAdapter(final String... extra) throws Exception {
        // runAdapter goes on a daemon thread so the test can keep publishing, and the thread
        // cannot keep the JVM alive.
        Thread t = new Thread() {
            public void run() {
                String[] args = new String[extra.length + 4];
                args[0] = "--url=" + stream;
                args[1] = "--smtpHost=127.0.0.1";
                args[2] = "--smtpPort=" + smtpPort;
                args[3] = "--from=adapter@example.com";
                System.arraycopy(extra, 0, args, 4, extra.length);
                EMailOutputAdapter.runAdapter(args, System.err);
            }
        };
        t.setDaemon(true);
        t.start();
        // Gives the adapter time to subscribe to the stream before any tuple is published.
        Thread.sleep(1500);
    }

    void publish(String to, String subject, String body) {
        Map row = new HashMap();
        row.put("To", to);
        row.put("Subject", subject);
        row.put("Body", body);
        Toolbox.publishRow(stream, row);
    }

    @Test
    public void eachTupleBecomesAnEMailFilledFromItsFields() throws Exception {
        // "?To" takes the recipient from each tuple's To field, and "About ?Subject" puts the
        // Subject field into the text. With no --body flag, the check below finds the fields as
        // Field elements in the body.
        runAdapter("--to=?To", "--subject=About ?Subject");
        publish("ann@example.com", "one", "first");
        publish("bob@example.com", "two", "second");
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals("ann@example.com", got[0].getAllRecipients()[0].toString());
        assertEquals("About one", got[0].getSubject());
        assertTrue(GreenMailUtil.getBody(got[0]).contains("<Field Name=\"Body\">first</Field>"));
        assertEquals("bob@example.com", got[1].getAllRecipients()[0].toString());
    }

    @Test
    public void theAdapterLogsInWhenTheServerRequiresIt() throws Exception {
        mail.setUser("adapter@example.com", "smtpuser", "secret");
        mail.getManagers().getUserManager().setAuthRequired(true);
        runAdapter("--to=?To", "--body=?Body", "--smtpUsername=smtpuser", "--smtpPassword=secret");
        // The body value itself contains a question mark, which must come through as written.
        publish("carl@example.com", "s", "hello ?");
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        assertEquals("hello ?", GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim());
    }

    @Test
    public void anSslServerThatNeverAnswersTimesOutAsTold() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        // Caps accept at 10 seconds, so the test fails rather than hangs if the adapter never
        // connects.
        silent.setSoTimeout(10000);
        // Points the adapter at a socket that accepts connections but never sends an SMTP
        // greeting.
        smtpPort = silent.getLocalPort();
        runAdapter("--to=?To", "--useSSL", "--timeout=500");
        publish("dan@example.com", "s", "b");
        publish("eve@example.com", "s", "b");
        Socket first = silent.accept();
        Socket second = silent.accept(); // only once the first connection has timed out
        first.close();
        second.close();
        silent.close();
    }

    @Test
    public void commandLineErrorsPrintTheUsageAndExitWithOne() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Compared with the call below, this one lacks --smtpHost; it must be rejected with exit
        // code 1 and the usage text.
        assertEquals(1, EMailOutputAdapter.runAdapter(new String[] { "--url=" + stream, "--from=a@b.c", "--to=d@e.f" }, new PrintStream(err)));
        assertTrue(err.toString().contains("Usage:"));
        // Both runs write to the same buffer, so this check looks at text added after the earlier
        // usage.
        assertEquals(1, EMailOutputAdapter.runAdapter(new String[] { "--url=" + stream, "--smtpHost=127.0.0.1",
            "--from=a@b.c", "--to=d@e.f", "--bogus=1" }, new PrintStream(err)));
        assertTrue(err.toString().contains("Unrecognized parameter: <--bogus=1>"));
    }
}
