/*
 * Holds the app's shared keys, action strings, numeric codes and limits as static fields, so
 * preference access, intents, bundles, request callbacks and contact queries across the app all
 * use the same values. Nearly every field is a final constant, and a few are built from platform
 * contact column names. DIMENS_FILENAME alone is a plain static that any code can reassign at
 * runtime. The class has no methods.
 */
package com.privenex.conigri.util;

import android.appwidget.AppWidgetManager;
import android.provider.ContactsContract.Contacts;

/**
 * constant values for different tasks
 */
public class Constants {

    public static final String APP_KEY = "com.privenex.conigri";
    public static final String APP_NAME = "Conigri (Contact Widget)";
    public static final String ACCOUNT_TYPE = "com.privenex.conigri";

    public static final String TAG = "Conigri";

    public static final String ACTION_SUBACTION = "subaction";

    /**
     * Cache limits in bytes: 8 * 1024 * 1024 = 8388608 and 1 * 1024 * 1024 = 1048576. These fit
     * easily in an int, but a limit above about 2 GB would overflow that type.
     */
    public static final int CACHE_SIZE = 8 * 1024 * 1024;       // 8MB
    public static final int CACHE_SIZE2 = 1 * 1024 * 1024;      // 1MB

    /**
     * Base URI of contact data rows. The trailing slash lets a caller append a row id directly, so
     * appending 42 gives this text followed by 42 with no extra separator.
     */
    public static final String CONTENT_URI = "content://com.android.contacts/data/";

    /**
     * Wherever these keys are used to store settings, the string value is what gets saved, not the
     * constant name. Renaming a constant is therefore harmless, while changing its string leaves
     * values saved under the old text unreachable.
     */
    public static final String PREF_FILENAME = "com.privenex.conigri.Main";
    public static final String PREF_KEY_NEWWIDGET = "newWidget";
    public static final String PREF_KEY_CONTACTACTION = "contactAction";
    public static final String PREF_KEY_CONTACTSUBACTION = "contactSubAction";
    public static final String PREF_KEY_SORTINGSTRING = "sortingString";
    /**
     * Default sort clause. It expands to the display name column followed by COLLATE LOCALIZED
     * ASC, an SQL ORDER BY fragment that sorts names ascending by the device locale's collation
     * rather than by raw character codes.
     */
    public static final String PREF_KEY_SORTINGSTRING_DEFAULT = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    public static final String PREF_KEY_SORTINGSTRING_CUSTOM = "custom";
    public static final String PREF_KEY_CUSTOMSORTING = "customSorting";
    public static final String PREF_KEY_WIDGETNAME = "widgetName";
    public static final String PREF_KEY_TITLEBAR = "titlebar";
    public static final String PREF_KEY_TOPBARBACKGROUNDCOLOR = "topBarBackgroundColor";
    public static final String PREF_KEY_BACKGROUNDCOLORNEW = "backgroundColorNew";
    public static final String PREF_KEY_BACKGROUNDCOLOR = "backgroundColor";
    public static final String PREF_KEY_BORDERCOLOR = "borderColor";
    public static final String PREF_KEY_NAMEFOREGROUNDCOLOR = "nameForeground";
    public static final String PREF_KEY_NAMEBACKGROUNDCOLOR = "nameBackground";
    public static final String PREF_KEY_BORDERSIZE = "borderSize";
    public static final String PREF_KEY_CORNERRADIUS = "cornerRadius";
    public static final String PREF_KEY_NAMEALIGNMENT = "nameAlignment";
    public static final String PREF_KEY_NAMEPOSITION = "namePosition";
    /**
     * The two named values of the name position setting, inside and below.
     */
    public static final String PREF_KEY_NAMEPOSITION_INSIDE = "inside";
    public static final String PREF_KEY_NAMEPOSITION_BELOW = "below";
    public static final String PREF_KEY_USERICONSTYLE = "usericonStyle";
    public static final String PREF_KEY_USERICONSTYLE_LIGHT = "light";
    public static final String PREF_KEY_USERICONSTYLE_DARK = "dark";
    public static final String PREF_KEY_USERICONSTYLE_GREY = "grey";
    /**
     * An alias of PREF_KEY_USERICONSTYLE_LIGHT, so it equals light and follows that constant if
     * its text changes.
     */
    public static final String PREF_KEY_USERICONSTYLE_DEFAULT = PREF_KEY_USERICONSTYLE_LIGHT;
    public static final String PREF_KEY_USERICONPOSITION = "usericonPosition";
    /**
     * The default icon position bottomright has no separate value constant here, unlike the icon
     * styles above.
     */
    public static final String PREF_KEY_USERICONPOSITION_DEFAULT = "bottomright";
    public static final String PREF_KEY_USERICONBACKGROUNDCOLOR = "usericonBackgroundColor";
    public static final String PREF_KEY_SELECTIONSTRING = "selectionString";
    public static final String PREF_KEY_SELECTIONSTRING_NAME = "selectionStringName";
    public static final String PREF_KEY_SELECTIONGROUPS = "selectionGroups";
    public static final String PREF_KEY_IS_SELECTIONGROUPS = "isSelectionGroups";
    public static final String PREF_KEY_SHOWHIRES = "showHiRes";
    public static final String PREF_KEY_SHOWBACKGROUND = "showBackground";
    /**
     * The key text is showTitlebar, although the constant name says TOPBAR. Lookups go by the
     * text, and PREF_KEY_TITLEBAR (titlebar) is a separate key.
     */
    public static final String PREF_KEY_SHOWTOPBAR = "showTitlebar";
    public static final String PREF_KEY_SHOWDARKBUTTONS = "showDarkButtons";
    public static final String PREF_KEY_SHOWBTNCALLLOG = "showBtnCalllog";
    public static final String PREF_KEY_SHOWBTNSETUP = "showBtnSetup";
    public static final String PREF_KEY_SHOWBTNALLCONTACTS = "showBtnAllContacts";
    public static final String PREF_KEY_SHOWBTNREFRESH = "showBtnRefresh";
    public static final String PREF_KEY_DIMCONTACTITEMSIZE = "dimContactItemSize";
    public static final String PREF_KEY_ISOLDFAV = "isOldFav";
    public static final String PREF_KEY_MARGIN = "itemMargin";

