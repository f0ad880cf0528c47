package com.privenex.conigri;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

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
public class ConigriStart {

  static final File OUT = new File("target/start");

  @Test
  public void start() throws Exception {
    Application app = org.robolectric.RuntimeEnvironment.getApplication();
    // The user grants what the app asks for.
    shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.GET_ACCOUNTS");

    // The launcher starts the main window.
    ActivityController<ConigriActivity> main = Robolectric.buildActivity(ConigriActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    write(main.get(), "main");
  }

  /** Lets the main looper run a while, then writes the window as PNG and as its visible texts. */
  static void write(Activity activity, String name) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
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
