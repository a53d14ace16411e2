/*
 * Keeps the lowercased os.name property in a lazily created singleton and classifies the platform
 * by substring matches.
 */
package com.obnedor.client.launcher;

public class OSVersion {
    private static OSVersion instance = null;
    private String osName;

    private OSVersion() {
        this.osName = System.getProperty("os.name").toLowerCase();
    }

    public String getOSName() {
        return osName;
    }

    public static OSVersion getInstance() {
        // The unsynchronized check can build more than one instance under a race; each holds the
        // same value.
        if ( instance == null )
            instance = new OSVersion();
        return instance;
    }

    public boolean isWindows() {
        return ( osName.indexOf("win") >= 0 );
    }

    public boolean isMac() {
        return ( osName.indexOf("mac") >= 0 );
    }

    /**
     * Either "nix" or "nux" counts, so a name such as "linux" matches.
     */
    public boolean isUnix() {
        return ( osName.indexOf("nix") >=0 || osName.indexOf("nux") >=0 );
    }

    public boolean isSolaris() {
        return ( osName.indexOf("sunos") >= 0 );
    }

    /**
     * Used between classpath entries when starting a JVM.
     */
    public String getJvmPathSeparator() {
        if ( isWindows() ) {
            return ";";
            }
        else {
            return ":";
            }
        }
}
