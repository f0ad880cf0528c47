package com.quavizo;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The main controlling class handles a lot of the functions 
 * After instantiation set your logging log-tag then the settings you like. 
 * Finally one of the information that's writes to file or via LogCat
 * Remember to remove the file if you want to re-use the same settings.
 */
public class QuaviZo
{
	/** Log line level type. INFO level only  **/
	public final static String LEVEL_INFO_LONG = "INFO";
	/** Log line level type. W level only  **/
	public final static String LEVEL_WARN_LONG = "WARN";
	/** Log line level type. DEBUG level only **/
	public final static String LEVEL_DEBUG_LONG = "DEBUG";
	/** Log line level type. ERROR level only **/
	public final static String LEVEL_ERROR_LONG = "ERROR";
	
	/** Log line level type. INFO level only  **/
	public final static String LEVEL_INFO_SHORT = "I";
	/** Log line level type. W level only  **/
	public final static String LEVEL_WARN_SHORT = "W";
	/** Log line level type. DEBUG level only **/
	public final static String LEVEL_DEBUG_SHORT = "D";
	/** Log line level type. ERROR level only **/
	public final static String LEVEL_ERROR_SHORT = "E";
	/** Log line level type. FATAL ERROR level only **/
	public final static String LEVEL_FATALERROR = "FATAL ERROR";
		
	/** Is file logging enabled **/
	private boolean mFileEnabled = false;
	/** Is LogCat enabled. (Not recommended) **/
	private boolean mLogCatEnabled = true;
	/** Location of the storage. Internal/External **/
	private String mStorage;
	/** The path to the folder. This is not the full path to the file. The full path is the folderpath and the filename **/
	private String mFolderPath;
	/** The log file name **/
	private String mFileName;
	/** The file separator to used at runtime. "/" for *nix or "\" for Windows **/
	private String mFileSeparator = "/"; 
	/** Whether to fall back to internal storage if external is unavailable **/
	private boolean mFallbackToInternal = false;
	/** Use a Short or Long Debug Type **/
	private boolean mShortLogType = true;
	/** Append to the File or Overwrite, ON(append)/OFF(overwrite) **/
	private boolean mAppendToLog = true;
	/** The full Path to the log file **/
	private String mFullFilePath;
	/** Does the log file exist **/
	private boolean mFileExists = false;

	/** The log dateTime pattern **/
	private String mPatternDateTime;
	/** The log line pattern, how to layout the logline **/
	private String mPatternLogline;
	/** This is the log tag line. It is written to the log file. **/
	private String mLogTag;
	/** The log tag from the property configurator, used when no log tag is set **/
	private String mDefaultLogTag; 
		
	/** The application context. **/
	private Context ctx;
	/** An empty 'stubed' logcat class QuaviZoLogCat **/
	private QuaviZoLogCat mDLog;

	/**
	 * The QuaviZoLogCat 'stubed' error handler. All our LogCat writer settings are handled within it with gates to control file access
	 */
	private class QuaviZoLogCat extends AndroLogCat
	{
		/**
		 * Constructor to instantiate the QuaviZoLogCat
		 * 
		 * @param debug 	Whether there are debug messages written to LogCat.
		 * @param logTag 	The Debug Tag. Used in LogCat so you can filter for your log only.
		 */
		public QuaviZoLogCat(boolean debug, String logTag)
		{
			super (debug, logTag);
		}
	}
	
	/**
	 * Constructor. Implements the DefaultPropertyConfigurator as the default.
	 * 
	 * @param context the application context.
	 */
	public QuaviZo(Context context)
	{
			this.ctx = context.getApplicationContext();
			
      // The system separator is used, or "/" when the property is unset.
      mFileSeparator = System.getProperty("file.separator", "/");
      
			assimilate(new DefaultPropertyConfigurator(context.getApplicationContext()));
		
			// mDLog is built after assimilate so it picks up the configured LogCat flag and the
			// tag.
			mDLog = new QuaviZoLogCat(mLogCatEnabled, this.mLogTag);
	}
	
	/**
	 * Constructor. Implements the DefaultPropertyConfigurator as the default.
	 * 
	 * @param context the application context.
	 * @param logTag the debug log-tag string. This is used to filter LogCat messages.
	 */
	public QuaviZo(Context context, String logTag)
	{
			this.ctx = context.getApplicationContext();

			// An empty tag is ignored, leaving mLogTag null so file lines use the configurator's
			// tag. It is set before assimilate, which writes only mDefaultLogTag, so it survives.
			if (!TextUtils.isEmpty(logTag)){
				mLogTag = logTag;
			}
				
      mFileSeparator = System.getProperty("file.separator", "/");
      
			assimilate(new DefaultPropertyConfigurator(context.getApplicationContext()));
			
			mDLog = new QuaviZoLogCat(mLogCatEnabled, this.mLogTag);
	}
	
