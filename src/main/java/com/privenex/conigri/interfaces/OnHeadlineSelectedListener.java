package com.privenex.conigri.interfaces;

/**
 * Receives the position of the selected headline in its list.
 */
public interface OnHeadlineSelectedListener {
	
	/** Called when a headline is selected */
    public void onHeadlineSelected(int position);
}
