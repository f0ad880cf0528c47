// A small stand-in for PreferenceFragment of the com.fnp.materialpreferences library, which is not
// served by any repository this build reaches.
package com.fnp.materialpreferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * A preference fragment whose subclass names its XML in addPreferencesFromResource(), or returns
 * -1 to show the screen handed to savePreferenceScreen. Clicks on nested screens go to
 * onPreferenceScreenClick.
 */
public abstract class PreferenceFragment extends android.preference.PreferenceFragment {

  private PreferenceScreen mSavedScreen;

  /** The preferences XML to load, or -1 for the screen given to savePreferenceScreen. */
  public abstract int addPreferencesFromResource();

  /** Call before the fragment is added. */
  public void savePreferenceScreen(PreferenceScreen screen) {
    mSavedScreen = screen;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int xml = addPreferencesFromResource();
    if (xml == -1) {
      setPreferenceScreen(mSavedScreen);
    } else {
      addPreferencesFromResource(xml);
    }
  }

  /** The action bar shows the title of the screen in front. */
  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(getPreferenceScreen().getTitle());
  }

  /**
   * Called after the platform opened the nested screen's dialog. True when handled here; false
   * leaves the platform's dialog open.
   */
  public boolean onPreferenceScreenClick(PreferenceScreen preference) {
    return false;
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    if (preference instanceof PreferenceScreen && onPreferenceScreenClick((PreferenceScreen) preference)) {
      return true;
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }
}
