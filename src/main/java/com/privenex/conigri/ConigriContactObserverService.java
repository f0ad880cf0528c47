/*
 * Watches the contacts provider and, on a change, asks RefreshContactsService to reload contacts
 * for each home-screen widget. The service registers one shared observer in onCreate and
 * unregisters that same instance in onDestroy. getInstance builds the observer lazily with wid 0,
 * and building it also sends one round of refresh requests.
 */
package com.privenex.conigri;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.quavizo.QuaviZo;
import com.privenex.conigri.util.ListUtils;
import com.privenex.conigri.util.Util;

/**
 * Service that is used to observe contact changes
 */

public class ConigriContactObserverService extends Service {

    /**
     * Created with the thread that constructs the service, so onChange callbacks are posted to
     * that thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // register
        getApplicationContext().getContentResolver()
                .registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true,
                ConigriContentObserver.getInstance(getApplicationContext(), handler));
    }

    @Override
    public void onDestroy() {
        // Unregistering works only because getInstance returns the same object that onCreate
        // registered.
        super.onDestroy();
        // unregister
        getApplicationContext().getContentResolver()
                .unregisterContentObserver(
                        ConigriContentObserver.getInstance(getApplicationContext(), handler));
    }

    /**
     * Content observer for watching contact updates
     */
    private static class ConigriContentObserver extends ContentObserver {
        private int wid = 0;
        private Context context;
        private QuaviZo logger = null;

        public ConigriContentObserver() {
            super(null);
            logger = Util.getLogger(context, wid, "ConigriContactObserverService.ConigriContentObserver");
            logger.info("ConigriContentObserver()");
        }
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public ConigriContentObserver(Context context, Handler handler, int wid) {
            // The handler may be null, in which case onChange runs on a binder thread.
            super(handler);
            this.context = context;
            this.wid = wid;
            logger = Util.getLogger(context, wid, "ConigriContactObserverService.ConigriContentObserver");
            logger.info(wid + ";ConigriContentObserver(...)");
            // NOTE: on creation, refresh data to make sure there isn't anything new
            startUpdate();
        }

        /**
         * Static, so it outlives onDestroy; a recreated service reuses the observer with the
         * context and handler from its first creation.
         */
        private static ConigriContentObserver instance = null;

        public static ConigriContentObserver getInstance(Context context,
                                                                   Handler handler) {
            if (instance == null) {
                instance = new ConigriContentObserver(context, handler, 0);
            }
            return instance;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes this app makes to contacts also trigger a refresh.
            return true;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            logger.info(wid + ";onChange()");

            // refresh the contacts of all widgets
            startUpdate();
        }

        private void startUpdate() {
            // With widget ids [3, 7], two intents are started, one per id; with no widgets,
            // nothing is started.
            int[] widgets = Util.getAllWidgetIds(context);
            logger.info(wid + ";startUpdate();" + ListUtils.toString(widgets));
            for (int widgetId : widgets) {
                Intent widgetUpdateIntent = new Intent(context,
                        RefreshContactsService.class);
                widgetUpdateIntent
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Tells RefreshContactsService which component asked for the refresh.
                widgetUpdateIntent.putExtra("updaterName", "ConigriContactObserverService");
                context.startService(widgetUpdateIntent);
            }
        }

    }
}
