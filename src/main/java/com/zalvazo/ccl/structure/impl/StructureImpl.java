/*
 * Reads a module definition from an XML input stream and exposes its parameters, streams and
 * adapters as objects that can be looked up by name. The constructor parses the whole document
 * once with a Xerces DOM parser. It then runs XPath queries through a shared prefix resolver to
 * fill ordered lists and name-keyed maps. Descriptions are found anywhere in the document, in the
 * Tag elements of the Statement whose type and Name match the item. The combined stream list and
 * its name map are built last, after the input, output and local lists, so a name reused across
 * stream kinds fails construction. Getters return the lists built during parsing, and the lookups
 * throw a typed not-found exception instead of returning null.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.Adapter;
import com.zalvazo.ccl.structure.CclStream;
import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.InputCclStream;
import com.zalvazo.ccl.structure.LocalCclStream;
import com.zalvazo.ccl.structure.ModuleStructure;
import com.zalvazo.ccl.structure.NoSuchAdapterException;
import com.zalvazo.ccl.structure.NoSuchParameterException;
import com.zalvazo.ccl.structure.NoSuchStreamException;
import com.zalvazo.ccl.structure.OutputCclStream;
import com.zalvazo.ccl.structure.Parameter;
import com.zalvazo.util.BooleanParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All state is filled by the constructor's single parse; nothing in the shown methods re-reads or
 * changes it afterwards.
 */
public class StructureImpl extends NamedDescribableImpl implements ModuleStructure {
    private static final String SCCL_NS_URI = "http://www.zalvazo.com/sccl/2007/04/";
    private static final String SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Returns the internal list itself, in document order, not a copy.
     */
    public List getParameters() {
        return parameters;
    }

    /**
     * Looks up the map filled during parsing, where a later parameter with the same name replaces
     * an earlier one, so the last one in the document is returned while the list keeps both.
     */
    public Parameter getParameter(final String name) throws NoSuchParameterException {
        final Parameter ret = (Parameter) _name2Parameter.get(name);

        if (ret == null) {
            throw new NoSuchParameterException("Parameter named `" + name + "' not found");
        }

        return ret;
    }

    public List getOutputStreams() {
        return outputStreams;
    }

    public List getLocalStreams() {
        return localStreams;
    }

    public List getStreams() {
        return _allStreams;
    }

    /**
     * Goes through getStream, so an unknown name throws the generic not-found message, while a
     * known name of another kind throws this input-specific one; the cast happens only after
     * isInput confirms the kind.
     */
    public InputCclStream getInputStream(final String name) throws NoSuchStreamException {
        final CclStream stream = getStream(name);

        if (stream.isInput()) {
            return (InputCclStream) stream;
        } else {
            throw new NoSuchStreamException("No input stream found by the name of `" + name + "'");
        }
    }

    /**
     * Same pattern as getInputStream, with the check done by isOutput.
     */
    public OutputCclStream getOutputStream(final String name) throws NoSuchStreamException {
        final CclStream stream = getStream(name);

        if (stream.isOutput()) {
            return (OutputCclStream) stream;
        } else {
            throw new NoSuchStreamException("No output stream found by the name of `" + name + "'");
        }
    }

    /**
     * Same pattern as getInputStream, with the check done by isLocal.
     */
    public LocalCclStream getLocalStream(final String name) throws NoSuchStreamException {
        final CclStream stream = getStream(name);

        if (stream.isLocal()) {
            return (LocalCclStream) stream;
        } else {
            throw new NoSuchStreamException("No local stream found by the name of `" + name + "'");
        }
    }

    /**
     * Each stream name maps to one stream, because parsing rejects duplicates across all three
     * kinds.
     */
    public CclStream getStream(final String name) throws NoSuchStreamException {
        final CclStream ret = (CclStream) _name2Stream.get(name);

        if (ret == null) {
            throw new NoSuchStreamException("CclStream `" + name + "' not found");
        }

        return ret;
    }

    public List getAdapters() {
        return adapters;
    }

