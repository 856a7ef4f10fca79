package com.zalvazo.status;

import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.TupleDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for working with status information.   
 */
public class StatusUtils {
    /**
     * Obtain the status message descriptor.
     * @return The status message descriptor.
     */
    public static TupleDescriptor getStatusMessageDescriptor () {
        // Shares the descriptor held by the implementation class, so every caller sees one schema
        // for status messages.
        return StatusInfoImpl.td;
    }

    /**
     * Convenience function for extracting the names of all of the applications
     * from within a workspace.
     * @param url Url of the server.
     * @param wsName Name of the workspace.
     * @return List of String
     */
    public static List getNamesOfApplicationsInWorkspace (URL url, String wsName)
                       throws Exception {
        // Holds one application name for each object in the compiler-info group, in object order.
        List ret = new ArrayList ();

        // Fetches a status snapshot once, so every read below comes from the same query of the
        // server.
        StatusInfo status = Toolbox.getWorkspaceStatus (url, wsName);
        // The object count is read again on every pass; a missing group throws instead of
        // returning an empty list.
        for (int i =0 ; i < status.getObjectCount ("CclCompilerInfo"); i++) {
            // Each object in this group carries its application name in the message named here.
            String qryName = status.getValue ("CclCompilerInfo", i , "CclName");
            ret.add (qryName);
        }
        return ret;
    }

    /**
     * Convenience function for extracting the names of all of the applications
     * from within a workspace.
     * @param url Url of the server.  See getNamesOfApplicationsInWorkspace (URL url)
     * @param wsName Name of the workspace.
     * @return List of String
     */
    public static List getNamesOfApplicationsInWorkspace (String url, String wsName)
                       throws Exception {
        // A malformed string fails here with MalformedURLException before any connection is made.
        return getNamesOfApplicationsInWorkspace (new URL(url), wsName);
    }
}
