/*
 * Robolectric tests for the help and about screens. The help topic list opens HelpViewActivity
 * pages, whose FAQ headers open panels one at a time. Back closes an open panel before leaving,
 * while Up leaves at once. The about screen shows version and update date, its links start
 * intents, and its rating bar sends a rating to the store. start() opens ConigriActivity with a
 * namespaced action that picks the screen, helpPage() opens one help layout, and tap() clicks a
 * view and unwraps a chooser, so assertions look at the chosen intent.
 */
package com.privenex.conigri.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privenex.conigri.ConigriActivity;
import com.privenex.conigri.HelpViewActivity;
import com.privenex.conigri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The suffix is appended to the app's action prefix, and the action alone decides whether
   * ConigriActivity shows help or about.
   */
  private static ConigriActivity start(String action) {
    return Robolectric.buildActivity(ConigriActivity.class, new Intent("com.privenex.conigri." + action)).setup().get();
  }

  private static HelpViewActivity helpPage(int layout) {
    // "showHelp" carries a layout resource id, which is also what the topic list puts into the
    // intents it starts.
    Intent show = new Intent(RuntimeEnvironment.getApplication(), HelpViewActivity.class).putExtra("showHelp", layout);
    return Robolectric.buildActivity(HelpViewActivity.class, show).setup().get();
  }

  private static int shown(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  /** Taps the view and returns what it started, the choice's own intent for a chooser. */
  private static Intent tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    // getNextStartedActivity consumes the intent, so each tap must be read exactly once. A chooser
    // wrapper is replaced by its EXTRA_INTENT.
    return Intent.ACTION_CHOOSER.equals(started.getAction())
        ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
  }

  @Test
  public void helpTopicOpensItsPage() {
    ConigriActivity activity = start("VIEW_HELP_ACTION");
    ListView topics = (ListView) activity.findViewById(R.id.list);

    // Positions 3 and 4 map to help_4 and help_3, so list order differs from layout numbering;
    // position 3 shows help4Title.
    int[] pages = {R.layout.help_0, R.layout.help_1, R.layout.help_2, R.layout.help_4, R.layout.help_3};
    assertEquals(pages.length, topics.getCount());
    assertEquals(app.getString(R.string.help4Title), topics.getItemAtPosition(3));
    for (int i = 0; i < pages.length; i++) {
      // Each item click must start one activity, which the next line consumes before the following
      // click.
      topics.performItemClick(null, i, i);
      assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getIntExtra("showHelp", 0));
    }
  }

  @Test
  public void panelsOpenOneAtATimeAndBackClosesTheOpenOneBeforeLeaving() {
    HelpViewActivity help = helpPage(R.layout.help_3);

    // Opening panel 3 closes panel 1, and tapping an open header closes its own panel, so at most
    // one panel is visible.
    help.findViewById(R.id.catFAQ1).performClick();
    assertEquals(View.VISIBLE, shown(help, R.id.catFAQPanel1));
    help.findViewById(R.id.catFAQ3).performClick();
    assertEquals(View.GONE, shown(help, R.id.catFAQPanel1));
    assertEquals(View.VISIBLE, shown(help, R.id.catFAQPanel3));
    help.findViewById(R.id.catFAQ3).performClick();
    assertEquals(View.GONE, shown(help, R.id.catFAQPanel3));

    help.findViewById(R.id.catFAQ5).performClick();
    // The first back press only closes open panel 5 and keeps the activity. The second back press
    // finishes it.
    help.onBackPressed();
    assertEquals(View.GONE, shown(help, R.id.catFAQPanel5));
    assertFalse(help.isFinishing());
    help.onBackPressed();
    assertTrue(help.isFinishing());
  }

  @Test
  public void aRecreatedHelpPageShowsItsPageOnce() {
    Intent show = new Intent(app, HelpViewActivity.class).putExtra("showHelp", R.layout.help_3);
    // After recreation the page fragment is not added a second time, so exactly one fragment
    // exists.
    HelpViewActivity help = Robolectric.buildActivity(HelpViewActivity.class, show).setup().recreate().get();
    assertEquals(1, help.getFragmentManager().getFragments().size());
  }

  @Test
  public void upLeavesEvenWithAnOpenPanel() {
    HelpViewActivity help = helpPage(R.layout.help_2);
    help.findViewById(R.id.catTitlebar).performClick();
    assertEquals(View.VISIBLE, shown(help, R.id.catTitlebarPanel));

    // Unlike back, the home (up) item finishes the activity even though a panel is still open.
    shadowOf(help).clickMenuItem(android.R.id.home);
    assertTrue(help.isFinishing());
  }

  @Test
  public void aboutShowsVersionAndEachLinkStartsItsIntent() {
    // The update time is set before the screen starts, because the screen formats it with the
    // default date format while starting.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1500000000000L;
    ConigriActivity activity = start("VIEW_ABOUT_ACTION");

    assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
    assertEquals(SimpleDateFormat.getDateInstance().format(new Date(1500000000000L)),
        ((TextView) activity.findViewById(R.id.versionDate)).getText().toString());

    Intent mail = tap(activity, R.id.linkMail);
    assertEquals("message/rfc822", mail.getType());
    assertArrayEquals(new String[] {"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(Uri.parse("http://www.example.com"), tap(activity, R.id.linkWeb).getData());
    assertEquals(Uri.parse("https://www.example.com/privacy"), tap(activity, R.id.linkPrivacy).getData());
    assertEquals(Uri.parse("https://creativecommons.org/licenses/by-sa/4.0/"), tap(activity, R.id.aboutImgCC).getData());
    // Here every activity resolves, so this link starts an intent aimed at the app's package even
    // though that app is not installed.
    assertEquals("com.google.android.apps.plus", tap(activity, R.id.imgGoogleplus).getComponent().getPackageName());
    assertEquals(Uri.parse("http://www.facebook.com/ExamplePage"), tap(activity, R.id.imgFacebook).getData());

    RatingBar rating = (RatingBar) activity.findViewById(R.id.rating);
    // A rating of 2 opens the store page for the app and resets the bar to 5. With no activity
    // able to resolve, a rating of 3 still resets it to 5 without failing.
    rating.setRating(2);
    assertEquals(Uri.parse("market://details?id=com.privenex.conigri"), shadowOf(activity).getNextStartedActivity().getData());
    assertEquals(5f, rating.getRating(), 0f);
    shadowOf(app).checkActivities(true); // no store app
    rating.setRating(3);
    assertEquals(5f, rating.getRating(), 0f);
  }

  /** Installs an app that views links of this scheme. */
  private void install(String pkg, String scheme) throws Exception {
    // Registers a VIEW activity for the scheme. The DEFAULT category is needed for an implicit
    // VIEW intent to resolve to it.
    ComponentName view = new ComponentName(pkg, pkg + ".View");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(view);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(view, filter);
  }

  /**
   * The fb-scheme link resolves to the installed app, so the app page opens there. The other link
   * has no matching app and falls back to an https page, which the installed browser can handle
   * once unresolvable intents are refused.
   */
  @Test
  public void socialLinksPreferTheAppAndFallBackToTheWeb() throws Exception {
    // A device with the Facebook app and a browser, without the Google+ app.
    install("com.facebook.katana", "fb");
    install("org.example.browser", "https");
    shadowOf(app).checkActivities(true);
    ConigriActivity activity = start("VIEW_ABOUT_ACTION");

    Intent fb = tap(activity, R.id.imgFacebook);
    assertEquals("com.facebook.katana", fb.getComponent().getPackageName());
    assertEquals(Uri.parse("fb://page/100000000000000"), fb.getData());
    assertEquals(Uri.parse("https://plus.google.com/100000000000000000000/posts"), tap(activity, R.id.imgGoogleplus).getData());
  }
}
