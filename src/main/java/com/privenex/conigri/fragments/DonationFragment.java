/*
 * Shows the donations layout with no further wiring. Its only behaviour is reporting
 * NaviType.DONATION to the host activity on each resume. The host must implement
 * OnFragmentResumeListener, which the cast in onAttach checks.
 */
package com.privenex.conigri.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.conigri.R;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.models.NaviType;

public class DonationFragment extends Fragment {

    private OnFragmentResumeListener mFragementResumeListener;
  
    /**
     * A null args becomes an empty Bundle, so getArguments never returns null for this fragment.
     */
    public static Object newInstance(Bundle args) {
        Fragment fragment = new DonationFragment();
        fragment.setArguments((args != null) ? args : new Bundle());
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) { 
        super.onAttach(activity);
        try {
            mFragementResumeListener = (OnFragmentResumeListener) getActivity();
        } catch (ClassCastException e) {
            // Rethrown with the host's description so the failure names the activity that lacks
            // the interface.
            throw new ClassCastException(getActivity() + " must implement Listener");
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // The listener is set in onAttach, which always runs before onResume.
        mFragementResumeListener.onFragmentResume(NaviType.DONATION);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_donations, container, false);
        return rootView;
    }
}
