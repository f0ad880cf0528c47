package com.quavizo;

/**
 * Property keys and storage location values.
 */
public class Props
{
	public static final String KEY_LOCATION_STORAGE = "location.storage";
	public static final String KEY_LOCATION_FOLDERPATH = "location.folderpath";
	public static final String KEY_LOCATION_FILENAME = "location.filename";
	public static final String KEY_LOCATION_ISFALLBACKTOINTERNAL = "location.isfallback";
	public static final String KEY_LOCATION_EXTRENAL_ISDEFAULTFOLDER = "location.external.isdefaultfolder";
	
	public static final String KEY_DATETIME_PATTERN = "datetime.pattern";
	public static final String KEY_LOGLINE_PATTERN = "logline.pattern";
	public static final String KEY_LOGLINE_TAG = "logline.tag";
	public static final String KEY_LOGLINE_LOGTYPE_ISSHORT = "logline.logtype.isshort";
	public static final String KEY_LOGLINE_ISAPPEND = "logline.isappend";
	public static final String KEY_LOGGING_FILE_ISENABLED = "logging.file.isenabled";
	public static final String KEY_LOGGING_LOGCAT_ISENABLED = "logging.logcat.isenabled";
	
	/**
	 * Storage values are matched case-insensitively, so "External" works too. STORAGE_INVALID
	 * comes from validation in QuaviZo, and setFullPath then builds an internal-storage
	 * path for it.
	 */
	public static final String STORAGE_INTERNAL = "internal";
	public static final String STORAGE_EXTERNAL = "external";
	public static final String STORAGE_INVALID = "invalid";
}
