package com.zalvazo.adapter;

import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueTime;
import com.zalvazo.tuple.stream.BasicConsumer;
import com.zalvazo.tuple.stream.Subscription;
import com.zalvazo.util.LoggerKeeper;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class allows export of streams into EMail messages
 * 
 * Arguments:
 * <ul>
 * <li><b>--url</b> - Stream URL
 * <li><b>--smtpHost</b> - SMTP host to connect to
 * <li><b>--smtpPort</b> - optional, SMTP port to connect to, default: 25
 * <li><b>--useTLS</b> - optional, use Transport Level Security to connect to mail server
 * <li><b>--useSSL</b> - optional, use Secure Socket Layer to connect to mail server
 * <li><b>--smtpUsername</b> - optional, username for SMTP authentication, no authentication is performed if not specified
 * <li><b>--smtpPassword</b> - optional, password for SMTP authentication
 * <li><b>--timeout</b> - optional, SMTP timeout in milliseconds, default is 60000 milliseconds
 * <li><b>--from</b> - Sender's address
 * <li><b>--to</b> - Recipients' addresses, accepts comma separated values or any other formatting supported by {@link javax.mail.internet.InternetAddress#parse(java.lang.String)}
 * <li><b>--subject</b> - optional, Message subject, defaults to empty subject
 * <li><b>--body</b> - optional, Message body, if not specified, message body would be the whole XML representation of the tuple, can not be used together with --bodyFile
 * <li><b>--bodyFile</b> - optional, Underlying file would be used to create message body, can not be used together with --body
 * <li><b>--timeFormat</b> - optional, Would be used to format timestamps, must comply with {@link java.text.SimpleDateFormat}, defaults to default format
 * </ul>
 * 
 * It is possible to use template in --to, --subject and
 * --body (when specified) arguments. The templates may refer to fields
 * in the stream (prefix the field name with ?) or to special symbol
 * ?TIMESTAMP referring to the timestamp of the event. For example:
 * <pre>
 *  java com.zalvazo.adapter.EMailOutputAdapter \
 *    --url=${DEF_WORKSPACE_URL} \
 *    --from=&lt;sender address&gt; \
 *    --to=&lt;recipient address&gt; \
 *    --smtpHost=smtp.gmail.com \
 *    --smtpPort=465 \
 *    --useSSL \
 *    --subject="Event from ?Card on ?TIMESTAMP" \
 *    --body="User ?User made a purchase of amount ?Amount at ?TIMESTAMP"
 * </pre>
 * 
 */
public class EMailOutputAdapter extends BasicConsumer {
    
    private static final String argUrl = "--url=";
    private static final String argSmtpHost = "--smtpHost=";
    private static final String argFrom = "--from=";
    private static final String argTo = "--to=";
    private static final String argSubject = "--subject=";
    private static final String argBody = "--body=";
    private static final String argBodyFile = "--bodyFile=";
    private static final String argSmtpPort = "--smtpPort=";
    private static final String argSmtpUsername = "--smtpUsername=";
    private static final String argSmtpPassword = "--smtpPassword=";
    private static final String argTimeout = "--timeout=";
    private static final String argTimeFormat = "--timeFormat";
    private static final String argTLS = "--useTLS";
    private static final String argSSL = "--useSSL";

    private String url = null;
    private boolean doAuthentication = true;
    private String smtpHost = null;
    private int smtpPort = 25;
    private String username = null;
    private String password = "";
    private String subject = null;
    private String to = null;
    private String body = null;
    private Address from = null;
    private Session session = null;
    private Transport transport = null;
    private String myHost = null;
    private boolean firstTime = true;
    private List partsOfBodyString = null;
    private List partsOfSubjectString = null;
    private List partsOfToAddress = null;
    private TupleDescriptor td = null;
    private SimpleDateFormat timeFormat = null;
    private boolean useTLS = false;
    private boolean useSSL = false;

    /**
     * We are keeping hostname on which application was started, it would be
     * needed to correctly connect to SMTP server.
     */
    private EMailOutputAdapter() {
        try {
            // Resolved once at construction; if the local name cannot be resolved the adapter
            // cannot be built and startup fails.
            myHost = InetAddress.getLocalHost().getCanonicalHostName(); 
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Could not get local hostname: " + e);
        }
    }
    
    public static void main(String[] args) {
        System.exit(privateMain(args, System.err));        
    }
    
