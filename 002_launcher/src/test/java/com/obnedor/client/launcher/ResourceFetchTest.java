package com.obnedor.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Where the launcher takes the client's jars from: its cache, a preinstall bundle, the server. */
class ResourceFetchTest {

    @Test
    void cacheIsKeptValidAndTrimmed() throws Exception {
        try (LauncherTry run = new LauncherTry("cache", true)) {
            run.startServer();
            assertEquals(0, run.run("--preload", run.server()).exitStatus());

            // The second preload over a full cache must download nothing.
            LauncherTry.Run again = run.run("--preload", run.server());
            assertEquals(0, again.exitStatus());
            assertFalse(again.log().contains(" downloading "), again.log());

            Path common = run.cache().resolve("solar-common.jar");
            // A damaged listed jar must be fetched again, and a jar the server does not list must
            // be removed. Files.mismatch returning -1 means the cached copy equals the server's
            // byte for byte.
            LauncherTry.write(common, "damaged");
            Path stale = run.cache().resolve("solar-retired.jar");
            LauncherTry.write(stale, "no longer listed");
            LauncherTry.Run mended = run.run("--preload", run.server());
            assertEquals(0, mended.exitStatus());
            assertTrue(mended.log().contains("downloading http://" + run.server() + "/client/solar-common.jar"));
            assertEquals(-1, Files.mismatch(common, run.serverFolder.resolve("client/solar-common.jar")));
            assertFalse(Files.exists(stale));
        }
    }

    @Test
    void preinstallBundleSuppliesAListedJar() throws Exception {
        try (LauncherTry run = new LauncherTry("preinstall", true)) {
            // The bundle's name follows the client version. It is a zip that holds only
            // solar-common.jar, so that jar must come from the bundle while the client jar is
            // still downloaded.
            Path bundle = run.secure.resolve("preinstall/solar-installer-slim-bundle-"
                    + Launcher.getClientVersion() + "-winx64.pre");
            Files.createDirectories(bundle.getParent());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bundle))) {
                zip.putNextEntry(new ZipEntry("solar-common.jar"));
                zip.write(Files.readAllBytes(run.serverFolder.resolve("client/solar-common.jar")));
            }
            run.startServer();
            LauncherTry.Run preload = run.run("--preload", run.server());
            assertEquals(0, preload.exitStatus());

            assertTrue(preload.log().contains("Extracted solar-common.jar from " + bundle), preload.log());
            assertFalse(preload.log().contains("downloading http://" + run.server() + "/client/solar-common.jar"));
            assertTrue(preload.log().contains("downloading http://" + run.server() + "/client/solar-client-1.0.0.jar"));
            assertEquals(-1, Files.mismatch(run.cache().resolve("solar-common.jar"),
                    run.serverFolder.resolve("client/solar-common.jar")));
        }
    }

    @Test
    void osResourcesAreChosenByTagAndTheClientComesFromHotDeploy() throws Exception {
        try (LauncherTry run = new LauncherTry("hot-deploy", true)) {
            // With the client jar only in the solar-client folder, the launcher must fetch it from
            // there. Of the OS resource jars, only the x64 one may reach the cache.
            Files.move(run.serverFolder.resolve("client/solar-client-1.0.0.jar"),
                    run.serverFolder.resolve("solar-client/solar-client-1.0.0.jar"));
            run.startServer();
            LauncherTry.Run preload = run.run("--preload", run.server());
            assertEquals(0, preload.exitStatus());

            assertTrue(preload.log().contains("downloading http://" + run.server() + "/solar-client/solar-client-1.0.0.jar"));
            assertTrue(Files.exists(run.cache().resolve("solar-client-1.0.0.jar")));
            assertTrue(Files.exists(run.cache().resolve("solar-os-x64-res.jar")));
            assertFalse(Files.exists(run.cache().resolve("solar-os-linux-res.jar")));
        }
    }
}