    /**
     * Adapter names are unique, because parsing throws on a repeated name.
     */
    public Adapter getAdapter(final String name) throws NoSuchAdapterException {
        final Adapter adapter = (Adapter) _name2adapter.get(name);

        if (adapter == null) {
            throw new NoSuchAdapterException("No adapter found by the name of `" + name + "'");
        }

        return adapter;
    }

    private static PrefixResolver prfxRslvr = new PrefixResolver() {
        public boolean handlesNullPrefixes() {
            return false;
        }

        public String getBaseIdentifier() {
            return "x";
        }

        public String getNamespaceForPrefix(final String prefix) {
            if (prefix.equals("x")) {
                return SCCL_NS_URI;
            } else if (prefix.equals("xsi")) // because of @xsi:type='CreateParameter'
            {
                return SCHEMA_NS_URI;
            }

            throw new IllegalStateException("unexpected workspace received: " + prefix);
        }

        // The context node is ignored; resolution depends on the prefix alone.
        public String getNamespaceForPrefix(final String prefix, final Node node) {
            return getNamespaceForPrefix(prefix);
        }
    };
    /**
     * Lists keep document order for iteration, and the paired maps serve the by-name lookups.
     */
    private List parameters = new ArrayList();
    private Map _name2Parameter = new HashMap();
    private List inputStreams = new ArrayList();
    private List outputStreams = new ArrayList();
    private List localStreams = new ArrayList();
    private List adapters = new ArrayList();
    private Map _name2adapter = new HashMap();
    /**
     * Filled at the end of parse with input, then output, then local streams, in that order.
     */
    private List _allStreams = new ArrayList();
    private Map _name2Stream = new HashMap();
    /**
     * Starts empty, so hasCategory reports false while it stays empty.
     */
    private String category = "";

    /**
     * Name and description start empty and parse replaces them; any parse or validation exception
     * propagates, so no partly built instance is returned.
     */
    public StructureImpl(final InputStream is) throws Exception {
        super("", "");
        parse(is);
    }

