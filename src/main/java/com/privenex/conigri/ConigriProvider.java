/*
 * Drives a home-screen contact-list widget. onReceive passes every broadcast to
 * ConigriActionHandler first, handles the setup and refresh actions itself, and then hands the
 * intent to the AppWidgetProvider base class, which calls onUpdate, onEnabled, onDeleted or
 * onDisabled for the standard widget broadcasts. updateAppWidget builds one widget's RemoteViews
 * from its ZTPreferences: a collection adapter served by ConigriService, an optional title and
 * buttons whose clicks come back here as broadcasts, an empty or no-permission view, and a click
 * template for list items. Refreshes also start RefreshContactsService and start
 * ConigriContactObserverService when it is not running, while postClean cancels the alarm
 * registered under a given request code.
 */
package com.privenex.conigri;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quavizo.QuaviZo;
import com.squareup.picasso.Picasso;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.AppRater;
import com.privenex.conigri.util.ConigriActionHandler;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.ListUtils;
import com.privenex.conigri.util.PermissionsHelper;
import com.privenex.conigri.util.SimpleDiskCache;
import com.privenex.conigri.util.Util;

import java.util.Arrays;

/**
 * An AppWidgetProvider subclass that provides information on when the app widget is created,
 * updated, or deleted.
 */
public class ConigriProvider extends AppWidgetProvider {

    /**
     * Extra key for the entry layout id, put on both the adapter intent for ConigriService and the
     * list item click template.
     */
    public static final String CONTACT_ENTRY_LAYOUT_ID = "contact.entry.layout.id";

    /**
     * Extra key for the Rect image size that the widget preferences supply on the adapter intent.
     */
    public static final String IMAGE_SIZE = "contact.entry.image.size";

