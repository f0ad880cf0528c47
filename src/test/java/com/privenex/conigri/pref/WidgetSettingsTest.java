/*
 * Robolectric tests of the ConigriConfiguration activity as the home screen launches it to
 * configure widget 5. configure() builds a device from a contacts file, places the widget with or
 * without stored groups, and opens the screen. The fields app, controller, screen and settings
 * hold the current run and are overwritten by each open(), so tap() and the tests act on the most
 * recently opened screen. The tests cover the group list and its hints, value summaries and
 * dependent entries, the save, Back and Up results, and the contacts permission request.
 */
package com.privenex.conigri.pref;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.conigri.R;
import com.privenex.conigri.RefreshContactsService;
import com.privenex.conigri.TestDevice;
import com.privenex.conigri.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

  static final int ID = 5;
  Application app;
  /**
   * The controller is kept so a test can take the activity through pause, stop and destroy before
   * opening the screen again.
   */
  ActivityController<ConigriConfiguration> controller;
  Activity screen;
  PreferenceFragment settings;

  /** The widget is placed (new without groups) and the home screen starts its configuration. */
  void configure(String contacts, String groups) throws Exception {
    // TestDevice.start loads the given contacts file and returns the application; a null groups
    // argument places a new widget with no groups stored.
    app = TestDevice.start(contacts);
    TestDevice.widget(app, ID, groups);
    open();
  }

  void open() {
    // This is the configure action with EXTRA_APPWIDGET_ID, as a launcher sends it; setup() runs
    // the lifecycle up to resume so the fragment is attached.
    controller = Robolectric.buildActivity(ConigriConfiguration.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(EXTRA_APPWIDGET_ID, ID)).setup();
    screen = controller.get();
    settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
  }

  /** A tap on the preference's row in the settings list. */
  void tap(String key) {
    ListView list = settings.getView().findViewById(android.R.id.list);
    for (int i = 0; i < list.getCount(); i++) {
      // The row is matched by identity against the preference object. Clicking through the list
      // runs the fragment's own click handling. If no row matches, nothing is clicked.
      if (list.getItemAtPosition(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
    }
    // Idling the main looper lets dialogs posted by the click appear before they are checked.
    shadowOf(getMainLooper()).idle();
  }

  static String dialog() {
    // Returns the message text of the most recent dialog.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  static String contacts(String... lines) throws Exception {
    File file = File.createTempFile("contacts", ".txt");
    // Each argument becomes one line of the temporary file, and the path is handed to
    // TestDevice.start.
    Files.write(file.toPath(), Arrays.asList(lines));
    return file.getPath();
  }

  @Test
  public void aNewWidgetListsTheGroupsStarredFirstAndChosenAndIsDrawnWhenSavedFromTheMenu() throws Exception {
    configure("stubs/contacts-sample.txt", null);
    ListPreference groups = (ListPreference) settings.findPreference("selectionString");
    // The starred entry comes first, then the groups in the order shown, each with its contact
    // count in parentheses.
    assertEquals("[Starred contacts (2 contacts), Book club (0 contacts), Coworkers (2 contacts), Family (2 contacts),"
        + " Friends (2 contacts)]", Arrays.toString(groups.getEntries()));
    // A new widget with no stored groups starts on the starred entry.
    assertEquals("Starred contacts", groups.getSummary().toString());

    shadowOf(screen).clickMenuItem(R.id.menuSave);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The result must carry the widget id with RESULT_OK, which is how the launcher learns that
    // configuration succeeded.
    assertEquals(ID, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));
    assertTrue(screen.isFinishing());
    // Saving stores -999, the value the summary above shows as Starred contacts.
    assertEquals("[-999]", ZTPreferences.getPreferences(app, ID).getSelectionGroups().toString());
    assertEquals("Starred contacts", ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID)
        .findViewById(R.id.buttonBarTop)).getText().toString());
    // Saving also starts the contacts refresh service.
    assertEquals(RefreshContactsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void withOneGroupATapOnTheGroupsSaysOnlyStarredContactsShow() throws Exception {
    // Only Friends is listed here, so the tap shows the just-starred message instead of the group
    // list.
    configure(contacts("group|Everyone|me@example.com|com.google||0|1", // added to automatically: not listed
        "group|Friends|me@example.com|com.google||0|0", "contact|Ben|Ben|Carter|1|Friends|||no|0|0"), null);
    tap("selectionString");
    assertEquals(app.getString(R.string.contactsJustStarred), dialog());
  }

  @Test
  public void anEmptyGroupAndOneOfMoreThanFiftyContactsShowTheirHints() throws Exception {
    String[] lines = new String[53];
    lines[0] = "group|Club|me@example.com|com.google||0|0";
    lines[1] = "group|Empty|me@example.com|com.google||0|0";
    for (int i = 2; i < lines.length; i++) lines[i] = "contact|Member " + i + "|Member|" + i + "|0|Club|||no|0|0";
    configure(contacts(lines), null);
    ListPreference groups = (ListPreference) settings.findPreference("selectionString");

    // Idling after each setValue lets the hint dialog triggered by the change appear.
    groups.setValue("2"); // as the user picks "Empty (0 contacts)"
    shadowOf(getMainLooper()).idle();
    assertEquals(app.getString(R.string.contactsGroupEmptyHint), dialog());
    assertEquals("Empty", groups.getSummary().toString());
    // Value 1 selects Club with its 51 members, which brings up the too-many hint.
    groups.setValue("1");
    shadowOf(getMainLooper()).idle();
    assertEquals(app.getString(R.string.contactsGroupTooManyHint), dialog());
  }

  @Test
  public void changedSettingsShowTheirValueAsSummaryAndNamesShownDisableTheIcon() throws Exception {
    // An existing widget is opened, with -999 stored as its groups.
    configure("stubs/contacts-sample.txt", "-999");
    // Each row holds a key, the new value and the summary expected afterwards.
    String[][] changes = {{"sortingString", "givenname", "Given name"},
        {"contactAction", "dialdefault", "Tap on a photo: Dial default number"},
        {"dimContactItemSize", "s", "Small"}, {"showWidgettitle", "widgetname", "Widget name"}};
    for (String[] change : changes) {
      ((ListPreference) settings.findPreference(change[0])).setValue(change[1]);
      assertEquals(change[2], settings.findPreference(change[0]).getSummary().toString());
    }
    // customSorting stays disabled until sortingString is set to custom.
    assertFalse(settings.findPreference("customSorting").isEnabled());
    ((ListPreference) settings.findPreference("sortingString")).setValue("custom");
    assertTrue(settings.findPreference("customSorting").isEnabled());

    Preference icon = settings.findPreference("showUsericon");
    // The icon entry is disabled while showUsername is checked and enabled once it is unchecked.
    assertFalse(icon.isEnabled());
    ((CheckBoxPreference) settings.findPreference("showUsername")).setChecked(false);
    assertTrue(icon.isEnabled());
  }

  /** The user leaves the top-level screen with Back, or with the action bar's Up. */
  void leave(boolean up) {
    // PreferenceActivity turns the home item into onBackPressed, so both paths are expected to
    // give the same result.
    if (up) shadowOf(screen).clickMenuItem(android.R.id.home); else screen.onBackPressed();
  }

  @Test
  public void backDropsANewWidgetAndSavesAnExistingOne() throws Exception {
    for (boolean up : new boolean[] {false, true}) {
      // Each pass places a new widget without groups; leaving must cancel the result and leave the
      // widget inactive.
      configure("stubs/contacts-sample.txt", null);
      leave(up);
      assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
      assertTrue(screen.isFinishing());
      assertFalse(ZTPreferences.isActiveWidget(app, ID));
      // The old activity is destroyed before the next pass opens a new one under the same id.
      controller.pause().stop().destroy();
      // The next pass places a new widget under the same id, with nothing stored for it.
      TestDevice.settings(app, ID).clear().commit();
    }
    for (boolean up : new boolean[] {false, true}) {
      // With group 4 stored, the widget already exists, so leaving keeps and saves its groups and
      // returns RESULT_OK.
      configure("stubs/contacts-sample.txt", "4");
      leave(up);
      assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
      assertTrue(screen.isFinishing());
      assertEquals("[4]", ZTPreferences.getPreferences(app, ID).getSelectionGroups().toString());
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void missingPermissionsAreAskedForAndExplained() throws Exception {
    app = TestDevice.start("stubs/contacts-sample.txt");
    TestDevice.widget(app, ID, null);
    // The permission is denied before open(), so the screen asks for it as it starts.
    shadowOf(app).denyPermissions("android.permission.READ_CONTACTS");
    open();
    assertFalse(settings.findPreference("selectionString").isEnabled());
    // The permission request is recorded as a started activity whose names extra must include
    // READ_CONTACTS.
    assertTrue(Arrays.asList(shadowOf(app).getNextStartedActivity()
        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains("android.permission.READ_CONTACTS"));

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CONTACTS", true);
    // With the rationale flag set, a denial delivered under the app's request code must bring up a
    // dialog that explains the missing permission.
    settings.onRequestPermissionsResult(Constants.REQUEST_CODE_PERMISSIONS, new String[] {"android.permission.READ_CONTACTS"},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(dialog(), dialog().contains(app.getString(R.string.missingPermissionContacts)));
  }
}
