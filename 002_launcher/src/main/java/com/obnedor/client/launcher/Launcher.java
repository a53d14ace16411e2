/*
 * Bootstraps the client. main first resets the shared static state from system properties, then
 * parses the command line, then derives every folder path from the account name and the bin paths.
 * After that it either prints the configuration, or shows the splash page, fetches the runtime
 * jars and a JRE, and starts the client as a child JVM. The order of these steps matters because
 * each one fills static fields that later steps read. parseArgs needs bootstrapSslMode for -ssl,
 * initLauncherStatePostArgs needs accountName, and getRuntimeArgs needs jarRuntimeFiles and
 * jreHome. The child receives the bootstrap state through environment variables and the server,
 * account and folder locations as positional arguments.
 */
package com.obnedor.client.launcher;

import com.obnedor.client.launcher.client.ClientResources;
import com.obnedor.client.launcher.ui.Console;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Bootstrap launcher for Solar.
 */
public class Launcher {

    /**
     * Module and main class passed after -m when the child JVM is started in getRuntimeArgs.
     */
    public static final String LAUNCH_MODULE = "eclipse.client.Solar/com.obnedor.SolarLauncher";

    // Property names
    public static final String BOOTSTRAP_VERSION_PROPERTY         = "com.obnedor.solar.bootstrap.version";
    /**
     * Read in initLauncherState with fallback defaults, so a bootstrap launcher that sets none of
     * them still yields usable values.
     */
    public static final String BOOTSTRAP_SSL_PROPERTY             = "com.obnedor.solar.bootstrap.ssl";
    public static final String BOOTSTRAP_CONNECTION_TYPE_PROPERTY = "com.obnedor.solar.bootstrap.conn.type";
    public static final String BOOTSTRAP_AT_HOME_PROPERTY         = "com.obnedor.bootstrap.at.home";

    /** Environment Env Var names */
    public static final String BOOTSTRAP_VERSION_ENV        = "SOLAR_BOOT_VER";
    /**
     * Names of the environment variables that carry the four bootstrap values into the child
     * process in launchApplication.
     */
    public static final String BOOTSTRAP_SSL_ENV            = "SOLAR_BOOT_SSL_MODE";
    public static final String BOOTSTRAP_CONNECTION_TYPE_ENV = "SOLAR_BOOT_CONN_TYPE";
    public static final String BOOTSTRAP_AT_HOME_ENV         = "SOLAR_AT_HOME";

    /**
     * Set by parseArgs from -server/-host or the first positional argument, reduced to the bare
     * host once any scheme or port is stripped.
     */
    private static String server = null; // Server hostname or address.
    /**
     * Kept as a string; parseArgs only accepts it when every character is a digit.
     */
    private static String port = null;   // Server port
    /**
     * Set by -d, -debug or -console; it chooses java over javaw and turns on relaying of the
     * child's output streams.
     */
    private static boolean isDebug = false; // Debug/Verbose mode.
    /**
     * Chosen by the last mode flag on the command line; main uses it to decide between printing,
     * preloading and launching.
     */
    private static LaunchMode mode = LaunchMode.LOAD_AND_RUN;

    /**
     * Created at most once by openConsole, which checks it for null before making a new window.
     */
    private static Console console = null;

    /* Paths
     * All paths are structured like $OS$/Epicor/SolarEclipse/
     * On Windows, $OS$ is C:\ or similar by default
     * Under this path should be something like preinstall, cache, etc.*/
    private static String binPathSecure = "C:\\Program Files\\Epicor\\SolarEclipse\\";
    /**
     * These initial values are overwritten by initLauncherState and initLauncherStatePostArgs
     * before any path is used.
     */
    private static String binPathInsecure = "%ALLUSERSPROFILE%\\Epicor\\SolarEclipse\\";
    private static String statePathSystemInsecure = binPathInsecure;
    private static String statePathUserLocal = "%LOCALAPPDATA%\\SolarEclipse\\";
    private static String statePathUserRoam = "%LOCALAPPDATA%\\SolarEclipse\\";
    /**
     * Reset to null in initLauncherState and filled in after argument parsing, so it always
     * follows the final insecure bin path.
     */
    private static String cachePath = binPathInsecure + "\\cache";
    private static String preinstallPath = null;
    private static String defaultPreinstallPath = binPathSecure + "\\preinstall";
    private static String defaultBinPathSecure = "C:\\Program Files\\Epicor\\SolarEclipse\\";
    private static String defaultBinPathInsecure = "C:\\ProgramData\\Epicor\\SolarEclipse\\";

    /**
     * Derived from accountName by sanitize, so it is safe as a single folder name under each state
     * root.
     */
    private static String cfgName = "host.port"; // Account name sanitized to make a folder name
    /**
     * Account Name
     */
    private static String accountName = "eclipse";

    // Working directory for the client.
    private static File workingDirectory = null;  // $insecure bin path$\$cfgName$
    /**
     * Set after argument parsing to the insecure bin path plus JREs; passed to JreFetcher.
     */
    private static String insecureJreFolder = null; // JREs folder under the insecure bin path
    /**
     * The secure bin path with any trailing separator removed; passed to JreFetcher.
     */
    private static String secureJreFolder = null; // The secure bin path
    /**
     * Set by fetchJre; getRuntimeArgs builds the java executable path from it.
     */
    private static File jreHome = null; // Path to the JRE to run the client under

    /**
     * Filled by fetchJars; getRuntimeArgs turns the distinct parent folders of these files into
     * the module path.
     */
    private static Set<File> jarRuntimeFiles;

    /**
     * Use Roaming State folder for all
     */
    private static boolean isRoamingOnly = false;

    // Bootstrap launcher state strings.  Visible to the client.
    private static String bootstrapVersion;
    /**
     * Defaults to v0.0 when the bootstrap did not set the property; printConfig and -ssl both
     * treat v0.0 as no SSL support.
     */
    private static String bootstrapSslMode;
    /**
     * Holds a scheme with its colon, such as http: or https:, so appending // and host:port forms
     * a URL.
     */
    private static String bootstrapConnectionType;
    /**
     * Forwarded to the child unchanged; printConfig marks an empty value as an override.
     */
    private static String atHome;

