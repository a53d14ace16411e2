/*
 * Builds the list of files the client needs from checksum lists served over HTTP, then returns the
 * local copies once each one reports it is fine. getJars drives the work. getResourceList reads a
 * shared list and an operating-system list, plus a fallback list only when no client jar was
 * found, and turns each row into a Resource with a cache path and a download URL. The list is kept
 * in a field so the static progress methods can report on it while the loop runs; they reach the
 * last fetcher built through a static reference. Files in the version folder that no row names are
 * deleted.
 */
package com.obnedor.client.launcher;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Fetches all jars from the server.
 */
public class JarFetcher {

    /** Static constants */  
    private static final String CLIENT_RESOURCE_CHECKSUMS = "/client-resource-checksums.csv";
    /**
     * Each path is appended to serverUrl. The shared list and this operating-system list are
     * always read; the list below is read only when neither names a file starting with the client
     * prefix.
     */
    private static final String CLIENT_OS_RESOURCE_CHECKSUMS = "/client-os-resource-checksums.csv"; 
    /**
     * This list is read only as a fallback, and its files are fetched from the same folder as the
     * list itself.
     */
    private static final String HOT_DEPLOY_CHECKSUMS = "/solar-client/client-checksums.csv"; 
    
    /**
     * Every constructor call overwrites this, so the static progress methods always report on the
     * most recently built fetcher. It stays null until one exists.
     */
    private static JarFetcher instance = null;

    /** Server side data */
    private final String serverUrl;

    /** Local filesystem data. */
    private final String cachePath;

    /** Loaded with hash and remote file  */
    private List<Resource> resources ;
    
    /**
     * Constructs a new jar fetcher
     * @param serverUrl - the URL to the server to use.
     * @param cachePath - the location on the local hard drive to store files.
     */
    public JarFetcher(String serverUrl, String cachePath) {
        this.serverUrl = serverUrl;
        this.cachePath = cachePath;
        
        instance = this;
    }

    /**
     * Examines the local cache and downloads any jars that are unavailable.
     * @return - an array filled with all jar files available, one entry for each.
     */
    public Set<File> getJars() {

        // The field is set before removeUnwantedResources runs, because that method reads
        // this.resources rather than the local list. It is also set before listeners are told, so
        // progress queries see the full list.
        ArrayList<Resource> resources = getResourceList();
        this.resources = Collections.unmodifiableList(resources); //For progress
        removeUnwantedResources(); //Vetting 

        HashSet<File> ret = new HashSet<File>();
        
        ProgressManager.notifyListeners();

        // Each resource is asked in turn whether it is fine. Any that is not gets a block of
        // troubleshooting warnings, including its expected MD5, and then an Error naming the file
        // is passed to Logger.fatal. Only resources that pass go into the returned set.
        for(Resource resource : resources) {
            if(resource.isOk()) {
                ret.add(resource.getLocalFile());
            } else {
                Logger.warn("There was a failure during the fetch/update of a local resource.", null);
                Logger.warn("Remote copy: "+resource.getRemotePath(), null);
                Logger.warn("Local  copy: "+resource.getLocalFile(), null);
                Logger.warn("There are many possible reasons for encountering this.  More intractable causes include:", null);
                Logger.warn("   A corrupt version of the file was supplied across the network - antivirus, firewalls, etc are known to cause this.", null);
                Logger.warn("Basic troubleshooting can include: ", null);
                Logger.warn("      - Manually fetching the remote copy to test that it's not being blocked or modified externally.  URL: "+
                        resource.getRemotePath(), null);
                Logger.warn("           Expected MD5 hash: "+resource.getLocalHashCode(), null);
                Logger.warn("      - Restart.", null);
                Logger.warn("      - Delete "+ resource.getLocalFile(), null);
                Logger.warn("      - Manually install the preinstall bundle - this bypasses the need for the launcher to download new files.", null);
                Logger.warn("      - Use the EXE installer from the Application server - this delivers a preinstall bundle to the default location.", null);
                
                Logger.fatal(new Error("Unable to download "+resource.getLocalFile().getName()));
            }
        }
   
        return ret;
    }