    private void parse(final InputStream is) throws Exception, IOException, SAXException, XPathExpressionException, TransformerException {
        final DOMParser parser = new DOMParser();
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The parsed DOM lives only for the length of this method; everything needed is copied
        // into fields.
        parser.parse(new InputSource(is));

        final Document doc = parser.getDocument();
        final Element root = doc.getDocumentElement();

        XObject xo;
        NodeList nodeList;

        // A missing Name attribute gives an empty node-set, whose string value is "".
        xo = XPathAPI.eval(root, "/x:CclFile/@Name", prfxRslvr);
        setName(xo.str());

        // string() takes the first matching Text; trimming removes layout whitespace, and a
        // missing tag yields "".
        setDescription(XPathAPI.eval(root, "string(/x:CclFile/x:Tags/x:Tag[./x:Name = 'description']/x:Text)", prfxRslvr).str().trim());

        // CclModuleParameter's parse
        xo = XPathAPI.eval(root, "/x:CclFile/x:ModuleParameters/x:Parameter", prfxRslvr);
        nodeList = xo.nodelist();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final String name = getStringValue(XPathAPI.eval(node, "@Name", prfxRslvr));
                // A parameter must have a name, because the name is its lookup key.
                if (!ImplUtils.hasValue(name)) {
                    throw new IllegalArgumentException("Unnamed parameter encountered");
                }

                final String typeStr = getStringValue(XPathAPI.eval(node, "x:Type", prfxRslvr));
                final String value = getStringValue(XPathAPI.eval(node, "x:DefaultValue", prfxRslvr));
                // The description comes from a document-wide search; for a parameter named "rate"
                // it is the description Tag text of the CreateParameter Statement whose Name is
                // 'rate', or "" if there is none.
                final ParameterImpl parameter = new ParameterImpl(name,
                        typeStr,
                        value,
                        XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateParameter' and ./x:Name = '" +
                                name + "']/x:Tags/x:Tag[./x:Name = 'description']/x:Text)",
                                prfxRslvr).str().trim());
                parameters.add(parameter);
                _name2Parameter.put(name, parameter);
            }
        }

        // CclModuleStream's parse
        xo = XPathAPI.eval(root, "/x:CclFile/x:InputStreams/x:Stream", prfxRslvr);
        nodeList = xo.nodelist();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            // The name and description are read before the empty-name check, which still rejects
            // the stream before any object is built.
            final String name = getStringValue(XPathAPI.eval(node, "@Name", prfxRslvr));
            final String description = XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateStream' and ./x:Name = '" +
                    name + "']/x:Tags/x:Tag[./x:Name = 'description']/x:Text)",
                    prfxRslvr).str().trim();
            final String binding = getStringValue(XPathAPI.eval(node, "x:ActualValue", prfxRslvr));
            if (!ImplUtils.hasValue(name)) {
                throw new IllegalArgumentException("An unnamed stream encountered");
            }

            // Builds the column list from this Stream node; the stream name is passed in so column
            // descriptions can be matched to their CreateStream statement.
            final CclStreamSchema schema = extractSchemaInfo(root, node, name);
            final InputCclStreamImpl inputStream = new InputCclStreamImpl(name, description, schema);
            // ActualValue becomes the default binding, "" when absent.
            inputStream.setDefaultBinding(binding);

            // :TODO: parse other information from the stream, such as "MaxDelay", "GuaranteedDelivery"
            inputStream.setGdEnabled(false);
            inputStream.setGdMaxMessageAgeStr("");
            // These settings do not come from the XML: each input stream gets the same fixed
            // values, with both delays set to the text "1 second" and message timestamps in use.
            inputStream.setGdMaxQueueSize(0);
            inputStream.setMaxDelayString("1 second");
            inputStream.setMaxOutOfOrderDelayStr("1 second");
            inputStream.setOutOfOrderEnabled(false);
            inputStream.setUseMessageTimestamp(true);

            inputStreams.add(inputStream);
        }

        // Output streams get no empty-name check here; an empty name still enters the stream map,
        // where a second empty name across any kind is reported as a duplicate.
        xo = XPathAPI.eval(root, "/x:CclFile/x:OutputStreams/x:Stream", prfxRslvr);
        nodeList = xo.nodelist();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            final String name = getStringValue(XPathAPI.eval(node, "@Name", prfxRslvr));
            final String description = XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateStream' and ./x:Name = '" +
                    name + "']/x:Tags/x:Tag[./x:Name = 'description']/x:Text)",
                    prfxRslvr).str().trim();
            final String binding = getStringValue(XPathAPI.eval(node, "x:ActualValue", prfxRslvr));

            final CclStreamSchema schema = extractSchemaInfo(root, node, name);
            final OutputCclStreamImpl outputStream = new OutputCclStreamImpl(name, description, schema);
            outputStream.setDefaultBinding(binding);

            outputStreams.add(outputStream);
        }

        // Local streams are built with a name, description and schema only, with no binding read.
        xo = XPathAPI.eval(root, "/x:CclFile/x:LocalStreams/x:Stream", prfxRslvr);
        nodeList = xo.nodelist();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            final String name = getStringValue(XPathAPI.eval(node, "@Name", prfxRslvr));
            final String description = XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateStream' and ./x:Name = '" +
                    name + "']/x:Tags/x:Tag[./x:Name = 'description']/x:Text)",
                    prfxRslvr).str().trim();

            final CclStreamSchema schema = extractSchemaInfo(root, node, name);
            final LocalCclStreamImpl localStream = new LocalCclStreamImpl(name, description, schema);

            localStreams.add(localStream);
        }

        xo = XPathAPI.eval(root, "/x:CclFile/x:Adapters/x:Adapter", prfxRslvr);
        nodeList = xo.nodelist();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            final String name = getStringValue(XPathAPI.eval(node, "@Name", prfxRslvr));
            if (!ImplUtils.hasValue(name)) {
                throw new IllegalArgumentException("An unnamed adapter encountered");
            }

            final String description = XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateAdapter' and ./x:Name = '" +
                    name + "']/x:Tags/x:Tag[./x:Name = 'description']/x:Text)",
                    prfxRslvr).str().trim();
            // Unprefixed attributes have no namespace, so this query needs no resolver.
            final String enabledStr = getStringValue(XPathAPI.eval(node, "@Enabled"));

            final String adapterType = getStringValue(XPathAPI.eval(node, "x:AdapterType", prfxRslvr));
            final String directionStr = getStringValue(XPathAPI.eval(node, "x:Direction", prfxRslvr));
            final String streamName = getStringValue(XPathAPI.eval(node, "x:Stream", prfxRslvr));

            // read adapter parameters
            final Map adapterParams = new HashMap();

            // Each Value child becomes one map entry, keyed by its Name attribute with its text
            // content as value; a repeated Name keeps the last value.
            final NodeList prmValueNodeList = XPathAPI.eval(node, "x:Parameters/x:Value", prfxRslvr).nodelist();
            for (int j = 0; j < prmValueNodeList.getLength(); ++j) {
                final Node prmValueNode = prmValueNodeList.item(j);
                final String prmName = getStringValue(XPathAPI.eval(prmValueNode, "@Name", prfxRslvr));
                final String prmValue = getStringValue(XPathAPI.eval(prmValueNode, ".", prfxRslvr));

                adapterParams.put(prmName, prmValue);
            }

            // An absent or valueless Enabled attribute leaves the adapter enabled; otherwise
            // BooleanParser decides.
            boolean enabled = true; // "Enabled" is optional and default value is true
            if (ImplUtils.hasValue(enabledStr)) {
                enabled = BooleanParser.parse(enabledStr);
            }

            final AdapterImpl adapter = new AdapterImpl(name, adapterType, streamName, directionStr, adapterParams, enabled, description);

            // The adapter is listed before the duplicate check, but the exception stops
            // construction, so that list is never seen.
            adapters.add(adapter);
            if (_name2adapter.containsKey(name)) {
                throw new IllegalArgumentException("Duplicate adapter name found: `" + name + "'");
            }
            _name2adapter.put(name, adapter);
        }

        // below we create a name to CclStream map.

        _allStreams.addAll(inputStreams);
        _allStreams.addAll(outputStreams);
        _allStreams.addAll(localStreams);

        // Checked across all kinds: for example, an input stream "A" and a local stream "A" throw
        // when the local one is reached, since inputs are added first.
        for (int i = 0; i < _allStreams.size(); ++i) {
            CclStream stream = (CclStream) _allStreams.get(i);
            final String name = stream.getName();
            if (_name2Stream.containsKey(name)) {
                throw new IllegalArgumentException("Duplicate stream name encountered: `" + name + "'");
            }
            _name2Stream.put(name, stream);
        }
    }

    private CclStreamSchema extractSchemaInfo(final Node root, Node node, final String streamName) throws TransformerException {
        final String schemaName = getStringValue(XPathAPI.eval(node, "x:Schema/@Name", prfxRslvr));
        final String schemaDesc = "";

        final NodeList columnsNodeList = XPathAPI.eval(node, "x:Schema/x:Columns/x:Column", prfxRslvr).nodelist();
        List fields = new ArrayList();
        for (int j = 0; j < columnsNodeList.getLength(); ++j) {
            Node columnNode = columnsNodeList.item(j);
            final String columnName = getStringValue(XPathAPI.eval(columnNode, "@Name"));

            final String columnDesc = XPathAPI.eval(root, "string(//x:Statement[@xsi:type='CreateStream' and " +
                    "./x:Name = '" + streamName + "']/x:Tags/x:Tag[./x:Name = 'column' and " +
                    "./x:Identifier = '" + columnName + "']/x:Text)",
                    prfxRslvr).str().trim();
            final String columnType = getStringValue(XPathAPI.eval(columnNode, "@Type"));

            fields.add(new CclStreamSchemaFieldImpl(columnName, columnType, columnDesc));
        }

        return new CclStreamSchemaImpl(schemaName, schemaDesc, fields);
    }

    /**
     * For a node-set result, str() gives the string value of the first node in document order, and
     * "" when the set is empty.
     */
    private String getStringValue(final XObject xo) throws TransformerException {
        if (xo == null) {
            return "";
        }

        return xo.str();
    }

    public String getCategory() {
        return category;
    }

    public List getInputStreams() {
        return inputStreams;
    }

    /**
     * Delegates the empty test to ImplUtils.hasValue, the same check used for names during
     * parsing.
     */
    public boolean hasCategory() {
        return ImplUtils.hasValue(category);
    }
}