    public static int runAdapter(String[] args, PrintStream err) {
        return privateMain(args, err);
    }
    
    private static int privateMain(String[] args, PrintStream err) {
        EMailOutputAdapter adapter = new EMailOutputAdapter();

        try {
            if (!adapter.processCommandLine(args, err)) {
                adapter.printUsage(err);
                return 1;
            }
        } catch(Exception e) {
            err.println(e);
            adapter.printUsage(err);
            return 1;
        }

        try {
            adapter.execute();
        } catch(Exception e) {
            err.println("Error executing adapter: " + e);
        }
        
        // Returns 0 even when execute throws; only command-line errors give 1.
        return 0;
    }
    
    /**
     * Subscribes for events, send EMail for every event injected into the app
     */
    private void execute() throws Exception {
        try {
            Subscription sub = Toolbox.subscribeToStream(url);
            // Runs until processNextMessage throws; each message is handed to this consumer, which
            // calls onTuple for tuples.
            while(true) {
                sub.processNextMessage(this);
            }
        } finally {
            // closing connection to SMTP server
            if (transport != null && transport.isConnected()) {
                transport.close();
            }

        }
    }
    
    /**
     * Prints a summary of command line arguments
     */
    private void printUsage(PrintStream out) {
        out.print("Usage:");
        out.println(
              "EMailOutputAdapter --url=<CCL_URL> --smtpHost=<SMTP Host> --from=<sender address> " +
            "--to=<sender address(es)> [ --subject=<Subject> ] [ --body=<body> | " +
            "--bodyFile=<body file> ][ --smtpPort=<SMTP Port> ] " +
            "[ --smtpUsername=<username> ] [ --smtpPassword=<password> ] [ --useTLS | --useSSL ] " +
            "[ --timeout=<SMTP timeout in milliseconds> ] [ --timeFormat=<date format in the format of java.text.SimpleDateFormat> ]");
    }

