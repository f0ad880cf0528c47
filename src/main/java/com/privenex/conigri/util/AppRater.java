/*
 * Decides when to ask the user to rate the app, using counters and timestamps kept in the private
 * "apprater" preferences file. app_launched and widget_clicked each call init first and stop once
 * the don't-show-again flag is set. Each then increments its own counter and prompts only after
 * the first-use thresholds are met, plus a further margin of uses and days after any "remind me
 * later". The launch path shows the dialog itself and passes it its editor, so a final choice is
 * stored; the click path instead starts DismissSafeguard with a rate-dialog action. clear wipes
 * every key, so init starts the schedule over.
 */
package com.privenex.conigri.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.privenex.conigri.DismissSafeguard;
import com.privenex.conigri.R;

/**
 * Counts app launches and widget clicks and asks the user to rate the app.
 */
public class AppRater {
    /**
     * Package id appended to the store details URI that the rate button opens.
     */
    private final static String APP_PNAME = "com.privenex.conigri";
    private final static int DAYS_UNTIL_PROMPT = 4; //Min number of days before the first prompt
    private final static int DAYS_UNTIL_LATER_PROMPT = 2; //Min number of days before the next prompt
    private final static int APP_LAUNCHES_UNTIL_PROMPT = 15; //Min number of launches before the first prompt
    /**
     * widget_clicked also uses this value as the click margin after a remind-later.
     */
    private final static int APP_LAUNCHES_LATER_UNTIL_PROMPT = 5; //Min number of launches before the next prompt
    private final static int WIDGET_CLICKS_UNTIL_PROMPT = 20; //Min number of widget clicks before the first prompt

    /**
     * Passed to OnReadyListener.onDialogClosed; because these constants are private, callers see
     * only the ints 0, 1 and 2.
     */
    private final static int RESULT_RATENOW = 0;
    private final static int RESULT_LATER = 1;
    private final static int RESULT_NOTHANKS = 2;

    //Translated data
    private final static int TRANSLATED_DIALOGTITLE_ID = R.string.ratingDialogTitle;
    private final static int TRANSLATED_BTN_RATENOW_ID = R.string.ratingButtonRateNow;
    private final static int TRANSLATED_BTN_REMINDLATER_ID = R.string.ratingButtonRemindMeLater;
    private final static int TRANSLATED_BTN_NORATING_ID = R.string.ratingButtonNoThanks;
    private final static int TRANSLATED_MESSAGE_ID = R.string.ratingDialogMessage;

    /**
     * Marker key; while it is absent, init writes all defaults.
     */
    private final static String PREF_INIT = "INIT";
    private final static String PREF_DATE_FIRSTLAUNCH = "date_firstlaunch";
    /**
     * Time of the last remind-later, shared by the launch and click paths, so one remind-later
     * delays both.
     */
    private final static String PREF_DATE_LATERLAUNCH = "date_laterLaunch";
    private final static String PREF_APP_LAUNCH_COUNT = "app_launch_count";
    private final static String PREF_WIDGET_CLICK_COUNT = "widget_click_count";
    /**
     * Counter values saved at the last remind-later; -1 means it was never pressed, which makes
     * the remind-later gate pass at once.
     */
    private final static String PREF_APP_LAUNCH_REMINDLATER_COUNT = "app_launch_remindlater_count";
    private final static String PREF_WIDGET_LAUNCH_REMINDLATER_COUNT = "widget_launch_remindlater_count";
    private final static String PREF_DONTSHOWAGAIN = "dontshowagain";

