package com.zalvazo.tuple;

/** 
 * This represents a tuple flowing in an EP, or a chunk of tuples.
 * There are two current implementations of this: {@link Tuple}
 * and {@link MessageBundle}.
 */
public interface Message extends Timestamped {
    /** 
     * This method returns true, if this message can be written in the binary format.
     */
    public boolean isCompatibleWithBinaryFormat ();
}
