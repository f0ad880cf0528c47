/*
 * Tests QuaviZo's file logging. The log file goes under external storage when it is mounted and
 * under the app's files directory otherwise. Each line has a timestamp, a level letter and a tag.
 * A widget's logger writes only when that widget's writeLogFile setting is on.
 */
package com.quavizo;

import android.app.Application;
import android.os.Environment;

import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuaviZoTest {

  /**
   * The timestamp pattern is a four-digit year, two-digit month, day, hour, minute and second, and
   * three-digit milliseconds.
   */
  static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

  Application app = RuntimeEnvironment.getApplication();

  @Test
  public void linesGoToTheConfiguredFileInTheDefaultPatternWithTheConigriTag() throws Exception {
    // With external storage mounted, the log goes to external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    QuaviZo log = new QuaviZo(app);
    log.info("backup done");
    // setLogTag returns the logger, so the call can be chained, and the new tag applies to the
    // lines written after it.
    log.setLogTag("Backup").warn("storage low");

    // Place and tag from raw/quavizo, line and time pattern from the defaults it overrides.
    File file = new File(Environment.getExternalStorageDirectory(), "Conigri/conigri.log");
    assertEquals(file.getPath(), log.getFilePath());
    List<String> lines = Files.readAllLines(file.toPath());
    // One line is written per log call.
    assertEquals(2, lines.size());
    assertTrue(lines.get(0), lines.get(0).matches(TIME + " I/Conigri: backup done"));
    assertTrue(lines.get(1), lines.get(1).matches(TIME + " W/Backup: storage low"));
    // getFileSize reports the same byte count as the file on disk.
    assertEquals(file.length(), log.getFileSize());
  }

  @Test
  public void withoutExternalStorageTheFileIsKeptInTheAppFiles() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    QuaviZo log = new QuaviZo(app);
    log.info("started");

    // With the storage removed, the same relative path is used under the app's files directory.
    assertEquals(new File(app.getFilesDir(), "Conigri/conigri.log").getPath(), log.getFilePath());
    assertTrue(log.getFileSize() > 0);
  }

  @Test
  public void aWidgetLogsToTheFileOnlyWithWriteLogFileOn() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File file = new File(Environment.getExternalStorageDirectory(), "Conigri/conigri.log");
    // The test uses this preferences file for widget 5's writeLogFile setting.
    app.getSharedPreferences("com.privenex.conigri.Main5", 0).edit().putBoolean("writeLogFile", false).commit();
    Util.getLogger(app, new ZTPreferences(app, 5), "Widget").info("5;off");
    // With the setting off, the line is not written and no file is created.
    assertFalse(file.exists());

    app.getSharedPreferences("com.privenex.conigri.Main5", 0).edit().putBoolean("writeLogFile", true).commit();
    Util.getLogger(app, new ZTPreferences(app, 5), "Widget").info("5;on");
    assertTrue(file.length() > 0);
  }
}
