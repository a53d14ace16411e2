/*
 * Stand-in for the client program that the launcher starts (Launcher.LAUNCH_MODULE). It records
 * how it was started in client-record.txt in its working folder, then brings the launcher's splash
 * page down through the SplashHook preference, stays alive five seconds and exits.
 *
 * With -Dstub.client.exitEarly=true it exits at once after the record, without touching the
 * splash page, as a client that fails to start would.
 */
package com.obnedor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SolarLauncher {

    public static void main(String[] args) throws IOException, BackingStoreException, InterruptedException {
        List<String> record = new ArrayList<>();
        for (String arg : ProcessHandle.current().info().arguments().orElse(new String[0])) {
            record.add("jvm " + arg);
        }
        for (String arg : args) {
            record.add("arg " + arg);
        }
        for (Map.Entry<String, String> env : new TreeMap<>(System.getenv()).entrySet()) {
            if (env.getKey().startsWith("SOLAR_")) {
                record.add("env " + env.getKey() + "=" + env.getValue());
            }
        }
        Files.write(Paths.get("client-record.txt"), record);
        System.out.println("Stand-in client started with " + args.length + " arguments");

        if (Boolean.getBoolean("stub.client.exitEarly")) {
            System.exit(3);
        }

        Preferences prefs = Preferences.userRoot().node("Epicor").node("SolarEclipse");
        long giveUp = System.currentTimeMillis() + 60_000;
        while (prefs.get("SplashHook", null) == null) {
            if (System.currentTimeMillis() > giveUp) {
                System.err.println("Stand-in client: no SplashHook value to take down");
                System.exit(2);
            }
            Thread.sleep(200);
            prefs.sync();
        }
        prefs.remove("SplashHook");
        prefs.flush();
        System.out.println("Stand-in client took the splash page down");

        Thread.sleep(5000);
        System.out.println("Stand-in client exits");
    }
}
