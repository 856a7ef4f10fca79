/*
 * Names of HTTP headers: the standard Content-Length plus custom X- headers for a username and
 * password, the stream format, and request options and message counts.
 */
package com.zalvazo.util;

public interface IOConstants
{
    String CONTENT_LENGTH = "Content-Length";
    
    String X_C8_USERNAME = "X-C8-Username";
    String X_C8_PASSWORD = "X-C8-Password";
    
    /**
     * Fields declared in an interface are implicitly public, static and final, so these explicit
     * modifiers make no difference compared with the other constants.
     */
    static final String X_C8_RQ_STARTING_AT =  "X-C8RQ-StartingAt";
    static final String X_C8_RQ_AT_MOST = "X-C8RQ-AtMost";
    static final String X_C8_RQ_TIMEOUT = "X-C8RQ-Timeout";
    static final String X_C8_RQ_ACKNOWLEDGE_RECEIVED = "X-C8RQ-AcknowledgeReceived";
    static final String X_C8_RQ_ACKNOWLEDGE_PROCESSED = "X-C8RQ-AcknowledgeProcessed";
    static final String X_C8_RQ_COOKIE = "X-C8RQ-Cookie";
    
    String X_C8_STREAM_FORMAT = "X-C8-StreamFormat";
    String X_C8_RQ_SOURCE_ID = "X-C8RQ-SourceID";
    String X_C8_RQ_AVAILABLE_COUNT = "X-C8RQ-AvailableCount";
    String X_C8_RQ_MESSAGE_COUNT = "X-C8RQ-MessageCount";
    String X_C8_RQ_FIRST_MESSAGE = "X-C8RQ-FirstMessage";
    String X_C8_RQ_FIRST_AVAILABLE = "X-C8RQ-FirstAvailable";
    String X_C8_RQ_SEND_AT_MOST = "X-C8RQ-SendAtMost";
    String X_C8_RQ_KEEP_FOR_HINT = "X-C8RQ-KeepForHint";
    String X_C8_RQ_KEEP_FOR = "X-C8RQ-KeepFor";
    String X_C8_RQ_WAIT_UNTIL_PROCESSED = "X-C8RQ-WaitUntilProcessed";
    
    
    
}
