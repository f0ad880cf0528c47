/*
 * Lets the user reorder one widget's contacts by dragging them in a grid, then saves that order to
 * the widget's preferences when the activity stops. Contacts come from ContactAccessor in a sort
 * mode picked from the options menu. Each reload replaces the list and resets mOrderMapping to the
 * new positions. In onStop, reorderItems rebuilds the mapping from the adapter's current order,
 * which includes any drags, before it is handed to ZTPreferences.setSorting. The grid's column
 * count follows the widget's contact item size setting.
 */
package com.privenex.conigri;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.quavizo.QuaviZo;
import com.privenex.conigri.adapter.SortingContactsAdapter;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.SimpleItemTouchHelperCallback;
import com.privenex.conigri.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SortingContactsActivity extends AppCompatActivity {

    private ZTPreferences mPrefs;
    protected QuaviZo logger;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private SortingContactsAdapter mGridAdapter;
    private RecyclerView mGridView;
    private GridLayoutManager mGridManager;
    /**
     * This same list object is handed to the adapter, and setContactItems clears and refills it in
     * place.
     */
    private List<Contact> mContactItems = new ArrayList<>();
    /**
     * Maps a contact id to that contact's position in the grid; this is the form in which the
     * order is saved.
     */
    private LongSparseArray<Integer> mOrderMapping = new LongSparseArray<>();
    /**
     * Null on the first load; it is read by getContacts as the sort mode to request.
     */
    private String mSortMode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_sorting_view);

        setTitle(R.string.contactCustomSorting);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            widgetId = intentExtras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        mPrefs = ZTPreferences.getPreferences(this, widgetId);
        mPrefs.refresh();

        logger = Util.getLogger(this, widgetId, this.getClass().getName());

        // Runs before mGridAdapter exists, so only the list and mapping are filled here; the
        // adapter is then built on the filled list.
        setContactItems(mSortMode);

        final String size = mPrefs.getDimContactItemSize();
        // Smaller items fit more columns: "s" gives 5, "m" 4, "l" 3, "xl" 2, and any other value,
        // including null, keeps 3.
        int columns = 3;
        if("s".equals(size)) {
            columns = 5;
        }else if("m".equals(size)) {
            columns = 4;
        }else if("l".equals(size)) {
            columns = 3;
        }else if("xl".equals(size)) {
            columns = 2;
        }
        mGridAdapter = new SortingContactsAdapter(this, mContactItems, mPrefs);

        mGridView = (RecyclerView) findViewById(R.id.contacts_sorting_grid);
        mGridManager = new GridLayoutManager(this, columns);
        mGridView.setHasFixedSize(true);
        mGridView.setLayoutManager(mGridManager);
        mGridView.setAdapter(mGridAdapter);

        // The callback is given the adapter, so drags move the adapter's items; reorderItems later
        // reads the order back from the adapter.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mGridAdapter, true, false);
        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(mGridView);
    }

    @Override
    protected void onStop() {
        // Rebuilds the mapping from the grid's current order so that dragged positions are saved,
        // then refreshes the preferences.
        reorderItems();
        mPrefs.setSorting(mOrderMapping);
        mPrefs.refresh();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mGridAdapter.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sorting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each sort option reloads the list in that order and drops any dragged order not yet
        // saved; the new order is saved on stop.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuDisplayName:
                setContactItems("display_name");
                break;
            case R.id.menuGivenName:
                setContactItems("givenname");
                break;
            case R.id.menuFamilyName:
                setContactItems("familyname");
                break;
            case R.id.menuFrequently:
                setContactItems("frequently");
                break;
            case R.id.menuRecently:
                setContactItems("recently");
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void reorderItems() {
        final int size = mGridAdapter.getItemCount();
        // With an empty adapter, the mapping keeps whatever it held before, and that is what
        // onStop saves.
        if (size > 0) {
            mOrderMapping.clear();
            Contact c;
            for (int i = 0; i < size; i++) {
                c = mGridAdapter.getItem(i);
                // Ids arrive in grid order rather than id order; LongSparseArray.append still
                // stores out-of-order keys correctly. For ids 42 then 7, it holds 7→1 and 42→0. A
                // repeated id keeps its later position.
                mOrderMapping.append(c.getContactId(), i);
            }
        }
    }

    private void setContactItems(String sorting) {
        // Stored first because getContacts reads mSortMode when it asks for the contacts.
        mSortMode = sorting;

        List<Contact> items = getContacts();
        mContactItems.clear();
        if (items != null && items.size() > 0) {
            mContactItems.addAll(items);
        }
        // An empty load leaves the previous mapping untouched.
        if (mContactItems.size() != 0) {
            int i = 0;
            mOrderMapping.clear();
            for (Contact contact : mContactItems) {
                mOrderMapping.append(contact.getContactId(), i++);
            }
        }

        // Null only during the first call from onCreate, before the adapter has been created.
        if (mGridAdapter != null) {
            mGridAdapter.setItems(mContactItems);

            mGridAdapter.debugContacts();
        }
    }

    private List<Contact> getContacts() {
        ContactAccessor cAccessor = ContactAccessor.getInstance(this, widgetId);
        List<Contact> items = new ArrayList<Contact>();

        // Waits once for one second if the accessor is busy. If it is still loading after that, an
        // empty list is returned.
        if (cAccessor.isLoading()) {
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
                //do nothing
            }
        }

        try {
            if (!cAccessor.isLoading()) {
                items = cAccessor.getContacts(getContentResolver(), mSortMode, true);
            }
        } catch (Exception e) {
            // On failure the error is printed and the empty list created above is returned.
            e.printStackTrace();
        }

        return items;
    }
}
