/*
 * Runs the launcher against a test server through LauncherTry and checks two things: the JVM
 * options it hands the client, and the one-time move of settings from the old roaming ini into the
 * new split files. store and load write and read these settings as Java properties files.
 */
package com.obnedor.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The settings that the launcher hands the client, and the migration of old settings. */
class ClientSettingsTest {

    /**
     * Creates missing parent folders, so a settings file can be placed before the launcher has
     * made its folders.
     */
    static void store(Path file, Map<String, String> values) throws Exception {
        Properties properties = new Properties();
        properties.putAll(values);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
    }

    static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void jvmOptionsComeFromTheSharedSettingsBeforeTheSystemConfig() throws Exception {
        try (LauncherTry run = new LauncherTry("jvm-options", true)) {
            // Both files set JvmOptions, but the expected list holds only the shared file's
            // options, so the shared settings win over Solar.prop for this key, while
            // HiDpiOverride is still read from Solar.prop.
            store(run.secure.resolve("Solar.prop"), Map.of("HiDpiOverride", "scale_150",
                    "JvmOptions", "-Dfrom.system.config=1"));
            // Shows the splitting rules: two spaces act as one separator, a double-quoted part
            // keeps its spaces, and a backslash before a quote keeps that quote. So "-Dt=say
            // \"hi\"" becomes -Dt=say "hi", -Dname=a\"b becomes -Dname=a"b, and "-Dspaced=a b"
            // stays one option.
            store(run.sharedFolder().resolve("EclipseLocalShared.ini"), Map.of("JavaFxRenderer", "SOFTWARE",
                    "JvmOptions", "-Djava.util.prefs.userRoot=" + run.prefs
                            + "  \"-Dt=say \\\"hi\\\"\" -Dname=a\\\"b \"-Dspaced=a b\""));
            run.startServer();
            LauncherTry.Run launch = run.run(run.server());
            assertEquals(0, launch.exitStatus());

            // -XX:+UseG1GC comes first, then SOFTWARE as -Dprism.order=sw, then scale_150 as a
            // 1.50 uiScale for both Java2D and Glass, then the parsed JvmOptions in their order.
            String expected = "-XX:+UseG1GC, -Dprism.order=sw, -Dsun.java2d.uiScale=1.50, -Dglass.win.uiScale=1.50, "
                    + "-Djava.util.prefs.userRoot=" + run.prefs + ", -Dt=say \"hi\", -Dname=a\"b, -Dspaced=a b";
            assertTrue(launch.log().contains("Configured JVM Args: [" + expected + "]"), launch.log());
            String record = run.clientRecord();
            // The client record has one jvm line per argument, and the configured options must be
            // consecutive lines directly before -m.
            assertTrue(record.contains("\njvm " + expected.replace(", ", "\njvm ") + "\njvm -m\n"), record);
        }
    }

    @Test
    void oldSettingsAreMigratedOnce() throws Exception {
        try (LauncherTry run = new LauncherTry("migration", true)) {
            Path roaming = run.roamingFolder();
            // The old keys end up in different places: SignaturePath and log_threshold go to the
            // shared file and enable_auto_validation to the roaming user file, while last_update,
            // Terminal ID and mystery appear in none of the files checked, and the local user file
            // stays empty.
            store(roaming.resolve("SolarEclipse.ini"), Map.of("SignaturePath", "sig", "log_threshold", "3",
                    "enable_auto_validation", "true", "last_update", "yesterday", "Terminal ID", "7",
                    "mystery", "1"));
            // Window and registry files: the two .loc files move to the local folder and
            // FileRegistry.ini to the shared one, with their content unchanged.
            for (String file : new String[] { "external.loc", "internal.loc", "FileRegistry.ini" }) {
                LauncherTry.write(roaming.resolve(file), "window=" + file + "\n");
            }
            run.startServer();
            assertEquals(0, run.run(run.server()).exitStatus());

            assertEquals(Map.of("SignaturePath", "sig", "log_threshold", "3"),
                    load(run.sharedFolder().resolve("EclipseLocalShared.ini")));
            assertEquals(Map.of(), load(run.localFolder().resolve("EclipseLocalUser.ini")));
            assertEquals(Map.of("enable_auto_validation", "true"), load(roaming.resolve("EclipseRoamingUser.ini")));
            assertEquals("window=external.loc\n", LauncherTry.read(run.localFolder().resolve("external.loc")));
            assertEquals("window=internal.loc\n", LauncherTry.read(run.localFolder().resolve("internal.loc")));
            assertEquals("window=FileRegistry.ini\n", LauncherTry.read(run.sharedFolder().resolve("FileRegistry.ini")));

            // A second launch after deleting a migrated file must not bring it back.
            Files.delete(run.localFolder().resolve("internal.loc"));
            assertEquals(0, run.run(run.server()).exitStatus());
            assertFalse(Files.exists(run.localFolder().resolve("internal.loc")), "migrated once only");
        }
    }
}