	/**
	 * Constructor. Implements the a user provided property configurator as the default.
	 * 
	 * @param context the application context.
	 * @param pConfig the property configurator you want to use.
	 */
	public QuaviZo(Context context, PropertyConfigurator pConfig)
	{
			this.ctx = context.getApplicationContext();
			
      mFileSeparator = System.getProperty("file.separator", "/");
			
			assimilate(pConfig);
			
			mDLog = new QuaviZoLogCat(mLogCatEnabled, this.mLogTag);
	}
	
	
	/**
	 * the builder factory
	 * 
	 * @param context the application context, pass the application context to this methods
	 * @return the class and its methods for setting attributes
	 */
	public static QuaviZo factory(Context context)
	{
		return new QuaviZo(context);
	}
	
	/**
	 * the builder factory
	 * 
	 * @param ctx the application context
	 * @param logTag 	The Debug Tag. Used in LogCat so you can filter for your log only.
	 * @return the class instance
	 */
	public static QuaviZo factory(Context ctx, String logTag)
	{
		return new QuaviZo(ctx, logTag);
	}

	/**
	 * the builder factory
	 * 
	 * @param ctx the application context
	 * @param pConfig the property configurator you want to use
	 * @return the class instance
	 */
	public static QuaviZo factory(Context ctx, PropertyConfigurator pConfig)
	{
		return new QuaviZo(ctx, pConfig);
	}
	
	/**
	 * Set the logging writer enabled. 
	 * 
	 * @param enabled true/false ON/OFF. Turn file logging and LogCat on/off.
	 * @return the class instance
	 */
	public QuaviZo setEnabled(boolean enabled)
	{
		mFileEnabled = enabled;
		mLogCatEnabled = enabled;
		// mDLog keeps its own copy of the flag, so it has to change together with mLogCatEnabled.
		mDLog.setDebugEnabled(enabled);
		
		return this;
	}
	
	/**
	 * Set the logging writer to file enabled. Overrides other setting set by setEnabled(boolean)
	 * 
	 * @param enabled true/false ON/OFF. Turn logging file on/off. Overrides file enabled.
	 * @return the class instance
	 */
	public QuaviZo setFileEnabled(boolean enabled)
	{
		mFileEnabled = enabled;
		return this;
	}
	
	/**
	 * Set the LogCat messages on and off.
	 * 
	 * @param enabled true/false ON/OFF. Turn all LogCat writing on/off. Overrides this value set by setEnabled().
	 * @return the class instance
	 */
	public QuaviZo setLogCatEnabled(boolean enabled)
	{
		this.mLogCatEnabled = enabled;
		mDLog.setDebugEnabled(enabled);
		return this;
	}
	
	/**
	 * Set the append on and off. Can append to the current log file or over-write the file.
	 * 
	 * @param append true/false ON/OFF append to or over-write and existing log file.
	 * @return The builder
	 */
	public QuaviZo setAppend(boolean append)
	{
		this.mAppendToLog = append;
		return this;
	}
	
	/**
	 * The debug log-tag string. Used to filter LogCat messages. The debug ON/OFF LogCat messaging is handled by the setEnabled()
	 * 
	 * @param logTag Set the debug log tag
	 * @return The QuaviZo Class
	 */
	public QuaviZo setLogTag(String logTag)
	{
		this.mLogTag = logTag;
		// mDLog keeps its own tag, so it is updated here as well.
		mDLog.setLogTag(mLogTag);
		return this;
	}

	/**
	 * Set the fallback to internal storage when external storage is unavailable. Overrides mFallBackToInternal setting within the properties.
	 * 
	 * @param fallback true/false ON/OFF.
	 * @return the class instance
	 */
	public QuaviZo setFallbackToInternalStorage(boolean fallback)
	{
		this.mFallbackToInternal = fallback;
		return this;
	} 
	
	/**
	 * Set the storage location. Overrides setting within the properties file.
	 * @param storageLocation "internal" or "external"
	 * @return the class instance
	 */
	public QuaviZo setStorageLocation(String storageLocation)
	{
		// The location is validated now against the current fallback flag. setFullPath validates
		// it again before it builds a path.
		this.mStorage = validateStorageLocation(storageLocation);
		// Clearing mFileExists makes the next setFullPath rebuild the path for the new location.
		mFileExists = false;
		return this;
	}
	
