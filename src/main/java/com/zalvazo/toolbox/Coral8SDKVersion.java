package com.zalvazo.toolbox;

/**
 * Accessor for the build version of the SDK;
 * <p>
 * All of the methods and fields of this class are static.
 */
public class Coral8SDKVersion {
    /**
     * The major version string.
     */
    public static final String BUILD_VERSION_MAJOR =
                        "5";

    /**
     * The minor version string.
     */
    public static final String BUILD_VERSION_MINOR =
                        "1";


    /**
     * The sub-minor version string.
     */
    public static final String BUILD_VERSION_SUBMINOR =
                        "1";

    /**
     * The name of this build.
     */
    public static final String BUILD_NAME =
                        "";

    /**
     * The date and time on which this build was done
     */
    public static final String BUILD_DATTE =
                        "20071016192855";

    /**
     * The build ID.
     */
    public static final String BUILD_ID =
                        "20071016.2";

    /**
     * Obtain the full version string.
     * @return The version.
     */
    public static String getVersion() {
        // Joins the three parts with dots, for example "5.1.1".
        return
        BUILD_VERSION_MAJOR +
       "." +
       BUILD_VERSION_MINOR +
       "." +
       BUILD_VERSION_SUBMINOR +
       "";
    }
    /**
     * Obtain the build information.
     * @return Display-centric build information.
     */
    public static String getBuildInfo () {
        // Two lines: the version, then the build timestamp and build ID.
        return  "Version: " +
                getVersion () + '\n' +
                "Build:  " +
                BUILD_DATTE + " buildman 20071016 " +
                BUILD_ID;
    }
}
