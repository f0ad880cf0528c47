/*
 * Implemented by the host activity, which WidgetListFragment notifies when its empty-list view is
 * tapped.
 */
package com.privenex.conigri.interfaces;

public interface OnAddSelectedListener {
	
	/** OnAddSelection Called */
    public void OnAddSelected();
}
