/*
 * Shows a single fragment inside R.layout.dialog_layout, chosen by an integer code passed in the
 * intent extras under selectedFragmentCode. The widget id in the same extras selects the
 * preferences used for logging. onSaveInstanceState stores the current code, so a recreated
 * activity builds that fragment again. setFragment swaps the content view and records the fragment
 * and code only when the code maps to a fragment.
 */
package com.privenex.conigri;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.util.Log;

import com.quavizo.QuaviZo;
import com.privenex.conigri.fragments.WhatsAppListFragment;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.Util;

public class DialogActivity extends Activity {
	private Fragment mFragment;
	private int mFragmentCode = 0;
	private QuaviZo logger;
	private ZTPreferences ztPrefs;
	private int mWidgetId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity finishes and returns before it
		// reads any preferences.
		if (extras == null) {
			Log.d("DialogActivity", "finnished!");
			finish();
			return;
		}
		mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		ztPrefs = ZTPreferences.getPreferences(DialogActivity.this, mWidgetId);
		logger = Util.getLogger(DialogActivity.this, ztPrefs, "DialogActivity");

		logger.debug("starting DialogActivity");
		setContentView(R.layout.dialog_layout);

		if (savedInstanceState != null) {
			mFragmentCode = savedInstanceState.getInt("selectedFragmentCode", 0);
			mFragment = getFragmentManager().getFragment(savedInstanceState, "currentFragment");
			// The saved code makes its fragment anew, with its title.
			setFragment(mFragmentCode);
		} else {
			mFragmentCode = extras.getInt("selectedFragmentCode", 0);
			if (mFragmentCode == 0) {
				Log.d("DialogActivity", "finnished!");
				finish();
			}
			setFragment(mFragmentCode, extras, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedFragmentCode", mFragmentCode);
	}

	public void setFragment(int fragmentCode) {
		setFragment(fragmentCode, null, false);
	}

	public void setFragment(int fragmentCode, Bundle extras, boolean addToBackstack) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment newFragment = null;
		int fragTitle = 0;

		// When the caller passes no extras, the fragment receives the extras of the launching
		// intent.
		if (extras == null) extras = getIntent().getExtras();

		switch (fragmentCode) {
		// Code -1 puts back the fragment already held in mFragment, with no title.
		case -1:
			newFragment = mFragment;
			break;

		case Constants.FRAGMENT_WHATSAPP_LIST:
			newFragment = WhatsAppListFragment.newInstance(extras);
			fragTitle = WhatsAppListFragment.getTitle();
			break;

		default:
			break;
		}

		// An unknown code leaves the current fragment, title and code unchanged.
		if (newFragment != null) {
			try {
				setTitle(fragTitle);
				mFragment = newFragment;
				mFragmentCode = fragmentCode;
				transaction.replace(R.id.content, newFragment, "fragment_" + mFragmentCode);
				if (addToBackstack)
					transaction.addToBackStack("fragment_" + mFragmentCode);
				transaction.commit();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
}
