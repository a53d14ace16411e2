/*
 * Drives the launcher through LauncherTry in three ways (in a terminal, with its log, or with its
 * console window copied to a file) and checks what each kind of command line prints or logs.
 * Successful runs end with exit status 0. A fatal line is checked by waiting for its message in
 * the log and then stopping the process. --printConfig and --help only report, while --preload and
 * plain server runs need startServer first.
 */
package com.obnedor.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The launcher's command line: usage, printed configuration, server forms and bad lines. */
class CommandLineTest {

    @Test
    void helpPrintsTheUsageToATerminalOrIntoTheConsoleWindow() throws Exception {
        try (LauncherTry run = new LauncherTry("help", true)) {
            // The usage is read from the terminal output here, while the -? run below is read from
            // the captured console window text.
            LauncherTry.Run help = run.runInTerminal("--help");
            assertEquals(0, help.exitStatus());
            assertTrue(help.output().contains("--preinstallPath [directory]"), help.output());

            run.runCapturingConsole(false, "-?");
            // Polled, because the capture file is rewritten periodically and not at once.
            LauncherTry.awaitText(() -> LauncherTry.read(run.consoleText), "--preinstallPath [directory]");
        }
    }

    @Test
    void printConfigShowsTheFoldersThatTheArgumentsChoose() throws Exception {
        try (LauncherTry run = new LauncherTry("print-config", true)) {
            Path preinstall = Files.createDirectories(run.root.resolve("bundles"));
            // --account My Acct-1 becomes the folder name MyAcct1, with the space and hyphen
            // dropped, and -roamingOnly makes the roaming, local and shared user folders all the
            // same folder under home.
            LauncherTry.Run print = run.runInTerminal("--printConfig", "--preinstallPath", preinstall.toString(),
                    "--account", "My Acct-1", "-roamingOnly", run.server());
            assertEquals(0, print.exitStatus());

            String roaming = run.home.resolve("SolarEclipse/MyAcct1").toString();
            // Carriage returns are removed so the checks also hold with Windows line endings.
            String output = print.output().replace("\r", "");
            assertTrue(output.contains("Bin Folder, Secure      : " + run.secure + "\n"), output);
            assertTrue(output.contains("JRE Folder, Low Security: " + run.insecure.resolve("JREs") + "\n"), output);
            assertTrue(output.contains("Preinstall Folder       : " + preinstall + "\n"), output);
            assertTrue(output.contains("Cache Folder            : " + run.insecure.resolve("cache") + "\n"), output);
            assertTrue(output.contains("!!Roaming-Only flag is set!!"), output);
            assertTrue(output.contains("Working Folder          : " + run.insecure.resolve("MyAcct1") + "\n"), output);
            assertTrue(output.contains("This User, Roaming : " + roaming + "\n"), output);
            assertTrue(output.contains("This User, Local   : " + roaming + "\n"), output);
            assertTrue(output.contains("Shared, Local      : " + roaming + "\n"), output);
            assertTrue(output.contains("Admin Config File  : " + run.secure.resolve("Solar.prop") + "\n"), output);
            assertTrue(output.contains("SSL not supported by the existing Solar Launcher"), output);
            // No cache folder is created, and the server was never started here.
            assertFalse(Files.exists(run.insecure.resolve("cache")), "nothing is fetched");
        }
    }

