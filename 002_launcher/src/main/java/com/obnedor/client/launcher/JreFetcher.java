/*
 * Finds or installs the Java runtime the client runs on. fetch first reads the server's runtime
 * list through getJreName, which picks the row for this platform and records its download URL,
 * folder name and hash; isValidJre and unpack rely on those fields being set. A folder under the
 * secure path, and then one under the insecure path, is accepted if it holds java, javaw and a
 * fingerprint matching the hash. Otherwise the insecure folder is deleted, the archive is
 * downloaded as a Resource and unpacked, and the fingerprint is written last. Static methods
 * expose the state of the most recent fetcher for progress display.
 */
package com.obnedor.client.launcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * It may not be obvious, but this class encapsulates essentially all the local stuff related to the JRE.
 */
public class JreFetcher {

    /**
     * The path is relative to serverUrl, and the archive named in a matching row is fetched from
     * the same folder.
     */
    private static final String JRE_RESOURCE_CHECKSUMS = "/client-jre/jre-resource-checksums.csv";
    /**
     * Only archive entries whose path contains this text are unpacked, with everything up to and
     * including it cut off.
     */
    private static final String JRE_CONTENT_PREFIX     = "slim-jre";
    /**
     * This file is written into the runtime folder after unpacking and holds the hash from the
     * list; isValidJre compares its contents against that hash.
     */
    private static final String FINGERPRINT_FILE       = "FINGERPRINT.md5";

    private final String serverUrl;
    private final String insecureJrePath;
    private final String secureJrePath;
    
    /**
     * Set when a folder passes isValidJre or a fresh unpack completes, and read through the static
     * haveJre().
     */
    private boolean haveJre = false;
    
    private static JreFetcher instance = null;
    
    /**
     * The platform tag searched for in list file names. fetch sets it before getJreName reads it.
     */
    private String jreAffix      = null;
    private String jreHashcode   = null;
    private String jreRemoteFile = null;
    private String jreName       = null;
    private String jreHome       = null;

    /**
     * The runtime archive download, kept so progress methods can query it. It stays null when an
     * installed runtime passes vetting.
     */
    private Resource resource = null;
    private long bytesUnzipped = 0;
    /**
     * Channel of the archive being read. Its position is the number of compressed bytes consumed
     * so far, which getUnzipProgress reports.
     */
    private FileChannel unzipChannel;

    public JreFetcher(String serverUrl, String insecureJrePath, String secureJrePath) {
        this.serverUrl        = serverUrl ;
        this.insecureJrePath  = insecureJrePath;
        this.secureJrePath    = secureJrePath;
        
        instance = this;
    }
    
    /** Locates a valid JRE, downloading and unpacking one if needed. */
    public File fetch() {
        File jreHomeFile = null;
        try {
            // Only Windows gets a real tag. The fallback contains capitals and getJreName matches
            // it against lowercased names, so on other platforms no row matches and getJreName
            // passes its missing-runtime error to Logger.fatal.
            jreAffix = "NoMatchingFile";
            if(OSVersion.getInstance().isWindows()) jreAffix = "-winx64-";

            jreName = getJreName();
            // The secure location is tried first, and only when one is given. A runtime there is
            // used as found; it is never downloaded into or deleted.
            if(secureJrePath != null) {
                jreHome = secureJrePath + File.separator + jreName;
                jreHomeFile = new File(jreHome);
                if (isValidJre(jreHome)) return jreHomeFile;
            }
 
            if(jreName == null || jreName.isEmpty()) 
                throw new Error("Unable to identify the Runtime to use.  Possibly an unsupported OS?");
            
            jreHome = insecureJrePath + File.separator + jreName;
            jreHomeFile = new File(jreHome);
            
            if (isValidJre(jreHome)) return jreHomeFile;

            Logger.warn("Insecure JVM Missing or invalid.", null);

            // A folder that failed vetting is removed whole, so files from a partial or mismatched
            // runtime never mix with the new one.
            if (jreHomeFile.exists()) {
                Logger.warn("Insecure JVM already exists - deleting.", null);
                recursiveDelete(jreHomeFile);
            }

            Logger.debug("Fetching JRE", null);
            // The archive is a Resource with no local file given, and its local file is read back
            // after isOk.
            Resource jreResource = new Resource(null, jreRemoteFile, jreHashcode);
            resource = jreResource;
            if(!jreResource.isOk()) {
                Logger.fatal(new Error("Unable to retrieve runtime." ));
            }

            File packedJre = jreResource.getLocalFile();

            unpack(packedJre, jreHomeFile);
            
            haveJre = true;
        } catch (Throwable err) {
            Logger.fatal(new Error("Error vetting/getting JRE", err ));
        } finally {
            // Listeners are told on every exit path, including the early returns for a vetted
            // folder and after a failure.
            ProgressManager.notifyListeners();
        }
        return jreHomeFile;
    }

