/*
 * Builds CCL StreamSchema XML text from either a CCX tuple descriptor or a CclStreamSchema, using
 * a DOM document that XmlToString serializes at the end. Both builders produce the same shape. The
 * root is a StreamSchema element carrying Name and xsi:type, it has one Columns child, and that
 * child holds one Column per field in index order. Descriptor field types are translated through a
 * fixed lookup table. CclStreamSchema fields supply their own type string unchanged.
 */
package com.zalvazo.tuple;

import com.zalvazo.ccl.Constants;
import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.CclStreamSchemaField;
import com.zalvazo.util.XmlConstants;
import com.zalvazo.util.XmlToString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TupleDescriptorUtilities {
	/**
	 * The static block fills this table once. Keys are the strings returned by the field types'
	 * getFieldType(), and values are the xsi:type names written on Column elements.
	 */
	private static Map ccxType2CclTypeMap = new HashMap();
	static {
		ccxType2CclTypeMap.put("StringFieldType", "StringColumnType");
		ccxType2CclTypeMap.put("BooleanFieldType", "BooleanColumnType");
		ccxType2CclTypeMap.put("FloatFieldType", "FloatColumnType");
		ccxType2CclTypeMap.put("IntegerFieldType", "IntegerColumnType");
		ccxType2CclTypeMap.put("LongFieldType", "LongColumnType");
		ccxType2CclTypeMap.put("IntervalD2SFieldType", "IntervalColumnType");
		ccxType2CclTypeMap.put("TimeFieldType", "TimestampColumnType");
		ccxType2CclTypeMap.put("BlobFieldType", "BlobColumnType");
		ccxType2CclTypeMap.put("XmlFieldType", "XmlColumnType");
	}

	public static String TupleDescriptorToSchema (String schemaName, TupleDescriptor tupleDesc) throws Exception {
		return (tupleDescriptorToSchema (schemaName, tupleDesc));
	}
	
	public static String tupleDescriptorToSchema (String schemaName, TupleDescriptor tupleDesc) throws Exception {
		Document doc = new DocumentImpl();
		Element columnsEl;
		
		Element root = doc.createElementNS (Constants.CCLNS, "StreamSchema");
		root.setAttribute ("Name", schemaName);
		root.setAttributeNS (XmlConstants.XSINS, "type", "StreamSchema");
		columnsEl = doc.createElementNS (Constants.CCLNS, "Columns");
		root.appendChild (columnsEl);
		
		// Example: a field "price" whose type is FloatFieldType becomes a Column with Name="price"
		// and xsi:type="FloatColumnType".
		for (int i = 0; i < tupleDesc.getFieldCount(); i++) {
			TupleDescriptorField fld = tupleDesc.getField (i);
			Element fldEl;
			
			fldEl = doc.createElementNS (Constants.CCLNS, "Column");
			fldEl.setAttribute ("Name", fld.getName());
			// An unmapped type throws IllegalArgumentException here, so the whole conversion fails
			// and no partial XML is returned.
			fldEl.setAttributeNS (XmlConstants.XSINS, "type", ccxType2CclType(fld.getFieldType()));
			columnsEl.appendChild (fldEl);
		}
		
		doc.appendChild (root);
		return (XmlToString.xmlToString(doc));
	}
	
	private static String ccxType2CclType (String ccxType) {
		if (ccxType2CclTypeMap.containsKey(ccxType)) {
			return ((String) ccxType2CclTypeMap.get (ccxType));
		}
		// The message quotes the offending type name. A type that is not in the table never yields
		// a null attribute value, because this line throws first.
		throw new IllegalArgumentException ("Invalid CCX type: `" + ccxType + "'");
	}
	
	public static String scclStreamSchemaToSchema (CclStreamSchema sch) throws IOException {
		Document doc = new DocumentImpl();
		Element columnsEl;
		
		Element root = doc.createElementNS (Constants.CCLNS, "StreamSchema");
		root.setAttribute ("Name", sch.getName());
		root.setAttributeNS (XmlConstants.XSINS, "type", "StreamSchema");
		columnsEl = doc.createElementNS (Constants.CCLNS, "Columns");
		root.appendChild (columnsEl);
		
		for (int i = 0; i < sch.getFieldCount(); i++) {
			CclStreamSchemaField fld = sch.getFieldAt (i);
			Element fldEl;
			
			fldEl = doc.createElementNS (Constants.CCLNS, "Column");
			fldEl.setAttribute ("Name", fld.getName());
			// Unlike the descriptor path, there is no translation here: the field's type string is
			// written as given.
			fldEl.setAttributeNS (XmlConstants.XSINS, "type", fld.getFieldTypeStr());
			columnsEl.appendChild (fldEl);
		}
		
		doc.appendChild (root);
		return (XmlToString.xmlToString(doc));
	}
}
