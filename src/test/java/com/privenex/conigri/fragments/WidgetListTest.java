/*
 * Robolectric tests for the widget list in ConigriActivity, run with the ConigriStart.WidgetHost
 * shadow. place() binds widget ids through the shadow AppWidgetManager and, given a group name,
 * stores the settings the list reads. Each row shows a widget name and "group [ID:n]". A row tap
 * or its Edit item opens that widget's settings, Refresh broadcasts to the provider, and Delete
 * asks before unbinding. row() builds a row from the list's adapter, and menu() opens row 0's
 * popup and calls its item listener directly.
 */
package com.privenex.conigri.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.privenex.conigri.ConigriActivity;
import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.HelpViewActivity;
import com.privenex.conigri.ConigriStart;
import com.privenex.conigri.R;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.pref.ZTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConigriStart.WidgetHost.class)
public class WidgetListTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName provider = new ComponentName(app, ConigriProvider.class);

  /** Places a widget; with a group name it gets settings as the settings screen stores them. */
  private void place(int appWidgetId, String groupName, String widgetName) {
    // Binding alone makes the id known to AppWidgetManager. A widget left without settings is
    // treated as orphaned by the list.
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(appWidgetId, provider);
    if (groupName == null) return;
    new ZTPreferences(app, appWidgetId).setSelectionStringName(groupName);
    // Each widget's name lives in its own preference file, whose name ends with the widget id.
    app.getSharedPreferences("com.privenex.conigri.Main" + appWidgetId, 0).edit().putString("widgetName", widgetName).commit();
  }

  private ListView list(ConigriActivity activity) {
    return (ListView) activity.findViewById(R.id.widget_list);
  }

  private View row(ConigriActivity activity, int position) {
    // Builds a new row view from the adapter, so row text can be checked without the ListView
    // laying out children.
    return list(activity).getAdapter().getView(position, null, list(activity));
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private void menu(ConigriActivity activity, int item) {
    // Always opens the menu of the first row, so tests using it place only one widget or rely on
    // row 0.
    row(activity, 0).findViewById(R.id.row_context_menu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  @Test
  public void listShowsOneRowPerWidgetWithSettingsAndRemovesTheOthers() {
    place(7, "Family", "Home");
    place(8, "Work", "");
    place(9, null, null);
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    // Widget 9 has no settings, so it gets no row and is unbound, leaving ids 7 and 8. An empty
    // widget name shows the emptyWidgetName placeholder.
    assertEquals(2, list(activity).getCount());
    assertEquals("Home", text(row(activity, 0), R.id.widget_name));
    assertEquals("Family [ID:7]", text(row(activity, 0), R.id.group_name));
    assertEquals(app.getString(R.string.emptyWidgetName), text(row(activity, 1), R.id.widget_name));
    assertEquals("Work [ID:8]", text(row(activity, 1), R.id.group_name));
    assertArrayEquals(new int[] {7, 8}, AppWidgetManager.getInstance(app).getAppWidgetIds(provider));
  }

  @Test
  public void rowTapAndEditOpenTheWidgetsSettings() {
    place(7, "Family", "Home");
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    list(activity).performItemClick(row(activity, 0), 0, list(activity).getItemIdAtPosition(0));
    Intent tapped = shadowOf(activity).getNextStartedActivity();
    menu(activity, R.id.menuEdit);
    Intent edit = shadowOf(activity).getNextStartedActivity();
    // Both routes must give the same intent: the settings class, the setup action in the "action"
    // extra, and widget id 7.
    for (Intent settings : new Intent[] {tapped, edit}) {
      assertEquals(ConigriConfiguration.class.getName(), settings.getComponent().getClassName());
      assertEquals("com.privenex.conigri.APPWIDGET_SETUP_ACTION", settings.getStringExtra("action"));
      assertEquals(7, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
  }

  @Test
  public void refreshAsksTheWidgetToRefresh() {
    place(7, "Family", "Home");
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    menu(activity, R.id.menuRefresh);
    // Takes the most recent broadcast. It is sent explicitly to the provider component with the
    // widget id.
    Intent refresh = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("com.privenex.conigri.APPWIDGET_REFRESH_ACTION", refresh.getAction());
    assertEquals(provider, refresh.getComponent());
    assertEquals(7, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test
  public void deleteAsksFirstThenRemovesTheWidgetAndRebuildsTheList() {
    place(7, "Family", "Home");
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    menu(activity, R.id.menuDelete);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.menuDeleteMessage), shadowOf(confirm).getMessage());
    // The list still holds the row while the confirmation is open. Only the positive button,
    // followed by an idle, unbinds the widget and rebuilds the list.
    assertEquals(1, list(activity).getCount());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(0, AppWidgetManager.getInstance(app).getAppWidgetIds(provider).length);
    assertEquals(0, list(activity).getCount());
    // Once the list is empty, the empty view is shown. In the next test, tapping it opens the
    // help_1 page.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_list_empty).getVisibility());
  }

  @Test
  public void emptyListOpensTheAddingAWidgetHelp() {
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    activity.findViewById(R.id.widget_list_empty).performClick();
    Intent help = shadowOf(activity).getNextStartedActivity();
    assertEquals(HelpViewActivity.class.getName(), help.getComponent().getClassName());
    assertEquals(R.layout.help_1, help.getIntExtra("showHelp", 0));
  }
}
