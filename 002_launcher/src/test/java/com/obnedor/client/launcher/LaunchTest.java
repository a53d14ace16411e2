/*
 * Starts the launcher against a test server in several modes and checks the effects on disk. These
 * are the jars copied into the cache byte for byte, the runtime used or unpacked, and the client
 * record of the JVM arguments, program arguments and environment that the launched client saw. The
 * failure tests wait for a fatal message in the log and then stop the launcher.
 */
package com.obnedor.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Launch and preload against the stand-in server, and the ways a start fails. */
class LaunchTest {

    /**
     * Paths relative to the server's client folder; the cache keeps only the file name, so
     * os/solar-os-x64-res.jar is cached as solar-os-x64-res.jar.
     */
    static final String[] JARS = { "solar-client-1.0.0.jar", "solar-common.jar", "os/solar-os-x64-res.jar" };

    static void assertJarsCached(LauncherTry run) throws Exception {
        for (String jar : JARS) {
            Path cached = run.cache().resolve(Path.of(jar).getFileName());
            // Files.mismatch returns -1 only when the two files are identical.
            assertEquals(-1, Files.mismatch(cached, run.serverFolder.resolve("client").resolve(jar)), jar);
        }
    }

    @Test
    void launchStartsTheClientAndEndsOnceTheSplashIsDown() throws Exception {
        try (LauncherTry run = new LauncherTry("launch", true)) {
            run.startServer();
            assertEquals(0, run.run(run.server()).exitStatus());

            assertJarsCached(run);
            assertFalse(Files.exists(run.insecure.resolve("JREs")), "the runtime comes from the secure folder");
            String record = run.clientRecord();
            // The module path is the cache folder with a trailing slash, and -m names the module
            // and main class.
            assertTrue(record.contains("jvm --module-path\njvm " + run.cache() + "/\n"), record);
            assertTrue(record.contains("jvm -m\njvm eclipse.client.Solar/com.obnedor.SolarLauncher\n"), record);
            // Program arguments in order: host, port, eclipse, then the roaming, local and shared
            // folders and the admin config file.
            assertTrue(record.contains(String.join("\n", "arg localhost", "arg " + run.port, "arg eclipse",
                    "arg " + run.roamingFolder(), "arg " + run.localFolder(), "arg " + run.sharedFolder(),
                    "arg " + run.secure.resolve("Solar.prop"), "")), record);
            // These are the variables that WebServiceConfiguration reads in the client; with no
            // SSL options the launcher sends mode v0.0, version N/A and connection type http:.
            assertTrue(record.contains(String.join("\n", "env SOLAR_AT_HOME=00000000-0000-0000-0000-000000000000",
                    "env SOLAR_BOOT_CONN_TYPE=http:", "env SOLAR_BOOT_SSL_MODE=v0.0", "env SOLAR_BOOT_VER=N/A")), record);
        }
    }

    @Test
    void preloadFetchesJarsAndUnpacksTheRuntimeWithoutStartingTheClient() throws Exception {
        try (LauncherTry run = new LauncherTry("preload", false)) {
            run.startServer();
            // With SSL not supported (v0.0), --ssl keeps http.
            assertEquals(0, run.run("--preload", "--ssl", run.server()).exitStatus());

            assertJarsCached(run);
            // Preload unpacks the runtime into the low-security JREs folder, and its fingerprint
            // file must equal the one in the secure layout.
            Path runtime = run.insecure.resolve("JREs/stubjre");
            assertTrue(Files.exists(runtime.resolve("bin/java.exe")));
            assertTrue(Files.exists(runtime.resolve("bin/javaw.exe")));
            assertEquals(LauncherTry.read(LauncherTry.layout().resolve("secure/stubjre/FINGERPRINT.md5")),
                    LauncherTry.read(runtime.resolve("FINGERPRINT.md5")));
            // No client record means the client was never started.
            assertFalse(Files.exists(run.sharedFolder().resolve("client-record.txt")));
        }
    }

    @Test
    void debugConsoleShowsLauncherAndClientOutputUntilTheClientEnds() throws Exception {
        try (LauncherTry run = new LauncherTry("debug", true)) {
            run.startServer();
            // --debug opens the console window and relays the client's output into it, so both the
            // client's start line and, later, the relay's end line show up there.
            LauncherTry.Run debug = run.runCapturingConsole(true, "--debug", "-v", run.server());
            LauncherTry.awaitText(() -> LauncherTry.read(run.consoleText), "Stand-in client started with 7 arguments");
            String console = LauncherTry.read(run.consoleText);
            assertTrue(console.contains("Debug Console Opened."), console);
            assertTrue(console.contains("Debug mode on, console relay enabled."), console);
            // The launch command starts with the java.exe of the secure folder's runtime.
            assertTrue(debug.log().contains("Launch Command = [" + run.secure.resolve("stubjre/bin/java.exe") + ", "));

            LauncherTry.awaitText(() -> LauncherTry.read(run.consoleText), "Solar has closed, ending console relay.");
            assertTrue(debug.process.isAlive(), "the launcher stays after the client");
        }
    }

    @Test
    void noServerListeningIsAFatalConnectionRefused() throws Exception {
        try (LauncherTry run = new LauncherTry("refused", true)) {
            // No startServer here, so nothing listens on the port.
            run.run(run.server()).awaitLogThenStop("Error communicating with the server: Connection Refused");
        }
    }

    @Test
    void aClientThatEndsBeforeTheSplashIsDownIsAStartFailure() throws Exception {
        try (LauncherTry run = new LauncherTry("early-exit", true)) {
            // Solar.prop's JvmOptions reach the client, and -Dstub.client.exitEarly makes it end
            // before the splash is down.
            LauncherTry.write(run.secure.resolve("Solar.prop"), "JvmOptions=-Djava.util.prefs.userRoot="
                    + run.prefs + " -Dstub.client.exitEarly=true\n");
            run.startServer();
            run.run(run.server()).awaitLogThenStop("Solar start failure");
            run.clientRecord();
        }
    }
}
