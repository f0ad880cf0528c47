package com.quavizo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <pre>
 * This is the default property configurator. 
 * </p>
 * Developer name the property file the same as your application will minimise error duplication errors. i.e. if working on two application that use the same logging library
 * </p>
 * each application would be using the same <b>quavizo.properties</b> file. Which would be very bad company.
 * </pre>
 * <p>
 * <pre>
 * The android default folder location for an application on external storage is under Android/data/[app package]/files.
 * You can leave the location.folderpath empty (no value) and it will be pre-pended with the Android specific folder path.
 * </pre>
 * </p>
 */
public final class DefaultPropertyConfigurator implements PropertyConfigurator
{
	/** Is the log file enabled. Is the default value. ON/OFF can be set/reset within the code **/
	private boolean fileEnabled = true;
  /** Is LogCat enabled. Is the default value. ON/OFF can be set/reset within the code **/
	private boolean logCatEnabled = true; 
	/** Location of the storage. Internal/External **/
  private String storageLocation;
  /** The path to the folder. This is not the full path to the file. The full path is the folderpath and the filename **/
  private String folderPath;
  /** The log file name **/
  private String fileName;
  /** The log dateTime pattern **/
  private String patternDateTime;
  /** The log line pattern, how to layout the logline **/
  private String patternLogLine;
  /** Use Android/data/[app package]/files as the default external folder when no folder path is set */   
  private boolean defaultExternalFolder = true;
  /** Whether to fall back to internal storage if external is unavailable **/
  private boolean fallBackToInternalStorage = false; 
  /** Use a Short or Long Debug Type **/
  private boolean shortLogType = true;
  /** Append to the File or Overwrite, ON/OFF **/
  private boolean appendToLog = true;
  /** The default log-tag. **/
  private String logTag;
  /** The default os file.separator ("/" *nix, "\" Windows) **/
  private String mFileSeparator = "/";
	
  /**
   *  Constructor takes in the context and the default property file "quavizo.properties"
   * <p>
   * <pre>
   * The android default folder location for an application on external storage is under Android/data/[app package]/files.
   * You can leave the location.folderpath empty (no value) and it will be pre-pended with the Android specific folder path.
   * </pre>
	 * 
	 * @param context the application context
	 */
	public DefaultPropertyConfigurator(Context context)
	{		  
	  mFileSeparator = System.getProperty("file.separator", "/");
	  // read properties defaults then the overridden values. (properties hit/read first with out properties hit/read last)
		readPropertyFile(context, context.getResources().openRawResource(R.raw.quavizo_defaultproperties_35942871));
		// This is read after the bundled defaults, so any key present here replaces the default.
		// Keys it lacks keep the default values.
		readPropertyFile(context, context.getResources().openRawResource(R.raw.quavizo));
	}
	
	/**
	 * Constructor takes a property resource in as a parameter.  
	 * <p>
	 * <pre>
	 * The android default folder location for an application on external storage is under Android/data/[app package]/files.
	 * You can leave the location.folderpath empty (no value) and it will be pre-pended with the Android specific folder path.
	 * </pre>
	 * 
	 * @param context the application context
	 * @param quaviZoPropertyFile the input stream of the property file that overrides the defaults
	 */
	public DefaultPropertyConfigurator(Context context, InputStream quaviZoPropertyFile)
	{
	  mFileSeparator = System.getProperty("file.separator", "/");
		readPropertyFile(context, context.getResources().openRawResource(R.raw.quavizo_defaultproperties_35942871));
		// The same order is used for a caller's stream: bundled defaults first, then the given
		// stream.
		readPropertyFile(context, quaviZoPropertyFile);
	}
	
