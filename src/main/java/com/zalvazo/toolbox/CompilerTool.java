package com.zalvazo.toolbox;

import com.zalvazo.ccl.structure.ModuleStructure;
import com.zalvazo.ccl.structure.impl.StructureImpl;
import com.zalvazo.util.BooleanParser;
import com.zalvazo.util.TmpFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis.utils.ByteArrayOutputStream;

/**
 * Class for encapsulating calling the lower-level compiler.
 */
class CompilerTool {
    /**
     * Queries the compiler for the reserved words and returns the result.
     * @return the reserved words as a big blob.
     * @exception Exceptions encountered during invocation.
     */
    static String getReservedWords () throws Exception {
        // The compiler path can be overridden with a system property and is trimmed, so a value of
        // only blanks becomes empty.
        String compiler = System.getProperty ("c8.compilerPath", "c8_compiler").trim();
        if (compiler.length() == 0) {
            // An empty path would make exec fail less clearly, so it is rejected up front.
            throw new IllegalStateException ("Invalid compiler path `" + compiler + '\'');
        }
        String strAry[] = new String [2];
        strAry[0] = compiler;
        strAry[1] = "--words";

        // Runs the compiler with only the option that lists reserved words; no input or output
        // files are passed.
        Runtime rt = Runtime.getRuntime ();
        Process proc;
        
        StreamCollector strErr = null;
        // The words are collected from the process's error stream into this buffer, not from
        // standard out.
        OutputStream myOut = new ByteArrayOutputStream (1024);
        
        try {
            proc = rt.exec (strAry);

            // Error output is drained on its own thread, so the child cannot block on a full pipe
            // while waitFor is running.
            strErr = new StreamCollector (proc.getErrorStream (), myOut);
            strErr.start ();
            int status = proc.waitFor ();
            // Interrupt, then join, so the collector has stopped before the buffer is read.
            strErr.interrupt ();
            strErr.join ();
            // Clearing the reference tells the finally block that the thread was already joined.
            strErr = null;
            // A null file name selects the generic wording in the error message.
            checkCompilerReturnCode (status, null);
        }  catch (IOException e) {
            throw new Exception ("Error querying reserved words: " + e.toString () + ".");
        } catch (InterruptedException e) {
            throw new Exception ("Error querying reserved words: " + e.toString () +
                                                           ".");
        } finally {
            // Runs only when exec or waitFor failed after the thread started; it stops the thread
            // so it does not outlive the call.
            if (strErr != null) {
                try {
                    strErr.interrupt ();                           
                    strErr.join ();
                } catch (InterruptedException e) {}
            }
        }
        // Returns whatever the collector copied, decoded with the platform charset.
        return myOut.toString ();
    }

    /**
     * Determines if the return code from c8_compiler is valid.
     * Throws an exception
     * @param code Compiler exit code.
     * @param cclFile Name of the file that was being compiled.
     * @exception Exception If return code is not valid.
     */
    private static void checkCompilerReturnCode (int code, String cclFile)
                 throws Exception {
        // Only an exit code of 0 counts as success; any other value, warnings included, throws.
        if (code == 0) { return; }
        // Exit code bits: 0x10 internal error, 0x08 compilation error, 0x04 warning
        String cause;
        // The bits are checked from most to least severe, so a code such as 0x18 is reported as an
        // internal error.
        if ((code & 0x10) != 0) { // Fatal case
            cause = "internal fatal error during execution";
        } else if ((code & 0x08) != 0) { // Fatal case
            cause = "compilation error";
        } else if ((code & 0x04) != 0) {
            cause = "warnings encountered during compilation";
        } else {
            // Nonzero code with none of the known bits set, for example 1.
            cause = "Java runtime could not execute Coral8 compiler";
        }

        StringBuffer sb = new StringBuffer ();
        // Names the file when compiling one, and uses generic wording otherwise.
        sb.append (cclFile == null ? "Error executing Coral8 compiler: " : "Error compiling " + cclFile+":" );
        sb.append (cause +".\n");
        sb.append ("Please examine the compiler diagnostic output for more details.  If unsure, contact Coral8 support.");
        throw new Exception (sb.toString());
    }

