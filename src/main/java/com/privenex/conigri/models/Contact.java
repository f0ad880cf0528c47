package com.privenex.conigri.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

/**
 * One contact as shown in a widget. Filled by ContactAccessor from the Contacts row and the first
 * structured-name row.
 */
public class Contact {
	private long contactId;
	private Uri contactUri;
	private String lookupKey;
	private String displayName;
	private String photoUri;
	private String givenName;
	private String familyName;
	private String companyName;
	private String preferredPhoneNumber;
	
	public Contact() {
		
	}
	
	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public Uri getContactUri() {
		return contactUri;
	}

	public void setContactUri(Uri contactUri) {
		this.contactUri = contactUri;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The Contacts.PHOTO_URI value; null or empty when the contact has no photo.
	 */
	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public boolean isContactPhoto() {
		return !TextUtils.isEmpty(photoUri);
	}
	
	/**
	 * hiRes gives the stored PHOTO_URI (the full-size photo when the provider has one). Otherwise
	 * the contact's thumbnail, .../contacts/<id>/photo. Returns null when there is no photo.
	 */
	public Uri getPhotoUri(boolean hiRes) {
		if (!isContactPhoto()) {
			return null;
		}
		if (!hiRes && contactUri != null) {
			return Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
		}
		return Uri.parse(photoUri);
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * ContactAccessor does not load numbers with the contact, so this stays null and
	 * ConigriActionHandler looks the number up when the action runs.
	 */
	public String getPreferredPhoneNumber() {
		return preferredPhoneNumber;
	}
	
	/**
	 * One data row of a contact (Data._ID and DATA1..DATA5) with its MIME type. Parcelable, so a
	 * list of rows can travel as an intent extra.
	 */
	public static class ContactData implements Parcelable {
		public String dataType;
		public String id;
		public String data1;
		public String data2;
		public String data3;
		public String data4;
		public String data5;
		
		public ContactData(String dataType, String id, String data1, String data2, String data3, String data4, String data5) {
			this.dataType = dataType;
			this.id = id;
			this.data1 = data1;
			this.data2 = data2;
			this.data3 = data3;
			this.data4 = data4;
			this.data5 = data5;
		}
		
		private ContactData(Parcel in) {
			dataType = in.readString();
			id = in.readString();
			data1 = in.readString();
			data2 = in.readString();
			data3 = in.readString();
			data4 = in.readString();
			data5 = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Same order as the Parcel constructor reads them.
			dest.writeString(dataType);
			dest.writeString(id);
			dest.writeString(data1);
			dest.writeString(data2);
			dest.writeString(data3);
			dest.writeString(data4);
			dest.writeString(data5);
		}
		
		public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>() {
			
			@Override
			public ContactData createFromParcel(Parcel in) {
				return new ContactData(in);
			}

			@Override
			public ContactData[] newArray(int size) {
				return new ContactData[size];
			}
		};
	}
}
