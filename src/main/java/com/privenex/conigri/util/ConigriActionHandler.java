/*
 * Turns a widget action string into the matching activity for one contact URI and widget id fixed
 * at construction: dialing or calling the contact's default number, opening its quick or detailed
 * contact view, opening its WhatsApp chat, the call log or the contacts list. handleAction
 * dispatches to the open methods, which return the STATE_ codes defined here. Whether
 * Util.isRunningKeyguard held at construction decides the route: if it did, the call, contact,
 * call-log and contacts actions are forwarded to DismissSafeguard with the action under
 * INTENT_TAG_ACTION; otherwise the target activity starts directly.
 */
package com.privenex.conigri.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavizo.QuaviZo;
import com.privenex.conigri.ContactAccessor;
import com.privenex.conigri.DialogActivity;
import com.privenex.conigri.DismissSafeguard;
import com.privenex.conigri.R;
import com.privenex.conigri.models.Contact;

import java.util.ArrayList;

public class ConigriActionHandler {
	/**
	 * Extra key that names the forwarded action; AppRater uses the same key.
	 */
	public static final String INTENT_TAG_ACTION = "action";

	// generic error
	public static final int STATE_GENERIC_ERROR = -1;

	// Action handled successfully
	public static final int STATE_HANDLED = 0;

	// Incoming action not handled
	public static final int STATE_NOT_HANDLED = 1;
	
	// No default number found
	public static final int STATE_NO_DEFAULT_NUMBER = -2;
	
	// No number found
	public static final int STATE_NO_NUMBER = -3;

	// Phone permission not found
	public static final int STATE_NO_PHONE_PERMISSION = -4;

	private int mWidgetId = 0;
	/**
	 * Read once in the constructor, so a handler keeps the route it chose even if the state
	 * changes later.
	 */
	private boolean mIsKeyguard = false;


	private Context mContext;
	private Uri mUserUri;

	private QuaviZo logger;
	
	public ConigriActionHandler(Context context, int widgetId, Uri userUri) {
		mContext = context;
		mWidgetId = widgetId;
		mUserUri = userUri;
		mIsKeyguard = Util.isRunningKeyguard(mContext);

		if (logger == null) {
			logger = Util.getLogger(mContext, mWidgetId, "ConigriActionHandler");
		}
	}	

	/**
	 * @return See possible return codes above: STATE_HANDLED, STATE_NOT_HANDLED
	 */
	public int handleAction(String action, Intent intent) {
		// Dialing needs a contact URI and calling does not; a dial action with a null URI matches
		// none of the checks below and returns STATE_NOT_HANDLED.
		if (
			(mUserUri != null && "com.privenex.conigri.DIAL_DEFAULT".equals(action)) ||	// Dial user
			"com.privenex.conigri.CALL_DEFAULT".equals(action)  // Call user	
		) {
			
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				// May be null or empty, in which case openOrDialDefaultPhoneNumber looks the
				// number up.
				String preferredPhoneNumber = extras.getString("preferredPhoneNumber");

				int retState = openOrDialDefaultPhoneNumber(action, preferredPhoneNumber);
				// These codes reach the caller as they are. Other results fall through, and none
				// of the checks below match a dial or call action, so STATE_NOT_HANDLED is
				// returned.
				switch (retState) {
					case STATE_HANDLED:
					case STATE_NO_PHONE_PERMISSION:
					case STATE_NO_DEFAULT_NUMBER:
						return retState;
				}
			} 
			else {
				// Without extras no number can be read, so the action is rewritten and the
				// detailed contact view opens instead.
				action = "com.privenex.conigri.SHOW_CONTACT_ACTION";
			}
		} 
		
		// Open QuickContactInfo
		if (
			"com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION".equals(action) || // QuickContact actvity
			"com.privenex.conigri.SHOW_CONTACT_ACTION".equals(action) // Detailed view
		) {
			// The intent's source bounds are passed on as the position of the quick-contact
			// window.
			return openContact(action, intent.getSourceBounds());
		}

		// Open WhatsApp's message activity
		if ("com.privenex.conigri.OPEN_WHATSAPP".equals(action)) {
			return openMessenger(action);
		}	
		
		// Open call log
		if ("com.privenex.conigri.LAUNCH_CALL_LOG_ACTION".equals(action)) {
			return openCallLog();
		}
		
		// Open contacts app
		if ("com.privenex.conigri.LAUNCH_PEOPLE_ACTION".equals(action)) {
			return openContacts();
		}		
		
