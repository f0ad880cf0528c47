package com.privenex.conigri.pref;

/**
 * Callback for saving a widget. isNew is passed through from the caller.
 */
public interface OnSaveWidgetListener {
	void saveWidget(boolean isNew);
}
