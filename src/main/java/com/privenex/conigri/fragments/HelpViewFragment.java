/*
 * Shows one help page, whose layout resource id arrives as the showHelp argument, and turns its
 * header and panel views into an accordion. For help_2 and help_3, onCreateView fills panels with
 * header/panel pairs and makes this fragment the click listener of each header. onClick opens the
 * tapped pair's panel and hides all the others, or collapses the panel when its header is tapped
 * again. currentEntry and currentPanel track the open pair, and onBackPressed uses them to
 * collapse it, telling the caller whether Back was consumed.
 */
package com.privenex.conigri.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privenex.conigri.R;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.models.NaviType;

public class HelpViewFragment extends Fragment implements View.OnClickListener {

    private OnFragmentResumeListener mFragementResumeListener;
    private Context context;

    /**
     * Layout resource id taken from the arguments. 0 means none was given.
     */
    private int showHelp = 0;

    private WebView helpView;
    private ScrollView scrollView;

    /**
     * Header and panel of the open pair. Both are null when every panel is closed.
     */
    private View currentEntry;
    private View currentPanel;

    private String baseURL = "file:///android_asset/";
    private String filePath = "help_%s/";
    private String fileName = "help_%s.html";
    private String locale = "en";

    /**
     * Keys run 0 to n-1 without gaps, so the index loops can read each pair with get(i).
     */
    private SparseArray<PanelGroup> panels = new SparseArray<PanelGroup>();

    public static Object newInstance(Bundle args) {
        Fragment fragment = new HelpViewFragment();
        fragment.setArguments((args != null) ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Language code of the current configuration locale, for example en.
        locale = getActivity().getResources().getConfiguration().locale.getLanguage();
        try {
            mFragementResumeListener = (OnFragmentResumeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement Listener");
        }
        // Cleared on every attach so a re-attached fragment does not keep pairs from an earlier
        // view.
        panels.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Keeps 0 when the key is absent.
            showHelp = arguments.getInt("showHelp", showHelp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With showHelp 0 nothing is inflated, and the method returns whatever scrollView holds,
        // which is null on first creation.
        if (showHelp != 0)
            scrollView = (ScrollView) inflater.inflate(showHelp, container, false);

        if (showHelp == R.layout.help_0) {
            TextView tvLink = ((TextView) scrollView.findViewById(R.id.link));
            tvLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else if (showHelp == R.layout.help_2) {
            // Keys 0 to 3 hold the four category headers of help_2, each paired with its
            // collapsible panel.
            panels.append(0, new PanelGroup(scrollView.findViewById(R.id.catContacts), scrollView.findViewById(R.id.catContactsPanel)));
            panels.append(1, new PanelGroup(scrollView.findViewById(R.id.catTitlebar), scrollView.findViewById(R.id.catTitlebarPanel)));
            panels.append(2, new PanelGroup(scrollView.findViewById(R.id.catAppearance), scrollView.findViewById(R.id.catAppearancePanel)));
            panels.append(3, new PanelGroup(scrollView.findViewById(R.id.catBackup), scrollView.findViewById(R.id.catBackupPanel)));
        } else if (showHelp == R.layout.help_3) {
            // Keys 0 to 4 hold the five question headers of help_3 and their answer panels.
            panels.append(0, new PanelGroup(scrollView.findViewById(R.id.catFAQ1), scrollView.findViewById(R.id.catFAQPanel1)));
            panels.append(1, new PanelGroup(scrollView.findViewById(R.id.catFAQ2), scrollView.findViewById(R.id.catFAQPanel2)));
            panels.append(2, new PanelGroup(scrollView.findViewById(R.id.catFAQ3), scrollView.findViewById(R.id.catFAQPanel3)));
            panels.append(3, new PanelGroup(scrollView.findViewById(R.id.catFAQ4), scrollView.findViewById(R.id.catFAQPanel4)));
            panels.append(4, new PanelGroup(scrollView.findViewById(R.id.catFAQ5), scrollView.findViewById(R.id.catFAQPanel5)));
        }

        if (panels.size() > 0) {
            for(int i = 0; i < panels.size(); i++) {
                PanelGroup panel = panels.get(i);
                View entry = panel.getEntry();
                // findViewById returns null for an id missing from the layout, so such a pair gets
                // no click listener.
                if (entry != null)
                    entry.setOnClickListener(this);
            }
        }

        return scrollView;
    }

    @Override
    public void onResume(){
        super.onResume();
        mFragementResumeListener.onFragmentResume(NaviType.HELP);
    }

    // Collapses the open panel; returns true if one was open
    public boolean onBackPressed() {
        if (currentPanel != null) {
            // hideView only changes the visibility; the tracking fields are cleared here so the
            // next tap on any header opens it.
            hideView(currentPanel);
            currentEntry = null;
            currentPanel = null;
            return true;
        }
        return false;
    }

    private void hideView(final View visiblePanel) {
        // Acts only when the panel is not already gone, so repeated calls change nothing.
        if (visiblePanel.getVisibility() != View.GONE) {
            visiblePanel.setVisibility(View.GONE);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 20);
        }
    }

    private void showView(final View catEntry, final View visiblePanel) {
        if (visiblePanel.getVisibility() != View.VISIBLE) {
            // The scroll is posted 20 ms later so the panel's new visibility has a chance to be
            // laid out before the header position is read.
            visiblePanel.setVisibility(View.VISIBLE);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getTop is the header's offset within its parent, used directly as the
                    // vertical scroll target.
                    int positionY = catEntry.getTop();
                    scrollView.smoothScrollTo(0, positionY);
                }
            }, 20);
        }
    }

    @Override
    public void onClick(View v) {
        if (panels.size() > 0) {
            // Each pair is visited. Tapping a closed header opens it, tapping the open header
            // closes it, and every other pair is hidden. For example, with pair 1 open, tapping
            // header 3 hides 1 and opens 3; tapping header 3 again hides it and clears
            // currentEntry.
            for(int i = 0; i < panels.size(); i++) {
                PanelGroup panel = panels.get(i);
                if (panel.isEntry(v.getId()) && (currentEntry == null || !panel.isEntry(currentEntry.getId()))) {
                    currentEntry = panel.getEntry();
                    currentPanel = panel.getPanel();
                    showView(panel.getEntry(), panel.getPanel());
                } else if (panel.isEntry(v.getId()) &&  currentEntry != null && panel.isEntry(currentEntry.getId())) {
                    currentEntry = null;
                    currentPanel = null;
                    hideView(panel.getPanel());
                } else {
                    hideView(panel.getPanel());
                }
            }

        }
    }

    private class PanelGroup {

        private View entry;
        private View panel;

        public PanelGroup(View entry, View panel) {
            this.entry = entry;
            this.panel = panel;
        }

        public View getEntry() {
            return entry;
        }

        public View getPanel() {
            return panel;
        }

        public boolean isEntry(int id) {
            // Matches on view id, so headers must have distinct ids to be told apart.
            return (entry.getId() == id);
        }
    }
}
