/*
 * Robolectric tests of the action entries on the settings screen for placed widget 7. They cover
 * the log file's size summary, its viewer and clear entries, the write-log switch, the
 * storage-permission gating, the rate, custom-sorting and support entries, and the mail the
 * support screen builds. Each test starts from the device that BackupRestoreTest.device() prepares
 * and drives the screen through that class's open, tap, prefs and idle helpers. The log file
 * returned by logFile() is what the summary measures, the viewer opens, the clear entry empties
 * and the support mail attaches.
 */
package com.privenex.conigri.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.privenex.conigri.ConigriActivity;
import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.R;
import com.privenex.conigri.SortingContactsActivity;
import com.quavizo.QuaviZo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.privenex.conigri.pref.BackupRestoreTest.idle;
import static com.privenex.conigri.pref.BackupRestoreTest.open;
import static com.privenex.conigri.pref.BackupRestoreTest.prefs;
import static com.privenex.conigri.pref.BackupRestoreTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {

  Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Runs before every test, so each test starts from a freshly prepared device.
    BackupRestoreTest.device();
  }

  static PreferenceFragment settings(Activity settingsScreen) {
    // The preference activity places its fragment in android.R.id.content, so it is looked up by
    // that container id.
    return (PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(android.R.id.content);
  }

  static File logFile() {
    // This is the same external-storage path that QuaviZoTest expects the logger to use when
    // storage is mounted.
    return new File(Environment.getExternalStorageDirectory(), "Conigri/conigri.log");
  }

  @Test
  public void logEntriesShowTheSizeOpenTheFileAndClearIt() {
    // Writing a line first means the file exists with a non-zero length before the screen opens,
    // so the summary check compares a real byte count.
    new QuaviZo(app).info("a line before");
    Activity screen = open(7, "Family widget");
    // The summary shows the length in bytes at the time the screen opens; a 40-byte file reads
    // "Size of the log file: 40 B".
    assertEquals("Size of the log file: " + logFile().length() + " B",
        settings(screen).findPreference("logInfo").getSummary().toString());

    tap(screen, "showLogFile");
    // getNextStartedActivity returns the intent recorded by the tap and removes it, so each later
    // call sees only the next start.
    Intent viewer = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals(Uri.parse("file://" + logFile().getPath()), viewer.getData());
    assertEquals("text/plain", viewer.getType());

    tap(screen, "clearLogFile");
    // Clearing leaves the file at zero bytes, and the summary below updates without reopening the
    // screen.
    assertEquals(0, logFile().length());
    assertEquals("Size of the log file: 0 B", settings(screen).findPreference("logInfo").getSummary().toString());
  }

  @Test
  public void writeLogFileOnPutsThePlacedWidgetsLinesInTheFile() throws Exception {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(app, ConigriProvider.class);
    // Registers id 7 as a bound ConigriProvider widget, so saving from the menu gives the provider
    // a widget to update.
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);
    Activity screen = open(7, "Family widget");

    // The tap turns the switch on, the menu save stores it, and idle runs the posted work that
    // writes the update line.
    tap(screen, "writeLogFile");
    shadowOf(screen).clickMenuItem(R.id.menuSave);
    idle();

    assertTrue(prefs(7).getBoolean("writeLogFile", false));
    // An update line has a space, level I, tag ConigriProvider, then the widget id and the method
    // name joined by a semicolon.
    assertTrue(new String(Files.readAllBytes(logFile().toPath()), "UTF-8").contains(" I/ConigriProvider: 7;updateAppWidget()\n"));
  }

  @Test
  public void storagePermissionOffDisablesBackupAndLogEntries() {
    // Permissions are denied before the screen opens, so the screen is built without them.
    shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    // The stored value is true, yet the switch must show unchecked while the permission is
    // missing.
    prefs(7).edit().putBoolean("writeLogFile", true).commit();
    Activity screen = open(7, "Family widget");

    for (String key : new String[] {"catBackup", "writeLogFile", "showLogFile", "clearLogFile"}) {
      assertFalse(key, settings(screen).findPreference(key).isEnabled());
    }
    assertFalse(((SwitchPreference) settings(screen).findPreference("writeLogFile")).isChecked());
    tap(screen, "backupDialogPref");
    // With the permission missing, tapping the backup entry opens no dialog at all.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void supportRateAndCustomSortingStartTheirScreensForTheWidget() {
    // The extra key/value pair sets sortingString to custom, which WidgetSettingsTest shows is
    // what enables the customSorting entry.
    Activity screen = open(7, "Family widget", "sortingString", "custom");

    tap(screen, "rateApp");
    Intent store = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.privenex.conigri"), store.getData());

    tap(screen, "customSorting");
    Intent sorting = shadowOf(screen).getNextStartedActivity();
    assertEquals(SortingContactsActivity.class.getName(), sorting.getComponent().getClassName());
    // The default of 0 in getIntExtra makes a missing widget id fail the check instead of passing
    // unnoticed.
    assertEquals(7, sorting.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

    tap(screen, "widgetSupport");
    Intent support = shadowOf(screen).getNextStartedActivity();
    assertEquals(ConigriActivity.class.getName(), support.getComponent().getClassName());
    assertEquals("com.privenex.conigri.VIEW_SUPPORT_ACTION", support.getAction());
    assertEquals(7, support.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  /** The mail the support screen prepares after OK. */
  Intent supportMail() {
    // This is the same action and widget id that the widgetSupport entry starts.
    Intent support = new Intent(app, ConigriActivity.class).setAction("com.privenex.conigri.VIEW_SUPPORT_ACTION")
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    // setup() takes the activity through create, start and resume, after which its dialog is the
    // latest one, and OK is clicked on it.
    Activity screen = Robolectric.buildActivity(ConigriActivity.class, support).setup().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the work posted by the OK click start the mail intent before it is read.
    idle();
    return shadowOf(screen).getNextStartedActivity();
  }

  @Test
  public void supportMailHasTheDeviceLinesAndTheLogFileOnceItHasContent() {
    Intent mail = supportMail();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
        "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"));
    // Nothing has been logged in this test yet, so the mail carries no attachment.
    assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

    new QuaviZo(app).info("a line for the support");
    assertEquals(Uri.parse("file://" + logFile().getPath()), supportMail().getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