	/**
	 * Set the folder sub-path under the STORAGE_TYPE selected
	 * 
	 * @param folderPath The folder path. i.e. "Android/data/com.androwriter/files". Is the path under the storage type selected. Internal or External
	 * @return the builder
	 */
	public QuaviZo setFolderPath(String folderPath)
	{
		this.mFolderPath = folderPath ;
		mFileExists = false;
		return this;
	}
	
	/**
	 * Set the filename for the Default Property Configurator. Overrides setting in the properties file.
	 * 
	 * @param fileName created for output. This is the filename
	 * @return the builder
	 */
	public QuaviZo setFileName(String fileName)
	{
		this.mFileName = fileName;
		mFileExists = false;
		return this;
	}
	
	/**
	 * Set the date output pattern, a SimpleDateFormat pattern.
	 * 
	 * @param pattern the date-time format string pattern
	 * @return The previous string pattern, so it may be reset if required.
	 */
	public String setDateTimePattern(String pattern)
	{
		String previous = mPatternDateTime;
		this.mPatternDateTime = pattern;
		
		return previous;
		
	}
	
	/**
	 * Set the log line output pattern, a String.format pattern.
	 * 
	 * @param pattern the logline format string pattern
	 * @return The previous string pattern, so it may be reset if required.
	 */
	public String setLoglinePattern(String pattern)
	{
		String previous = mPatternLogline;
		this.mPatternLogline = pattern;
		
		return previous;
	}
	
	/**
	 * Show the file location. To be used to inform the user as to where the log file is located.
	 * 
	 * @return the full log file path
	 */
	public String getFilePath()
	{
		// When file logging is on, this may create the folder and an empty file as a side effect.
		setFullPath();
		return this.mFullFilePath;
	}

	/**
	 * Removes the log file, and then may save a new empty file.
	 * 
	 * @return returns flag to indicate success(true)/fail(false)
	 */
	public boolean clean()
	{
		boolean removed = remove();
		// After a removal mFileExists is false, so this recreates an empty file when file logging
		// is enabled.
		setFullPath();
		
		return removed;
	}
	
	/**
	 * Removes the log file.
	 * 
	 * @return whether the file was removed successfully. true=the file was removed. false=the file was still on disk
	 */
	public boolean remove()
	{
		boolean removed = true;
		setFullPath();
		mDLog.i("removing logfile, fileExists: " +  mFileExists + " | "+ mFullFilePath);
		
		// False is returned both when the delete fails and when no file was found to delete.
		if (mFileExists)
		{
			File f = new File(mFullFilePath);
			mFileExists = !f.delete();
			if (mFileExists) 
				removed = false;
		}
		else
			removed = false;
		
		return removed;
	}
	
	/**
	 * Write the log entry to the log file and to LogCat with the info type.
	 * 
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo info(String entryline)
	{
		mDLog.i(entryline);
		
		// The level text follows mShortLogType, for example "I" or "INFO".
		return write(mShortLogType ? LEVEL_INFO_SHORT : LEVEL_INFO_LONG, entryline);
	}
	
	/**
	 * Write the log entry to the log file and to LogCat with the warning type.
	 * 
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo warn(String entryline)
	{
		mDLog.w(entryline);
		
		return write(mShortLogType ? LEVEL_WARN_SHORT : LEVEL_WARN_LONG, entryline);
	}
	
	/**
	 * Write the log entry to the log file and to LogCat with the debug type.
	 * 
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo debug(String entryline)
	{
		mDLog.d(entryline);
		
		return write(mShortLogType ? LEVEL_DEBUG_SHORT : LEVEL_DEBUG_LONG, entryline);
	}
	
	/**
	 * Write the log entry to the log file and to LogCat with the error type.
	 * 
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo error(String entryline)
	{
		mDLog.e(entryline);
		
		return write(mShortLogType ? LEVEL_ERROR_SHORT : LEVEL_ERROR_LONG, entryline);
	}

	/**
	 * Write the log entry to the log file and to LogCat with the fatal error type. 
	 * The throwable exception. Sends the debug message, the exception message,
	 * the stack trace as WTF(what a terrible failure). There'smore here than 1 log line.
	 * 
	 * @param msg a log entry
	 * @param tr A Throwable exception
	 * @return the class instance
	 */
	public QuaviZo fatalError(String msg, Throwable tr)
	{
		mDLog.fe(msg, tr);
		
		// do not use the log level over loading here.
		write(LEVEL_FATALERROR, msg);
		// tr must not be null, because its message and stack trace are read unconditionally. The
		// stack trace goes into the file as a single line of the form "[frame, frame, ...]".
		write(LEVEL_FATALERROR, tr.getMessage());
		write(LEVEL_FATALERROR, Arrays.toString(tr.getStackTrace()));
		
		return this;
	}

