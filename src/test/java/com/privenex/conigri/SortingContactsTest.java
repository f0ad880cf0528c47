/*
 * Robolectric checks of the custom-order screen for a widget with "custom" sorting:
 * SortingContactsActivity shows the contacts in a RecyclerView whose SortingContactsAdapter takes
 * the drags. A drag changes only the adapter's list; the order is saved as contact ids when the
 * activity stops, and ContactAccessor's custom sorting then returns it. A sorting chosen from the
 * menu reloads the list and discards unsaved drags.
 */
package com.privenex.conigri;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.privenex.conigri.adapter.SortingContactsAdapter;
import com.privenex.conigri.models.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SortingContactsTest {

  static final int ID = 5;
  Application app;
  ActivityController<SortingContactsActivity> sorting;
  SortingContactsAdapter grid;

  @Before
  public void openTheSortingOfACustomSortedWidget() throws Exception {
    app = TestDevice.start("src/test/resources/contacts-team.txt");
    TestDevice.widget(app, ID, "3");
    // Written before the activity is built, so the screen opens on a custom-sorted widget.
    TestDevice.settings(app, ID).putString("sortingString", "custom").commit();
    sorting = Robolectric.buildActivity(SortingContactsActivity.class, new Intent(app, SortingContactsActivity.class)
        .putExtra(EXTRA_APPWIDGET_ID, ID)).setup();
    grid = (SortingContactsAdapter) ((RecyclerView) sorting.get().findViewById(R.id.contacts_sorting_grid)).getAdapter();
  }

  String shown() {
    List<Contact> shown = new ArrayList<>();
    // Reads the adapter's own list, so moves show before any view is laid out.
    for (int i = 0; i < grid.getItemCount(); i++) shown.add(grid.getItem(i));
    return TestDevice.names(shown);
  }

  @Test
  public void aDragReordersTheGridAndLeavingSavesTheOrderTheCustomSortingUses() {
    assertEquals("[Anna Young, Mark Baker, Prof. Lee, Zoe Adams]", shown());
    // Moves the item at position 3, Zoe Adams, to position 0, shifting the other three down by
    // one.
    grid.onItemMove(3, 0);
    assertEquals("[Zoe Adams, Anna Young, Mark Baker, Prof. Lee]", shown());

    // Stopping the activity is what saves the order; before it the preferences hold nothing new.
    sorting.pause().stop();
    // The ids in the new order: Zoe Adams is 1 and Prof. Lee 4, as in the loading test's custom
    // map, so Anna Young and Mark Baker are 3 and 2.
    assertEquals("1,3,2,4", app.getSharedPreferences("com.privenex.conigri.Main" + ID, 0).getString("sortOrderString", null));
    assertEquals("[Zoe Adams, Anna Young, Mark Baker, Prof. Lee]",
        TestDevice.names(ContactAccessor.getInstance(app, ID).getContacts(app.getContentResolver(), false)));
  }

  @Test
  public void aMenuSortReloadsTheContactsInItsOrderAndDropsTheDrags() {
    grid.onItemMove(3, 0);
    // The menu sort reloads the contacts by family name, so Zoe Adams stays first only because
    // that order puts her there.
    shadowOf(sorting.get()).clickMenuItem(R.id.menuFamilyName);

    assertEquals("[Zoe Adams, Mark Baker, Prof. Lee, Anna Young]", shown());
  }
}
