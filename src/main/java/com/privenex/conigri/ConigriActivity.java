/*
 * Main screen of the app. It sets up a toolbar and a navigation drawer, then picks the first
 * screen from the saved state or from the launching intent's action (about, donate, help, support
 * mail, log clearing), and falls back to the widget list. Screens change through setFragment,
 * which keeps mCurrentFragmentCode and mSelectedFragmentCode up to date; fragments report back
 * through onFragmentResume so the drawer highlight follows. In parallel, unless the action is
 * support, rate dialog or log clearing, or the device has no Google account, an IabHelper is set
 * up. It queries the inventory and consumes any pending donation product, and the donate buttons
 * start purchases that end in the same consume listener. A wait view covers the screen while
 * billing work runs, and onBackPressed can cancel that work.
 */
package com.privenex.conigri;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavizo.QuaviZo;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.privenex.conigri.billing.IabHelper;
import com.privenex.conigri.billing.IabResult;
import com.privenex.conigri.billing.Inventory;
import com.privenex.conigri.billing.Purchase;
import com.privenex.conigri.fragments.WidgetListFragment;
import com.privenex.conigri.interfaces.OnAddSelectedListener;
import com.privenex.conigri.interfaces.OnFragmentResumeListener;
import com.privenex.conigri.interfaces.OnHeadlineSelectedListener;
import com.privenex.conigri.log.DLog;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.models.NaviType;
import com.privenex.conigri.models.NaviTypes;
import com.privenex.conigri.pref.ZTGPreferences;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.AppRater;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.DialogHelper;
import com.privenex.conigri.util.PermissionsHelper;
import com.privenex.conigri.util.Util;

import de.cketti.library.changelog.ChangeLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fragments call back through the three listener interfaces to open help pages or to report which
 * screen is now showing.
 */
