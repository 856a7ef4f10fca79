/*
 * Bridges JMS to a stream: each delivered message becomes a row that is pushed to cclUrl with
 * SendTool.sendRow. A map message becomes a HashMap from each map name to its value. A text
 * message fills the single string field of a tuple built from the descriptor parsed in the
 * constructor. Other message types are ignored. JMS errors are printed to standard error and not
 * rethrown to the provider.
 */
package com.zalvazo.adapter;

import com.zalvazo.toolbox.SendTool;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.impl.MessageFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class MsgListener implements MessageListener
{
    // TupleDescriptor with a single string field, used for text messages
    private static final String xmlSchema = "<TupleDescriptor xmlns=\"http://www.zalvazo.com/cpx/2004/03/\" " + 
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Name=\"xmlSchemaTD\">" + 
            "  <Field Name=\"StringField\" xsi:type=\"StringFieldType\"/>" + 
            "</TupleDescriptor>";
    String cclUrl = null;
    
    /**
     * Stays null if parsing xmlSchema fails, and then every text message ends in the error path of
     * onMessage.
     */
    private TupleDescriptor td = null;
    
    public MsgListener(String cclUrl)
    {
        this.cclUrl = cclUrl;
        
        try {
            this.td = Toolbox.readTupleDescriptorFromString(xmlSchema);
        }
        catch(IOException ioE)
        {
            System.err.println("IOException was caught: " + ioE);
        }
    }
    
    public void onMessage(Message msg) {
        try {
            if ( msg instanceof MapMessage )
            {
                HashMap row = new HashMap();                
    
                MapMessage mMsg = (MapMessage)msg;
    
                Enumeration names = mMsg.getMapNames();
                
                // Copies each entry unchanged, so the row's keys are exactly the message's map
                // names and its values keep the objects getObject returns.
                while ( names.hasMoreElements() )
                {
                    String name = (String) names.nextElement();
                    Object value = mMsg.getObject(name);
                    row.put(name, value);
                }
                
                SendTool.sendRow(cclUrl, row);
            }
            else if ( msg instanceof TextMessage )
            {
                if ( this.td != null )
                {
                    Tuple tuple = MessageFactory.newTuple(this.td);
                    TextMessage tM = (TextMessage)msg;
                    // Index 0 is the only field xmlSchema declares.
                    tuple.setValueAt(0, tM.getText());
                    SendTool.sendRow(cclUrl, tuple);
                }
                else
                {
                    // Thrown so the shared catch below reports the missing descriptor; nothing is
                    // sent for this message.
                    throw new JMSException("TupleDescriptor was not initialized.");
                }
            }
        }
        catch(JMSException jE)
        {
            System.err.println("Exception in listener: " + jE);
        }
       
        
     }
    
    
}
