package com.zalvazo.status;

/**
 * An exception that is thrown when a 
 * reference to an object within a group that
 * does not exist within a workspace
 * is encountered.
 */

public class ObjectNotFoundException
               extends StatusException {

    /**
     * Package-private like the other status exceptions; each constructor matches one name-or-index
     * form of the group and object keys.
     */
    ObjectNotFoundException(String groupName,
                            String objectName) {
        super("Could not find object `" +
               objectName +
               "' of group `" +
               groupName + '\'');
    }

    /**
     * Object looked up by zero-based position inside a named group.
     */
    ObjectNotFoundException(String groupName,
                            int objectIndex) {
        super("Could not find object at position "
              + objectIndex + " of group `"
              + groupName + '\'');
    }

    /**
     * Group looked up by position, object by name.
     */
    ObjectNotFoundException(int groupIndex,
                            String objectName) {
        super("Could not find object `" +
               objectName +
               "' of group at position " +
             groupIndex);
    }

    /**
     * Both keys are positions.
     */
    ObjectNotFoundException(int groupIndex,
                            int objectIndex) {
        super("Could not find object at position "
              + objectIndex
              + " of group at position "
              + groupIndex);
    }
}
