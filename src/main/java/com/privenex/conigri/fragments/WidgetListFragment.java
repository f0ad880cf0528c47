/*
 * Lists the app widgets that this package has placed and lets the user open the setup screen for
 * one of them. onAttach keeps the activity as the context, creates the logger and casts the
 * activity to both callback interfaces. onCreateView builds the adapter and the click handlers.
 * onResume and the adapter's onRefresh both rebuild the rows through refreshList. refreshList asks
 * AppWidgetManager for the ids bound to ConigriProvider, removes ids whose preferences are not
 * active from the host, and adds the rest to the adapter. The context and logger from onAttach
 * must exist before onResume runs.
 */
package com.privenex.conigri.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quavizo.QuaviZo;
import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.R;
import com.privenex.conigri.adapter.WidgetArrayAdapter;
import com.privenex.conigri.interfaces.OnAddSelectedListener;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.models.NaviType;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Util;

public class WidgetListFragment extends Fragment implements WidgetArrayAdapter.RefreshListener {

	private ListView mListView;
	private WidgetArrayAdapter mListAdapter;
	private Context context;
	private OnAddSelectedListener mCallback;
	private OnFragmentResumeListener mFragementResumeListener;
	
	private QuaviZo logger;
	
	/**
	 * A null bundle is replaced by an empty Bundle, so the fragment always has an arguments
	 * Bundle. The result is returned as Object, so callers must cast it.
	 */
	public static Object newInstance(Bundle bundle) {
		Fragment fragment = new WidgetListFragment();
		
		Bundle args = bundle;
		if (args == null) {
			args = new Bundle();
		}
		
		fragment.setArguments(args);
		return fragment;
	}
	
	public WidgetListFragment() { }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The activity serves as the context for the adapter, intents, preferences and
		// AppWidgetManager lookups for as long as the fragment is attached.
		context = activity;
		logger = Util.getLogger(context, "WidgetListFragment");
		
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallback = (OnAddSelectedListener) getActivity();
        	mFragementResumeListener = (OnFragmentResumeListener) getActivity();
        } catch (ClassCastException e) {
            // The rethrown exception names the activity, so a host missing either interface fails
            // at attach time instead of at the first callback.
            throw new ClassCastException(getActivity() + " must implement Listener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Inflate view
		View view = inflater.inflate(R.layout.tab_widgetlist, container, false);

		// Set listAdapter
		mListAdapter = new WidgetArrayAdapter(context, this);
		
		RelativeLayout emptyView = (RelativeLayout) view.findViewById(R.id.widget_list_empty);
		mListView = (ListView) view.findViewById(R.id.widget_list);

		mListView.setAdapter(mListAdapter);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row id, cast to int, is passed as the widget id, together with the setup
				// action string, to the configuration activity.
				Intent in = new Intent(context, ConigriConfiguration.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra( "action", "com.privenex.conigri.APPWIDGET_SETUP_ACTION" );
				in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int)id);

				startActivity(in);
			}
		});
		
		// ListView shows this empty view only while the adapter has no rows, so this tap path
		// exists only when no active widget is listed.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.OnAddSelected();
			}
		});
		
		return view;
	}
	
	private void refreshList() {
		logger.info("refreshList");
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// The empty-array default means a failed id lookup just leaves the list empty instead of
		// hitting a null in the loop below.
		int[] appWidgetIDs = new int[0];
		try {
			appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), ConigriProvider.class.getName())); 
		} catch (Exception e) {
			if (logger != null)
				logger.fatalError("0;Error on getting appWidgetIDs ", e);
		}

		
		// Clearing first makes each refresh a full rebuild, so repeated onResume or onRefresh
		// calls never duplicate rows.
		mListAdapter.clear();
		
		for(int wId : appWidgetIDs) {
			// first check if the pref is active, otherwise remove from host
			if (!ZTPreferences.isActiveWidget(context, wId)) {
				// An id that is bound to the provider but not marked active in preferences is
				// removed from the host rather than shown.
				Util.removeWidgetFromHost(context, wId);
			} else {
				// otherwise add to adapter
				ZTPreferences ztp = ZTPreferences.getPreferences(context, wId);
			
				mListAdapter.add(wId, ztp.getSelectionStringName(), ztp.getWidgetName());
			}

		}
		
		
		// Push data to AdapterView
        mListAdapter.notifyDataSetChanged();
	}
	
    @Override
    public void onResume() {
        super.onResume();
    	// The host is told which navigation entry is showing before the list is reloaded.
    	mFragementResumeListener.onFragmentResume(NaviType.WIDGETS);
        
        logger.info("onResume");

        
        refreshList();
    }

	@Override
	public void onRefresh() {
		// Called back by the adapter, so a change made in a row causes the same full rebuild as
		// onResume.
		refreshList();
	}
    
    
}