    /**
     * Processes command line and extracts values specified with command line arguments,
     * prints error to <b>err</b> if any unrecognized parameter is found. 
     * 
     * @return true if command line is correct, false otherwise
     */
    private boolean processCommandLine(String[] args, PrintStream err) throws Exception { 
        String prmUrl = null;
        String prmSmtpHost = null;
        String prmFrom = null;
        String prmTo = null;
        String prmSubject = null;
        String prmBody = null;
        String prmBodyFile = null;
        String prmSmtpPort = null;
        String prmSmtpUsername = null;
        String prmSmtpPassword = null;
        String prmTimeout = null;
        String prmTimeFormat = null;

        for (int i = 0; i < args.length; ++i) {

            // Help flags return false, so the caller prints usage and exits with 1.
            if (args[i].equalsIgnoreCase("--help")  || 
                args[i].equalsIgnoreCase("-help")   ||
                args[i].equalsIgnoreCase("-h")      ||
                args[i].equalsIgnoreCase("-?")) {
                return false;
            } else if (args[i].startsWith(EMailOutputAdapter.argUrl)) {
                prmUrl = args[i].substring(EMailOutputAdapter.argUrl.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argSmtpHost)) {
                prmSmtpHost = args[i].substring(EMailOutputAdapter.argSmtpHost.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argFrom)) {
                prmFrom = args[i].substring(EMailOutputAdapter.argFrom.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argTo)) {
                prmTo = args[i].substring(EMailOutputAdapter.argTo.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argSubject)) {
                prmSubject = args[i].substring(EMailOutputAdapter.argSubject.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argBody)) {
                prmBody = args[i].substring(EMailOutputAdapter.argBody.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argBodyFile)) {
                prmBodyFile = args[i].substring(EMailOutputAdapter.argBodyFile.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argSmtpPort)) {
                prmSmtpPort = args[i].substring(EMailOutputAdapter.argSmtpPort.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argSmtpUsername)) {
                prmSmtpUsername = args[i].substring(EMailOutputAdapter.argSmtpUsername.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argSmtpPassword)) {
                prmSmtpPassword = args[i].substring(EMailOutputAdapter.argSmtpPassword.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argTimeout)) {
                prmTimeout = args[i].substring(EMailOutputAdapter.argTimeout.length());
            } else if (args[i].startsWith(EMailOutputAdapter.argTLS)) {
                this.useTLS = true;
            } else if (args[i].startsWith(EMailOutputAdapter.argSSL)) {
                this.useSSL = true;
            } else if (args[i].startsWith(EMailOutputAdapter.argTimeFormat)) {
                prmTimeFormat = args[i].substring(EMailOutputAdapter.argTimeFormat.length());
                // accept the documented --timeFormat=<format> form
                if (prmTimeFormat.startsWith("=")) {
                    prmTimeFormat = prmTimeFormat.substring(1);
                }
            } else {
                err.println("Unrecognized parameter: <" + args[i] + ">");
                return false;
            }
        }

        url = prmUrl;
        if (url == null) {
            throw new Exception("Stream URL must be specified");
        }

        smtpHost = prmSmtpHost;
        if (smtpHost == null) {
            throw new Exception("SMTP host must be specified");
        }

        // Resets to 25 when --smtpPort is absent; a non-numeric port reports an error and returns
        // false rather than throwing.
        smtpPort = 25;
        if (prmSmtpPort != null) {
            try {
                smtpPort = Integer.parseInt(prmSmtpPort);
            } catch (NumberFormatException e) {
                err.println("Invalid SMTP port specified");
                return false;
            }
        }

        if (useSSL && useTLS) {
            throw new Exception("Can not specify both --useTLS and --useSSL");
        }

        username = prmSmtpUsername;
        // An empty --smtpUsername= is treated as absent, turning authentication off.
        if (username != null && username.length() > 0) {
            doAuthentication = true;
            password = "";
            if (prmSmtpPassword != null) {
                password = prmSmtpPassword;
            }
        } else {
            doAuthentication = false;
        }

        if (prmFrom == null) {
            throw new Exception("Sender address must be specified");
        } else {
            try {
                from = new InternetAddress(prmFrom);
            } catch (AddressException e) {
                throw new Exception("Invalid sender address specified");
            }
        }

        if (prmSubject != null) {
            subject = prmSubject;
        }

        if (prmTo == null) {
            throw new Exception("Recipient address(es) must be specified");
        } else {
            prmTo = prmTo.trim();
            // A --to made only of whitespace is rejected like a missing one.
            if (prmTo.length() == 0) {
                throw new Exception("Recipient address(es) must be specified");
            }
            to = prmTo;
        }
        
        // check for arguments' consistency
        if (prmBody != null && prmBodyFile != null) {
            throw new Exception("Only one of --body or --bodyFile may be specified");
        }
        
        // and reading values from either command line or file
        if (prmBody != null) {
            body = prmBody;
        }

        if (prmBodyFile != null) {
            try {
                File bodyFile = new File(prmBodyFile);
                long bodyLength = bodyFile.length();
                // The file length is cast to int and the array filled by a single read call; the
                // bytes are decoded with the platform default charset.
                byte[] bodyBytes = new byte[(int)bodyLength];
                FileInputStream fis = new FileInputStream(new File(prmBodyFile));
                try {
                    fis.read(bodyBytes);
                } finally {
                    fis.close();
                }
                body = new String(bodyBytes);
            } catch (IOException e) {
                throw new Exception("Could not read file `" + prmBodyFile + "'");
            }
        }

        if (prmTimeout != null) {
            try {
                // Parsed only to validate; the original string is passed to the mail properties
                // below.
                Long.parseLong(prmTimeout);
            } catch (NumberFormatException e) {
                throw new Exception("Invalid timeout value specified");
            }
        } else {
            // default timeout to 1 minute
            prmTimeout = "60000";
        }

        if (prmTimeFormat != null) {
            this.timeFormat = new SimpleDateFormat (prmTimeFormat);
        } else {
            this.timeFormat = new SimpleDateFormat ();
        }

        Properties props = new Properties();
        // System properties are copied first so the explicit settings below override any given
        // with -D.
        props.putAll(System.getProperties());
        // --useSSL switches to the smtps protocol; --useTLS keeps smtp and enables STARTTLS. Both
        // together were rejected above.
        // Each protocol reads its settings under its own name, mail.smtps.* for smtps.
        String protocol = this.useSSL ? "smtps" : "smtp";
        props.put("mail.transport.protocol", protocol);
        props.put("mail.user", from.toString());
        props.put("mail." + protocol + ".host", smtpHost);
        props.put("mail." + protocol + ".port", Integer.toString(smtpPort));
        props.put("mail." + protocol + ".timeout",          prmTimeout);
        props.put("mail." + protocol + ".connectiontimeout",prmTimeout);
        props.put("mail." + protocol + ".auth",             Boolean.toString(this.doAuthentication));

        if (this.useTLS) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        
        // A new session, not the shared default, so these properties apply as set here.
        this.session = Session.getInstance(props, null);
        
        return true;
    }

