/*
 * Robolectric tests for the backup, restore and remove dialogs of ConigriConfiguration. A backup
 * is a .conigri zip holding one JSON entry of the widget's preferences. It is written to a
 * "Conigri" folder on external storage, under a name made from the widget name and a timestamp
 * with spaces turned into underscores. Restore lists those files without the extension, writes the
 * picked file's settings into the open widget and sets RESULT_OK. Unreadable files only raise a
 * toast. device() prepares permissions, storage and contacts, open() stores a widget's settings
 * before launching its screen, and the dialog helpers read the latest dialog's list.
 */
package com.privenex.conigri.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.conigri.R;
import com.privenex.conigri.stubs.ContactsStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

  /**
   * Four digits then two-digit groups separated by dashes and one space; this is the timestamp
   * part of a proposed backup name.
   */
  static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d";

  @Before
  public void setUp() throws Exception {
    device();
  }

  /** A device with the permissions granted, mounted storage and the sample contacts. */
  static void device() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Both storage permissions are granted because backups are read from and written to external
    // storage.
    shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The backup task runs at once; its toast still goes through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Registers the contacts stub under the contacts authority and loads the sample file, so group
    // names can be looked up.
    Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
    ContactsStoreProvider.load(app, new File("stubs/contacts-sample.txt"));
    // The cached preferences outlive a test; widget id 0 makes the next screen load its own.
    ZTPreferences.getPreferences(app, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  static SharedPreferences prefs(int id) {
    return RuntimeEnvironment.getApplication().getSharedPreferences("com.privenex.conigri.Main" + id, 0);
  }

  /** The settings screen of a saved widget (name and other settings as key, value pairs). */
  static Activity open(int id, String name, String... settings) {
    // "newWidget" false opens the screen as a saved widget. Extra settings are given as string
    // key, value pairs, so their count must be even, or settings[i + 1] throws.
    SharedPreferences.Editor editor = prefs(id).edit().putString("widgetName", name).putBoolean("newWidget", false);
    for (int i = 0; i < settings.length; i += 2) editor.putString(settings[i], settings[i + 1]);
    editor.commit();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConigriConfiguration.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    Activity settingsScreen = Robolectric.buildActivity(ConigriConfiguration.class, intent).setup().get();
    // Runs work the screen posts while starting, before tests tap its rows.
    idle();
    return settingsScreen;
  }

  /** Taps the settings row of the preference with this key. */
  static void tap(Activity settingsScreen, String key) {
    ListView list = (ListView) settingsScreen.findViewById(android.R.id.list);
    for (int i = 0; i < list.getCount(); i++) {
      Object item = list.getItemAtPosition(i);
      // Only Preference items are compared by key, and every row with that key is clicked. Idling
      // afterwards lets the opened dialog show.
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) list.performItemClick(null, i, i);
    }
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    // The cast assumes the most recent dialog is an AlertDialog, as the backup and restore dialogs
    // are.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static ListView dialogList() {
    return (ListView) dialog().findViewById(R.id.list);
  }

  static String row(int position) {
    // Each dialog row view is a TextView showing a backup name without its extension.
    return ((TextView) dialogList().getAdapter().getView(position, null, dialogList())).getText().toString();
  }

  static void pick(int position) {
    // Idling after the pick delivers the toast that restore or remove posts.
    dialogList().performItemClick(null, position, position);
    idle();
  }

  static File backupDir() {
    return new File(Environment.getExternalStorageDirectory(), "Conigri");
  }

  /** Backs up widget 7, "Family widget" with extra-large entries, under the proposed name. */
  static String backUpFamilyWidget() {
    // The "xl" item size is checked later in the JSON and in restored settings. The proposed name
    // is accepted unchanged.
    tap(open(7, "Family widget", "dimContactItemSize", "xl"), "backupDialogPref");
    String name = ((EditText) dialog().findViewById(R.id.backup_name)).getText().toString();
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    return name;
  }

  @Test
  public void backupWritesTheSettingsAsZippedJsonAndToastsThePath() throws Exception {
    String name = backUpFamilyWidget();

    assertTrue(name, name.matches("Family widget " + DATE));
    // Spaces become underscores in the file name, and the zip entry uses the same base name with
    // ".json".
    File backup = new File(backupDir(), name.replace(' ', '_') + ".conigri");
    assertEquals("Backup saved to " + backup.getPath(), ShadowToast.getTextOfLatestToast());
    assertArrayEquals(new String[] {backup.getName()}, backupDir().list());
    try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(backup))) {
      ZipEntry entry = zip.getNextEntry();
      assertEquals(name.replace(' ', '_') + ".json", entry.getName());
      // The "\\A" delimiter makes next() return the whole remaining stream, which is the entire
      // JSON entry.
      String json = new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
      assertTrue(json, json.contains("\"widgetName\":\"Family widget\"") && json.contains("\"dimContactItemSize\":\"xl\""));
    }
  }

  @Test
  public void eachWidgetProposesItsOwnNameAndAPickedBackupLendsItsName() {
    String family = backUpFamilyWidget();

    // Widget 8 proposes its own name plus a timestamp, while the list offers the existing backup.
    // Picking a row copies that name into the field, and the dialog is then cancelled.
    tap(open(8, "Friends"), "backupDialogPref");
    EditText name = (EditText) dialog().findViewById(R.id.backup_name);
    assertTrue(name.getText().toString().matches("Friends " + DATE));
    assertEquals(family, row(0));
    pick(0);
    assertEquals(family, name.getText().toString());
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

    // With an empty widget name, the proposal is only the timestamp, with no leading space.
    tap(open(9, ""), "backupDialogPref");
    assertTrue(((EditText) dialog().findViewById(R.id.backup_name)).getText().toString().matches(DATE));
  }

  @Test
  public void backupThatCannotBeWrittenToastsTheFailure() {
    // The name is set to one containing a slash into a folder that does not exist, so writing
    // fails, a toast reports it, and no file is left in the backup folder.
    tap(open(7, "Family widget"), "backupDialogPref");
    ((EditText) dialog().findViewById(R.id.backup_name)).setText("no such folder/Family");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    assertEquals("The backup could not be saved.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(new String[0], backupDir().list());
  }

  @Test
  public void restoreLoadsAnotherWidgetsBackupAndSavesThisWidget() {
    String family = backUpFamilyWidget();

    Activity friends = open(8, "Friends");
    tap(friends, "restoreDialogPref");
    assertEquals(family, row(0));
    pick(0);

    assertEquals("Settings restored.", ShadowToast.getTextOfLatestToast());
    // Every stored setting is copied, including the widget name, and the backup file stays in
    // place after the restore.
    assertEquals("xl", prefs(8).getString("dimContactItemSize", null));
    assertEquals("Family widget", prefs(8).getString("widgetName", null));
    assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
    assertArrayEquals(new String[] {family.replace(' ', '_') + ".conigri"}, backupDir().list());

    // A backup of a group this device no longer has: the settings show it without a name.
    tap(open(9, "Old club", "selectionString", "99", "selectionGroups", "99"), "backupDialogPref");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    tap(friends, "restoreDialogPref");
    pick(1);
    assertEquals("Settings restored.", ShadowToast.getTextOfLatestToast());
    assertEquals("99", prefs(8).getString("selectionString", null));
  }

  @Test
  public void brokenBackupToastsTheFailureAndKeepsTheSettings() throws Exception {
    backupDir().mkdirs();
    // A file that is not a zip archive shows the read-failure toast, keeps "Friends" and leaves
    // the result RESULT_CANCELED.
    try (FileOutputStream out = new FileOutputStream(new File(backupDir(), "Broken.conigri"))) {
      out.write("not a zip archive".getBytes("UTF-8"));
    }

    Activity friends = open(8, "Friends");
    tap(friends, "restoreDialogPref");
    assertEquals("Broken", row(0));
    pick(0);

    assertEquals("The backup could not be read.", ShadowToast.getTextOfLatestToast());
    assertEquals("Friends", prefs(8).getString("widgetName", null));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(friends).getResultCode());

    // A valid zip whose JSON is cut short fails the same way. The TreeSet removes listing order,
    // showing that both unreadable files remain.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(backupDir(), "Cut.conigri")))) {
      zip.putNextEntry(new ZipEntry("Cut.json"));
      zip.write("{\"widgetName\":\"Cut".getBytes("UTF-8")); // the JSON breaks off
    }
    tap(friends, "restoreDialogPref");
    assertEquals("Cut", row(1));
    pick(1);
    assertEquals("The backup could not be read.", ShadowToast.getTextOfLatestToast());
    assertEquals("Friends", prefs(8).getString("widgetName", null));
    assertArrayEquals(new String[] {"Broken.conigri", "Cut.conigri"}, new TreeSet<>(Arrays.asList(backupDir().list())).toArray());
  }

  @Test
  public void removeDeletesThePickedBackup() {
    String family = backUpFamilyWidget();

    // Removing the picked backup deletes its file and leaves the folder empty.
    tap(open(8, "Friends"), "removeDialogPref");
    assertEquals(family, row(0));
    pick(0);

    assertEquals("Backup removed.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(new String[0], backupDir().list());
  }
}
