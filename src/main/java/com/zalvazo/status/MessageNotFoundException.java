/*
 * Builds the error for a message lookup that fails, where the group, object and message are each
 * given by name or by position, with one constructor for each of the eight combinations. Each
 * constructor passes finished text to StatusException and lists the message first, then the
 * object, then the group, which is the reverse of the parameter order. The constructors have
 * package access, so only code in this package can raise this error.
 */
package com.zalvazo.status;

/**
 * An exception that is thrown when a 
 * reference to a message within an object of 
 * a group that does not exist within a workspace
 * is encountered.
 */

public class MessageNotFoundException
               extends StatusException {

    /**
     * A name is quoted and printed as given, so a null name appears as "null" through string
     * concatenation.
     */
    MessageNotFoundException(String groupName,
                             String objectName,
                             String messageName) {
        super("Could not find message `" +
               messageName +
               "' of object `" +
               objectName +
               "' of group '" +
               groupName + "'");
    }

    MessageNotFoundException(String groupName,
                             String objectName,
                             int messageIndex) {
        super("Could not find message "
              + "at position "
              + messageIndex
              + " of object `"
              + objectName
              + "' of group '"
              + groupName + "'");
    }

    /**
     * For example, ("G", 2, "m") gives "Could not find message `m' of object at position 2 of
     * group 'G'".
     */
    MessageNotFoundException(String groupName,
                             int objectIndex,
                             String messageName) {
        super("Could not find message `" +
               messageName +
               "' of object "
              + "at position "
              + objectIndex +
               " of group '" +
               groupName + "'");
    }

    MessageNotFoundException(String groupName,
                             int objectIndex,
                             int messageIndex) {
        super("Could not find message "
              + "at position "
              + messageIndex
              + " of object "
              + "at position "
              + objectIndex +
               " of group '" +
               groupName + "'");
    }
    /**
     * A group given by position is printed unquoted as the last part of the text, for example "...
     * of group at position 4".
     */
    MessageNotFoundException(int groupIndex,
                             String objectName,
                             String messageName) {
        super("Could not find message `" +
               messageName +
               "' of object `" +
               objectName +
               "' of group at position " +
               groupIndex);
    }

    MessageNotFoundException(int groupIndex,
                             String objectName,
                             int messageIndex) {
        super("Could not find message "
              + "at position "
              + messageIndex
              + " of object `"
              + objectName +
               "' of group at position " +
               groupIndex);
    }

    MessageNotFoundException(int groupIndex,
                             int objectIndex,
                             String messageName) {
        super("Could not find message `"
              + messageName
              + "' of object "
              + "at position "
              + objectIndex +
               " of group at position " +
               groupIndex);
    }

    /**
     * For example, (1, 2, 3) gives "Could not find message at position 3 of object at position 2
     * of group at position 1". The order is reversed because the message is named first.
     */
    MessageNotFoundException(int groupIndex,
                             int objectIndex,
                             int messageIndex) {
        super("Could not find message "
              + "at position "
              + messageIndex
              + " of object "
              + "at position "
              + objectIndex +
               " of group at position " +
               groupIndex);
    }
}
