/*
 * Runs the settings screen for one home-screen contacts widget, chosen by the app widget id in the
 * launching intent. The activity reads that id, sets a cancelled result, and installs PrefFragment
 * with the id and app version as arguments. The fragment binds its preferences to a preferences
 * file for that widget, checks and asks for contact, phone and storage permissions, fills the
 * contact group list, and keeps summaries up to date as values change. Saving goes through
 * OnSaveWidgetListener to saveWidget, which redraws the widget and returns RESULT_OK. Backing out
 * of a new widget deletes its settings and removes it from the host.
 */
package com.privenex.conigri.pref;

import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quavizo.QuaviZo;
import com.fnp.materialpreferences.PreferenceActivity;
import com.privenex.conigri.ConigriActivity;
import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.ContactAccessor;
import com.privenex.conigri.R;
import com.privenex.conigri.SortingContactsActivity;
import com.privenex.conigri.fragments.CPreferenceFragment;
import com.privenex.conigri.models.ContactGroup;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.DialogHelper;
import com.privenex.conigri.util.ListUtils;
import com.privenex.conigri.util.PermissionsHelper;
import com.privenex.conigri.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The configuration screen for the Conigri widget.
 */
public class ConigriConfiguration extends PreferenceActivity implements OnSaveWidgetListener {

	/**
	 * Settings of the widget being configured. It is set to null once a new widget's settings are
	 * deleted on back, so later code checks for null.
	 */
	private ZTPreferences ztPrefs;
	private QuaviZo mLogger;

	/**
	 * A selection clause that matches starred contacts.
	 */
	public static final String CONTACT_STARRED = "starred = '1'";
	public static final String CONTACT_GROUP = "com.privenex.conigri.config.contact_group";

	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads the id from the intent extras.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/** {@inheritDoc} */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// Without extras there is no widget id to configure, so the screen closes at once.
		if (extras == null) {
			finish();
			return;
		}

		mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		mLogger = Util.getLogger(getApplicationContext(), "ConigriConfiguration");
		mLogger.info(mAppWidgetId + ";onCreate()");

		// Loads the settings stored for this widget id, which every later step reads and writes.
		ztPrefs = ZTPreferences.getPreferences(this.getApplicationContext(), mAppWidgetId);
		
		// A cancelled result is set first, so leaving without a save tells the widget host not to
		// keep the widget. saveWidget replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, getIntent());

		// Sets a shared static from a string resource each time the screen is created.
		Constants.DIMENS_FILENAME = getString(R.string.dimensFileName);
		// These defaults of 0 and "0" reach the fragment if the package lookup below throws.
		int versionCode = 0;
		String versionName = "0";
		try {
			final PackageManager pm = this.getPackageManager();
			final PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (final Exception e) {
			// ignore
		}

		// A new fragment has no arguments yet, so getArguments gives null and a fresh Bundle is
		// made. The fragment reads these three values back in addPreferencesFromResource.
		PrefFragment newFragment = new PrefFragment();
		Bundle b= newFragment.getArguments();

		if (b == null){
			b = new Bundle();
		}

		b.putInt("com.privenex.conigri.versionCode", versionCode);
		b.putString("com.privenex.conigri.versionName", versionName);
		b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		newFragment.setArguments(b);

		setPreferenceFragment(newFragment);
	}

