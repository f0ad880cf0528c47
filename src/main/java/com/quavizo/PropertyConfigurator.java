package com.quavizo;

/**
 * This is the property configurator used for this class. If the defaults are not sufficient and you still want the 
 * default values to save you development time.
 * Implement the interface to over-ride the default property configurator.
 */
public interface PropertyConfigurator 
{
	/**
	 * The log file name. 
	 * <no params section> 
	 * @return the file name of the log file
	 */
	public abstract String getFileName();

	/**
	 * The path that you want to use. 
	 * <no params section> 
	 * @return the path of the storage folder
	 */
	public abstract	String getFolderPath();

	/**
	 * The log tag
	 * <no params section> 
	 * @return the tag for the log 
	 */
	public abstract String getLogTag();

	/**
	 * The date time pattern, 
	 * <no params section> 
	 * @return a SimpleDateFormat pattern
	 */
	public abstract String getPatternDateTime();

	/**
	 * The log line pattern.
	 * <no params section> 
	 * @return a String.format pattern
	 */
	public abstract String getPatternLogLine();

	/**
	 * The file storage location. String result options are found in Props, {@link Props#STORAGE_INTERNAL} or {@link Props#STORAGE_EXTERNAL}.
	 * <no params section> 
	 * @return the storage location
	 */
	public abstract String getStorageLocation();

	/**
	 * is to append to the log file
	 * <no params section> 
	 * @return true/false, on off append
	 */
	public abstract boolean isAppendToLog();

	/**
	 * is to use the default external folder path when not using the internal storage. 
	 * <no params section> 
	 * @return true/false, on off default external folder
	 */
	public abstract boolean isDefaultExternalFolder();

	/**
	 * The fall back to internal storage when external is unavailable. 
	 * <no params section> 
	 * @return true/false, on off fallback to internal
	 */
	public abstract boolean isFallBackToInternalStorage();

	/**
	 * Is the logline a logged to file. 
	 * <no params section> 
	 * @return true/false, on off
	 */
	public abstract boolean isFileEnabled();

	/**
	 * is the logLine also added to Log Cat. 
	 * <no params section> 
	 * @return true/false, on off
	 */
	public abstract boolean isLogCatEnabled();

	/**
	 * is the log line Type short or long. 
	 * <no params section> 
	 * @return true method returns "I" for INFO. false method returns "INFO" for INFO.
	 */
	public abstract boolean isShortLogType();

}
