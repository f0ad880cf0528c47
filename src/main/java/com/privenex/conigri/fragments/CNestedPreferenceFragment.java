/*
 * Nested preference screen whose addPreferencesFromResource returns -1.
 */
package com.privenex.conigri.fragments;

public class CNestedPreferenceFragment extends CPreferenceFragment {

    @Override
	public int addPreferencesFromResource() {
		return -1;
	}
}
