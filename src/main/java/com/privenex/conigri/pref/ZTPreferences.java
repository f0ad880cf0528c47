/*
 * Holds one widget's display and selection settings, backed by a SharedPreferences file named
 * after the widget id, and keeps a single cached instance for the most recently requested widget.
 * The constructor binds that file, applies the XML defaults and reads size constants from
 * resources. loadPrefs then copies every stored key into fields, which the getters read and turn
 * into layout, view and gravity ids. The selection, selection-name, new-widget and donation
 * setters write to storage at once; the sort order is persisted only by saveHidden, and loadFrom
 * copies another instance's values into this widget's file and reloads them. Static helpers clear
 * or delete preference files and check strings against fixed MD5 digests.
 */
package com.privenex.conigri.pref;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.quavizo.QuaviZo;
import com.google.gson.annotations.Expose;
import com.privenex.conigri.ContactAccessor;
import com.privenex.conigri.R;
import com.privenex.conigri.log.DLog;
import com.privenex.conigri.models.ContactGroup;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.ListUtils;
import com.privenex.conigri.util.Util;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ZTPreferences {


    /**
     * Public name and extensions for backup files; nothing in this class reads them.
     */
    public final static String BACKUP_DIR_NAME = "Conigri";
    public final static String BACKUP_FILE_EXT = ".conigri";
    public final static String BACKUP_FILE_EXT_RAW = ".json";

    /**
     * Single cached instance shared by all callers. It serves one widget at a time and is replaced
     * when another widget id is requested, so a reference held across such a call may no longer be
     * the cached one.
     */
    private static ZTPreferences preferences = null;
    @Expose
    private boolean isNewWidget = true;
    /**
     * True until convertFavorites has run for this widget; stored under "isOldFav" and checked by
     * getSelectionGroups.
     */
    @Expose
    private boolean isOldFav = true;

    @Expose
    private String widgetName = null;

    /**
     * Older single selection value; loadPrefs still loads it, loadFrom still copies it, and
     * getSelectionLong parses it as a number.
     */
    @Expose
    @Deprecated
    private String selectionString = null;
    /**
     * Display name of the current selection; setSelectionStringName and saveHidden persist it, and
     * getSelectionStringName localizes the starred name.
     */
    @Expose
    private String selectionStringName = null;
    /**
     * Parsed form of selectionGroupsString. The list object is never replaced, only cleared and
     * refilled, so a caller holding the list from getSelectionGroups sees later changes.
     */
    @Expose
    private List<Long> selectionGroups = new ArrayList<Long>();
    /**
     * Comma-separated text form of selectionGroups, stored under the "selectionGroups" key;
     * saveSelectionGroups rebuilds it from the list and clearSelectionGroups sets it to null.
     */
    @Expose
    private String selectionGroupsString = null;


    @Expose
    private String contactAction = "viewquickcontact";
    @Expose
    private String contactSubAction = "opencontact";

    /**
     * Holds either a sort mode keyword read by getSortingString, such as "givenname" or
     * "recently", or this full ORDER BY default; any text that is not a known mode falls back to
     * the localized display-name order.
     */
    @Expose
    private String sortingString = "display_name COLLATE LOCALIZED ASC";

    @Expose
    private boolean showTopbar = true;
    @Expose
    private String showWidgettitle = null;

    @Expose
    private boolean showUsername = true;
    @Expose
    private String showUsernameMode = "fullname";

    @Expose
    private String nameAlignment = "center";

    @Expose
    private String namePosition = "below";

    /**
     * Colors are ARGB ints. nameBackground and usericonBackground have a zero alpha byte, so
     * unless storage overrides them they are fully transparent.
     */
    @Expose
    private int nameForeground = Color.BLACK;
    @Expose
    private int nameBackground = 0xFFFFFF;


    @Expose
    private boolean showUsericon = true;
    @Expose
    private String usericonStyle = "light";
    @Expose
    private int usericonBackground = 0xB30000;
    @Expose
    private String usericonPosition = "bottomright";
    /**
     * loadPrefs resets this to true every time, so no stored value for this key takes effect on
     * the instance.
     */
    @Expose
    private boolean showHiRes = true;
    @Expose
    private int cornerRadius = 10;
    @Expose
    private int borderColor = Color.BLACK;
    @Expose
    private int borderSize = 0;
    @Expose
    private int itemMargin = 25;


    @Expose
    private boolean showBtnAllContacts = true;
    @Expose
    private boolean showBtnCalllog = true;
    @Expose
    private boolean showBtnSetup = true;
    @Expose
    private boolean showBtnRefresh = true;

    /**
     * getNameLength, getSize and the layout getters map "s", "l" and "xl" to their own values and
     * every other value, including "m", to medium.
     */
    @Expose
    private String dimContactItemSize = "l";
    //contains the selected item size (s/m/l/xl)

    @Expose
    private boolean showBackground = true;
    @Expose
    private int backgroundColor = Color.WHITE;
    @Expose
    private int topBarBackgroundColor = 0xFF2196F3;
    @Expose
    private boolean showDarkButtons = false; //true: makes buttons dark


    @Expose
    private boolean writeLogFile = false;

    /**
     * Running donation total; addDonation adds to it and writes the sum back under
     * "donationValue".
     */
    @Expose
    private float donation = 0;


    /**
     * Comma-separated contact ids in display order, stored under "sortOrderString". loadPrefs
     * parses it into customOrder, and setSorting rebuilds it from that map.
     */
    @Expose
    private String customOrderString = null;
    //Custom order positions of the widget entries

    private LongSparseArray<Integer> customOrder = new LongSparseArray<Integer>();

    /**
     * Stays null when the constructor gets an invalid widget id; in that case no file is bound and
     * loadPrefs does not run.
     */
    private SharedPreferences mSharedPreferences = null;

    @Expose
    private int widgetID = 0;
    /**
     * Set only through setContactGroups; it is never loaded from or written to storage.
     */
    private Collection<ContactGroup> contactGroups = null;


    private Context context;
    private QuaviZo logger;

    //CONSTANTS for image sizes
    private int IMAGE_SIZE_SMALL;
    /**
     * Pixel sizes of the square item frame for each size code, rounded from dimension resources.
     * They stay 0 when the constructor gets an invalid widget id.
     */
    private int IMAGE_SIZE_MEDIUM;
    private int IMAGE_SIZE_LARGE;
    private int IMAGE_SIZE_EXTRALARGE;

    //CONSTANTS for name length
    private int NAME_LENGTH_SMALL;
    /**
     * Maximum name lengths for each size code, parsed from string resources; a non-numeric
     * resource makes the constructor throw NumberFormatException.
     */
    private int NAME_LENGTH_MEDIUM;
    private int NAME_LENGTH_LARGE;
    private int NAME_LENGTH_EXTRALARGE;


    /**
     * An id equal to INVALID_APPWIDGET_ID gives an unbound instance: the fields keep their
     * initializers and the size constants stay 0.
     */
    public ZTPreferences(Context appContext, int appWidgetID) {
        this.context = appContext;
        logger = Util.getLogger(this.context, "ZTPreferences");
        if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetID = appWidgetID;
            // Each widget has its own private file; id 12, for example, uses
            // "com.privenex.conigri.Main12". deletePrefs, isActiveWidget and removeAllPrefs rely
            // on the same naming with ".xml" appended.
            mSharedPreferences = context.getSharedPreferences("com.privenex.conigri.Main" + widgetID, Context.MODE_PRIVATE);
            //Sets the default values as defined in preference_contacts.xml if not contained on the first use
            PreferenceManager.setDefaultValues(this.context, "com.privenex.conigri.Main" + widgetID, Context.MODE_PRIVATE, R.xml.preference_contacts, false);

            Resources res = context.getResources();
            // Math.round turns fractional dimension pixels into whole pixels, so 72.6 becomes 73.
            IMAGE_SIZE_SMALL = Math.round(res.getDimension(R.dimen.entryFrameSize_s1));
            IMAGE_SIZE_MEDIUM = Math.round(res.getDimension(R.dimen.entryFrameSize_m1));
            IMAGE_SIZE_LARGE = Math.round(res.getDimension(R.dimen.entryFrameSize_l1));
            IMAGE_SIZE_EXTRALARGE = Math.round(res.getDimension(R.dimen.entryFrameSize_xl1));

            NAME_LENGTH_SMALL = Integer.valueOf(res.getString(R.string.nameSize_s));
            NAME_LENGTH_MEDIUM = Integer.valueOf(res.getString(R.string.nameSize_m));
            NAME_LENGTH_LARGE = Integer.valueOf(res.getString(R.string.nameSize_l));
            NAME_LENGTH_EXTRALARGE = Integer.valueOf(res.getString(R.string.nameSize_xl));

            // Runs last, once the file is bound and the defaults are applied, so the fields pick
            // up stored values.
            loadPrefs();
        }
    }

    /**
     * Returns the cached instance without creating one, so it gives null before the first
     * getPreferences(Context, int) call and after deletePrefs.
     */
    public synchronized static ZTPreferences getPreferences() {
        return preferences;
    }

    public synchronized static ZTPreferences getPreferences(Context appContext, int appWidgetID) {
        // A new instance is built when there is no cache or the cached one belongs to another
        // widget. Asking for the same id again reuses the instance and does not reload storage.
        if (ZTPreferences.preferences == null || ZTPreferences.preferences.getWidgetID() != appWidgetID) {
            ZTPreferences.preferences = new ZTPreferences(appContext, appWidgetID);
        }
        return ZTPreferences.preferences;
    }

    /**
     * Copies the other instance's settings into this widget's file and reloads them into the
     * fields. This object keeps its own id and file throughout.
     */
    public void loadFrom(ZTPreferences prefs) {
        logger.debug(widgetID + ";loadFrom()");

        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // Writes this instance's own new-widget flag, not the one from prefs, so the copy does not
        // change whether this widget counts as new.
        editor.putBoolean("newWidget", isNewWidget);

        editor.putString("widgetName", prefs.widgetName);

        // The list is updated in memory here as well; loadPrefs later clears it and rebuilds it
        // from the same stored string.
        selectionGroupsString = prefs.selectionGroupsString;
        selectionGroups.clear();
        selectionGroups.addAll(ListUtils.toListLong(selectionGroupsString));
        editor.putString("selectionGroups", prefs.selectionGroupsString);
        editor.putString("selectionString", prefs.selectionString);
        editor.putString("selectionStringName", prefs.selectionStringName);

        editor.putString("contactAction", prefs.contactAction);
        editor.putString("contactSubAction", prefs.contactSubAction);

        editor.putString("showWidgettitle", prefs.showWidgettitle);

        editor.putBoolean("showUsername", prefs.showUsername);
        editor.putString("showUsernameMode", prefs.showUsernameMode);

        editor.putString("nameAlignment", prefs.nameAlignment);

        editor.putBoolean("showUsericon", prefs.showUsericon);
        editor.putString("usericonStyle", prefs.usericonStyle);
        editor.putInt("usericonBackgroundColor", prefs.usericonBackground);

        editor.putString("namePosition", prefs.namePosition);
        editor.putInt("nameForeground", prefs.nameForeground);
        editor.putInt("nameBackground", prefs.nameBackground);

        editor.putString("usericonPosition", prefs.usericonPosition);

        editor.putString("dimContactItemSize", prefs.dimContactItemSize);

        editor.putBoolean("showHiRes", prefs.showHiRes);
        editor.putInt("cornerRadius", prefs.cornerRadius);
        editor.putInt("borderSize", prefs.borderSize);
        editor.putInt("borderColor", prefs.borderColor);
        editor.putInt("itemMargin", prefs.itemMargin);

        editor.putString("sortingString", prefs.sortingString);
        // customOrderString goes under "sortOrderString", the key that loadPrefs and saveHidden
        // also use.
        editor.putString("sortOrderString", prefs.customOrderString);

        editor.putBoolean("showBtnSetup", prefs.showBtnSetup);
        editor.putBoolean("showBtnRefresh", prefs.showBtnRefresh);
        editor.putBoolean("showBtnCalllog", prefs.showBtnCalllog);
        editor.putBoolean("showBtnAllContacts", prefs.showBtnAllContacts);

        editor.putBoolean("writeLogFile", prefs.writeLogFile);

        // The top-bar flag is stored under "showTitlebar". These key names must match loadPrefs
        // and preference_contacts.xml, not the field names.
        editor.putBoolean("showTitlebar", prefs.showTopbar);

        editor.putBoolean("showBackground", prefs.showBackground);
        editor.putInt("backgroundColorNew", prefs.backgroundColor);
        editor.putInt("topBarBackgroundColor", prefs.topBarBackgroundColor);
        editor.putBoolean("showDarkButtons", prefs.showDarkButtons);

        editor.putFloat("donationValue", prefs.donation);

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // loadPrefs call right after it reads the new values.
        editor.apply();
        loadPrefs();
    }

    public Context getContext() {
        return this.context;
    }

    //Sets or corrects hidden values that are not presented in widgets settings panel
    private void setHiddenDefaults() {
        //Sets the new widget hidden value if not set else retrieves the value from the sharedpreferences
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // Only a missing key is filled in; an existing value stays as stored and is copied into
        // isNewWidget.
        if (!mSharedPreferences.contains("newWidget")) {
            logger.info(widgetID + ";setHiddenDefaults();setting: newWidget");
            editor.putBoolean("newWidget", true);
        } else {
            isNewWidget = mSharedPreferences.getBoolean("newWidget", true);
            logger.info(widgetID + ";setHiddenDefaults();isNewWidget: " + isNewWidget);
        }

        if (!mSharedPreferences.contains("selectionStringName")) {
            // Empty strings are written for missing text keys, so a later read returns "" instead
            // of the field's default.
            editor.putString("selectionStringName", "");
        }

        //Sets the donation hidden value if not set
        if (!mSharedPreferences.contains("donationValue")) {
            editor.putFloat("donationValue", 0);
        }

        if (!mSharedPreferences.contains("selectionString")) {
            editor.putString("selectionString", "");
        }

        if (!mSharedPreferences.contains("selectionGroups")) {
            editor.putString("selectionGroups", "");
        }

        if (!mSharedPreferences.contains("sortOrderString")) {
            editor.putString("sortOrderString", "");
        }

        editor.apply();
    }

    /**
     * Saves the hidden values (new widget flag, selection name and custom order)
     */
    public void saveHidden() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Saving marks the widget as no longer new, which lets getSelectionGroups run the
        // favorites conversion on a later call.
        isNewWidget = false;
        editor.putBoolean("newWidget", false);
        // Only the selection name, the new flag and the custom order are written here; this method
        // writes no other field.
        editor.putString("selectionStringName", selectionStringName);
        editor.putString("sortOrderString", customOrderString);
        editor.apply();
    }

    /**
     * Rereads one changed key. Only "showUsername" is handled; any other key is ignored.
     */
    public void refresh(String key) {
        if ("showUsername".equals(key)) {
            showUsername = mSharedPreferences.getBoolean(key, showUsername);
        }
    }

    public void refresh() {
        // saveHidden must run first, so the in-memory selection name and custom order are stored
        // before loadPrefs overwrites the fields from storage; in the other order those values
        // would be lost.
        saveHidden();

        loadPrefs();
    }


    /**
     * Retrieves and stores the SharedPreferences values
     */
    private void loadPrefs() {

        // Every read passes the current field as its default, so a missing key keeps the field
        // initializer on first load and the previous value on reloads.
        isNewWidget = mSharedPreferences.getBoolean("newWidget", isNewWidget);

        isOldFav = mSharedPreferences.getBoolean("isOldFav", isOldFav);

        widgetName = mSharedPreferences.getString("widgetName", widgetName);
        selectionString = mSharedPreferences.getString("selectionString", selectionString);
        // The list is cleared before the string is read so the stored value fully replaces the
        // selection; ListUtils.toListLong turns the comma list into ids.
        selectionGroups.clear();
        selectionGroupsString = mSharedPreferences.getString("selectionGroups", selectionGroupsString);

        selectionGroups.addAll(ListUtils.toListLong(selectionGroupsString));

        selectionStringName = mSharedPreferences.getString("selectionStringName", selectionStringName);

        contactAction = mSharedPreferences.getString("contactAction", contactAction);
        contactSubAction = mSharedPreferences.getString("contactSubAction", contactSubAction);

        showWidgettitle = mSharedPreferences.getString("showWidgettitle", showWidgettitle);

        showUsername = mSharedPreferences.getBoolean("showUsername", showUsername);
        showUsernameMode = mSharedPreferences.getString("showUsernameMode", showUsernameMode);

        nameAlignment = mSharedPreferences.getString("nameAlignment", nameAlignment);

        showUsericon = mSharedPreferences.getBoolean("showUsericon", showUsericon);
        usericonStyle = mSharedPreferences.getString("usericonStyle", usericonStyle);
        usericonBackground = mSharedPreferences.getInt("usericonBackgroundColor", usericonBackground);


        namePosition = mSharedPreferences.getString("namePosition", namePosition);
        nameForeground = mSharedPreferences.getInt("nameForeground", nameForeground);
        nameBackground = mSharedPreferences.getInt("nameBackground", nameBackground);

        usericonPosition = mSharedPreferences.getString("usericonPosition", usericonPosition);

        dimContactItemSize = mSharedPreferences.getString("dimContactItemSize", dimContactItemSize);

        cornerRadius = mSharedPreferences.getInt("cornerRadius", cornerRadius);

        borderSize = mSharedPreferences.getInt("borderSize", borderSize);

        borderColor = mSharedPreferences.getInt("borderColor", borderColor);

        itemMargin = mSharedPreferences.getInt("itemMargin", itemMargin);

        sortingString = mSharedPreferences.getString("sortingString", sortingString);
        customOrderString = mSharedPreferences.getString("sortOrderString", customOrderString);


        showBtnSetup = mSharedPreferences.getBoolean("showBtnSetup", showBtnSetup);
        showBtnRefresh = mSharedPreferences.getBoolean("showBtnRefresh", showBtnRefresh);
        showBtnCalllog = mSharedPreferences.getBoolean("showBtnCalllog", showBtnCalllog);
        showBtnAllContacts = mSharedPreferences.getBoolean("showBtnAllContacts", showBtnAllContacts);

        writeLogFile = mSharedPreferences.getBoolean("writeLogFile", writeLogFile);

        showTopbar = mSharedPreferences.getBoolean("showTitlebar", showTopbar);

        showBackground = mSharedPreferences.getBoolean("showBackground", showBackground);
        // The background color lives under "backgroundColorNew", which differs from the field
        // name.
        backgroundColor = mSharedPreferences.getInt("backgroundColorNew", backgroundColor);
        topBarBackgroundColor = mSharedPreferences.getInt("topBarBackgroundColor", topBarBackgroundColor);
        showDarkButtons = mSharedPreferences.getBoolean("showDarkButtons", showDarkButtons);


        donation = mSharedPreferences.getFloat("donationValue", donation);


        //High resolution images are always used
        showHiRes = true;

        // Rebuilt from customOrderString after that string is read, so customOrder matches the
        // stored order once loading ends; a non-numeric id in the string throws
        // NumberFormatException here.
        customOrder = getSortingFromString();

    }


    private void convertFavorites() {

        // Walks the selected groups. At the first group the accessor reports as starred, it
        // replaces the whole selection with the single starred-group id constant, which drops any
        // other groups.
        boolean found = false;
        ContactAccessor ca = ContactAccessor.getInstance(context, widgetID);
        ContactGroup group = null;
        for (long groupId : selectionGroups) {
            group = ca.getContactGroup(groupId);
            //Convert old starred selection groups to the Android favorites selection
            if (group != null && group.isStarred()) {
                setSelectionGroups(String.valueOf(Constants.CONTACT_STARRED_GROUP_ID));
                found = true;
                break;
            }
        }
        logger.info(widgetID + ";convertFavorites();old favorites converted: " + found);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The flag is cleared and stored whether or not a starred group was found, so later
        // getSelectionGroups calls skip the conversion.
        isOldFav = false;
        editor.putBoolean("isOldFav", false);
        editor.apply();
    }

    public boolean deletePrefs() {
        // The cache is dropped first, so getPreferences() returns null and the next request builds
        // a fresh instance.
        preferences = null;
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        // Unlike the apply calls elsewhere in the class, commit writes synchronously and reports
        // whether it succeeded.
        boolean cleared = edit.clear().commit();
        logger.info(widgetID + ";deletePrefs(); status 1: " + cleared);

        //we need to wait so the changes have been written
        try {
            // The pause gives pending writes time to finish before the file is removed; an
            // interrupt ends the wait early and is ignored.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        File dir = new File(this.context.getFilesDir().getParent() + "/shared_prefs/");
        // Builds this widget's file path inside the app data directory, for example
        // ".../shared_prefs/com.privenex.conigri.Main12.xml".
        File sharedFile = new File(dir, "com.privenex.conigri.Main" + widgetID + ".xml");
        boolean deleted = sharedFile.delete();
        logger.info(widgetID + ";deletePrefs(); status 2: " + deleted);

        // Returns true only if both the clear and the file deletion succeeded.
        return cleared && deleted;
    }

    /**
     * Clears all prefs files, then deletes only the widget prefs files
     */
    public void removeAllPrefs() {
        //clear prefs file then delete prefs file reference

        File dir = new File(this.context.getFilesDir().getParent() + "/shared_prefs/");
        // Every preference file of the app is cleared, including files that do not belong to
        // widgets, but the second loop deletes only the widget files.
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            // Stripping ".xml" gives the name getSharedPreferences expects, e.g.
            // "com.privenex.conigri.Main12.xml" becomes "com.privenex.conigri.Main12".
            SharedPreferences mSharedPreferences = context.getSharedPreferences(children[i].replace(".xml", ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.clear().commit();
        }

        //we need to wait so the changes have been written
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        // Delete the widget files
        for (int i = 0; i < children.length; i++) {
            // Only names with the widget prefix are deleted; the other cleared files stay on disk,
            // empty.
            if (children[i].startsWith("com.privenex.conigri.Main")) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * A widget counts as active exactly when its preference file exists, so after deletePrefs or
     * clearSharedPreferences its id reads as inactive.
     */
    public static boolean isActiveWidget(Context ctx, int appWidgetId) {
        File dir = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
        File pref = new File(dir, "com.privenex.conigri.Main" + appWidgetId + ".xml");
        if (pref.exists()) {
            return true;
        }
        return false;
    }


    /**
     * Clears and deletes all prefs files so that default values will be chosen.
     */
    public static void clearSharedPreferences(Context ctx) {
        //clear prefs file then delete prefs file reference

        File dir = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
        // Same two passes as removeAllPrefs, except that the second pass deletes every listed file
        // whatever its prefix.
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            SharedPreferences mSharedPreferences = ctx.getSharedPreferences(children[i].replace(".xml", ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.clear().commit();
        }

        //we need to wait so the changes have been written
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        // Delete the files
        for (int i = 0; i < children.length; i++) {
            new File(dir, children[i]).delete();
        }
    }

    /**
     * Writes a readable dump of the main fields to the debug log, headed by msg. Colors appear as
     * signed decimal ints; opaque black, for example, shows as -16777216.
     */
    public void showPrefs(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n")
                .append("##################\n")
                .append("### SHOW PREFS ###\n")
                .append(msg + "\n")
                .append("##################\n")
                .append("widgetId: " + widgetID).append("\n")
                .append("widgetName: " + widgetName).append("\n")
                .append("selectionString: " + selectionString).append("\n")
                .append("selectionStringName: " + selectionStringName).append("\n")
                .append("selectionGroups: " + ListUtils.toStringClear(selectionGroups)).append("\n")
                .append("contactAction: " + contactAction).append("\n")
                .append("contactSubAction: " + contactSubAction).append("\n")
                .append("showWidgettitle: " + showWidgettitle).append("\n")
                .append("showUsername: " + showUsername).append("\n")
                .append("showUsernameMode: " + showUsernameMode).append("\n")
                .append("nameAlignment: " + nameAlignment).append("\n")
                .append("showUsericon: " + showUsericon).append("\n")
                .append("namePosition: " + namePosition).append("\n")
                .append("usericonPosition: " + usericonPosition).append("\n")
                .append("showHiRes: " + showHiRes).append("\n")
                .append("cornerRadius: " + cornerRadius).append("\n")
                .append("sortingString: " + sortingString).append("\n")
                .append("showBtnAllContacts: " + showBtnAllContacts).append("\n")
                .append("showBtnCalllog: " + showBtnCalllog).append("\n")
                .append("showBtnSetup: " + showBtnSetup).append("\n")
                .append("showBackground: " + showBackground).append("\n")
                .append("backgroundColor: " + backgroundColor).append("\n")
                .append("showTopbar: " + showTopbar).append("\n")
                .append("topBarBackgroundColor: " + topBarBackgroundColor).append("\n")
                .append("showDarkButtons: " + showDarkButtons)
                .append("\n")
                .append("\n")
        ;
        logger.debug(sb.toString());
    }

    public boolean isNewWidget() {
        return isNewWidget;
    }

    public String getWidgetName() {
        return widgetName;
    }

    @Deprecated
    public String getSelectionStringOld() {
        return selectionString;
    }

    /**
     * Built from the current group list, not from the deprecated selectionString field.
     */
    public String getSelectionString() {
        return ListUtils.toStringClear(selectionGroups);
    }

    public List<Long> getSelectionGroups() {
        // An existing widget that still carries the old-favorites flag has its selection converted
        // first, so the first call may rewrite the stored selection.
        if (!isNewWidget && isOldFav) {
            convertFavorites();
        }
        return selectionGroups;
    }

    public Long getSelectionLong() {
        // Parses the deprecated single selection; an empty or null value throws
        // NumberFormatException.
        return Long.valueOf(selectionString);
    }

    public String getSelectionStringName() {
        String groupName;
        // The starred selection is stored under a fixed English name, which is swapped for the
        // localized string resource; any other name is returned unchanged.
        if ("Starred in Android".equals(selectionStringName)) {
            groupName = this.context.getString(R.string.starredContacts);
        } else {
            groupName = selectionStringName;
        }
        return groupName;
    }

    public String getContactAction() {
        return contactAction;
    }

    public String getContactSubAction() {
        return contactSubAction;
    }

    public String showWidgettitle() {
        return showWidgettitle;
    }

    public boolean isShowUsername() {
        return showUsername;
    }

    public String getShowUsernameMode() {
        return showUsernameMode;
    }

    public int getNameAlignment() {
        // "center" gives Gravity.CENTER (0x11). "right" gives CENTER_HORIZONTAL|RIGHT, which
        // equals RIGHT (0x05) because RIGHT already holds the horizontal-center bit. Anything else
        // gives CENTER_HORIZONTAL|LEFT, which equals LEFT (0x03).
        return ("center".equals(nameAlignment)) ? Gravity.CENTER : ("right".equals(nameAlignment)) ? Gravity.CENTER_HORIZONTAL | Gravity.RIGHT : Gravity.CENTER_HORIZONTAL | Gravity.LEFT;
    }

    public boolean isShowUsericon() {
        return showUsericon;
    }

    public int getUsericonID() {
        // "grey" and "dark" pick their own drawables; every other style, including the default
        // "light", picks the light icon.
        return (usericonStyle.equals("grey")) ? R.drawable.ic_shortcut_grey : (usericonStyle.equals("dark")) ? R.drawable.ic_shortcut_dark : R.drawable.ic_shortcut_light;
    }

    public int getUsericonBackground() {
        return usericonBackground;
    }

    public String getNamePosition() {
        return namePosition;
    }

    public boolean isNameInside() {
        return "inside".equals(namePosition);
    }

    /**
     * There are six name views, three under the image and three inside it; the name goes into the
     * one that matches both its alignment and its placement.
     */
    public int getNameViewID(boolean forceInside) {

        // below is true unless the name is set inside or the caller forces it inside; namePosition
        // "below" with forceInside false, for example, gives true.
        boolean below = isNameInside() || forceInside ? false : true;

        // getNameAlignment returns the combined values above; "right", for example, yields 0x05,
        // which matches case RIGHT and picks Text6 below the image or Text3 inside it.
        switch (getNameAlignment()) {

            case Gravity.LEFT:
                return below ? R.id.contactEntryText4 : R.id.contactEntryText1;
            case Gravity.CENTER_HORIZONTAL:
            case Gravity.CENTER:
                return below ? R.id.contactEntryText5 : R.id.contactEntryText2;
            case Gravity.RIGHT:
                return below ? R.id.contactEntryText6 : R.id.contactEntryText3;
        }
        return below ? R.id.contactEntryText4 : R.id.contactEntryText1;
    }

    public int getNameForeground() {
        return nameForeground;
    }

    public int getNameBackground() {
        return nameBackground;
    }

    public String getUsericonPosition() {
        return usericonPosition;
    }


    public int getUsericonPositionID() {
        // Unknown or default positions map to the bottom-right shortcut view.
        return ("topleft".equals(usericonPosition)) ? R.id.shortcutTL : ("topright".equals(usericonPosition)) ? R.id.shortcutTR : ("bottomleft".equals(usericonPosition)) ? R.id.shortcutBL : R.id.shortcutBR;
    }

    public boolean isShowHiRes() {
        return showHiRes;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public String getSortingString(boolean forDB) {
        return getSortingString(forDB, null);
    }

    /**
     * A null or empty sortMode means the stored sortingString is used. Given-name and family-name
     * orders apply only when forDB is false; with forDB true they fall through, so ("givenname",
     * true) gives "display_name COLLATE LOCALIZED ASC". Frequency and recency sort descending
     * either way.
     */
    public String getSortingString(boolean forDB, String sortMode) {


        if (TextUtils.isEmpty(sortMode)) {
            sortMode = sortingString;
        }

        String sortString;
        if ("givenname".equals(sortMode) && !forDB) {
            sortString = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " DESC";
        } else if ("familyname".equals(sortMode) && !forDB) {
            sortString = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " DESC";
        } else if ("frequently".equals(sortMode)) {
            sortString = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";
        } else if ("recently".equals(sortMode)) {
            sortString = ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC";
        } else {
            sortString = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        }

        return sortString;
    }

    public String getSorting() {
        return sortingString;
    }

    public LongSparseArray<Integer> getCustomSorting() {
        return customOrder;
    }

    /**
     * Parses customOrderString into a map from id to position; "42,7,13" gives {42:0, 7:1, 13:2}.
     * A null or empty string gives an empty map, and a repeated id keeps its last position, so
     * "5,9,5" gives {5:2, 9:1}.
     */
    public LongSparseArray<Integer> getSortingFromString() {
        LongSparseArray<Integer> orderedItems = new LongSparseArray<Integer>();
        int index = 0;
        if (!TextUtils.isEmpty(customOrderString)) {
            String[] items = customOrderString.split(",");
            if (items.length > 0) {
                for (String id : items) {
                    orderedItems.put(Long.valueOf(id), index++);
                }
            }
        }
        return orderedItems;
    }

    /**
     * Reverses getSortingFromString. It collects the ids of customOrder, sorts them with a
     * comparator built from the same map, and joins them with ListUtils.toStringClear; an empty
     * map gives "".
     */
    public String getSortingAsString() {
        String ids = "";
        List<Long> list = new ArrayList<Long>(customOrder.size());
        if (customOrder.size() > 0) {
            for (int i = 0, n = customOrder.size(); i < n; i++) {
                list.add(customOrder.keyAt(i));
            }
            Collections.sort(list, new ListUtils.CustomOrderSparseComparator(customOrder));
            ids = ListUtils.toStringClear(list);
        }
        return ids;
    }

    /**
     * Replaces the order in memory and rebuilds its string but writes nothing; saveHidden or
     * refresh() persists it.
     */
    public void setSorting(LongSparseArray<Integer> sorting) {
        this.customOrder = sorting;
        this.customOrderString = getSortingAsString();
    }

    public int getWidgetID() {
        return widgetID;
    }

    public boolean isShowBtnAllContacts() {
        return showBtnAllContacts;
    }

    public boolean isShowBtnCalllog() {
        return showBtnCalllog;
    }

    public boolean isShowBtnSetup() {
        return showBtnSetup;
    }

    public boolean isShowBtnRefresh() {
        return showBtnRefresh;
    }

    public boolean isWriteLogFile() {
        return writeLogFile;
    }

    public String getDimContactItemSize() {
        return dimContactItemSize;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isTopbar() {
        return showTopbar;
    }

    public int getTopBarBackgroundColor() {
        return topBarBackgroundColor;
    }

    public boolean isDarkButtons() {
        return showDarkButtons;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getItemMargin() {
        return itemMargin;
    }

    /**
     * "xl", for example, gives NAME_LENGTH_EXTRALARGE; "m" or any unknown code gives the medium
     * length.
     */
    public int getNameLength() {
        String size = dimContactItemSize;
        return ("s".equals(size)) ? NAME_LENGTH_SMALL : ("l".equals(size)) ? NAME_LENGTH_LARGE : ("xl".equals(size)) ? NAME_LENGTH_EXTRALARGE : NAME_LENGTH_MEDIUM;
    }

    /**
     * Overwrites the metrics obtained from resources with those of the default display before
     * returning them.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        return dm;
    }

    /**
     * Same size mapping as getNameLength: "s", "l" and "xl" pick their layouts, and every other
     * code picks the medium one.
     */
    public int getInitialLayoutId() {
        return ("s".equals(dimContactItemSize)) ?
                R.layout.contact_manager_small : ("l".equals(dimContactItemSize)) ?
                R.layout.contact_manager_large : ("xl".equals(dimContactItemSize)) ?
                R.layout.contact_manager_extralarge : R.layout.contact_manager_medium;
    }

    public int getEntryLayoutId() {
        return "s".equals(dimContactItemSize) ?
                R.layout.contact_entry_small : "l".equals(dimContactItemSize) ?
                R.layout.contact_entry_large : ("xl".equals(dimContactItemSize)) ?
                R.layout.contact_entry_extralarge : R.layout.contact_entry_medium;
    }

    public int getContactList() {
        return R.id.contactList;
    }

    /**
     * A square frame from 0,0 to width,width; size "l" with IMAGE_SIZE_LARGE at 96, for example,
     * gives Rect(0,0,96,96).
     */
    public Rect getSize() {
        String size = dimContactItemSize;
        int width = ("s".equals(size)) ? IMAGE_SIZE_SMALL : ("l".equals(size)) ? IMAGE_SIZE_LARGE : ("xl".equals(size)) ? IMAGE_SIZE_EXTRALARGE : IMAGE_SIZE_MEDIUM;
        return new Rect(0, 0, width, width);
    }

    public Collection<ContactGroup> getContactGroups() {
        return contactGroups;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public void setContactGroups(Collection<ContactGroup> contactGroups) {
        this.contactGroups = contactGroups;
    }

    /**
     * Stores the name at once with apply, whereas setWidgetName only changes the field.
     */
    public void setSelectionStringName(String groupName) {
        this.selectionStringName = groupName;
        mSharedPreferences.edit().putString("selectionStringName", selectionStringName).apply();
    }

    public void setSelectionGroups(List<Long> groupIds) {
        selectionGroups.clear();
        selectionGroups.addAll(groupIds);
        saveSelectionGroups();
    }

    public void setSelectionGroups(String groupIds) {
        selectionGroups.clear();
        selectionGroups.addAll(ListUtils.toListLong(groupIds));
        saveSelectionGroups();
    }

    /**
     * Skips ids already selected so this path adds no duplicates; only an actual addition is
     * saved.
     */
    public void addSelectionGroup(long groupId) {
        if (!selectionGroups.contains(groupId)) {
            selectionGroups.add(groupId);
            saveSelectionGroups();
        }
    }

    /**
     * The stored value becomes an empty string while the field becomes null; loadPrefs later reads
     * the empty string back.
     */
    public void clearSelectionGroups() {
        selectionGroups.clear();
        selectionGroupsString = null;
        mSharedPreferences.edit().putString("selectionGroups", "").apply();
    }

    /**
     * Keeps the list, its string form and storage in step; the set and add methods all end here.
     */
    private void saveSelectionGroups() {
        String selGroups = ListUtils.toStringClear(selectionGroups);
        selectionGroupsString = selGroups;
        mSharedPreferences.edit().putString("selectionGroups", selGroups).apply();
    }

    /**
     * Changes only the id field; the bound file stays the one for the original id.
     */
    public void setWidgetID(int wID) {
        this.widgetID = wID;
    }

    /**
     * Stored at once so the flag survives a reload.
     */
    public void setNewWidget(boolean isNew) {
        isNewWidget = isNew;
        mSharedPreferences.edit().putBoolean("newWidget", isNewWidget).apply();
    }

    /**
     * Adds to the running total and writes the new sum; adding 2.5 and then 1.0 stores 3.5.
     */
    public void addDonation(Float donationValue) {
        donation += donationValue;
        mSharedPreferences.edit().putFloat("donationValue", donation).apply();
    }

    /**
     * Widens the stored float; the value is no more precise than a float.
     */
    public double getDonation() {
        return donation;
    }


    //Checks the MD5 hash of the given string against the expected hash for the mode
    public static String ic(String str, int mode) throws IllegalAccessException {
        // Hashes str with con and compares the result with the fixed digest for mode 1, 2 or 3;
        // any other mode, or a mismatch, throws inside the try.
        try {

            switch (mode) {
                case 1:
                    if (!"97267b28d7e8abb316d02eeafdd38f2d".equals(con(str)))
                        throw new IllegalAccessException();
                    break;
                case 2:
                    if (!"a5b9c01d423f097904358a0c27e81589".equals(con(str)))
                        throw new IllegalAccessException();
                    break;
                case 3:
                    if (!"9e704ba6f54605ce6e698b4ec23261bd".equals(con(str)))
                        throw new IllegalAccessException();
                    break;
                default:
                    throw new IllegalAccessException();
            }

        } catch (Exception e) {
            // The catch also receives the exceptions thrown above. Without debug logging every
            // failure leaves as a fresh IllegalAccessException; with debug logging it is only
            // printed and str is returned as if it had matched.
            if (!DLog.isDebugEnabled()) {
                throw new IllegalAccessException();
            } else {
                e.printStackTrace();
            }
        }
        // On success str is returned unchanged, so callers can run the check inline on a value.
        return str;
    }


    //Returns the MD5 hash of the string as hex
    public static String con(String s) throws IllegalAccessException {
        String ret = "";
        try {
            // The input bytes come from getBytes with the default charset, so the digest depends
            // on that charset for non-ASCII text.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = s.getBytes();
            md.update(bytes, 0, bytes.length);

            // Signum 1 reads the 16-byte digest as a positive number, and toString(16) writes it
            // as lowercase hex without a sign.
            BigInteger bigInt = new BigInteger(1, md.digest());

            ret = bigInt.toString(16);

        } catch (NoSuchAlgorithmException nsae) {
            // Without debug logging a missing algorithm becomes IllegalAccessException; with debug
            // logging the method returns the empty string.
            if (!DLog.isDebugEnabled()) {
                throw new IllegalAccessException();
            } else {
                nsae.printStackTrace();
            }
        }
        return ret;
    }
}