    public static final String PREF_KEY_SHOWGROUPNAME = "showGroupname";
    public static final String PREF_KEY_SHOWUSERNAME = "showUsername";
    public static final String PREF_KEY_SHOWUSERNAME_MODE = "showUsernameMode";
    public static final String PREF_KEY_SHOWUSERICON = "showUsericon";
    public static final String PREF_KEY_SHOWLOG = "showLogFile";
    public static final String PREF_KEY_LOGINFO = "logInfo";
    public static final String PREF_KEY_DONATION = "donationValue";
    public static final String PREF_KEY_PLAY_SERVICES_HINT = "hidePlayServicesHint";
    public static final String PREF_KEY_SUPPORTMAIL = "widgetSupport";
    public static final String PREF_KEY_CAT_BACKUP = "catBackup";
    public static final String PREF_KEY_WRITELOG = "writeLogFile";
    public static final String PREF_KEY_CLEARLOG = "clearLogFile";
    public static final String PREF_KEY_SHOW_WIDGETTITLE = "showWidgettitle";
    public static final String PREF_KEY_RATE_APP = "rateApp";
    /**
     * These three keys carry the full package prefix, unlike the short preference keys above,
     * which makes a clash with other keys in the same bundle or intent unlikely.
     */
    public static final String KEY_OPEN_HELP = "com.privenex.conigri.helpNumber";
    public static final String KEY_VERSION_CODE = "com.privenex.conigri.versionCode";
    public static final String KEY_VERSION_NAME = "com.privenex.conigri.versionName";

    /**
     * The only non-final field in the class; it starts as the text empty. Any code may overwrite
     * it at runtime and every later reader sees the new value, so it acts as shared mutable state
     * rather than a constant.
     */
    public static String DIMENS_FILENAME = "empty";
    /**
     * Item size codes from largest (xl) to smallest (s), kept as one- or two-letter tokens.
     */
    public static final String DIM_ITEM_SIZE_XL = "xl";
    public static final String DIM_ITEM_SIZE_L = "l";
    public static final String DIM_ITEM_SIZE_M = "m";
    public static final String DIM_ITEM_SIZE_S = "s";

