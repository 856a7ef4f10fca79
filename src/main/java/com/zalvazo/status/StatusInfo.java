package com.zalvazo.status;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;

/**
 * The basic interface for workspace status informators.  
 * A workspace contains zero or more groups, each group
 * contains zero or more objects, and each object contains
 * zero or more messages.  The functions for this interface
 * are designed to allow both name-based access to messages
 * and ordinal-based access to messages.  In almost all
 * cases, message values are retrieved as a Tuple (in the case
 * that the caller wants to extrapolate values) or as a string
 * (in the case that the caller simply wants to for example,
 *  display the values).
 * <p>
 * Note that an object within a group may be the same or different
 * from the same named object in a group in a different workspace.
 * for example, one workspace may have an object call TheObject
 * which has a schema of (a INTEGER, b FLOAT).  Another workspace
 * may have another group, with an object of the same name, but
 * with a different schema, e.g. (x INTEGER, y INTEGER, z VARCHAR(50)).
 * <p>
 * To enumerate the contents of the data counts, one may
 * use the following (pseudo code):
 * <verbatim>
 *   for (groupsInWS) {
 *      groupName = GetGroupName;
 *      for (objectsInGroup) {
 *          objName = GetObjectName;
 *          groupQualifiedObjName = groupName + ":" + objName;
 *          profile = wsInfo.getProfile (groupQualifiedObjName);
 *          schema = wsInfo.getSchema (groupQualifiedObjName);
 *          messageCount = getMessageCount (...)
 *          for (messages) {
 *              get value via GetMessage and report on it.
 *          }
 *      }
 *  }
 * </verbatim>
 * <p>
 * <p>
 * A workspace may be in three states:
 * <p>
 *     - no application loaded
 * <p>
 *     - suspended
 * <p>
 *     - running
 */
public interface StatusInfo {

    /**
     * Retrieves the actual message of an object of a group at a named message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException&nbsp;SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */
    Tuple getMessage(String groupName,
             String objectName,
             String messageName)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */
    boolean hasMessage (String groupName,
                        String objectName,
                        String messageName);

    /**
     * Retrieves a textual display of an object of a group at a named message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */
    String getValue(String groupName,
                    String objectName,
                    String messageName)
           throws StatusException;

    /**
     * Retrieves the actual message of an object of a group at a ordinally ordered message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */
    Tuple getMessage (String groupName,
             String objectName,
             int messageIndex)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */
    boolean hasMessage (String groupName,
                        String objectName,
                        int messageIndex);

    /**
     * Retrieves a textual display of an object of a group at a ordinally ordered message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (String groupName,
                     String objectName,
                     int messageIndex)
           throws StatusException;

    /**
     * Retrieves the actual message of an ordinally ordered object of a named group at a named message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (String groupName,
             int objectIndex,
             String messageName)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (String groupName,
                        int objectIndex,
                        String messageName);

    /**
     * Retrieves a textual display of an ordinally ordered object of a named group at a named message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (String groupName,
                     int objectIndex,
                     String messageName)
           throws StatusException;

    /**
     * Retrieves the actual message of an object of a ordinally ordered group at a named message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (int groupIndex,
             String objectName,
             String messageName)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (int groupIndex,
                        String objectName,
                        String messageName);

    /**
     * Retrieves a textual display of an object of a ordinally ordered group at a named message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (int groupIndex,
                     String objectName,
                     String messageName)
           throws StatusException;

    /**
     * Retrieves the actual message of an ordinally ordered object of a named group at a ordinally ordered message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (String groupName,
             int objectIndex,
             int messageIndex)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (String groupName,
                        int objectIndex,
                        int messageIndex);

    /**
     * Retrieves a textual display of an ordinally ordered object of a named group at a ordinally ordered message position.  
     * @param groupName The case-insensitive name of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (String groupName,
                     int objectIndex,
                     int messageIndex)
           throws StatusException;

    /**
     * Retrieves the actual message of an object of an ordinally ordered group at an ordinally ordered message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (int groupIndex,
             String objectName,
             int messageIndex)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (int groupIndex,
                        String objectName,
                        int messageIndex);

    /**
     * Retrieves a textual display of an object of an ordinally ordered group at a ordinally ordered message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectName The case-insensitive object name of the group we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (int groupIndex,
                     String objectName,
                     int messageIndex)
           throws StatusException;

    /**
     * Retrieves the actual message of an object of a ordinally ordered group at a named message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (int groupIndex,
             int objectIndex,
             String messageName)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (int groupIndex,
                        int objectIndex,
                        String messageName);

    /**
     * Retrieves a textual display of an object of a ordinally ordered group at a named message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageName The case-insensitive name of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (int groupIndex,
                     int objectIndex,
                     String messageName)
           throws StatusException;

    /**
     * Retrieves the actual message of an object of a ordinally ordered group at an ordinally ordered message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    Tuple getMessage (int groupIndex,
             int objectIndex,
             int messageIndex)
          throws StatusException;

    /**
     * Determines if the message exists.
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @return true if the message exists.
     */

