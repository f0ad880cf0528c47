/*
 * Keeps two app-wide settings, a donation value and a flag that hides a hint at start-up. They are
 * cached in fields and backed by a private SharedPreferences file. getPreferences(Context) creates
 * one instance per process, which loads the stored values. Setters update the field and write
 * through, and refresh re-reads the file.
 */
package com.privenex.conigri.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavizo.QuaviZo;
import com.privenex.conigri.util.Util;

public class ZTGPreferences {

    private static ZTGPreferences preferences = null;

    private Context context;

    private QuaviZo logger;

    private float donation = 0f;

    private boolean hidePlayServicesHintOnStartUp = false;

    public SharedPreferences mGlobalPreferences = null;

    public ZTGPreferences(Context appContext) {
        context = appContext;
        logger = Util.getLogger(context, "ZTGPreferences");
        mGlobalPreferences = context.getSharedPreferences("com.privenex.conigri.Main",
                android.content.Context.MODE_PRIVATE);
        loadPrefs();
    }

    /**
     * Returns null until getPreferences(Context) has run once.
     */
    public static synchronized ZTGPreferences getPreferences() {
        return (preferences);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context.
     */
    public static synchronized ZTGPreferences getPreferences(Context appContext) {
        if (preferences == null) {
            preferences = new ZTGPreferences(appContext);
        }

        return (preferences);
    }

    public Context getContext() {
        return context;
    }

    private void setHiddenDefaults() {

        SharedPreferences.Editor editor = mGlobalPreferences.edit();

        editor.apply();

    }

    public void refresh(String key) {

    }

    public void refresh() {
        loadPrefs();
    }

    private void loadPrefs() {
        // Missing keys fall back to 0 for the donation and, for the flag, to the current field
        // value, which is false on the first load.
        donation = mGlobalPreferences.getFloat("donationValue",  0f);
        hidePlayServicesHintOnStartUp = mGlobalPreferences.getBoolean("hidePlayServicesHint", hidePlayServicesHintOnStartUp);
    }

    public boolean deletePrefs() {

        SharedPreferences.Editor edit = mGlobalPreferences.edit();

        edit.clear();

        // commit writes synchronously and reports success, unlike the apply used by the setters.
        return edit.commit();
    }

    public void showPrefs(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("### SHOW PREFS ###\n")
                .append(msg).append("\n")
                .append("##################\n");

        sb.append("donation: " + donation).append("\n");

        logger.debug(sb.toString());
    }

    public float getDonation() {
        return donation;
    }

    /**
     * apply updates the in-memory values at once and writes to disk asynchronously, without
     * reporting errors.
     */
    public void setDonation(float donation) {
        this.donation = donation;
        SharedPreferences.Editor editor = mGlobalPreferences.edit();
        editor.putFloat("donationValue", this.donation);
        editor.apply();
    }

    public boolean isHidePlayServicesHintOnStartUp() {
        return hidePlayServicesHintOnStartUp;
    }

    public void setHidePlayServicesHintOnStartUp(boolean hidePlayServicesHintOnStartUp) {
        this.hidePlayServicesHintOnStartUp = hidePlayServicesHintOnStartUp;
        SharedPreferences.Editor editor = mGlobalPreferences.edit();
        editor.putBoolean("hidePlayServicesHint", this.hidePlayServicesHintOnStartUp);
        editor.apply();
    }
}
