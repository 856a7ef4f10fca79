/*
 * A tuple with no descriptor, keyed by arbitrary non-null map keys, in which every value is stored
 * as a TupleFieldValueString built from the value's toString(), or an empty one for null. Only
 * name-based access works: the positional accessors, the list setter, binary streaming and getSize
 * all throw, and isCompatibleWithBinaryFormat reports false. getValue and getValues hand out
 * copies made with makeACopy, so callers cannot change the stored values. XML output matches
 * TupleImpl's element layout.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.io.TupleOutputContext;
import com.zalvazo.util.MapConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A tuple without accessible descriptor.
 */
public class TupleWithoutDescriptor extends TimestampedMessage implements Tuple {
    /**
     * Field name to TupleFieldValueString; it is replaced wholesale by setValuesFromMap and
     * updated in place by setValue.
     */
    private Map m;
    private boolean negative = false;

    public TupleWithoutDescriptor (Map m, Timestamp ts) {
        super(ts);
        setValuesFromMap(m);
    }

    /**
     * this.m is replaced by a new map before the loop, so a null key found midway leaves a partly
     * filled map; setValues relies on this and restores the old map on failure.
     */
    private void setValuesFromMap (Map m) {
        this.m = new HashMap();
        Iterator ii = m.entrySet().iterator();
        while (ii.hasNext()) {
            Map.Entry me = (Map.Entry)ii.next();
            Object key = me.getKey();
            Object val = me.getValue();
            checkKey(key);
            TupleFieldValue fv;
            // Any value type is accepted and reduced to its string form; for example the Integer 5
            // is stored as the string "5".
            fv = (val == null) ? new TupleFieldValueString() : new TupleFieldValueString(val.toString());
            this.m.put(key, fv);
        }
    }

    private void checkKey (Object key) {
        if (key == null)
            throw new IllegalArgumentException ("null key value passed");
    }

    public boolean isNegative () {
        return negative;
    }

    public void setNegative (boolean negative) {
        this.negative = negative;
    }

    public void setValueAt (int pos, Object v) {
        throw new IllegalArgumentException ("Can't use this method");
    }

    /**
     * An existing key is overwritten and an unknown key is added, because no descriptor limits the
     * field names.
     */
    public void setValue (String key, Object v) {
        checkKey(key);
        if (v == null)
            v = new TupleFieldValueString();
        else
            v = new TupleFieldValueString(v.toString());
        m.put(key, v);
    }

    public TupleFieldValue getValueAt (int pos) {
        throw new IllegalStateException ("Can't use this method");
    }

    /**
     * An unknown key throws here, whereas TupleImpl resolves names through its descriptor.
     */
    public TupleFieldValue getValue (String key) {
        checkKey(key);
        Object ret = m.get(key);
        if (ret == null)
            throw new IllegalArgumentException ("No field named '" + key + "' in the tuple");
        assert ret instanceof TupleFieldValueString;
        return ((TupleFieldValue)ret).makeACopy();
    }

    public TupleDescriptor getTupleDescriptor () {
        return null;
    }

    /**
     * The old map is kept in save so that a failing call leaves the tuple unchanged.
     */
    public void setValues (Map m) {
        Map save = this.m;
        boolean ok = false;
        try {
            setValuesFromMap(m);
            ok = true;
        } finally {
            if (!ok)
                this.m = save;
        }
    }

    public Map getValues ()  {
        Map ret = new HashMap();
        Iterator ii = m.entrySet().iterator();
        while (ii.hasNext()) {
            Map.Entry me = (Map.Entry)ii.next();
            ret.put(me.getKey(), ((TupleFieldValue)me.getValue()).makeACopy());
        }
        return ret;
    }

    /**
     * The internal map is passed directly, without the copies that getValues makes.
     */
    public Map getValuesAsStrings () {
        return MapConverter.mapStringObject2MapStringString(m);
    }

    public void setValues (List c) {
        throw new IllegalArgumentException ("Can't use this method for this tuple");
    }

    public void toStream (TupleOutputContext ctx) throws IOException {
        throw new IOException ("Can't write this kind of tuple");
    }

    public void fromArray (byte[] ary) throws IOException {
        throw new IOException ("Can't read this kind of tuple");
    }

    /**
     * This throws because the binary frame size cannot be computed without a descriptor.
     */
    public int getSize () {
        throw new IllegalStateException ("Can't determine size of this kind of tuple");
    }

    public int getMagic () {
        return MAGIC_NUMBER;
    }

    public String toXML() throws IOException {
        Document doc = new DocumentImpl ();
        Element root = toXMLElement(doc);
        doc.appendChild(root);

        OutputFormat format    = new OutputFormat(doc);
        StringWriter stringOut = new StringWriter();
        XMLSerializer serial   = new XMLSerializer(stringOut,format);
        format.setIndent(2);
        format.setIndenting(true);
        format.setOmitXMLDeclaration(true);

        serial.setNamespaces(true);
        serial.asDOMSerializer();
        serial.serialize(doc.getDocumentElement());

        return stringOut.toString();
    }
    public Element toXMLElement (Document doc) throws IOException {
        Element root = doc.createElementNS(CPXNS, "Tuple");
        // As in TupleImpl, the Type attribute is written only for negative tuples. Field order
        // follows HashMap iteration, so it is not fixed.
        if (isNegative())
            root.setAttribute("Type", "Negative");
        root.setAttribute(TIMESTAMPATTRNAME, Long.toString(getTimestamp().toMicroSeconds()));

        Iterator ii = m.entrySet().iterator();
        while (ii.hasNext()) {
            Map.Entry me = (Map.Entry)ii.next();
            Element fld = doc.createElementNS(CPXNS, "Field");
            fld.setAttribute("Name", me.getKey().toString());
            TupleFieldValue fv = (TupleFieldValue)me.getValue();
            if (fv.isNull()) {
                fld.setAttribute("State", "NA");
            } else {
                fld.appendChild(doc.createTextNode(fv.toString()));
            }
            root.appendChild(fld);
        }
        
        return root;
    }

    public boolean isCompatibleWithBinaryFormat () {
        return false;
    }
}
