/*
 * Lists help categories from a string array. It maps the tapped position to a help layout id and
 * passes that id to the host through OnHeadlineSelectedListener. When Util.isMarshmallow() is
 * true, both the label array and the position mapping gain one entry, so the two must keep the
 * same order and length. onCreate casts the host to both callback interfaces and builds the
 * mapping, and onResume reports NaviType.HELP.
 */
package com.privenex.conigri.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privenex.conigri.R;
import com.privenex.conigri.adapter.ConigriArrayAdapter;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.interfaces.OnHeadlineSelectedListener;
import com.privenex.conigri.models.NaviType;
import com.privenex.conigri.util.Util;

public class HelpFragment extends Fragment implements AdapterView.OnItemClickListener {

    private OnFragmentResumeListener mFragementResumeListener;
    private OnHeadlineSelectedListener mCallback;

    // List position -> help layout
    private SparseIntArray mEntries = new SparseIntArray();

    public static Object newInstance(Bundle args) {
        Fragment fragment = new HelpFragment();
        fragment.setArguments((args != null) ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The host must implement both interfaces; either cast failing raises the rethrown
            // ClassCastException.
            mCallback = (OnHeadlineSelectedListener) getActivity();
            mFragementResumeListener = (OnFragmentResumeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement Listener");
        }

        // Positions 0 to 2 are fixed. With isMarshmallow true, help_4 takes position 3 and help_3
        // moves to 4, so tapping the fourth label opens help_4 there but help_3 otherwise.
        mEntries.append(0, R.layout.help_0);
        mEntries.append(1, R.layout.help_1);
        mEntries.append(2, R.layout.help_2);
        if (!Util.isMarshmallow()) {
            mEntries.append(3, R.layout.help_3);
        } else {
            mEntries.append(3, R.layout.help_4);
            mEntries.append(4, R.layout.help_3);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        mFragementResumeListener.onFragmentResume(NaviType.HELP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_help, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // The label array is chosen by the same test as the mapping in onCreate, so each list row
        // lines up with its mEntries key.
        String[] values = getResources().getStringArray(Util.isMarshmallow() ? R.array.helpCategoriesLabelM : R.array.helpCategoriesLabel);
        ConigriArrayAdapter adapter = new ConigriArrayAdapter(getActivity(), values);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // SparseIntArray.get returns 0 for an unmapped position. In that case 0 is what reaches
        // the host as the layout id.
        mCallback.onHeadlineSelected(mEntries.get(position));
    }
}
