/*
 * Stand-in for the client program that the launcher starts (Launcher.LAUNCH_MODULE).
 */
module eclipse.client.Solar {
    requires java.prefs;
}
