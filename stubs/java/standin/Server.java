/*
 * A plain stand-in for the event-stream processing server. It is not part of the SDK: the real
 * server is an engine that cannot be had here, and this stand-in only lets the SDK's own code run.
 * It runs no queries. It keeps workspaces, programs and streams in memory and serves, on one
 * loopback port:
 *   POST /Manager, /Compiler   the SOAP services (rpc/encoded, as the SDK's Axis stubs send them)
 *   POST /Stream/W/P/S         publishing, binary frames or XML documents
 *   GET  /Stream/W/P/S         subscribing, binary frames
 *   either one with X-C8RQ-* headers: guaranteed delivery
 *
 * Programs (a convention of this stand-in's own): a registered Program element declares its
 * streams with one Stream child per stream, holding the stream's name and its TupleDescriptor XML:
 *   <Program xmlns="http://www.zalvazo.com/cpx/2004/03/" Name="P">
 *     <Stream Name="S"><TupleDescriptor xmlns:xsi="..." Name="S_TD">...</TupleDescriptor></Stream>
 *   </Program>
 *
 * Start: standin.Server --port=N [--programs=DIR] [--adapters=DIR] [--user=U --password=P]
 */
package standin;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Transportable;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.descriptor.TupleDescriptorIO;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.tuple.io.TupleOutputContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Server {
    static final String CPX = "http://www.zalvazo.com/cpx/2004/03/";
    static final int DESCRIPTOR = 0x67676767, BUNDLE = 0xcbcbcbcb, TUPLE = 0x57575757;

    static class Program {
        String name, state;
        long started;
        List<String> streams = new ArrayList<String>();
    }

    static class Workspace {
        String name, description;
        Map<String, Program> programs = new LinkedHashMap<String, Program>();
    }

    /** A stream: its descriptor, its subscribers, and the numbered log of its messages. */
    static class Stream {
        TupleDescriptor td;
        List<OutputStream> subscribers = new ArrayList<OutputStream>();
        List<byte[]> log = new ArrayList<byte[]>();
        long in, out; // log.get(0) has number 1
    }

    private final ServerSocket socket;
    private volatile String user, password;
    private final File adapterDir;
    private final String cookie = Long.toString(System.currentTimeMillis());
    private final Map<String, Workspace> workspaces = new LinkedHashMap<String, Workspace>();
    private final Map<String, Stream> streams = new HashMap<String, Stream>();
    private final Map<String, long[]> gdCounters = new HashMap<String, long[]>();

    public Server(int port, String user, String password, File adapterDir) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.user = user;
        this.password = password;
        this.adapterDir = adapterDir;
        Workspace ws = new Workspace();
        ws.name = "Default";
        ws.description = "Default workspace";
        workspaces.put(ws.name, ws);
    }

    /** Changes the credentials that requests must carry; a null user accepts every request. */
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String getManagerUrl() {
        return "http://127.0.0.1:" + getPort() + "/Manager";
    }

    public Server start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket s = socket.accept();
                        Thread h = new Thread(new Runnable() {
                            public void run() {
                                handle(s);
                            }
                        });
                        h.setDaemon(true);
                        h.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    /** Registers and starts a program in the Default workspace. */
    public synchronized void startProgram(File f) throws Exception {
        Program p = register(workspaces.get("Default"), parse(Files.readAllBytes(f.toPath())));
        p.state = "Started";
        p.started = System.currentTimeMillis();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<String, String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (a.startsWith("--") && eq > 0) opts.put(a.substring(2, eq), a.substring(eq + 1));
        }
        String port = opts.containsKey("port") ? opts.get("port") : "6789";
        String adapters = opts.get("adapters");
        Server s = new Server(Integer.parseInt(port), opts.get("user"), opts.get("password"),
            adapters == null ? null : new File(adapters));
        if (opts.containsKey("programs")) {
            File[] files = new File(opts.get("programs")).listFiles();
            Arrays.sort(files);
            for (File f : files) if (f.getName().endsWith(".xml")) s.startProgram(f);
        }
        s.start();
        System.out.println("Stand-in server listening on " + s.getManagerUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> h = new HashMap<String, String>();
            for (String l = readLine(in); l.length() > 0; l = readLine(in)) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
            }
            String path = request[1];
            if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
            String user = this.user, password = this.password;
            boolean allowed = user == null
                || (user.equals(h.get("x-c8-username")) && password.equals(h.get("x-c8-password")));
            boolean xml = "XML".equalsIgnoreCase(h.get("x-c8-streamformat"));
            if (path.equals("/Manager") || path.equals("/Compiler")) {
                soap(path, readBody(in, h), allowed, out);
            } else if (!path.startsWith("/Stream/")) {
                reply(out, "404 Not Found", "", new byte[0]);
            } else if (!allowed) {
                out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
            } else if (h.containsKey("x-c8rq-cookie") && request[0].equals("POST")) {
                gdInput(path.substring(8), h, readBody(in, h), xml, out);
            } else if (h.containsKey("x-c8rq-cookie")) {
                gdOutput(path.substring(8), h, out);
            } else if (request[0].equals("POST")) {
                publish(stream(path.substring(8), true), in, xml, null);
            } else {
                subscribe(path.substring(8), in, out);
            }
            out.flush();
        } catch (Exception e) {
            // the connection is dropped
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        String len = h.get("content-length");
        if (len == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
        byte[] body = new byte[Integer.parseInt(len)];
        new DataInputStream(in).readFully(body);
        return body;
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(String service, byte[] body, boolean allowed, OutputStream out) throws IOException {
        String ns = "", op = "", envelope;
        try {
            Element opEl = null;
            for (Node n = parse(body).getFirstChild(); n != null && opEl == null; n = n.getNextSibling()) {
                if ("Body".equals(n.getLocalName())) opEl = firstElement(n);
            }
            ns = opEl.getNamespaceURI();
            op = opEl.getLocalName();
            List<String> args = new ArrayList<String>();
            for (Node n = firstElement(opEl); n != null; n = nextElement(n)) args.add(n.getTextContent());
            if (!allowed) throw new Exception("Access denied");
            String ret;
            if (service.equals("/Compiler")) {
                ret = compile(args.get(0), args.get(3));
            } else {
                synchronized (this) {
                    ret = manager(op, args);
                }
            }
            envelope = "<ns1:" + op + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:ns1=\"" + ns + "\">" + (ret == null ? "" : "<r xsi:type=\"xsd:string\">" + esc(ret) + "</r>")
                + "</ns1:" + op + "Response>";
        } catch (Exception e) {
            envelope = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                + "</faultstring></soapenv:Fault>";
        }
        String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>" + envelope + "</soapenv:Body></soapenv:Envelope>";
        reply(out, envelope.startsWith("<soapenv:Fault") ? "500 Internal Server Error" : "200 OK",
            "Content-Type: text/xml; charset=utf-8\r\n", doc.getBytes("UTF-8"));
    }

    /** The Manager operations; null stands for a void reply. */
    private String manager(String op, List<String> a) throws Exception {
        if (op.equals("createWorkspace")) {
            Element def = parse(a.get(0).getBytes("UTF-8"));
            Workspace ws = new Workspace();
            ws.name = def.getAttribute("Name");
            ws.description = firstElement(def) == null ? "" : firstElement(def).getTextContent();
            if (workspaces.containsKey(ws.name)) throw new Exception("Workspace exists: " + ws.name);
            workspaces.put(ws.name, ws);
        } else if (op.equals("destroyWorkspace")) {
            Workspace ws = workspace(a.get(1));
            for (Program p : ws.programs.values()) streams.keySet().removeAll(p.streams);
            workspaces.remove(ws.name);
        } else if (op.equals("executeCommand")) {
            Workspace ws = workspace(a.get(0));
            for (Node list = firstElement(parse(a.get(1).getBytes("UTF-8"))); list != null; list = nextElement(list)) {
                for (Node item = firstElement(list); item != null; item = nextElement(item)) {
                    String kind = list.getLocalName(), name = ((Element) item).getAttribute("Name").trim();
                    if (kind.equals("RegisterList")) {
                        register(ws, (Element) item);
                        continue;
                    }
                    Program p = ws.programs.get(name);
                    if (p == null) continue;
                    if (kind.equals("StartProgramsList") && !p.state.equals("RegisterFailed")) {
                        p.state = "Started";
                        p.started = System.currentTimeMillis();
                    } else if (kind.equals("StopProgramsList")) {
                        p.state = "Stopped";
                    } else if (kind.equals("UnloadList")) {
                        p.state = "Unloaded";
                    } else if (kind.equals("UnregisterList")) {
                        streams.keySet().removeAll(p.streams);
                        ws.programs.remove(name);
                    }
                }
            }
        } else if (op.equals("getCurrentProgramState")) {
            Workspace ws = workspaces.get(a.get(0));
            Program p = ws == null ? null : ws.programs.get(a.get(1));
            if (p == null && a.get(2).equals("Started")) throw new Exception("No such program: " + a.get(1));
            if (p == null || (p.state.equals(a.get(2)) && (p.state.equals("Stopped") || p.state.equals("Unloaded")))) return "";
            return p.state;
        } else if (op.equals("getManagerStatus")) {
            StringBuilder sb = new StringBuilder("<CclWorkspaceInfo>");
            for (Workspace ws : workspaces.values()) {
                sb.append(object(ws.name, new String[] { "Description", ws.description }));
            }
            return status(sb.append("</CclWorkspaceInfo>"));
        } else if (op.equals("getWorkspaceStatus")) {
            StringBuilder sb = new StringBuilder("<CclCompilerInfo>");
            for (Program p : workspace(a.get(0)).programs.values()) sb.append(object(p.name, new String[] { "CclName", p.name }));
            return status(sb.append("</CclCompilerInfo>"));
        } else if (op.equals("getApplicationStatus") || op.equals("getModuleStatus")) {
            Program p = program(workspace(a.get(0)), a.get(1));
            long in = 0, out = 0;
            for (String key : p.streams) {
                Stream st = streams.get(key);
                in += st.in;
                out += st.out;
            }
            long running = p.state.equals("Started") ? (System.currentTimeMillis() - p.started) / 1000 : 0;
            return status(new StringBuilder("<CclApplicationInfo>").append(object(p.name, new String[] {
                "InputMessages", "" + in, "OutputMessages", "" + out, "PendingMessages", "0", "ProjectLatency", "0",
                "QueryLatency", "0", "RunningTime", "" + running, "LastError", "", "ManagerVersion", "1.0",
                "PendingPersistentMessages", "0", "RpcCachedMessages", "0", "RpcPendingMessages", "0" }))
                .append("</CclApplicationInfo>"));
        } else if (op.equals("resolveUri")) {
            return resolve(a.get(0));
        } else if (op.equals("resolveUriX")) {
            return "<r><array><item>" + esc(resolve(a.get(0))) + "</item></array></r>";
        } else if (op.equals("getTD")) {
            resolve(a.get(0));
            return streams.get(streamKey(a.get(0))).td.toXML();
        } else if (op.equals("getAdapterInfo")) {
            StringBuilder sb = new StringBuilder("<AdapterInfo>");
            File[] files = adapterDir == null ? new File[0] : adapterDir.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".xml")) {
                    sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceFirst("^\\s*<\\?xml[^>]*\\?>", ""));
                }
            }
            return sb.append("</AdapterInfo>").toString();
        } else {
            throw new Exception("Operation not supported by the stand-in: " + op);
        }
        return null;
    }

    private Workspace workspace(String name) throws Exception {
        Workspace ws = workspaces.get(name);
        if (ws == null) throw new Exception("No such workspace: " + name);
        return ws;
    }

    private static Program program(Workspace ws, String name) throws Exception {
        Program p = ws.programs.get(name);
        if (p == null) throw new Exception("No such program: " + name);
        return p;
    }

    /** Registers a program and the streams it declares; a bad declaration fails the register. */
    private Program register(Workspace ws, Element prog) {
        Program p = new Program();
        p.name = prog.getAttribute("Name").trim();
        p.state = "Registered";
        try {
            for (Node n = firstElement(prog); n != null; n = nextElement(n)) {
                String key = ws.name + "/" + p.name + "/" + ((Element) n).getAttribute("Name");
                TupleDescriptor td = TupleDescriptorIO.readFromStream(
                    new ByteArrayInputStream(toXml((Element) firstElement(n)).getBytes("UTF-8")), false);
                stream(key, true).td = td;
                p.streams.add(key);
            }
        } catch (Exception e) {
            p.state = "RegisterFailed";
        }
        ws.programs.put(p.name, p);
        return p;
    }

    private static String streamKey(String url) throws Exception {
        String path = new URI(url).getPath();
        return path.startsWith("/Stream/") ? path.substring(8) : path;
    }

    /** ccl://host:port/Stream/W/P/S to the http URL of that stream on this stand-in. */
    private String resolve(String cclUrl) throws Exception {
        URI u = new URI(cclUrl);
        if (!streams.containsKey(streamKey(cclUrl))) throw new Exception("No such stream: " + cclUrl);
        return "http://" + (u.getHost() == null ? "127.0.0.1" : u.getHost()) + ":" + getPort() + u.getPath();
    }

    private static String object(String name, String[] values) {
        StringBuilder sb = new StringBuilder("<Object Name=\"" + esc(name) + "\">");
        for (int i = 0; i < values.length; i += 2) {
            sb.append("<Value Name=\"" + values[i] + "\">" + esc(values[i + 1]) + "</Value>");
        }
        return sb.append("</Object>").toString();
    }

    private static String status(StringBuilder groups) {
        return "<Status xmlns=\"" + CPX + "\">" + groups + "</Status>";
    }

    /** Compiler.compile: checks that the module is well-formed and answers a program named after the query. */
    private static String compile(String module, String queryName) {
        try {
            parse(module.getBytes("UTF-8"));
        } catch (Exception e) {
            return "<R><Result>false</Result><Errors>" + esc("" + e.getMessage()) + "</Errors></R>";
        }
        String program = "<Program xmlns=\"" + CPX + "\" Name=\"" + esc(queryName) + "\"/>";
        return "<R><Result>true</Result><Warnings/><CpxProgram>" + esc(program) + "</CpxProgram></R>";
    }

    // ---------------------------------------------------------------- streams

    private synchronized Stream stream(String key, boolean create) {
        Stream st = streams.get(key);
        if (st == null && create) streams.put(key, st = new Stream());
        return st;
    }

    /**
     * Reads a publisher's body: binary frames, or XML documents back to back, which are turned into
     * frames with the stream's descriptor. Each frame is delivered, or added to into when given.
     */
    private void publish(Stream st, InputStream in, boolean xml, List<byte[]> into) throws IOException {
        DataInputStream din = new DataInputStream(in);
        while (true) {
            byte[] frame;
            if (xml) {
                byte[] doc = nextDocument(in);
                if (doc == null) return;
                try {
                    frame = encode(fromXml(st.td, parse(doc)));
                } catch (Exception e) {
                    continue; // a document that does not fit the stream is dropped
                }
            } else {
                int magic;
                try {
                    magic = din.readInt();
                } catch (EOFException e) {
                    return;
                }
                int len = din.readInt();
                frame = new byte[len];
                System.arraycopy(new byte[] { (byte) (magic >> 24), (byte) (magic >> 16), (byte) (magic >> 8), (byte) magic,
                    (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len }, 0, frame, 0, 8);
                din.readFully(frame, 8, len - 8);
                if (magic == DESCRIPTOR) {
                    TupleDescriptor td = TupleDescriptorIO.readFromStream(new ByteArrayInputStream(frame, 8, len - 12), false);
                    synchronized (st) {
                        if (st.td == null) st.td = td;
                    }
                    continue;
                }
            }
            if (into != null) into.add(frame);
            else deliver(st, frame);
        }
    }

    /** Hands a frame to every subscriber and logs it; a bundle is logged as its messages. */
    private static void deliver(Stream st, byte[] frame) {
        synchronized (st) {
            int magic = readInt(frame, 0);
            if (magic == BUNDLE) {
                for (int off = 24; off < frame.length - 4; off += readInt(frame, off + 4)) {
                    st.log.add(Arrays.copyOfRange(frame, off, off + readInt(frame, off + 4)));
                    st.in++;
                }
            } else {
                st.log.add(frame);
                st.in++;
            }
            for (Iterator<OutputStream> i = st.subscribers.iterator(); i.hasNext();) {
                OutputStream out = i.next();
                try {
                    out.write(frame);
                    out.flush();
                    st.out += magic == TUPLE ? 1 : 0;
                } catch (IOException e) {
                    i.remove();
                }
            }
            st.notifyAll();
        }
    }

    private void subscribe(String key, InputStream in, OutputStream out) throws IOException {
        Stream st = stream(key, false);
        if (st == null || st.td == null) {
            reply(out, "404 Not Found", "", new byte[0]);
            return;
        }
        synchronized (st) {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("ISO-8859-1"));
            st.td.sendToStream(out);
            out.flush();
            st.subscribers.add(out);
        }
        try {
            while (in.read() >= 0) {
                // the subscriber sends nothing more; this waits until it goes away
            }
        } finally {
            synchronized (st) {
                st.subscribers.remove(out);
            }
        }
    }

    /** Guaranteed delivery, input side: a numbered batch is taken once per cookie. */
    private void gdInput(String key, Map<String, String> h, byte[] body, boolean xml, OutputStream out) throws IOException {
        String ck = h.get("x-c8rq-cookie");
        long first = num(h.get("x-c8rq-firstmessage")), count = num(h.get("x-c8rq-messagecount"));
        long[] received;
        synchronized (gdCounters) {
            received = gdCounters.get(ck);
            if (received == null) gdCounters.put(ck, received = new long[1]);
        }
        synchronized (received) {
            if (count > 0 && first + count - 1 > received[0]) {
                Stream st = stream(key, true);
                List<byte[]> frames = new ArrayList<byte[]>();
                publish(st, new ByteArrayInputStream(body), xml, frames);
                for (int i = 0; i < frames.size(); i++) {
                    if (first + i > received[0]) deliver(st, frames.get(i));
                }
                received[0] = first + count - 1;
            }
            reply(out, "200 OK", "X-C8RQ-Cookie: " + ck + "\r\nX-C8RQ-AcknowledgeReceived: " + received[0]
                + "\r\nX-C8RQ-AcknowledgeProcessed: " + received[0] + "\r\n", new byte[0]);
        }
    }

    /** Guaranteed delivery, output side: the status and fetch calls over the stream's numbered log. */
    private void gdOutput(String key, Map<String, String> h, OutputStream out) throws Exception {
        Stream st = stream(key, false);
        if (st == null || st.td == null) {
            reply(out, "404 Not Found", "", new byte[0]);
            return;
        }
        long start = num(h.get("x-c8rq-startingat")), atMost = num(h.get("x-c8rq-atmost"));
        long deadline = System.currentTimeMillis() + num(h.get("x-c8rq-timeout"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String headers;
        synchronized (st) {
            long from = Math.max(start, 1);
            for (long now = System.currentTimeMillis(); st.log.size() < from && now < deadline;
                 now = System.currentTimeMillis()) {
                st.wait(deadline - now);
            }
            long n = Math.max(0, Math.min(atMost, st.log.size() - from + 1));
            headers = "X-C8RQ-Cookie: " + cookie + "\r\nX-C8RQ-FirstAvailable: " + (st.log.isEmpty() ? 0 : 1)
                + "\r\nX-C8RQ-AvailableCount: " + st.log.size() + "\r\n";
            if (atMost > 0) {
                headers += "X-C8RQ-FirstMessage: " + from + "\r\nX-C8RQ-MessageCount: " + n + "\r\n";
                st.td.sendToStream(body);
                for (long i = 0; i < n; i++) body.write(st.log.get((int) (from + i - 1)));
            }
        }
        reply(out, "200 OK", headers + "Content-Type: application/octet-stream\r\n", body.toByteArray());
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** Reads one XML document of several written back to back; null at the end of the stream. */
    private static byte[] nextDocument(InputStream in) throws IOException {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        int depth = 0;
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c != '<') {
                if (doc.size() > 0) doc.write(c);
                continue;
            }
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            tag.write(c);
            int quote = 0;
            while ((c = in.read()) >= 0) {
                tag.write(c);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    break;
                }
            }
            if (c < 0) return null;
            byte[] t = tag.toByteArray();
            doc.write(t);
            if (t[1] == '?' || t[1] == '!') continue;
            if (t[1] == '/') depth--;
            else if (t[t.length - 2] != '/') depth++;
            if (depth == 0) return doc.toByteArray();
        }
        return null;
    }

    /** Turns a Tuple, Reset, Tracer or CompositeBundle document into a message. */
    private static Message fromXml(TupleDescriptor td, Element e) throws Exception {
        String ts = e.getAttribute("Timestamp");
        Timestamp t = ts.length() == 0 ? Timestamp.currentTimestamp() : Timestamp.newInstanceFromMicroSeconds(Long.parseLong(ts));
        String kind = e.getLocalName();
        if (kind.equals("Reset")) return MessageFactory.newResetTuple(t);
        if (kind.equals("Tracer")) {
            TracerMessage m = MessageFactory.newTracerMessage(t);
            m.setCreationUri(e.getAttribute("CreationUri"));
            m.setCreationTime(Timestamp.newInstanceFromMicroSeconds(num(e.getAttribute("CreationTime"))));
            m.setCreationFrequency(num(e.getAttribute("CreationFrequency")));
            return m;
        }
        if (kind.equals("CompositeBundle")) {
            List<Message> msgs = new ArrayList<Message>();
            for (Node n = firstElement(e); n != null; n = nextElement(n)) msgs.add(fromXml(td, (Element) n));
            return MessageFactory.newBundle(td, msgs.isEmpty() ? t : msgs.get(0).getTimestamp(), msgs.toArray(new Message[0]));
        }
        Tuple tuple = MessageFactory.newTuple(td, t);
        for (Node n = firstElement(e); n != null; n = nextElement(n)) {
            Element f = (Element) n;
            if (!"NA".equals(f.getAttribute("State"))) tuple.setValue(f.getAttribute("Name"), f.getTextContent());
        }
        tuple.setNegative("Negative".equals(e.getAttribute("Type")));
        return tuple;
    }

    static byte[] encode(Message m) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((Transportable) m).toStream(new TupleOutputContext(bos, false));
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- XML

    static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static String toXml(Element e) throws Exception {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        tf.transform(new DOMSource(e), new StreamResult(sw));
        return sw.toString();
    }

    static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    static Element nextElement(Node n) {
        n = n.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    /** Escapes text for XML, with non-ASCII characters as references. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#" + (int) c + ";");
            else sb.append(c);
        }
        return sb.toString();
    }
}