    /**
     * Counts one launch and may show an AlertDialog on the given context when the thresholds are
     * met, so the context must be able to host a dialog.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        init(prefs);
        if (prefs.getBoolean(PREF_DONTSHOWAGAIN, false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(PREF_APP_LAUNCH_COUNT, 0) + 1;
        // Written immediately; the same editor keeps collecting the date keys and is applied again
        // at the end of both branches.
        editor.putLong(PREF_APP_LAUNCH_COUNT, launch_count).apply();

        // Get date of the last "remind me later"
        Long date_laterLaunch = prefs.getLong(PREF_DATE_LATERLAUNCH, 0);
        // Fallback when the stored time is 0: now becomes the baseline, which starts a fresh
        // two-day wait.
        if (date_laterLaunch == 0) {
            date_laterLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_LATERLAUNCH, date_laterLaunch);
        }

        long launch_later_count = prefs.getLong(PREF_APP_LAUNCH_REMINDLATER_COUNT, -1);
        // Passes when remind-later was never pressed, or when both margins are exceeded. Example:
        // a remind-later at launch 16 needs launch 22 or later (22 > 16 + 5) and more than 2 days
        // (172,800,000 ms) since that press.
        if (launch_later_count < 0 || date_laterLaunch <= 0 ||
                (launch_count > launch_later_count + APP_LAUNCHES_LATER_UNTIL_PROMPT &&
                        System.currentTimeMillis() > date_laterLaunch + (DAYS_UNTIL_LATER_PROMPT * 24 * 60 * 60 * 1000))) {

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong(PREF_DATE_FIRSTLAUNCH, 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(PREF_DATE_FIRSTLAUNCH, date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= APP_LAUNCHES_UNTIL_PROMPT) {
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // Receives this editor so that "rate now" or "no thanks" commits the
                    // don't-show-again flag through it.
                    showRateDialog(mContext, editor);
                }
            }
            editor.apply();
        } else {
            editor.apply();
        }
    }

    /**
     * Counts one widget click and returns true only when it started DismissSafeguard to prompt. It
     * returns false when prompting is off, when a remind-later margin still holds, or when the
     * first-use gate is not met.
     */
    public static boolean widget_clicked(Context mContext) {
        boolean retState = false;

        SharedPreferences prefs = mContext.getSharedPreferences(
            "apprater", Context.MODE_PRIVATE);
        init(prefs);
        if (prefs.getBoolean(PREF_DONTSHOWAGAIN, false)) { return retState; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment click counter
        long click_count = prefs.getLong(PREF_WIDGET_CLICK_COUNT, 0) + 1;
        editor.putLong(PREF_WIDGET_CLICK_COUNT, click_count);

        // Get date of the last "remind me later"
        Long date_laterLaunch = prefs.getLong(PREF_DATE_LATERLAUNCH, 0);
        if (date_laterLaunch == 0) {
            date_laterLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_LATERLAUNCH, date_laterLaunch);
        }

        long launch_later_count = prefs.getLong(PREF_WIDGET_LAUNCH_REMINDLATER_COUNT, -1);
        // The inverse of the launch-path gate: it stops while a remind-later is recorded and
        // either the clicks have not passed its baseline by more than 5 or 2 days have not gone
        // by. Example: with a baseline of 30, click 35 still stops (35 <= 35), and click 36
        // continues only if the time has also passed.
        if (launch_later_count >= 0 && date_laterLaunch > 0 &&
                (click_count <= launch_later_count + APP_LAUNCHES_LATER_UNTIL_PROMPT ||
                        System.currentTimeMillis() <= date_laterLaunch + (DAYS_UNTIL_LATER_PROMPT * 24 * 60 * 60 * 1000))) {
            editor.apply();
            return retState;
        }

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(PREF_DATE_FIRSTLAUNCH, 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRSTLAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        if (click_count >= WIDGET_CLICKS_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; the
                // rate-dialog action travels under INTENT_TAG_ACTION.
                Intent in = new Intent(mContext, DismissSafeguard.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra(ConigriActionHandler.INTENT_TAG_ACTION, "android.appwidget.action.APPWIDGET_RATEDIALOG");
                mContext.startActivity(in);
                retState = true;
            }
        }
        editor.apply();
        return retState;
    }

    /**
     * Removes every key, INIT included, so the next launch or click reruns init with fresh dates
     * and zero counters.
     */
    public static void clear(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear().apply();
    }

    /**
     * Makes the current launch count, click count and time the new baselines for both remind-later
     * gates.
     */
    private static void onBtnLaterClicked(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        prefs.edit().putLong(PREF_APP_LAUNCH_REMINDLATER_COUNT, prefs.getLong(PREF_APP_LAUNCH_COUNT, 0)).apply();
        prefs.edit().putLong(PREF_WIDGET_LAUNCH_REMINDLATER_COUNT, prefs.getLong(PREF_WIDGET_CLICK_COUNT, 0)).apply();
        prefs.edit().putLong(PREF_DATE_LATERLAUNCH, System.currentTimeMillis()).apply();
    }

    /**
     * Shows the dialog with no result listener.
     */
    public static void showRateDialog(final Context mContext,
                                      final SharedPreferences.Editor editor) {
        showRateDialog(mContext, editor, null);
    }

    /**
     * Called after a button closes the dialog, with 0 for rate now, 1 for later and 2 for no
     * thanks.
     */
    public interface OnReadyListener {
        void onDialogClosed(int result);
    }

    /**
     * The dialog is not cancelable, so it closes only through its three buttons. Rate now and no
     * thanks store the don't-show-again flag only through the given editor, so with a null editor
     * neither choice is kept.
     */
    public static void showRateDialog(final Context mContext,
                                      final SharedPreferences.Editor editor,
                                      final OnReadyListener readyListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(TRANSLATED_DIALOGTITLE_ID)
            .setMessage(TRANSLATED_MESSAGE_ID)
            .setCancelable(false)
        ;


        DialogInterface.OnClickListener mPositiveButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    // No store app: nothing opens, and the prompt still ends.
                }
                if (editor != null) {
                    editor.putBoolean(PREF_DONTSHOWAGAIN, true);
                    // commit writes synchronously, so the flag is stored before the listener runs.
                    editor.commit();
                }
                dialog.dismiss();
                if (readyListener != null) { readyListener.onDialogClosed(RESULT_RATENOW); }
            }
        };

        DialogInterface.OnClickListener mNeutralButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the new baselines; the don't-show-again flag stays false.
                AppRater.onBtnLaterClicked(mContext);
                dialog.dismiss();
                if (readyListener != null) { readyListener.onDialogClosed(RESULT_LATER); }
            }
        };

        DialogInterface.OnClickListener mNegativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean(PREF_DONTSHOWAGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
                if (readyListener != null) { readyListener.onDialogClosed(RESULT_NOTHANKS); }
            }
        };

        dialog
                .setPositiveButton(TRANSLATED_BTN_RATENOW_ID, mPositiveButtonListener)
                .setNeutralButton(TRANSLATED_BTN_REMINDLATER_ID, mNeutralButtonListener)
                .setNegativeButton(TRANSLATED_BTN_NORATING_ID, mNegativeButtonListener);
        dialog.show();
    }

    /**
     * Runs at each entry point before any read and writes defaults only once, guarded by INIT. The
     * remind-later counts start at -1, so the first prompt depends only on the first-use
     * thresholds.
     */
    private static void init(SharedPreferences prefs) {
        if (!prefs.contains(PREF_INIT)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_INIT, true) ;
            editor.putBoolean(PREF_DONTSHOWAGAIN, false) ;
            editor.putLong(PREF_DATE_FIRSTLAUNCH, System.currentTimeMillis()) ;
            editor.putLong(PREF_DATE_LATERLAUNCH, System.currentTimeMillis()) ;
            editor.putLong(PREF_APP_LAUNCH_COUNT, 0) ;
            editor.putLong(PREF_WIDGET_CLICK_COUNT, 0) ;
            editor.putLong(PREF_APP_LAUNCH_REMINDLATER_COUNT, -1) ;
            editor.putLong(PREF_WIDGET_LAUNCH_REMINDLATER_COUNT, -1) ;
            editor.commit();
        }
    }
}
