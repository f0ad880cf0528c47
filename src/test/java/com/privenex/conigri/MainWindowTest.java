package com.privenex.conigri;

import android.view.View;

import com.privenex.conigri.fragments.WidgetListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

  @Test
  public void launcherStartShowsTheEmptyWidgetList() {
    ConigriActivity activity = Robolectric.buildActivity(ConigriActivity.class).setup().get();

    assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment_container)
        instanceof WidgetListFragment);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_list_empty).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
  }
}
