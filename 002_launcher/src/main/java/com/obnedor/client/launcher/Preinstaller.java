package com.obnedor.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts resources from local preinstall zip bundles. One daemon worker scans up to four
 * bundles: slim then full, first in the configured folder, then at the legacy path. Callers block
 * in fetch() until their resource is extracted or dropped.
 */
public class Preinstaller implements Runnable
    {
    private final static String BUNDLE_NAME_SLIM_PREFIX = "solar-installer-slim-bundle-";
    private final static String BUNDLE_NAME_FULL_PREFIX = "solar-installer-bundle-";
    private final static String BUNDLE_NAME_SUFFIX = ".pre";

    private static String preinstallPath = null;

    // Legacy location of the preinstall bundles.
    public final static String legacyPreinstallPath = "C:\\Program Files (x86)\\Epicor\\SolarEclipse\\preinstall";

    private static Preinstaller instance = null;

    /**
     * Volatile because fetchFile reads it without a lock. Once the worker sets it false it is
     * never set true again.
     */
    private static volatile boolean havePreinstallFiles = true;  // false -> no preinstall bundle was found at all.

    // Resources waiting to be found in a bundle.
    private PriorityQueue<Resource> neededResources = new PriorityQueue<Resource>();


    // Slim bundle in the configured preinstall folder
    private boolean haveFormalSlimPreinstall = true;             // cleared when file isn't found.
    private HashSet<String> inventoryFormalSlim = null;          // zip entry names, built on the first scan.

    // Full bundle in the configured preinstall folder
    private boolean haveFormalFullPreinstall = true;             // cleared when file isn't found.
    private HashSet<String> inventoryFormalFull = null;          // zip entry names, built on the first scan.

    // Slim bundle at the legacy path
    private boolean haveLegacySlimPreinstall = true;             // cleared when file isn't found.
    private HashSet<String> inventoryLegacySlim = null;          // zip entry names, built on the first scan.

    // Full bundle at the legacy path
    private boolean haveLegacyFullPreinstall = true;             // cleared when file isn't found.
    private HashSet<String> inventoryLegacyFull = null;          // zip entry names, built on the first scan.
    
    // Status
    private boolean[] foundPreinstallBundle = { false, false, false, false }; // unpack*() functions use this to
    // avoid logging the "Reading Bundle..." message on every scan loop.


    // We create 1 thread that scans the bundles for resources we need.
    // It copies files as they are found until everything is loaded (or until the bundles are exhausted).
    private Preinstaller() {
        // Daemon, so a worker blocked in wait() does not keep the JVM alive.
        Thread thread = new Thread(this, "Preinstall Worker");
        thread.setDaemon(true);
        thread.start();
        }

    
    /**
     * Wakes the worker if it is waiting in blockForPreinstallPath.
     */
    public static void setPreinstallFolder(String preinstallPath) {
        Preinstaller.preinstallPath = preinstallPath;
        if ( instance != null ) {
            synchronized(instance) { instance.notifyAll(); }
        }
    }


    /**
     * Returns false without waiting once the worker found no bundle. Otherwise it blocks until the
     * resource is extracted or dropped.
     */
    public static boolean fetchFile(Resource resource) {
        // Once the worker has found no bundles, don't wait on it.
        if ( havePreinstallFiles == false ) return false;
        
        
        // Start the singleton as needed
        if ( instance == null ) startInstance();
        return instance.fetch(resource);
        }


    /**
     * Checked again under the class lock so only one worker thread is ever started.
     */
    private static void startInstance() {
        synchronized(Preinstaller.class)
            { if (instance == null) instance = new Preinstaller(); }

        // Wake the worker in case it is already waiting.
        synchronized(instance) { instance.notifyAll(); }
        }
    

    // Preinstall unpack / scan worker thread.
    public void run() {
        try {
            // Nothing is scanned until the folder is known, because the bundle paths are built
            // from it.
            blockForPreinstallPath();

            for(;;) {
                // Snag the resources we're looking for (or block)
                Resource[] resourceSet = null;
                synchronized(this) {
                    while (neededResources.isEmpty()) {
                        try { wait(); }
                        catch (InterruptedException eat) { }
                    }
                    // Takes a snapshot so the scan runs without holding the lock while callers
                    // keep adding.
                    resourceSet = getWantedResources();
                    }

                if ( resourceSet.length == 0 ) continue;

                // Try each bundle in turn; rescan as long as something was extracted.
                if (unpackFromFormalSlim() ||
                    unpackFromFormalFull() ||
                    unpackFromLegacySlim() ||
                    unpackFromLegacyFull())
                    continue;

                // A bundle counts as available until it is found missing, so a bundle that merely
                // lacks these resources keeps this true.
                boolean havePreinstallFiles = false;
                havePreinstallFiles  = haveFormalSlimPreinstall;
                havePreinstallFiles |= haveFormalFullPreinstall;
                havePreinstallFiles |= haveLegacySlimPreinstall;
                havePreinstallFiles |= haveLegacyFullPreinstall;
                Preinstaller.havePreinstallFiles = havePreinstallFiles;

                // With no bundles left to scan, release all waiting callers and stop the worker.
                if ( havePreinstallFiles == false ) {
                    Logger.debug("No preinstall files found.  Closing presinstall handler.", null);
                    synchronized (this) {
                        // An empty queue makes every waiting fetch() see its resource gone and
                        // return.
                        neededResources = new PriorityQueue<Resource>(1);
                        notifyAll();
                        return;
                        }
                    }

                // The bundles don't hold these resources; drop them so their callers stop waiting.
                synchronized (this) {
                    // Only the snapshot is dropped; resources queued since then wait for the next
                    // pass.
                    for ( Resource resource : resourceSet )
                        neededResources.remove( resource );
                    notifyAll();
                    }
                }
            }
        catch (Throwable err)
            { Logger.fatal( new Error( "The Preinstall Failsafe failed.", err ) ); }
        }


    /**
     * Returns a copy; the array is in no particular order, not priority order.
     */
    private Resource[] getWantedResources()
        {
        synchronized(this) { return neededResources.toArray(new Resource[] {}); }
        }


    /**
     * True only if this pass extracted something. A missing bundle is remembered and never looked
     * for again.
     */
    private boolean unpackFromFormalSlim()
        {
        if (!haveFormalSlimPreinstall) return false;    // We already know there isn't one.

        // The bundle name begins with File.separator and is appended to the folder unchanged.
        File bundleFile = new File( preinstallPath + getBundleSlimName() );
        if ( !(bundleFile.exists() && bundleFile.isFile()) ) {
            Logger.warn("Preinstall bundle not found: " + bundleFile.toString(), null);
            haveFormalSlimPreinstall = false;
            logInvalidBundle(bundleFile);
            return false;
            }

        // Skip the bundle if its known inventory holds none of the wanted resources.
        if ( !checkInventory(inventoryFormalSlim) ) return false;

        if (!foundPreinstallBundle[0]) {
            foundPreinstallBundle[0] = true;
            Logger.warn("Reading preinstall bundle: " + bundleFile.toString(), null);
            }

        // The first read records every entry name, so later passes can skip the bundle via
        // checkInventory without opening it.
        if ( inventoryFormalSlim == null ) {
            // First run.  Pass inventory to build it during the unpack loop.
            inventoryFormalSlim = new HashSet<String>();
            return unpackResourcesFromBundle(bundleFile, inventoryFormalSlim);
            }
        else {
            return unpackResourcesFromBundle(bundleFile, null);
            }
        }


    /**
     * Same as unpackFromFormalSlim, for the full bundle in the configured folder (slot 1).
     */
    private boolean unpackFromFormalFull()
        {
        if (!haveFormalFullPreinstall) return false;    // We already know there isn't one.

        File bundleFile = new File( preinstallPath + getBundleFullName() );
        if ( !(bundleFile.exists() && bundleFile.isFile()) ) {
            Logger.warn("Preinstall bundle not found: " + bundleFile.toString(), null);
            haveFormalFullPreinstall = false;
            logInvalidBundle(bundleFile);
            return false;
            }

        // Skip the bundle if its known inventory holds none of the wanted resources.
        if ( !checkInventory(inventoryFormalFull) ) return false;

        if (!foundPreinstallBundle[1]) {
            foundPreinstallBundle[1] = true;
            Logger.warn("Reading preinstall bundle: " + bundleFile.toString(), null);
            }

        if ( inventoryFormalFull == null ) {
            // First run.  Pass inventory to build it during the unpack loop.
            inventoryFormalFull = new HashSet<String>();
            return unpackResourcesFromBundle(bundleFile, inventoryFormalFull);
            }
        else {
            return unpackResourcesFromBundle(bundleFile, null);
            }
        }


    /**
     * Same as unpackFromFormalSlim, for the slim bundle at the legacy path (slot 2).
     */
    private boolean unpackFromLegacySlim()
        {
        if (!haveLegacySlimPreinstall) return false;  // We already know there isn't one.

        File bundleFile = new File( legacyPreinstallPath + getBundleSlimName() );
        if ( !(bundleFile.exists() && bundleFile.isFile()) ) {
            Logger.warn("Preinstall bundle not found: " + bundleFile.toString(), null);
            haveLegacySlimPreinstall = false;
            logInvalidBundle(bundleFile);
            return false;
            }

        // Skip the bundle if its known inventory holds none of the wanted resources.
        if ( !checkInventory(inventoryLegacySlim) ) return false;

        if (!foundPreinstallBundle[2]) {
            foundPreinstallBundle[2] = true;
            Logger.warn("Reading preinstall bundle: " + bundleFile.toString(), null);
            }

        if ( inventoryLegacySlim == null ) {
            // First run.  Pass inventory to build it during the unpack loop.
            inventoryLegacySlim = new HashSet<String>();
            return unpackResourcesFromBundle(bundleFile, inventoryLegacySlim);
            }
        else {
            return unpackResourcesFromBundle(bundleFile, null);
            }
        }


    /**
     * Same as unpackFromFormalSlim, for the full bundle at the legacy path (slot 3).
     */
    private boolean unpackFromLegacyFull()
        {
        if (!haveLegacyFullPreinstall) return false;  // We already know there isn't one.

        File bundleFile = new File( legacyPreinstallPath + getBundleFullName() );
        if ( !(bundleFile.exists() && bundleFile.isFile()) ) {
            Logger.warn("Preinstall bundle not found: " + bundleFile.toString(), null);
            haveLegacyFullPreinstall = false;
            logInvalidBundle(bundleFile);
            return false;
            }

        // Skip the bundle if its known inventory holds none of the wanted resources.
        if ( !checkInventory(inventoryLegacyFull) ) return false;

        if (!foundPreinstallBundle[3]) {
            foundPreinstallBundle[3] = true;
            Logger.warn("Reading preinstall bundle: " + bundleFile.toString(), null);
            }

        if ( inventoryLegacyFull == null ) {
            // First run.  Pass inventory to build it during the unpack loop.
            inventoryLegacyFull = new HashSet<String>();
            return unpackResourcesFromBundle(bundleFile, inventoryLegacyFull);
            }
        else {
            return unpackResourcesFromBundle(bundleFile, null);
            }
        }


    /**
     * Name is the separator, then the prefix, client version, OS tag and ".pre"; on Windows the
     * tag is "-winx64".
     */
    private String getBundleSlimName() {
        String osTag = getOsResourceTag();
        return File.separator + BUNDLE_NAME_SLIM_PREFIX + Launcher.getClientVersion() + osTag + BUNDLE_NAME_SUFFIX;
        }


    private String getBundleFullName() {
        String osTag = getOsResourceTag();
        return File.separator + BUNDLE_NAME_FULL_PREFIX + Launcher.getClientVersion() + osTag + BUNDLE_NAME_SUFFIX;
        }


    // Returns true if the inventory is not yet known or holds any of the wanted resources.
    private boolean checkInventory(HashSet<String> inventory) {
        // We have no idea what's in there, so we don't have the inventory yet.
        if ( inventory == null ) return true;

        // Look for any wanted resource by local or remote file name.
        Resource[] resources = getWantedResources();
        // A resource counts if either its local file name or its remote name is an entry.
        for( Resource resource : resources ) {
            String resourceFile = resource.getLocalFile().getName();
            if ( inventory.contains( resourceFile ) )
                return true;

            resourceFile = resource.getRemoteFileName();
            if ( inventory.contains( resourceFile ) )
                return true;
            }

        // The inventory is known and holds nothing we need right now.
        return false;
        }


    /**
     * Debug level only. err is cleared when the canonical path resolves, so a trace is logged only
     * when that lookup failed.
     */
    private void logInvalidBundle(File bundleFile) {
        IOException err = new IOException("Bundle file Not Found");
        String bundleFileName;
        try { bundleFileName = bundleFile.getCanonicalPath(); err=null; }
        catch (IOException err2) { err.addSuppressed( err2 ); bundleFileName = "%^Error Parsing Filename for Message%^"; }
        Logger.debug("Preinstall file not found at: " + bundleFileName, err);
        }


    // Waits until setPreinstallFolder() has supplied the path.
    private void blockForPreinstallPath()
        {
        // Loops because wait() can return before the path is set. The path is checked under the
        // lock that setPreinstallFolder() notifies under, so its wakeup can't come in between.
        synchronized(this) {
            while (preinstallPath == null)
                { try { wait(); }
                    catch (InterruptedException eat) { } }
            }
        }


    // Reads the preinstall zip and extracts the wanted resources.
    // If inventoryToBuild is not null, every file entry name in the bundle is added to it.
    // Returns true if at least one resource was extracted.
    private boolean unpackResourcesFromBundle(File bundleFile, HashSet<String> inventoryToBuild)
        {
        boolean result = false;

        Resource extractTo = null;

        // One 64 KB buffer is reused for every extracted entry.
        final byte[] buffer = new byte[64 * 1024]; // 64KB Buffer
        try (FileInputStream fis = new FileInputStream(bundleFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            Logger.debug("Scanning bundle " + bundleFile, null);

            // Iterate through each ZIP entry in the bundle
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                if (ze.isDirectory()) {
                    zis.closeEntry();
                    continue;
                    }

                // Record the entry in the inventory if one is being built.
                String fileName = ze.getName();
                // Every file entry is recorded, including those not extracted.
                if (inventoryToBuild != null) inventoryToBuild.add(fileName);
                
                // See if this entry is a wanted resource.  Else, loop.
                Resource[] wanted = getWantedResources();
                // The wanted set is re-read for each entry, so a resource queued mid-scan can
                // still match a later entry.
                extractTo = null;
                for( Resource resource : wanted ) {
                    // Entries are matched on the remote file name only; the local file is just
                    // where the bytes go.
                    if ( fileName.equals( resource.getRemoteFileName() ) ) {
                        extractTo = resource;
                        break;
                        }
                    }
                if ( extractTo == null ) {
                    zis.closeEntry();
                    continue;
                    }

                // Create the new file, making sure the target dir exists
                File newFile = extractTo.getLocalFile();
                Logger.debug( "Unpacking " + fileName, null );
                File parentDir = new File(newFile.getParent());
                if (!parentDir.exists()) {
                    // fatal() never returns, so a folder that can't be created ends the launch
                    // here.
                    if ( !parentDir.mkdirs() )
                        Logger.fatal( new Error( "Unable to create folder " + parentDir ) );
                    }
                
                // Copy the bytes from the ZipEntry -> disk
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len = 0;
                    // read returns -1 at the end of the current entry.
                    while ((len = zis.read(buffer)) > 0) 
                        fos.write(buffer, 0, len);
                    }
                zis.closeEntry();
                
                // Release the caller waiting for this resource.
                synchronized( this ) {
                    // Removing the resource is what releases the matching fetch() call.
                    neededResources.remove( extractTo );
                    notifyAll();
                    }

                // True makes run() start a new pass from the first bundle.
                result = true;
                Logger.warn("Extracted " + fileName + " from " + bundleFile.getCanonicalPath(), null);
                }

            zis.closeEntry();
            zis.close();
            fis.close();
            }
        catch( IOException err ) {
            // Names the file being extracted if there is one, otherwise the bundle itself.
            File failedFile = ( extractTo != null ) ? extractTo.getLocalFile() : bundleFile;
            String localFile = failedFile.toString();
            try { localFile = failedFile.getCanonicalPath(); }
            catch (IOException err2) { err.addSuppressed(err2); }
            IOException err1 = new IOException("Error unpacking " + localFile, err);
            // Only logged. The resources stay queued, and run() moves on to the next bundle.
            Logger.warn("Fault encountered while unpacking the client resources.", err1);
            }

        return result;
        }



    /**
     * Windows is tested first, then Unix, then Mac. fatal() never returns, so the else branch's
     * value is never used.
     */
    private String getOsResourceTag() {
        // Get the OS-appropriate resource files
        String myOs;
        if ( OSVersion.getInstance().isWindows() )      myOs = "-winx64";
        else if (OSVersion.getInstance().isUnix())      myOs = "-linux";
        else if (OSVersion.getInstance().isMac())       myOs = "-mac";
        else {
            Logger.fatal( new Error("Unrecognized OS: " + OSVersion.getInstance().getOSName()) );
            myOs = "dead code keeps lint happy";
            }
        return myOs;
    }



    // Queues the resource for the worker and blocks until it has been extracted
    // or the worker has found that no bundles are available.
    // Returns whether preinstall bundles are still available.
    private synchronized boolean fetch(Resource resource)
        {
        // The instance lock is held except inside wait(), which lets the worker take it to remove
        // resources.
        if ( havePreinstallFiles ) {
            neededResources.add(resource);
            notifyAll();

            // Checking havePreinstallFiles releases us once the worker has stopped.
            while(havePreinstallFiles && neededResources.contains(resource))
                {
                // Also exits once the worker clears havePreinstallFiles, even if the resource is
                // still queued.
                try { wait(); }
                catch (InterruptedException eat) { }
                }

            Logger.warn("Wait complete for " + resource, null);
            }
        // False tells the caller the worker has stopped and the resource may not have been
        // extracted.
        return havePreinstallFiles;
        }
    }