	/**
	 * Write the log entry to the log file and to LogCat. Is the default entry.
	 *  
	 * @see info(msg)
	 * 
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo write(String entryline) 
	{
		// LogCat gets this at info level, but the file line is written with an empty level.
		mDLog.i(entryline);
		
		return write(null, entryline);
	}
	
	/**
	 * Write the log entry to the log file. Speciful log level. 
	 *  
	 * @param level the log level, INFO, DEBUG, ect, hardcoded('I', "INFO" etc.) or LEVEL_??? constant
	 * @param entryline a log entry
	 * @return the class instance
	 */
	public QuaviZo write(String level, String entryline) 
	{ 
		setFullPath();				// call the setFullPath()
		
		// canWrite is false for a missing file, so nothing is written unless setFullPath found or
		// created the file. Both this check and mFileEnabled must pass.
		if (this.isWriteable() && mFileEnabled)
		{
			FileWriter fWriter = null;

			try
			{				
				// With append off, every call truncates the file, so it then holds only the most
				// recent line.
				if (mAppendToLog)
				{
					fWriter = new FileWriter(mFullFilePath, true);
					fWriter.append(formatString(level, entryline));
				}
				else
				{
					fWriter = new FileWriter(mFullFilePath);
					fWriter.write(formatString(level, entryline));
				}
				
				fWriter.flush();
				fWriter.close();
	
			} catch (IOException ex) {
				// A failed write is reported with Log.e directly, whatever the LogCat setting is.
				Log.e(mLogTag, entryline);
				try { if (fWriter != null) fWriter.close(); } catch (IOException e) {}
			}			
		}
		
		return this;
	}

	/**
	 * The entry line needs to be formatted for output
	 * 
	 * @param logLine the message
	 * @return the formatted string
	 */
	private String formatString(String level, String logLine)
	{
		// Locale.US keeps month and day names the same whatever the device locale is.
		SimpleDateFormat df = new SimpleDateFormat(mPatternDateTime, Locale.US);
		String date = df.format(new Date());
		String logTag = mLogTag;
		
		// An empty or null tag on this writer falls back to the configurator's tag.
		if (TextUtils.isEmpty(logTag))
			logTag = mDefaultLogTag;
		
		// A null level, as passed by write(String), prints as an empty string instead of "null".
		if (TextUtils.isEmpty(level))
			level = "";
				
		// The pattern gets a newline and four arguments in fixed order: date, level, tag, message.
		// For example "%s %s/%s: %s" with level "I", tag "app" and message "started" gives "<date>
		// I/app: started" plus a newline. Positional specifiers such as %4$s can reorder them.
		return String.format(mPatternLogline + "\n", date, level, logTag, logLine);
	}
	
	/**
	 * Works out the file size
	 * 
	 * @return the length of the log file in bytes
	 */
	public long getFileSize()
	{
		setFullPath();
		long size = 0L;
	
		
		try{ 
				// The size is 0 when no file has been confirmed, and any error while reading the
				// length also leaves it at 0.
				if (mFileExists)
				{
					File f = new File(mFullFilePath);
					size =  f.length();
				}
		} catch (Exception e){}
		
		return size;
	}
	
	/**
	 * Prints instantiated attributes.
	 * 
	 * @return class attributes
	 */
	@Override
	public String toString()
	{
		return this.getClass().getName() + "[logging.file.isenabled = " + mFileEnabled + ", logging.logcat.isenabled = " + mLogCatEnabled + ", fileExists = "+ mFileExists +", fullFilePath=" + mFullFilePath + "]";
	}
	
