/*
 * Writes launcher messages to a timestamped, size-capped log file and, while verbose, also echoes
 * them to standard error. A failure to write the log ends the process after an error dialog. warn
 * always logs, and debug logs only at DEBUG level. fatal logs the error, shows an error dialog,
 * then blocks its thread until closing or hiding the dialog exits the process. Writers on any
 * thread take the class lock, and fatal uses the same lock so that only its first caller gets a
 * dialog.
 */
package com.obnedor.client.launcher;

import com.obnedor.client.launcher.ui.Console;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Logger
    {
    /**
     * Read and set together under the class lock by fatal, so only the first failing thread
     * reaches the dialog.
     */
    static boolean isDying = false;

    public enum Level {
        DEBUG,
        WARN    // Default
    }

    private static Level level = Level.WARN;
    /**
     * While true, logIt echoes every message to standard error, so fatal skips its own echo to
     * avoid printing twice.
     */
    private static boolean verbose = true;      // Launcher still logs to enable debugging boot-up.

    public static void setLevel(Level level) {
        Logger.level = level;
    }

    public static void debug(String text, Throwable err) {
        // At WARN level debug output is dropped entirely, including from the file.
        if (Logger.level != Level.DEBUG) return;
        logIt(text, err);
    }

    public static void warn(String text, Throwable err) {
        logIt(text, err);
    }

    @Deprecated
    public static void error(String text, Throwable err) {
        warn(text, err);
    }

    @Deprecated
    public static void error(String text) {
        warn(text, null);
    }

    /**
     * Example: two threads fail at once; the first reads false and shows the dialog, and the
     * second reads true and sleeps forever.
     */
    public static void fatal(Throwable err) {
        boolean dieInPeace;
        synchronized (Logger.class) {
            dieInPeace = isDying;
            isDying = true;
        }

        String text = err.getMessage();
        logIt(text, err);

        if (!verbose) {
            // If our handler hasn't already done this for us ;)
            System.err.println(text);
            if (err != null) err.printStackTrace();
        }
        
        if (dieInPeace) {
            System.err.println("Already dying, message to user suppressed.");
            for (;;)
                try { Thread.sleep(Long.MAX_VALUE); }
                catch (InterruptedException eat) { /* whatever */ }
        }

        // The system look and feel makes the dialog match the host platform; if it cannot be set,
        // only a warning is logged.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch ( Throwable error ) { warn("LAF Fault", error); }
                        
        JOptionPane pane = new JOptionPane("A failure occurred while starting Solar." + "\n" +
                                           err.getMessage() + "\n\nFull details can be found in the log.",
                                           JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog("Solar Launcher Error");
        dialog.setIconImage( SplashPage.getApplicationIcon() );
        
        final Console console = Console.getInstance();
        // With a console open, the dialog is non-modal and placed over the console. Otherwise it
        // is centred on the splash page and gets an extra listener that exits with status 0 when
        // it closes.
        if ( console != null ) {
            dialog.setLocationRelativeTo(console);
            dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
            dialog.setModal(false);
        }
        else {
            dialog.setLocationRelativeTo( SplashPage.getInstance() );
            // If the splash page is all there is, bail.
            dialog.addWindowListener( new WindowAdapter()
                { public void windowClosed( WindowEvent e )
                    { System.exit(0); }
                });
        }
        // Closing the dialog, or hiding it as its button does, exits with status 99.
        WindowAdapter listener = new WindowAdapter() 
            {   public void windowClosed( WindowEvent e )
                    { System.exit(99); }
            };
        ComponentAdapter cmpListener = new ComponentAdapter() 
            { public void componentHidden( ComponentEvent e )
                  { System.exit(99); }
            };
        dialog.addComponentListener( cmpListener );
        dialog.addWindowListener( listener );
        dialog.addWindowStateListener( listener );
        dialog.setVisible( true );
        
        // Wait forever; closing or hiding the error dialog terminates the process.
        for (;;)
            try { Thread.sleep(1000); }
            catch (InterruptedException eat) { /* whatever */ }
        }
    

    final static String LOG_FILE  = "Launcher.log";
    /**
     * This is 5,242,880 bytes; getLogHandle deletes a larger file before the next append, so the
     * log starts over.
     */
    final static int LOG_SIZE_CAP = 1024*1024*5;    // 5MB.

    /**
     * Each call resolves the file again, appends one timestamped entry plus any stack trace, and
     * closes the file, so no handle stays open between messages.
     */
    private static void logIt(String text, Throwable err) {
        PrintWriter writer = null;
        File handle = null;
        try {
            if (verbose) {
                System.err.println(text);
                if (err != null) err.printStackTrace();
            }
            // May create the log directory or exit the process if that fails.
            handle = getLogHandle();

            synchronized(Logger.class) {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe;
                // each entry is the timestamp, " - ", the text and the platform line separator.
                SimpleDateFormat timeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS");
                // Append mode keeps earlier entries.
                FileWriter nestedWriter = new FileWriter(handle, true);
                writer = new PrintWriter(nestedWriter);
                String fullText = timeFormat.format(new Date());
                fullText += ( " - " + text + String.format("%n") );
                writer.append(fullText);
                if (err != null) err.printStackTrace(writer);
                // Flushed inside the lock, so a long entry is not split by another thread's.
                // PrintWriter keeps write errors to itself: checkError flushes and reports them.
                if (writer.checkError()) throw new IOException("Error writing " + handle);
                }
            }
        // Failing to write this message is severe enough to abort the launch.
        catch(Throwable newFault) {
            // The original error rides along as suppressed, so its trace prints with the logging
            // failure.
            if ( err != null ) newFault.addSuppressed( err );

            new Error("Error logging message", newFault).printStackTrace();
            System.err.println("Aborting Solar Launch...");

            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch ( Throwable error ) { new Error("LAF Fault", error).printStackTrace(); }

            JOptionPane.showMessageDialog(null,
                        "The Solar Launcher was unable to write to the log file:\n" + handle + "\n" +
                        "There may be a permissions problem.\n",
                        "Solar Bootstrap Error", 
                        JOptionPane.ERROR_MESSAGE);
            // Status 253 marks a log write failure, next to 254 for the directory and 99 for a
            // fatal dialog.
            System.exit(253);
            }
        finally {
            // The text was flushed inside the lock; closing releases the file.
            if ( writer != null ) writer.close();
            }
        }


    /**
     * Resolves the log path under the all-users profile folder, falling back to the working
     * directory when that variable is unset or empty.
     */
    private static File getLogHandle() {
        // Get the path to the C:\ProgramData folder.
        String progDataPath = System.getenv("ALLUSERSPROFILE");
        // A null variable is treated as empty, so the file name is relative; its parent is then
        // null and no directory is created.
        if ( progDataPath == null ) progDataPath = "";

        final String solarLogDirectory = "Epicor" + File.separator + "SolarEclipse";
        String fullPath;
        if  ( progDataPath.isEmpty() ) // We don't seem to be defined, so we can't follow the usual log path.
            fullPath = LOG_FILE;
        else
            fullPath = progDataPath + File.separator + solarLogDirectory + File.separator + LOG_FILE;
        File targetFile = new File( fullPath );
        
        // Ensure the path to the target file actually exists.
        File parent = targetFile.getParentFile();
        if ( parent != null && !parent.exists() ) {
            // mkdirs returns false when the directory cannot be created, which exits with status
            // 254.
            if ( !parent.mkdirs() ) {
                IllegalStateException createLogFailure = new IllegalStateException("Couldn't create log dir: " + parent);
                createLogFailure.printStackTrace();
                System.err.println("Aborting...");

                try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
                catch ( Throwable error ) { new Error("LAF Fault", error).printStackTrace(); }

                JOptionPane.showMessageDialog(null,
                    "The Solar Launcher was unable to create the directory:\n" + parent + "\n" +
                    "There may be a permissions problem.\n",
                    "Solar Bootstrap Error",
                    JOptionPane.ERROR_MESSAGE);
                System.exit(254);
                }
            // Permissions are granted only when the directory was just created; the result is not
            // checked.
            setPermissions( parent );
            }
        
        // If the file exists and is too large, delete it.
        if ( targetFile.exists() && targetFile.length() > LOG_SIZE_CAP ) 
            targetFile.delete();

        return targetFile;
        }


    /**
     * Runs icacls on the path: /T applies it recursively, and (OI)(CI) makes the write and modify
     * grant inherit to files and subfolders. Returns false if icacls is absent or the path cannot
     * be resolved.
     */
    private static boolean setPermissions(File path) {
        try {
            String winDir = System.getenv("SystemRoot");
            String cmd = winDir + "\\System32\\icacls.exe";
            File icacls = new File(cmd);
            if ( icacls.exists() ) {
                ArrayList<String> args = new ArrayList<String>();
                args.add( cmd );
                args.add( path.getCanonicalPath() );
                args.add("/T");
                args.add("/grant");
                args.add("*S-1-5-32-545:(OI)(CI)(W,M)"); // SID 545 => BUILTIN\Users
                return invokeIcaclsCommand( args.toArray(new String[0]), path );
                }
            // This warn re-enters logIt and getLogHandle, but the directory exists by now, so the
            // calls do not loop.
            warn("icacls.exe not found.", null);
            return false;
            }
        catch ( IOException err ) {
            warn("Fault encountered while trying to invoke icacls", err);
            return false;
            }
        }


    private static boolean invokeIcaclsCommand(String[] command, File path) {
        ProcessBuilder builder = new ProcessBuilder(command).directory(path);
        // The tool's output and errors go to the platform null device so nothing reaches the
        // console.
        File nullFile = new File( System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null" );
        builder.redirectOutput(nullFile);
        builder.redirectError(nullFile);
        try {
            Process p = builder.start();
            // True is returned as soon as the process starts; the icacls exit status is not read.
            p.getOutputStream().close();
            return true;
            }
        catch (IOException err) {
            warn("Failed fixing permissions to " + path, err);
            return false;
            }
        }

    public static boolean isVerbose() {
        return verbose;
        }

    }
