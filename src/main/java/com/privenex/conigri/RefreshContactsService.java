/*
 * Runs on the IntentService worker thread to reload the contacts of one widget. It loads them
 * through ContactAccessor, stores them in the shared ContactLists under the widget id, and then
 * tells AppWidgetManager that the widget's collection view has new data. The widget id and the
 * caller's name come from the intent extras and tag every log line.
 */
package com.privenex.conigri;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.quavizo.QuaviZo;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Util;

import java.util.List;

public class RefreshContactsService extends IntentService {

	public RefreshContactsService() {
		super("RefreshContactService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		String updateCaller = intent.getExtras().getString("updaterName", null);
		QuaviZo logger = Util.getLogger(this, widgetId, "RefreshContactsService");
		logger.info(widgetId + ";Starting contact updates; caller: " + updateCaller);

		
		ContactLists cList = ContactLists.getInstance(getBaseContext());
		ContactAccessor cAccessor = ContactAccessor.getInstance(this,widgetId);
		// Waits once for one second if another load is running. If it is still loading after that,
		// the check below skips this refresh entirely and no retry is made.
		if(cAccessor.isLoading()){
			try {
				Thread.sleep(1000L);
				logger.debug("thread sleeping 1000");
			}catch(Exception ex){

			}
		}
		try{
			if(!cAccessor.isLoading()){
				List<Contact> contList = cAccessor.getContacts(getContentResolver(),false);
				cList.add(widgetId, contList);

				AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

				// The collection view id is read from the widget's preferences, so the widget
				// reloads its list from the ContactLists just updated.
				widgetManager.notifyAppWidgetViewDataChanged(widgetId, ZTPreferences.getPreferences(this, widgetId).getContactList());
			}
		}catch(Exception ex){
			// Any failure in loading or notifying is logged with the caller's name and not
			// rethrown, so the service just ends.
			logger.fatalError(widgetId + ";exception in onHandleIntent(); caller: " + updateCaller, ex);
		}
	}
}
