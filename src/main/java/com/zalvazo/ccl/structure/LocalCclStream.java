/*
 * Marker subtype of CclStream for local streams; it adds no members.
 */
package com.zalvazo.ccl.structure;

public interface LocalCclStream extends CclStream {

}
