/*
 * Shows the About screen. It wires the layout's link views to listeners that start outside
 * activities (a mail chooser, a browser, app-specific pages and the store listing), and it fills
 * in the installed package's version name and last-update date. onAttach stores the host activity
 * both as the Context the listeners read strings and the package manager through, and as the
 * resume listener. onResume then reports NaviType.ABOUT to the host. The listeners are created
 * with the fragment, and onCreateView only attaches them to views.
 */
package com.privenex.conigri.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privenex.conigri.R;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.models.NaviType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutFragment extends Fragment {

    /**
     * Set by the cast in onAttach and used without a null check in onResume, so a host that does
     * not implement the interface fails at attach time.
     */
    private OnFragmentResumeListener mFragementResumeListener;
    /**
     * Assigned the host activity in onAttach. Every listener below reads strings and the package
     * manager through it.
     */
    private Context context;

    private View.OnClickListener mLinkMail = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The message/rfc822 type narrows the chooser to mail apps. EXTRA_EMAIL expects an
            // array of addresses, hence the one-element array.
            Intent inMail = new Intent(Intent.ACTION_SEND);
            inMail.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.aboutContentMail)});
            inMail.setType("message/rfc822");
            startActivity(Intent.createChooser(inMail, context.getString(R.string.labelSendMail)));
        }
    };

    private View.OnClickListener mLinkWeb = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent inWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + context.getString(R.string.aboutContentWeb)));
            startActivity(Intent.createChooser(inWeb, context.getString(R.string.labelBrowse)));
        }
    };

    private View.OnClickListener mLinkGoogleplus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String profile = getString(R.string.aboutGoogleplus);
            // The intent targets one activity by package and class name. If that app is absent,
            // startActivity throws ActivityNotFoundException and the catch opens the profile's
            // posts page in a browser instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.google.android.apps.plus", "com.google.android.apps.plus.phone.UrlGatewayActivity");
                intent.putExtra("customAppUri", profile);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + profile + "/posts")));
            }
        }
    };

    private View.OnClickListener mLinkFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String uri = "fb://page/100000000000000";
            Intent inFB = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            // Prefer the Facebook app, fall back to the browser
            ComponentName launchname = inFB.resolveActivity(context.getPackageManager());
            // resolveActivity returns null when no installed app handles the fb: URI. Otherwise a
            // new intent aimed at that component carries the same data.
            if(launchname != null) {
                Intent resolved = new Intent();
                resolved.setComponent(launchname);
                resolved.setData(inFB.getData());
                startActivity(resolved);
            } else {
                // Fallback when nothing handles the app URI: the public web page opens through a
                // browser chooser.
                uri = "http://www.facebook.com/ExamplePage";
                inFB = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(Intent.createChooser(inFB, context.getString(R.string.labelFacebook)));
            }
        }
    };

    private View.OnClickListener mLinkPrivacy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent inPrivacy = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.aboutContentPrivacy)));
            startActivity(Intent.createChooser(inPrivacy, context.getString(R.string.labelBrowse)));
        }
    };

    private View.OnClickListener mLinkCC = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent inLicense = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.aboutCCLicenseLink)));
            startActivity(Intent.createChooser(inLicense, context.getString(R.string.labelBrowse)));
        }
    };

    /**
     * fromUser is ignored, so any rating change opens the store listing. The bar is then set back
     * to five stars, which is no change of its own.
     */
    private RatingBar.OnRatingBarChangeListener mRateLink = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The listener is detached while the bar is reset to five stars so that setRating
            // cannot call back into this method and launch the store a second time.
            ratingBar.setOnRatingBarChangeListener(null);
            ratingBar.setRating(5);
            ratingBar.setOnRatingBarChangeListener(this);
            Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.privenex.conigri"));
            // NEW_TASK is added because the store is started through the stored Context rather
            // than through the fragment.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(in);
            } catch (ActivityNotFoundException e) {
                // No store app: nothing opens.
            }
        }
    };

    /**
     * Returns Object, so callers must cast. A null args becomes an empty Bundle, which keeps
     * getArguments non-null.
     */
    public static Object newInstance(Bundle args) {
        Fragment fragment = new AboutFragment();
        fragment.setArguments((args != null) ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
        try {
            // The cast checks that the host implements OnFragmentResumeListener; on failure it is
            // rethrown with the host's description.
            mFragementResumeListener = (OnFragmentResumeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement Listener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        mFragementResumeListener.onFragmentResume(NaviType.ABOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_about_conigri, container, false);

        rootView.findViewById(R.id.linkMail).setOnClickListener(mLinkMail);
        rootView.findViewById(R.id.linkWeb).setOnClickListener(mLinkWeb);
        rootView.findViewById(R.id.linkPrivacy).setOnClickListener(mLinkPrivacy);
        rootView.findViewById(R.id.imgGoogleplus).setOnClickListener(mLinkGoogleplus);
        rootView.findViewById(R.id.imgFacebook).setOnClickListener(mLinkFacebook);
        rootView.findViewById(R.id.aboutImgCC).setOnClickListener(mLinkCC);

        RatingBar rating = ((RatingBar) rootView.findViewById(R.id.rating));
        rating.setOnRatingBarChangeListener(mRateLink);

        final TextView tvVersionName = (TextView) rootView.findViewById(R.id.versionName);
        final TextView tvVersionDate = (TextView) rootView.findViewById(R.id.versionDate);
        try {
            // Flag 0 asks for no extra package data. The lookup is for this app's own name; if it
            // throws, the catch leaves both text views with their layout text.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            tvVersionName.setText(getString(R.string.aboutTitleVersion) + " " + pInfo.versionName);
            Date packageDate = new Date(pInfo.lastUpdateTime);
            // lastUpdateTime is milliseconds since the epoch, formatted in the default locale's
            // default date style.
            tvVersionDate.setText(SimpleDateFormat.getDateInstance().format(packageDate));
        } catch (PackageManager.NameNotFoundException e1) {}

        return rootView;
    }
}
