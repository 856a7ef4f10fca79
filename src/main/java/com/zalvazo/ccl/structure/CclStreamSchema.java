package com.zalvazo.ccl.structure;

import com.zalvazo.tuple.TupleDescriptor;

import java.util.List;

/**
 * Ordered view of a stream's fields. The position used by getFieldAt() matches the order of
 * getFields().
 */
public interface CclStreamSchema {
    /**
     * The fields in order in the schema.
     * @return A list of <code>CclStreamSchemaField</code> objects.
     */
    public List getFields();
    /**
     * The number of fields in the schema.
     */
    public int getFieldCount();
    /**
     * Used to retrieve the <code>CclStreamSchemaField</code>
     * object in a specific ordinal position within the schema.
     * @param position Must be a value greater than or equal to
     * 0 and less than <code>getFieldCount()</code>.
     * @return The <code>CclStreamSchemaField</code> object at
     * the specified ordinal position.
     */
    public CclStreamSchemaField getFieldAt(int position);
    /**
     * Retrieves a field by name.
     * @param name The name of a schema field.
     * @return The <code>CclStreamSchemaField</code> object with the
     * specified name, or null if there is no such field in the schema.
     */
    public CclStreamSchemaField getFieldByName(String name);
    /**
     * Gets a <code>TupleDescriptor</code> object representing
     * this schema.
     */
    public TupleDescriptor toTupleDescriptor();
    
    /**
     * The name, hasName and description members follow the same convention as CclStream.
     */
    public String getName();
    public boolean hasName();
    public boolean hasDescription();
    public String getDescription();
}