    /**
     * Called on every event injected to the application.
     */
    public void onTuple(Tuple t) {
        try {
            initializeTemplates(t);

            Message msg = new MimeMessage(session);
            
            msg.setFrom(from);
            msg.setRecipients(Message.RecipientType.TO, getRecipients(t));
            msg.setSubject(getSubjectText(t));
            msg.setHeader("X-Mailer", "Coral8 EMail adapter");
            msg.setSentDate(new Date());
            msg.setText(getMessageText(t));
            msg.saveChanges();
           
            // One transport from the session is reused for every tuple; it is connected only when
            // not already connected, so the SMTP connection persists across events until execute
            // closes it.
            if (transport == null) transport = session.getTransport();
            if (!transport.isConnected()) {
                if (transport instanceof SMTPTransport) {
                    SMTPTransport smtpTransport = (SMTPTransport)transport;
                    // Sets the name the client announces in its greeting to the canonical host
                    // name found in the constructor, used only when the transport is the SMTP
                    // implementation.
                    smtpTransport.setLocalHost(myHost);
                }
                if (doAuthentication) {
                    // Credentials are sent only when a non-empty --smtpUsername was given; the
                    // password then defaults to an empty string.
                    transport.connect(smtpHost, smtpPort, username, password);
                } else {
                    transport.connect(smtpHost, smtpPort, null, null);
                }
            }
            transport.sendMessage(msg, msg.getAllRecipients());
        } catch(Exception e) {
            LoggerKeeper.getLogger().log("Could not send EMail message", e);
        }
    }
    
    /**
     * Dynamically extracts recipients' addresses from template and returns 
     * an array of InternetAddress
     * @return array of InternetAddress with addresses of recipients
     */
    private Address[] getRecipients(Tuple t) throws Exception {
        return InternetAddress.parse(getText(t, to, partsOfToAddress));
    }
    
    /**
     * Extracts EMail message body dynamically,
     * if no template was defined it is taken to be full XML 
     * representation of the tuple (string returned by {@link com.zalvazo.tuple.Tuple#toXML()}), 
     * otherwise {@link #partsOfBodyString} is consulted to correctly 
     * build the message body
     */
    private synchronized String getMessageText(Tuple t) throws Exception {
        if (body == null) {
            // Without --body or --bodyFile, each message carries the tuple's XML form.
            return t.toXML();
        } else {
            return getText(t, body, partsOfBodyString);
        }
    }
    