    private void unpack(File packedJre, File jreHomeFile) {

        if(!jreHomeFile.exists()) {
            if(!jreHomeFile.mkdirs()) 
                Logger.fatal(new Error("Unable to create folder "+ jreHomeFile));
        }

        byte[] buffer = new byte[65536];
        // Closed before the catch below deletes the runtime folder.
        try (FileInputStream fis = new FileInputStream(packedJre);
             ZipInputStream zis = new ZipInputStream(fis)) {
            Logger.debug("Unpacking JRE in " + packedJre, null);

            //Used to update the unzip progress
            unzipChannel = fis.getChannel();

            ZipEntry ze = null;

            // Each entry is checked for the prefix, mapped into the runtime folder, checked for
            // containment, and then either created as a folder or copied in 64 KB chunks.
            while((ze = zis.getNextEntry()) != null){
                String fileName = ze.getName();
                
                if(!fileName.contains(JRE_CONTENT_PREFIX)) {
                    Logger.debug("Skipping archive entry for "+fileName, null);
                    zis.closeEntry();
                    continue;
                }

                // Example: the entry pkg/slim-jre/bin/java becomes /bin/java, which is then joined
                // to the runtime folder with a separator.
                fileName = fileName.substring(fileName.indexOf(JRE_CONTENT_PREFIX) + JRE_CONTENT_PREFIX.length()); 

                File newFile = new File(jreHomeFile + File.separator + fileName);
                // An entry whose canonical path leaves the runtime folder, such as one containing
                // ../, aborts the unpack with an IOException, and the catch below then deletes the
                // folder.
                if(!isWithin(jreHomeFile, newFile)) {
                    throw new IOException("Archive entry resolves outside of the runtime folder: " + ze.getName());
                }

                if(ze.isDirectory()) {
                    if(!newFile.exists()) {
                        if(!newFile.mkdirs()) Logger.fatal(new Error("Unable to create folder "+newFile));
                    }
                    zis.closeEntry();
                    continue;
                }
                
                Logger.debug("Unpacking "+ fileName, null);
                //create directories for sub directories in zip
                File parentDir = new File(newFile.getParent());
                // If a parent folder cannot be made, the whole runtime folder is removed before
                // the error goes to Logger.fatal.
                if(!parentDir.exists()) {
                    if(!parentDir.mkdirs()) {
                        Logger.warn("Fault encountered while unpacking "+newFile, null);
                        recursiveDelete(jreHomeFile);
                        Logger.fatal(new Error("Unable to create folder "+parentDir));
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // the copy for that file.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
            zis.closeEntry();
            zis.close();

            fis.close();

            // The fingerprint is written only after every entry is copied, so an unpack that stops
            // part way leaves none, and the folder fails isValidJre on the next run. It uses the
            // jreHome field set in fetch, which names the same folder as jreHomeFile.
            File fingerprintFile = new File(jreHome + File.separator + FINGERPRINT_FILE);
            try (BufferedWriter writer = Files.newBufferedWriter(fingerprintFile.toPath())) {
                writer.write(jreHashcode);
            }
        } catch(IOException err) {
            // Any I/O failure removes the partly filled folder. If that removal also fails, its
            // exception carries the original one as suppressed and goes to Logger.fatal first.
            Logger.warn("Fault encountered while unpacking the JRE.", err);
            try {
                recursiveDelete(jreHomeFile);
            } catch(IOException urr) {
                urr.addSuppressed(err);
                Logger.fatal(new Error("Fatal error while coping with a fatal error  !!  !!", urr));                
            }
            Logger.fatal(new Error("Error unpacking runtime." , err));
        }
    }

    /**
     * Canonical paths are compared, so .. segments and symbolic links are resolved before the
     * prefix test. Path.startsWith matches whole name components, so /a/jre2 does not count as
     * within /a/jre.
     */
    private static boolean isWithin(File base, File candidate) throws IOException {
        return candidate.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    /**
     * Missing paths return quietly. A symbolic link is removed as a link, without touching its
     * target's contents. A directory whose listing cannot be read, or any entry that will not
     * delete, raises IOException and stops the walk.
     */
    private void recursiveDelete(File doomed) throws IOException {
        if(!doomed.exists()) return; //Failing silently here to make handling of fatal errors easier.
        
        boolean shouldRecurse = doomed.isDirectory();

        if(Files.isSymbolicLink(doomed.toPath())) {
            shouldRecurse = false; //Don't recursively delete symlinked dirs - just the root
        }
        
        if(shouldRecurse) {
            File [] contents = doomed.listFiles();
            if(contents == null) { //I/O exception
                throw new IOException("Unable to access contents of " + doomed.getCanonicalPath());
            }
            
            for(File thing : contents) {
                recursiveDelete(thing);
            }
        }
        
        if(!doomed.delete()) {
            throw new IOException("Unable to remove " + doomed.getCanonicalPath());
        }
    }
    
    /**
     * A runtime passes only with bin/java and bin/javaw present (with .exe on Windows) and a
     * fingerprint whose trimmed, lowercased text equals the hash from the list. If the file cannot
     * be read, its text is replaced with a marker so the comparison fails. jreHashcode must
     * already be set by getJreName.
     */
    private boolean isValidJre(String jreHome) {
        String slash = File.separator ;
        String exeSuffix = "";
        if( OSVersion.getInstance().isWindows() ) {
            exeSuffix = ".exe";
        }
        
        File javaFile = new File(jreHome + slash + "bin" + slash + "java" + exeSuffix);
        if(!javaFile.exists()) return false;
        
        File javawFile = new File(jreHome + slash + "bin" + slash + "javaw" + exeSuffix);
        if(!javawFile.exists()) return false;
        
        File fingerprintFile = new File(jreHome + slash + FINGERPRINT_FILE);
        if(!fingerprintFile.exists()) return false;
        
        String fingerprint = "";
        try {
            fingerprint = new String(Files.readAllBytes(fingerprintFile.toPath()));
        } catch(IOException err) {
            Logger.warn("Failed to read JRE fingerprint", err);
            fingerprint = "%^FAILURE_TO_READ%^";
        }
        
        if(!fingerprint.trim().toLowerCase().equals(jreHashcode.trim().toLowerCase())) {
            Logger.warn("JVM failed vetting: Hashcode mismatch for "+jreHome, null);
            return false;
        }
        
        haveJre = true;
        return true;
        
    }

    private String getJreName() {
        // This local flag shadows the field and only tracks whether a matching row was found; the
        // field is not changed here.
        boolean haveJre = false;
            
        //1. Read in the resource list
        Scanner scanner = null;
        try {
            URL hashURL = new URL(serverUrl + JRE_RESOURCE_CHECKSUMS);
            Logger.debug("Fetching for parsing: "+hashURL, null);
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
                if(line.startsWith("#")) {//Parse a header
                    String [] bits = line.split(",");
                    for(int i = 0; i < bits.length; i++) {
                        String bit = bits[i];
                        if(bit.toLowerCase().contains("md5"))  hashIndex = i;
                        if(bit.toLowerCase().contains("file")) fileIndex = i;
                    }
                } else {// Parse the remainder
                    String [] bits = line.split(",");
                    if(bits.length <= hashIndex || bits.length <= fileIndex)  continue;
                    if(bits[0].length() < 1)  continue;

                    String fileName  = bits[fileIndex];
                    String hashValue = bits[hashIndex];

                    String compareName = fileName.toLowerCase();
                    // A row is taken when its lowercased name starts with runtime-, ends with .zip
                    // and contains the platform tag. Example: runtime-winx64-abc.zip with tag
                    // -winx64- gives jreName abc, the text between the tag and the .zip suffix.
                    // The remaining lines are then read off, so the first match wins.
                    if(compareName.startsWith("runtime-")) {
                        if(compareName.endsWith(".zip")) {
                            if(compareName.matches(".*"+jreAffix+".*") ) {
                                Logger.debug("Indicated JRE: "+fileName.substring(0, fileName.length()-4), null);
                                
                                jreRemoteFile = serverUrl + "/client-jre/" + fileName ;
                                
                                // The index is found in the lowercased copy but applied to the
                                // original name; the two line up as long as lowercasing keeps the
                                // length.
                                int affixIndex = compareName.indexOf(jreAffix);
                                if(affixIndex < 0) throw new IndexOutOfBoundsException("affix index is " + affixIndex
                                        + ", but must be positive");

                                jreName = fileName.substring(affixIndex+jreAffix.length(), fileName.length()-4); 
                                jreHashcode = hashValue;
                                haveJre = true;
                                
                                while(scanner.hasNext()) scanner.next();//Flush
                            }
                        }
                    }
 
                }
            }
            scanner.close();
        } catch (Throwable err) {
            String errMsg = "Is the server reachable and responding?\n"+
                    "The server configuration could not be loaded.";
            // The message names the server only when serverUrl is set.
            if(serverUrl != null) {
                errMsg = "Is the server at "+serverUrl+"/ reachable and responding?\n"+
                    "The server configuration could not be loaded.";
            }
            Logger.fatal(new Error(errMsg, err));
        }
        // This is also reached when the list was read but no row matched the platform tag.
        if(!haveJre) {
            String errMsg = "Is the server at "+serverUrl+"/ available?\n" +
                    "The server configuration could not be loaded.";
            Logger.fatal(new Error(errMsg, new IOException("The JRE configuration could not be parsed.")));        
        }

        return jreName;
    }

    /**
     * Returns false until a fetcher exists; otherwise it reports whether the latest one found or
     * installed a runtime.
     */
    public static boolean haveJre() {
        if(instance == null) return false;
        return instance.haveJre;
    }

    public static Resource getDownloadResource() {
        if(instance == null) return null;
        
        return instance.resource;
    }

    /**
     * Reports archive bytes read so far against the download resource's size, or 0 of 1 before a
     * fetcher or download exists. If the channel position cannot be read, zero bytes are reported
     * and a warning is logged.
     */
    public static Progress getUnzipProgress() {
        if(instance == null) return new Progress(0, 1);
        
        Resource resource = instance.resource; 
        if(resource == null) return new Progress(0, 1);

        long totalBytesToUnzip = resource.getResourceSize();
        long bytesUnzipped = 0;
        
        FileChannel unzipChannel = instance.unzipChannel;
        if(unzipChannel != null) {
            try {
                bytesUnzipped = unzipChannel.position();
            } catch (IOException err) {
                Logger.warn("Unexpected exception while updating progress", err);
            }
        }
        
        return new Progress(bytesUnzipped, totalBytesToUnzip);
    }

}
