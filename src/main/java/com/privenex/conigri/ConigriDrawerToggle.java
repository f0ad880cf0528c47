package com.privenex.conigri;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privenex.conigri.util.Util;

/**
 * Serves as both the drawer listener and the list item click listener.
 */
public class ConigriDrawerToggle extends ActionBarDrawerToggle implements AdapterView.OnItemClickListener {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AppCompatActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private Toolbar mToolbar;

    public ConigriDrawerToggle( AppCompatActivity activity, DrawerLayout drawerLayout, ListView drawerList, AdapterView.OnItemClickListener onItemClickListener, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes){
        // The toolbar may be null; it is only installed as the action bar when given.
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mActivity = activity;
        this.mDrawerLayout = drawerLayout;
        this.mDrawerList = drawerList;
        this.mOnItemClickListener = onItemClickListener;
        this.mToolbar = toolbar;
        init();
    }

    private void init() {
        // setup mDrawerList width to the device width minus the drawer spacing.

        int diff = Math.round(mActivity.getResources().getDimension(R.dimen.navDrawerSpacing));
        // getDimension returns pixels, so both values share a unit. For example, a 1080 px screen
        // with 56 px spacing gives a minimum width of 1024.
        int width_pixels = Util.getScreenWidth(mActivity);

        mDrawerList.setMinimumWidth(width_pixels - diff);

        // hook up listener for drawer items

        mDrawerList.setOnItemClickListener(ConigriDrawerToggle.this);
        // A drawer has a single listener, so this replaces any earlier one. The toggle's
        // open/close/slide overrides depend on it.
        mDrawerLayout.setDrawerListener(ConigriDrawerToggle.this);

        // If a toolbar is given, use it as the Activity's ActionBar
        if(mToolbar != null){
            // Must come before getSupportActionBar so the toolbar is the bar configured below.
            mActivity.setSupportActionBar(mToolbar);
        }

        ActionBar actionbar = mActivity.getSupportActionBar();
        if (actionbar != null) {

            // Show home icon and enable it as action button

            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Sync drawer toggle states

        this.setDrawerIndicatorEnabled(true);
        // Runs last so the indicator reflects the drawer's current open state.
        this.syncState();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // close drawer

        mDrawerLayout.closeDrawers();

        // forward the click to the given listener, if any

        if(this.mOnItemClickListener != null){
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        // Set menu items for opened drawer

        mActivity.invalidateOptionsMenu();

        this.syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        // Set menu items for closed drawer

        mActivity.invalidateOptionsMenu();

        this.syncState();
    }

    private float offset;
    private boolean flipped;
    private DrawerArrowDrawable mDrawerArrowDrawable;

    private DrawerLayout.SimpleDrawerListener mSimpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Between the two thresholds, flipped keeps its last value, so the arrow direction
            // only changes near the ends.
            offset = slideOffset;

            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
            if (slideOffset >= .995) {
                flipped = true;
                mDrawerArrowDrawable.setFlip(flipped);
            } else if (slideOffset <= .005) {
                flipped = false;
                mDrawerArrowDrawable.setFlip(flipped);
            }

            mDrawerArrowDrawable.setParameter(offset);
        }
    };

}