    /**
     * Extra key naming the action on the intent that opens ConigriConfiguration for the setup
     * action.
     */
    public static final String INTENT_TAG_ACTION = "action";
    /**
     * Logger shared by all callbacks on this instance. Each callback creates it lazily when null,
     * and some replace it with one built from a single widget's preferences, so its file logging
     * follows whichever widget was handled last.
     */
    private QuaviZo logger;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {

        String inAction = intent.getAction();
        Uri uri  = intent.getData();

        int wID;
        try {
            // getExtras() may return null and throw here. Any failure falls back to
            // INVALID_APPWIDGET_ID, which this class treats as "no specific widget".
            wID = intent.getExtras().getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        } catch (Exception e){
            wID = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        if (logger == null) {
            logger = Util.getLogger(context, "ConigriProvider");
        }

        if (wID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // protect logFile/logEnabled for new widget
            ZTPreferences prefs = ZTPreferences.getPreferences(context, wID);
            logger = Util.getLogger(context, prefs, "ConigriProvider");
        }
        Bundle b = intent.getExtras();

        // overwrite action if it's in the intent extras
        if (b != null) {
            // A subaction extra takes precedence over the intent action for every check below,
            // including the handler call.
            final String subAction = b.getString("subaction");
            if (subAction != null) {
                inAction = subAction;
            }
        }

        logger.info(wID + ";onReceive(); action: " + inAction);

        // The handler sees every broadcast first, with the widget id (possibly
        // INVALID_APPWIDGET_ID) and the data URI, and its returned state decides whether the
        // branches below run.
        final ConigriActionHandler actionHandler = new ConigriActionHandler(context, wID, uri);
        int handleState = actionHandler.handleAction(inAction, intent);
        // Only intents that carry a data URI count as a widget click for AppRater, whatever state
        // the handler returned.
        if (uri != null) AppRater.widget_clicked(context);

        // STATE_HANDLED and STATE_NO_PHONE_PERMISSION end processing here. Any other result falls
        // through to the action checks below.
        if (handleState == ConigriActionHandler.STATE_HANDLED
                || handleState == ConigriActionHandler.STATE_NO_PHONE_PERMISSION) {
            // do nothing
        }
        else if ("com.privenex.conigri.APPWIDGET_SETUP_ACTION".equals(inAction)) {

            final Intent in = new Intent(context, ConigriConfiguration.class);
            // NEW_TASK is required because the activity is started from a receiver context rather
            // than from an activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            in.putExtra(INTENT_TAG_ACTION, "com.privenex.conigri.APPWIDGET_SETUP_ACTION");
            in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wID);

            context.startActivity(in);
        } else if ("com.privenex.conigri.APPWIDGET_REFRESH_ACTION".equals(inAction) ||
                "com.privenex.conigri.APPWIDGET_REFRESHONCE_ACTION".equals(inAction) ||
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(inAction)) {

            int[] appWidgetIDs;

            // All installed ids are needed both as the default target list and to work out which
            // requested ids go to postClean.
            int[] allWidgetIds = Util.getAllWidgetIds(context);
            // no widget id given: handle all widgets
            if (wID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIDs = allWidgetIds;
            } else {
                appWidgetIDs = new int[] {wID};
            }

            // The ids that strip returns for the requested list against the installed ids get
            // postClean, which cancels the alarm for their request code, and are then stripped
            // from the list so they are not refreshed.
            int[] cleanupIds = ListUtils.strip(appWidgetIDs, allWidgetIds);
            if (cleanupIds.length != 0) {
                logger.info("0;found IDs for postClean: " + Arrays.toString(cleanupIds));
                for (int i = 0; i < cleanupIds.length; i++) {
                    postClean(context, cleanupIds[i]);
                }
                appWidgetIDs = ListUtils.strip(appWidgetIDs, cleanupIds);
            }

            if (appWidgetIDs.length != 0) {
                for (int i = 0; i < appWidgetIDs.length; i++) {
                    wID = appWidgetIDs[i];

                    // INVALID_APPWIDGET_ID never names a real widget and is skipped.
                    if (wID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        if ("com.privenex.conigri.APPWIDGET_REFRESH_ACTION".equals(inAction)) {
                            // Only the refresh button action shows the toast, once for each widget
                            // handled; REFRESHONCE and the system update stay silent.
                            Toast.makeText(context, context.getString(R.string.labelRefreshing), Toast.LENGTH_SHORT).show();
                        }

                        logger.info(wID + ";for...");
                        ZTPreferences ztPrefs = ZTPreferences.getPreferences(context, wID);
                        // Each widget's own preferences decide whether the shared logger writes to
                        // a file while that widget is processed.
                        logger.setFileEnabled(ztPrefs.isWriteLogFile());
                        logger.info(wID + ";isNew: " + ztPrefs.isNewWidget());
                        if (!ztPrefs.isNewWidget() && ztPrefs.getSelectionGroups().size() == 0) {
                            // convert selection
                            Util.convertSelection(context, logger, ztPrefs);
                        }
                        // New widgets are skipped. Only existing ones get a contact refresh
                        // through RefreshContactsService and a check that the observer service is
                        // running.
                        if (!ztPrefs.isNewWidget()) {
                            updateContacts(context, wID, "ConigriProvider");
                            checkObserver(context, wID);
                        }
                    }
                }
                // After a one-shot refresh, the alarm registered under request code RC_ALARM is
                // cancelled.
                if ("com.privenex.conigri.APPWIDGET_REFRESHONCE_ACTION".equals(inAction)) {
                    Intent refreshIntent = new Intent(context, ConigriProvider.class);
                    PendingIntent pending = PendingIntent.getBroadcast(
                            context, Constants.RC_ALARM, refreshIntent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pending);
                }
            }
        }
        // The base class dispatch runs last, so standard widget broadcasts still reach the
        // lifecycle callbacks. An ACTION_APPWIDGET_UPDATE is therefore handled by the refresh
        // branch above and also, when it carries an appWidgetIds array, by onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * are there any widgets installed
     */
    private boolean widgetsInstalled(Context context) {
        // True when Util reports one or more installed widget ids.
        return Util.getAllWidgetIds(context).length > 0;
    }

    @SuppressWarnings("unused")
    private void setAlarmTimer(Context context, int appWidgetId) {

        // Every call uses the same request code RC_ALARM and the same action, so the same
        // PendingIntent is reused. FLAG_UPDATE_CURRENT replaces its widget id extra and
        // setRepeating replaces the earlier alarm, which leaves one alarm naming the last widget
        // id passed.
        final Intent intent = new Intent(context, ConigriProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final PendingIntent sender = PendingIntent.getBroadcast(
                context, Constants.RC_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // first run ten minutes and two seconds from now, then every ten minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 602000, 600000, sender);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        if (logger == null) {
            logger = Util.getLogger(context, "ConigriProvider");
        }
        logger.info("onEnabled()");
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int i = 0; i < appWidgetIds.length; i++) {

            // INVALID_APPWIDGET_ID never names a real widget and is skipped.
            if (appWidgetIds[i] == AppWidgetManager.INVALID_APPWIDGET_ID) {
                continue;
            }

            if (logger == null) {
                logger = Util.getLogger(context, "ConigriProvider");
            }

            // Only widgets that ZTPreferences reports as active and not new are redrawn, and the
            // redraw keeps the cache (clearCache false).
            boolean isActive = ZTPreferences.isActiveWidget(context, appWidgetIds[i]);
            if (isActive) {
                ZTPreferences prefs = ZTPreferences.getPreferences(context, appWidgetIds[i]);
                // The per-widget logger carries that widget's log file settings.
                logger = Util.getLogger(context, prefs, "ConigriProvider");
                logger.info(appWidgetIds[i] + ";isActiveWidget: " + isActive + ";isNewWidget: " + prefs.isNewWidget());

                if (!prefs.isNewWidget()) {
                    logger.info(appWidgetIds[i] + ";onUpdate()");

                    updateAppWidget(context, appWidgetManager, appWidgetIds[i], false);
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {

            // Preferences are loaded before the logger so that the logger can be built from them
            // when none exists yet.
            ZTPreferences prefs = ZTPreferences.getPreferences(context, appWidgetId);
            if (logger == null) {
                logger = Util.getLogger(context, prefs, "ConigriProvider");
            }
            logger.info(appWidgetId + ";onDeleted");

            // Each deleted widget loses its preferences and its stored contact data; other widgets
            // are untouched.
            prefs.deletePrefs();

            // clear old stored contact information
            ContactAccessor.getInstance(context, appWidgetId).clear();
        }
    }

    @Override
    public void onDisabled(Context context) {

        // The no-argument getPreferences may return null. In that case the preferences for
        // INVALID_APPWIDGET_ID are loaded, so that logging and removeAllPrefs below have an object
        // to use.
        ZTPreferences prefs = ZTPreferences.getPreferences();
        if (prefs == null) {
            prefs = ZTPreferences.getPreferences(context, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (logger == null) {
            logger = Util.getLogger(context, prefs, "ConigriProvider");
        }
        logger.info("wid: 0;onDisabled");

        // stop picasso
        Picasso p = new Picasso.Builder(context).build();
        p.shutdown();

        // The base class calls onDisabled when the last widget instance is removed, so shared
        // state is cleared here: the disk cache, the observer service and all preferences.
        SimpleDiskCache.remove(context);

        if (Util.isServiceRunning(context, ConigriContactObserverService.class.getName())) {
            Intent observerService = new Intent(context, ConigriContactObserverService.class);
            context.stopService(observerService);
        }

        prefs.removeAllPrefs();

        super.onDisabled(context);
    }

    public static void updateAppWidget(Context c, AppWidgetManager manager, final int appWidgetId,
                                       boolean clearCache) {

        // getAppWidgetInfo returns null for an id that is not bound to a widget. In that case, as
        // with a null context, nothing is built or pushed.
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);

        if (c != null && info != null) {

            ZTPreferences ztPrefs = ZTPreferences.getPreferences(c, appWidgetId);
            // refresh rereads the stored values before the layouts, colours and flags below are
            // read.
            ztPrefs.refresh();

            final QuaviZo logger = Util.getLogger(c, ztPrefs, "ConigriProvider");
            logger.info(appWidgetId + ";updateAppWidget()");

            final int widgetInitialLayout = ztPrefs.getInitialLayoutId();
            final int widgetEntryLayoutId = ztPrefs.getEntryLayoutId();
            final int contactListId = ztPrefs.getContactList();
            final Rect imageSize = ztPrefs.getSize();

            // START SET ADAPTER
            final Intent intent = new Intent(c, ConigriService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(CONTACT_ENTRY_LAYOUT_ID, widgetEntryLayoutId);
            intent.putExtra("clearcache", clearCache);
            intent.putExtra(IMAGE_SIZE, imageSize);
            // Extras are not part of Intent.filterEquals, so encoding the whole intent, extras
            // included, as its data URI makes each widget's adapter intent distinct. Without it,
            // different widgets could be served by one shared RemoteViewsFactory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews rv = new RemoteViews(c.getPackageName(), widgetInitialLayout);

            // adding the adapter that is executed in another thread
            rv.setRemoteAdapter(contactListId, intent);

            rv.setViewVisibility(contactListId, View.VISIBLE);

            // END SET ADAPTER

            if (ztPrefs.isShowBackground()) {
                rv.setInt(contactListId, "setBackgroundColor", Util.convertColor(ztPrefs.getBackgroundColor()));
            } else {
                rv.setInt(contactListId, "setBackgroundColor", Color.TRANSPARENT);
            }

            String wtitle = ztPrefs.showWidgettitle();
            // A value of "groupname" shows the selection name, "widgetname" shows the widget name,
            // and any other value hides the title bar.
            if ("groupname".equals(wtitle)) {
                rv.setTextColor(R.id.buttonBarTop, getTextColor(c, ztPrefs.isDarkButtons()));
                rv.setTextViewText(R.id.buttonBarTop, ztPrefs.getSelectionStringName());
                rv.setViewVisibility(R.id.buttonBarTop, View.VISIBLE);
            } else if ("widgetname".equals(wtitle)) {
                rv.setTextColor(R.id.buttonBarTop, getTextColor(c, ztPrefs.isDarkButtons()));
                rv.setTextViewText(R.id.buttonBarTop, ztPrefs.getWidgetName());
                rv.setViewVisibility(R.id.buttonBarTop, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.buttonBarTop, View.GONE);
            }

            if (ztPrefs.isShowBtnAllContacts()) {

                final Intent launchPeopleIntent = new Intent(c, ConigriProvider.class);
                launchPeopleIntent.setAction("com.privenex.conigri.LAUNCH_PEOPLE_ACTION");
                launchPeopleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The widget id as request code gives each widget its own PendingIntent, so
                // FLAG_UPDATE_CURRENT rewrites only this widget's extras. The differing actions
                // keep the buttons of one widget apart.
                final PendingIntent pi = PendingIntent.getBroadcast(c, appWidgetId, launchPeopleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (ztPrefs.isDarkButtons()) {
                    rv.setImageViewResource(R.id.buttonPeople, R.drawable.ic_person_black);
                } else {
                    rv.setImageViewResource(R.id.buttonPeople, R.drawable.ic_person_white);
                }
                rv.setOnClickPendingIntent(R.id.buttonPeople, pi);
                rv.setViewVisibility(R.id.buttonPeople, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.buttonPeople, View.GONE);
            }

            if (ztPrefs.isShowBtnCalllog()) {
                final Intent launchCalllogIntent = new Intent(c, ConigriProvider.class);
                launchCalllogIntent.setAction("com.privenex.conigri.LAUNCH_CALL_LOG_ACTION");
                launchCalllogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                final PendingIntent pi = PendingIntent.getBroadcast(c, appWidgetId, launchCalllogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (ztPrefs.isDarkButtons()) {
                    rv.setImageViewResource(R.id.buttonCalllog, R.drawable.ic_calllog_black);
                } else {
                    rv.setImageViewResource(R.id.buttonCalllog, R.drawable.ic_calllog_white);
                }
                rv.setOnClickPendingIntent(R.id.buttonCalllog, pi);
                rv.setViewVisibility(R.id.buttonCalllog, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.buttonCalllog, View.GONE);
            }

            if (ztPrefs.isShowBtnSetup()) {
                final Intent widgetConfigurationIntent = new Intent(c, ConigriConfiguration.class);
                widgetConfigurationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                widgetConfigurationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Unlike the other buttons, settings opens ConigriConfiguration directly as an
                // activity instead of broadcasting back to this provider.
                final PendingIntent pi = PendingIntent.getActivity(c, appWidgetId, widgetConfigurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (ztPrefs.isDarkButtons()) {
                    rv.setImageViewResource(R.id.buttonSettings, R.drawable.ic_settings_black);
                } else {
                    rv.setImageViewResource(R.id.buttonSettings, R.drawable.ic_settings_white);
                }
                rv.setOnClickPendingIntent(R.id.buttonSettings, pi);
                rv.setViewVisibility(R.id.buttonSettings, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.buttonSettings, View.GONE);
            }

            if (ztPrefs.isShowBtnRefresh()) {
                final Intent widgetRefreshIntent = new Intent(c, ConigriProvider.class);
                widgetRefreshIntent.setAction("com.privenex.conigri.APPWIDGET_REFRESH_ACTION");
                widgetRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                final PendingIntent pi = PendingIntent.getBroadcast(c, appWidgetId, widgetRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (ztPrefs.isDarkButtons()) {
                    rv.setImageViewResource(R.id.buttonRefresh, R.drawable.ic_refresh_black);
                } else {
                    rv.setImageViewResource(R.id.buttonRefresh, R.drawable.ic_refresh_white);
                }
                rv.setOnClickPendingIntent(R.id.buttonRefresh, pi);
                rv.setViewVisibility(R.id.buttonRefresh, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.buttonRefresh, View.GONE);
            }

            if (ztPrefs.isTopbar()) {
                rv.setInt(R.id.topBarInc, "setBackgroundColor", Util.convertColor(ztPrefs.getTopBarBackgroundColor()));
                rv.setViewVisibility(R.id.topBarInc, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.topBarInc, View.GONE);
            }

            // permission check to show the missing permission message
            boolean hasPerm = PermissionsHelper.hasPermission(c, Manifest.permission.READ_CONTACTS);

            // When the background is hidden or opaque black, the empty and
            // no-permission views use the default empty-background colour instead. A configured
            // dark grey, by contrast, is kept.
            int bgColor = 0;
            if (ztPrefs.isShowBackground()) {
                bgColor = Util.convertColor(ztPrefs.getBackgroundColor());
            }
            if (!ztPrefs.isShowBackground() || bgColor == Color.BLACK) {
                bgColor = c.getResources().getColor(R.color.empty_background_default);
            }

            if (!hasPerm) {
                rv.setInt(R.id.no_perm, "setBackgroundColor", bgColor);
                rv.setViewVisibility(R.id.empty_view, View.GONE);
            } else {
                rv.setInt(R.id.empty_view, "setBackgroundColor", bgColor);
                rv.setViewVisibility(R.id.no_perm, View.GONE);
            }
            // The collection shows the chosen view whenever its adapter reports no items, and the
            // other placeholder view was hidden above.
            rv.setEmptyView(contactListId, hasPerm ? R.id.empty_view : R.id.no_perm);

            // Individual items of a collection cannot set up their own pending intents;
            // the collection as a whole sets up a pending intent template instead.
            final Intent templateIntent = new Intent(c, ConigriProvider.class);

            // Maps the contact action preference to the broadcast action used for item clicks. A
            // value matching none of the five leaves the template without an action.
            if (ztPrefs.getContactAction().equals("opencontact")) {
                templateIntent.setAction("com.privenex.conigri.SHOW_CONTACT_ACTION");
            } else if (ztPrefs.getContactAction().equals("viewquickcontact")) {
                templateIntent.setAction("com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION");
            } else if (ztPrefs.getContactAction().equals("dialdefault")) {
                templateIntent.setAction("com.privenex.conigri.DIAL_DEFAULT");
            } else if (ztPrefs.getContactAction().equals("calldefault")) {
                templateIntent.setAction("com.privenex.conigri.CALL_DEFAULT");
            } else if (ztPrefs.getContactAction().equals("whatsapp")) {
                templateIntent.setAction("com.privenex.conigri.OPEN_WHATSAPP");
            }

            templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            templateIntent.putExtra(ConigriProvider.CONTACT_ENTRY_LAYOUT_ID, widgetEntryLayoutId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // A click on a list item merges that item's fill-in intent into this template, and the
            // result arrives at onReceive with the widget id and entry layout id extras.
            PendingIntent templatePendingIntent = PendingIntent.getBroadcast(c, appWidgetId, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setPendingIntentTemplate(contactListId, templatePendingIntent);

            // The observer service is checked on every redraw, so it is started again if it has
            // stopped.
            checkObserver(c, appWidgetId);

            // Pushes the complete RemoteViews, replacing whatever the widget showed before.
            manager.updateAppWidget(appWidgetId, rv);
        }
    }

    private static int getTextColor(Context ctx, boolean dark) {
        // Dark buttons pair with the dark title text colour, and light buttons with the light one.
        if (dark) {
            return ctx.getResources().getColor(R.color.titleBar_text_dark);
        } else {
            return ctx.getResources().getColor(R.color.titleBar_text_light);
        }
    }

    private static void checkObserver(Context c, int appWidgetId){
        // Activate Contacts Observer Service
        if (!Util.isServiceRunning(c, ConigriContactObserverService.class.getName())) {
            Intent observerService = new Intent(c, ConigriContactObserverService.class);
            c.startService(observerService);
        }
    }

    public static void updateContacts(Context c, int wid, String name) {
        Intent updateContactsIntent = new Intent(c, RefreshContactsService.class);
        updateContactsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        // optional
        if (!TextUtils.isEmpty(name)) {
            updateContactsIntent.putExtra("updaterName", name);
        }
        c.startService(updateContactsIntent);
    }

    public static int calcWidthPixel(Context context, int appWidgetId, int width){

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(dm);

        return (int) (-14 * dm.density);

    }

    /**
     * Same as postClean for INVALID_APPWIDGET_ID, which cancels the alarm with request code
     * RC_ALARM.
     */
    public void postClean(Context context) {
        // Cancels the alarm registered under request code RC_ALARM.
        postClean(context, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void postClean(Context context, final int appWidgetId) {

        final Intent refreshIntent = new Intent(context, ConigriProvider.class);

        // INVALID_APPWIDGET_ID maps to request code RC_ALARM, the code used when the alarm was
        // registered.
        // AlarmManager.cancel only finds the alarm when request code and filterEquals match, so
        // this intent must match the registered one.
        final int requestCode = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? Constants.RC_ALARM : appWidgetId;
        // Example: widget id 42 gives request code 42, while INVALID_APPWIDGET_ID gives RC_ALARM.
        final PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pending);

        if (logger == null) {
            ZTPreferences prefs = ZTPreferences.getPreferences();
            logger = Util.getLogger(context, prefs, "ConigriProvider");
        }
        // The logged value is the request code, so a cancel for INVALID_APPWIDGET_ID appears under
        // RC_ALARM rather than under a widget id.
        logger.info(requestCode + ";postClean");
    }

}