    boolean hasMessage (int groupIndex,
                        int objectIndex,
                        int messageIndex);

    /**
     * Retrieves a textual display of an object of a ordinally ordered group at an ordinally ordered message position.  
     * @param groupIndex The ordinal (zero-based) index of the group we are accessing.
     * @param objectIndex The ordinal (zero-based) index of the object we are accessing.
     * @param messageIndex The ordinal (zero-based) index of the message
     *   of the object we are accessing.
     * @exception StatusException SQLException
     *   may be thrown if there is a networking error.
     * @exception GroupNotFoundException may result
     *   if the input group name was not found in this workspace.
     * @exception ObjectNotFoundException may result
     *   if the input object name was not found in the named group.
     * @exception MessageNotFoundException may result 
     *   if the message for a named message was not found within a named object.
     * @return The message located in the object of the named group and named message.
     */

    String getValue (int groupIndex,
                     int objectIndex,
                     int messageIndex)
           throws StatusException;

    /**
     * Number of groups in the workspace; valid group indexes run from 0 to this count minus one.
     */
    int getGroupCount();

    /**
     * Maps a zero-based group position to its name; an index outside the range throws
     * GroupNotFoundException.
     */
    String getGroupName (int groupIndex)
           throws GroupNotFoundException;

    /**
     * Number of objects in the named group; throws if the group does not exist, so a missing group
     * is never reported as a count of zero.
     */
    int getObjectCount (String groupName)
            throws GroupNotFoundException;

    /**
     * Same count, with the group chosen by position.
     */
    int getObjectCount (int groupIndex)
            throws GroupNotFoundException;

    /**
     * Object name at a zero-based position; fails on either an unknown group or a position outside
     * the group.
     */
    String getObjectName (String groupName,
                          int objectIndex)
           throws GroupNotFoundException,
                  ObjectNotFoundException;

    /**
     * Same lookup, with the group chosen by position.
     */
    String getObjectName (int groupIndex,
                          int objectIndex)
           throws GroupNotFoundException,
                  ObjectNotFoundException;

    /**
     * Number of messages in an object; indexes passed to getMessage and getValue must be below
     * this count.
     */
    int getMessageCount (String groupName,
                          String objectName)
          throws GroupNotFoundException,
                 ObjectNotFoundException;

    /**
     * Message count with the object chosen by position.
     */
    int getMessageCount (String groupName,
                         int objectIndex)
          throws GroupNotFoundException,
                 ObjectNotFoundException;

    /**
     * Message count with both group and object chosen by position.
     */
    int getMessageCount (int groupIndex,
                         int objectIndex)
          throws GroupNotFoundException,
                 ObjectNotFoundException;

    /**
     * Message count with the group chosen by position and the object by name.
     */
    int getMessageCount (int groupIndex,
                         String objectName)
          throws GroupNotFoundException,
                 ObjectNotFoundException;

    /**
     * Message name at a zero-based position; declared with the broader StatusException, so a
     * missing message can also be reported here.
     */
    String getMessageName (String groupName,
                           String objectName,
                           int messageIndex)
           throws StatusException ;

    /**
     * Same lookup, with the object chosen by position.
     */
    String getMessageName (String groupName,
                           int objectIndex,
                           int messageIndex)
           throws StatusException ;

    /**
     * Same lookup, with group and object both chosen by position.
     */
    String getMessageName (int groupIndex,
                           int objectIndex,
                           int messageIndex)
           throws StatusException ;

    /**
     * Returns the timestamp of when this status information
     * was gathered.
     * @return the timestamp when this status information was gathered.
     */
    Timestamp getTimestamp();
}
