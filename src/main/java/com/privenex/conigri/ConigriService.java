/*
 * Supplies the rows of a collection app widget; each factory serves the one widget id read from
 * its intent. When the host reports a data change, updateData copies the contact list published in
 * ContactLists for that widget, or asks RefreshContactsService to build one when none is published
 * and the keyguard is not running. getViewAt then builds one RemoteViews per contact from that
 * widget's ZTPreferences: the click intents, the name label or corner icon, and a photo. The photo
 * is loaded through Picasso, cached under a key made from its source, size and shape settings, and
 * cropped by the circle transformation. The disk cache is reopened whenever it is null or closed.
 */
package com.privenex.conigri;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quavizo.QuaviZo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.models.ContactLists;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.ConigriCropCircleTransformation;
import com.privenex.conigri.util.SimpleCache;
import com.privenex.conigri.util.SimpleDiskCache;
import com.privenex.conigri.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConigriService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each request gets a fresh factory bound to the widget id in the intent, so two widgets
		// share no factory state.
		return new GridRemoteViewsFactory(getApplicationContext(), intent);
	}

	class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

		/**
		 * Snapshot of this widget's contacts; getCount and getViewAt read it, and only updateData
		 * and onDestroy change it.
		 */
		private List<Contact> mWidgetItems = new ArrayList<Contact>();
		private Context mContext = null;
		private int mAppWidgetId;
		private ZTPreferences ztPrefs = null;
		private int widgetEntryLayoutId;
		private Picasso mImageLoader;
		/**
		 * One instance serves every row; getViewAt sets its radius and border from the preferences
		 * before each photo is transformed.
		 */
		private ConigriCropCircleTransformation mTransform = new ConigriCropCircleTransformation();
		private RemoteViews remoteView;
		/**
		 * Recomputed in getViewAt from whether diskCache is set; putBitmap reads it to decide
		 * whether to write to disk.
		 */
		private boolean useDiskCache = true;		
		private SimpleDiskCache diskCache = null;
		private SimpleCache memCache = null;
		private QuaviZo logger;

		public GridRemoteViewsFactory(Context context, Intent intent) {
			super();
			mContext = context;
			// Falls back to INVALID_APPWIDGET_ID when the extra is missing, and preferences and
			// logging are then looked up for that id.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			boolean clearCache = intent.getBooleanExtra("clearcache", false);
			ztPrefs = ZTPreferences.getPreferences(mContext, mAppWidgetId);
			widgetEntryLayoutId = ztPrefs.getEntryLayoutId();
			logger = Util.getLogger(mContext, ztPrefs, "ConigriService");
			// The clearcache extra deletes the cache on disk before any row is built; nulling
			// diskCache makes the next checkDiskCache open a new one.
			if (clearCache) {
				SimpleDiskCache.remove(mContext);
				diskCache = null;
			}
			mImageLoader = new Picasso.Builder(mContext).debugging(true).build();
		}

		public void onCreate() {
			logger.info("onCreate");
			// Opens the disk cache before the first row is requested.
			checkDiskCache();
			// The constructor's loader is shut down before it is replaced.
			mImageLoader.shutdown();
			mImageLoader = new Picasso.Builder(mContext).debugging(true).build();
		}

		public void onDestroy() {
			logger.info("onDestroy");
			mWidgetItems.clear();
			if (diskCache != null) logger.info("DiskCache size: " + Util.humanReadableByteCount(diskCache.getSize(), true));
			mImageLoader.shutdown();
		}

		public int getCount() {
			return mWidgetItems.size();
		}

		public RemoteViews getViewAt(int position) {
			// A position outside the list returns null instead of throwing.
			if (position >= 0 && position < getCount()) {
				Contact contact = mWidgetItems.get(position);

				// Reloads the preferences when they are missing or belong to another widget id, so
				// the row uses this widget's settings.
				if (ztPrefs == null || ztPrefs.getWidgetID() != mAppWidgetId) {
					ztPrefs = ZTPreferences.getPreferences(mContext, mAppWidgetId);
				}
				
				// Reopens the disk cache if it was closed after onCreate.
				checkDiskCache();

				mTransform.setRadius(ztPrefs.getCornerRadius())
						  .setBorderWidth(ztPrefs.getBorderSize())
						  .setBorderColor(ztPrefs.getBorderColor());

				// A new RemoteViews for every row; the field holds only the most recent one.
				remoteView = new RemoteViews(mContext.getPackageName(), widgetEntryLayoutId);

				// prepare sub-action
				Bundle extrasSub = new Bundle();
				String subAction = null;
				// Maps the configured sub-action name to an action string that travels as the
				// subaction extra; an unknown name leaves it null. The dial and call variants also
				// carry the contact's preferred number.
				if (ztPrefs.getContactSubAction().equals("opencontact")) {
					subAction = "com.privenex.conigri.SHOW_CONTACT_ACTION";
				} else if (ztPrefs.getContactSubAction().equals("viewquickcontact")) {
					subAction = "com.privenex.conigri.SHOW_QUICK_CONTACT_ACTION";
				} else if (ztPrefs.getContactSubAction().equals("dialdefault")) {
					subAction = "com.privenex.conigri.DIAL_DEFAULT";
					extrasSub.putString("preferredPhoneNumber", contact.getPreferredPhoneNumber());
				} else if (ztPrefs.getContactSubAction().equals("calldefault")) {
					subAction = "com.privenex.conigri.CALL_DEFAULT";
					extrasSub.putString("preferredPhoneNumber", contact.getPreferredPhoneNumber());
				} else if (ztPrefs.getContactSubAction().equals("whatsapp")) {
					subAction = "com.privenex.conigri.OPEN_WHATSAPP";
				}
				
				extrasSub.putString("subaction", subAction);
				
				// Fill-in intents only add their extras and data to the click template of the
				// collection view; here the data is the contact URI.
				final Intent fillInIntentSub = new Intent();
				fillInIntentSub.putExtras(extrasSub);
				fillInIntentSub.setData(contact.getContactUri());
				
				
				// prepare main action
				final Bundle extras = new Bundle();
				// An explicit null subaction marks a tap on the photo, so the receiver keeps the
				// action it was launched with.
				extras.putString("subaction", null);
				final Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);
				fillInIntent.setData(contact.getContactUri());
				remoteView.setOnClickFillInIntent(R.id.contactPhoto, fillInIntent);

				// check which text view is used
				int textId = ztPrefs.getNameViewID(!ztPrefs.isShowUsername() && !contact.isContactPhoto());
				// showName is false only when usernames are off and the contact has a photo. For
				// example, usernames off and no photo gives true, so the name appears in place of
				// the photo.
				boolean showName = ((ztPrefs.isShowUsername() ? false :  (contact.isContactPhoto() ? true : false)) ? false : true);
				// Every label except the chosen one is hidden; with showName false, all six are
				// hidden.
				if (!showName || textId != R.id.contactEntryText1)
					remoteView.setViewVisibility(R.id.contactEntryText1, View.GONE);
				if (!showName || textId != R.id.contactEntryText2)
					remoteView.setViewVisibility(R.id.contactEntryText2, View.GONE);
				if (!showName || textId != R.id.contactEntryText3)
					remoteView.setViewVisibility(R.id.contactEntryText3, View.GONE);
				if (!showName || textId != R.id.contactEntryText4)
					remoteView.setViewVisibility(R.id.contactEntryText4, View.GONE);
				if (!showName || textId != R.id.contactEntryText5)
					remoteView.setViewVisibility(R.id.contactEntryText5, View.GONE);
				if (!showName || textId != R.id.contactEntryText6)
					remoteView.setViewVisibility(R.id.contactEntryText6, View.GONE);

				if (showName) {
					// use fillInIntentSub for the name
					remoteView.setOnClickFillInIntent(textId, fillInIntentSub);

					String name = null;
					// The chosen name part falls back to the display name, then the company name,
					// then the emptyWidgetName string. For example, familyname mode with an empty
					// family name shows the display name.
					if ("givenname".equals(ztPrefs.getShowUsernameMode())) {
						name = contact.getGivenName();
					} else if ("familyname".equals(ztPrefs.getShowUsernameMode())) {
						name = contact.getFamilyName();
					} else {
						name = contact.getDisplayName();
					}
					if (TextUtils.isEmpty(name)) {
						name = contact.getDisplayName();
						if (TextUtils.isEmpty(name)) {
							name = contact.getCompanyName();
							if (TextUtils.isEmpty(name)) {
								name = getString(R.string.emptyWidgetName);
							}
						}
					}
					remoteView.setTextViewText(textId, name);
					remoteView.setTextColor(textId, Util.convertColor(ztPrefs.getNameForeground()));
					remoteView.setInt(textId, "setBackgroundColor", Util.convertColor(ztPrefs.getNameBackground()));
					remoteView.setViewVisibility(textId, View.VISIBLE);
				}

				// set margin
				remoteView.setViewPadding(R.id.entryLayout, ztPrefs.getItemMargin(), ztPrefs.getItemMargin(), ztPrefs.getItemMargin(), ztPrefs.getItemMargin());

				// show sub-action icon
				int iconId = ztPrefs.getUsericonPositionID();
				// The icon needs showName to be false, so the name label and the corner icon never
				// appear together.
				boolean showIcon = ((showName ? false : true) && ztPrefs.isShowUsericon());
				if (!showIcon || iconId != R.id.shortcutTL)
					remoteView.setViewVisibility(R.id.shortcutTL, View.GONE);
				if (!showIcon || iconId != R.id.shortcutTR)
					remoteView.setViewVisibility(R.id.shortcutTR, View.GONE);
				if (!showIcon || iconId != R.id.shortcutBL)
					remoteView.setViewVisibility(R.id.shortcutBL, View.GONE);
				if (!showIcon || iconId != R.id.shortcutBR)
					remoteView.setViewVisibility(R.id.shortcutBR, View.GONE);

				if (showIcon) {
					// use fillInIntentSub for icon
					remoteView.setOnClickFillInIntent(iconId, fillInIntentSub);
					remoteView.setViewVisibility(iconId, View.VISIBLE);
					remoteView.setImageViewResource(iconId, ztPrefs.getUsericonID());
					remoteView.setInt(iconId, "setBackgroundColor", Util.convertColor(ztPrefs.getUsericonBackground()));
				}

				Rect sizeRect = ztPrefs.getSize();
				try {
					Bitmap bitmap = null;
					RequestCreator rc = null;
					Uri pUri = null;
					
					double faktor = 0.0;
					int width = sizeRect.width();
					int height = sizeRect.height();
					
					if (faktor > 0) {
						width = (int) Math.round(sizeRect.width() * faktor);
						height = (int) Math.round(sizeRect.height() * faktor);
					}

					String cacheKey;
					// The key starts from the photo URI (high or normal resolution, per the
					// preferences) or a fixed string for the default drawable. getCacheKey then
					// appends size and shape settings, so changing any of them misses the cache.
					if (contact.isContactPhoto()) {
						pUri = contact.getPhotoUri(ztPrefs.isShowHiRes());
						cacheKey = pUri.toString();
					} else {
						cacheKey = "drawable://" + R.drawable.ic_default + "_1";
					}
					cacheKey = getCacheKey(cacheKey, width, height, ztPrefs);

					// Without a disk cache (it failed to open) the photo is loaded directly.
					useDiskCache = diskCache != null;

					boolean clearCache =false;
					if(clearCache) {
						if (diskCache!=null) 
						{
							diskCache.remove(cacheKey);
							diskCache.clear();
						}
						if (memCache!=null) memCache.clear();
					}
					
					// A disk hit goes through getBitmap, which looks in memory first. A miss loads
					// through Picasso with get(), which blocks until the bitmap is ready.
					if (useDiskCache && diskCache.contains(cacheKey)) {
						bitmap = getBitmap(cacheKey);
						logger.debug(position + " from cache " + contact.getDisplayName());
					} else {
						logger.debug(position + " no cache " + contact.getDisplayName());
						if (contact.isContactPhoto()) {
							// Contact photos are resized to the target size; the default drawable
							// loads at its own size.
							rc = mImageLoader.load(pUri).resize(width, height);
						} else {
							rc = mImageLoader.load(R.drawable.ic_default);
						}
						if (rc != null) {
							bitmap = rc.get();
							// The cache holds the bitmap before the circle crop, so the crop runs
							// on every row, whether the bitmap came from the cache or from
							// Picasso.
							if (useDiskCache) putBitmap(cacheKey, bitmap);
						}
					}
					// Without a bitmap, the row shows the default drawable.
					if (bitmap != null) {
						bitmap = mTransform.transform(bitmap);
						remoteView.setImageViewBitmap(R.id.contactPhoto, bitmap);
					} else {
						remoteView.setImageViewResource(R.id.contactPhoto, R.drawable.ic_default);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return remoteView;
			}

			return null;
		}
		
		/**
		 * Opens a new disk cache when there is none or the current one is closed; on IOException
		 * it logs the error and leaves diskCache as it was.
		 */
		private void checkDiskCache() {
			boolean initnew = false;

			if (diskCache == null) {
				initnew = true;
			} else {
				if (diskCache.isClosed()) initnew = true;
			}

			if (initnew) {
				try {
					logger.info("##### init new cache");
					diskCache = SimpleDiskCache.init(getApplicationContext());
				} catch (IOException e) {
					logger.fatalError("No cache available", e);
				}
			}
		}

		// simple identifier for caching
		private String getCacheKey(String name, int width, int height, ZTPreferences ztPrefs) {
			String divider ="-";
			return name + "_" + width + height + divider + ztPrefs.getCornerRadius() + divider + ztPrefs.getBorderSize() + divider + ztPrefs.getBorderColor() + divider + ztPrefs.getItemMargin();
		}

		// get Bitmap from memory cache first then disk
		private Bitmap getBitmap(String key) throws IOException {
			checkDiskCache();
			Bitmap bitmap = null;

			if (memCache != null) {
				bitmap = memCache.get(key);
			}
			if (bitmap == null && diskCache.contains(key)) {
				bitmap = diskCache.get(key);
			}
			return bitmap;
		}

		// save Bitmap in memory cache and disk
		private void putBitmap(String key, Bitmap data) {
			checkDiskCache();
			if (data != null) {
				if (memCache != null)
					memCache.set(key, data);
				if (useDiskCache)
					diskCache.set(key, data);
			}
		}

		/**
		 * The host shows this placeholder until getViewAt returns the real row.
		 */
		public RemoteViews getLoadingView() {
			RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.contact_entry_loading);
			return remoteView;
		}

		/**
		 * Every row is built from widgetEntryLayoutId, so there is a single view type.
		 */
		public int getViewTypeCount() {
			return 1;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ids equal positions, so an item's id changes whenever the list order changes; they are
		 * not stable.
		 */
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Refreshes the preferences, then takes the list published for this widget. A non-null
		 * list replaces mWidgetItems, and an empty one clears it and logs an error. A null list
		 * keeps the old items and, unless the keyguard is running, starts RefreshContactsService.
		 * The widget's ContactLists entry is cleared afterwards in every case.
		 */
		private void updateData() {
			logger.info(mAppWidgetId + ";updateData()");
			if (ztPrefs != null) {
				ztPrefs.refresh();
			}

			ContactLists cLists = ContactLists.getInstance(getBaseContext());
			List<Contact> items = cLists.get(mAppWidgetId);
			if (items != null) {
				logger.info(mAppWidgetId + ";clearing and adding " + items.size() + " items");
				mWidgetItems.clear();
				if (items.size() > 0) {
					mWidgetItems.addAll(items);
				} else {
					logger.error(mAppWidgetId + ";List<Contact> items.size() = " + items.size());
				}
			} else {
				if (!Util.isRunningKeyguard(mContext)) {
					Intent intent = new Intent(mContext, RefreshContactsService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					intent.putExtra("updaterName", "ConigriService");
					mContext.startService(intent);
				}
			}
			cLists.clear(mAppWidgetId);
		}

		/**
		 * The host calls this after the widget's data is marked changed and then asks getCount and
		 * getViewAt again, so the list is rebuilt first.
		 */
		public void onDataSetChanged() {
			logger.debug(mAppWidgetId + ";onDataSetChanged()");
			updateData();
		}

	}

}
