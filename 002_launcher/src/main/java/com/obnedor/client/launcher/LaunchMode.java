/*
 * Names the four ways the launcher can run and says which of them go on to start the client after
 * files are fetched.
 */
package com.obnedor.client.launcher;

/** Lists out the operational modes of the application */
public enum LaunchMode {
    PRE_LOAD_ONLY, LOAD_AND_RUN, SUPPORT_LAUNCH, PRINT_CONFIGURATION;
    
    /** Indicates whether the application is launched after downloading files. */
    public boolean isLaunchingApplication() {
        // LOAD_AND_RUN and SUPPORT_LAUNCH start the application; PRE_LOAD_ONLY,
        // PRINT_CONFIGURATION and any other value fall through to false.
        switch(this) {
            case LOAD_AND_RUN:
            case SUPPORT_LAUNCH:
                return true;
            case PRE_LOAD_ONLY:
            case PRINT_CONFIGURATION:
            default:
                break;
            
        }
        return false;
    }
}