		// Reached for unknown actions and for dial or call results other than the three codes
		// listed above.
		return STATE_NOT_HANDLED;
	}
	
	/**
	 * @param preferredPhoneNumber Set this in case we don't want to get it from contact database
	 */
	public int openOrDialDefaultPhoneNumber(String action, String preferredPhoneNumber) {
		int retState = STATE_HANDLED;
		
		// Get default phone number
		if (TextUtils.isEmpty(preferredPhoneNumber)) {
			// Looks the number up through ContactAccessor for the stored contact URI; the result
			// may be the "noEntries" marker checked below.
			preferredPhoneNumber = ContactAccessor.getInstance(mContext, mWidgetId).getPreferredPhoneNumber(mContext.getContentResolver(), mUserUri);
		}
		
		if (TextUtils.isEmpty(preferredPhoneNumber)) {
			retState = STATE_NO_NUMBER;
			CharSequence text = mContext.getResources().getString(R.string.contactActionNoNumberFoundMessage);
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();			
		}
		else
		if ("noEntries".equals(preferredPhoneNumber)) {
			// The "noEntries" marker gets its own code and message, distinct from an empty result.
			retState = STATE_NO_DEFAULT_NUMBER;

			CharSequence text = mContext.getResources().getString(R.string.contactActionDefaultNumberNotFoundMessage);
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
		else
		if ("com.privenex.conigri.CALL_DEFAULT".equals(action) && !PermissionsHelper.hasPermission(mContext, Manifest.permission.CALL_PHONE)) {
			// No toast is shown here; handleAction returns this code to its caller.
			retState = STATE_NO_PHONE_PERMISSION; // We don't have permissions for ACTION_CALL
		}
		else {
			// Forwards the resolved number and the action, narrowed to dial or call, as extras.
			if (mIsKeyguard) {
				// Add intent
				Intent in = new Intent(mContext, DismissSafeguard.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setData(mUserUri)
				.putExtra(INTENT_TAG_ACTION, "com.privenex.conigri.DIAL_DEFAULT".equals(action) ? "com.privenex.conigri.DIAL_DEFAULT" : "com.privenex.conigri.CALL_DEFAULT")
				.putExtra("com.privenex.conigri.DEFAULT_NUMBER", preferredPhoneNumber)
				.putExtra("appWidgetId", mWidgetId);
				mContext.startActivity(in);
			} 
			else {
				Uri phoneUri = Uri.parse("tel:" + preferredPhoneNumber);
				String callAction = "com.privenex.conigri.DIAL_DEFAULT".equals(action)
						? Intent.ACTION_DIAL
						: Intent.ACTION_CALL
				;
				Intent callIntent = new Intent(callAction, phoneUri);
				// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mContext.startActivity(callIntent);
				} catch (ActivityNotFoundException e) {
					CharSequence text = mContext.getResources().getString(R.string.cantOpenPhone);
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
					logger.fatalError("can't open phone app: ", e);
					// Returns early so that the STATE_HANDLED assignment below is skipped.
					return STATE_GENERIC_ERROR;
				}
			}
			
			retState = STATE_HANDLED;
		}

		return retState;
	}
	
	/**
	 * Shows the contact either as a small quick-contact window or as the detailed view; if no
	 * activity handles the quick-contact window, it falls back to the detailed view.
	 */
	public int openContact(String action, Rect sourceBounds) {
		int retState = STATE_HANDLED;

		if (mIsKeyguard) {
			// Launch DismissSafeguard activity
			Intent in = new Intent(mContext, DismissSafeguard.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.setData(mUserUri)
			.putExtra("sourceBundle", sourceBounds)
			.putExtra(INTENT_TAG_ACTION, action)
			.putExtra("appWidgetId", mWidgetId);
			mContext.startActivity(in);			
		} 
		else {

			// Prefer quick contact view
			if ("com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION".equals(action)) {
				try {
					ContactsContract.QuickContact.showQuickContact(mContext, sourceBounds, mUserUri, ContactsContract.QuickContact.MODE_SMALL, null);
				} catch (ActivityNotFoundException e) {
					// No handler for the quick-contact window, so the next block retries with the
					// detailed view.
					action = "com.privenex.conigri.SHOW_CONTACT_ACTION";
				}
			} 

			// Prefer details view over QuickContact
			if ("com.privenex.conigri.SHOW_CONTACT_ACTION".equals(action)) {
				try {
					// Where Util.isBuild(LOLLIPOP) holds, the detailed view also goes through
					// showQuickContact, with mode value 4; otherwise the contact URI is viewed
					// with ACTION_VIEW.
					if (Util.isBuild(Build.VERSION_CODES.LOLLIPOP)) {
						ContactsContract.QuickContact.showQuickContact(mContext, sourceBounds, mUserUri, 4, null);
					} 
					else {
						// Detailed view activity
						Intent in = new Intent(Intent.ACTION_VIEW, mUserUri);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(in);
					}
				} catch (ActivityNotFoundException e) {
					CharSequence text = mContext.getResources().getString(R.string.cantOpenContact);
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
					logger.fatalError("can't open contact: " + mUserUri.toString(), e);

					retState = STATE_GENERIC_ERROR;
				}
			} 
			
			else {
				retState = STATE_NOT_HANDLED;
			}
		}

		return retState;
	}
	
	/**
	 * One WhatsApp profile row for the contact opens directly, several open a picker in
	 * DialogActivity, and none shows a toast. retState is never changed, so every branch returns
	 * STATE_HANDLED and failures show only as toasts and log entries.
	 */
	public int openMessenger(String action) {
		int retState = STATE_HANDLED;

		String dataId = null;
		
		// Held in an ArrayList because Bundle.putParcelableArrayList takes that type for the
		// picker.
		ArrayList<Contact.ContactData> dataList = new ArrayList<Contact.ContactData>();
		
		dataList.addAll(ContactAccessor.getInstance(mContext, mWidgetId).getContactDataList(mContext.getContentResolver(), mUserUri, "vnd.android.cursor.item/vnd.com.whatsapp.profile"));
		if (dataList.size() == 1) {
			dataId = dataList.get(0).id;
		}
		else 
		if (dataList.size() > 1) {
			// User has more than one WhatsApp contact - open selection dialog
			dataId = "multipleEntries";
		}
		
		// Open selection fragment
		if ("multipleEntries".equals(dataId)) {
			Bundle listExtras = new Bundle();
			listExtras.putInt("appWidgetId", mWidgetId);
			listExtras.putInt("selectedFragmentCode", Constants.FRAGMENT_WHATSAPP_LIST);
			listExtras.putParcelableArrayList("dataList", dataList);
			
			// Launch DialogActivity
			Intent in = new Intent(mContext, DialogActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtras(listExtras);
			mContext.startActivity(in);
		} 
		else 
		if (!TextUtils.isEmpty(dataId)) {
			Intent in = new Intent(
				Intent.ACTION_VIEW
			);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Content URI of the chosen data row, typed with the WhatsApp profile MIME type so the
			// intent resolves to an app that handles that type.
			in.setDataAndType(
				Uri.parse("content://com.android.contacts/data/" + dataId),
				"vnd.android.cursor.item/vnd.com.whatsapp.profile"
			);

			try {
				mContext.startActivity(in);
			} catch (ActivityNotFoundException e) {
				CharSequence text = mContext.getResources().getString(R.string.noWhatsAppFound);
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				logger.fatalError("can't open whatsapp: ", e);
			}
		} 
		else {
			CharSequence text = mContext.getResources().getString(R.string.noWhatsAppUser);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			logger.error("no whatsapp dataId found for this user");
		}

		return retState;		
	}
	
	/**
	 * The call log is reached by MIME type alone, with no data URI.
	 */
	public int openCallLog() {
		int retState = STATE_HANDLED;
		
		if (mIsKeyguard) {
			// Add intent
			Intent in = new Intent(mContext, DismissSafeguard.class);
			in.setType("vnd.android.cursor.dir/calls");
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(INTENT_TAG_ACTION, "com.privenex.conigri.LAUNCH_CALL_LOG_ACTION")
			.putExtra("appWidgetId", mWidgetId);
			mContext.startActivity(in);
		} 
		else {
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setType("vnd.android.cursor.dir/calls");
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(in);
			} catch (ActivityNotFoundException e) {
				CharSequence text = mContext.getResources().getString(R.string.cantOpenCallLog);
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				logger.fatalError("can't open call log: ", e);
				retState = STATE_GENERIC_ERROR;
			}
		}
		
		return retState;
	}

	public int openContacts() {
		int retState = STATE_HANDLED;

		// Unlike the other forwarded intents, this one carries no widget id and no data.
		if (mIsKeyguard) {
			// Add intent
			Intent in = new Intent(mContext, DismissSafeguard.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(INTENT_TAG_ACTION, "com.privenex.conigri.LAUNCH_PEOPLE_ACTION");
			mContext.startActivity(in);
		} 
		else {
			Intent in = new Intent(
				Intent.ACTION_VIEW,
				ContactsContract.Contacts.CONTENT_URI
			);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			try {
				mContext.startActivity(in);
			} catch (ActivityNotFoundException e) {
				CharSequence text = mContext.getResources().getString(R.string.cantOpenContacts);
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				logger.fatalError("can't launch people app: ", e);
				retState = STATE_GENERIC_ERROR;
			}
		}
		
		return retState;
	}
}