    /**
     * Compares the files in the local cache with the files stated to be valid and deletes any in the local cache
     * that are not loaded by the server.
     */
    private void removeUnwantedResources() {
        // Every entry of the folder that holds the first resource becomes a candidate, and listed
        // files are then taken out of the set, so only unlisted leftovers remain.
        HashSet<File> filesToVett = new HashSet<File>();
        
        // One lookup covers all resources because every local path built in getResourceList has
        // the same parent, cachePath/clientVersion.
        File dir = new File(resources.get(0).getLocalFile().getParent());
        if(dir.exists()) {
            for( File file : dir.listFiles()) {
                filesToVett.add(file);
            }
        }

        for(Resource resource : resources) {
            filesToVett.remove(resource.getLocalFile());
        }
        
        // Failures here are only logged, never raised. A leftover folder that still has contents
        // cannot be removed by File.delete, so it ends up in the second warning.
        for(File vettedFile : filesToVett) {
            if(vettedFile.delete()) {
                Logger.warn("Local Resource not in the listed resources for running Solar, and deleted: "+vettedFile, null);
            } else {
                Logger.warn("Unable to delete unwanted resource file: "+vettedFile, null);
            }
        }        
    }

    /**
     * gets the list of resources from the server.  
     * There's nothing very interesting about this currently:  it downloads a CSV off the server and creates file paths and such.
     * 
     * @return a list of all the resources to be downloaded via http
     */
    private ArrayList<Resource> getResourceList() {
        String slash = File.separator;

        //1. Read in the resource list
        ArrayList<Resource> resources = new ArrayList<Resource>();

        // This is set when any row from step 1 or step 3 names a file starting with the client
        // prefix. If it is still false after step 3, the server config is reported as malformed.
        boolean haveClientJar = false;

        /********************************************************************
         * Step 1 : Retrieve resources that are included for all platforms  *
         ********************************************************************/
        String clientVersion = Launcher.getClientVersion();
        Scanner scanner = null;
        try {
            URL hashURL = new URL(serverUrl + CLIENT_RESOURCE_CHECKSUMS);
            URLConnection conn = hashURL.openConnection();
            InputStream is     = conn.getInputStream();
            String    encoding = conn.getContentEncoding();
            // When there is no Content-Encoding header, the list is read as ISO-8859-1.
            if(encoding == null) encoding = "ISO-8859-1";

            scanner = new Scanner(is, encoding);
            scanner.useDelimiter("\n");

            int hashIndex = -1;
            int fileIndex = -1;

            while (scanner.hasNext()) {
                String line = scanner.next();
                // A line starting with # is a header. The column whose name contains md5 becomes
                // the hash column and the one containing file becomes the name column, ignoring
                // case. Example: the header #md5,file gives hashIndex 0 and fileIndex 1.
                if(line.startsWith("#")) {
                    String [] bits = line.split(",");
                    for(int i = 0; i < bits.length; i++) {
                        String bit = bits[i];
                        if(bit.toLowerCase().contains("md5"))  hashIndex = i;
                        if(bit.toLowerCase().contains("file")) fileIndex = i;
                    }
                } else {
                    String [] bits = line.split(",");
                    // Rows too short to hold both columns are skipped, as are rows whose first
                    // column is empty, such as a blank line.
                    if(bits.length <= hashIndex || bits.length <= fileIndex)  continue;
                    if(bits[0].length() < 1)  continue;

                    String fileName  = bits[fileIndex];
                    String hashValue = bits[hashIndex];
                    // Launcher jars are left off the list, so they are never downloaded, and a
                    // copy in the version folder would be deleted by removeUnwantedResources.
                    if(fileName.startsWith("solar-bootstrap-launcher-")) continue;
                    if(fileName.startsWith("solar-launcher-")) continue;

                    final boolean isClientJar = fileName.startsWith("solar-client-");
                    haveClientJar |= isClientJar;

                    // Every file lands in cachePath/clientVersion/fileName. Example: cachePath
                    // cache, version x and file a.jar give cache/x/a.jar on Unix, while the
                    // download URL is serverUrl/client/a.jar.
                    File localPath  = new File(cachePath + slash + clientVersion + slash + fileName);
                    String remotePath = serverUrl + "/client/" + fileName ;

                    resources.add(new Resource(localPath, remotePath, hashValue));
                }
            }
            scanner.close();
            
        } catch (Throwable err) {
           
            // Refused connections, unknown hosts and missing routes get their own message first.
            // The general message below is not in an else, so it follows any of them.
            if(err instanceof ConnectException) {
                String message = err.getMessage().toLowerCase();
                if(message.contains("connection refused")) {
                    Logger.fatal(new Error("Error communicating with the server: Connection Refused", err));
                }
            }
            if(err instanceof UnknownHostException) {
                Logger.fatal(new Error("Error communicating with the server: Unknown Host", err));
            }
            if(err instanceof NoRouteToHostException) {
                Logger.fatal(new Error("Error communicating with the server: No Route To Host", err));
            }
            Logger.fatal(new Error("Error communicating with the server, is it reachable and responding?", err));
        }

        
        /********************************************************************
         * Step 2 : Retrieve resources that are included for the OS         *
         ********************************************************************/
        scanner = null;
        try {
            
            // Only rows whose name contains this tag are kept: -x64- on Windows, -linux- on Unix
            // and -empty- otherwise. Example: on Windows lib-x64-a.jar is kept and lib-linux-a.jar
            // is skipped.
            String myOs;
            if(OSVersion.getInstance().isWindows()) {
                myOs = "-x64-";
            } else if(OSVersion.getInstance().isUnix()) {
                myOs = "-linux-";
            } else {
                myOs = "-empty-";
            }
            Logger.debug("Using OS specific resource tag: "+ myOs, null);
            
            URL hashURL = new URL(serverUrl + CLIENT_OS_RESOURCE_CHECKSUMS);
            URLConnection conn = hashURL.openConnection();
            InputStream is     = conn.getInputStream();
            String    encoding = conn.getContentEncoding();
            if(encoding == null) encoding = "ISO-8859-1";

            scanner = new Scanner(is, encoding);
            scanner.useDelimiter("\n");

            int hashIndex = -1;
            int fileIndex = -1;

            while (scanner.hasNext()) {
                String line = scanner.next();
                if(line.startsWith("#")) {
                    String [] bits = line.split(",");
                    for(int i = 0; i < bits.length; i++) {
                        String bit = bits[i];
                        if(bit.toLowerCase().contains("md5"))  hashIndex = i;
                        if(bit.toLowerCase().contains("file")) fileIndex = i;
                    }
                } else {
                    String [] bits = line.split(",");
                    if(bits.length <= hashIndex || bits.length <= fileIndex)  continue;
                    if(bits[0].length() < 1)  continue;

                    String fileName  = bits[fileIndex];
                    String hashValue = bits[hashIndex];

                    //1: We're looking for a specific OS resource for the platform we're running on - if that's not here next!!
                    if(!fileName.matches(".*"+myOs+".*")) continue;
                                        
                    File localPath  = new File(cachePath + slash + clientVersion + slash + fileName);
                    // These files are downloaded from /client/os/ but share the same local version
                    // folder as the common files.
                    String remotePath = serverUrl + "/client/os/" + fileName ;

                    resources.add(new Resource(localPath, remotePath, hashValue));
                }
            }
            scanner.close();
            
        } catch (Throwable err) {
            // Any failure in this step, whether network or parsing, goes to Logger.fatal with a
            // single message; no cause is singled out as in step 1.
            Logger.fatal(new Error("Error getting OS resource list", err));
        }
        
        
        /********************************************************************
         * Step 3 : Retrieve the client jar, only if missing                *
         ********************************************************************/
        if(!haveClientJar) {
            // This list follows the same header and row rules as above, but it has no launcher
            // filter and no OS tag filter.
            scanner = null;
            try {
                URL hashURL = new URL(serverUrl + HOT_DEPLOY_CHECKSUMS);
                URLConnection conn = hashURL.openConnection();
                InputStream is     = conn.getInputStream();
                String    encoding = conn.getContentEncoding();
                if(encoding == null) encoding = "ISO-8859-1";

                scanner = new Scanner(is, encoding);
                scanner.useDelimiter("\n");

                int hashIndex = -1;
                int fileIndex = -1;

                while (scanner.hasNext()) {
                    String line = scanner.next();
                    if(line.startsWith("#")) {
                        String [] bits = line.split(",");
                        for(int i = 0; i < bits.length; i++) {
                            String bit = bits[i];
                            if(bit.toLowerCase().contains("md5"))  hashIndex = i;
                            if(bit.toLowerCase().contains("file")) fileIndex = i;
                        }
                    } else {

                        String [] bits = line.split(",");
                        if(bits.length <= hashIndex || bits.length <= fileIndex)  continue;
                        if(bits[0].length() < 1)  continue;

                        String fileName  = bits[fileIndex];
                        String hashValue = bits[hashIndex];

                        final boolean isClientJar = fileName.startsWith("solar-client-");
                        haveClientJar |= isClientJar;

                        File localPath  = new File(cachePath + slash + clientVersion + slash + fileName);
                        String remotePath = serverUrl + "/solar-client/" + fileName ;

                        resources.add(new Resource(localPath, remotePath, hashValue));
                    }
                }
                scanner.close();
            } catch( Throwable err) {
                Logger.fatal(new Error("Failure retrieving configuration from the server.  Is it up and reachable?", err));
            }
        }

        // The check comes after step 3, so a client jar found in either list is enough.
        if(!haveClientJar) {
            Logger.fatal(new Error("Malformed Server Config: Server does not have a client."));
        }
        
        return resources;
    }
    
