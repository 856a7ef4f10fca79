/*
 * Describes a stream schema as an ordered field list plus a name-to-position index built once in
 * the constructor, and turns the schema into a TupleDescriptor on demand. The descriptor is built
 * on the first call to toTupleDescriptor and cached in td, so later calls return the same object.
 * The build path depends on a flag read from the system property
 * c8.sccl.alwaysCompileTupleDescriptors when the class is loaded: either the schema is rendered to
 * CCS text and compiled by Toolbox, or a TupleDescriptorType is assembled directly from the field
 * types.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.CclStreamSchemaField;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleDescriptorField;
import com.zalvazo.tuple.TupleDescriptorUtilities;
import com.zalvazo.tuple.descriptor.BlobFieldType;
import com.zalvazo.tuple.descriptor.BooleanFieldType;
import com.zalvazo.tuple.descriptor.FloatFieldType;
import com.zalvazo.tuple.descriptor.IntegerFieldType;
import com.zalvazo.tuple.descriptor.IntervalD2SFieldType;
import com.zalvazo.tuple.descriptor.LongFieldType;
import com.zalvazo.tuple.descriptor.StringFieldType;
import com.zalvazo.tuple.descriptor.TimeFieldType;
import com.zalvazo.tuple.descriptor.TupleDescriptorType;
import com.zalvazo.tuple.descriptor.XmlFieldType;
import com.zalvazo.util.BooleanParser;
import com.zalvazo.util.TmpFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CclStreamSchemaImpl extends NamedDescribableImpl implements CclStreamSchema {

    /**
     * Stored as the caller's list without copying; fld2ndx is built from it only at construction,
     * so the list must not be reordered or changed afterwards or name lookups will point at the
     * wrong positions.
     */
    private List fields;

    /**
     * Field name to Integer position in fields; for fields [a, b] it holds {a=0, b=1}, so
     * getFieldByName("b") resolves to getFieldAt(1).
     */
    private Map fld2ndx = new HashMap();

    /**
     * Cache for toTupleDescriptor; null until the first call succeeds.
     */
    private TupleDescriptor td = null;

    public CclStreamSchemaImpl(String schemaName, String schemaDesc, List fields) {
        super(schemaName, schemaDesc);
        this.fields = fields;
        for (int i = 0; i < fields.size(); i++) {
            CclStreamSchemaField fld = (CclStreamSchemaField) fields.get(i);
            // A repeated name overwrites the earlier entry, so lookups by that name find the last
            // field carrying it.
            fld2ndx.put(fld.getName(), new Integer(i));
        }
    }

    public List getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * An index outside 0 to getFieldCount() - 1 makes List.get throw IndexOutOfBoundsException.
     */
    public CclStreamSchemaField getFieldAt(int ndx) {
        return (CclStreamSchemaField) fields.get(ndx);
    }

    public CclStreamSchemaField getFieldByName(String name) {
        Integer ndx = (Integer) fld2ndx.get(name);
        if (ndx == null)
            throw new IllegalArgumentException("Schema does not contain field named `"
                    + name
                    + "'");
        return getFieldAt(ndx.intValue());
    }

    public TupleDescriptor toTupleDescriptor() {
        if (this.td != null)
            return td;
        // The flag is static and fixed at class load, so changing the system property afterwards
        // does not switch paths.
        if (ALWAYS_COMPILE_TUPLE_DESCRIPTORS) {
            String ccsStr;
            try {
                ccsStr = TupleDescriptorUtilities.scclStreamSchemaToSchema(this);
            } catch (IOException e) {
                throw new IllegalStateException("Could not create a CCS representation of this object");
            }
            try {
                // compileSchema takes a file name, so the text goes to a temporary .ccs file.
                File ccsFile = TmpFileUtils.makeTmpFile(".ccs", new ArrayList(), null);
                // The CCS text is written as UTF-8, and the file is deleted once compilation has
                // returned a descriptor.
                Files.write(ccsFile.toPath(), ccsStr.getBytes("UTF-8"));
                this.td = Toolbox.compileSchema(ccsFile.getPath());
                ccsFile.delete();
            } catch (Exception e) {
                throw new RuntimeException("Could not compile schema");
            }
            return this.td;
        }
        // The direct path creates one descriptor field per schema field in list order, choosing
        // the field class from the type code; for example an INTERVAL field becomes an
        // IntervalD2SFieldType.
        TupleDescriptorType tdObj = new TupleDescriptorType();
        tdObj.setName(this.getName());
        TupleDescriptorField[] tdFields = new TupleDescriptorField[fields.size()];
        for (int i = 0; i < this.fields.size(); i++) {
            CclStreamSchemaField fld = (CclStreamSchemaField) fields.get(i);
            TupleDescriptorField tdFld = null;
            switch (fld.getType()) {
                case CclStreamSchemaField.BLOB_TYPE:
                    tdFld = new BlobFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.BOOLEAN_TYPE:
                    tdFld = new BooleanFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.FLOAT_TYPE:
                    tdFld = new FloatFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.INTEGER_TYPE:
                    tdFld = new IntegerFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.INTERVAL_TYPE:
                    tdFld = new IntervalD2SFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.LONG_TYPE:
                    tdFld = new LongFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.STRING_TYPE:
                    tdFld = new StringFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.TIME_TYPE:
                    tdFld = new TimeFieldType(fld.getName());
                    break;
                case CclStreamSchemaField.XML_TYPE:
                    tdFld = new XmlFieldType(fld.getName());
                    break;
                default:
                    throw new IllegalStateException("Invalid field type: " + fld.getType());
            }
            tdFields[i] = tdFld;
        }
        tdObj.setField(tdFields);
        this.td = tdObj;
        return td;
    }

    public static final boolean ALWAYS_COMPILE_TUPLE_DESCRIPTORS =
            BooleanParser.parse(System.getProperty("c8.sccl.alwaysCompileTupleDescriptors", "false"));
}
