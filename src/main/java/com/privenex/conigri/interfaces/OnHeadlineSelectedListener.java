package com.privenex.conigri.interfaces;

/**
 * Receives the help page layout of the selected headline.
 */
public interface OnHeadlineSelectedListener {
	
	/** Called when a headline is selected */
    public void onHeadlineSelected(int helpLayoutId);
}