    public static final String CLEAR_CACHE = "clearcache";
    /**
     * An alias of the platform's widget update broadcast action, so platform and app actions come
     * from one class. Most of the actions below carry the app's package prefix, which keeps them
     * apart from actions of other apps.
     */
    public static final String ACTION_APPWIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
    public static final String ACTION_APPWIDGET_REFRESH = "com.privenex.conigri.APPWIDGET_REFRESH_ACTION";
    public static final String ACTION_APPWIDGET_REFRESHONCE = "com.privenex.conigri.APPWIDGET_REFRESHONCE_ACTION";
    public static final String ACTION_APPWIDGET_SETUP = "com.privenex.conigri.APPWIDGET_SETUP_ACTION";
    public static final String ACTION_APPWIDGET_RATEDIALOG = "android.appwidget.action.APPWIDGET_RATEDIALOG";
    public static final String ACTION_LAUNCH_PEOPLE = "com.privenex.conigri.LAUNCH_PEOPLE_ACTION";
    public static final String ACTION_SHOW_CONTACT = "com.privenex.conigri.SHOW_CONTACT_ACTION";
    public static final String ACTION_SHOW_QUICK_CONTACT = "com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION";
    public static final String ACTION_CLEAR_LOGFILE = "com.privenex.conigri.CLEAR_LOGFILE_ACTION";
    public static final String ACTION_LAUNCH_CALL_LOG = "com.privenex.conigri.LAUNCH_CALL_LOG_ACTION";
    public static final String ACTION_VIEW_WIDGETLIST = "com.privenex.conigri.VIEW_WIDGET_LIST";
    public static final String ACTION_VIEW_HELP = "com.privenex.conigri.VIEW_HELP_ACTION";
    public static final String ACTION_VIEW_HELPADD = "com.privenex.conigri.VIEW_HELPADD_ACTION";
    public static final String ACTION_VIEW_DONATE = "com.privenex.conigri.VIEW_DONATE_ACTION";
    public static final String ACTION_VIEW_ABOUT = "com.privenex.conigri.VIEW_ABOUT_ACTION";
    public static final String ACTION_VIEW_SUPPORT = "com.privenex.conigri.VIEW_SUPPORT_ACTION";
    /**
     * Request codes fall into separate number ranges (10001 to 10003 and 11001 to 11002), so each
     * request can be told apart by its code alone.
     */
    public static final int RC_REQUEST1 = 10001;
    public static final int RC_REQUEST2 = 10002;
    public static final int RC_REQUEST3 = 10003;
    public static final int RC_ALARM = 11001;
    public static final int RC_UPDATE = 11002;
    public static final String BUNDLEKEY_WIDGETID = "appWidgetID";
    public static final String BUNDLE_KEY_SELECTED_FRAGMENTCODE = "selectedFragmentCode";
    public static final String BUNDLE_KEY_CURRENT_FRAGMENTCODE = "currentFragmentCode";
    public static final String BUNDLE_KEY_SHOW_HELP = "showHelp";
    /**
     * Navigation codes start at 1001, so they cannot be mistaken for the zero-based POS_FRAGMENT
     * positions below.
     */
    public static final int NAVI_WIDGET_LIST = 1001;
    public static final int NAVI_DONATION = 1002;
    public static final int NAVI_HELP = 1003;
    public static final int NAVI_ABOUT = 1004;
    /**
     * Contiguous zero-based positions 0 to 4. If they index an ordered list, inserting a new entry
     * means renumbering the later ones.
     */
    public static final int POS_FRAGMENT_ABOUT = 0;
    public static final int POS_FRAGMENT_DONATE = 1;
    public static final int POS_FRAGMENT_WIDGETS = 2;
    public static final int POS_FRAGMENT_HELPCAT = 3;
    public static final int POS_FRAGMENT_HELPVIEW = 4;
    public static final int FRAGMENT_WHATSAPP_LIST = 1051;

    public static final String LMF = "393244430765706";
    public static final String LMI = "9e704ba6f54605ce6e698b4ec23261bd";
    public static final String LMA = "97267b28d7e8abb316d02eeafdd38f2d";
    public static final String LMC = "a5b9c01d423f097904358a0c27e81589";

    /**
     * Keys for intent extras. Short plain strings are enough here because they only need to be
     * unique within a single intent.
     */
    public static final String EXTRA_UPDATER_NAME = "updaterName";
    public static final String EXTRA_PREFERRED_PHONENUMBER = "preferredPhoneNumber";
    public static final String EXTRA_DATA_ID = "dataId";
    public static final String EXTRA_DATA_LIST = "dataList";

