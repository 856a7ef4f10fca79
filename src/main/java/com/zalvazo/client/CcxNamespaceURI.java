/*
 * Holds one shared XML namespace URI constant for client code.
 */
package com.zalvazo.client;

public interface CcxNamespaceURI
{
	String CCX_NS_URI = "http://www.zalvazo.com/cpx/2004/03/";
}
