/*
 * Static helpers for the widget app: resource lookups, date and byte formatting, migration of a
 * stored group selection, widget and service queries, disk-cache sizing, logger creation, screen
 * measurement, SDK-level checks and dp-to-pixel conversion. The screen width and height are cached
 * together in static fields that getScreenHeight and getScreenWidth fill. convertSelection reads
 * and writes ZTPreferences and waits on ContactAccessor to load contact groups.
 */
package com.privenex.conigri.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.quavizo.QuaviZo;
import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.ContactAccessor;
import com.privenex.conigri.models.ContactGroup;
import com.privenex.conigri.pref.ZTPreferences;

import java.io.File;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	/**
	 * Zero means not yet measured, and both fields are filled together by whichever getter runs
	 * first.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;
	
	public static void setActionBarBG(Context context, ActionBar ab, int id){
		// Only acts below Ice Cream Sandwich; on newer versions the action bar is left as it is.
		// The cast requires the resource to be a bitmap drawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			BitmapDrawable bg = (BitmapDrawable) context.getResources().getDrawable(id);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			ab.setBackgroundDrawable(bg);
		}
	}
	
	public static int getStringIdentifier(Context context, String name) {
	    // getIdentifier returns 0 when no string resource has that name.
	    return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

    public static int getArrayIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public static String getStringArrayItemValue(Context context, String identifier, int index) throws Resources.NotFoundException, IndexOutOfBoundsException {
        int arrayIdentifier = Util.getArrayIdentifier(context, identifier);
        // Zero is what getIdentifier returns when no such array exists.
        if (arrayIdentifier == 0) {
            throw new Resources.NotFoundException("Can't find string-array 'R.array."+identifier+"'. Valid string-array identifier expected.");
        }
        String[] values = context.getResources().getStringArray(arrayIdentifier);
        if (index >= values.length) {
            throw new IndexOutOfBoundsException("Passed index ('"+index+"') greater as size() of array R.array."+identifier+" ('"+values.length+"')");
        }

        return values[index];
    }

	//setzt den Hintergrund und liest / setzt die Padding Daten
	public static void setViewBackgroundWithoutResettingPadding(final View v, final int backgroundResId) {
	    final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
	    final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
	    // Setting a background resource can replace the view's padding with the drawable's own
	    // padding, so the four values saved above are written back afterwards.
	    v.setBackgroundResource(backgroundResId);
	    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

    /**
     * Turns a yyyy-MM-dd string into a German weekday name followed by dd.MM.yyyy. An empty or
     * null input gives "", and so does a parse failure. Both formats use UTC, so the parsed
     * midnight cannot shift to another day when it is formatted.
     */
    public static String getReadableDate(String sourceDate){
		String resultDate = "";
		if(!TextUtils.isEmpty(sourceDate)) {
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
			sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat readableFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
			readableFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d;
			try {
				d = sourceFormat.parse(sourceDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return "";
			}


			resultDate = readableFormat.format(d);

		}

		return resultDate;
	}

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The integer part of log base unit picks the power. For example, 1536 bytes with si false
        // gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si true gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // The default locale decides the decimal separator, so some locales print a comma.
        return String.format(Locale.getDefault(),"%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getCurrentTime(String timeformat) {
        Format formatter = new SimpleDateFormat(timeformat, Locale.getDefault());
        return formatter.format(new Date());
    }

    public static String makePlaceholders(int len) {
        if (len < 1) {
            return "";
        } else {
            // A capacity of len*2-1 fits exactly: for len 3 the result is "?,?,?", five
            // characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }


    /**
     * Converts the old single selection string into a list of group ids, but only when no groups
     * are stored yet and the old string holds no comma. If the contact accessor is still loading,
     * it waits one second once and then carries on, whether or not loading has finished.
     */
    public static void convertSelection(Context context, QuaviZo logger, ZTPreferences ztprefs){
        int widgetID = ztprefs.getWidgetID();
        String selectionString = ztprefs.getSelectionStringOld();
        List<Long> selectionGroups = ztprefs.getSelectionGroups();

        logger.info(widgetID + ";convertSelection to groups");

        if(TextUtils.isEmpty(selectionString)){
            logger.info(widgetID + ";selectionString is empty: |" + selectionString + "|" );
            return;
        }

        if(selectionGroups.size()==0 && !selectionString.contains(",")) {
            logger.info(widgetID + ";convertSelection to groups");
            StringBuilder selectionIds = new StringBuilder();
            ContactAccessor cAccessor = ContactAccessor.getInstance(context, widgetID);
            if (cAccessor.isLoading()) {
                try {
                    Thread.sleep(1000);
                    logger.debug("thread sleeping 1000");
                } catch (final Exception e) {
                }
            }

            Collection<ContactGroup> contactGroups = cAccessor.getContactGroups();
            for (final ContactGroup group : contactGroups) {
                if(group.getTitle() != null) {

                    logger.info(widgetID + ";hasGroupId: " + selectionString + " == " + group.getGroupId());

                    // Groups whose id does not match the old selection are skipped. A matching
                    // group adds its own id and then each additional group's id, separated by
                    // commas.
                    if(!group.hasGroupId(selectionString) ){
                        logger.info(widgetID + ";no corresponding groupId found");
                        continue;
                    }
                    logger.info(widgetID + ";groupId found");

                    selectionIds.append(group.getGroupId());

                    List<ContactGroup> moreGroups = group.getAdditionalGroups();
                    if (moreGroups.size() > 0) {
                        for (final ContactGroup contactGroup : moreGroups) {
                            selectionIds.append(",").append(contactGroup.getGroupId());
                        }
                    }
                }
            }

            // Preferences are written only when at least one group matched, so an unmatched
            // selection is left unconverted.
            if (selectionIds.length() > 0) {
                ztprefs.setSelectionGroups(selectionIds.toString());
                logger.info(widgetID + ";saved groups: " + selectionIds.toString());
            }
        }
    }


    public static int[] getAllWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = new int[0];
        try {
            // Looks up only this package's widgets served by ConigriProvider. Any exception leaves
            // the empty array.
            ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), ConigriProvider.class.getName()));
        } catch (Exception ignored) {
        }
        return ids;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isRunningKeyguard(Context context) {
        boolean isRunning = false;
        // Below Jelly Bean this always reports false. Otherwise it is true if input is restricted
        // or the keyguard is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            isRunning = km.inKeyguardRestrictedInputMode() || km.isKeyguardLocked();
        }
        return isRunning;
    }

    public static boolean isServiceRunning(Context ctx, String targetService) {
        if (TextUtils.isEmpty(targetService))
            throw new IllegalArgumentException("Argument targetService must not be empty");

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching uses the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (targetService.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int convertColor(int in) {
        final int alpha = (in >> 24) & 0xFF;
        final int red = (in >> 16) & 0xFF;
        final int green = (in >> 8) & 0xFF;
        final int blue = (in >> 0) & 0xFF;

        // Each channel is taken out by shift and mask and passed back to Color.argb in the same
        // ARGB order.
        return Color.argb(alpha, red, green, blue);
    }



    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long calculateDiskCacheSize(File dir) {
        // Starts at the minimum, so a StatFs failure on a bad path still returns 5 MB.
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                available = (((long) statFs.getBlockCount()) * statFs.getBlockSize());
            } else {
                // Block count times block size is the file system's total size, so the 2% below is
                // of capacity, not free space.
                available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            }
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    public static QuaviZo getLogger(Context ctx, String logTag) {
        // This variant never writes to a log file. The two below take that setting from the
        // widget's preferences.
        return QuaviZo.factory(ctx, logTag).setFileEnabled(false);
    }
    public static QuaviZo getLogger(Context ctx, int appWidgetId, String logTag) {
        return QuaviZo.factory(ctx, logTag).setFileEnabled(ZTPreferences.getPreferences(ctx, appWidgetId).isWriteLogFile());
    }

    public static QuaviZo getLogger(Context ctx, ZTPreferences ztPrefs, String logTag) {
        return QuaviZo.factory(ctx, logTag).setFileEnabled(ztPrefs.isWriteLogFile());
    }

    public static void removeWidgetFromHost(Context ctx, int appWidgetId) {
        // Host id 0 is only used to build a host that can release the given widget id.
        AppWidgetHost host = new AppWidgetHost(ctx, 0);
        host.deleteAppWidgetId(appWidgetId);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Writes the default display's metrics into the resources' own DisplayMetrics object and
        // returns that same object.
        display.getMetrics(dm);
        return dm;
    }

    public static int getScreenHeight(Context context) {
        // After the first call, the cached value is returned without asking the display again.
        if (screenHeight != 0) {
            return screenHeight;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            return screenHeight;
        }
    }

    /**
     * Shares the cache with getScreenHeight, so whichever runs first measures both.
     */
    public static int getScreenWidth(Context context) {
        if (screenWidth != 0) {
            return screenWidth;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            return screenWidth;
        }
    }

    public static boolean isBuild(int version_code){
        return Build.VERSION.SDK_INT >= version_code;
    }

    public static boolean isMarshmallow(){
        return isBuild(Build.VERSION_CODES.M);
    }

    public static boolean isN() {
        // True for every SDK above M, not just N itself.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public static boolean shouldExplainRequests(PermissionsHelper permHelper) {
        // Combines the four permissions with OR, so the result is true if any one of them should
        // show a rationale.
        return permHelper.shouldExplainRequests(
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                false);
    }

    public static int calcToPX(Context ctx, int dipValue){
        DisplayMetrics displayMetrics = ctx.getApplicationContext().getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 10 dp at density 1.5 gives 15.5, which becomes 15.
        return (int) (dipValue * displayMetrics.density + 0.5);
    }

}
