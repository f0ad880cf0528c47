package com.privenex.conigri;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: does what a device and its home screen do for it, on the app's real classes,
 * and writes what it shows to target/start/. Run with `mvn -q test -Dtest=ConigriStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The rating prompt reads the device's clock, which -Dstarts moves on.
@Config(instrumentedPackages = "com.privenex.conigri.util.AppRater")
public class ConigriStart {

  static final File OUT = new File("target/start");

  @Test
  public void start() throws Exception {
    Application app = org.robolectric.RuntimeEnvironment.getApplication();
    // The user grants what the app asks for.
    shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.GET_ACCOUNTS");

    // -Daccount=NAME: the device has this Google account.
    if (System.getProperty("account") != null) {
      shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("account"), "com.google"));
    }

    // The launcher starts the main window; -Daction=ACTION starts it as another app would.
    Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // -Dstarts=N: the launcher started the app N-1 times before, a day apart.
    for (int i = 1; i < Integer.getInteger("starts", 1); i++) {
      Robolectric.buildActivity(ConigriActivity.class, start).setup().pause().stop().destroy();
      shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.DAYS);
    }
    if (System.getProperty("action") != null) start = new Intent(System.getProperty("action"));
    Activity activity = Robolectric.buildActivity(ConigriActivity.class, start).setup().get();
    write(activity, "main");

    // -Dtaps="Help;back;...": the user's steps, each a tap on the view showing that text, or
    // "back", or "wait"; the screen is written after each.
    String taps = System.getProperty("taps", "");
    int n = 0;
    for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
      activity = follow(activity, tap);
      write(activity, "step" + (++n));
    }
  }

  /** Does one user step ("wait": none) and then what the system does: starts what was started, drops what finished. */
  static Activity follow(Activity activity, String tap) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && !dialog.isShowing()) dialog = null;
    System.out.println("ConigriStart: " + tap);
    if ("back".equals(tap)) {
      if (dialog != null) dialog.onBackPressed(); else activity.onBackPressed();
    } else if (!"wait".equals(tap)) {
      View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), tap);
      if (view == null) throw new IllegalStateException("nothing shows \"" + tap + "\"");
      click(view);
    }
    // Animations (the drawer's among them) move on only while the window is drawn.
    Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      activity.getWindow().getDecorView().draw(new Canvas(frame));
    }
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next != null) {
      System.out.println("ConigriStart: started " + next + " " + next.getExtras());
      if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
        try {
          return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
              .setup().get();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    if (activity.isFinishing()) System.out.println("ConigriStart: " + activity.getLocalClassName() + " finished");
    return activity;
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