    /** Used by the progress bar to show download progress - there could be some thread-safety issues here.  
     * @return the combined download progress of all resources, with the client counted twice */
    public static Progress getDownloadProgress() {
        // Until a fetcher exists and getJars has stored its list, 0 of 1 is returned, so callers
        // never see a zero total.
        if(instance == null) return new Progress(0, 1);
        
        List<Resource> resources = instance.resources; 
        if(resources == null) return new Progress(0, 1);

        long totalProgress   = 0;
        long clientProgress  = 0;
        long currentProgress = 0;
        
        // Every resource is worth 1000 units. A good one counts fully. A loading one counts its
        // share scaled to 1000, but only once it has started and its size is known (not
        // Long.MAX_VALUE); for example, 250 of 1000 bytes gives 250. Any other state adds nothing.
        for(Resource resource : resources) {
            String [] bits = resource.getRemoteFileName().toLowerCase().split("/");
            String finalBit = bits[bits.length-1];
            // Only the last path segment of the remote name is checked for the client prefix,
            // ignoring case.
            boolean isClient = finalBit.contains("solar-client");
            
            totalProgress += 1000;
            switch(resource.getState()) {
                case FILE_GOOD:
                     if(isClient) clientProgress = 1000;
                     currentProgress += 1000;
                     break;
                case FILE_LOADING:
                    Progress resourceProgress = resource.getDownloadProgress();
                    if(resourceProgress.currentProgress > 0 && resourceProgress.doneAtProgress != Long.MAX_VALUE) {
                        long myProgress = (1000 * resourceProgress.currentProgress) / resourceProgress.doneAtProgress;
                        currentProgress += myProgress;
                        if(isClient) clientProgress = myProgress;
                    }
                default: //Intentional fall-through
                    break;
            }
        }
        
        // The client is counted a second time by adding its 0 to 1000 fraction of the whole total
        // and then doubling the total. Example: three resources with only the client done give
        // 1000 + 1000*3000/1000 = 4000 out of 6000, which is two thirds of the bar.
        currentProgress += (clientProgress * totalProgress) / 1000;
        totalProgress += totalProgress;//Double-count the client
        
        return new Progress(currentProgress, totalProgress);
    }

    /**
     * Returns empty text before any fetcher exists and a generic message before the list is
     * stored. The first resource in a bad state ends the scan with a failure message. Otherwise
     * the last loading resource in list order supplies the text, with a trailing .jar removed; for
     * example, a.jar gives Getting resource a...
     */
    public static String getDownloadProgressText() {
        if(instance == null) return "";
        
        String fallbackReturnString = "Getting resources...";
        
        List<Resource> resources = instance.resources; 
        if(resources == null)       return fallbackReturnString;
        
        for(Resource resource : resources) {
            switch(resource.getState()) {
                case FILE_BAD:
                    return "FAILURE: Unable to retrieve "+resource.getRemoteFileName()+".  Check log for details."; 
                case FILE_LOADING:
                    fallbackReturnString = "Getting resource "+resource.getRemoteFileName().replaceAll("\\.jar$", "")+"...";
                    break;
                default:
                    break;
            }
        }
        
        return fallbackReturnString;
    }
}
