/*
 * Checked exception built around either a cause exception or a message.
 */
package com.zalvazo.adapter;

public class JMSAdapterException extends Exception {
	public JMSAdapterException(Exception e) {super(e);};
	public JMSAdapterException(String message) {super(message);};
}