public class ConigriActivity extends AppCompatActivity
    implements OnHeadlineSelectedListener,OnAddSelectedListener, OnFragmentResumeListener {

  /**
   * Built in initNavDrawer and handed to the drawer builder.
   */
  private AccountHeader headerResult = null;
  /**
   * Used by onBackPressed and onFragmentResume, so it must be built before either can run;
   * onCreate builds it before any fragment is added.
   */
  private Drawer mDrawer = null;

  private PermissionsHelper mPermHelper;
  private ZTGPreferences mGPrefs;
  /**
   * Logger for this activity. Its file is attached to the support mail and is emptied by the
   * clear-log action.
   */
  private QuaviZo logWriter;
  private Toolbar mToolbar;
  /**
   * Read from the support intent's extras and used only in the support-mail log line; it stays 0
   * when the extras are missing.
   */
  private int mAppWidgetId = 0;

  /**
   * False from onPause or onSaveInstanceState until onResume. While it is false, setFragment
   * neither commits a transaction nor starts an activity, because a fragment commit after the
   * state is saved throws IllegalStateException.
   */
  private boolean isActive;

  /**
   * The screen whose transaction was last committed. setFragment returns early when asked for this
   * same type.
   */
  private NaviType mCurrentFragmentCode = NaviType.NONE;
  /**
   * The screen last requested. It is updated even when isActive blocked the commit, so a restore
   * prefers it over mCurrentFragmentCode.
   */
  private NaviType mSelectedFragmentCode = NaviType.NONE;

  /**
   * Null when billing was skipped or has been disposed. Every billing callback checks it first and
   * returns if it is null.
   */
  IabHelper mHelper;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    setContentView(R.layout.conigri_main);
    mToolbar = (Toolbar) findViewById(R.id.conigri_toolbar);

    //--- Init Toolbar
    setSupportActionBar(mToolbar);

    // Set here as well as in onResume, so the setFragment calls later in onCreate can commit
    // before onResume has run.
    isActive = true;
    // Filled only for the help-add action and passed as the help activity's extras.
    Bundle myExtrasBundle = new Bundle();


    //--- Init first ---
    mPermHelper = new PermissionsHelper(this);
    ContactLists.getInstance(this);
    mGPrefs = ZTGPreferences.getPreferences(this);

    logWriter = Util.getLogger(getApplicationContext(), "ConigriActivity");
    logWriter.info(";onCreate");

    // A global static that the support mail reports as the dimens file in use.
    Constants.DIMENS_FILENAME = this.getString(R.string.dimensFileName);

    // The action controls three things: whether billing starts, which first screen appears, and
    // whether the rating prompt runs.
    final String action = this.getIntent().getAction();


    //initialize google billing only if needed
    if ((!"com.privenex.conigri.VIEW_SUPPORT_ACTION".equals(action))
          && (!"android.appwidget.action.APPWIDGET_RATEDIALOG".equals(action))
          && (!"com.privenex.conigri.CLEAR_LOGFILE_ACTION".equals(action))
          && (deviceHasGoogleAccount())
       ) {
      // gs() supplies the key for the helper. If it fails inside, it finishes the activity but
      // still returns whatever it had built so far.
      mHelper = new IabHelper(this, gs());
      mHelper.enableDebugLogging(DLog.isDebug, DLog.logTag);
      // Setup runs asynchronously; the callback fires after onCreate has already returned.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
          // On failure the wait screen is hidden and the hint dialog appears only for
          // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE when the user has not opted out. The
          // dialog's skip checkbox stores that opt-out.
          if (!result.isSuccess() || result.isFailure()) {
            if ((result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) && (!mGPrefs.isHidePlayServicesHintOnStartUp()))
              DialogHelper.alert(ConigriActivity.this, null, getString(R.string.aboutNoPlayServiceError), true,
                      new DialogHelper.OnZTClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isSkipChecked) {
                          mGPrefs.setHidePlayServicesHintOnStartUp(isSkipChecked);
                        }
                      });
            logWriter.error("Error on IabHelper.startSetup(): " + result);
            setWaitScreen(false);
            return;
          }

          // Checked again because onDestroy or a back press may have disposed and nulled the
          // helper while setup was still running.
          if (mHelper != null)
            try {
              // Any donation still owned is consumed through mGotInventoryListener.
              mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
              complain(R.string.aboutDonateInProgressError);
            }
        }
      });
    } else {
      // No billing callback will run on this path, so the wait view is hidden right away.
      setWaitScreen(false);
    }

    // Built before any setFragment call, so the drawer exists when the new fragment calls
    // onFragmentResume and then setSelection.
    initNavDrawer(savedInstanceState);

    if (savedInstanceState != null) {
      // Both codes were saved as ints in onSaveInstanceState. getInt gives 0 if a key is absent.
      mSelectedFragmentCode = NaviTypes.getNaviTypeFromId(savedInstanceState.getInt("selectedFragmentCode"));
      mCurrentFragmentCode = NaviTypes.getNaviTypeFromId(savedInstanceState.getInt("currentFragmentCode"));

      // If the chosen type equals the restored current type, setFragment returns at once and the
      // fragment manager's own state restore keeps the screen. Otherwise the pending selection is
      // committed now.
      if (mSelectedFragmentCode != NaviType.NONE) {
        setFragment(mSelectedFragmentCode);
      } else {
        setFragment(mCurrentFragmentCode);
      }

    } else if ("com.privenex.conigri.VIEW_ABOUT_ACTION".equals(action)) {
      setFragment(NaviType.ABOUT);
    } else if ("com.privenex.conigri.VIEW_DONATE_ACTION".equals(action)) {
      setFragment(NaviType.DONATION);
    } else if ("com.privenex.conigri.CLEAR_LOGFILE_ACTION".equals(action)) {
      // The activity finishes without showing any screen, and shows a toast only when clean
      // reports success.
      if (logWriter.clean()) {
        Toast.makeText(this, "Logfile cleared", Toast.LENGTH_SHORT).show();
      }
      ConigriActivity.this.finish();
    } else if ("com.privenex.conigri.VIEW_SUPPORT_ACTION".equals(action)) {
      try {
        // If the intent has no extras, getExtras returns null and the exception is swallowed, so
        // mAppWidgetId stays 0.
        mAppWidgetId = this.getIntent().getExtras().getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
      } catch (Exception e) {
      }

      // The dialog cannot be cancelled, so the user must choose: Cancel finishes the activity and
      // OK builds and sends the mail.
      new AlertDialog.Builder(ConigriActivity.this)
              .setTitle(R.string.supportMailSubject)
              .setMessage(R.string.supportMailHint)
              .setCancelable(false)
              .setNegativeButton(android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          cancelAction();
                        }
                      })
              .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          startSupportMail();
                        }
                      })
              .create()
              .show();
    } else if ("com.privenex.conigri.VIEW_HELP_ACTION".equals(action)) {
      setFragment(NaviType.HELP);
    } else if ("com.privenex.conigri.VIEW_HELPADD_ACTION".equals(action)) {
      // "showHelp" carries the help layout id, as in OnAddSelected. HelpViewActivity receives it
      // as is.
      myExtrasBundle.putInt("showHelp", R.layout.help_1);
      // HELP_VIEW goes through setFragment's activity path; HelpViewActivity opens only for types
      // whose isAddToBackstack() is true.
      setFragment(NaviType.HELP_VIEW, myExtrasBundle);
    } else {
      setDefaultFragment();
    }


    // The rating prompt is skipped for the same three actions that skip billing, but it does not
    // check for a Google account.
    if ((!"com.privenex.conigri.VIEW_SUPPORT_ACTION".equals(action))
            && (!"android.appwidget.action.APPWIDGET_RATEDIALOG".equals(action))
            && (!"com.privenex.conigri.CLEAR_LOGFILE_ACTION".equals(action))) {
      AppRater.app_launched(this);
    }
  }



  @Override
  protected void onPause(){
    // Cleared before super.onPause so that no setFragment call commits from here until onResume.
    isActive = false;
    super.onPause();
  }

  @Override
  protected void onResume(){
    isActive = true;
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Enums are stored by id and turned back into types with NaviTypes.getNaviTypeFromId in
    // onCreate.
    outState.putInt("selectedFragmentCode", mSelectedFragmentCode.getId());
    outState.putInt("currentFragmentCode", mCurrentFragmentCode.getId());
    super.onSaveInstanceState(outState);
    // Any setFragment call after saving only records mSelectedFragmentCode and commits nothing.
    isActive = false;
  }

  @Override
  protected void onDestroy() {
    isActive = false;
    super.onDestroy();
    // Disposing the helper and nulling the field makes any late billing callback return early.
    if (mHelper != null) {
      mHelper.disposeWhenFinished();
      mHelper = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back has four steps in turn: cancel billing, close the drawer, pop the fragment back stack,
    // and only then the default back action.
    if (isWaitScreenVisible()) {
      // Disposing and nulling the helper cancels the pending billing flow as far as this activity
      // is concerned, because the listeners then see null and stop.
      if (mHelper != null) {
        mHelper.disposeWhenFinished();
        mHelper = null;
      }
      setWaitScreen(false);
    } else {
      if (mDrawer.isDrawerOpen()) { //first close drawer before close the app...
        mDrawer.closeDrawer();
      } else {
        final FragmentManager fm = this.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
          fm.popBackStack();
        } else {
          super.onBackPressed();
        }
      }
    }
  }

  /**
   * Drawer items use NaviType ids as identifiers, so a click maps straight back to a type through
   * getNaviTypeFromId. Passing savedInstanceState to both builders lets the header and the drawer
   * restore their own state, including the selection.
   */
  private void initNavDrawer(Bundle savedInstanceState) {

    headerResult = new AccountHeaderBuilder()
            .withActivity(this)
            .withTranslucentStatusBar(true)
            .withHeaderBackground(R.color.toolbarPrimaryDark)
            .withHeaderBackground(R.drawable.header)
            .withSavedInstance(savedInstanceState)
            .build();

    mDrawer = new DrawerBuilder()
            .withActivity(this)
            .withToolbar(mToolbar)
            .withHasStableIds(true)
            .withItemAnimator(new AlphaCrossFadeAnimator())
            .withAccountHeader(headerResult)
            .addDrawerItems(
                    new PrimaryDrawerItem().withName(R.string.labelWidgets)
                            .withIcon(GoogleMaterial.Icon.gmd_view_module)
                            .withIdentifier(NaviType.WIDGETS.getId()),
                    new DividerDrawerItem(),
                    new SecondaryDrawerItem().withName(R.string.labelHelp)
                            .withIcon(GoogleMaterial.Icon.gmd_help)
                            .withIdentifier(NaviType.HELP.getId()),
                    new SecondaryDrawerItem().withName(R.string.labelDonate)
                            .withIcon(GoogleMaterial.Icon.gmd_card_giftcard)
                            .withIdentifier(NaviType.DONATION.getId()),
                    new SecondaryDrawerItem().withName(R.string.labelChangelog)
                            .withIcon(GoogleMaterial.Icon.gmd_view_list_alt)
                            .withIdentifier(NaviType.CHANGELOG.getId())
                            .withSelectable(false),
                    new SecondaryDrawerItem().withName(R.string.labelAbout)
                            .withIcon(GoogleMaterial.Icon.gmd_info)
                            .withIdentifier(NaviType.ABOUT.getId())
            )
            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
              @Override
              public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // A null item leaves result false, so the drawer library handles the click itself.
                boolean result = false;

                if (drawerItem != null) {
                  setFragment(NaviTypes.getNaviTypeFromId((int) drawerItem.getIdentifier()));
                  // The drawer is closed here and the method returns true to mark the click as
                  // handled.
                  mDrawer.closeDrawer();
                  result = true;
                }
                return result;
              }
            })
            .withSavedInstance(savedInstanceState)
            .withShowDrawerOnFirstLaunch(true)
            .build();

  }

  @Override
  public void onHeadlineSelected(int helpLayoutId) {
    // The help layout id chosen by the fragment is passed as "showHelp" to the help view.
    Bundle b = new Bundle();
    b.putInt("showHelp", helpLayoutId);
    setFragment(NaviType.HELP_VIEW, b);
  }

  @Override
  public void OnAddSelected() {
    Bundle b = new Bundle();
    b.putInt("showHelp", R.layout.help_1);
    setFragment(NaviType.HELP_VIEW, b);
  }

  @Override
  public void onFragmentResume(NaviType fragmentType) {
    // Fragments call this on resume, so a back-stack pop also updates both codes. Passing false to
    // setSelection keeps the click listener from firing, which would otherwise call setFragment
    // again.
    mCurrentFragmentCode = fragmentType;
    mSelectedFragmentCode = fragmentType;
    mDrawer.setSelection(fragmentType.getId(), false);
  }


  private void setDefaultFragment() {
    setFragment(NaviType.WIDGETS);
  }

  private void setFragment(NaviType fragmentType){
    setFragment(fragmentType, null);
  }

  /**
   * Goes from a type to either a dialog, an activity or a fragment transaction. For example,
   * CHANGELOG only shows the change log dialog: fragment stays null, so nothing is committed and
   * neither code changes. A non-back-stack type such as ABOUT builds its fragment, records it as
   * selected, and commits it only while isActive is true.
   */
  private void setFragment(NaviType fragmentType, Bundle args) {
    Fragment fragment = null;
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // NONE never matches here, so on a first launch the requested screen is always built.
    if (mCurrentFragmentCode != NaviType.NONE && mCurrentFragmentCode == fragmentType)
      return;

    // createFragment and the help intent both receive a non-null bundle.
    if (args==null) args = new Bundle();

    if (fragmentType == NaviType.CHANGELOG) {
      ChangeLog cl = new ChangeLog(this);
      cl.getFullLogDialog().show();
    } else {
      if (!fragmentType.isAddToBackstack()) {
        fragment = createFragment(fragmentType, args);
        // createFragment returns null when newInstance is missing or fails, and the widget list is
        // shown in its place.
        if (fragment == null) fragment = new WidgetListFragment();

        mSelectedFragmentCode = fragmentType;
      }
    }

    if (isActive) {
      //--- Start new Activity ---
      if (fragmentType.isAddToBackstack()) {
        // Back-stack types open in a separate activity with the args as extras. The fragment codes
        // stay as they were, so the current screen is kept.
        Intent intent = new Intent(getBaseContext(), HelpViewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
      } else if (fragment != null) {
        //--- Start new Fragment ---
        // The tag is "fragment_" plus the id, e.g. id 2 gives "fragment_2".
        fragmentTransaction.replace(R.id.main_fragment_container, fragment, "fragment_" + fragmentType.getId());
        fragmentTransaction.commit();
        // The current code moves only after a commit, which keeps the early-return check in step
        // with what is actually shown.
        mCurrentFragmentCode = fragmentType;
      }
    }
  }

  /**
   * Looks up a static newInstance(Bundle) on the class from getClassName and invokes it with a
   * null receiver. getDeclaredMethod finds only methods declared on that class itself, not
   * inherited ones. Each failure prints a stack trace and leaves the result null, which
   * setFragment replaces with WidgetListFragment.
   */
  private Fragment createFragment(NaviType item, Bundle frgArgs) {
    Method m = null;
    Fragment fragment = null;
    try {
      m = item.getClassName().getDeclaredMethod("newInstance", Bundle.class);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    if (m != null) {
      try {
        fragment = (Fragment) m.invoke(null, frgArgs);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return fragment;
  }

  /**
   * Called by the support dialog's Cancel button; the activity exists only to show that dialog.
   */
  private void cancelAction() {
    ConigriActivity.this.finish();
  }

  /**
   * Builds a support mail with app version, device, Android release and SDK level, display
   * metrics, the dimens file name and the contact list size. For example: "Display: 1080 x 1920
   * (dimens file), 3.0 / 480". It then hands the mail to a mail app, attaching the log file when
   * it has content.
   */
  private void startSupportMail() {
    String mailBody;
    logWriter.info(mAppWidgetId + ";start support mail");

    Uri uriFile;
    DisplayMetrics dm = this.getResources().getDisplayMetrics();
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    // dm is refilled from the default display so the mail reports that display's pixel size.
    display.getMetrics(dm);

    //Get version from manifest
    ContactLists cList = ContactLists.getInstance(this);
    // These defaults appear in the mail when the package lookup throws.
    int versionCode = 0;
    String versionName = "0";

    PackageInfo packageInfo;
    try {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionCode = packageInfo.versionCode;
      versionName = packageInfo.versionName;
    } catch (Exception e) {
    }

    //Get info about phone
    mailBody = getString(R.string.supportMailBody,
            String.format("Conigri Version: %s (%s)\n" +
                            "Device: %s %s (%s)\n" +
                            "Android: %s (%s)\n" +
                            "Display: %s x %s (%s), %s / %s\n" +
                            "List Size: %s\n",
                    versionName, versionCode,
                    Build.MANUFACTURER, Build.MODEL, Build.DEVICE,
                    Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                    dm.widthPixels, dm.heightPixels, Constants.DIMENS_FILENAME, dm.density, dm.densityDpi,
                    cList.size()
            ));

    //send email
    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, ConigriActivity.this.getString(R.string.supportMailSubject));
    emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
    emailIntent.setType("plain/text");

    //if logfile exists, add to mail...
    if (logWriter.getFileSize() > 0) {
      uriFile = Uri.parse("file://" + logWriter.getFilePath());
      emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
    }

    try {
      startActivity(emailIntent);
      // The activity finishes once a mail app accepts the intent. If no app can handle it, an
      // alert appears instead and its button finishes the activity.
      ConigriActivity.this.finish();
    } catch (ActivityNotFoundException ex) {
      DialogHelper.alert(ConigriActivity.this,
              R.string.labelSupportMail,
              R.string.supportMailError,
              new DialogHelper.OnZTClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isSkipChecked) {
                  ConigriActivity.this.finish();
                }
              }
      );
    }
  }



  //############################################################################
  //## GOOGLE BILLING STUFF
  //############################################################################

  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    // Runs after the startup inventory query. It consumes at most one pending donation per query,
    // checking donation_1, then _2, then _3. For example, if _2 and _3 are both owned, only _2 is
    // consumed in this pass.
    public void onQueryInventoryFinished(IabResult result,
                                         Inventory inventory) {
      // have we been disposed of in the meantime? If so, quit.
      if (mHelper == null) return;

      // Is it a failure?
      if (result.isFailure()) {
        // The error dialog is shown and the method returns without a consume.
        complain(R.string.aboutDonateErrorAccount,"Failed to query inventory: " + result);
        return;
      }

      if (inventory.hasPurchase("conigri_donation_1")) {
        try {
          mHelper.consumeAsync(inventory.getPurchase("conigri_donation_1"),
                  mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          complain(R.string.aboutDonateInProgressError);
          // The wait view is hidden because no consume callback will follow.
          setWaitScreen(false);
        }
      } else if (inventory.hasPurchase("conigri_donation_2")) {
        try {
          mHelper.consumeAsync(inventory.getPurchase("conigri_donation_2"),
                  mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          complain(R.string.aboutDonateInProgressError);
          setWaitScreen(false);
        }
      } else if (inventory.hasPurchase("conigri_donation_3")) {
        try {
          mHelper.consumeAsync(inventory.getPurchase("conigri_donation_3"),
                  mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          complain(R.string.aboutDonateInProgressError);
          setWaitScreen(false);
        }
      } else {
        // Nothing is pending, so billing startup ends here.
        setWaitScreen(false);
      }
    }
  };



  /**
   * Shared by the inventory path and the purchase path. On success the SKU is thanked through
   * saveDonation; on both success and failure the wait view is hidden at the end.
   */
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;

      if (result.isSuccess()) {
        saveDonation(purchase.getSku());
      } else {
        complain(R.string.aboutDonateErrorAccount,"Error while consuming: " + result);
      }

      setWaitScreen(false);
    }
  };

  /**
   * A completed purchase of one of the three known SKUs is consumed at once, which lets the same
   * product be bought again; the thank-you comes from the consume listener.
   */
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;

      if (result.isFailure()) {
        complain("Error purchasing: ","Purchase-Error: " + result);
        setWaitScreen(false);
        return;
      }

      try {
        if (purchase.getSku().equals("conigri_donation_1")) {
          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } else if (purchase.getSku().equals("conigri_donation_2")) {
          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } else if (purchase.getSku().equals("conigri_donation_3")) {
          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } else {
          // An unknown SKU is neither consumed nor thanked; only the wait view is hidden.
          setWaitScreen(false);
        }
      } catch (IabHelper.IabAsyncInProgressException e) {
        complain(R.string.aboutDonateInProgressError,"Purchase failed: " + e.getMessage());
        setWaitScreen(false);
      }
    }
  };

  /**
   * Maps a SKU to the price text inserted into the thank-you toast. For example,
   * conigri_donation_2 gives "0,79 €". Any other SKU returns without a toast.
   */
  public void saveDonation(String sku) {
    String price = "";
    if ("conigri_donation_3".equals(sku)) {
      price = "0,50 €";
    } else if ("conigri_donation_2".equals(sku)) {
      price = "0,79 €";
    } else if ("conigri_donation_1".equals(sku)) {
      price = "0,99 €";
    } else {
      return;
    }
    Toast.makeText(this, getString(R.string.aboutDonationThankYou,price), Toast.LENGTH_LONG).show();
  }

  /**
   * The wait screen is shown first to block further taps. Request codes differ per button
   * (RC_REQUEST1 to RC_REQUEST3). NullPointerException covers mHelper being null when billing was skipped or
   * disposed.
   */
  public void onDonateButton1Clicked(View button) {
    setWaitScreen(true);
    String payload = "";
    try {
      mHelper.launchPurchaseFlow(this, "conigri_donation_1",
              Constants.RC_REQUEST1, mPurchaseFinishedListener, payload);
    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException | NullPointerException e) {
      setWaitScreen(false);
      DialogHelper.alert(this, "Donation piccolo", R.string.aboutDonateErrorAccount);
    }
  }

  /**
   * Works like the first button, with conigri_donation_2, RC_REQUEST2 and its own alert title.
   */
  public void onDonateButton2Clicked(View button) {
    setWaitScreen(true);
    String payload = "";
    try {
      mHelper.launchPurchaseFlow(this, "conigri_donation_2",
              Constants.RC_REQUEST2, mPurchaseFinishedListener, payload);
    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException | NullPointerException e) {
      setWaitScreen(false);
      DialogHelper.alert(this, "Donation medio", R.string.aboutDonateErrorAccount);
    }
  }

  /**
   * Works like the first button, with conigri_donation_3, RC_REQUEST3 and its own alert title.
   */
  public void onDonateButton3Clicked(View button) {
    setWaitScreen(true);
    String payload = "";
    try {
      mHelper.launchPurchaseFlow(this, "conigri_donation_3",
              Constants.RC_REQUEST3, mPurchaseFinishedListener, payload);
    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException | NullPointerException e) {
      setWaitScreen(false);
      DialogHelper.alert(this, "Donation grande", R.string.aboutDonateErrorAccount);
    }
  }

  /**
   * True when at least one account of type "com.google" exists; with no such account, billing
   * setup is skipped in onCreate.
   */
  private boolean deviceHasGoogleAccount() {
    AccountManager accMan = AccountManager.get(this);
    Account[] accArray = accMan.getAccountsByType("com.google");
    return (accArray.length >= 1);
  }

  /**
   * Expects the layout set in onCreate to contain screen_wait; the view is looked up again on each
   * call.
   */
  private void setWaitScreen(boolean set) {
    findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
  }

  /**
   * Used by onBackPressed to tell whether billing work should be cancelled.
   */
  private boolean isWaitScreenVisible() {
    return findViewById(R.id.screen_wait).getVisibility() == View.VISIBLE;
  }

  // Assembles the billing public key from its encoded parts
  private String gs() {
    // Three literal parts are each passed through ZTPreferences.ic, with second arguments 2, 3 and
    // 1, and appended in that order.
    StringBuilder lVString = new StringBuilder();

    try {
      lVString.append(ZTPreferences.ic(
                      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkAGoviAhrkQ8eTbCHSdE+9O+lOA0LQaLInsTal/NQbyWSZks6" +
                      "+dUXros1/47559G9s7VA20Ymlbi+TAcm", 2));
      lVString.append(ZTPreferences.ic(
                      "52nuwmz6gi4cmnP2D5mIOnJZvdGf31Wh/6+i8kcCn2fapcIuuse7Kbe8RQDUrMsFFI1ObviFaE9RIcj+X/GcFQQko" +
                      "I5nxgWh74QQ0MfxkO7FxYyY4T4gWKlnXoJyPF", 3));
      lVString.append(ZTPreferences.ic(
                      "7RJ9+bIoZsiKwYjvWskHUy4SkfUArHotYoaNFv2FzroS0pvp+E1ii5Ruw1639trlqH0ae5qmrJjy88fPLsk0mZEGs" +
                      "epzRvHbAGTwM+/rSp7v72Ryp9Ic8CtCgua/RMDy36mSU7wIDAQAB", 1));
    } catch (Exception e) {
      // The activity finishes on any exception, but the caller still gets back whatever was
      // appended before the failure.
      finish();
    }

    return lVString.toString();
  }

  /**
   * Logs and shows the same resource text.
   */
  private void complain(@StringRes int message) {
    logWriter.error(getString(message));
    DialogHelper.alert(this, getString(message));
  }

  /**
   * The dialog adds an "Error: " prefix; the log gets the raw text.
   */
  private void complain(String message) {
    logWriter.error(message);
    DialogHelper.alert(this, "Error: "+ message);
  }

  /**
   * The log gets logMessage unless it is null or empty, in which case the resource text is used;
   * the dialog always shows the resource text.
   */
  private void complain(@StringRes int message, String logMessage) {
    logWriter.error( (TextUtils.isEmpty(logMessage) ? getString(message) : logMessage) );
    DialogHelper.alert(this, getString(message));
  }

  /**
   * Same choice of log text as the resource variant, while the dialog shows message with an
   * "Error: " prefix.
   */
  private void complain(String message, String logMessage) {
    logWriter.error( (TextUtils.isEmpty(logMessage) ? message : logMessage) );
    DialogHelper.alert(this, "Error: "+ message);
  }


}
