package com.obnedor.client.launcher.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Static helpers for reading and writing java.util.Properties through files and streams.
 */
public class PropertiesHelper
{
	/**
	 * reads an input stream to a new Properties instance
	 * 
	 * @throws IOException
	 */
	public static Properties load(InputStream is) throws IOException
	{
		return load(null, is);
	}
	
	/**
	 * read properties from an input stream into the Properties instance
	 * 
	 * @param props {@link Properties} a provided instance to append properties to
	 * @throws IOException
	 */
	public static Properties load(Properties props, InputStream is) throws IOException
	{
		return readProperties(props, is);
	}
	
	/**
	 * reads a file to a new Properties instance
	 * 
	 * @throws IOException
	 */
	public static Properties load(File file) throws IOException
	{
		return load(null, file);
	}

	/**
	 * read properties from a file into the Properties instance
	 * 
	 * @param props (optional) a provided instance to append properties to
	 * @throws IOException
	 */
	public static Properties load(Properties props, File file) throws IOException
	{
		// Kept outside the try so the finally block can close the stream even when parsing throws.
		InputStream is = null;
		
		try {
			is = getInputStream(file); // throws IOException 
			return readProperties(props, is);
		}
		finally {
			
			if (is!=null) {
				is.close();
			}
		}
	}
	
	/**
	 * read properties from the input stream
	 * 
	 * @throws IOException
	 */
	public static Properties readProperties(Properties props, InputStream is) throws IOException
	{
		// A null props gets a fresh instance. Otherwise the loaded keys are added to the given one
		// and replace entries with the same key.
		if (props==null)
		{
			props = new Properties();
		}
		
		props.load(is);
		
		return props;
	}
	
	/**
	 * stores the properties to file
	 * 
	 * @throws IOException
	 */
	public static void store(Properties props, File file) throws IOException
	{
		FileOutputStream os = null;
		
		try {
			os = getFileOutputStream( file );
			// The header holds the current epoch milliseconds and is written as a comment line
			// before the entries.
			props.store(os, "updated "+System.currentTimeMillis());
			os.flush();
		}
		finally {
			if (os!=null) {
				os.close();
			}
		}
	}
	
	// ////////////
	// STREAM UTILS
	// ////////////
	
	public static InputStream getInputStream(File file) throws IOException
	{
		// Existence is checked before readability, so the message tells a missing file apart from
		// an unreadable one.
		if (!file.exists()) {
			throw new IOException("unable to find file( "+file+" )");
		}
		
		if (!file.canRead()) {
			throw new IOException("unable to read file( "+file+" )");
		}
		
		return new FileInputStream(file);
	}
	
	/**
	 * The file must already exist and be readable. Opening it this way then truncates it to zero
	 * length.
	 */
	public static FileOutputStream getFileOutputStream(File file) throws IOException 
	{
		if (!file.exists()) {
			throw new IOException("unable to find file( "+file+" )");
		}
		
		if (!file.canRead()) {
			throw new IOException("unable to read file( "+file+" )");
		}
		
		return new FileOutputStream(file);
	}
	
	/**
	 * Same preconditions as getFileOutputStream. The FileWriter also truncates the existing file.
	 */
	public static FileWriter getWriter(File file) throws IOException {
		if (!file.exists()) {
			throw new IOException("unable to find file( "+file+" )");
		}
		
		if (!file.canRead()) {
			throw new IOException("unable to read file( "+file+" )");
		}
		
		return new FileWriter(file);
	}
	
	public static String toString(Properties props)
	{ return toString(props, ", "); }
	
	/**
	 * Keys appear in key-set order, which is unspecified. Only entries stored directly are listed,
	 * not defaults. Empty props give just "Properties: ".
	 */
	public static String toString(Properties props, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Properties: ");
		
		Iterator<Object> it = props.keySet().iterator();
		int i=0;
		while ( it.hasNext() )
		{
			Object key = it.next();
			
			if (i!=0) {
				sb.append(delimiter);
			}
			
			sb.append("prop( "+key+" )( "+props.get(key)+" )");
			i++;
		}
		
		return sb.toString();
	}
}
