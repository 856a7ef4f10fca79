package com.zalvazo.toolbox;

/**
 * Class for associating bindings between output streams
 * on a compiled application.  This is used with the
 * compileApplication call.
 */
public class OutputStreamBinding extends StreamBinding {
    //
    // Constructor
    //

    /**
     * Basic class for binding an output stream in an application to a string
     * @param name Name of an output stream in some CCL file.  It is
     *   strongly recommended to be qualified with the CCL file name,
     *   for example,  Sub.a:OS1.
     * @param value Stream to bind to.  This is usually
     *   either in the format of protocol:connect(stream)
     * or a URI in the form sub:<stream name in the workspace>.
     * As an example, sub:Input1.
     */
    public OutputStreamBinding (String name, String value) {
        // Sets the inherited fields; neither value is checked here.
        this.name = name;
        this.value = value;
    }

    //
    // Overridden
    //

    // 1 marks an output stream binding
    public  int getType() { 
        // Input bindings return 0.
        return 1;
    }
}
