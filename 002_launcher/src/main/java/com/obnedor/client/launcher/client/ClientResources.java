/*
 * Locates, loads and migrates the launcher's property files. A lazily created singleton caches the
 * external window-location properties and a shared/admin pair; getLocalSharedProperty prefers a
 * non-empty shared value and falls back to the admin file. loadPropertiesFile creates a missing
 * file and its folder before loading, so a read can leave an empty file behind. checkForAndMigrate
 * is a static step that does nothing when the new user-local ini exists or no old state is found.
 * Otherwise it runs four independent migrations, each writing a target only when that target is
 * absent, and it logs failures instead of throwing.
 */
package com.obnedor.client.launcher.client;

import com.obnedor.client.launcher.Launcher;
import com.obnedor.client.launcher.Logger;
import com.obnedor.client.launcher.OSVersion;
import com.obnedor.client.launcher.utilities.PropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClientResources {

	/**
	 * Created on the first getInstance call; that method is synchronized, so concurrent first
	 * callers share one instance.
	 */
	private static ClientResources instance;
	
	/**
	 * Loaded once on first request and never reloaded.
	 */
	private Properties propsExternal        = null;
	
	private Properties propsLocalShared     = null;
	private Properties propsLocalAdmin      = null;
	
	/**
	 * Local entries go to the shared file, and UserLocal and UserRoaming go to the matching user
	 * files. DoNotConvert has no case in the switch of migrateEclipseIni, so such entries are
	 * dropped without a warning.
	 */
	private enum PropertyType {
		UserRoaming,
		UserLocal, 
		Local,
		DoNotConvert,
		Unused, // e.g. last_update
		Unknown
	}
	
	/**
	 * Do not instantiate externally, use the getInstance method
	 */
	private ClientResources() {}
	
	public Properties getExternalProps() {
		if(propsExternal == null) {
			/*
			 * Attempt to load the properties file
			 */
			try {
				String slash = File.separator;
				// Any failure, including a file that cannot be created, is rethrown as an Error.
				propsExternal = loadPropertiesFile(Launcher.getUserLocalStateFolder() + slash + "external.loc");
			} catch(Exception err) {
				throw new Error("Problem loading Solar Eclipse Properties!", err);
			}
		}
		return propsExternal;
	}

	/**
	 * Used to get an instance of the class.
	 */
	public static synchronized ClientResources getInstance() {
		if(instance == null) {
			instance = new ClientResources();
		}
		return instance;
	}

	/**
	 * Loads the specified file, creating it (and its folder) first if it does not exist.
	 * 
	 * @param fileName The name of the file to be loaded
	 */
	private Properties loadPropertiesFile(String fileName) throws IOException {
		Properties props = new Properties();
		
		File localFile = new File(fileName);
		
		// When the file is missing, a missing parent folder is created first, then an empty file.
		// A false result from createNewFile becomes an IOException, wrapped with the file's
		// canonical path.
		if (!localFile.exists()) {
			File parent = new File(localFile.getParent());
			
			if(!parent.exists()) {
				Logger.debug("Creating folder " + parent, null);
				try {
					Files.createDirectories(parent.toPath());
				} catch (IOException err) {
					Logger.fatal(new IOException("Unable to create folder " + parent.getCanonicalPath(), err));
				}
				if(!parent.exists()) {
					Logger.fatal(new Error("Failed to create folder, no error generated: " + parent.getCanonicalPath(), null));
				}
			}
			
			try {
				if(!localFile.createNewFile()) {
					throw new IOException("Unable to create new file - unspecified failure.");
				}
			} catch (IOException err) {
				throw new IOException("File create failed, unable to create " + localFile.getCanonicalPath(), err);
			}
		}
		
		PropertiesHelper.load(props, localFile);
		
		return props;
	}
	
	/**
	 * Checks for old versions of client data and migrates 
	 * it to the new places.
	 */
	public static void checkForAndMigrate() {
		
		try { // The last resort try catch
			// Migration writes EclipseLocalUser.ini through storePropsIfMissing, even with no
			// entries, so after one run that reaches that step later starts return here.
			if(doWeHaveNewState()) {
				return; // No need to do anything, already new state
			}
			
			if(!doWeHaveOldState()) {
				return; // No need to do anything, no old state to migrate
			}
			
			// Each step has its own catch, so a failure in one does not stop the later ones; the
			// ini conversion runs last.
			try { migrateWindowLocations(); } catch (Throwable err) { Logger.warn("Client Data Migration Fault", err); }
			try { migrateFileRegistry();    } catch (Throwable err) { Logger.warn("Client Data Migration Fault", err); }
			try { migrateDefaultPaths();    } catch (Throwable err) { Logger.warn("Client Data Migration Fault", err); }
			try { migrateEclipseIni();      } catch (Throwable err) { Logger.warn("Client Data Migration Fault", err); }

		} catch (Throwable err) {
			Logger.warn("General Client Data Migration Failure", err);
		}

	}
	
	private static void migrateEclipseIni() throws IOException {
		final String SOLAR_ECLIPSE_INI        = "SolarEclipse.ini";
		final String ECLIPSE_ROAMING_USER_INI = "EclipseRoamingUser.ini";
		final String ECLIPSE_LOCAL_USER_INI   = "EclipseLocalUser.ini";
		final String ECLIPSE_LOCAL_SHARED_INI = "EclipseLocalShared.ini"; // new style admin conf
		
		File oldFile           = new File(Launcher.getUserRoamingStateFolder() + File.separator + SOLAR_ECLIPSE_INI);
		File userRoaming       = new File(Launcher.getUserRoamingStateFolder() + File.separator + ECLIPSE_ROAMING_USER_INI);
		File userLocal         = new File(Launcher.getUserLocalStateFolder()   + File.separator + ECLIPSE_LOCAL_USER_INI);
		File globalLocal       = new File(Launcher.getSharedStateFolder()      + File.separator + ECLIPSE_LOCAL_SHARED_INI);
		
		HashMap<String,PropertyType> scopes = getSolarPropertyScopes();
		
		// Canonical forms give the logged target paths their resolved form.
		oldFile     = oldFile.getCanonicalFile();
		userRoaming = userRoaming.getCanonicalFile();
		userLocal   = userLocal.getCanonicalFile();
		globalLocal = globalLocal.getCanonicalFile();
		
		Properties globalProps       = new Properties();
		Properties userLocalProps    = new Properties();
		Properties userRoamingProps  = new Properties();
		
		// With no old ini this returns before anything is written, so the legacy conf files below
		// are not read either.
		if(!oldFile.exists()) {
			return;
		}
		 
		Properties oldProps = new Properties();
		
		try (FileInputStream oldStream = new FileInputStream(oldFile)) {
			oldProps.load(oldStream);
		}
		
		Enumeration<Object> keys = oldProps.keys();
		
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			
			// Keys that are not strings cannot be matched against the scope map and are skipped
			// with a warning.
			if(key instanceof String) {
				String keyName = (String) key;
				PropertyType scope = scopes.get(key);
				if(scope == null) {
					Logger.warn("SolarEclipse.ini conversion anomaly, unrecognized property \"" + keyName + "\" will be skipped.", null);
				} else {
					Object value = oldProps.get(key);
					// For example, "log_threshold" goes to the shared properties, "SolarTheme901"
					// to the roaming ones, and "last_update" is logged and skipped.
					switch(scope) {
					case Local:
						globalProps.put(key, value);
						break;
					case UserLocal:
						userLocalProps.put(key, value);
						break;
					case UserRoaming:
						userRoamingProps.put(key, value);
						break;
					case Unknown: case Unused:
						Logger.warn("SolarEclipse.ini conversion anomaly, unsupported property \"" + keyName + "\" will be skipped.", null);
						break;
					}
				}
			} else {
				Logger.warn("SolarEclipse.ini conversion anomaly, unrecognized property key class of " 
						+ key.getClass().getName() + ".  Expected String.  Property will be skipped.", null);
			}
		}
		
		// Old-school admin .conf file
		String legacyAdminConf = Launcher.getLegacyAdminStateFile();
		
		// The legacy admin file path may be null, in which case this source is skipped.
		if(legacyAdminConf != null) {
			File legacyAdminConfFile = new File(legacyAdminConf);
			if(legacyAdminConfFile.exists()) {
				Properties legacyAdminProps = new Properties();
				try (FileInputStream adminStream = new FileInputStream(legacyAdminConfFile)) {
					legacyAdminProps.load(adminStream);
				}
				// Entries are put after the ini entries, so a key present in both takes the admin
				// conf value.
				for(Map.Entry<Object, Object> entry : legacyAdminProps.entrySet()) {
					globalProps.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		// Old-school user .conf file
		String legacyUserConf = Launcher.getLegacyStateFile();

		File legacyUserConfFile = new File(legacyUserConf);
		if(legacyUserConfFile.exists()) {
			Properties legacyUserProps = new Properties();
			try (FileInputStream userStream = new FileInputStream(legacyUserConfFile)) {
				legacyUserProps.load(userStream);
			}
			for(Map.Entry<Object, Object> entry : legacyUserProps.entrySet()) {
				// Legacy user entries also go to the shared properties and are put last, so they
				// override both the ini and the admin conf for the same key.
				globalProps.put(entry.getKey(), entry.getValue());
			}
		}
		
		// Each target is written only if it does not exist yet; an empty set of properties still
		// produces a file.
		storePropsIfMissing(globalProps, globalLocal);
		storePropsIfMissing(userLocalProps, userLocal);
		storePropsIfMissing(userRoamingProps, userRoaming);
		
	}
	
	/**
	 * Never overwrites an existing file, and any error is logged rather than thrown.
	 */
	private static void storePropsIfMissing(Properties properties, File propertiesFile) {
		try {
			if(propertiesFile.exists()) {
				return;
			}
			
			File parent = propertiesFile.getParentFile();
			if(!parent.exists()) {
				// A failed mkdirs is only logged; the write below then fails and is reported by
				// the catch.
				if(!parent.mkdirs()) {
					Logger.warn("Unable to create path for the properties file " + propertiesFile, null);
				}
			}
			
			String comment = "Created by Solar Launcher auto-conversion";
			try (FileOutputStream outStream = new FileOutputStream(propertiesFile)) {
				properties.store(outStream, comment);
			}
			Logger.warn("SolarEclipse.ini settings migrated to " + propertiesFile, null);
		} catch (Throwable err) {
			Logger.warn("Fault encountered while creating properties file " + propertiesFile, err);
		}
	}
	
	/**
	 * Returns the migration scope of each known SolarEclipse.ini property.
	 * 
	 * @return a map from property name to the scope it is migrated into.
	 */
	private static HashMap<String, PropertyType> getSolarPropertyScopes() {
		// Keys missing from this map are skipped with an "unrecognized" warning in
		// migrateEclipseIni.
		HashMap<String, PropertyType> ret = new HashMap<String, PropertyType>();

		ret.put("enable_auto_validation",         PropertyType.UserRoaming);
		ret.put("Enable_Last_Validation_List",    PropertyType.UserRoaming);
		ret.put("hide_global_search",             PropertyType.UserRoaming);
		ret.put("highlight_reportable_fields",    PropertyType.UserRoaming);
		ret.put("last_update",                    PropertyType.Unused);
		ret.put("show_reportable_info",           PropertyType.UserRoaming);
		ret.put("main_window_on_top",             PropertyType.UserRoaming);
		ret.put("SignaturePath",                  PropertyType.Local);
		ret.put("SolarTheme901",                  PropertyType.UserRoaming);
		ret.put("Terminal ID",                    PropertyType.DoNotConvert);
		ret.put("log_threshold",                  PropertyType.Local); 
		ret.put("ColorChooserRecentColors",       PropertyType.UserRoaming);
		ret.put("cfoe_session_id",                PropertyType.Local);
		
		return ret;
	} 
	
	/**
	 * Move external.loc and internal.loc from user's roaming folder to user's local folder
	 */
	private static void migrateWindowLocations() throws IOException {	
		// Both files are copied only when the two folders differ and the target does not already
		// exist.
		String oldLocation = Launcher.getUserRoamingStateFolder();
		String newLocation = Launcher.getUserLocalStateFolder();
		
		migrateFile(oldLocation, newLocation, "external.loc");
		migrateFile(oldLocation, newLocation, "internal.loc");
	}
	
	/**
	 * Move FileRegistry.ini from user's roaming folder to the shared config folder
	 */
	private static void migrateFileRegistry() throws IOException {
		String oldLocation = Launcher.getUserRoamingStateFolder();
		String newLocation = Launcher.getSharedStateFolder();
		
		migrateFile(oldLocation, newLocation, "FileRegistry.ini");
	}

	/**
	 * Move DefaultPaths.ini from the AppData/LocalLow folder to user's local folder
	 */
	private static void migrateDefaultPaths() throws IOException {
		String oldLocation = buildLocalLowPath();
		String newLocation = Launcher.getUserLocalStateFolder();
		
		migrateFile(oldLocation, newLocation, "DefaultPaths.ini");
	}
	
	/**
	 * Copies a named file from the old location to the new location.  Nothing is done if both locations are the same,
	 * if the file does not exist in the old location, or if it already exists in the new location.
	 * 
	 * @param oldPath Path to the old file
	 * @param newPath Path to the new file
	 * @param fileName The name of the file
	 * @throws IOException If any IO issue occurs.
	 */
	private static void migrateFile(String oldPath, String newPath, String fileName) throws IOException {
		File oldLocation = new File(oldPath);
		File newLocation = new File(newPath);

		oldLocation = oldLocation.getCanonicalFile();
		newLocation = newLocation.getCanonicalFile();
		
		// When both paths resolve to the same folder there is nothing to move.
		if(oldLocation.equals(newLocation)) {
			return;
		}
		
		File oldFile = new File(oldLocation.getPath() + File.separator + fileName);
		File newFile = new File(newLocation.getPath() + File.separator + fileName);
		
		if(!oldFile.exists()) {
			return;
		}
		
		// An existing target is never overwritten, so running this again does nothing.
		if(newFile.exists()) {
			return;
		}
		
		copyFileUsingStream(oldFile, newFile);
	}
	
	private static boolean doWeHaveNewState() {
		final String LOCAL_USER_INI = "EclipseLocalUser.ini";
		
		String fileString = Launcher.getUserLocalStateFolder() + File.separator + LOCAL_USER_INI;
		File file = new File(fileString);
		
		// The user-local ini alone marks the new layout as present.
		return file.exists();
	}
	
	private static boolean doWeHaveOldState() {
		final String OLD_STATE_A = "SolarEclipse.ini";
		
		String fileAString = Launcher.getUserRoamingStateFolder() + File.separator + OLD_STATE_A;
		String fileBString = Launcher.getLegacyAdminStateFile();
		
		File fileA = new File(fileAString);
		File fileB = fileBString == null ? null : new File(fileBString);

		// Old state is either the roaming ini or an existing legacy admin file; a null admin path
		// counts as absent.
		return fileA.exists() || (fileB != null && fileB.exists());
	}
	
    /**
     * Creates the destination folder if needed and copies in 1024-byte chunks until read returns
     * -1. Both streams are closed in finally even when the copy fails.
     */
    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        
        File parent = dest.getParentFile();
        if(!parent.exists()) {
        	if(!parent.mkdirs()) {
        		throw new IOException("Failed to create directory: " + parent.toString());
        	}
        }
        
        Logger.debug("Migrating settings file " + source + " to " + dest, null);
        
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            
            byte[] buffer = new byte[1024];
            int length;
            
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
        	if(is != null) {
        		is.close();
        	}
        	if(os != null) {
        		os.close();
        	}
        }
    }
	
	/**
	 * On Windows this builds user.home/AppData/LocalLow/SolarEclipse/<account>. Elsewhere it
	 * returns the roaming folder, which migrateFile skips if it resolves to the same folder as the
	 * target.
	 */
	private static String buildLocalLowPath() {
		if(OSVersion.getInstance().isWindows()) {
			return System.getProperty("user.home") + File.separator 
					+ "AppData" + File.separator 
					+ "LocalLow" + File.separator 
					+ "SolarEclipse" + File.separator 
					+ Launcher.getAccountName();
		}
		return Launcher.getUserRoamingStateFolder();
	}

	
	public String getLocalSharedProperty(String propertyKey) {
		
		// The admin file is loaded only if it exists; otherwise empty properties are cached, so
		// this path never creates the admin file.
		if(propsLocalAdmin == null) {
			try {
				String adminConf = Launcher.getSystemConfigFile();
				if(new File(adminConf).exists()) {
					Logger.debug("Reading admin local config from " + adminConf, null);
					propsLocalAdmin = loadPropertiesFile(adminConf);
				} else {
					propsLocalAdmin = new Properties();
				}
			} catch(Exception err) {
				throw new Error("Problem loading Solar Eclipse Properties!", err);
			}
		}
		if(propsLocalShared == null) {
			try {
				Logger.debug("Reading shared local config from " + Launcher.getSharedStateFolder() + File.separator + "EclipseLocalShared.ini", null);
				// Unlike the admin file, a missing shared file is created empty by
				// loadPropertiesFile.
				propsLocalShared = loadPropertiesFile(Launcher.getSharedStateFolder() + File.separator + "EclipseLocalShared.ini");
			} catch(Exception err) {
				throw new Error("Problem loading Solar Eclipse Properties!", err);
			}
		}
		
		
		String value = propsLocalShared.getProperty(propertyKey, "");
		
		// An empty shared value defers to the admin file. For example, a shared "a=" and an admin
		// "a=x" return "x", and a key in neither returns "".
		if(value != null && !value.isEmpty()) {
			return value;
		}
		
		return propsLocalAdmin.getProperty(propertyKey, "");
	}
	
}
