/*
 * Robolectric checks of the main window, ConigriActivity: the page it starts on for each
 * "com.privenex.conigri." action, the navigation drawer, back handling, the log, support and
 * donation flows and the billing hint. start builds and fully sets up the activity for an action,
 * while page, shown and dialogShows read what it displays. ConigriStart.follow does the user's
 * taps by visible text. Because the global preferences are a static singleton, they are cleared
 * before and after every test, so no test sees another test's saved state.
 */
package com.privenex.conigri;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.privenex.conigri.fragments.AboutFragment;
import com.privenex.conigri.fragments.DonationFragment;
import com.privenex.conigri.fragments.HelpFragment;
import com.privenex.conigri.fragments.WidgetListFragment;
import com.privenex.conigri.pref.ZTGPreferences;
import com.privenex.conigri.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

  /**
   * Robolectric gives each test a fresh application, but static fields outlive it, hence the reset
   * below.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** The app keeps one ZTGPreferences per process; each test is a new process. */
  @Before
  @After
  public void forgetGlobalPreferences() {
    // Sets the cached instance to null, so the next access builds new preferences from this test's
    // shared preferences.
    ReflectionHelpers.setStaticField(ZTGPreferences.class, "preferences", null);
  }

  private static ConigriActivity start(String action) {
    // A null action gives a null intent, which buildActivity treats as a plain launch.
    Intent start = action == null ? null : new Intent("com.privenex.conigri." + action);
    return Robolectric.buildActivity(ConigriActivity.class, start).setup().get();
  }

  private static Object page(ConigriActivity activity) {
    return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
  }

  private static View shown(ConigriActivity activity, String text) {
    // Searches the whole window, drawer included, for a view with this text; null means it is not
    // on screen.
    return ConigriStart.find(activity.getWindow().getDecorView(), text);
  }

  /** Whether a dialog shows on top with this text (null: any text). */
  private static boolean dialogShows(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the newest dialog is checked, and it must still be showing, so a dismissed dialog
    // counts as none.
    return dialog != null && dialog.isShowing()
        && (text == null || ConigriStart.find(dialog.getWindow().getDecorView(), text) != null);
  }

  /** A log file with content where the app's logger keeps it. */
  private File logFile() throws Exception {
    // The path comes from the app's own logger, so the test writes where the clear and support
    // actions will look.
    File log = new File(Util.getLogger(app, "test").getFilePath());
    log.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(log)) {
      out.write("a log line\n");
    }
    return log;
  }

  @Test
  public void launcherStartShowsTheEmptyWidgetList() {
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment_container)
        instanceof WidgetListFragment);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_list_empty).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
  }

  @Test
  public void drawerEntryShowsItsPageAndMarksIt() throws Exception {
    ConigriActivity activity = start(null);
    assertTrue(shown(activity, "Widgets").isSelected());

    // Following a drawer entry closes the drawer, which is why "Widgets" is no longer found until
    // "Open" shows it again.
    ConigriStart.follow(activity, "Donate");
    assertTrue(page(activity) instanceof DonationFragment);
    assertNull(shown(activity, "Widgets"));
    ConigriStart.follow(activity, "Open");
    // The drawer now marks the page last chosen, not the start page.
    assertTrue(shown(activity, "Donate").isSelected());
    assertFalse(shown(activity, "Widgets").isSelected());
  }

  @Test
  public void backClosesTheDrawerFirstThenLeaves() throws Exception {
    ConigriActivity activity = start(null);
    assertNotNull(shown(activity, "Donate"));

    // The first back only closes the drawer, which start leaves open; the activity keeps running
    // until a second back.
    ConigriStart.follow(activity, "back");
    assertNull(shown(activity, "Donate"));
    assertFalse(activity.isFinishing());
    ConigriStart.follow(activity, "back");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void viewActionsOpenTheirPages() {
    assertTrue(page(start("VIEW_ABOUT_ACTION")) instanceof AboutFragment);
    assertTrue(page(start("VIEW_DONATE_ACTION")) instanceof DonationFragment);
    assertTrue(page(start("VIEW_HELP_ACTION")) instanceof HelpFragment);
  }

  @Test
  public void viewHelpAddOpensTheAddingAWidgetHelp() {
    Intent help = shadowOf(start("VIEW_HELPADD_ACTION")).getNextStartedActivity();

    assertEquals(R.layout.help_1, help.getIntExtra("showHelp", 0));
    HelpViewActivity page = Robolectric.buildActivity(HelpViewActivity.class, help).setup().get();
    assertNotNull(ConigriStart.find(page.getWindow().getDecorView(), page.getString(R.string.help1Title)));
  }

  @Test
  public void clearLogfileCleansTheLogToastsWhenItDidAndFinishes() throws Exception {
    File log = logFile();
    // The clear action finishes the activity right after setup, without showing a page.
    assertTrue(start("CLEAR_LOGFILE_ACTION").isFinishing());
    assertFalse(log.exists());
    assertEquals("Logfile cleared", ShadowToast.getTextOfLatestToast());

    ShadowToast.reset();
    // The log was deleted above, so a second clear finds nothing to delete and must stay silent.
    assertTrue(start("CLEAR_LOGFILE_ACTION").isFinishing());
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void supportAsksFirstThenStartsTheMailWithDeviceLinesAndLog() throws Exception {
    File log = logFile();
    ConigriActivity activity = start("VIEW_SUPPORT_ACTION");
    assertFalse(activity.isFinishing());

    // The support flow first asks for confirmation, and the mail is only started from the dialog's
    // positive button.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The mail body begins with the version and device lines; the list size is 0 because no widget
    // is placed.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Conigri Version: 1.0 (1)\nDevice: "));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("List Size: 0\n"));
    // The log file is attached as a file URI on the exact path written by logFile.
    assertEquals(Uri.parse("file://" + log.getPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void supportWithoutMailAppShowsTheErrorThenFinishes() throws Exception {
    // With activity checking on, starting an activity that nothing resolves throws, as on a device
    // with no mail app.
    shadowOf(app).checkActivities(true);
    ConigriActivity activity = start("VIEW_SUPPORT_ACTION");

    // The first OK confirms the request; the failed start then brings up the mail error dialog,
    // whose OK finishes the activity.
    ConigriStart.follow(activity, "OK");
    assertTrue(dialogShows(app.getString(R.string.supportMailError)));
    ConigriStart.follow(activity, "OK");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void donateButtonsEndInTheErrorDialogAndHideTheWaitScreen() throws Exception {
    // A Google account is present, so the donation page tries its purchase flow, as on a device
    // with the store.
    shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    ConigriActivity activity = start("VIEW_DONATE_ACTION");
    // A dialog may already show at start (the billing hint seen in a later test), and it is closed
    // so the buttons can be reached.
    if (dialogShows(null)) ConigriStart.follow(activity, "OK");

    // Each button label with the product name its error dialog must mention.
    String[][] buttons = {{"Donate 0.99 €", "piccolo"}, {"Donate 0.79 €", "medio"}, {"Donate 0.50 €", "grande"}};
    for (String[] button : buttons) {
      ConigriStart.follow(activity, button[0]);
      assertTrue(dialogShows("Donation " + button[1]));
      assertTrue(dialogShows(app.getString(R.string.aboutDonateErrorAccount)));
      // The wait screen shown during a purchase attempt must be hidden again once the error shows.
      assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
      ConigriStart.follow(activity, "OK");
    }
  }

  @Test
  public void billingHintShowsWithAnAccountUntilItsBoxWasTicked() throws Exception {
    start(null);
    // Without an account no hint appears.
    assertFalse(dialogShows(null));

    shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    ConigriActivity activity = start(null);
    assertTrue(dialogShows(app.getString(R.string.aboutNoPlayServiceError)));
    // Ticking the skip box before OK stores "hidePlayServicesHint", which the next start reads.
    ConigriStart.follow(activity, app.getString(R.string.labelSkipCheck));
    ConigriStart.follow(activity, "OK");
    assertTrue(app.getSharedPreferences("com.privenex.conigri.Main", 0).getBoolean("hidePlayServicesHint", false));

    // A third start with the same account and the stored flag stays without dialog.
    start(null);
    assertFalse(dialogShows(null));
  }

  @Test
  public void changelogEntryShowsTheFullLogFromTheAppsXml() throws Exception {
    ConigriActivity activity = start(null);

    ConigriStart.follow(activity, "Changelog");
    // The changelog is a WebView inside an alert dialog, checked for a known entry of the bundled
    // log.
    WebView log = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertTrue(shadowOf(log).getLastLoadDataWithBaseURL().data.contains("Backup and restore of the widget settings"));
    // The dialog opens over the current page and does not replace it.
    assertTrue(page(activity) instanceof WidgetListFragment);
  }
}
