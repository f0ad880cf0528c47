package com.privenex.conigri.pref;

/**
 * Callback for saving a widget. finish closes the settings screen after the save.
 */
public interface OnSaveWidgetListener {
	void saveWidget(boolean finish);
}
