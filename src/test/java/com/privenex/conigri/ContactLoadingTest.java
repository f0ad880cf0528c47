/*
 * Robolectric checks of how widget contacts are loaded, sorted and drawn, each test on a new
 * device from the team contacts file with two placed widgets. Loading goes one of two ways:
 * refresh runs RefreshContactsService for one widget id, which leaves the list in the ContactLists
 * singleton, or ContactAccessor is asked directly. Drawing goes through TestDevice.showItems,
 * which renders the widget's grid from ConigriService's item factory. Settings are written
 * straight into the widget's shared preferences, so a reload (prefs.refresh or a service refresh)
 * has to follow before the change shows.
 */
package com.privenex.conigri;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.conigri.models.Contact;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.pref.ZTPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactLoadingTest {

  /**
   * Widget ids: TEAM is configured for group "3", and STARRED for its own group string.
   */
  static final int TEAM = 5, STARRED = 6;
  /**
   * A started-service entry in TestDevice.startedServices' "class widget-id caller" form: a
   * refresh of widget 5 asked by ConigriService.
   */
  static final String REFRESH_ASKED = ".RefreshContactsService 5 ConigriService";
  Application app;
  ZTPreferences prefs;

  @Before
  public void placeWidgets() throws Exception {
    // Singletons are reset here, so lists and preferences from an earlier test cannot leak into
    // this one.
    app = TestDevice.start("src/test/resources/contacts-team.txt");
    TestDevice.widget(app, STARRED, "-999");
    prefs = TestDevice.widget(app, TEAM, "3");
  }

  /**
   * Builds the intent service and calls handleIntent on the test thread, so the reload is finished
   * before the next line reads ContactLists.
   */
  void refresh(int id) {
    Robolectric.buildIntentService(RefreshContactsService.class, new Intent(app, RefreshContactsService.class)
        .putExtra(EXTRA_APPWIDGET_ID, id)).create().handleIntent();
  }

  @Test
  public void theRefreshHandsEachWidgetTheContactsOfItsGroupsOrTheStarredOnes() {
    // An Organization data row for raw contact 2, inserted before the refresh so the loaded
    // contact carries a company name.
    ContentValues company = new ContentValues();
    company.put(Data.RAW_CONTACT_ID, 2); // Mark Baker's
    company.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
    company.put(Data.DATA1, "Baker & Sons");
    app.getContentResolver().insert(Data.CONTENT_URI, company);
    refresh(TEAM);
    refresh(STARRED);

    assertEquals("[Anna Young, Mark Baker, Prof. Lee, Zoe Adams]", TestDevice.names(ContactLists.getInstance().get(TEAM)));
    // Index 1 of the display-name order is Mark Baker, the contact the company row was attached
    // to.
    assertEquals("Baker & Sons", ContactLists.getInstance().get(TEAM).get(1).getCompanyName());
    assertEquals("[Prof. Lee, Zoe Adams]", TestDevice.names(ContactLists.getInstance().get(STARRED)));
  }

  @Test
  public void eachSortingOrdersTheContacts() {
    // Each pair is a value of the "sortingString" setting and the order it must give; the first
    // value is an SQL ORDER BY clause in its own right.
    String[][] expected = {
        {"display_name COLLATE LOCALIZED ASC", "[Anna Young, Mark Baker, Prof. Lee, Zoe Adams]"},
        {"givenname", "[Anna Young, Prof. Lee, Mark Baker, Zoe Adams]"},
        {"familyname", "[Zoe Adams, Mark Baker, Prof. Lee, Anna Young]"},
        {"frequently", "[Mark Baker, Prof. Lee, Zoe Adams, Anna Young]"},
        {"recently", "[Anna Young, Prof. Lee, Zoe Adams, Mark Baker]"},
        {"custom", "[Prof. Lee, Zoe Adams, Anna Young, Mark Baker]"}}; // placed ones first
    // Maps contact id to its custom position; contacts without an entry follow the placed ones.
    LongSparseArray<Integer> custom = new LongSparseArray<>();
    custom.put(4, 0); // Prof. Lee
    custom.put(1, 1); // Zoe Adams
    prefs.setSorting(custom);
    for (String[] sorting : expected) {
      TestDevice.settings(app, TEAM).putString("sortingString", sorting[0]).commit();
      // Without refresh the cached ZTPreferences would still hold the previous sorting, and every
      // row would give the same order.
      prefs.refresh();
      // The sorting key is the assertion message, so a failure names the sorting that broke.
      assertEquals(sorting[0], sorting[1],
          TestDevice.names(ContactAccessor.getInstance(app, TEAM).getContacts(app.getContentResolver(), false)));
    }
  }

  /** The visible texts of the item, each with its view id, and "icon" for a corner icon. */
  static String shown(View item) {
    // Gone or invisible views add nothing, so only what a user sees ends up in the string.
    if (item.getVisibility() != View.VISIBLE) return "";
    if (item instanceof TextView) return ((TextView) item).getText() + "@" + item.getId();
    if (item.getId() == R.id.shortcutBR) return "icon";
    String shown = "";
    // Recurses depth-first through groups and joins the children's results with no separator, e.g.
    // a hidden text plus a visible icon gives just "icon".
    for (int i = 0; item instanceof ViewGroup && i < ((ViewGroup) item).getChildCount(); i++) {
      shown += shown(((ViewGroup) item).getChildAt(i));
    }
    return shown;
  }

  /** The widget as its settings show it after they changed and the contacts were reloaded. */
  AdapterView<?> showItems(String key, Object value) throws Exception {
    // A null value matches neither instanceof test, so showItems(null, null) only refreshes and
    // redraws with the current settings.
    if (value instanceof Boolean) TestDevice.settings(app, TEAM).putBoolean(key, (Boolean) value).commit();
    if (value instanceof String) TestDevice.settings(app, TEAM).putString(key, (String) value).commit();
    refresh(TEAM);
    return TestDevice.showItems(app, TEAM);
  }

  @Test
  public void itemsShowNameAndIconByTheSettingsARoundedCachedPhotoAndTapThroughTheTemplate() throws Exception {
    AdapterView<?> grid = showItems(null, null);
    // With default settings the name sits in contactEntryText5, below the photo.
    assertEquals("Anna Young@" + R.id.contactEntryText5, shown(grid.getChildAt(0)));
    // The photo was written to the disk cache's "bitmaps" folder while the items were built.
    assertTrue(new File(app.getCacheDir(), "bitmaps").list().length > 0);
    ImageView photo = grid.getChildAt(0).findViewById(R.id.contactPhoto);
    // A pixel value of 0 is fully transparent, which the square photo would not be at its corner
    // without rounding.
    assertEquals(0, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0)); // a rounded corner

    grid.getChildAt(0).findViewById(R.id.contactEntryText5).performClick(); // the name: the sub-action
    // Idling the main looper lets the click's posted work run before the started activity is read.
    shadowOf(getMainLooper()).idle();
    assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("android.provider.extra.MODE", 0));
    photo.performClick();
    shadowOf(getMainLooper()).idle();
    Intent quick = shadowOf(app).getNextStartedActivity();
    assertEquals(1, quick.getIntExtra("android.provider.extra.MODE", 0));
    // The photo opens the first item's contact, Anna Young, by its contacts URI.
    assertEquals("content://com.android.contacts/contacts/3", quick.getDataString());

    TestDevice.settings(app, TEAM).putString("showUsernameMode", "givenname").putString("nameAlignment", "left").commit();
    grid = showItems("namePosition", "inside");
    // With the name moved inside, it is drawn in contactEntryText1; for Prof. Lee the display name
    // is still shown.
    assertEquals("Prof. Lee@" + R.id.contactEntryText1, shown(grid.getChildAt(2))); // no given name
    grid = showItems("showUsername", false);
    assertEquals("icon", shown(grid.getChildAt(0)));
    // Hiding names leaves only the corner icon on an item with a photo, while Mark Baker, without
    // one, keeps his given name.
    assertEquals("Mark@" + R.id.contactEntryText1, shown(grid.getChildAt(1))); // no photo: the name stays
  }

  @Test
  public void withoutAHandedOverListTheItemsAskForARefreshUnlessTheKeyguardShows() throws Exception {
    // Locked keyguard: drawing without a handed-over list must not start a refresh.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    TestDevice.showItems(app, TEAM);
    assertFalse(TestDevice.startedServices(app).contains(REFRESH_ASKED));

    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
    TestDevice.showItems(app, TEAM);
    assertTrue(TestDevice.startedServices(app).contains(REFRESH_ASKED));

    // Once a list, even an empty one, is handed over, the grid uses it as it is and shows no
    // items.
    ContactLists.getInstance().add(TEAM, Collections.<Contact>emptyList());
    assertEquals(0, TestDevice.showItems(app, TEAM).getCount());
  }
}
