/*
 * Lists contact data rows passed in the dataList argument, together with the widget id, through
 * WhatsAppListAdapter. Tapping a row opens that data row's messaging profile through a contacts
 * content URI. The host activity is then finished whether or not an app handled the intent.
 * Arguments are read in onActivityCreated, so the adapter exists only from that point.
 */
package com.privenex.conigri.fragments;

import android.app.ListFragment;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.privenex.conigri.R;
import com.privenex.conigri.adapter.WhatsAppListAdapter;
import com.privenex.conigri.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class WhatsAppListFragment extends ListFragment {

    private WhatsAppListAdapter mAdapter;

    private List<Contact.ContactData> mWhatsAppList = new ArrayList<Contact.ContactData>();
    /**
     * Stays INVALID_APPWIDGET_ID when no widget id is passed in the arguments.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public static WhatsAppListFragment newInstance(Bundle args) {
        WhatsAppListFragment fragment = new WhatsAppListFragment();
        fragment.setArguments((args != null) ? args : new Bundle());
        return fragment;
    }

    public static int getTitle() {
        return R.string.labelSelectNumber;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAppWidgetId = arguments.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // getParcelableArrayList returns null when dataList is absent, replacing the empty
            // default list.
            mWhatsAppList = arguments.getParcelableArrayList("dataList");
        }
        mAdapter = new WhatsAppListAdapter(getActivity(), mAppWidgetId, mWhatsAppList);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Contact.ContactData cdata = mAdapter.getItem(position);
        // Open the WhatsApp profile of the selected contact data row
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setDataAndType(Uri.parse("content://com.android.contacts/data/" + cdata.id), "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        try {
            getActivity().startActivity(in);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Sorry, WhatsApp not found", Toast.LENGTH_SHORT).show();
        }
        // Runs after both a successful start and the not-found toast, so the host activity closes
        // either way.
        getActivity().finish();
    }
}
