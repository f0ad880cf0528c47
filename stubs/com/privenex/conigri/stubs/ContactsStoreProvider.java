// Stands in for the device's contacts store (the ContactsContract provider, authority
// com.android.contacts), which Robolectric does not have.
// Registered with Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY), then filled by ContactsStoreProvider.load(context, file).
package com.privenex.conigri.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory SQLite database with views named by the ContactsContract columns answers the
 * queries the app makes; selection, arguments and sort order go to SQLite as given. Every write
 * notifies observers of Contacts.CONTENT_URI.
 */
public class ContactsStoreProvider extends ContentProvider {

    private static final String WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;
    private static final int PHONES = 6;
    private static final int GROUPS_SUMMARY = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups_summary", GROUPS_SUMMARY);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, title TEXT, system_id TEXT,"
                + " group_visible INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
                + " auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0)",
        // photo_uri: a file:// URI of the contact's picture, null when the contact has none
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0,"
                + " last_time_contacted INTEGER NOT NULL DEFAULT 0, photo_uri TEXT)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER NOT NULL)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)",
        // CAST gives computed columns INTEGER affinity, so "column = ?" matches the string "1"
        "CREATE VIEW view_contacts AS SELECT _id, lookup, display_name, starred, times_contacted,"
                + " last_time_contacted, photo_uri, CAST(EXISTS (SELECT 1"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS INTEGER) AS has_phone_number FROM contacts",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                + " d.is_super_primary AS is_super_primary, d.data1 AS data1, d.data2 AS data2,"
                + " d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, c.lookup AS lookup,"
                + " c.display_name AS display_name, c.starred AS starred,"
                + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
                + " c.photo_uri AS photo_uri, c.has_phone_number AS has_phone_number"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " JOIN view_contacts c ON r.contact_id = c._id",
        // summ_count: contacts with a membership row for the group
        "CREATE VIEW view_groups_summary AS SELECT g.*, CAST((SELECT COUNT(DISTINCT r.contact_id)"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE d.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND d.data1 = g._id)"
                + " AS INTEGER) AS summ_count FROM groups g"
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only the contacts, contacts/#, data, data/phones and groups_summary paths can be queried
        // here, and any other path throws. The real contacts provider also answers raw_contacts,
        // the filter paths and the lookup paths.
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return mDb.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_ID:
                return mDb.query("view_contacts", projection, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
            case DATA:
                return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return mDb.query("view_data", projection, and("mimetype = ?", selection),
                        args(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
            case GROUPS_SUMMARY:
                return mDb.query("view_groups_summary", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case CONTACTS_ID_PHOTO:
                return "image/png";
            case DATA:
                return Data.CONTENT_TYPE;
            case DATA_ID:
                return queryString("SELECT mimetype FROM data WHERE _id = ?", uri.getLastPathSegment());
            case PHONES:
                return Phone.CONTENT_TYPE;
            case GROUPS_SUMMARY:
                return Groups.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /**
     * Inserts a data row; the values name a raw_contact_id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only data rows can be inserted, while the real provider also takes new raw contacts and
        // groups. A StructuredName row inserted here leaves the contact's display_name unchanged,
        // whereas the real provider recomputes the contact's display name from such a row.
        if (MATCHER.match(uri) != DATA) {
            throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        long id = mDb.insertOrThrow("data", null, values);
        notifyContactsChange();
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Through contacts and contacts/#, any column of the contacts table can be written here.
        // The real provider writes only certain contact options there, such as starred, and does
        // not let a caller set columns like display_name or lookup directly.
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = mDb.update("contacts", values, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                count = mDb.update("contacts", values, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
                break;
            case DATA:
                count = mDb.update("data", values, selection, selectionArgs);
                break;
            case DATA_ID:
                count = mDb.update("data", values, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        if (count > 0) notifyContactsChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        // Only data rows can be deleted, while the real provider also deletes contacts, raw
        // contacts and groups through their own URIs.
        switch (MATCHER.match(uri)) {
            case DATA:
                count = mDb.delete("data", selection, selectionArgs);
                break;
            case DATA_ID:
                count = mDb.delete("data", and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        if (count > 0) notifyContactsChange();
        return count;
    }

    /**
     * Serves the contact's picture as its thumbnail (contacts/#/photo), the file photo_uri names.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACTS_ID_PHOTO) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String photoUri = queryString("SELECT photo_uri FROM contacts WHERE _id = ?",
                uri.getPathSegments().get(1));
        if (photoUri == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        return ParcelFileDescriptor.open(new File(Uri.parse(photoUri).getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Replaces the store's contents with the contacts of a file. Lines, '|' between fields, '#'
     * starts a comment line:
     * group|title|account name|account type|system id|favorites (0/1)|auto add (0/1)
     * contact|display name|given name|family name|starred (0/1)|group titles (comma-separated)|
     *     phone numbers (comma-separated, a trailing '*' marks the super-primary one)|
     *     WhatsApp numbers (comma-separated, one row each)|photo (yes/no)|times contacted|
     *     last time contacted (ms since epoch)
     * The provider must be registered for ContactsContract.AUTHORITY in this process.
     */
    public static void load(Context context, File file) throws IOException {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        ContactsStoreProvider provider = (ContactsStoreProvider) client.getLocalContentProvider();
        try {
            provider.fill(file);
        } finally {
            client.close();
        }
        provider.notifyContactsChange();
    }

    private void fill(File file) throws IOException {
        File photoDir = new File(getContext().getFilesDir(), "contacts-store-photos");
        if (!photoDir.isDirectory() && !photoDir.mkdirs()) {
            throw new IOException("Cannot create " + photoDir);
        }
        Map<String, Long> groupIds = new HashMap<>();
        mDb.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            mDb.execSQL("DELETE FROM data");
            mDb.execSQL("DELETE FROM raw_contacts");
            mDb.execSQL("DELETE FROM contacts");
            mDb.execSQL("DELETE FROM groups");
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if ("group".equals(f[0]) && f.length == 7) {
                    ContentValues v = new ContentValues();
                    v.put(Groups.TITLE, f[1]);
                    v.put(Groups.ACCOUNT_NAME, f[2]);
                    v.put(Groups.ACCOUNT_TYPE, f[3]);
                    v.put(Groups.SYSTEM_ID, TextUtils.isEmpty(f[4]) ? null : f[4]);
                    v.put(Groups.FAVORITES, Integer.parseInt(f[5]));
                    v.put(Groups.AUTO_ADD, Integer.parseInt(f[6]));
                    groupIds.put(f[1], mDb.insertOrThrow("groups", null, v));
                } else if ("contact".equals(f[0]) && f.length == 11) {
                    addContact(f, groupIds, photoDir, file, lineNo);
                } else {
                    throw new IOException(file + ":" + lineNo + ": not a group or contact line");
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void addContact(String[] f, Map<String, Long> groupIds, File photoDir, File file, int lineNo)
            throws IOException {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, f[1]);
        v.put(Contacts.STARRED, Integer.parseInt(f[4]));
        v.put(Contacts.TIMES_CONTACTED, Integer.parseInt(f[9]));
        v.put(Contacts.LAST_TIME_CONTACTED, Long.parseLong(f[10]));
        long contactId = mDb.insertOrThrow("contacts", null, v);

        v = new ContentValues();
        v.put(RawContacts.CONTACT_ID, contactId);
        long rawId = mDb.insertOrThrow("raw_contacts", null, v);

        v = new ContentValues();
        v.put(Contacts.LOOKUP_KEY, "0r" + rawId);
        if ("yes".equals(f[8])) {
            v.put(Contacts.PHOTO_URI, writePhoto(new File(photoDir, contactId + ".png"), f[1]));
        }
        mDb.update("contacts", v, "_id = ?", new String[] { String.valueOf(contactId) });

        addData(rawId, StructuredName.CONTENT_ITEM_TYPE, false, f[1], f[2], f[3]);
        for (String title : split(f[5])) {
            Long groupId = groupIds.get(title);
            if (groupId == null) {
                throw new IOException(file + ":" + lineNo + ": no group line titled " + title);
            }
            addData(rawId, GroupMembership.CONTENT_ITEM_TYPE, false, String.valueOf(groupId), null, null);
        }
        for (String number : split(f[6])) {
            boolean superPrimary = number.endsWith("*");
            if (superPrimary) number = number.substring(0, number.length() - 1);
            addData(rawId, Phone.CONTENT_ITEM_TYPE, superPrimary, number,
                    String.valueOf(Phone.TYPE_MOBILE), null);
        }
        for (String number : split(f[7])) {
            addData(rawId, WHATSAPP_PROFILE, false, number.replaceAll("[^0-9]", "") + "@s.whatsapp.net",
                    "WhatsApp", "Message " + number);
        }
    }

    private void addData(long rawId, String mimetype, boolean superPrimary, String data1, String data2,
                         String data3) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.IS_PRIMARY, superPrimary ? 1 : 0);
        v.put(Data.IS_SUPER_PRIMARY, superPrimary ? 1 : 0);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2);
        v.put(Data.DATA3, data3);
        mDb.insertOrThrow("data", null, v);
    }

    /**
     * A square PNG in a colour taken from the name; returns its file:// URI.
     */
    private static String writePhoto(File target, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | (name.hashCode() & 0xFFFFFF));
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
        return Uri.fromFile(target).toString();
    }

    private static String[] split(String list) {
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    private String queryString(String sql, String arg) {
        try (Cursor c = mDb.rawQuery(sql, new String[] { arg })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Contacts.CONTENT_URI is what the app observes (with descendants); every change here is a
     * change of some contact, so that URI is notified.
     */
    private void notifyContactsChange() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }

    private static String and(String where, String selection) {
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(String first, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = first;
        if (n > 0) System.arraycopy(selectionArgs, 0, all, 1, n);
        return all;
    }
}
