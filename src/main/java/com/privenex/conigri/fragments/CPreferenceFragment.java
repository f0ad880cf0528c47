/*
 * Base for preference fragments that keeps an optional shared-preference change listener and an
 * optional click listener. It registers them in onResume and removes them in onPause, so they are
 * active only while the fragment is resumed. Tapping a nested PreferenceScreen dismisses that
 * screen's dialog and shows the screen in a new CNestedPreferenceFragment instead. That fragment
 * inherits both listeners, replaces the content container and joins the back stack. The setters
 * need to be called before onResume, because registration happens only there.
 */
package com.privenex.conigri.fragments;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;

import com.fnp.materialpreferences.PreferenceFragment;
import com.privenex.conigri.R;

public abstract class CPreferenceFragment extends PreferenceFragment {

	/**
	 * Registered only when non-null. A value set while the fragment is resumed is not registered
	 * until the next onResume.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener;
	private Preference.OnPreferenceClickListener mPreferenceClickListener;

	public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferenceChangeListener = listener;
	}

	public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
		mPreferenceClickListener = listener;
	}

    @Override
    public void onResume() {
        super.onResume();
        if (mSharedPreferenceChangeListener != null) {
        	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        }
        if (mPreferenceClickListener != null) {
        	getPreferenceScreen().setOnPreferenceClickListener(mPreferenceClickListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSharedPreferenceChangeListener != null) {
        	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        }
        if (mPreferenceClickListener != null) {
        	// Clears the screen's click listener so clicks are not delivered while paused.
        	getPreferenceScreen().setOnPreferenceClickListener(null);
        }
    }

	@Override
	public boolean onPreferenceScreenClick(@NonNull PreferenceScreen preference) {
		// A non-null dialog means the screen would open as a dialog. That dialog is dismissed here
		// and its content is moved into a fragment.
		final Dialog dialog = preference.getDialog();
		if (dialog != null) {
			// Show the nested screen as its own fragment instead of a dialog
			dialog.dismiss();
			CNestedPreferenceFragment fragment = new CNestedPreferenceFragment();
			if (mSharedPreferenceChangeListener != null) {
				fragment.setOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
			}
			if (mPreferenceClickListener != null) {
				fragment.setOnPreferenceClickListener(mPreferenceClickListener);
			}
			// Hands this screen to the new fragment, so it shows the nested preferences rather
			// than a resource.
			fragment.savePreferenceScreen(preference);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Below API 21 the app's own R.id.content container is replaced; from API 21 the
			// platform's android.R.id.content is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ft.replace(R.id.content, fragment);
			}else {
				ft.replace(android.R.id.content, fragment);
			}
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The back-stack entry is named by the preference key, so Back returns to the parent
			// screen.
			ft.addToBackStack(preference.getKey());
			// commitAllowingStateLoss lets the transaction run even after state has been saved, at
			// the cost that it may not be restored.
			ft.commitAllowingStateLoss();
			return true;
		} else if (preference.getIntent() != null) {
			startActivity(preference.getIntent());
			return true;
		}
		// Returned when there is neither a dialog nor an intent, so the caller treats the click as
		// not handled.
		return false;
	}
}
