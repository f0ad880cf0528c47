package com.privenex.conigri;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.privenex.conigri.stubs.ContactsStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: does what a device and its home screen do for it, on the app's real classes,
 * and writes what it shows to target/start/. Run with `mvn -q test -Dtest=ConigriStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The rating prompt reads the device's clock, which -Dstarts moves on.
@Config(instrumentedPackages = "com.privenex.conigri.util.AppRater",
    shadows = {ConigriStart.HostAppWidgetManager.class, ConigriStart.BackActivity.class,
        ConigriStart.WidgetHost.class})
public class ConigriStart {

  static final File OUT = new File("target/start");
  static final String ANDROID = "http://schemas.android.com/apk/res/android";

  /** The app's activities the user went through, the one in front first. */
  static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  /** The app's running services: a started service that runs gets only the next start command. */
  static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  /** The home screen, its host and the widget placed on it, with its collection items. */
  static Activity home;
  static AppWidgetHost host;
  static int widgetId;
  static View widget;
  static IRemoteViewsFactory factory;
  static List<RemoteViews> items = new ArrayList<>();
  static final ExecutorService loader = Executors.newSingleThreadExecutor();

  /** Back as Android handles it: it leaves the last fragment of the back stack before the activity. */
  @Implements(Activity.class)
  public static class BackActivity extends ShadowActivity {
    @RealObject Activity activity;

    @Implementation
    protected void onBackPressed() {
      if (!activity.getFragmentManager().popBackStackImmediate()) activity.finish();
    }
  }

  /** The home screen's widget host: a deleted widget id is no longer bound. */
  @Implements(AppWidgetHost.class)
  public static class WidgetHost extends ShadowAppWidgetHost {
    @Implementation
    protected void deleteAppWidgetId(int appWidgetId) {
      Map<Integer, ?> bound = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(getContext())), "widgetInfos");
      bound.remove(appWidgetId);
    }
  }

  /** AppWidgetManager as the home screen sees it: it learns that a widget's collection changed. */
  @Implements(AppWidgetManager.class)
  public static class HostAppWidgetManager extends ShadowAppWidgetManager {
    static boolean dataChanged;

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
      dataChanged = true;
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
      dataChanged = true;
    }
  }

  @Test
  public void start() throws Exception {
    Application app = org.robolectric.RuntimeEnvironment.getApplication();
    // The user grants what the app asks for.
    shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.GET_ACCOUNTS");
    // The app was installed (and last updated) now.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
        System.currentTimeMillis();
    // The device's shared storage is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // -Dnoapps: the device has no other apps, so an intent for one finds no activity.
    if (System.getProperty("noapps") != null) shadowOf(app).checkActivities(true);

    // -Daccount=NAME: the device has this Google account.
    if (System.getProperty("account") != null) {
      shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("account"), "com.google"));
    }

    // -Dcontacts=FILE: the device's contacts store holds the contacts of this file.
    String contacts = System.getProperty("contacts");
    if (contacts != null) {
      Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
      ContactsStoreProvider.load(app, new File(contacts));
    }

    // The launcher starts the main window; -Daction=ACTION starts it as another app would.
    Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // -Dstarts=N: the launcher started the app N-1 times before, a day apart.
    for (int i = 1; i < Integer.getInteger("starts", 1); i++) {
      Robolectric.buildActivity(ConigriActivity.class, start).setup().pause().stop().destroy();
      shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.DAYS);
    }
    if (System.getProperty("action") != null) start = new Intent(System.getProperty("action"));
    ActivityController<ConigriActivity> main = Robolectric.buildActivity(ConigriActivity.class, start).setup();
    stack.push(main);
    Activity activity = main.get();
    write(activity, "main");

    // With contacts, the home screen comes to front and places one widget; then the user comes back.
    if (contacts != null) {
      main.pause().stop();
      placeWidget(app);
      main.restart().start().resume();
      write(activity, "main-again");
    }
    // -Dlocked: the keyguard shows while the user goes on.
    if (System.getProperty("locked") != null) {
      shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    // -Dtaps="Help;back;...": the user's steps, each a tap on the view showing that text, or
    // "back", "wait", or one of the widget's steps below; the screen (and the widget) is written after each.
    String taps = System.getProperty("taps", "");
    int n = 0;
    for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
      activity = follow(activity, tap);
      write(activity, "step" + (++n));
      // A widget the app removed from the host is gone from the home screen.
      if (widget != null && AppWidgetManager.getInstance(home).getAppWidgetInfo(widgetId) == null) removeWidget(home.getApplication());
      if (widget != null) writeWidget("step" + n + "-widget");
    }
  }

  /**
   * The home screen's part for one widget: allocates and binds an id for ConigriProvider, starts
   * the configuration its widget info names, saves it from the menu (or does -Dconfigure's step),
   * runs the services the app started, binds the widget's RemoteViewsService and writes the
   * widget with its items.
   */
  static void placeWidget(Application app) throws Exception {
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ComponentName provider = new ComponentName(app, ConigriProvider.class);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = provider;
    XmlResourceParser xml = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
        .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
    while (xml.next() != XmlResourceParser.START_TAG) { }
    info.configure = new ComponentName(app.getPackageName(), xml.getAttributeValue(ANDROID, "configure"));
    info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
    shadowOf(manager).addInstalledProvider(info);
    shadowOf(manager).setAllowedToBindAppWidgets(true);
    host = new AppWidgetHost(app, 1024);
    shadowOf(host).setAppWidgetIdToAllocate(1);
    widgetId = host.allocateAppWidgetId();
    manager.bindAppWidgetIdIfAllowed(widgetId, provider);

    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    ActivityController<? extends Activity> config = Robolectric.buildActivity(
        Class.forName(info.configure.getClassName()).asSubclass(Activity.class), configure).setup();
    write(config.get(), "configure");
    // -Dconfigure=STEP: the user's step there (a tap, or back) instead of Save from the menu.
    if (System.getProperty("configure") != null) {
      follow(config.get(), System.getProperty("configure"));
    } else {
      System.out.println("ConigriStart: menu " + config.get().getString(R.string.menuSave));
      shadowOf(config.get()).clickMenuItem(R.id.menuSave);
    }
    runServices(app);
    int result = shadowOf(config.get()).getResultCode();
    System.out.println("ConigriStart: configuration result " + result + (config.get().isFinishing() ? ", finished" : ""));
    if (config.get().isFinishing()) config.pause().stop().destroy();
    if (result != Activity.RESULT_OK) {
      host.deleteAppWidgetId(widgetId);
      return;
    }
    home = Robolectric.buildActivity(Activity.class).setup().get();
    writeWidget("widget");
  }

  /**
   * Shows the widget as the host does: the views the provider last handed to AppWidgetManager; for
   * a new collection intent it binds that RemoteViewsService; when the collection changed (or is
   * new) it asks the service for its items, off the main thread. Writes the home screen.
   */
  static void writeWidget(String name) throws Exception {
    View view = shadowOf(AppWidgetManager.getInstance(home)).getViewFor(widgetId);
    if (view != widget) home.setContentView(widget = view);
    AbsListView list = findList(widget);
    if (list.getAdapter() instanceof RemoteViewsAdapter) {
      Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
      Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
          .asSubclass(Service.class), intent).create().get();
      factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
      HostAppWidgetManager.dataChanged = true;
    }
    if (HostAppWidgetManager.dataChanged) {
      HostAppWidgetManager.dataChanged = false;
      items = loader.submit(() -> {
        factory.onDataSetChanged();
        List<RemoteViews> views = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) views.add(factory.getViewAt(i));
        return views;
      }).get();
      System.out.println("ConigriStart: widget shows " + items.size() + " items");
      runServices(home.getApplication());
    }
    list.setAdapter(itemsAdapter(items));
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    write(home.getWindow().getDecorView(), name);
  }

  /** The home screen's list of a widget's collection items, each applied as the host does. */
  static BaseAdapter itemsAdapter(final List<RemoteViews> items) {
    return new BaseAdapter() {
      public int getCount() { return items.size(); }
      public Object getItem(int position) { return items.get(position); }
      public long getItemId(int position) { return position; }
      public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).apply(parent.getContext(), parent);
      }
    };
  }

  /** The user removes the widget: the host frees its id, the system tells the provider (the last one). */
  static void removeWidget(Application app) {
    host.deleteAppWidgetId(widgetId);
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    home.setContentView(new View(app));
    widget = null;
  }

  static AbsListView findList(View view) {
    if (view instanceof AbsListView) return (AbsListView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        AbsListView found = findList(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Runs the services the app started and stops those it stopped, as Android would, until none is
   * left; ActivityManager reports the ones running.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static void runServices(Application app) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("ConigriStart: service " + next.getComponent().getShortClassName() + " " + next.getExtras());
      Class cls = Class.forName(next.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(cls)) {
        Robolectric.buildIntentService(cls, next).create().handleIntent().destroy();
      } else {
        if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(cls, next).create());
        services.get(cls).withIntent(next).startCommand(0, 1);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
      System.out.println("ConigriStart: service " + stop.getComponent().getShortClassName() + " stopped");
      ServiceController<?> service = services.remove(Class.forName(stop.getComponent().getClassName()));
      if (service != null) service.destroy();
    }
    List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    for (Class<?> cls : services.keySet()) {
      ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
      info.service = new ComponentName(app, cls);
      running.add(info);
    }
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
  }

  /** Starts an activity of the app as Android does: the one in front pauses, the new one comes up. */
  static Activity launch(Intent intent) throws Exception {
    if (!stack.isEmpty()) stack.peek().pause();
    stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
        .asSubclass(Activity.class), intent).setup());
    return stack.peek().get();
  }

  /** Destroys the activity in front if it finished, as Android does, and resumes the one below. */
  static Activity dropFinished() {
    Activity top = stack.peek().get();
    if (!top.isFinishing()) return top;
    System.out.println("ConigriStart: " + top.getLocalClassName() + " finished");
    if (stack.size() == 1) return top;
    stack.pop().pause().stop().destroy();
    stack.peek().resume();
    return dropFinished();
  }

  /** Does one user step ("wait": none) and then what the system does: starts what was started, drops what finished. */
  static Activity follow(Activity activity, String tap) throws Exception {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && !dialog.isShowing()) dialog = null;
    System.out.println("ConigriStart: " + tap);
    if ("back".equals(tap)) {
      if (dialog != null) dialog.onBackPressed(); else activity.onBackPressed();
    } else if ("remove-widget".equals(tap)) {
      removeWidget(activity.getApplication());
    } else if (tap.startsWith("rename:")) {
      // The user renames a contact in the contacts app: "rename:OLD NAME=NEW NAME".
      ContentValues name = new ContentValues();
      name.put(ContactsContract.Contacts.DISPLAY_NAME, tap.substring(7).split("=")[1]);
      activity.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, name,
          ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] {tap.substring(7).split("=")[0]});
    } else if (tap.startsWith("type:")) {
      // The user types into the text field in front: "type:NEW TEXT".
      View view = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
      ((EditText) view.findFocus()).setText(tap.substring(5));
    } else if (tap.startsWith("widget:")) {
      // A tap on the home screen's widget; its pending intents are sent as the launcher does.
      View view = find(widget, tap.substring(7));
      if (view == null) throw new IllegalStateException("the widget shows no \"" + tap.substring(7) + "\"");
      click(view);
    } else if (!"wait".equals(tap)) {
      View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), tap);
      // A popup (the overflow menu's among them) lies in a window of its own.
      List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
      for (int i = windows.size() - 1; view == null && i >= 0; i--) view = find(windows.get(i), tap);
      if (view == null) view = scrollFind(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), tap);
      if (view == null) throw new IllegalStateException("nothing shows \"" + tap + "\"");
      click(view);
    }
    // Animations (the drawer's among them) move on only while the window is drawn.
    Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      activity.getWindow().getDecorView().draw(new Canvas(frame));
    }
    runServices(activity.getApplication());
    if (ShadowToast.getLatestToast() != null) System.out.println("ConigriStart: toast " + ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    if (!stack.isEmpty()) activity = dropFinished();
    Thread.sleep(50); // timers the app set (DismissSafeguard's among them) run in real time
    Intent own = null;
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("ConigriStart: started " + next + " " + next.getDataString() + " " + next.getExtras());
      if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
        own = next;
      }
    }
    return own != null ? launch(own) : activity;
  }

  /** Scrolls the window's lists, as the user does, until one shows the text. */
  static View scrollFind(View view, String text) {
    if (!view.isShown()) return null;
    if (view instanceof AbsListView) {
      for (int i = 0; i < ((AbsListView) view).getCount(); i++) {
        ((AbsListView) view).setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        View found = find(view, text);
        if (found != null) return found;
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = scrollFind(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static View find(View view, String text) {
    if (!view.isShown()) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Taps the view as a finger would: the nearest clickable view, or the list row it is in. */
  static void click(View view) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return;
      }
      if (v.isClickable()) {
        v.performClick();
        return;
      }
    }
    // A view that takes no clicks (a rating bar) takes the finger's touch at its middle.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }
  }

  /** Lets the main looper run a while, then writes the window as PNG and as its visible texts. */
  static void write(Activity activity, String name) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) write(dialog.getWindow().getDecorView(), name + "-dialog");
    write(activity.getWindow().getDecorView(), name);
  }

  static void write(View view, String name) throws Exception {
    OUT.mkdirs();
    if (view.getWidth() == 0) {
      view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      view.layout(0, 0, 480, 800);
    }
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File png = new File(OUT, name + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    File txt = new File(OUT, name + ".txt");
    try (PrintWriter out = new PrintWriter(txt, "UTF-8")) {
      texts(view, out);
    }
    System.out.println("ConigriStart: wrote " + png + " and " + txt);
  }

  static void texts(View view, PrintWriter out) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