    /**
     * The -D options set the SSL mode that the launcher reads: v1.0 reports SSL Available and
     * gives https with --ssl, v1.1 reports Required with http in these rows, and v2.0 is not
     * recognised and reports Unknown.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "v1.0 | 00000000-0000-0000-0000-000000000000 | --ssl     | SSL Available\\n  Connection type: https\\n",
        "v1.1 | ''                                   | none      | SSL Required (override)\\n  Connection type: http\\n",
        "v1.1 | 00000000-0000-0000-0000-000000000000 | none      | SSL Required\\n  Connection type: http\\n",
        "v2.0 | 00000000-0000-0000-0000-000000000000 | none      | SSL Support: Unknown" })
    void printConfigShowsTheSslSettings(String ssl, String atHome, String option, String expected) throws Exception {
        try (LauncherTry run = new LauncherTry("print-ssl", true)) {
            // Added as JVM options of the launcher process, so they reach it as system properties
            // and not as environment variables.
            run.jvmOptions.add("-Dcom.obnedor.solar.bootstrap.ssl=" + ssl);
            run.jvmOptions.add("-Dcom.obnedor.bootstrap.at.home=" + atHome);
            // none in the table means no extra option; any other option goes before the server
            // argument.
            LauncherTry.Run print = "none".equals(option) ? run.runInTerminal("--printConfig", run.server())
                    : run.runInTerminal("--printConfig", option, run.server());
            assertEquals(0, print.exitStatus());
            // The table writes newlines as \n, which are turned into real ones here to match the
            // output.
            assertTrue(print.output().replace("\r", "").contains(expected.replace("\\n", "\n")), print.output());
        }
    }

    @Test
    void everyServerFormReachesTheServer() throws Exception {
        try (LauncherTry run = new LauncherTry("server-forms", true)) {
            run.startServer();
            String port = String.valueOf(run.port);
            // Four forms of one address: what run.server() returns as one argument, host and port
            // as two, the -server and -port flags, and a full http URL with a path.
            String[][] forms = { { run.server() }, { "localhost", port }, { "-server", "localhost", "-port", port },
                    { "http://localhost:" + port + "/solar" } };
            for (String[] form : forms) {
                String[] args = new String[form.length + 1];
                // --preload fetches without starting the client, so exit status 0 alone shows that
                // each form reached the server.
                args[0] = "--preload";
                System.arraycopy(form, 0, args, 1, form.length);
                LauncherTry.Run preload = run.run(args);
                // The message names the failing form and includes the log.
                assertEquals(0, preload.exitStatus(), String.join(" ", form) + "\n" + preload.log());
            }
        }
    }

    /**
     * An empty row means no arguments at all. a:b:c has one part too many, and 8o fails as a port
     * while the message names the host. An account that starts with a digit or is spelled null is
     * refused, and FILE becomes the path of a regular file, which --securePath refuses.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "''                              | No arguments given.",
        "--bogus localhost:1             | Unrecognized option: --bogus",
        "localhost 1 more                | Too many arguments.  Argument more",
        "a:b:c                           | Invalid host format - too many parts: a:b:c",
        "localhost 8o                    | Invalid host format - invalid port: localhost",
        "localhost                       | Server port not specified.",
        "--account 1st localhost:1       | Account must start with an alphabetic character.  Got: 1st",
        "--account null localhost:1      | Account must not be the string literal \"null\"",
        "--securePath FILE localhost:1   | must be a directory" })
    void badCommandLinesAreFatal(String args, String message) throws Exception {
        try (LauncherTry run = new LauncherTry("bad-line", true)) {
            Path file = Files.writeString(run.root.resolve("a-file"), "not a folder");
            // "".split(" ") would give one empty argument, so an empty row is turned into an empty
            // array instead.
            String[] split = args.isEmpty() ? new String[0] : args.replace("FILE", file.toString()).split(" ");
            // The test stops the launcher itself once the message is in the log, and reads no exit
            // status.
            run.run(split).awaitLogThenStop(message);
        }
    }

    @Test
    void verboseWritesTheDebugLinesToTheLog() throws Exception {
        try (LauncherTry run = new LauncherTry("verbose", true)) {
            run.startServer();
            LauncherTry.Run quiet = run.run("--preload", run.server());
            assertEquals(0, quiet.exitStatus());
            assertFalse(quiet.log().contains("Fetching for parsing"), quiet.log());

            LauncherTry.Run verbose = run.run("-v", "--preload", run.server());
            assertEquals(0, verbose.exitStatus());
            assertTrue(verbose.log().contains("Fetching for parsing: http://" + run.server()), verbose.log());
        }
    }
}
