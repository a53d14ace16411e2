/**
 * Declares the launcher module, which needs the desktop, base and preferences platform modules and
 * exports the launcher package.
 */
module eclipse.client.PrimaryLauncher {

    requires java.desktop;
    requires java.base;
    requires java.prefs;

    exports com.obnedor.client.launcher;

}