    /**
     * Invokes the compiler for a given workspace to compile a CCL file to either another
     * CCL file or an SCCL file.
     * @param workspace Name of the workspace being complied against.  If null specified default
     *   is used.
     * @param cclFile .cc file to compile.
     * @param ccxFile .ccx, .sccl or .cc file to output.
     * @param argMap Arbitrary map with values to be used as arguments for the compiler.  For example,
     *   to specify  --jar client.jar, one would enter a key of "jar" and a value of "client.jar".
     *   Note that in order to omit a value, use a null value with a key, for example, sccl.
     * @param out Output stream to use for standard out.
     * @param err Output stream to use for standard error.
     * @exception Exception If there is an error compiling.
     */
    static void compile (String workspace, String cclFile, String ccxFile, Map argMap, OutputStream out, OutputStream err) 
                throws Exception {
        if (workspace == null) {
            // A null workspace falls back to the default workspace name.
            workspace = "Default";
        }
        if (cclFile == null) {
            throw new IllegalArgumentException ("Must provide input file name");
        }
        if (ccxFile == null) {
            throw new IllegalArgumentException ("Must provide output file name");
        }
        // Same trimmed, overridable compiler path as the reserved-words query.
        String compiler = System.getProperty ("c8.compilerPath", "c8_compiler").trim();
        if (compiler.length() == 0) {
            throw new IllegalStateException ("Invalid compiler path `" + compiler + '\'');
        }
        List args = new ArrayList ();
        args.add (compiler);
        // Currently returns the argument unchanged, so spaces or quotes reach exec as they are.
        workspace = escapeArgument (workspace);
        args.add ("--workspace=" + workspace);
        // Stays true unless the caller passed either repository option.
        boolean addNoRep = true;
        if (argMap != null) {
            Iterator iterator = argMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String k = entry.getKey().toString().trim();
                // Keys may be given with or without a leading dash pair; both forms produce the
                // same argument.
                if (k.startsWith ("--")) {
                    k = k.substring(2);
                    k = k.trim();
                }
                String v = null;
                if (entry.getValue() != null) {
                    // A null value means the option is passed as a bare flag.
                    v = entry.getValue().toString().trim(); // use toString() to handle Booleans
                }
                if ("repository".equals (k)) {
                    addNoRep = false; // do not add no repository
                } else if ("no-repository".equals (k)) {
                    addNoRep = false;
                }
                // These keys are flags. A false value drops the option, and a true value turns it
                // into a bare flag. An empty value is passed as a bare flag without being parsed.
                if (("debug".equals (k) ||
                     "schema".equals (k) ||
                     "sccl".equals (k) ||
                     "project".equals (k)
                  ) &&
                  v != null && v.length() > 0) {
                    // They used a "BOOLEAN option.
                    // check the value and see if
                    // false.  If so, don't add it to the mix of arguments
                    // otherwise null the value and have the loop
                    // put the key in without a value
                    boolean b = BooleanParser.parse(v);
                    if (!b) { continue; }
                    v = null;
                }
                // A value is appended after an equals sign only when it is not empty.
                String arg = "--" + k;
                if (v != null && v.length() > 0) {
                    arg = arg + "="; 
                    arg = arg + escapeArgument (v);
                }
                args.add (arg);
            }
        }
        // Add the no repository option unless a repository
        // option was given explicitly.
        if (addNoRep) {
            // The repository option, when present, comes before the input and output files, which
            // always go last.
            args.add ("--no-repository");
        }
        args.add (cclFile);
        args.add (ccxFile);

        // Copies into an array so exec gets each argument as its own token, with no shell
        // splitting.
        String strAry[] = new String [args.size()];
        for (int i =0; i < strAry.length; i++) {
            strAry[i] = args.get(i).toString();
        }
        Runtime rt = Runtime.getRuntime ();
        Process proc;
        StreamCollector strOut = null;
        StreamCollector strErr = null;

