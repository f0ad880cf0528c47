package com.privenex.conigri;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import com.privenex.conigri.models.Contact;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.stubs.ContactsStoreProvider;
import com.privenex.conigri.util.SimpleDiskCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/** The device the widget tests run on: a new app process, a contacts store, placed widgets. */
public final class TestDevice {

  /**
   * A new process: the app's process-wide singletons are gone, the contacts store holds the file's
   * contacts and the user has granted the contacts permission.
   */
  public static Application start(String contacts) throws Exception {
    for (Class<?> c : new Class<?>[] {ContactAccessor.class, ContactLists.class, ZTPreferences.class,
        SimpleDiskCache.class, Class.forName(ConigriContactObserverService.class.getName() + "$ConigriContentObserver")}) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getType() == c) {
          f.setAccessible(true);
          f.set(null, null);
        }
      }
    }
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
    Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
    ContactsStoreProvider.load(app, new File(contacts));
    return app;
  }

  /**
   * Places a widget of ConigriProvider under the id, configured (no longer new) for the groups, or
   * still new without groups.
   */
  public static ZTPreferences widget(Application app, int id, String groups) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(app, ConigriProvider.class);
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
    shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
    ZTPreferences prefs = ZTPreferences.getPreferences(app, id);
    if (groups == null) return prefs;
    prefs.setSelectionGroups(groups);
    prefs.saveHidden();
    return prefs;
  }

  /** The widget's settings, as its settings screen stores them. */
  public static SharedPreferences.Editor settings(Application app, int id) {
    return app.getSharedPreferences("com.privenex.conigri.Main" + id, 0).edit();
  }

  /** The services the app started since last asked, each as "class widget-id caller", sorted. */
  public static List<String> startedServices(Application app) {
    List<String> started = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      started.add(i.getComponent().getShortClassName() + " " + i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
          + " " + i.getStringExtra("updaterName"));
    }
    Collections.sort(started);
    return started;
  }

  public static String names(List<Contact> contacts) {
    List<String> names = new ArrayList<>();
    for (Contact c : contacts) names.add(c.getDisplayName());
    return names.toString();
  }

  /**
   * Draws the widget and shows its items as the home screen does: binds ConigriService, loads the
   * items off the main thread and lays them out in the widget's grid, which it returns.
   */
  public static AdapterView<?> showItems(Application app, int id) throws Exception {
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ConigriProvider.updateAppWidget(app, manager, id, false);
    AdapterView<?> grid = shadowOf(manager).getViewFor(id).findViewById(R.id.contactList);
    Intent intent = ((RemoteViewsAdapter) grid.getAdapter()).getRemoteViewsServiceIntent();
    RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ConigriService.class, intent)
        .create().get().onGetViewFactory(intent);
    factory.onCreate();
    List<RemoteViews> items = Executors.newSingleThreadExecutor().submit(() -> {
      factory.onDataSetChanged();
      List<RemoteViews> views = new ArrayList<>();
      for (int i = 0; i < factory.getCount(); i++) {
        views.add(factory.getViewAt(i));
        views.get(i).addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the service's binder does
      }
      return views;
    }).get();
    ((AbsListView) grid).setAdapter(ConigriStart.itemsAdapter(items));
    grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 480, 800);
    return grid;
  }
}