	/**
	 * Check the settings and sea if the file exists; if not then create it.
	 * Assumes the mStorage is set before calling this method.
	 */
	private void setFullPath()
	{
		// CHECK TO SEE IF THE PATH HAS BEEN CREATED, SO WE ONLY DO EXTRA DISK ACCESS WHEN IT IS NEEDED
		if (!mFileExists)
		{
			// validate and use the public setting. If invalid then this will set it.
			mStorage = validateStorageLocation(mStorage);
			
			// The path is rebuilt only while mFileExists is false; the storage, folder and file
			// name setters clear it so the next call rebuilds. A location left invalid takes the
			// internal branch. Example: folder "logs" and file "app.log" give
			// "<filesDir>/logs/app.log".
			StringBuilder folderpath = new StringBuilder();
			StringBuilder fullpath = new StringBuilder();
			
			// SEE IF WE NEED TO PREPEND THE EXTERNAL FOLDER
			if (Props.STORAGE_EXTERNAL.equalsIgnoreCase(mStorage))
			{
				File externalStorageFolder = Environment.getExternalStorageDirectory();
				folderpath.append(externalStorageFolder.getPath()).append(mFileSeparator).append(mFolderPath).append(mFileSeparator);
			}
			else
			{
				// user internal storage
				File internalStorageFolder = ctx.getFilesDir();
				folderpath.append(internalStorageFolder.getPath()).append(mFileSeparator).append(mFolderPath).append(mFileSeparator);
			}
			
			fullpath.append(folderpath.toString()).append(mFileName);
			mFullFilePath = fullpath.toString();
			
			File f = new File(folderpath.toString());
			
			// Folders and the file are created only when file logging is on. Otherwise the path is
			// still computed, and mFileExists becomes true only if the file is already there.
			if (mFileEnabled)
				f.mkdirs();
			
			if (f.isDirectory()){
				File file = new File(fullpath.toString());
				
				if (!file.isFile() && mFileEnabled){
					try {
						file.createNewFile();
					} catch (IOException e) {
						 mFileExists = false;
						 e.printStackTrace();
					} 
				}
				
				// create and then double check that the file is there.
				if (file.isFile())
					mFileExists = true;
			}
	} 
  }
	
	/**
	 * Get's the log file and determines if you can write/append to the file.
	 * 
	 * @return Can we write to file
	 */
	private boolean isWriteable() {
		File file = new File(mFullFilePath);
		
		// retuen write permission of the file
		return file.canWrite();
	}

	/**
	 * Get's the log file and determines if you can read the file.
	 * 
	 * @return true if we can read it 
	 */
  @SuppressWarnings("unused")
	private boolean isReadable() {
		File file = new File(mFullFilePath);
		
		return file.canRead();
	}
	
	/**
	 * Validates the storage location string for the correct setting
	 * 
	 * @param storage_type to test
	 * @return STORAGE_EXTERNAL, STORAGE_INTERNAL or STORAGE_INVALID returned
	 */
	private String validateStorageLocation(String storage_type)
	{
		// External is chosen only when asked for and mounted writable. Otherwise internal is used
		// when asked for or when fallback is on. Anything else, including null, gives
		// STORAGE_INVALID.
		if (Props.STORAGE_EXTERNAL.equalsIgnoreCase(storage_type) && isExternalStorageWriteable())
			return Props.STORAGE_EXTERNAL;
		else if (Props.STORAGE_INTERNAL.equalsIgnoreCase(storage_type) || mFallbackToInternal)
			return Props.STORAGE_INTERNAL;
		else
			return Props.STORAGE_INVALID;
	}

	
	/**
	 * Test to see if the external storage is writeable
	 * 
	 * @return flag whether yes you can write to external storage
	 */
	private static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable = false;
		// Only MEDIA_MOUNTED counts. Read-only and every other state return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		   // We can only read the media
			mExternalStorageWriteable = false;
		} else {
		 // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}
	
	/**
	 * Assimilates the interface values 
	 * 	 
	 * @param configurator the Propert Configurator with the setting already in place
	 */
	private void assimilate(PropertyConfigurator configurator)
  {
		// Every setting is copied. The configurator's tag goes to mDefaultLogTag, leaving any tag
		// given to the constructor in mLogTag.
		mFileEnabled = configurator.isFileEnabled();
		mLogCatEnabled = configurator.isLogCatEnabled();
		
		mStorage = validateStorageLocation(configurator.getStorageLocation()); 
		mFallbackToInternal = configurator.isFallBackToInternalStorage();
		mFolderPath = configurator.getFolderPath();
		mFileName = configurator.getFileName();
		mFallbackToInternal = configurator.isFallBackToInternalStorage();
		
		mPatternDateTime = configurator.getPatternDateTime();
		mPatternLogline = configurator.getPatternLogLine();			
		
		mShortLogType = configurator.isShortLogType();
		mAppendToLog = configurator.isAppendToLog();
			
		mDefaultLogTag = configurator.getLogTag();
	}
}