        try {
            proc = rt.exec (strAry);

            // Both streams are drained on separate threads so that neither pipe fills and blocks
            // the compiler.
            strOut = new StreamCollector (proc.getInputStream (), out);
            strErr = new StreamCollector (proc.getErrorStream (), err);

            strOut.start ();
            strErr.start ();

            // Collectors are interrupted and joined before the exit code is checked, so the output
            // streams are complete when an error is thrown.
            int status = proc.waitFor ();
            strOut.interrupt ();
            strErr.interrupt ();
            strOut.join ();
            strErr.join ();
            // Null references mean the threads were already joined, so the finally block does
            // nothing.
            strOut = null;
            strErr = null;
            checkCompilerReturnCode (status, cclFile);
        }  catch (IOException e) {
            throw new Exception ("Error compiling `" + cclFile + "': "
                           + e.toString () + ".");
        } catch (InterruptedException e) {
            throw new Exception ("Error compiling `" + cclFile + "': "
                           + e.toString () +
                                                           ".");
        } finally {
            // Reached only on failure after exec; it keeps the collector threads from being left
            // running.
            if (strOut != null) {
                try {
                    strOut.interrupt ();                           
                    strOut.join ();
                } catch (InterruptedException e) {}
            }
            if (strErr != null) {
                try {
                    strErr.interrupt ();                           
                    strErr.join ();
                } catch (InterruptedException e) {}
            }
        }
    }

    static String escapeArgument (String arg) {
        return arg;
    }

    // Stream input stream into output stream.
    // The thread terminates when its input stream is closed.
    static class StreamCollector extends Thread {
        private InputStream in;
        private OutputStream out;

        public void run () {
            int len;
            byte[] buffer = new byte[1024];
            try {
                // The loop ends on end of stream, when the read returns -1; a null target means
                // the output is read and thrown away.
                while ((len = in.read(buffer)) > 0) {
                    if (out != null) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (Throwable e) { }
        }
        StreamCollector (InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    /**
     * Convenience function for compiling a project file to
     * a ModuleStructure object.
     * @param cclProjectFile The SCCL or project file.
     * @param out Output stream for output information (standard out).
     * @param err Output stream for error output(standard error).
     * @param cleanup true if we should delete the temporary files created,
     *   regardless of success or failure.
     * @param filesCreatedOut If non-null, then put a list of the files that were created.
     * @return ModuleStructure for struct info.
     * @exception Exception Any errors encountered.
     */    
    public static ModuleStructure compileToStructureInfo (File cclProjectFile, OutputStream out, OutputStream err, boolean cleanup, List filesCreatedOut)
                                  throws Exception {
        File tempScclFile = null;
        List filesCreated = new ArrayList ();
        try {
            Map args = new HashMap ();
            // An empty value for this key adds a bare sccl flag, so the compiler writes structure
            // output.
            args.put ("sccl", "");
            // The temporary file name is recorded in filesCreated.
            tempScclFile = TmpFileUtils.makeTmpFile (".sccl", filesCreated, err);
            // When files are kept, the path is recorded so the caller can remove it later.
            if (!cleanup) { filesCreated.add (tempScclFile.getAbsolutePath()); }
            // Always compiles against the Default workspace.
            compile ("Default", cclProjectFile.getAbsolutePath(), tempScclFile.getAbsolutePath(), args, out, err);
            // The SCCL file is read after the compile succeeds; the input stream is not closed
            // here.
            return new StructureImpl (new FileInputStream (tempScclFile));
        } finally {
            // With cleanup set, the file is deleted on both success and failure, after
            // StructureImpl was built from it.
            if (cleanup && tempScclFile != null) {
                try {
                    tempScclFile.delete();
                } catch (Exception e) {
                    // ignore, no big deal, but there is junk on the file system
                }
            }
            // The caller's list is replaced, not added to, and is filled even when the compile
            // throws.
            if (filesCreatedOut != null) {
                filesCreatedOut.clear();
                filesCreatedOut.addAll (filesCreated);
            }
        }
    }
} // class
