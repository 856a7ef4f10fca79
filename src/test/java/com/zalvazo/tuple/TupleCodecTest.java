/*
 * Round-trips messages through the binary codec and the XML forms. encode writes a message to
 * bytes in the chosen byte order. decode reads the magic from the first four bytes and gives
 * MessageFactory the body between the 8-byte header and the 4-byte trailer. The tests cover every
 * field type in both orders, one big-endian frame byte for byte, tracer and negative-tuple text,
 * and the rejection of an unknown field type.
 */
package com.zalvazo.tuple;

import static org.junit.Assert.*;

import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.tuple.io.TupleOutputContext;
import com.zalvazo.util.HexString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TupleCodecTest {
    /**
     * Opening tag of a descriptor named T; tests append Field elements and the closing tag.
     */
    static final String HEAD = "<TupleDescriptor xmlns=\"http://www.zalvazo.com/cpx/2004/03/\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Name=\"T\">";

    static byte[] encode(Message m, boolean littleEndian) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((Transportable) m).toStream(new TupleOutputContext(bos, littleEndian));
        return bos.toByteArray();
    }

    static Message decode(TupleDescriptor td, byte[] frame) throws IOException {
        // Read big-endian whatever order the frame was written in. The tuple magic has four equal
        // bytes, so it reads the same either way.
        int magic = ((frame[0] & 0xff) << 24) | ((frame[1] & 0xff) << 16) | ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        // Drops the magic and length in front and the 4-byte trailer; for example, a 36-byte frame
        // gives bytes 8 to 31, which is 24 bytes.
        return MessageFactory.make(td, magic, Arrays.copyOfRange(frame, 8, frame.length - 4));
    }

    @Test
    public void everyFieldTypeSurvivesBothByteOrders() throws Exception {
        String[] types = { "Integer", "Long", "Float", "Boolean", "String", "Time", "IntervalD2S", "Blob", "Xml" };
        StringBuilder xml = new StringBuilder(HEAD);
        for (int i = 0; i < types.length; i++) {
            xml.append("<Field Name=\"f" + i + "\" xsi:type=\"" + types[i] + "FieldType\"/>\n");
        }
        TupleDescriptor td = Toolbox.readTupleDescriptorFromString(xml.append("</TupleDescriptor>").toString());
        // One text value per field, in the order of types. 1099511627776 is 2^40, beyond the int
        // range, for the Long field, and the String value holds a non-ASCII letter.
        Object[] values = { "-5", "1099511627776", "1.5", "true", "h\u00e9llo", "1500000", "4", "ABCD", "<a/>" };
        Map row = new HashMap();
        for (int i = 0; i < values.length; i++) row.put("f" + i, values[i]);
        Tuple t = td.makeNewTuple(Timestamp.newInstanceFromMicroSeconds(9), row);
        for (boolean le : new boolean[] { false, true }) {
            Tuple back = (Tuple) decode(td, encode(t, le));
            assertEquals(t, back);
            assertEquals(t.getValueAt(0).hashCode(), back.getValueAt(0).hashCode());
        }
        assertEquals(td, Toolbox.readTupleDescriptorFromString(td.toXML()));
        row.put("f5", new java.sql.Timestamp(-1500)); // 1969-12-31 23:59:58.500 UTC
        // A JDBC Timestamp 1500 ms before the epoch is taken as -1500000 microseconds.
        assertEquals(Long.valueOf(-1500000), td.makeNewTuple(Timestamp.newInstanceFromMicroSeconds(9), row).getValue("f5").toJMSObject());
        row.put("f5", "-500"); // a JDBC Timestamp of it reads back as the same microseconds
        row.put("f5", td.makeNewTuple(Timestamp.newInstanceFromMicroSeconds(9), row).getValue("f5").toJDBCObject());
        // -500 µs is half a millisecond, so reading back -500 shows that the JDBC form keeps the
        // part below one millisecond.
        assertEquals(Long.valueOf(-500), td.makeNewTuple(Timestamp.newInstanceFromMicroSeconds(9), row).getValue("f5").toJMSObject());
    }

    @Test
    public void bigEndianBytesMatchTheWireExample() throws Exception {
        TupleDescriptor td = Toolbox.readTupleDescriptorFromString(HEAD
            + "<Field Name=\"I\" xsi:type=\"IntegerFieldType\"/><Field Name=\"S\" xsi:type=\"StringFieldType\"/></TupleDescriptor>");
        Map row = new HashMap();
        row.put("I", new Integer(7));
        row.put("S", "hi");
        byte[] frame = encode(td.makeNewTuple(Timestamp.newInstanceFromMicroSeconds(9), row), false);
        // 72 hex digits are 36 bytes, and the length field after the magic is 0x24 = 36. The
        // length therefore counts the whole frame, header and trailer included.
        assertEquals("575757570000002400008000000000000000000903000000070000000768690057575757",
            HexString.toHexString(frame).replace("\r\n", "").toLowerCase());
    }

    @Test
    public void tracersAndNegativeTuplesKeepTheirTextInBothFormats() throws Exception {
        TracerMessage tracer = MessageFactory.newTracerMessage(Timestamp.newInstanceFromMicroSeconds(3));
        tracer.setCreationUri("caf\u00e9 \"a\" <b>");
        tracer.setCreationTime(Timestamp.newInstanceFromMicroSeconds(4));
        byte[] frame = encode(tracer, false);
        // getSize() must predict the encoded length exactly, non-ASCII and quoted characters
        // included.
        assertEquals(((Transportable) tracer).getSize(), frame.length);
        // A tracer decodes without a descriptor, so null is passed.
        assertEquals(tracer.getCreationUri(), ((TracerMessage) decode(null, frame)).getCreationUri());
        org.w3c.dom.Element e = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new java.io.ByteArrayInputStream(tracer.toXML().getBytes("UTF-8"))).getDocumentElement();
        // The parser undoes the escaping, so equality shows the quotes, the angle bracket and the
        // non-ASCII letter were written correctly.
        assertEquals(tracer.getCreationUri(), e.getAttribute("CreationUri"));
        Tuple t = MessageFactory.newTuple();
        t.setNegative(true);
        assertTrue(t.toXML().contains("Type=\"Negative\""));
        String s = "1970-01-01 00:00:01.5";
        // Timestamp.valueOf reads the text in the default time zone, so the expected value is that
        // zone's reading rather than 1500.
        assertEquals(Long.valueOf(java.sql.Timestamp.valueOf(s).getTime()), new com.zalvazo.tuple.impl.TupleFieldValueIntervalD2S(s).toJMSObject());
    }

    @Test(expected = IOException.class)
    public void unknownFieldTypeIsAnIOException() throws Exception {
        Toolbox.readTupleDescriptorFromString(HEAD + "<Field Name=\"x\" xsi:type=\"NoSuchFieldType\"/></TupleDescriptor>");
    }
}
