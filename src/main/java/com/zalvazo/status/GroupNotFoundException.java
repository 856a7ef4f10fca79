package com.zalvazo.status;

/**
 * An exception that is thrown when a 
 * reference to a group that
 * does not exist within a workspace
 * is encountered.
 */
public class GroupNotFoundException
               extends StatusException {

    /**
     * Package-private, so only code in this package can raise it; the name is quoted in the
     * message as given, and a null name prints as null.
     */
    GroupNotFoundException(String groupName) {
        super("Could not find group `" +
               groupName + '\'');
    }

    /**
     * Index form of the same error, for lookups by zero-based group position.
     */
    GroupNotFoundException(int groupIndex) {
        super("Could not find group "
              + " at position "
              + groupIndex);
    }
}
