/*
 * Tests for AppRater's rating prompt, which counts app starts in the "apprater" preferences and
 * compares the device clock against its stored times. launches() moves the shadow clock before
 * each start, so time and start count can be varied independently. The assertions show the rules.
 * The prompt needs fifteen starts and at least four days: 15 starts 8 hours apart span 120 hours
 * and prompt, while 15 starts 6 hours apart span 90 hours and do not. Later asks again after more
 * than five further starts and two days. Rate and No thanks end the prompts for good.
 */
package com.privenex.conigri.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.privenex.conigri.ConigriActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppRater reads the device's clock (SystemClock), which the tests move on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privenex.conigri.util.AppRater")
public class AppRaterTest {

  /**
   * Every start in these tests uses this one activity, which is also where the store intent is
   * recorded.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** The app is started this many times, the given hours apart; returns whether the prompt shows. */
  private boolean launches(int times, int hoursApart) {
    for (int i = 0; i < times; i++) {
      // The clock moves before each start, so even the first start comes hoursApart after the
      // previous one.
      ShadowSystemClock.advanceBy(Duration.ofHours(hoursApart));
      AppRater.app_launched(activity);
    }
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    // The latest dialog may be one already answered, so it counts only if it is still showing.
    return prompt != null && prompt.isShowing();
  }

  private void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Idling runs the work posted by the button click.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long launchCount() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getLong("app_launch_count", 0);
  }

  @Test
  public void promptShowsOnTheFifteenthStartAfterFourDays() {
    for (int i = 1; i <= 15; i++) {
      ShadowSystemClock.advanceBy(Duration.ofDays(1));
      ConigriActivity main = Robolectric.buildActivity(ConigriActivity.class).setup().get();
      assertEquals(i, launchCount());
      // Daily starts: the count rises by one each day, and the prompt exists only at the fifteenth
      // start.
      assertEquals(i == 15, ShadowAlertDialog.getLatestAlertDialog() != null);
      main.finish();
    }
  }

  @Test
  public void supportAndClearLogStartsAreNotCounted() {
    Robolectric.buildActivity(ConigriActivity.class, new Intent("com.privenex.conigri.VIEW_SUPPORT_ACTION")).setup();
    Robolectric.buildActivity(ConigriActivity.class, new Intent("com.privenex.conigri.CLEAR_LOGFILE_ACTION")).setup();
    // Starts for the support and clear-log actions leave the count at zero.
    assertEquals(0, launchCount());
  }

  @Test
  public void promptNeedsBothFifteenStartsAndFourDays() {
    // 14 starts over 112 hours give no prompt; the fifteenth start, at 120 hours, does.
    assertFalse(launches(14, 8));
    assertTrue(launches(1, 8));
    press(AlertDialog.BUTTON_NEUTRAL);

    AppRater.clear(activity);
    // After clear(), 15 starts span only 90 hours; a sixteenth start 12 hours later reaches 102
    // hours and prompts.
    assertFalse(launches(15, 6));
    assertTrue(launches(1, 12));
  }

  @Test
  public void laterAsksAgainAfterMoreThanFiveStartsAndTwoDays() {
    assertTrue(launches(15, 8));
    press(AlertDialog.BUTTON_NEUTRAL);
    // Five starts over 120 hours are too few; a sixth start at the same moment makes more than
    // five and prompts.
    assertFalse(launches(5, 24));
    assertTrue(launches(1, 0));

    press(AlertDialog.BUTTON_NEUTRAL);
    // Six starts within 6 hours are too soon; one more start 48 hours later gives seven starts
    // over 54 hours and prompts.
    assertFalse(launches(6, 1));
    assertTrue(launches(1, 48));
  }

  @Test
  public void rateNowOpensTheStoreAndNoThanksEndsThePrompts() {
    assertTrue(launches(15, 8));
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Uri.parse("market://details?id=com.privenex.conigri"), shadowOf(activity).getNextStartedActivity().getData());
    assertFalse(launches(30, 24));

    AppRater.clear(activity);
    assertTrue(launches(15, 8));
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(launches(30, 24));

    AppRater.clear(activity);
    // With activity checking on and no store app present, Rate still ends the prompts.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app
    assertTrue(launches(15, 8));
    press(AlertDialog.BUTTON_POSITIVE);
    assertFalse(launches(30, 24));
  }
}
