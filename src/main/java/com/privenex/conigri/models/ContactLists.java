/*
 * Process-wide cache of contact lists keyed by an int list id, held in a SparseArray of
 * ContactItems wrappers. The first getInstance call creates the single instance, and any context
 * passed later is ignored. If that first call had no context, mContext stays null and get skips
 * its error logging.
 */
package com.privenex.conigri.models;

import android.content.Context;
import android.util.SparseArray;

import com.quavizo.QuaviZo;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ContactLists {
	
	private Context mContext;
	private SparseArray<ContactItems> mItems = new SparseArray<ContactItems>();
	private static ContactLists instance = null;
	
	public ContactLists() {	
		
	}
	
	public ContactLists(Context context) {
		mContext = context;
	}
	
	public static ContactLists getInstance() {
		if(instance == null){
	        instance = new ContactLists();
	    }
	    return instance;
	}
	
	public static ContactLists getInstance(Context context) {
		if(instance == null){
	        instance = new ContactLists(context);
	    }
	    return instance;
	}
	
	/**
	 * A null list is ignored. Adding an existing id replaces the earlier entry, and the given list
	 * is copied, so later changes by the caller do not reach the cache.
	 */
	public void add(int id, List<Contact> contactItems){
		if ( contactItems != null ) {
			
			// if mItems is null than initialize it
			if (mItems == null) {
				mItems = new SparseArray<ContactItems>();
			}
			
			mItems.put(id, new ContactItems(id, contactItems));
		}
	}
	
	public List<Contact> get(int id){
		List<Contact> ret = null;
		
		// Checking indexOfKey first makes an unknown id return null without touching the entry.
		if (( mItems != null ) 
			&& (mItems.indexOfKey(id) >= 0)) {
			
			try {
				ContactItems c = mItems.get(id);
				if(c != null) ret = c.get();
			} catch (Exception e) {
				// catch exceptions
				if (mContext != null) {
					// Logging needs the preferences for this list id, so it happens only when a
					// context was supplied.
					ZTPreferences prefs = ZTPreferences.getPreferences(mContext, id);
			    	QuaviZo logger = Util.getLogger(mContext, prefs, "ContactLists");
			    	logger.fatalError(id + ";exception on get(listId)", e);
				}
			}

		}
		
		return ret;
	}
	
	public void clear(int id){
		
		if (( mItems != null ) 
			&& (mItems.indexOfKey(id) >= 0)) {

			// The stored list is emptied before the entry is deleted, so a caller still holding
			// the list from get sees it as empty.
			ContactItems contactItem = mItems.get(id);
			if ( contactItem != null ) contactItem.clear();
			mItems.delete(id);
			
		}
		
	}	
	
	public int size(){
		return mItems.size();
	}
	
	
	public class ContactItems {
		
		private List<Contact> mContactItems;
		private int mListId;
		
		public ContactItems(){
			mContactItems = new ArrayList<Contact>();
			mListId = 0;
		}
		
		public ContactItems(int id, List<Contact> contactItems){
			mContactItems = new ArrayList<Contact>();
			mListId = id;
			
			mContactItems.addAll(contactItems);
		}	
		
		public int getId(){
			return mListId;
		}
		
		/**
		 * Returns the stored list itself, not a copy.
		 */
		public List<Contact> get(){
			return mContactItems;
		}
		
		public void setId(int id){
			mListId = id;
		}
		
		public void set(List<Contact> contactItems){
			// do not set the reference
			mContactItems.clear();
			mContactItems.addAll(contactItems);
		}
		
		public void clear(){
			mContactItems.clear();
		}
		
	}
	
}
