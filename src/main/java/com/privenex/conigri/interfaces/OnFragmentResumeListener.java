/*
 * Implemented by the host activity; WidgetListFragment calls it from onResume with
 * NaviType.WIDGETS.
 */
package com.privenex.conigri.interfaces;

import com.privenex.conigri.models.NaviType;

public interface OnFragmentResumeListener {
	
	/** Fragment onResume Called */
    public void onFragmentResume(NaviType naviType);
}
