/*
 * Turns the XML text returned by a remote compile into a success flag plus either error text, or
 * warnings and the compiled program text. parseResult must run before the getters return anything
 * but the initial null and false.
 */
package com.zalvazo.toolbox;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteCompilationResult {
    public String getErrors() {
        return errors;
    }

    public String getWarnings() {
        return warnings;
    }

    public String getCpxProgram() {
        return cpxProgram;
    }

    public boolean getResult() {
        return result;
    }
    
    // Parses the String that is the return value from calling compile
    public void parseResult(String compileCallReturn) throws Exception {
        DOMParser parser = new DOMParser();
        // Do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        InputSource source = new InputSource(new StringReader(compileCallReturn));

        parser.parse(source);
        Document doc = parser.getDocument();

        Element root = doc.getDocumentElement();
        // Only the first Result, Errors, Warnings and CpxProgram elements anywhere under the root
        // are read.
        NodeList nodes = root.getElementsByTagName("Result");
        Node tNode = nodes.item(0);
        // Only the exact text "true" counts as success, so "True" leaves result false. A reused
        // instance never resets result to false.
        if (tNode.getFirstChild().getNodeValue().equals("true"))
            result = true;

        if (!result) {
            nodes = root.getElementsByTagName("Errors");
            tNode = nodes.item(0);
            errors = tNode.getFirstChild().getNodeValue();
        }else {
            nodes = root.getElementsByTagName("Warnings");
            tNode = nodes.item(0);
            // An empty Warnings element has no child, so warnings stays null. Errors and
            // CpxProgram are read without this check.
            if (tNode.getFirstChild() != null) {
                warnings = tNode.getFirstChild().getNodeValue();
            }

            nodes = root.getElementsByTagName("CpxProgram");
            tNode = nodes.item(0);
            cpxProgram = tNode.getFirstChild().getNodeValue();
        }
    }

    private String  errors      = null;
    private String  warnings      = null;
    private String  cpxProgram  = null;
    private boolean result      = false;
}