    /**
     * Extracts text into a string buffer, extracting all required fields from tuple
     */
    private String getText(Tuple t, String text, List parts) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (Iterator ii = parts.iterator(); ii.hasNext(); ) {
            PartOfString part = (PartOfString) ii.next();
            // Verbatim parts carry field -1; an index at or past the field count can only be the
            // TIMESTAMP slot added in initializeTemplates, so this check must come before reading
            // a tuple value.
            if (part.field <= -1) {
                // this part should be taken verbatim
                sb.append(text.substring(part.first, part.last + 1));
            } else if (part.field >= td.getFieldCount()) {
                sb.append(timeFormat.format(t.getTimestamp().toDate()));
            } else {
                TupleFieldValue val = t.getValueAt(part.field);
                // Time-typed fields hold microseconds and are formatted with --timeFormat like
                // ?TIMESTAMP; other values use their toString form.
                if (val instanceof TupleFieldValueTime) {
                    sb.append(
                        timeFormat.format(
                            Timestamp.newInstanceFromMicroSeconds(((TupleFieldValueTime)val).getValue()).toDate()
                        ));
                } else {
                    sb.append(t.getValueAt(part.field).toString());
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns message subject, taking {@link #partsOfSubjectString} into consideration 
     * in case subject formatting was specified
     */
    private synchronized String getSubjectText(Tuple t) throws Exception {
        if (subject == null) {
            // Without --subject the message gets an empty subject rather than none.
            return "";
        } else {
            return getText(t, subject, partsOfSubjectString);
        }
    }
    
    /**
     * Initializer of message templates ({@link #partsOfSubjectString},
     * {@link #partsOfBodyString} and {@link #partsOfToAddress})
     */
    private synchronized void initializeTemplates(Tuple t) throws Exception {
        // Templates are parsed once, from the schema of the first tuple; later tuples are assumed
        // to share that descriptor, since field indexes are reused as they stand.
        if (firstTime) {
            this.td = t.getTupleDescriptor();
            if (this.td == null) {
                throw new Exception("Could not find out tuple schema");
            }
            // map field names to their indexes
            Map fld2ndx = new HashMap();
            // One slot more than the schema: indexes 0..n-1 hold field names and index n holds
            // TIMESTAMP, so a part whose field index equals the field count means the event
            // timestamp. With 3 fields, TIMESTAMP gets index 3.
            String[] words = new String[1 + td.getFieldCount()];
            for (int i = 0; i < td.getFieldCount(); ++i) {
                words[i] = td.getField(i).getName();
                fld2ndx.put(words[i], new Integer(i));
            }
            // add special symbol TIMESTAMP referring to Timestamp of the event
            words[words.length - 1] = "TIMESTAMP";
            // If a stream field is itself named TIMESTAMP, this put replaces its index with the
            // special slot, so ?TIMESTAMP always means the event time.
            fld2ndx.put(words[words.length - 1], new Integer(words.length - 1));
            
            // build regular expression out of the field names
            StringBuffer reBuf = new StringBuffer();
            for (int i = 0; i < words.length; ++i) {
                if (i > 0) {
                    reBuf.append("|");
                }
                // Each alternative is "?name" followed by a word boundary, so ?Card does not match
                // inside ?CardType; field names are inserted unescaped, so a name with regex
                // metacharacters changes the pattern.
                reBuf.append("\\?");
                reBuf.append(words[i]);
                reBuf.append("\\b");
            }
            reBuf.append("");
            
            String re = reBuf.toString();
            Pattern p = Pattern.compile(re);
            
            if (body != null) {
                // parse body
                partsOfBodyString = parseTemplate(p, body, fld2ndx);
            }
            
            if (subject != null) {
                // parse subject
                partsOfSubjectString = parseTemplate(p, subject, fld2ndx);
            }

            // The recipient template is always parsed, unlike body and subject, because --to is
            // required and getRecipients always reads partsOfToAddress.
            partsOfToAddress = parseTemplate(p, to, fld2ndx);
            
            firstTime = false;
        }
    }
    
    /**
     * Parses template to identify which parts should be taken verbatim and which
     * refer to fields
     */
    private List parseTemplate(Pattern p, String text, Map fld2ndx) {
        List partsOfString = new ArrayList();
        // find where tuple fields appear in the text
        Matcher m = p.matcher(text);
        
        int cur = 0;
        while (m.find()) {
            // Drops the leading '?' so the key matches fld2ndx; every alternative in the pattern
            // came from fld2ndx, so the lookup is not expected to return null.
            String matchedField = m.group().substring(1);
            int matchedFldNdx = ((Integer)fld2ndx.get(matchedField)).intValue();
            
            // Matches from find() never overlap and start at or after the previous end, so cur is
            // never past m.start(); the else branch guards that rule.
            if (cur < m.start()) {
                // there was a fragment between last matched element and current element
                // and now we have to take it verbatim
                partsOfString.add(new PartOfString(cur, m.start() - 1, -1));
            } else if (cur > m.start()) {
                // should never get here
                throw new IllegalStateException("Should never get here");
            }
            partsOfString.add(new PartOfString(m.start(), m.end() - 1, matchedFldNdx));
            cur = m.end();
        }
        // add last part
        if (cur < text.length()) {
            // Text after the last match, or the whole text when nothing matched, becomes one
            // verbatim part; an empty template yields no parts and so an empty string.
            partsOfString.add(new PartOfString(cur, text.length() - 1, -1));
        }
        
        return partsOfString;        
    }
    
    /**
     * One contiguous span of a template: either literal text copied from the template or a
     * placeholder resolved per tuple.
     */
    static class PartOfString {
        /** index of the first character of this part */
        int first;
        /** index of the last character of this part */
        int last;
        /** field index; -1 if verbatim part is used */
        int field;
        
        public PartOfString(int first, int last, int field) {
            this.first = first;
            this.last = last;
            this.field = field;
        }
    }
}