	/**
	 * Reads a properties file; keys that are missing keep their current value.
   * <pre>
   * The android default folder location for an application on external storage is under Android/data/[app package]/files.
   * You can leave the location.folderpath empty (no value) and it will be pre-pended with the Android specific folder path.
   * </pre>
	 */
	private void readPropertyFile(Context ctx, InputStream resourceStream)
	{		
		try
		{
			// Each key uses the current field as its default, so a key missing from this file
			// keeps the value from an earlier read.
			Properties props = new Properties();
			props.load(resourceStream);

		  // keys
			storageLocation = props.getProperty(Props.KEY_LOCATION_STORAGE, storageLocation);
			folderPath = props.getProperty(Props.KEY_LOCATION_FOLDERPATH, folderPath);
			fileName = props.getProperty(Props.KEY_LOCATION_FILENAME, fileName);
			
			patternDateTime = props.getProperty(Props.KEY_DATETIME_PATTERN, patternDateTime);
			patternLogLine = props.getProperty(Props.KEY_LOGLINE_PATTERN, patternLogLine);
			logTag = props.getProperty(Props.KEY_LOGLINE_TAG, logTag);

		  //values
			fileEnabled = getBoolean(props.getProperty(Props.KEY_LOGGING_FILE_ISENABLED, String.valueOf(fileEnabled)));
			// A boolean key that is present but is not one of the accepted words becomes false,
			// not the earlier value.
			logCatEnabled = getBoolean(props.getProperty(Props.KEY_LOGGING_LOGCAT_ISENABLED, String.valueOf(logCatEnabled)));
			// This flag, an empty folder path and external storage together make the folder
			// default to Android/data/<package>/files. The check runs after each file, so a
			// default filled in by the first read stays unless the second sets a folder path.
			defaultExternalFolder = getBoolean(props.getProperty(Props.KEY_LOCATION_EXTRENAL_ISDEFAULTFOLDER, String.valueOf(defaultExternalFolder)));
			fallBackToInternalStorage = getBoolean(props.getProperty(Props.KEY_LOCATION_ISFALLBACKTOINTERNAL, String.valueOf(fallBackToInternalStorage)));
			shortLogType = getBoolean(props.getProperty(Props.KEY_LOGLINE_LOGTYPE_ISSHORT, String.valueOf(shortLogType)));
			appendToLog = getBoolean(props.getProperty(Props.KEY_LOGLINE_ISAPPEND, String.valueOf(appendToLog)));

			// set the external folder path
			if (TextUtils.isEmpty(folderPath) && defaultExternalFolder && Props.STORAGE_EXTERNAL.equalsIgnoreCase(storageLocation))
				folderPath = getDefaultExternalFolderPath(ctx);
			
			// get the package name for the logtag
			if (TextUtils.isEmpty(logTag))
				logTag = ctx.getPackageName();
			
		} catch(Exception ex ){
			// Any failure, including a stream that cannot be read, is only logged. Fields keep
			// whatever was assigned before the failure, and the constructor does not throw.
			Log.wtf(DefaultPropertyConfigurator.class.getName(), "Failed to read configuration properties.",  ex); 
		} finally {
			try { resourceStream.close(); } catch (IOException ex) {}
		}
	}
	
	
	/**
	 * This method prints out every property.
	 * /no params 
	 * /no return
	 */
	private void printProps()
	{
		String msg = "   1 storageLocation " +  storageLocation + "\n" +
								 "   2 folderPath " +  folderPath + "\n" +
								 "   3 fileName " +  fileName + "\n" +
								 "   4 patternDateTime " +  patternDateTime + "\n" +
								 "   5 patternLogLine " +  patternLogLine + "\n" +
								 "   6 logTag " +  logTag + "\n" +
												"   7 fileEnabled " +  fileEnabled + "\n" +
												"   8 logCatEnabled " +  logCatEnabled + "\n" +
												"   9 defaultExternalFolder " +  defaultExternalFolder + "\n" +
												"  10 fallBackToInternalStorage " +  fallBackToInternalStorage + "\n" +
												"  11 shortLogType " +  shortLogType + "\n" +
												"  12 appendToLog " +  appendToLog + "\n";

		Log.i("QuaviZo", "[DefaultPropertyConfigurator]" + "\n" + msg);
	}
	
