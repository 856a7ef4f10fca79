/*
 * A plain stand-in for the server's CCL compiler executable, not part of the SDK; stubs/compiler
 * runs it. It compiles no query: it translates the XML forms that the toolbox itself writes.
 *   --words          writes the words it treats as reserved to standard error
 *   --schema IN OUT  StreamSchema XML to TupleDescriptor XML
 *   --sccl IN OUT    a project (CplProject/LoadModule) or module (DefineCPLModule) to the
 *                    module-structure XML: streams with their schema columns, and parameters
 *   IN OUT           a program, named by --name=Q, that declares the module's streams with their
 *                    descriptors in the stand-in server's program convention
 * Input it cannot read gives a message on standard error and exit code 8 (compilation error).
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class LocalCompiler {
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String[] TYPES = { "IntegerColumnType", "IntegerFieldType", "LongColumnType", "LongFieldType",
        "FloatColumnType", "FloatFieldType", "BooleanColumnType", "BooleanFieldType", "StringColumnType", "StringFieldType",
        "TimestampColumnType", "TimeFieldType", "IntervalColumnType", "IntervalD2SFieldType", "BlobColumnType", "BlobFieldType",
        "XmlColumnType", "XmlFieldType" };
    static final String WORDS = "AND AS BY CREATE DELETE FROM GROUP HAVING INSERT INTO JOIN KEEP NOT ON OR ORDER OUTPUT "
        + "SCHEMA SELECT STREAM UPDATE WHERE WINDOW";

    public static void main(String[] args) {
        List<String> files = new ArrayList<String>();
        String name = null, mode = "program";
        for (String a : args) {
            if (a.equals("--words")) {
                System.err.print(WORDS);
                System.exit(0);
            } else if (a.equals("--schema") || a.equals("--sccl")) {
                mode = a.substring(2);
            } else if (a.startsWith("--name=")) {
                name = a.substring(7);
            } else if (!a.startsWith("--")) {
                files.add(a);
            }
        }
        try {
            File in = new File(files.get(0));
            Element root = Server.parse(Files.readAllBytes(in.toPath()));
            String out;
            if (mode.equals("schema")) {
                out = descriptor(root);
            } else {
                Map<String, String> values = new HashMap<String, String>();
                if (root.getLocalName().equals("CplProject")) {
                    Element load = Server.firstElement(root);
                    for (Element list = Server.firstElement(load); list != null; list = Server.nextElement(list)) {
                        for (Element v = Server.firstElement(list); v != null; v = Server.nextElement(v)) {
                            values.put(v.getAttribute("Name"), v.getAttribute("Value"));
                        }
                    }
                    in = new File(in.getAbsoluteFile().getParentFile(), load.getAttribute("ExternalName"));
                    root = Server.parse(Files.readAllBytes(in.toPath()));
                }
                out = mode.equals("sccl") ? structure(root, in, values) : program(name == null ? root.getAttribute("Name") : name, root, in);
            }
            Files.write(new File(files.get(1)).toPath(), out.getBytes("UTF-8"));
        } catch (Exception e) {
            System.err.println("Compilation failed: " + e);
            System.exit(8);
        }
    }

    static String fieldType(String columnType) {
        for (int i = 0; i < TYPES.length; i += 2) if (TYPES[i].equals(columnType)) return TYPES[i + 1];
        throw new IllegalArgumentException("Unknown column type " + columnType);
    }

    /** StreamSchema XML to TupleDescriptor XML. */
    static String descriptor(Element schema) {
        StringBuilder sb = new StringBuilder("<TupleDescriptor xmlns=\"" + Server.CPX + "\" xmlns:xsi=\"" + XSI + "\" Name=\""
            + Server.esc(schema.getAttribute("Name")) + "\">");
        for (Element c = Server.firstElement(Server.firstElement(schema)); c != null; c = Server.nextElement(c)) {
            sb.append("<Field Name=\"" + Server.esc(c.getAttribute("Name")) + "\" xsi:type=\""
                + fieldType(c.getAttributeNS(XSI, "type")) + "\"/>");
        }
        return sb.append("</TupleDescriptor>").toString();
    }

    /** The StreamSchema a module stream names, or null for a stream without one. */
    static Element schemaOf(Element stream, File module) throws Exception {
        String path = stream.getAttribute("StreamSchema");
        if (path.length() == 0) return null;
        File f = new File(path).isAbsolute() ? new File(path) : new File(module.getAbsoluteFile().getParentFile(), path);
        return Server.parse(Files.readAllBytes(f.toPath()));
    }

    /** The Input, Output and local Stream elements of a module, in that order. */
    static List<Element> streams(Element module, String kind) {
        List<Element> ret = new ArrayList<Element>();
        Element part = Server.firstElement(module);
        for (; part != null; part = Server.nextElement(part)) {
            for (Element group = Server.firstElement(part); group != null; group = Server.nextElement(group)) {
                for (Element s = Server.firstElement(group); s != null; s = Server.nextElement(s)) {
                    if (s.getLocalName().equals(kind)) ret.add(s);
                }
            }
        }
        return ret;
    }

    static String structure(Element module, File file, Map<String, String> values) throws Exception {
        StringBuilder sb = new StringBuilder("<CclFile xmlns=\"http://www.zalvazo.com/sccl/2007/04/\" Name=\""
            + Server.esc(module.getAttribute("Name")) + "\"><ModuleParameters>");
        for (Element p : streams(module, "Param")) {
            String v = values.get(p.getAttribute("Name"));
            sb.append("<Parameter Name=\"" + Server.esc(p.getAttribute("Name")) + "\"><Type>" + p.getAttributeNS(XSI, "type")
                + "</Type><DefaultValue>" + Server.esc(v == null ? "" : v) + "</DefaultValue></Parameter>");
        }
        sb.append("</ModuleParameters>");
        String[][] kinds = { { "Input", "InputStreams" }, { "Output", "OutputStreams" }, { "Stream", "LocalStreams" } };
        for (String[] kind : kinds) {
            sb.append("<" + kind[1] + ">");
            for (Element s : streams(module, kind[0])) {
                String name = s.getAttribute("Name"), v = values.get(name);
                sb.append("<Stream Name=\"" + Server.esc(name) + "\">");
                if (!kind[0].equals("Stream")) sb.append("<ActualValue>" + Server.esc(v == null ? "" : v) + "</ActualValue>");
                Element schema = schemaOf(s, file);
                sb.append("<Schema Name=\"" + (schema == null ? "" : Server.esc(schema.getAttribute("Name"))) + "\"><Columns>");
                for (Element c = schema == null ? null : Server.firstElement(Server.firstElement(schema)); c != null; c = Server.nextElement(c)) {
                    sb.append("<Column Name=\"" + Server.esc(c.getAttribute("Name")) + "\" Type=\"" + c.getAttributeNS(XSI, "type") + "\"/>");
                }
                sb.append("</Columns></Schema></Stream>");
            }
            sb.append("</" + kind[1] + ">");
        }
        return sb.append("</CclFile>").toString();
    }

    static String program(String name, Element module, File file) throws Exception {
        StringBuilder sb = new StringBuilder("<Program xmlns=\"" + Server.CPX + "\" Name=\"" + Server.esc(name) + "\">");
        for (String kind : new String[] { "Input", "Output", "Stream" }) {
            for (Element s : streams(module, kind)) {
                Element schema = schemaOf(s, file);
                if (schema != null) sb.append("<Stream Name=\"" + Server.esc(s.getAttribute("Name")) + "\">" + descriptor(schema) + "</Stream>");
            }
        }
        return sb.append("</Program>").toString();
    }
}