    /**
     * Marker values for the case of several entries and the case of none.
     */
    public static final String MULTIPLE_ENTRIES = "multipleEntries";
    public static final String NO_ENTRIES = "noEntries";
    public static final String MAIL_CONTACT_ADDRESS = "contact@mail.example";
    /**
     * Namespaced intent actions. The short tokens ACTION_DIALDEFAULT and similar further down are
     * different strings with similar names, so the two sets cannot be swapped for one another.
     */
    public static final String ACTION_DEFAULT_NUMBER = "com.privenex.conigri.DEFAULT_NUMBER";
    public static final String ACTION_DIAL_DEFAULT = "com.privenex.conigri.DIAL_DEFAULT";
    public static final String ACTION_CALL_DEFAULT = "com.privenex.conigri.CALL_DEFAULT";
    public static final String ACTION_OPEN_WHATSAPP = "com.privenex.conigri.OPEN_WHATSAPP";
    /**
     * A MIME type in the platform's vnd.android.cursor.item/ form, which is the form used for the
     * mimetype of single contact data rows.
     */
    public static final String VND_COM_WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    public static final String IC_LOGO_CONIGRI = "52nuwmz6gi4cmnP2D5mIOnJZvdGf31Wh/6+i8kcCn2fapcIuuse7Kbe8RQDUrMsFFI1ObviFaE9RIcj+X/GcFQQkoI5nxgWh74QQ0MfxkO7FxYyY4T4gWKlnXoJyPF";
    public static final String IC_LOGO_MALENA = "7RJ9+bIoZsiKwYjvWskHUy4SkfUArHotYoaNFv2FzroS0pvp+E1ii5Ruw1639trlqH0ae5qmrJjy88fPLsk0mZEGsepzRvHbAGTwM+/rSp7v72Ryp9Ic8CtCgua/RMDy36mSU7wIDAQAB";
    public static final String IC_LOGO_PRIVENEX = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkAGoviAhrkQ8eTbCHSdE+9O+lOA0LQaLInsTal/NQbyWSZks6+dUXros1/47559G9s7VA20Ymlbi+TAcm";
    /**
     * Short lowercase tokens for contact actions, distinct from the namespaced ACTION_ strings
     * above that have similar names.
     */
    public static final String ACTION_DIALDEFAULT = "dialdefault";
    public static final String ACTION_CALLDEFAULT = "calldefault";
    public static final String ACTION_SHOWQUICKCONTACT = "viewquickcontact";
    public static final String ACTION_OPENCONTACT = "opencontact";
    public static final String ACTION_WHATSAPP = "whatsapp";

    /**
     * Group id paired with CONTACT_STARRED. Its negative value keeps it apart from the positive
     * row ids the contacts provider assigns to real groups.
     */
    public static final long CONTACT_STARRED_GROUP_ID = -999;
    /**
     * Selection clause starred = '1', built from the platform column name, which limits a contacts
     * query to starred contacts.
     */
    public static final String CONTACT_STARRED = Contacts.STARRED + " = '1'";

    public static final String PREF_KEY_SORTORDERSTRING = "sortOrderString";
    /**
     * The display-name mode reuses the column name, so its text is display_name, while the other
     * modes are plain words.
     */
    public static final String USERNAME_MODE_DISPLAYNAME = Contacts.DISPLAY_NAME;
    public static final String USERNAME_MODE_FULLNAME = "fullname";
    public static final String USERNAME_MODE_FAMILYNAME = "familyname";
    public static final String USERNAME_MODE_GIVENNAME = "givenname";
    /**
     * The three name gravity words: center, right and left.
     */
    public static final String USERNAME_GRAVITY_CENTER = "center";
    public static final String USERNAME_GRAVITY_RIGHT = "right";
    public static final String USERNAME_GRAVITY_LEFT = "left";
    /**
     * Sorting modes given as plain words alongside the SQL sort clauses above.
     */
    public static final String SORTING_MODE_RECENTLY = "recently";
    public static final String SORTING_MODE_FREQUENTLY = "frequently";

    /**
     * Title choices: show the widget name, show the group name, or show none.
     */
    public static final String SHOWTITLE_WIDGETNAME = "widgetname";
    public static final String SHOWTITLE_GROUPNAME = "groupname";
    public static final String SHOWTITLE_NONE = "none";

    /**
     * Permission request codes 1070 to 1073, one per request, so the result callback can tell
     * which request it answers.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1070;
    public static final int REQUEST_CODE_READ_CONTACTS_PERMISSION = 1071;
    public static final int REQUEST_CODE_PHONE_PERMISSION = 1072;
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 1073;

    /**
     * Donation identifiers, numbered 1 to 3.
     */
    public static final String SKU_DONATION1 = "conigri_donation_1";
    public static final String SKU_DONATION2 = "conigri_donation_2";
    public static final String SKU_DONATION3 = "conigri_donation_3";

}
