/*
 * Shows a help screen by placing a HelpViewFragment, built from the launching intent's extras, in
 * the activity's content area, with slide and fade transitions on entry and exit. The back key is
 * offered to that fragment first, found by its tag, and the activity closes only when the fragment
 * does not consume it. The action bar's up button skips the fragment and closes directly.
 */
package com.privenex.conigri;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.privenex.conigri.fragments.HelpViewFragment;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.models.NaviType;

public class HelpViewActivity extends ActionBarActivity implements OnFragmentResumeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.animator.enter_slide_in, R.animator.enter_fade_out);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle intentExtras = getIntent().getExtras();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		Fragment f = (Fragment) HelpViewFragment.newInstance(intentExtras);
		// The "helpView" tag is what onBackPressed looks the fragment up by, so both must match. A
		// recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) transaction.add(android.R.id.content, f, "helpView");
		transaction.commit();
	}
	
	@Override
	public void onBackPressed() {
		HelpViewFragment f = (HelpViewFragment) getFragmentManager().findFragmentByTag("helpView");
		// If no fragment is found under the tag, or its onBackPressed does not return true, the
		// activity falls back to normal back handling.
		if (f == null || f.onBackPressed() != true) {
			forceOnBackPressed();
		}
	}
	
	/**
	 * Public so callers can close the screen without asking the fragment; it pairs the close with
	 * the exit animation.
	 */
	public void forceOnBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this exit animation replaces the default one for the
        // closing activity.
        overridePendingTransition(R.animator.exit_fade_in, R.animator.exit_slide_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
		case android.R.id.home:
			// The up arrow is treated as a plain back that bypasses the fragment's own back
			// handling.
			forceOnBackPressed();
			return true;
	    }
	    return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onFragmentResume(NaviType type) {
		
	}
	
}