    /**
     * Runs the whole launch. Every path that does not stop earlier ends in System.exit, because
     * the splash page and worker threads would keep the JVM running.
     */
    public static void main(String[] args) {
        Logger.warn("Solar Launcher started", null);
        server = null;
        port = null;
        // Must come before parseArgs, since options overwrite the defaults set here and -ssl reads
        // the bootstrap SSL mode loaded here.
        initLauncherState();

        Logger.debug("Bootstrap version: " + bootstrapVersion, null);

        // Argument errors are reported through Logger.fatal here, before any folder is created.
        parseArgs(args);
        // Derives every path from the parsed account and bin paths, and creates the working
        // directory.
        initLauncherStatePostArgs();

        // Print mode opens a console even when a system console exists, so the output is visible
        // under javaw.
        if (mode == LaunchMode.PRINT_CONFIGURATION) {
            printConfig(true);
            Console.exitOnClose();
        }

        // In verbose mode the configuration goes to standard output without forcing a console.
        if (Logger.isVerbose()) {
            printConfig(false);
        }

        // Before the splash page, which creates an empty external.loc in the local folder.
        if (mode.isLaunchingApplication()) {
            // Migration is skipped in print and preload modes.
            ClientResources.checkForAndMigrate();
        }

        // Jars and the JRE are fetched in every mode that reaches this point, so a preload run
        // downloads everything without starting the client.
        SplashPage.initAndShow();
        fetchJars();
        fetchJre();

        // In every launching branch, launchApplication ends with System.exit or throws.
        if (mode.isLaunchingApplication()) {
            try {
                launchApplication();
            } catch (Throwable err) {
                // Any Throwable is caught, including the Error thrown when the child dies before
                // the splash page comes down, and it is reported as fatal.
                Logger.fatal(new Error("Failure during application launch", err));
            }
        }

        // Reached when the mode does not launch the application.
        System.out.println("Solar Launcher:  Task complete.");
        // The splash frame and the worker threads would keep the JVM alive.
        System.exit(0);
    }

    /*
     * Print config
     */
    private static void printConfig(boolean openConsole) {

        // With false, openConsole only opens a window when there is no system console.
        if (openConsole) {
            openConsole(false);
        }

        StringBuilder msg = new StringBuilder();

        msg.append("Bootstrap version(" + bootstrapVersion + ")\n");
        msg.append("Launcher  version(" + getClientVersion() + ")\n\n");

        msg.append("Solar Launcher Configuration:\n");

        msg.append("Bin Folder, Secure      : ").append(binPathSecure).append('\n');
        msg.append("Bin Folder, Low Security: ").append(binPathInsecure).append('\n');
        msg.append("JRE Folder, Secure      : ").append(secureJreFolder).append('\n');
        msg.append("JRE Folder, Low Security: ").append(insecureJreFolder).append('\n');
        msg.append("Preinstall Folder       : ").append(preinstallPath).append('\n');
        msg.append("Cache Folder            : ").append(cachePath).append('\n');
        msg.append("\n"); // Spacer
        msg.append("Solar Client Settings Folder Summary:").append("\n");

        // Dump settings files.
        if (Launcher.isRoamingOnly) {
            msg.append("   !!Roaming-Only flag is set!!\n      Local config files will be kept in the roaming location\n");
        }
        msg.append("Working Folder          : ").append(workingDirectory).append('\n');
        msg.append("This User, Roaming : ").append(getUserRoamingStateFolder()).append('\n');
        msg.append("This User, Local   : ").append(getUserLocalStateFolder()).append('\n');
        msg.append("Shared, Local      : ").append(getSharedStateFolder()).append('\n');
        msg.append("Admin Config File  : ").append(getSystemConfigFile()).append('\n');
        msg.append("\n");

        msg.append("Legacy State (Limited Support):").append("\n");
        msg.append(" -- (Upgrade Only) --").append("\n");
        msg.append("   Only used for the initial upgrade to 9.1.x.\n");
        msg.append(" Legacy Launcher Config      : ").append(getLegacyStateFile()).append("\n");
        msg.append(" Legacy Admin Launcher Config: ").append(getLegacyAdminStateFile()).append("\n");
        msg.append(" -- (Temporary - Support To Be Discontinued) --").append("\n");
        msg.append(" Legacy Preinstall Folder: ").append("C:\\Program Files (x86)\\Epicor\\SolarEclipse\\preinstall").append('\n');
        msg.append("\n");

        msg.append("SSL Config:\n");
        // The SSL mode string is compared exactly, so an unexpected value falls into the Unknown
        // branch instead of matching a known version.
        if ("v0.0".equals(bootstrapSslMode)) {
            msg.append("  SSL not supported by the existing Solar Launcher\n");
            msg.append("  Reinstall Solar with an SSL capable version of the Solar Installer\n");
        } else {
            if ("v1.0".equals(bootstrapSslMode)) {
                msg.append("  SSL Available\n");
            } else if ("v1.1".equals(bootstrapSslMode)) {
                msg.append("  SSL Required");

                // atHome is never null here, because initLauncherState gives it a default.
                if (atHome.isEmpty()) {
                    msg.append(" (override)");
                }

                msg.append("\n");
            } else {
                msg.append("  SSL Support: Unknown - Unrecognized or unsupported Bootstrap Launcher found.\n");
            }

            // Drops the last character of the connection type, the colon, so http: prints as http
            // and https: prints as https.
            msg.append("  Connection type: ").append(bootstrapConnectionType.substring(0,bootstrapConnectionType.length() -1)).append("\n");
        }

        System.out.println(msg);
    }

    /**
     * @return system shared wide configuration file (i.e. Solar.prop)
     */
    public static String getSystemConfigFile() {
        // With the default secure path this gives C:\Program Files\Epicor\SolarEclipse\Solar.prop.
        // Because the separator is always added, a secure path given with a trailing backslash
        // produces a doubled separator.
        return binPathSecure + File.separator + "Solar.prop";
    }

