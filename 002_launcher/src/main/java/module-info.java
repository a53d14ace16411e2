module eclipse.client.PrimaryLauncher {

    requires java.desktop;
    requires java.base;

    exports com.obnedor.client.launcher;

}
