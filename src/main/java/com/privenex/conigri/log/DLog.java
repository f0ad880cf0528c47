/*
 * Static logging front end: the first call to any method builds one AndroLogCat subclass from
 * isDebug and logTag, and every later call reuses it.
 */
package com.privenex.conigri.log;

import com.quavizo.AndroLogCat;

/**
 * Logger class
 * 
 * Use like:
 * DLog.i(String to log)
 * DLog.d(String to log)
 * DLog.e(String to log)
 *
 */
public class DLog {
	
	/**
	 * isDebug and logTag are read only once, inside init, so changing them after the first log
	 * call has no effect.
	 */
	public static boolean isDebug = true;
	public static String logTag = "privenex";
	
	private static DLog self;
	private static DLogALC instance;
	
	public static boolean isDebugEnabled(){
		init();
		return instance.isDebugEnabled();
	}
	
	public static void i(String txt){
		init();
		instance.i(txt);
	}	
	
	
	public static void w(String txt){
		init();
		instance.w(txt);
	}	
		
	public static void d(String txt){
		init();
		instance.d(txt);
	}
	
	public static void e(String txt){
		init();
		instance.e(txt);
	}
	
	
	private static void init(){
		if(instance == null){
			if(self == null){
				self = new DLog();
			}
			
			// DLogALC is an inner, non-static class, so it needs an enclosing DLog instance, which
			// self supplies.
			instance = self.new DLogALC(isDebug, logTag);
		}
	}


	private class DLogALC extends AndroLogCat {
		public DLogALC(boolean inDebug, String tag) {
			super(inDebug, tag);
		}
	}
	
}
