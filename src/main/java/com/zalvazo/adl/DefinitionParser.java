/*
 * Turns an XML string of adapter definitions into a list of AdapterDefinitionImpl objects, each
 * holding its own AdapterParameterImpl list. parseAdapterDefinitions parses the text into a DOM
 * with external entities and DTD loading turned off. It then reads values with XPath queries that
 * resolve the x prefix through one shared static PrefixResolver, and getStringNodeValue handles
 * each child-text lookup. Missing or non-numeric number fields fall back to defaults, while parse
 * or XPath errors propagate to the caller.
 */
package com.zalvazo.adl;

import com.zalvazo.util.BooleanParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DefinitionParser {
    /**
     * XPath steps written as x:Name match only elements in this namespace.
     */
    private static final String ADL_NS_URI = "http://www.zalvazo.com/adl/2005/07/";
    
    /**
     * Maps the single prefix x, used by every query here, to ADL_NS_URI. It keeps no state, so one
     * static instance serves all calls.
     */
    private static PrefixResolver prfxRslvr = new PrefixResolver() {
        public boolean handlesNullPrefixes() { return false; }
        public String  getBaseIdentifier() { return "x"; }
        public String  getNamespaceForPrefix(String prefix) {
            if (prefix.equals("x")) {
                return ADL_NS_URI;
            }
            // Any other prefix throws, so a query that uses a new prefix needs a new branch here.
            throw new IllegalStateException("unexpected workspace received: "+prefix);
        }

        public String  getNamespaceForPrefix(String prefix, Node context) {
            return getNamespaceForPrefix(prefix);
        }
    };

    /**
     * Returns one entry per matching definition element, in document order. A document with none
     * gives an empty list.
     */
    public static List parseAdapterDefinitions(String xml) throws Exception {
        List ret = new ArrayList();
        
        DOMParser parser = new DOMParser();
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(new InputSource(new StringReader(xml)));
        Document doc = parser.getDocument();
        Element root = doc.getDocumentElement();

        // The // step searches every depth below the root, so definitions inside any wrapper
        // element are found.
        XObject res = XPathAPI.eval(root, "//x:AdapterDefinition", prfxRslvr);
        
        NodeList defs = res.nodelist();
        if (defs != null) {
            for (int i = 0; i < defs.getLength(); i++) {
                Node defNode = defs.item(i);
                if (defNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element defElmnt = (Element) defNode;
                    
                    // By the DOM standard, getAttribute returns an empty string for a missing
                    // attribute, so type and direction are never null.
                    String type = defElmnt.getAttribute("Name");
                    String direction = defElmnt.getAttribute("Direction");
                    String screenName = getStringNodeValue(defElmnt, "x:ScreenName");
                    String vendor = getStringNodeValue(defElmnt, "x:Vendor");
                    String version = getStringNodeValue(defElmnt, "x:Version");
                    boolean enabled = BooleanParser.parse(getStringNodeValue(defElmnt, "x:Enabled"));
                    String description = getStringNodeValue(defElmnt, "x:Description");
                    String documentation = getStringNodeValue(defElmnt, "x:Documentation");

                    List parameters = new ArrayList();
                    // The path is relative to defElmnt, so each definition collects only its own
                    // parameters.
                    NodeList paramNodes =
                        XPathAPI.eval(defElmnt, "x:InstanceParameterDefinitions/x:Parameter", prfxRslvr).nodelist();
                    for (int j = 0; j < paramNodes.getLength(); j++) {
                        Node paramNode = paramNodes.item(j);
                        if (paramNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element paramElmnt = (Element) paramNode;
                            
                            String paramName = paramElmnt.getAttribute("Name");
                            // getAttribute matches the qualified name literally, so the type is
                            // found only when the document writes this attribute with the xsi
                            // prefix.
                            String paramType = paramElmnt.getAttribute("xsi:type");
                            String paramScreenName = getStringNodeValue(paramElmnt, "x:ScreenName");
                            String paramDefault = getStringNodeValue(paramElmnt, "x:Default");
                            String paramDescription = getStringNodeValue(paramElmnt, "x:Description");
                            boolean paramRequired = BooleanParser.parse(getStringNodeValue(paramElmnt, "x:Required"));
                            String paramDocumentation = getStringNodeValue(paramElmnt, "x:Documentation");
                            // An absent MultiLine reads as an empty string, which parseInt
                            // rejects, so it becomes 1. A text of 4 gives 4.
                            int multiLine;
                            try { 
                                multiLine = Integer.parseInt(getStringNodeValue(paramElmnt, "x:MultiLine")); 
                            } catch (NumberFormatException e) {
                                multiLine = 1;
                            }
                            // Min and Max fall back to 0 in the same way. The text is not trimmed,
                            // so a value written with surrounding spaces, such as " 5", also
                            // becomes 0.
                            long min;
                            try {
                                min = Long.parseLong(getStringNodeValue(paramElmnt, "x:Min"));
                            } catch (NumberFormatException e) {
                                min = 0;
                            }
                            long max;
                            try {
                                max = Long.parseLong(getStringNodeValue(paramElmnt, "x:Max"));
                            } catch (NumberFormatException e) {
                                max = 0;
                            }
                            parameters.add(new AdapterParameterImpl(paramName, paramType, paramDefault,
                                                                    paramDescription, paramRequired,
                                                                    paramScreenName, paramDocumentation,
                                                                    multiLine, min, max));
                        }
                        
                    }
                    
                    // The comparison ignores case, so Input gives an input adapter. Output, any
                    // other text, or a missing attribute makes isOutput true.
                    ret.add(new AdapterDefinitionImpl(type, screenName,
                                                      direction.equalsIgnoreCase("input"),
                                                      vendor, version, enabled,
                                                      description, documentation, parameters));
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Converts the result to its XPath string value: the text of the first matching node in
     * document order, or an empty string when nothing matches.
     */
    private static String getStringNodeValue(Element defElmnt, String xpath) throws TransformerException {
        return XPathAPI.eval(defElmnt, xpath, prfxRslvr).str();
    }
}
