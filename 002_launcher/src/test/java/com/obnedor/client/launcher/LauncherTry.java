package com.obnedor.client.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One try of the launcher against the stand-ins of stubs/, as README starts it (as on Windows,
 * with -Dos.name), in folders of its own under target/tries: the user profile, local and
 * all-users folders, the secure and insecure folders, a preferences root and a copy of the
 * server folder that stubs/layout.sh lays out.
 */
class LauncherTry implements AutoCloseable {
    /**
     * All paths rest on the working directory, so the tests must run from the module folder; stubs
     * is taken as that folder's sibling.
     */
    static final Path MODULE_DIR = Paths.get("").toAbsolutePath();
    static final Path STUBS = MODULE_DIR.resolveSibling("stubs");
    static final Path CLASSES = MODULE_DIR.resolve("target/classes");
    static final Path TEST_CLASSES = MODULE_DIR.resolve("target/test-classes");
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Limits both exitStatus() and awaitText(); startServer() has its own 30-second limit.
     */
    static final long TIMEOUT_SECONDS = 90;

    /**
     * Numbers the tries of one JVM, so two tries with the same name still get separate folders,
     * such as 1-cache and 2-cache.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Set by layout() only after layout.sh succeeds, so a failed layout is tried again by the next
     * try.
     */
    private static Path layout;

    final Path root;
    final Path all;
    final Path home;
    final Path local;
    final Path insecure;
    final Path secure;
    final Path prefs;
    final Path serverFolder;
    final Path consoleText;
    /**
     * Found free at construction and shared by startServer() and server(), so the launcher is
     * pointed at the port the server listens on.
     */
    int port;
    /** JVM options of the launcher's next starts, beside those of every start. */
    final List<String> jvmOptions = new ArrayList<>();
    /**
     * Holds the server as well as the launcher starts, and its size numbers the output files:
     * after startServer(), the first run writes launcher-1.out.
     */
    private final List<Process> processes = new ArrayList<>();

    /** @param runtimeInSecure whether the runtime lies in the secure folder, as installed */
    LauncherTry(String name, boolean runtimeInSecure) throws IOException, InterruptedException {
        assertTrue(Runtime.version().feature() >= 21, "The launcher runs as on Windows only under a JDK 21 or newer");
        root = MODULE_DIR.resolve("target/tries/" + COUNT.incrementAndGet() + "-" + name);
        // Clears leftovers of an earlier test run whose try had the same number and name; copyTree
        // would otherwise fail on files that already exist.
        deleteTree(root);
        all = Files.createDirectories(root.resolve("all"));
        home = Files.createDirectories(root.resolve("home"));
        local = Files.createDirectories(root.resolve("local"));
        insecure = Files.createDirectories(root.resolve("insecure"));
        prefs = Files.createDirectories(root.resolve("prefs"));
        consoleText = root.resolve("console.txt");
        Path base = layout();
        // Each try gets its own copy of the server folder, so a test may move or change server
        // files, as the hot-deploy test does, without touching other tries.
        serverFolder = copyTree(base.resolve("server"), root.resolve("server"));
        secure = Files.createDirectories(root.resolve("secure"));
        if (runtimeInSecure) {
            // Without this, the secure folder holds only Solar.prop, which is written in either
            // case.
            copyTree(base.resolve("secure/stubjre"), secure.resolve("stubjre"));
        }
        // The client finds the launcher's preferences through its JVM options.
        write(secure.resolve("Solar.prop"), "JvmOptions=-Djava.util.prefs.userRoot=" + prefs + "\n");
        port = freePort();
    }

    /** Runs stubs/layout.sh once for all tries. */
    static synchronized Path layout() throws IOException, InterruptedException {
        if (layout == null) {
            Path target = MODULE_DIR.resolve("target/stand-ins");
            deleteTree(target);
            ProcessBuilder builder = new ProcessBuilder("bash", STUBS.resolve("layout.sh").toString(),
                    target.resolve("server").toString(), target.resolve("secure").toString())
                    .redirectErrorStream(true).redirectOutput(MODULE_DIR.resolve("target/layout.out").toFile());
            // layout.sh gets the JDK that runs the tests, so what it builds matches that runtime.
            builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
            assertTrue(builder.start().waitFor() == 0, "stubs/layout.sh failed, see target/layout.out");
            layout = target;
        }
        return layout;
    }

