package com.zalvazo.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * A class which represents management of temporary files.
 */
public class TmpFileUtils
{
    /**
     * Makes a temporary file, in the directory named by the
     * c8.tmpDirectory system property if it is set, and adds it
     * to the created list.
     */
    public static File makeTmpFile(String extension,
                                   List /*File*/ created,
                                   OutputStream info)
        throws IOException
    {
        // If set, the directory must already exist, or createTempFile throws.
        String tmpDirectory = System.getProperty("c8.tmpDirectory");
        File f;
        if (tmpDirectory != null) {
            // The prefix "tmp" satisfies createTempFile's three-character minimum, and a null
            // extension becomes ".tmp".
            f = File.createTempFile("tmp", extension, new File(tmpDirectory));
        }
        else {
            f = File.createTempFile("tmp", extension);
        }
        // The file is recorded before any output, so the caller's list can drive cleanup. Nothing
        // here deletes it.
        created.add(f);
        if (info != null) {
            new PrintStream(info).println("Info: created temporary file: " +
                f.getAbsolutePath());
        }
        return f;
    }

}
