package com.zalvazo.toolbox;

/**
 * Class for associating bindings between input streams
 * on a compiled application.  This is used with the
 * compileApplication call.
 */
public class InputStreamBinding extends StreamBinding {
    //
    // Constructor
    //

    /**
     * Basic class for binding an input stream in an application to a string
     * @param name Name of an input stream in some CCL file.  It is
     *   strongly recommended to be qualified with the CCL file name,
     *   for example,  Sub.A:IS1.
     * @param value Stream to bind to.  This is usually
     *   either in the format of protocol:connect(stream)
     * or a URI in the form sub:<stream name in the workspace>.
     * As an example, sub:Input1.
     */
    public InputStreamBinding (String name, String value) {
        // Sets the fields inherited from StreamBinding; neither value is checked here.
        this.name = name;
        this.value = value;
    }

    //
    // Overridden
    //

    // 0 marks an input stream binding
    public  int getType() { 
        // The binding kind is told apart by this number; output bindings return 1.
        return 0;
    }
}
