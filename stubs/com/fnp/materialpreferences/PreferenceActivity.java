// A small stand-in for PreferenceActivity of the com.fnp.materialpreferences library, which is not
// served by any repository this build reaches.
package com.fnp.materialpreferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity with an action bar (from its theme) that hosts one preference fragment in
 * android.R.id.content. Up acts as Back, so it leaves a nested screen first.
 */
public class PreferenceActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public void setPreferenceFragment(PreferenceFragment fragment) {
    getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