	@Override
	public void onBackPressed() {
		// Leaving is handled only on the top-level screen. With a sub-screen on the back stack,
		// back just pops that sub-screen.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			handleBackPressed();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int itemID = item.getItemId();
		switch (itemID) {
		case android.R.id.home:
			// With an empty back stack, the home button acts like back. Otherwise the case falls
			// through to default on purpose and lets the superclass handle it.
			if (getFragmentManager().getBackStackEntryCount() == 0) {
				onBackPressed();
				result = true;
				break;
			}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * A widget still flagged as new is thrown away: its settings are deleted and it is removed
	 * from the host. An existing widget is saved and the activity finished. onBackPressed then
	 * calls super as well.
	 */
	private void handleBackPressed() {
		if (ztPrefs != null && ztPrefs.isNewWidget()) {
			ztPrefs.deletePrefs();
			ztPrefs = null;
			Util.removeWidgetFromHost(getApplicationContext(), mAppWidgetId);
		} else {
			if (ztPrefs != null) saveWidget(true);
		}
	}
	
	public int getWidgetId() {
		return mAppWidgetId;
	}
	
	/**
	 * Called from the fragment's Save or home item with finish true, and from the restore
	 * preference with finish false, which keeps the screen open after the widget is redrawn.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void saveWidget(boolean finish) {

		mLogger.info(mAppWidgetId + ";saveWidget() 1;" + ztPrefs.isNewWidget());
		// The new flag is logged before and after refresh so the log shows whether reloading the
		// settings changed it.
		ztPrefs.refresh();
		mLogger.info(mAppWidgetId + ";saveWidget() 2;" + ztPrefs.isNewWidget());
		// The cached contact list for this widget is cleared before updateContacts, so the redraw
		// reads contacts again instead of reusing the old list.
		ContactLists.getInstance(getApplicationContext()).clear(mAppWidgetId);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());

		ConigriProvider.updateContacts(this.getApplicationContext(), mAppWidgetId, "ConigriConfiguration");
		ConigriProvider.updateAppWidget(this.getApplicationContext(), appWidgetManager, mAppWidgetId, true);

		// Make sure we pass back the original appWidgetId
		final Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The host expects RESULT_OK with the same EXTRA_APPWIDGET_ID to confirm the widget.
		// Without it, a new widget is not kept.
		setResult(RESULT_OK, resultValue);

		if (finish) {
			finish();
		}
	}
	
	/**
	 * Shows the preference screen for one widget. It reacts to preference clicks and changes, and
	 * it owns the permission requests and the contact group list.
	 */
	public static class PrefFragment extends CPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

		private Context context;
		private ZTPreferences ztPrefs;
		/**
		 * Widget id taken from the fragment arguments. It picks the preferences file and is passed
		 * to the activities started from here.
		 */
		public int wID;

		private QuaviZo logger;
		/**
		 * The hosting activity, cast in onAttach. Saving always goes back through it.
		 */
		private OnSaveWidgetListener saveWidgetListener;
		private MenuItem mMenuSave;

		// permission requests
		private PermissionsHelper mPermHelper;

		private int versionCode = 0;
		private String versionName = "0";
		/**
		 * Preference whose change listener saves the widget without closing the screen.
		 */
		private Preference restoreDialog;

		/**
		 * Maps each selection value built by updateContactList, such as "5,7,9", to the summed
		 * contact count. setSelectionGroup reads it to decide which hint to show.
		 */
		private HashMap<String, Integer> mGroupsCountStore;
		/**
		 * Set on each updateContactList call. True when the widget is new, or, without settings,
		 * when the list has no entry chosen.
		 */
		private boolean isNew = false;

		public PrefFragment() {
			mGroupsCountStore = new HashMap<String, Integer>();
		}

		/** {@inheritDoc} */
		@Override
		public int addPreferencesFromResource() {
			Bundle b= getArguments();

			if (b != null) {
				versionCode = b.getInt("com.privenex.conigri.versionCode", versionCode);
				versionName = b.getString("com.privenex.conigri.versionName", versionName);
				wID = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
				// Each widget keeps its settings in its own preferences file, for example widget
				// 42 uses "com.privenex.conigri.Main42". The name has to be set before the
				// preferences from the returned XML read their stored values. A missing id falls
				// back to INVALID_APPWIDGET_ID.
				getPreferenceManager().setSharedPreferencesName("com.privenex.conigri.Main" + wID);
				// The settings object is loaded here, before onCreate reads it to build the screen
				// title.
				ztPrefs = ZTPreferences.getPreferences(getActivity(), wID);
				// The logger needs the activity as its context, so it is created only once the
				// fragment is attached.
				if (isAdded()) {
					initLogger();
					logger.info(wID + ";onCreate();" + ztPrefs.isNewWidget());
				}
			}
			return R.xml.preference_contacts;
		}
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// check settings for contacts
			mPermHelper = new PermissionsHelper(this);

			// Every change in this widget's preferences is routed to onSharedPreferenceChanged.
			setOnSharedPreferenceChangeListener(this);

			// add menu items
			setHasOptionsMenu(true);
			// The title shows the widget name only for an existing widget. A new widget, or one
			// with no name, gets an empty name in the title.
			getPreferenceScreen().setTitle(getString(R.string.titleSettings, ztPrefs.isNewWidget() ? "" : (ztPrefs.getWidgetName() == null ? "" : ztPrefs.getWidgetName())));
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Runs once the activity exists, because permission checks, dialogs and the preference
			// lookups need it.
			prepareContactsFragment();
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			context = activity;
			// The cast throws ClassCastException unless the host activity implements
			// OnSaveWidgetListener, as ConigriConfiguration does.
			saveWidgetListener = (OnSaveWidgetListener) getActivity();
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.preferences_menu, menu);
			mMenuSave = menu.findItem(R.id.menuSave);

			logger.info(wID + ";onCreateOptionsMenu()");
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			if (ztPrefs != null && !ztPrefs.isNewWidget()) {
				mMenuSave.setVisible(true);
			} else {
				mMenuSave.setVisible(true);
			}
			super.onPrepareOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = true;
			int itemID = item.getItemId();
			logger.info(wID + ";onOptionsItemSelected()");
			switch (itemID) {
			case android.R.id.home:
			case R.id.menuSave:
				// Home and Save both save and close when no sub-screen is open. Otherwise the case
				// falls through to the default handling.
				if (getFragmentManager().getBackStackEntryCount() == 0) {
					saveWidgetListener.saveWidget(true);
					break;
				}
			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		private void initLogger() {
			if (logger == null) logger = Util.getLogger(getActivity(), "PrefFragment");
		}

		/**
		 * Only missing permissions are requested. Storage read and write are always requested as a
		 * pair. Request code REQUEST_CODE_PERMISSIONS must match the case in
		 * onRequestPermissionsResult. Nothing is requested when all are already granted.
		 */
		private void requestNeededPermissions() {
			// check for contact permissions
			boolean isContactPerm = mPermHelper.hasPermission("android.permission.READ_CONTACTS");
			boolean isPhonePerm = mPermHelper.hasPermission("android.permission.CALL_PHONE");
			boolean isStoragePerm = mPermHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE") && 
									mPermHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			List<String> perms = new ArrayList<String>();


			if (!isContactPerm) perms.add("android.permission.READ_CONTACTS");
			if (!isPhonePerm) perms.add("android.permission.CALL_PHONE");
			if (!isStoragePerm) {
				perms.add("android.permission.READ_EXTERNAL_STORAGE");
				perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}

			if (perms.size() > 0) mPermHelper.requestPermissions(ListUtils.toStringArray(perms), Constants.REQUEST_CODE_PERMISSIONS);
		}

		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// check for contact permissions again
			boolean isContactPerm = mPermHelper.hasPermission("android.permission.READ_CONTACTS");
			boolean isPhonePerm = mPermHelper.hasPermission("android.permission.CALL_PHONE");
			boolean isStoragePerm = mPermHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE") && 
									mPermHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			switch (requestCode) {
			case Constants.REQUEST_CODE_PERMISSIONS: {

				boolean storagePerm = false;
				// storagePerm takes the result of the last storage entry in the results. Because
				// read is requested before write, read granted and write denied ends as false.
				for (int i = 0; i < permissions.length; i++) {
					switch (permissions[i]) {
					// A phone grant needs no preference change here. It counts only in the
					// missing-permission check below.
					case "android.permission.CALL_PHONE": {
						break;
					}
					case "android.permission.READ_EXTERNAL_STORAGE":
					case "android.permission.WRITE_EXTERNAL_STORAGE": {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) storagePerm = true;
						else storagePerm = false;
						break;
					}
					case "android.permission.READ_CONTACTS":
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							// Once contacts can be read, the group list is enabled and filled. If
							// that permission is denied, the list stays disabled.
							ZTListPreference selectionGroupsListPref = (ZTListPreference) findPreference("selectionString");
							selectionGroupsListPref.setEnabled(true);
							updateContactList(selectionGroupsListPref);
						} else {
							findPreference("selectionString").setEnabled(false);
						}
					}
				}
				
				SwitchPreference writeLogPref = (SwitchPreference) findPreference("writeLogFile");
				if (storagePerm) {
					findPreference("catBackup").setEnabled(true);

					// Log writing is switched off in both branches. When storage is granted, the
					// user can switch it on again.
					writeLogPref.setChecked(false);
					writeLogPref.setEnabled(true);
					findPreference("showLogFile").setEnabled(true);
					findPreference("clearLogFile").setEnabled(true);
				} else {
					findPreference("catBackup").setEnabled(false);
					writeLogPref.setChecked(false);
					writeLogPref.setEnabled(false);
					findPreference("showLogFile").setEnabled(false);
					findPreference("clearLogFile").setEnabled(false);
				}
				
				// An explanation is shown only when some permission is still missing and
				// Util.shouldExplainRequests allows it. The message joins one string for each
				// missing permission.
				if (!isContactPerm || !isPhonePerm || !isStoragePerm) {
					if (Util.shouldExplainRequests(mPermHelper)) {
						String msgPerms = "";
						if (!isContactPerm) msgPerms += getString(R.string.missingPermissionContacts);
						msgPerms += (!isPhonePerm ? getString(R.string.missingPermissionPhone) : "");
						msgPerms += (!isStoragePerm ? getString(R.string.missingPermissionStorage) : "");

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.missingPermissionTitle)
						       .setMessage(getString(R.string.missingPermissions, msgPerms))
						       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int which) {
					                   // User cancelled the dialog
					            	   if (!isContactPerm) {
					            		   if (ztPrefs != null) {
					            			   ztPrefs.deletePrefs();
					            			   ztPrefs = null;
					            			   Util.removeWidgetFromHost(getActivity(), wID);
					            		   }
					            		   getActivity().finish();
					            	   }
					               }
					           })
						       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int which) {
					                   // Asks again, but only for the permissions still missing.
					                   requestNeededPermissions();
					               }
					           });
						builder.show();
					}
				}
			}
			}
		}
		
		private void prepareContactsFragment() {
			
			// initialize the contact list group entries
			initLogger();
			
			ZTListPreference selectionGroupsListPref = (ZTListPreference) findPreference("selectionString");
			boolean isContactPerm = mPermHelper.hasPermission("android.permission.READ_CONTACTS");
			boolean isPhonePerm = mPermHelper.hasPermission("android.permission.CALL_PHONE");
			boolean isStoragePerm = mPermHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE") && 
									mPermHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			// Each feature that needs a missing permission is disabled before the list and
			// summaries are filled, so none can be used until it is granted.
			if (!isContactPerm) {
				selectionGroupsListPref.setEnabled(false);
			}
			if (!isStoragePerm) {
				findPreference("catBackup").setEnabled(false);
				SwitchPreference writeLogPref = (SwitchPreference) findPreference("writeLogFile");
				writeLogPref.setChecked(false);
				writeLogPref.setEnabled(false);
				findPreference("showLogFile").setEnabled(false);
				findPreference("clearLogFile").setEnabled(false);
			}
			
			// Set the widget name instantly as summary
			EditTextPreference widgetName = (EditTextPreference) findPreference("widgetName");
			if (!TextUtils.isEmpty(widgetName.getText())) {
				widgetName.setSummary(widgetName.getText());
			} else {
				widgetName.setSummary(R.string.widgetNameSum);
			}
			
			// Groups can be read only with the contacts permission. Without it, the list gets a
			// plain summary and no entries.
			if (isContactPerm) updateContactList(selectionGroupsListPref); else selectionGroupsListPref.setSummary(getString(R.string.justValueSum));
		
			// Set sortingString value as summary
			ListPreference sortList = (ListPreference) findPreference("sortingString");
			sortList.setSummary(getString(R.string.justValueSum, sortList.getEntry()));

			// set the click listener for custom order prefs
			Preference prefSorting = findPreference("customSorting");
			prefSorting.setOnPreferenceClickListener(this);
			// The custom order screen is enabled only while the sort value is "custom".
			// updatePreference keeps this in step when the value changes.
			if ("custom".equals(sortList.getValue())) {
				prefSorting.setEnabled(true);
			} else {
				prefSorting.setEnabled(false);
			}
			
			setLogSummary(logger.getFileSize());
			
			// set the click listener for log file, support and rating prefs
			findPreference("clearLogFile").setOnPreferenceClickListener(this);
			findPreference("showLogFile").setOnPreferenceClickListener(this);
			findPreference("widgetSupport").setOnPreferenceClickListener(this);
			findPreference("rateApp").setOnPreferenceClickListener(this);
			
			CheckBoxPreference showName = (CheckBoxPreference) findPreference("showUsername");
			// The user icon option is enabled only while the name display is unchecked.
			findPreference("showUsericon").setEnabled(showName.isChecked() ? false : true);
			restoreDialog = getPreferenceManager().findPreference("restoreDialogPref");
			restoreDialog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A true value saves and redraws the widget but keeps the screen open.
					// Returning false means the new value is never stored, so the preference can
					// be used again.
					final Boolean val = (Boolean)newValue;
					logger.debug("dialogPreferenceChanged " + val);
					if (val == Boolean.TRUE) {
						try {
							saveWidgetListener.saveWidget(false);
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					return false;
				}
			});
			// The request comes last, after the screen is set up for the permissions that are
			// currently granted.
			if (!isContactPerm || !isStoragePerm || !isPhonePerm) {
				requestNeededPermissions();
			}
		}
		
		/**
		 * Fills the group choices from ContactAccessor and picks the default for a new widget. It
		 * stores each choice's contact count and decides whether the list opens a dialog at all.
		 */
		private void updateContactList(ZTListPreference selectionGroupsListPref) {
			ContactAccessor cAccessor = ContactAccessor.getInstance(context, wID);
			// If the accessor is still loading, it waits one second once and then reads the groups
			// anyway.
			if (cAccessor.isLoading()) {
				try {
					Thread.sleep(1000);
					logger.debug("thread sleeping 1000");
				} catch (Exception ex) {}
			}		
			
			Collection<ContactGroup> contactGroups = cAccessor.getContactGroups();
			List<String> choiceNames = new ArrayList<String>(contactGroups.size());
			List<String> choiceValues = new ArrayList<String>(contactGroups.size());
			ContactGroup lastGroup = null;
			int starredIndex = 0;
			isNew = TextUtils.isEmpty(selectionGroupsListPref.getEntry());
			String selectionString = "";
			if (ztPrefs != null) {
				isNew = ztPrefs.isNewWidget();
				selectionString = ztPrefs.getSelectionString();
			}
			logger.info(wID + ";updateContactList(); groups: " + selectionString + "; getEntry: " + selectionGroupsListPref.getEntry() + " / " + selectionGroupsListPref.getValue());
			mGroupsCountStore.clear();
			int index = 0;
			// Groups with a null title are skipped and do not advance index, so index always
			// matches the position in choiceNames.
			for (ContactGroup group: contactGroups) {
				int countContacts = group.getCount();			
				if (group.getTitle() != null) {
					StringBuilder selectionIds = new StringBuilder();
					// The starred group's value is CONTACT_STARRED_GROUP_ID. Any other group's
					// value is its id followed by its additional ids, and the counts are summed.
					// For example, group 5 with 3 contacts plus groups 7 with 2 and 9 with 4 gives
					// "5,7,9" and a count of 9.
					if (group.isStarred()) {
						selectionIds.append(Constants.CONTACT_STARRED_GROUP_ID);
					} else {
						selectionIds.append(group.getGroupId());
						List<ContactGroup> moreGroups = group.getAdditionalGroups();
						if (moreGroups.size() > 0 ) {
							for (ContactGroup contactGroup : moreGroups) {
								selectionIds.append(",").append(contactGroup.getGroupId());
								countContacts += contactGroup.getCount();
							}
						}
					}

					choiceNames.add(group.getTitle() + " (" + getResources().getQuantityString(R.plurals.contactCountContacts, countContacts, countContacts) + ")");
					choiceValues.add(selectionIds.toString());
					// For a new widget, the starred group becomes the stored default. With no
					// starred group, starredIndex stays 0 and the first entry is chosen.
					if (group.isStarred() && isNew) {
						starredIndex = index;
						ztPrefs.setSelectionStringName(group.getTitle());
						ztPrefs.setSelectionGroups(selectionIds.toString());
					}
					
					mGroupsCountStore.put(selectionIds.toString(), countContacts);
					lastGroup = group;
					index++;
				}
			}
			selectionGroupsListPref.setEntries(choiceNames.toArray(new String[choiceNames.size()]));
			selectionGroupsListPref.setEntryValues(choiceValues.toArray(new String[choiceValues.size()]));
			// The list value is reset to the default when the widget is new or the stored
			// selection no longer matches the list value.
			if (isNew || !ztPrefs.getSelectionString().equals(selectionGroupsListPref.getValue())) {
				selectionGroupsListPref.setValueIndex(starredIndex);
			}
			// With at most one choice, a click shows a hint instead of the dialog, and the
			// selection is set to starred contacts. With no choices at all, lastGroup is null and
			// the stored selection is used instead.
			if (choiceValues.size() <= 1) {
				// with at most one group, a click shows a hint instead of the choice dialog
				selectionGroupsListPref.setOnPreferenceClickListener(this);
				setSelectionGroup(lastGroup);
			} else {
				// Clearing the listener brings back the normal choice dialog once there are
				// several groups.
				selectionGroupsListPref.setOnPreferenceClickListener(null);
			}
			
			// The summary shows the stored group name. For a new widget, that name was just
			// written above.
			String entry = ztPrefs.getSelectionStringName();
			selectionGroupsListPref.setSummary(getString(R.string.justValueSum, entry));
		}
		
		private void setLogSummary(long size) {
			// Converts the log size in bytes to a readable size for the summary.
			String logsize = Util.humanReadableByteCount(size, false);
			Preference logInfo = findPreference("logInfo");
			logInfo.setSummary(getString(R.string.writeLogSum, logsize));
		}

		/**
		 * Returns true only for clicks it fully handles. The single-group hint, a failed log clean
		 * and any exception all return false.
		 */
		public boolean onPreferenceClick(Preference preference) {

			try {
				if ("selectionString".equals(preference.getKey())) {
					((ZTListPreference) preference).getDialog().dismiss();
					DialogHelper.alert(getActivity(), R.string.screenTitleContacts, R.string.contactsJustStarred);
				} else if ("rateApp".equals(preference.getKey())) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privenex.conigri"));
				    startActivity(intent);
				    return true;
				} else if ("clearLogFile".equalsIgnoreCase(preference.getKey())) {
					QuaviZo logWriter = new QuaviZo( getActivity().getApplicationContext() );
					// The summary changes only if cleaning succeeded. The new size is read through
					// a fresh logger instance.
					if (logWriter.clean()) {
						setLogSummary(new QuaviZo( getActivity().getApplicationContext(), "ConigriConfiguration" ).getFileSize());
						return true;
					}
				} else if ("showLogFile".equalsIgnoreCase(preference.getKey())) {
					QuaviZo logWriter = new QuaviZo( getActivity().getApplicationContext() );
					final Intent inLogfile = new Intent(Intent.ACTION_VIEW);
					// Opens the log file as plain text in any app that can show it.
					inLogfile.setDataAndType(Uri.parse("file://" + logWriter.getFilePath()), "text/plain");
					startActivity(inLogfile);
					return true;
				} else if ("widgetSupport".equalsIgnoreCase(preference.getKey())) {
					final Intent inSupportMail = new Intent(getActivity().getApplicationContext(), ConigriActivity.class);
					inSupportMail.setAction("com.privenex.conigri.VIEW_SUPPORT_ACTION");
					inSupportMail.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wID);
					startActivity(inSupportMail);
					return true;
				} else if ("customSorting".equals(preference.getKey())) {
					final Intent inSortingContact = new Intent(getActivity().getApplicationContext(), SortingContactsActivity.class);
					inSortingContact.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wID);
					startActivity(inSortingContact);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		/** {@inheritDoc} */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			// Changes to these three keys need no summary or state update, so they return without
			// calling updatePreference.
			if ("newWidget".equalsIgnoreCase(key)) {
				return;
			}else if ("selectionStringName".equalsIgnoreCase(key)) {
				return;
			}else if ("sortOrderString".equalsIgnoreCase(key)) {
				return;
			} 
			updatePreference(sharedPreferences, key, false);
		}

		/**
		 * Updates the summary or dependent preferences for the changed key, then refreshes the
		 * cached settings. The prepare flag is used only in the log line.
		 */
		private void updatePreference(SharedPreferences sharedPreferences, String key, boolean prepare) {
			ListPreference list = null;
			EditTextPreference widgetName = null;
			String prefSummary = null;
			
			// With no preferences passed in, those of the screen are used.
			if (sharedPreferences == null) sharedPreferences = getPreferenceScreen().getSharedPreferences();
			if ("selectionString".equalsIgnoreCase(key)) {
				// Passing null makes setSelectionGroup read the newly stored selection and relabel
				// the list.
				setSelectionGroup(null);
			} else if ("sortingString".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
				
				findPreference("customSorting").setEnabled("custom".equals(list.getValue()));
			} else if ("backgroundColor".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
			} else if ("contactAction".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.contactActionSum, list.getEntry());
			} else if ("contactSubAction".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.contactSubActionSum, list.getEntry());
			} else if ("dimContactItemSize".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
			} else if ("usericonPosition".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
			} else if ("showWidgettitle".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
			} else if ("showUsernameMode".equalsIgnoreCase(key)) {
				list = (ListPreference) findPreference(key);
				prefSummary = getString(R.string.justValueSum, list.getEntry());
			} else if ("widgetName".equals(key)) {
				widgetName = (EditTextPreference) findPreference("widgetName");
				if (!TextUtils.isEmpty(widgetName.getText())) {
					widgetName.setSummary(widgetName.getText());
				} else {
					widgetName.setSummary(R.string.widgetNameSum);
				}
				// A rename also changes the screen title and the action bar, so the new name shows
				// at once.
				getPreferenceScreen().setTitle(getString(R.string.titleSettings, widgetName.getText() == null ? "" : widgetName.getText()));
				((PreferenceActivity)getActivity()).getSupportActionBar().setTitle(getPreferenceScreen().getTitle());
			} else if ("showUsername".equals(key)) {
				// The stored name display flag defaults to true, which leaves the icon option
				// disabled.
				findPreference("showUsericon").setEnabled(sharedPreferences.getBoolean("showUsername", true) ? false : true);
			} else if ("writeLogFile".equalsIgnoreCase(key)) {
			}
			// Only list preferences given a non-empty summary above are updated here.
			if (!TextUtils.isEmpty(prefSummary) && list != null) {
				logger.info("## [onSharedPreferenceChanged] label: " + key + " (" + prepare + ") = " + prefSummary);
				// Set the summary to reflect the new value.
				list.setSummary(prefSummary);
			}
			// The cached settings are reloaded after every call, so later reads see the value just
			// changed.
			ztPrefs.refresh();
		}

		/**
		 * With null, the stored selection is used, falling back to the list value. Its label is
		 * the name of the first id, so "5,7,9" is labelled with group 5's name. The count lookups
		 * below find only a selectedGroups equal to a key built by updateContactList. An empty
		 * group shows one hint, and more than 50 contacts shows another.
		 */
		private void setSelectionGroup(ContactGroup contactGroup) {
			final ListPreference list = (ListPreference) findPreference(
					"selectionString");
			ContactAccessor cAccessor = ContactAccessor.getInstance(context, wID);
			// Same one-second wait as in updateContactList when the accessor is still loading.
			if (cAccessor.isLoading()) {
				try {
					Thread.sleep(1000);
					logger.debug("thread sleeping 1000");
				} catch (Exception ex) {}
			}		
			
			String selectedGroups;
			String label;
			if (contactGroup == null) {
				selectedGroups = getPreferenceScreen().getSharedPreferences().getString("selectionString", list.getValue());
				label = cAccessor.getContactGroupName(ListUtils.toListLong(selectedGroups).get(0));
			} else {
				// Any non-null argument selects starred contacts; the group's own fields are not
				// read.
				selectedGroups = String.valueOf(Constants.CONTACT_STARRED_GROUP_ID);
				label = getString(R.string.starredContacts);
			}
			// The chosen value and label are written to the widget's settings before the summary
			// is updated.
			ztPrefs.setSelectionGroups(selectedGroups);
			ztPrefs.setSelectionStringName(label);
			
			list.setSummary(getString(R.string.justValueSum, label));
			
			// A selection that is not in the list, e.g. a removed group's, has no count and no hint.
			Integer count = mGroupsCountStore.get(selectedGroups);
			if (count != null && count == 0) {
	    		ZTDialogFragment msg = ZTDialogFragment.newInstance(R.string.contactsGroupEmptyTitle, R.string.contactsGroupEmptyHint);
	    		msg.show(getFragmentManager(), null);
			}
			// The two hints cannot both show, because a count cannot be both 0 and above 50.
			if (count != null && count > 50) {
	    		ZTDialogFragment msg = ZTDialogFragment.newInstance(R.string.contactsGroupTooManyTitle, R.string.contactsGroupTooManyHint);
	    		msg.show(getFragmentManager(), null);
			}
		}

	}
}
