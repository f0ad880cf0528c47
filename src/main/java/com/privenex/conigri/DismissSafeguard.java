/*
 * Carries out widget click actions from a title-less activity that may appear over the lock screen
 * and asks the keyguard to dismiss. onCreate reads the action extra and lets a non-null subaction
 * extra replace it. onResume either shows the rating dialog, which keeps the activity open until
 * the dialog closes, or finishes the activity after a short timer. onDestroy then starts, on a
 * second timer, the dialer, contacts, call log or configuration screen, or shows the quick-contact
 * panel, for the resolved action.
 */
package com.privenex.conigri;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.quavizo.QuaviZo;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.util.AppRater;
import com.privenex.conigri.util.Util;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DismissSafeguard extends ActionBarActivity {

	private String mAction = null;
	private Uri mUri = null;
	private int mWID = 0;
	private String mDefaultNumber = null;
	/**
	 * Set once the rating dialog is shown, so a later onResume neither shows it again nor
	 * schedules the finish timer.
	 */
	private boolean keepOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the window show above the lock screen and request that the keyguard be
		// dismissed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		mAction = getIntent().getStringExtra("action");
		mUri = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The widget id defaults to INVALID_APPWIDGET_ID and the number to null when the
			// extras lack them.
			mWID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			mDefaultNumber = extras.getString("com.privenex.conigri.DEFAULT_NUMBER");
			String subAction = extras.getString("subaction");

			QuaviZo logger = Util.getLogger(getApplicationContext(), mWID, "DismissSafeguard");
			logger.info(mWID + ";action: " + mAction);
			// The factory's photo tap carries a null subaction, so the launch action stands; taps
			// on the name or icon replace it.
			if (subAction != null) {
				logger.info(mWID + ";subAction: " + subAction);
				mAction = subAction;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rating dialog needs this activity alive, so it is shown here and keeps it open.
		if (!keepOpen && "android.appwidget.action.APPWIDGET_RATEDIALOG".equals(mAction)) {
			keepOpen = true;
			AppRater.showRateDialog(DismissSafeguard.this, getSharedPreferences("apprater", MODE_PRIVATE).edit(), new AppRater.OnReadyListener() {
				@Override
				public void onDialogClosed(int which) {
					finish();
				}
			});
		}
		if (!keepOpen) {
			// Finishes with RESULT_OK on a timer thread 150 ms after resuming.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}, 150);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The launch runs on a timer thread 10 ms after destruction with the application context.
		// Every intent started from it therefore carries FLAG_ACTIVITY_NEW_TASK.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Context ctx = getApplicationContext();
				Intent intent = null;
				if (mUri != null && "com.privenex.conigri.DIAL_DEFAULT".equals(mAction) || "com.privenex.conigri.CALL_DEFAULT".equals(mAction)) {
					// The number comes from the "com.privenex.conigri.DEFAULT_NUMBER" extra. For
					// example, "123" gives "tel:123".
					Uri numberUri = Uri.parse("tel:" + mDefaultNumber);
					// DIAL_DEFAULT opens the dialer with the number filled in; CALL_DEFAULT places
					// the call directly, which needs the CALL_PHONE permission.
					String action = ("com.privenex.conigri.DIAL_DEFAULT".equals(mAction)) ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
					intent = new Intent(action, numberUri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				if ("com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION".equals(mAction)) {
					// Quick contact takes its source rectangle from the sourceBundle extra and
					// builds no intent, so nothing else is started.
					ContactsContract.QuickContact.showQuickContact(ctx, (Rect) getIntent().getExtras().get("sourceBundle"), mUri, ContactsContract.QuickContact.MODE_SMALL, null);
				} else if ("com.privenex.conigri.LAUNCH_PEOPLE_ACTION".equals(mAction)) {
					intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if ("com.privenex.conigri.SHOW_CONTACT_ACTION".equals(mAction)) {
					intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(mUri);
				} else if ("com.privenex.conigri.LAUNCH_CALL_LOG_ACTION".equals(mAction)) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android.cursor.dir/calls");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if ("com.privenex.conigri.APPWIDGET_SETUP_ACTION".equals(mAction)) {
					intent = new Intent(ctx, ConigriConfiguration.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("action", "com.privenex.conigri.APPWIDGET_SETUP_ACTION");
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWID);
				}
				if (intent != null) {
					try {
						ctx.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app for the action (no phone app, say): nothing opens.
					}
				}
			}
		}, 10);
	}
}