    /**
     * @return Folder containing this user's roaming state for the account.
     */
    public static String getUserRoamingStateFolder() {
        // Null until initLauncherStatePostArgs has run.
        return statePathUserRoam;
    }

    /**
     * This folder contains the user and cfgName config instance specific settings that change often on this machine.
     *
     * For example: window layout
     *
     * @return Folder containing files containing local user config info for the given tenant instance,
     * such as window layout.
     */
    public static String getUserLocalStateFolder() {
        // Roaming-only redirects local state to the roaming folder, so both folders name the same
        // place.
        if (isRoamingOnly) {
            return getUserRoamingStateFolder();
        } else {
            return statePathUserLocal;
        }
    }

    /**
     * @return Folder containing state shared between the users of this machine for the account,
     * or the roaming folder when the roaming-only flag is set.
     */
    public static String getSharedStateFolder() {
        if (isRoamingOnly) {
            return statePathUserRoam;
        } else {
            // Same path as statePathSystemInsecure and the working directory, but computed again
            // from the current fields.
            return binPathInsecure + File.separator + cfgName;
        }
    }

    /**
     * @return The version of this installation.
     */
    public static String getClientVersion() {
        // Comes from the Implementation-Version manifest attribute, which is null when running
        // from classes that are not in a packaged jar.
        String version = Launcher.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "DEV-BUILD";
        }
        return version;
    }

    /**
     * Determines if the current installation *is* a snapshot build or not.
     *
     * @return Is this a development snapshot build?
     */
    public static boolean isSnapshotBuild() {
        String version = getClientVersion();

        if ("DEV-BUILD".equals(version)) {
            return true;
        }

        // Release versions start with a four-part numeric version.
        return !Pattern.matches("^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+.*$", version);
    }

    /**
     * Only reported by printConfig; the path is built from USERPROFILE with no check that the file
     * exists.
     */
    public static String getLegacyStateFile() {
        Map<String, String> env = System.getenv();
        return env.get("USERPROFILE")
                + File.separator + "SolarEclipse"
                + File.separator + "solar.prop";
    }

    public static String getLegacyAdminStateFile() {
        Map<String, String> env = System.getenv();
        // Without the ProgramFiles(x86) variable there is no legacy admin file, and null is
        // returned.
        String progFiles = env.get("ProgramFiles(x86)");
        if (progFiles == null || progFiles.isEmpty()) {
            return null;
        }

        return progFiles
                + File.separator + "Epicor"
                + File.separator + "SolarEclipse"
                + File.separator + "Solar.prop";
    }

    // Get a JRE loaded and unzipped.  Stores the JRE's root folder in jreHome.
    private static void fetchJre() {
        jreHome = new JreFetcher(bootstrapConnectionType + "//" + server + ":" + port, insecureJreFolder, secureJreFolder).fetch();
    }

    private static void fetchJars() {
        // Builds the same base URL as fetchJre through getConnectionType; the jars are cached
        // under cachePath.
        JarFetcher jarFetcher = new JarFetcher(getConnectionType() + "//" + server + ":" + port, cachePath);
        jarRuntimeFiles = jarFetcher.getJars();
    }

    /**
     * Default support launcher state independently of user arguments.
     */
    private static void initLauncherState() {
        // Each property keeps any value already given with -D, because the current value is passed
        // as the default to setProperty. Otherwise the Windows certificate stores are used for
        // client keys and trusted roots.
        if (OSVersion.getInstance().isWindows()) {
            // Default to the Windows key and trust stores for SSL
            System.setProperty("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", "NONE"));
            System.setProperty("javax.net.ssl.keyStoreType", System.getProperty("javax.net.ssl.keyStoreType", "Windows-MY"));
            System.setProperty("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", "NONE"));
            System.setProperty("javax.net.ssl.trustStoreType", System.getProperty("javax.net.ssl.trustStoreType", "Windows-ROOT"));
        }

        // On Windows this is a backslash, so the paths below read like
        // C:\ProgramData\Epicor\SolarEclipse.
        String slash = File.separator;

        // Snapshot of the process environment, used for ALLUSERSPROFILE below.
        Map<String, String> env = System.getenv();

        // Every field below is reset, so calling main a second time in the same JVM starts from
        // the same defaults.
        mode = LaunchMode.LOAD_AND_RUN;
        defaultBinPathSecure = "C:\\Program Files\\Epicor\\SolarEclipse";
        // With ALLUSERSPROFILE set to C:\ProgramData this gives
        // C:\ProgramData\Epicor\SolarEclipse. This value is also shown as the default in the usage
        // text.
        defaultBinPathInsecure = env.get("ALLUSERSPROFILE") + slash
                + "Epicor" + slash
                + "SolarEclipse";

        // Built from binPathSecure as it stands at this point, before the line below assigns the
        // fresh default.
        defaultPreinstallPath = binPathSecure + slash
                + "preinstall";

        // A null value tells initLauncherStatePostArgs that no -preinstall option was given, so
        // the default is derived then.
        preinstallPath = null;
        binPathSecure = defaultBinPathSecure;
        binPathInsecure = defaultBinPathInsecure;
        statePathUserLocal = null; // Computed later
        statePathUserRoam = null; // Computed later
        accountName = "eclipse";
        cachePath = null; // Computed later

        // Properties the bootstrap launcher did not set fall back to N/A, v0.0 and http:.
        bootstrapVersion = System.getProperty(BOOTSTRAP_VERSION_PROPERTY, "N/A");
        bootstrapSslMode = System.getProperty(BOOTSTRAP_SSL_PROPERTY, "v0.0");
        bootstrapConnectionType = System.getProperty(BOOTSTRAP_CONNECTION_TYPE_PROPERTY, "http:");
        atHome = System.getProperty(BOOTSTRAP_AT_HOME_PROPERTY, "00000000-0000-0000-0000-000000000000");
    }

    //
    // Get the Ssl model we are connecting under.
    //
    public static String getConnectionType() {
        // Used as the scheme prefix for the jar download URL.
        return bootstrapConnectionType;
    }

    /**
     * Finalize launcher state after potentially examining command-line args.
     */
    private static void initLauncherStatePostArgs() {
        // Runs once, after all options are known, so overrides of the bin paths and account flow
        // into every derived path.
        String slash = File.separator;
        Map<String, String> env = System.getenv();

        // Without -preinstall the folder is the final secure bin path plus preinstall.
        if (preinstallPath == null) {
            preinstallPath = binPathSecure + slash
                    + "preinstall";
        }

        String homeFolder = env.get("USERPROFILE");
        String localAppData = env.get("LOCALAPPDATA");

        // An unset, blank or non-existent LOCALAPPDATA all lead to the fallback under the user
        // profile.
        boolean useFallback = localAppData == null || localAppData.trim().isEmpty();

        if (!useFallback) {
            File appFolder = new File(localAppData);
            // Only checked when the variable is present, so new File never receives null.
            useFallback |= !appFolder.exists();
        }

        // For example, a USERPROFILE of C:\Users\x gives C:\Users\x\AppData\Local.
        if (useFallback) {
            // Fall back to the default location under the user profile.
            localAppData = homeFolder + slash + "AppData" + slash + "Local";
        }

        // For example, an account of Demo Test becomes DemoTest, so all state folders for that
        // account use that name.
        cfgName = sanitize(accountName);

        // Shared, machine-wide state for the account lives in the insecure bin path under the
        // sanitized account name.
        statePathSystemInsecure = binPathInsecure + slash + cfgName;

        // Per-user state: local under LOCALAPPDATA, roaming under the user profile.
        statePathUserLocal = localAppData + slash
                + "SolarEclipse" + slash
                + cfgName;

        // Roaming state goes directly under the user profile in SolarEclipse\cfgName, not under
        // AppData.
        statePathUserRoam = homeFolder + slash
                + "SolarEclipse" + slash
                + cfgName;

        // The child process is started in this folder, so it has to exist before launchApplication
        // runs.
        workingDirectory = new File(statePathSystemInsecure);

        // Always null at this point because of initLauncherState, so the cache follows the final
        // insecure bin path.
        if (cachePath == null) {
            cachePath = binPathInsecure + slash
                    + "cache";
        }
        // Removes one trailing separator, so D:\Solar\ becomes D:\Solar; an empty secure path
        // would fail on charAt.
        secureJreFolder = binPathSecure;
        if (secureJreFolder.charAt(secureJreFolder.length() - 1) == File.separatorChar) {
            secureJreFolder = secureJreFolder.substring(0, secureJreFolder.length() - 1);
        }

        // For example, C:\ProgramData\Epicor\SolarEclipse\JREs with the default insecure path.
        insecureJreFolder = binPathInsecure + slash + "JREs";

        // mkdirs is only tried when the folder is missing; its false result is reported as fatal.
        if(!workingDirectory.exists() && !workingDirectory.mkdirs()) {
            Logger.fatal(new Error("Failure to make runtime work directory " + workingDirectory));
        }

        // Hands the final preinstall folder to Preinstaller before jars or the JRE are fetched.
        Preinstaller.setPreinstallFolder(preinstallPath);
    }


    /**
     * Keeps only dots, digits and letters so the result can be used as a folder name.
     *
     * @param arg value to sanitize
     * @return sanitized value, "emptyString" if nothing is left
     */
    public static String sanitize(String arg) {
        // Keeps dots, decimal digits and letters, including non-ASCII letters, and drops
        // everything else. For example, My Acct-2.x becomes MyAcct2.x. The input must not be null.
        StringBuilder ret = new StringBuilder(arg.length());

        for (char character : arg.toCharArray()) {
            if ('.' == character) {
                ret.append(character);
            } else if (Character.isWhitespace(character)) {
                // Ignore the whitespace.  Alphas and digits are accepted.
            } else if (Character.isSupplementaryCodePoint(character)) {
                // Ignore this character as well.
            } else if (Character.isDigit(character)) {
                ret.append(character);
            } else if (Character.isAlphabetic(character)) {
                ret.append(character);
            } // Otherwise, ignore.
        }

        // An input with nothing kept, such as --- or only spaces, maps to emptyString, so the
        // folder name is never empty.
        if (ret.length() == 0) {
            ret.append("emptyString");
        }
        return ret.toString();
    }

    /**
     * Parse command line args.
     *
     * @param args Command line arguments
     */
    private static void parseArgs(String[] args) {
        // Syntax / Use:
        // java -m eclipse.client.BootstrapLauncher [-securePath directory] [-insecurePath directory] server:port
        if (args.length == 0) {
            // Without arguments there is no server, so the usage text is shown before the fatal
            // report.
            printSyntax();
            //no need to continue because no server info (server[:port]) provided
            Logger.fatal(new Error("No arguments given.  This needs at aleast a server and port to work."));
        }

        // The loop advances i itself for options that take a value, so those values are never seen
        // as positional arguments.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String parg = arg;

            if (arg.startsWith("--")) {
                // A double dash is reduced to a single dash, so --help and -help match the same
                // checks.
                parg = "-" + arg.substring(2);
            }

            // Help is checked before every other option on each argument; all comparisons except
            // -? ignore case.
            if ("-?".equals(parg) || "-help".equalsIgnoreCase(parg)) {
                printSyntax();
                Console.exitOnClose();
            }
            // Hidden
            if ("-roamingOnly".equalsIgnoreCase(parg)) {
                // The hidden flag makes getUserLocalStateFolder and getSharedStateFolder return
                // the roaming folder.
                Launcher.isRoamingOnly = true;
            }
            else if ("-fromJNLP".equalsIgnoreCase(parg)) {
                // Accepted and ignored.
            } else if ("-s".equalsIgnoreCase(parg) || "-securePath".equalsIgnoreCase(parg)) {
                // Secure path
                if (i + 1 >= args.length) {
                    // The option needs a following value; the bounds check prevents reading past
                    // the end of args.
                    printSyntax();
                    Logger.fatal(new Error("Secure Path cannot be blank"));
                }
                i++;
                // Consumes the next argument as the path. A missing folder only gives a warning,
                // while an existing path that is not a directory is fatal.
                binPathSecure = args[i];
                File secure = new File(binPathSecure);
                if (!secure.exists()) {
                    Logger.warn("Secure Path " + binPathSecure + " does not exist", new FileNotFoundException("Path does not exist: " + binPathSecure));
                } else if (!secure.isDirectory()) {
                    printSyntax();
                    Logger.fatal(new Error("Secure Path " + binPathSecure + " must be a directory"));
                }
            } else if ("-insecurePath".equalsIgnoreCase(parg)) {
                // Insecure path
                if (i + 1 >= args.length) {
                    printSyntax();
                    Logger.fatal(new Error("Insecure Path cannot be blank"));
                }
                i++;
                // Same rules as the secure path: missing is warned about, and a non-directory is
                // fatal.
                binPathInsecure = args[i];
                File insecure = new File(binPathInsecure);
                if (!insecure.exists()) {
                    Logger.warn("Insecure Path " + binPathInsecure + " does not exist", new FileNotFoundException("Path does not exist: " + binPathInsecure));
                } else if (!insecure.isDirectory()) {
                    printSyntax();
                    Logger.fatal(new Error("Insecure Path " + binPathInsecure + " must be a directory"));
                }
            } else if (("-v".equalsIgnoreCase(parg) || "-verbose".equalsIgnoreCase(parg))) {
                // Raises the log level whatever the order of flags. The message only depends on
                // whether a debug flag came before this one.
                Logger.setLevel(Logger.Level.DEBUG);
                if (isDebug) {
                    Logger.debug("verbose logging enabled.", null);
                } else {
                    Logger.debug("Debug logging enabled.", null);
                }
            } else if ("-d".equalsIgnoreCase(parg)
                    || "-debug".equalsIgnoreCase(parg)
                    || "-console".equalsIgnoreCase(parg)) {
                // Forces the console open even when a system console exists, and turns on debug
                // relaying later.
                openConsole(true);
                isDebug = true;
            } else if ("-server".equalsIgnoreCase(parg) || "-host".equalsIgnoreCase(parg)) {
                if (i + 1 >= args.length) {
                    printSyntax();
                    Logger.fatal(new Error("Server cannot be blank"));
                }
                i++;
                // Java never passes null elements in args, so the check that matters here is the
                // blank test.
                server = args[i];
                if (server == null || server.trim().isEmpty()) {
                    printSyntax();
                    Logger.fatal(new Error("Server cannot be blank"));
                }
            } else if ("-port".equalsIgnoreCase(parg)) {
                if (i + 1 >= args.length) {
                    printSyntax();
                    Logger.fatal(new Error("Port cannot be blank"));
                }
                i++;
                // A port given here can still be replaced by a port embedded in server:port after
                // the loop.
                port = args[i];
                if (port == null || port.trim().isEmpty()) {
                    printSyntax();
                    Logger.fatal(new Error("Port cannot be blank"));
                }
            } else if ("-a".equalsIgnoreCase(parg) || "-account".equalsIgnoreCase(parg)) {
                if (i + 1 >= args.length) {
                    Logger.fatal(new Error("Account cannot be blank"));
                }

                // Reads the value before advancing i, so a check that fails here still refers to
                // the option's own argument.
                String acct = args[i + 1];

                // The first character has to be a letter, so 2nd or an empty value is rejected.
                if (acct.isEmpty() || !Character.isAlphabetic(acct.charAt(0))) {
                    Logger.fatal(new Error("Account must start with an alphabetic character.  Got: " + acct));
                }
                // Matches null in any case, such as NULL, so the account folder never takes that
                // name.
                if ("null".equalsIgnoreCase(acct)) {
                    Logger.fatal(new Error("Account must not be the string literal \"null\""));
                }

                accountName = acct;
                i++;
            } else if ("-ssl".equalsIgnoreCase(parg)) {
                // Require SSL when the installed bootstrap launcher supports it.
                if (!"v0.0".equals(bootstrapSslMode)) {
                    // With a v0.0 bootstrap the option is accepted but the connection stays on the
                    // current scheme.
                    bootstrapConnectionType = "https:";
                }
            } else if ("-preload".equalsIgnoreCase(parg)) {
                // In preload mode main still fetches the jars and the JRE, and the client is not
                // started.
                mode = LaunchMode.PRE_LOAD_ONLY;
            } else if ("-preinstall".equalsIgnoreCase(parg) || "-preinstallPath".equalsIgnoreCase(parg)) {
                if (i + 1 >= args.length) {
                    Logger.fatal(new Error("Preinstall folder cannot be blank"));
                }
                i++;

                // Sets preinstallPath to a non-null value, which stops initLauncherStatePostArgs
                // from deriving the default.
                preinstallPath = args[i];
                File preinstall = new File(preinstallPath);
                if (!preinstall.exists()) {
                    Logger.warn("Preinstall Path " + preinstallPath + " does not exist", new FileNotFoundException("Path does not exist: " + preinstallPath));
                } else if (!preinstall.isDirectory()) {
                    printSyntax();
                    Logger.fatal(new Error("Preinstall  Path " + preinstallPath + " must be a directory"));
                }

            } else if ("-printConfig".equalsIgnoreCase(parg)) {
                // Later mode flags replace this one, because mode is assigned on each match.
                mode = LaunchMode.PRINT_CONFIGURATION;
            } else if ("-s".equalsIgnoreCase(parg) || "-support".equalsIgnoreCase(parg)) {
                mode = LaunchMode.SUPPORT_LAUNCH;
            } else if ("-launch".equalsIgnoreCase(parg)) {
                // Default: no-op
                mode = LaunchMode.LOAD_AND_RUN;
            } else if (arg.startsWith("-")) {
                // The message quotes the argument as typed, before any -- was rewritten.
                Logger.fatal(new IllegalArgumentException("Unrecognized option: " + arg));
            } else if (server == null) {
                // The first argument without a dash is taken as the server, which may also be in
                // server:port or URL form.
                server = arg;
            } else if (port == null) {
                // Support for multi-syntax
                // hostname:port and hostname port
                port = arg;
            } else {
                printSyntax();
                // A third positional argument is fatal.
                Logger.fatal(new IllegalStateException("Too many arguments.  Argument " + arg + " is beyond the end of the recogonized argument list."));
                // Stops parsing if Logger.fatal returns.
                break;
            }
        } // Endfor

        if (server == null) {
            printSyntax();
            Logger.fatal(new IllegalArgumentException("No server provided.  Server must be provided."));
        }

        if (server.contains("/")) {
            // Strip a URL scheme, e.g. http://host:port
            String[] bits = server.split("/");
            // A slash without the // of a scheme, such as host/app, gives only two parts and is
            // rejected.
            if (bits.length > 2) {
                server = bits[2];
            } else {
                printSyntax();
                Logger.fatal(new IllegalArgumentException("Invalid host format: " + server));
            }
        }

        String[] hostParts = server.split(":");
        // More than one colon, for example a:b:c or a bare IPv6 address, is rejected.
        if (hostParts.length > 2) {
            printSyntax();
            Logger.fatal(new IllegalArgumentException("Invalid host format - too many parts: " + server));
        }
        // host:8443 sets the server to host and the port to 8443, replacing any -port or
        // positional port. host: splits to a single part because split drops trailing empty
        // strings, so a separate port is still required.
        if (hostParts.length == 2) {
            server = hostParts[0];
            port = hostParts[1];
        } else if (port == null) {
            printSyntax();
            Logger.fatal(new IllegalArgumentException("Server port not specified.  Format: server:port, got :" + server));
        }
        // Validates the port in either form, server:port or separate
        char[] bits = port.toCharArray();
        // Every character has to be a digit, so 80a is fatal. An empty port passes this loop and
        // is caught by the check below.
        for (char bit : bits) {
            if (!Character.isDigit(bit)) {
                Logger.fatal(new IllegalArgumentException("Invalid host format - invalid port: " + server));
            }
        }

        // Last guard for a blank server or port, which can remain after URL or colon splitting,
        // such as :8080 giving an empty host.
        if (server == null
                || port == null
                || server.isEmpty()
                || port.isEmpty()) {
            printSyntax();
            Logger.fatal(new IllegalArgumentException("Unable to find server:port, got: " + server + ":" + port));
        }
    }

    /**
     * Make sure a console is available.  Opened when there is no system console,
     * or always when forced (debug mode).
     */
    private static void openConsole(boolean forceOpen) {
        // Opens a window only once, and only when no system console is attached, as under javaw,
        // or when forced by a debug flag.
        if ((System.console() == null || forceOpen) && console == null) {
            console = new Console();
            // The latch blocks the calling thread until the Swing event thread has made the window
            // visible, so later output happens with the window already showing.
            CountDownLatch goLatch = new CountDownLatch(1);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    console.setVisible(true);
                    goLatch.countDown();
                }
            });
            try {
                // An interrupt ends the wait early and is ignored, and the launcher carries on.
                goLatch.await();
            } catch (InterruptedException e) {
                // Ignore
            }

            // The verbose state shown reflects only the flags parsed before the debug flag.
            if (forceOpen) {
                Logger.warn("Debug Console Opened.", null);
                Logger.warn("Verbose console logging enabled (-v): " + Logger.isVerbose(), null);
            }
        }
    }

    /**
     * Opens a console when needed, so the usage text can be seen under javaw.
     */
    private static void printSyntax() {
        openConsole(false);

        StringBuilder syntax = new StringBuilder();

        syntax.append("Solar Launcher\n");
        syntax.append("Usage:\n");
        syntax.append("java -m eclipse.client.BootstrapLauncher [runtime args] server:port\n");
        syntax.append(" Use javaw instead of java to suppress output to stdout/stderr\n");
        syntax.append("\n");
        syntax.append("Note: Syntax and arguments depend on the server version of Solar.\n");
        syntax.append("\n");
        syntax.append("Supported Arguments:\n");
        syntax.append("   --help - Print this message and exit.\n");
        syntax.append("   --printConfig - Print Launcher configuration and exit.\n");
        syntax.append("   --account [name] - Specify the account name (Eclipse, Demo, Test, Production, etc.\n");
        syntax.append("       In the context of multiple accounts, this is used to store account specific state in\n");
        syntax.append("       seperate locations.\n");
        syntax.append("       Default: eclipse\n");
        syntax.append("   --preload - Do not start solar, merely download all the necessary files for it.\n");
        syntax.append("   --debug - Enable debug mode.  Opens a console window where debug or error messages may print.\n");
        syntax.append("   --console - Enable debug mode.  Opens a console window where debug or error messages may print.\n");
        syntax.append("   --ssl - Require SSL (if supported by the installed launcher)\n");
        syntax.append("   --verbose - Enable verbose launcher logging. (Does not affect client logging)\n");
        syntax.append("   --securePath [directory] ");
        // Uses the defaults set in initLauncherState, not the values given on the command line.
        syntax.append("      default: " + defaultBinPathSecure + "\n");
        syntax.append("      Assumed to be read-only.  The following items may be located here:\n");
        syntax.append("       * The JVM (in appropriate sub-folder).\n");
        syntax.append("       * Preinstall files (in the subdirectory preinstall).\n");
        syntax.append("       * Default config options - these live in the file Solar.prop, which may contain\n");
        syntax.append("         defaults for anything in the EclipseLocalShared.ini file.\n");
        syntax.append("   --insecurePath [directory] ");
        syntax.append("      default: " + defaultBinPathInsecure + "\n");
        syntax.append("      Must be writeable.  The following items may be located here:\n");
        syntax.append("      * The JVM and other programs\n");
        syntax.append("      * Settings not bound to users are normally stored here.\n");
        syntax.append("   --preinstallPath [directory]\n");
        syntax.append("      Default: " + defaultPreinstallPath + "\n");
        syntax.append("      Preinstall bundles will be looked for here.\n");
        syntax.append("\n\n");

        System.out.println(syntax);
    }

    /**
     * Launch the application.  Only called after we pass the main validation phase.
     * <p>
     * Behavior summary:  Run the application.
     *
     * @throws Exception
     */
    private static void launchApplication() throws Exception {
        Logger.debug("Starting app launch", null);

        // Builds the full command line: the java executable, the JVM options, the main module, and
        // then the client's positional arguments.
        Vector<String> args = getRuntimeArgs();
        String[] command = args.toArray(new String[0]);

        Logger.debug("Launching Solar", null);
        Logger.debug("Launch Command = " + Arrays.deepToString(command), null);

        // The child runs in the per-account shared folder that initLauncherStatePostArgs created.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
        // Passes the bootstrap state to the child through environment variables, including a
        // connection type that -ssl may have upgraded to https:.
        builder.environment().put(BOOTSTRAP_VERSION_ENV, bootstrapVersion);
        builder.environment().put(BOOTSTRAP_SSL_ENV, bootstrapSslMode);
        builder.environment().put(BOOTSTRAP_CONNECTION_TYPE_ENV, bootstrapConnectionType);
        builder.environment().put(BOOTSTRAP_AT_HOME_ENV, atHome);

        // In debug mode the client's output is relayed to the console.
        if (isDebug) {
            Logger.warn("Debug mode on, console relay enabled.", null);
        }

        Logger.warn("Launching Solar.", null);
        // The splash page is still up at this point; both branches below decide when the launch
        // counts as finished.
        Process p = builder.start();
        // Closing the child's standard input gives it end-of-file at once, since the launcher
        // never writes to it.
        p.getOutputStream().close();

        if (isDebug) {
            // Two daemon threads copy the child's stderr and stdout to the console; being daemons,
            // they do not keep the JVM alive.
            StreamRelay errRelay = new StreamRelay(p.getErrorStream(), System.err);
            errRelay.start();
            StreamRelay outRelay = new StreamRelay(p.getInputStream(), System.out);
            outRelay.start();
            p.getOutputStream().close();

            Object lock = new Object();
            synchronized (lock) {
                do {
                    // Wait until the process has exited.
                    try {
                        // waitFor is retried after any Throwable, such as an interrupt, until the
                        // child is no longer alive.
                        p.waitFor();
                    } catch (Throwable e) {
                        // Ignore
                    }
                } while (p.isAlive());

                // Solar exited before signalling the splash page to come down
                if (SplashPage.isAwaitingTearDown()) {
                    // The child has exited, yet the splash page is still waiting, so this counts
                    // as a failed start.
                    throw new Error("Solar start failure");
                }

                Logger.warn("Solar has closed, ending console relay.", null);

                try {
                    // Keep the console open for a while before exiting
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException e) {
                    // Ignore
                }

                // Exits only after the 30 second pause, which leaves the console window readable.
                System.exit(0);
            }
        } // Endif:  isDebug
        else {
            Logger.debug("Waiting for Solar to signal Splash Page can come down.", null);
            // After this returns, a child that is no longer alive counts as a failed start rather
            // than a handoff.
            SplashPage.awaitTearDown(p);

            if (!p.isAlive()) {
                Logger.warn("Error starting Solar, details may be found by running with the Launcher console open.", null);
                Logger.warn("Use --console to open the console.", null);
                throw new Error("Solar start failure");
            }

            Logger.debug("Launch completed", null);
            // The client keeps running as its own process after the launcher exits.
            System.exit(0);
        }
    }

    /**
     * Get args to pass to the JVM for launch.
     *
     * @return Arguments to pass to the JVM.
     * @throws IOException
     */
    private static Vector<String> getRuntimeArgs() throws IOException {
        Vector<String> args = new Vector<>();

        // Module path: each jar folder once
        StringBuilder modulePathBuilder = new StringBuilder();
        // Several jars in one folder add that folder only once, because paths are compared in
        // canonical form with a trailing separator.
        HashSet<String> knownFolders = new HashSet<>();

        // Separator for the JVM module path, which differs from File.separator.
        String separator = OSVersion.getInstance().getJvmPathSeparator();

        for (File file : jarRuntimeFiles) {
            String folder = file.getParentFile().getCanonicalPath() + File.separator;
            if (!knownFolders.contains(folder)) {
                knownFolders.add(folder);
                // Each folder is added with a leading separator, for example ;C:\a\;C:\b\.
                modulePathBuilder.append(separator).append(folder);
            }
        }

        // Drops the leading one-character separator, so ;C:\a\;C:\b\ becomes C:\a\;C:\b\. At least
        // one jar is needed here.
        String modulePath = modulePathBuilder.substring(1);

        // javaw has no console window; debug mode uses java so the relayed output streams carry
        // the child's output.
        String cmd = "javaw";
        if (isDebug) {
            cmd = "java";
        }

        String cmdSuffix = "";
        if (OSVersion.getInstance().isWindows()) {
            // Only Windows gets the .exe suffix, for example jreHome\bin\javaw.exe.
            cmdSuffix = ".exe";
        }

        // Uses the JRE fetched by fetchJre rather than the JRE running the launcher.
        args.add(jreHome + File.separator + "bin" + File.separator + cmd + cmdSuffix);
        // Fixed module access flags for the client, placed before the user options and the main
        // module.
        args.add("--module-path");
        args.add(modulePath);
        args.add("--add-exports");
        args.add("java.desktop/sun.swing=javafx.swing");
        args.add("--add-exports");
        args.add("java.desktop/sun.awt=javafx.swing");
        args.add("--add-opens");
        args.add("org.controlsfx.controls/org.controlsfx.dialog=eclipse.client.Solar");
        args.add("--add-opens");
        args.add("java.desktop/javax.swing.colorchooser=eclipse.client.Solar");
        args.add("--add-reads");
        args.add("java.base=jdk.crypto.mscapi");
        args.add("--add-exports");
        args.add("jdk.crypto.mscapi/sun.security.mscapi=java.base");


        // User configurable JVM args
        args.addAll(getConfiguredJvmRuntimeArgs());

        // Main module
        args.add("-m");
        // Everything after this module name goes to the client's main method, not to the JVM.
        args.add(LAUNCH_MODULE);

        // Client arguments: server, port, account and state locations
        args.add(server);
        // These arguments are positional, so reordering them changes which value the client
        // receives in each slot.
        args.add(port);
        args.add(accountName);
        args.add(getUserRoamingStateFolder());
        args.add(getUserLocalStateFolder());
        args.add(getSharedStateFolder());
        args.add(getSystemConfigFile());
        return args;
    }

    private static Collection<? extends String> getConfiguredJvmRuntimeArgs() {
        ArrayList<String> args = new ArrayList<>();

        // Use the G1 garbage collector
        args.add("-XX:+UseG1GC");

        // A value of exactly SOFTWARE, with case mattering, selects software rendering; any other
        // value leaves rendering unchanged.
        String fxRenderer = ClientResources.getInstance().getLocalSharedProperty("JavaFxRenderer");

        if ("SOFTWARE".equals(fxRenderer)) {
            args.add("-Dprism.order=sw");
        }

        String uiScale = ClientResources.getInstance().getLocalSharedProperty("HiDpiOverride");
        // The check ignores case, so scale_150 matches just as SCALE_150 does.
        uiScale = uiScale == null ? "" : uiScale.toUpperCase();

        if (uiScale.startsWith("SCALE_")) {
            uiScale = uiScale.substring(6);

            // Puts a dot after the first digit, so SCALE_150 gives 150 and then 1.50, and both UI
            // scale properties become 1.50.
            uiScale = uiScale.substring(0,1) + '.' + uiScale.substring(1);

            args.add("-Dsun.java2d.uiScale=" + uiScale);
            args.add("-Dglass.win.uiScale=" + uiScale);
        }

        // Free-form JVM options come last among the configured arguments; they are split by
        // parseCustomOptions.
        String optionsString = ClientResources.getInstance().getLocalSharedProperty("JvmOptions");
        if (optionsString != null && !optionsString.trim().isEmpty()) {
            for (String arg : parseCustomOptions(optionsString)) {
                args.add(arg);
            }
        }

        // Logged at warn level, so the configured JVM arguments show up whatever the log level.
        Logger.warn("Configured JVM Args: " + Arrays.toString(args.toArray(new String[0])), null);

        return args;
    }

    /**
     * Parses a command line string according to the format allowed for JVM options
     *
     * @param optionsString string to parse
     * @return options as array. Will return an empty array if the string is empty or invalid
     */
    private static String[] parseCustomOptions(String optionsString) {
        // Splits on double quotes and toggles between unquoted and quoted parts. For example,
        // -Xmx2g "-Dp=a b" -Dz gives -Xmx2g, -Dp=a b and -Dz. A quote in the middle of a token
        // splits it, so -Dn="a b" gives -Dn= and a b.
        Vector<String> optionsSet = new Vector<>();

        //break up the options into strings that are either entirely escaped or not
        String[] bits = optionsString.split("\"");

        boolean inEscapedString = false;
        String lastBit = "";

        // The parts alternate between outside and inside quotes, starting outside, because the
        // input is split on every unescaped quote.
        for (String bit : bits) {
            //if a bit ends in a backslash, that means the " was escaped
            bit = lastBit + bit;
            lastBit = "";
            // A part ending in a backslash is joined to the next part, the escaped quote standing
            // for a literal quote, so a\"b gives a"b.
            if (bit.endsWith("\\")) {
                // The toggle is skipped here, so an escaped quote does not switch between quoted
                // and unquoted text.
                lastBit = bit.substring(0, bit.length() - 1) + "\"";
            } else {
                if (!inEscapedString) {
                    // Not in an escaped string, so ignore consecutive whitespace
                    String[] subBits = bit.split(" ");
                    for (String subBit : subBits) {
                        if (!subBit.isEmpty()) {
                            optionsSet.add(subBit);
                        }
                    }
                } else if (!bit.isEmpty()) {
                    optionsSet.add(bit);
                }
                // Each unescaped quote flips the state, which makes the next part quoted or
                // unquoted.
                inEscapedString = !inEscapedString;
            }
        }
        // Handles input that ends with an escaped quote. For example, -Da=x\" leaves lastBit set
        // to -Da=x" after the loop, and it is added here.
        if (!lastBit.isEmpty()) {
            if (!inEscapedString) {
                // Not in an escaped string, so ignore consecutive whitespace
                String[] subBits = lastBit.split(" ");
                for (String subBit : subBits) {
                    if (!subBit.isEmpty()) {
                        optionsSet.add(subBit);
                    }
                }
            } else if (!lastBit.isEmpty()) {
                optionsSet.add(lastBit);
            }
        }
        return optionsSet.toArray(new String[0]);
    }

    /**
     * Getter for the account name
     * @return the account name as given
     */
    public static String getAccountName() {
        // Returns the account exactly as given on the command line, not its sanitized folder name.
        return accountName;
    }

    /**
     * A daemon thread that copies one child output stream to a launcher stream, in fixed-size
     * chunks, until end of stream.
     */
    private static class StreamRelay extends Thread {

        /**
         * Numbers the thread names in order of creation, for example Stream-Relay-1 for stderr and
         * Stream-Relay-2 for stdout in launchApplication.
         */
        private static int nextStreamId = 1;

        private BufferedInputStream inStream;
        private OutputStream outStream;

        public StreamRelay(InputStream inStream, OutputStream outStream) {
            super("Stream-Relay-" + nextStreamId++);
            // Being a daemon, the relay does not stop System.exit or JVM shutdown while the child
            // is still writing.
            setDaemon(true);
            this.inStream = new BufferedInputStream(inStream);
            this.outStream = outStream;
        }

        @Override
        public void run() {
            try {
                int DEFAULT_BUFFER_SIZE = 8192;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;
                // read returns -1 at end of stream, which ends the loop once the child closes the
                // stream.
                while ((read = inStream.read(buffer, 0, DEFAULT_BUFFER_SIZE)) >= 0) {
                    outStream.write(buffer, 0, read);
                }
            } catch (IOException err) {
                // An I/O error ends this relay with a warning; the child process and the other
                // relay carry on.
                Logger.warn("I/O relay failure, relay discontinued.", err);
            }
        }
    }

}