    /** Starts the stand-in server on this try's port and waits until it answers. */
    void startServer() throws IOException, InterruptedException {
        // Runs StubServer.java as a single-file source program on this try's port, with its output
        // kept in server.out.
        Process server = new ProcessBuilder(JAVA, STUBS.resolve("server/StubServer.java").toString(),
                String.valueOf(port), serverFolder.toString())
                .redirectErrorStream(true).redirectOutput(root.resolve("server.out").toFile()).start();
        processes.add(server);
        // Polls with a plain TCP connect every 100 ms. It fails after 30 seconds, or at once if
        // the server process has died, and shows server.out in the failure.
        long giveUp = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > giveUp || !server.isAlive()) {
                    fail("The stand-in server did not start: " + read(root.resolve("server.out")));
                }
                Thread.sleep(100);
            }
        }
    }

    String server() {
        return "localhost:" + port;
    }

    Path sharedFolder() {
        return insecure.resolve("eclipse");
    }

    Path roamingFolder() {
        return home.resolve("SolarEclipse/eclipse");
    }

    Path localFolder() {
        return local.resolve("SolarEclipse/eclipse");
    }

    Path cache() {
        // The cache folder is named after the version the launcher reports, so these tests follow
        // Launcher.getClientVersion() rather than a fixed value.
        return insecure.resolve("cache").resolve(Launcher.getClientVersion());
    }

    Path launcherLog() {
        return all.resolve("Epicor/SolarEclipse/Launcher.log");
    }

    /**
     * Starts the launcher with the secure and insecure folders of this try and the arguments; with
     * no arguments, it gets none at all.
     */
    Run run(String... args) throws IOException {
        // Starts the launcher as a module from the module path target/classes.
        return start(false, List.of("-p", CLASSES.toString(),
                "-m", "eclipse.client.PrimaryLauncher/com.obnedor.client.launcher.Launcher"), args);
    }

    /** As run, in a terminal (script's pseudo-terminal). */
    Run runInTerminal(String... args) throws IOException {
        return start(true, List.of("-p", CLASSES.toString(),
                "-m", "eclipse.client.PrimaryLauncher/com.obnedor.client.launcher.Launcher"), args);
    }

    /** As run, through ConsoleCapture, which copies the console window's text to consoleText. */
    Run runCapturingConsole(boolean terminal, String... args) throws IOException {
        // Starts ConsoleCapture from the class path that holds both main and test classes, with
        // the capture file passed as a system property.
        return start(terminal, List.of("-Dconsole.capture=" + consoleText,
                "-cp", CLASSES + File.pathSeparator + TEST_CLASSES, ConsoleCapture.class.getName()), args);
    }

    private Run start(boolean terminal, List<String> main, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Dos.name=Windows 10",
                "-Djava.util.prefs.userRoot=" + prefs, "-Djava.util.prefs.syncInterval=1"));
        // jvmOptions go before the main class or module, so they are JVM options and not launcher
        // arguments.
        command.addAll(jvmOptions);
        command.addAll(main);
        // The folder options are added only when there are arguments, so run() with none starts
        // the launcher with no arguments at all.
        if (args.length > 0) {
            command.addAll(List.of("--securePath", secure.toString(), "--insecurePath", insecure.toString()));
        }
        command.addAll(List.of(args));
        if (terminal) {
            // Each word is single-quoted for the shell, with an inner quote written as '\'', so
            // it's becomes 'it'\''s'. script then runs the line under a pseudo-terminal: -q keeps
            // it quiet, -e returns the command's exit status, -c gives the command, and /dev/null
            // discards the typescript.
            String line = command.stream().map(arg -> "'" + arg.replace("'", "'\\''") + "'")
                    .collect(Collectors.joining(" "));
            command = List.of("script", "-qec", line, "/dev/null");
        }
        // Numbered before the process is added, so each start writes a fresh file.
        Path output = root.resolve("launcher-" + processes.size() + ".out");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(output.toFile()).directory(root.toFile());
        // These variables steer the launcher's Windows profile folders into this try's all, home
        // and local folders.
        builder.environment().put("ALLUSERSPROFILE", all.toString());
        builder.environment().put("USERPROFILE", home.toString());
        builder.environment().put("LOCALAPPDATA", local.toString());
        // Remembers how long Launcher.log already is, so Run.log() skips earlier runs. For
        // example, a log of 1200 bytes before and 1500 after gives this run's last 300 bytes; with
        // no log yet, the start is 0.
        long logStart = Files.exists(launcherLog()) ? Files.size(launcherLog()) : 0;
        Process process = builder.start();
        processes.add(process);
        return new Run(process, output, logStart);
    }

    /** One start of the launcher. */
    class Run {
        final Process process;
        final Path output;
        private final long logStart;

        Run(Process process, Path output, long logStart) {
            this.process = process;
            this.output = output;
            this.logStart = logStart;
        }

        /** Waits for the launcher to end, and gives its exit status. */
        int exitStatus() throws InterruptedException, IOException {
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // A launcher that hangs is killed before fail throws, so it does not outlive the
                // test.
                stop(process);
                fail("The launcher did not end. Log:\n" + log());
            }
            return process.exitValue();
        }

        /** What this run wrote to Launcher.log. */
        String log() throws IOException {
            // Empty while the launcher has not yet created its log, so awaitText can poll from the
            // start.
            if (!Files.exists(launcherLog())) {
                return "";
            }
            byte[] bytes = Files.readAllBytes(launcherLog());
            return new String(bytes, (int) logStart, bytes.length - (int) logStart, StandardCharsets.UTF_8);
        }

        String output() throws IOException {
            return read(output);
        }

        /** Waits until the log holds the text (a fatal error's dialog blocks), then ends the run. */
        String awaitLogThenStop(String text) throws IOException, InterruptedException {
            // Stops the process itself, because a launcher that shows a fatal error's dialog would
            // not exit.
            awaitText(this::log, text);
            stop(process);
            return log();
        }
    }

    /**
     * Unlike Supplier, this may throw IOException, so read() and log() can be passed as method
     * references.
     */
    interface Text {
        String get() throws IOException;
    }

    /** Waits until the text holds the wanted part; fails after the timeout. */
    static String awaitText(Text text, String wanted) throws IOException, InterruptedException {
        // Polls every 200 ms for up to 90 seconds, and the failure shows the last text read.
        long giveUp = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
        while (true) {
            String now = text.get();
            if (now.contains(wanted)) {
                return now;
            }
            if (System.currentTimeMillis() > giveUp) {
                fail("Waited in vain for \"" + wanted + "\" in:\n" + now);
            }
            Thread.sleep(200);
        }
    }

    String clientRecord() throws IOException, InterruptedException {
        Path record = sharedFolder().resolve("client-record.txt");
        return awaitText(() -> read(record), "env SOLAR_BOOT_VER");
    }

    static void stop(Process process) {
        // Descendants are killed first, while the parent still lives, because once it dies its
        // children are no longer found as its descendants. These include the client the launcher
        // started or the command under script.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    @Override
    public void close() {
        // Also called on processes that have already ended.
        processes.forEach(LauncherTry::stop);
    }

    static String read(Path file) throws IOException {
        // A missing file reads as empty, so pollers need no separate existence check.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Text is written as ISO-8859-1, so characters outside Latin-1 are not kept.
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before returning, so the
        // port is only known to have been free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Path copyTree(Path from, Path to) throws IOException {
        // Files.walk lists each folder before its contents, so copying a folder first creates it
        // empty, ready for its files. The root maps to to itself through the empty relative path.
        // Without REPLACE_EXISTING, the copy fails if the target already exists.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return to;
    }

    static void deleteTree(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse path order puts children before their folder, as root/a/b.txt, then
                // root/a, then root, so each folder is empty when it is deleted.
                for (Path file : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator) {
                    Files.delete(file);
                }
            }
        }
    }
}
