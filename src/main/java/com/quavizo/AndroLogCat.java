package com.quavizo;

import android.util.Log;

/**
 * 
 * This class is implemented for developers that use QuaviZo. If you wish to log information and exceptions to LogCat your doing it wrong!
 * Unless you are developing a debug version of your app and them remove this functionallty.
 * 
 * If you are implementing a debug version and wish to keep the setting in your property file the same, then just extend AndroLogCat.
 *
 */
public abstract class AndroLogCat
{
	/** If on or off **/
	public boolean isDebug = false;
	/** The log cat log entry tag line **/
	public String LOG_TAG = "";

	/**
	 * log LogCat
	 * @param isDebug	does the log cat write
	 * @param LOG_TAG 	the log entry tag line
	 */
	public AndroLogCat(boolean isDebug, String LOG_TAG)
	{
		// The tag is stored as given. QuaviZo keeps it in step through setLogTag.
		this.isDebug = isDebug;
		this.LOG_TAG = LOG_TAG;
	}
	
	/**
	 * log cat on or off
	 * @return is the log cat on
	 */
	public boolean isDebugEnabled() {
		return isDebug;
	}
	
	/**
	 * turn the log cat on of off
	 * @param isDebug is log cat enabled
	 */
	public void setDebugEnabled(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	/**
	 * The log entry tag line
	 * @return log entry tag line
	 */
	public String getLogTag() {
		return LOG_TAG;
	}
	
	/**
	 * set the log entry tag line
	 * @param LOG_TAG log entry tag line
	 */
	public void setLogTag(String LOG_TAG) {
		this.LOG_TAG = LOG_TAG;
	}
	
	/**
	 * info log
	 * @param msg a message to add to the log cat
	 */
	public void i(String msg)
	{
		// Each method writes only while isDebug is true. Nothing is queued, so messages sent while
		// it is off are dropped.
		if (isDebug)
			Log.i(LOG_TAG, msg);
	}
	
	/**
	 * warning message
	 * @param msg a message to add to the log cat
	 */
	public void w(String msg)
	{
		if (isDebug)
			Log.w(LOG_TAG, msg);
	}
		
	/**
	 * debug message
	 * @param msg a message to add to the log cat
	 */
	public void d(String msg)
	{
		if (isDebug)
			Log.d(LOG_TAG, msg);
	}
	
	/**
	 * error message
	 * @param msg a message to add to the log cat
	 */
	public void e(String msg)
	{
		if (isDebug)
			Log.e(LOG_TAG, msg);
	}
	
	/**
	 * fatal errror
	 * @param msg a message to add to the log cat
	 * @param tr a Throwable throw
	 */
	public void fe(String msg, Throwable tr)
	{
		// The Throwable is passed on to Log.wtf so its stack trace is logged together with the
		// message.
		if (isDebug)
			Log.wtf(LOG_TAG, msg, tr);
	}
	
	
}
