/*
 * Robolectric tests for the home-screen widget provider. They cover drawing widget 5, the refresh,
 * update, delete and disable broadcasts, converting old settings, and what a tap on a contact
 * starts. setUp places widget 5 before each test. draw() renders it through
 * ConigriProvider.updateAppWidget and reads the inflated views back from the shadow
 * AppWidgetManager. tap() stores a contact action, redraws, fires the list's PendingIntent with a
 * contact URI filled in, and returns the next activity the app started, or null. Toasts and
 * handler work only appear after the shared main looper is idled.
 */
package com.privenex.conigri;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.conigri.models.Contact;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.SimpleDiskCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

  /**
   * Widget id placed by setUp. Expected service entries such as ".RefreshContactsService 5
   * ConigriProvider" depend on this value.
   */
  static final int ID = 5;
  Application app;
  AppWidgetManager manager;

  @Before
  public void placeWidget() throws Exception {
    app = TestDevice.start("stubs/contacts-sample.txt");
    manager = AppWidgetManager.getInstance(app);
    // The third argument is the stored group selection. The migration test reads the same value
    // back through getSelectionGroups, so this widget starts with one group.
    TestDevice.widget(app, ID, "-999").setSelectionStringName("Starred in Android");
  }

  /**
   * Settings are read while drawing, so any settings change must be committed before this call,
   * and the view must be drawn again to see it.
   */
  View draw() {
    ConigriProvider.updateAppWidget(app, manager, ID, false);
    return shadowOf(manager).getViewFor(ID);
  }

  /** A tap on a contact as the launcher sends it: the widget's template filled in by the item. */
  Intent tap(String contactAction, long contactId, String subAction) throws Exception {
    // The contact action is committed before draw(), because the list's tap template is built from
    // it at draw time; the assertion on the template action in the first test depends on this.
    TestDevice.settings(app, ID).putString("contactAction", contactAction).commit();
    ((PendingIntent) draw().findViewById(R.id.contactList).getTag()).send(app, 0,
        new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)).putExtra("subaction", subAction));
    // Runs posted work so that refusal toasts are set before the caller reads them.
    // getNextStartedActivity below returns null when the tap started nothing, which several tests
    // assert.
    shadowOf(getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void drawsTitleButtonsAndTheTemplateOfTheContactActionOrWithoutPermissionItsView() throws Exception {
    // Dark buttons select the black refresh icon, which is checked by resource id. The contact
    // action decides the action of the list's PendingIntent template.
    TestDevice.settings(app, ID).putBoolean("showDarkButtons", true).putString("contactAction", "whatsapp").commit();
    View widget = draw();
    assertEquals("Starred contacts", ((TextView) widget.findViewById(R.id.buttonBarTop)).getText().toString());
    assertEquals(R.drawable.ic_refresh_black,
        shadowOf(((ImageView) widget.findViewById(R.id.buttonRefresh)).getDrawable()).getCreatedFromResId());
    AdapterView<?> grid = widget.findViewById(R.id.contactList);
    assertSame(widget.findViewById(R.id.empty_view), grid.getEmptyView());
    assertEquals("com.privenex.conigri.OPEN_WHATSAPP", shadowOf((PendingIntent) grid.getTag()).getSavedIntent().getAction());
    widget.findViewById(R.id.buttonSettings).performClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(ConigriConfiguration.class.getName(), settings.getComponent().getClassName());
    assertEquals(ID, settings.getIntExtra(EXTRA_APPWIDGET_ID, 0));

    // After READ_CONTACTS is denied, the next draw uses the no_perm view as the list's empty view
    // instead of empty_view, and the title setting "none" hides the title bar.
    shadowOf(app).denyPermissions("android.permission.READ_CONTACTS");
    TestDevice.settings(app, ID).putString("showWidgettitle", "none").commit();
    widget = draw();
    assertEquals(View.GONE, widget.findViewById(R.id.buttonBarTop).getVisibility());
    assertSame(widget.findViewById(R.id.no_perm), ((AdapterView<?>) widget.findViewById(R.id.contactList)).getEmptyView());
  }

  /**
   * Each started service is recorded as "<service> <widget id> <starting class>". Reading the
   * record through TestDevice.startedServices also clears it, which the exact "[]" check depends
   * on.
   */
  @Test
  public void refreshAndUpdateReloadTheirWidgetsAndSkipIdsWithoutOne() {
    draw().findViewById(R.id.buttonRefresh).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals("Refreshing widget…", ShadowToast.getTextOfLatestToast());
    assertTrue(TestDevice.startedServices(app).contains(".RefreshContactsService 5 ConigriProvider"));

    TestDevice.widget(app, 6, "4");
    // A refresh for id 99, which has no placed widget, starts nothing. A plain update broadcast
    // with no ids then refreshes both placed widgets, 5 and 6.
    new ConigriProvider().onReceive(app, new Intent("com.privenex.conigri.APPWIDGET_REFRESHONCE_ACTION")
        .putExtra(EXTRA_APPWIDGET_ID, 99));
    assertEquals("[]", TestDevice.startedServices(app).toString());
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    assertTrue(TestDevice.startedServices(app).containsAll(Arrays.asList(
        ".RefreshContactsService 5 ConigriProvider", ".RefreshContactsService 6 ConigriProvider")));
  }

  /**
   * Widget 7 only has a single group id under "selectionString", which becomes the group list [3].
   * Widget 8's old favourites group 2 becomes -999, the same group setUp gives widget 5.
   */
  @Test
  public void oldSelectionsAreConvertedToGroupsAndOldFavouritesToTheStarredSet() {
    // As an older version left them: one group id under "selectionString", no groups yet.
    TestDevice.widget(app, 7, "");
    TestDevice.settings(app, 7).putString("selectionString", "3").commit();
    TestDevice.widget(app, 8, "2"); // the favourites group
    // Conversion happens while the provider handles an ordinary update broadcast, not at draw
    // time.
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

    assertEquals("[3]", ZTPreferences.getPreferences(app, 7).getSelectionGroups().toString());
    assertEquals("[-999]", ZTPreferences.getPreferences(app, 8).getSelectionGroups().toString());
  }

  /**
   * Sample contacts by id: 1 has two numbers and a default, 3 has numbers but no default, 4 has
   * none. A refused tap returns null and says why in a toast.
   */
  @Test
  public void dialAndCallUseTheDefaultNumberOrSayWhyNot() throws Exception {
    assertEquals("tel:+1 202 555 0101", tap("dialdefault", 1, null).getDataString()); // of two, the default
    // A "subaction" extra overrides the stored contact action, so "opencontact" still produces a
    // dial intent.
    assertEquals(Intent.ACTION_DIAL, tap("opencontact", 5, "com.privenex.conigri.DIAL_DEFAULT").getAction());
    assertNull(tap("dialdefault", 3, null));
    assertEquals("This contact has no default number. Set one in the contacts app.", ShadowToast.getTextOfLatestToast());
    assertNull(tap("dialdefault", 4, null));
    assertEquals("This contact has no phone number.", ShadowToast.getTextOfLatestToast());

    assertNull(tap("calldefault", 1, null)); // CALL_PHONE not granted
    shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
    // The same tap yields ACTION_CALL once CALL_PHONE is granted, so the permission decides
    // between starting a call and starting nothing.
    assertEquals(Intent.ACTION_CALL, tap("calldefault", 1, null).getAction());

    shadowOf(app).checkActivities(true); // no phone app
    // With unresolvable activities refused, starting the dialer fails and the failure becomes a
    // toast instead of an exception.
    assertNull(tap("dialdefault", 1, null));
    assertEquals("The phone app could not be opened.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void whatsAppOpensTheOnlyRowListsSeveralOrSaysThereIsNone() throws Exception {
    // Contact 1 has exactly one matching data row, so the tap opens that row directly with its
    // item MIME type.
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.profile", tap("whatsapp", 1, null).getType());

    // Contact 2 has two rows, so the tap returns an intent for DialogActivity, and that intent is
    // used to build the dialog that lists them.
    ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, tap("whatsapp", 2, null)).setup();
    ListView rows = dialog.get().findViewById(android.R.id.list);
    assertEquals(2, rows.getCount());
    // Picking the second row starts a view of that data row's URI and finishes the dialog
    // activity.
    shadowOf(rows).performItemClick(1);
    assertEquals("content://com.android.contacts/data/" + ((Contact.ContactData) rows.getItemAtPosition(1)).id,
        shadowOf(app).getNextStartedActivity().getDataString());
    assertTrue(dialog.get().isFinishing());

    assertNull(tap("whatsapp", 3, null));
    assertEquals("This contact does not use WhatsApp.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void underTheKeyguardATapGoesThroughDismissSafeguard() throws Exception {
    // While the keyguard is locked, the tap starts DismissSafeguard and carries the intended
    // action in the "action" extra, instead of acting directly.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    Intent safeguard = tap("opencontact", 1, null);
    assertEquals("com.privenex.conigri.SHOW_CONTACT_ACTION", safeguard.getStringExtra("action"));

    ActivityController<DismissSafeguard> controller = Robolectric.buildActivity(DismissSafeguard.class, safeguard).setup();
    // Polls up to 50 × 20 ms, about one second, because the activity finishes on a timer rather
    // than during setup.
    for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) Thread.sleep(20); // it closes itself
    // The contact view is read only after the activity has been destroyed and a further 200 ms has
    // passed; the test expects it as the next started activity at that point.
    controller.pause().stop().destroy();
    Thread.sleep(200);
    Intent shown = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, shown.getAction());
    assertEquals("content://com.android.contacts/contacts/1", shown.getDataString());
  }

  @Test
  public void tapsAreCountedAndTheTwentiethAfterFourDaysAsksForARating() throws Exception {
    tap("viewquickcontact", 1, null);
    assertEquals(1, app.getSharedPreferences("apprater", 0).getLong("widget_click_count", 0));
    // Setting 19 clicks makes the next tap the twentieth. The first launch is moved back 5 days (5
    // × 24 × 3600 × 1000 = 432,000,000 ms), past the four-day limit named in the test.
    app.getSharedPreferences("apprater", 0).edit().putLong("widget_click_count", 19)
        .putLong("date_firstlaunch", System.currentTimeMillis() - 5L * 24 * 3600 * 1000).commit();

    // The quick-contact tap returns a DismissSafeguard intent. Setting that activity up is what
    // shows the rating dialog.
    Robolectric.buildActivity(DismissSafeguard.class, tap("viewquickcontact", 1, null)).setup();
    assertEquals(app.getString(R.string.ratingDialogTitle),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void deletingAWidgetDropsItsSettingsAndDisablingTheLastDropsCacheObserverAndAll() throws Exception {
    // Creates the bitmap cache so that its later removal can be observed.
    SimpleDiskCache.init(app);
    // Reports the contact observer service as running, so disabling the last widget has a service
    // to stop.
    ActivityManager.RunningServiceInfo observer = new ActivityManager.RunningServiceInfo();
    observer.service = new ComponentName(app, ConigriContactObserverService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(observer));

    // Deleting widget 5 clears its stored selection string, which then reads back as "".
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, ID));
    assertEquals("", ZTPreferences.getPreferences(app, ID).getSelectionString());

    // Widget 6 is placed first, so the check shows that disabling clears settings of every widget,
    // not only the deleted one.
    TestDevice.widget(app, 6, "-999");
    new ConigriProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertFalse(ZTPreferences.isActiveWidget(app, 6));
    assertFalse(new File(app.getCacheDir(), "bitmaps").exists());
    assertEquals(ConigriContactObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void aContactsChangeRefreshesEveryWidget() {
    TestDevice.widget(app, 6, "4");
    Robolectric.buildService(ConigriContactObserverService.class).create();
    // Drains the services recorded so far, so that only refreshes caused by the contact change are
    // compared below.
    TestDevice.startedServices(app);

    ContentValues starred = new ContentValues();
    starred.put(Contacts.STARRED, 1);
    // Starring contact 2 through the resolver notifies the observer. Idling delivers that
    // notification, which refreshes widgets 5 and 6 in id order with the observer as the starting
    // class.
    app.getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, 2), starred, null, null);
    shadowOf(getMainLooper()).idle();
    assertEquals("[.RefreshContactsService 5 ConigriContactObserverService, .RefreshContactsService 6 ConigriContactObserverService]",
        TestDevice.startedServices(app).toString());
  }
}