	/**
	 * Helper method to convert a boolean. 
	 * </p>
	 * Check value as 
	 * <ul>
	 * <li>"true", "1", "yes" or "on" (any case) = true
	 * <li>empty or any other value = false 
	 * </ul>
	 * </p>
	 * 
	 * @param _value the string to convert	to a boolean
	 * @return the boolean value to return
	 */
	private boolean getBoolean(String _value)
	{
		boolean b  = false;
		
		// For example "ON", "Yes" and "1" give true, while "false", "0", "enabled" and null give
		// false.
		if (!TextUtils.isEmpty(_value))
			b = (("true".equalsIgnoreCase(_value) || "1".equalsIgnoreCase(_value)) || ("yes".equalsIgnoreCase(_value) || "on".equalsIgnoreCase(_value)));
		
		return b;
	}
	
	
	/**
	 * android's default folder location for an application on external storage is under Android/data/[app package]/files. 
	 * 
	 * @param context the application context
	 * @return the external app specific android home folder. i.e. Android/data/com.androwriter/files where the external folder mount point
	 * is prepended this method
	 */
	private String getDefaultExternalFolderPath(Context context)
	{
		StringBuilder defPath = new StringBuilder();
		String appPackage = context.getPackageName();
		// With "/" as separator this gives "Android/data/<package>/files". It is relative because
		// setFullPath prepends the external storage root.
		defPath.append("Android").append(mFileSeparator).append("data").append(mFileSeparator).append(appPackage).append(mFileSeparator).append("files");
		
		return defPath.toString();
		
	}
	
	
	/**
	 * Return the log file enabled
	 * /no params 
	 * @return is the file to be written to
	 */
  @Override
  public boolean isFileEnabled() {
  	return fileEnabled;
	}

  /**
	 * Return the log debug enabled
	 * /no params 
	 * @return are log messages logged to LogCat
	 */
	@Override
  public boolean isLogCatEnabled() {
		return logCatEnabled;
	}
	
	/**
	 * Internal or external storage location
	 * /no params 
	 * @return the storage location
	 */
  @Override
  public String getStorageLocation() {
		return storageLocation;
	}
	
	/**
	 * The root folder path, relative to internal or external location. 
	 * /no params 
	 * @return the root path of for the folder structure
	 */
  @Override
  public String getFolderPath() {
		return folderPath;
	}
	
	/**
	 * The log file name.
	 * /no params 
	 * @return a String containing the log file name
	 */
  @Override
  public String getFileName() {
		return fileName;
	}

	/**
	 * Method to return the date time pattern used for a log line entry
	 * /no params 
	 * @return the date time pattern
	 */
	@Override
  public String getPatternDateTime() {
		return patternDateTime;
	}

	/**
	 * Method to return the log line pattern. Pattern has 4 place holders, [datetime, level, tag, entry]
	 * /no params 
	 * @return the log line pattern
	 */
	@Override
  public String getPatternLogLine() {
		return patternLogLine;
	} 
	
	/**
	 * Is the root folder path to use a the default external folder path when external storage is selected.
	 * /no params 
	 * @return is default external folder path is selected
	 */
	@Override
  public boolean isDefaultExternalFolder() {
		return defaultExternalFolder;
	}
	
	/**
	 * If external storage is unavailable, then have internal storage as a fall back.
	 * /no params 
	 * @return if internal fallback is enabled
	 */
	@Override
  public boolean isFallBackToInternalStorage() {
		return fallBackToInternalStorage;
	} 

	/**
	 * Short or long debug type string
	 * /no params 
	 * @return whether to use  short or long debug type
	 */
	@Override
  public boolean isShortLogType() {
		return shortLogType;
	}
	
	/**
	 * Append to or over write the log file
	 * /no params 
	 * @return does this append to the log file
	 */
	@Override
  public boolean isAppendToLog() {
		return appendToLog;
	}

	/**
	 * The default log tag, this the log tag use to filter Log Cat messages.
	 * /no params 
	 * @return the default log tag, the default value is the package name
	 */
	@Override
  public String getLogTag() {
		// After a read that completes, an empty tag has already been replaced by the package name.
		return logTag;
	}
	
}
