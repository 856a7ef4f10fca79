/*
 * Base processor whose only required handler is onTuple; the negative-tuple, reset and tracer
 * handlers do nothing unless overridden, and a bundle is unpacked into these same per-message
 * handlers.
 */
package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;

public abstract class BasicMessageProcessor implements MessageProcessor
{
    public abstract void onTuple(Tuple t);
        
    public void onNegativeTuple(Tuple t) {
    }

    public void onReset(ResetTuple t) {
    }

    public void onTracer(TracerMessage t) {
    }

    public void onBundle(MessageBundle b) {
        // Walks the bundle from position 0 to getMessageCount()-1 and splits tuples on isNegative,
        // as the dispatcher does; messages of any other type, tracers included, are skipped.
        for (int i = 0; i < b.getMessageCount(); i++) {
            Message m = b.getMessageAtPosition(i);
            if (m instanceof Tuple) {
                Tuple t = (Tuple) m;
                if (t.isNegative())
                    onNegativeTuple(t);
                else
                    onTuple(t);
            }
            else if (m instanceof ResetTuple) {
                onReset((ResetTuple) m);
            }
            else if (m instanceof MessageBundle) {
                // A bundle inside a bundle aborts the loop, so any messages after it in the same
                // bundle are not handled.
                throw new IllegalStateException("Nested bundles are not allowed!");
            }
        }
    }
}
