/*
 * Reads the Android contacts provider for a widget: contact directories, contact groups (with a
 * starred-contacts group always present), the contacts of the selected groups with their names and
 * company, raw data rows of one MIME type, and phone numbers. Most queries build a CursorLoader,
 * call startLoading and then loadInBackground synchronously on the calling thread, walk the
 * cursor, and finally call stopLoading, close the cursor and reset the loader. Each loader query
 * returns an empty result or null early when READ_CONTACTS is not granted. The widget id, logger
 * and loading flag are held per instance. getContactDirectories and getContacts set the flag, and
 * isLoading reads it. getContacts calls getContactsByGroup, which calls loadContactById and
 * addNames for each contact, and then sorts the list according to the widget's preferences.
 */
package com.privenex.conigri;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.quavizo.QuaviZo;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.models.ContactDirectory;
import com.privenex.conigri.models.ContactGroup;
import com.privenex.conigri.models.PhoneNumber;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.Constants;
import com.privenex.conigri.util.ListUtils;
import com.privenex.conigri.util.PermissionsHelper;
import com.privenex.conigri.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the loader callbacks, but its loaders are built and run directly, so the callbacks
 * below only log.
 */
public class ContactAccessor implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Zero means no widget; the id tags log lines and selects which widget's preferences
     * getContacts reads.
     */
    private int mAppWidgetID = 0;
    private Context mContext = null;
    /**
     * Static map keyed by widget id; in this class only clear() touches it, removing the entry for
     * the current id.
     */
    private static SparseArray<ContactAccessor> mAccessors=new SparseArray<>();

    /**
     * Loading flag and its start time in milliseconds; the start time is 0 whenever the flag is
     * cleared.
     */
    private boolean mIsLoading = false;
    private long mLoadingStart = 0;
    private QuaviZo logger;
    /**
     * Orders the TreeSet in getContactGroups by title, so groups with equal titles count as one
     * entry. Starred groups sort ahead of groups with other titles.
     */
    private Comparator<ContactGroup> groupComparator = new Comparator<ContactGroup>() {

        @Override
        public int compare(ContactGroup g1, ContactGroup g2) {
            int result = g1.getTitle().compareTo(g2.getTitle());
            // TreeSet.add calls compare(newItem, existingItem), so g2 is the group already kept.
            // Example: "Work" from account A is stored and "Work" from account B arrives; the
            // result is 0, A absorbs B through addAdditionalGroup, and B is not inserted. When
            // both title and account are equal, 0 is returned without a merge.
            int accountOrder = g1.getAccountName().compareTo(g2.getAccountName());
            // group.getTitle() equal but account is not
            if (result ==0 && accountOrder != 0) {
                // add Group ID from object to compare    
                g2.addAdditionalGroup(g1);
            }

            // The starred check only applies when titles differ; if g1 is starred, -1 wins even
            // when g2 is also starred.
            if (result != 0) {
                // priority for favorite contacts group
                if (g1.isStarred()) {
                    result = -1;
                } else if (g2.isStarred()) {
                    result = 1;
                }
            }
            return result;
        }

    };
    /**
     * Shared instance created by the first getInstance call and reused for every widget id
     * afterwards.
     */
    private static ContactAccessor instance = null;

    public ContactAccessor(Context context) {
        mContext=context;
       logger= Util.getLogger(mContext,0,"ContactAccessor");

    }
    public ContactAccessor(Context context,int appWidgetID) {
        mContext=context;
        mAppWidgetID=appWidgetID;
        logger= Util.getLogger(mContext,appWidgetID,"ContactAccessor");

    }
    /**
     * The context is used only on the first call; later calls reuse the same object and only
     * switch the widget id. The loading flag is therefore shared by all callers of this method.
     */
    public static ContactAccessor getInstance(Context context,int appWidgetID) {
        if (instance==null) instance=new ContactAccessor(context,appWidgetID);
        instance.setWidgetID(appWidgetID);
        return instance;
    }


    /**
     * The logger is rebuilt only when leaving id 0. Example: 0→5 creates a logger tagged 5; a
     * later 5→7 keeps the logger tagged 5 while mAppWidgetID becomes 7.
     */
    public void setWidgetID(int appWidgetID) {
        if (mAppWidgetID != appWidgetID) {
            if (mAppWidgetID == 0) {
                logger = Util.getLogger(mContext, appWidgetID, "ContactAccessor");
            }
            mAppWidgetID = appWidgetID;
        }
    }

    public void clear() {
        ContactAccessor accessor=mAccessors.get(mAppWidgetID);
        if (accessor != null) {
            mAccessors.remove(mAppWidgetID);
        }
    }

    /**
     * Builds one ContactDirectory per row of the provider's directory table, sorted by display
     * name. The directory label is looked up in the resources of the package that owns each
     * directory.
     */
    public List<ContactDirectory> getContactDirectories() {
        logger.info(mAppWidgetID+";getContactDirectories()");
        setLoading(true);
        List<ContactDirectory> directories = new ArrayList<ContactDirectory>();

        Uri uri = Directory.CONTENT_URI;

        String[] projection = new String[]{
                Directory._ID,
                Directory.ACCOUNT_NAME,
                Directory.ACCOUNT_TYPE,
                Directory.DISPLAY_NAME,
                Directory.PACKAGE_NAME,
                Directory.TYPE_RESOURCE_ID,
                Directory.EXPORT_SUPPORT
        };

        // default order
        String sortOrder = Directory.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC";
        // Without READ_CONTACTS the flag is cleared here, because this return bypasses the finally
        // block below.
        if (!PermissionsHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            setLoading(false);
            return directories;
        }

        CursorLoader loader = null;
        Cursor cursor = null;
        try {
            loader = new CursorLoader(mContext, uri, projection, null, null,
                    sortOrder);
            // If the loader already reports started, this waits 2 s once; if it is still started,
            // the read is skipped and the empty list is returned.
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                // loadInBackground runs the query on the calling thread and returns its cursor
                // directly.
                cursor = loader.loadInBackground();

                // A null cursor throws here; the outer catch logs it, and the list holds whatever
                // was added before.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // Reads column 0 directly, which is Directory._ID because it comes first in
                    // the projection.
                    long id = cursor.getLong(0);
                    String accountName = cursor.getString(cursor
                            .getColumnIndex(Directory.ACCOUNT_NAME));
                    String accountType = cursor.getString(cursor
                            .getColumnIndex(Directory.ACCOUNT_TYPE));

                    String directoryName = "";
                    String displayName = cursor.getString(cursor
                            .getColumnIndex(Directory.DISPLAY_NAME));
                    String packageName = cursor.getString(cursor
                            .getColumnIndex(Directory.PACKAGE_NAME));
                    int typeResourceId = cursor.getInt(cursor
                            .getColumnIndex(Directory.TYPE_RESOURCE_ID));
                    int exportSupport = cursor.getInt(cursor
                            .getColumnIndex(Directory.EXPORT_SUPPORT));

                    // The directory with id 0 and no account name is labelled "Local".
                    if (accountName == null && id == 0) {
                        accountName = "Local";
                    }

                    // directoryName stays "" when there is no owning package or its resources
                    // cannot be found.
                    if (!TextUtils.isEmpty(packageName)) {

                        Resources res = null;
                        PackageManager pm = mContext.getPackageManager();

                        try {
                            // A missing resource id raises a runtime exception rather than
                            // NameNotFoundException; the outer catch ends the loop, and later rows
                            // are dropped.
                            res = pm.getResourcesForApplication(packageName);
                            directoryName = res.getString(typeResourceId);
                        } catch (NameNotFoundException e) {
                            logger.error(
                                    "Contact directory resource not found: "
                                            + packageName + "." + typeResourceId);
                        }

                    }

                    ContactDirectory directory = new ContactDirectory(id,
                            accountName, accountType, directoryName,
                            displayName, packageName, typeResourceId,
                            exportSupport);
                    logger.debug(directory.toString());
                    directories.add(directory);
                    cursor.moveToNext();
                }


            }
        } catch (Exception ex) {
            logger.fatalError(mAppWidgetID+";getContactDirectories()",ex);
        } finally {
            if (loader != null) {
                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
            setLoading(false);
        }
        return directories;
    }

    /**
     * The starred pseudo-id maps to the localized starred label; any other id is looked up through
     * getContactGroup.
     */
    public String getContactGroupName(long groupID) {
        logger.info(mAppWidgetID+";getContactGroupName: " + groupID);
        String title = "";
        if (groupID == Constants.CONTACT_STARRED_GROUP_ID) {
            title = mContext.getString(R.string.starredContacts);
        } else {
            ContactGroup group= getContactGroup(groupID);
            // A deleted group, or no permission, leaves the title "".
            if (group != null) title=group.getTitle();
        }
        return title;
    }

    /**
     * Returns the first summary row for groupID as a ContactGroup, or null when there is no row,
     * no permission, the loader is still started, or the query fails.
     */
    public ContactGroup getContactGroup(long groupID){
        ContactGroup group =null;
        Uri uri = Groups.CONTENT_SUMMARY_URI;

        String selection = Groups._ID + " = ?";

        String[] selectionArgs = new String[] { String.valueOf(groupID) };

        if (!PermissionsHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            return group;
        }


        CursorLoader loader = null;
        Cursor cursor = null;
        try {
            loader = new CursorLoader(mContext, uri, groupProjection,
                    selection, selectionArgs, null);
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                cursor = loader.loadInBackground();
                if (cursor !=null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(cursor
                                .getColumnIndex(Groups._ID));
                        String accountName = cursor.getString(cursor
                                .getColumnIndex(Groups.ACCOUNT_NAME));
                        String accountType = cursor.getString(cursor
                                .getColumnIndex(Groups.ACCOUNT_TYPE));
                        String title = cursor.getString(cursor
                                .getColumnIndex(Groups.TITLE));
                        int countContacts = cursor.getInt(cursor
                                .getColumnIndex(Groups.SUMMARY_COUNT));
                        int favorites = cursor.getInt(cursor
                                .getColumnIndex(Groups.FAVORITES));

                        // FAVORITES equal to 1 marks the group as starred.
                        group= new ContactGroup(
                                id, accountName, accountType,
                                title, countContacts, favorites == 1);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.fatalError(mAppWidgetID+";getContactGroupName()",ex);
        } finally {
            if (loader != null) {
                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
        return group;
    }

    /**
     * Counts all starred contacts across accounts with a plain ContentResolver query, using the
     * row count of an id-only projection; returns 0 without permission.
     */
    private int countFavs() {
        int fav = 0;
        Uri uri = Contacts.CONTENT_URI;
        String selection = Contacts.STARRED + "=?";
        String[] selectionArgs = new String[] { String.valueOf(1) };

        String[] projection = new String[] {
                Contacts._ID,
        };
        if (!PermissionsHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            return fav;
        }

        Cursor cursor = mContext.getContentResolver().query(uri,
                projection, selection, selectionArgs, null);
        fav = cursor.getCount();
        cursor.close();
        cursor = null;

        return fav;
    }


    /**
     * Shared by getContactGroup and getContactGroups; columns are located by name, so their order
     * here does not matter.
     */
    private String[] groupProjection = {
            Groups._ID,
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.TITLE,
            Groups.SUMMARY_COUNT,
            Groups.GROUP_VISIBLE,
            Groups.SYSTEM_ID,
            Groups.FAVORITES
    };


    /**
     * Keeps only groups that have an account name, are not auto-add groups and are not deleted.
     */
    private String groupSelection = Groups.ACCOUNT_NAME
            + " NOT NULL AND "+Groups.AUTO_ADD+"=0 AND "+Groups.DELETED+"=0";
    /**
     * Returns the groups deduplicated by title through groupComparator, with exactly one source of
     * the starred group: either a provider row marked as starred or the synthetic entry added
     * after the query.
     */
    public Collection<ContactGroup> getContactGroups() {
        String starredContacts=mContext.getString(R.string.starredContacts);
        Collection <ContactGroup> groups = new TreeSet<ContactGroup>(
                groupComparator);
        String sortOrder;
        Uri uri;

        uri = Groups.CONTENT_SUMMARY_URI;
        sortOrder = Groups.TITLE + " COLLATE LOCALIZED ASC";

        boolean starredGroup = false;
        logger.info(mAppWidgetID+";getContactGroups(), "+uri);

        if (!PermissionsHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            return groups;
        }


        CursorLoader loader=null;
        Cursor cursor=null;
        try {
            loader = new CursorLoader(mContext, uri, groupProjection,
                    groupSelection, null, sortOrder);
            // This wait is 5 s, unlike the 2 s used by the other queries.
            if (loader.isStarted()) try{ Thread.sleep(5000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                cursor = loader.loadInBackground();

                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(cursor
                                .getColumnIndex(Groups._ID));
                        String accountName = cursor.getString(cursor
                                .getColumnIndex(Groups.ACCOUNT_NAME));
                        String accountType = cursor.getString(cursor
                                .getColumnIndex(Groups.ACCOUNT_TYPE));
                        String title = cursor.getString(cursor
                                .getColumnIndex(Groups.TITLE));
                        int countContacts = cursor.getInt(cursor
                                .getColumnIndex(Groups.SUMMARY_COUNT));
                        String system_id = cursor.getString(cursor
                                .getColumnIndex(Groups.SYSTEM_ID));
                        boolean starred = false;
                        int favorites = cursor.getInt(cursor
                                .getColumnIndex(Groups.FAVORITES));
                        // Skips the group whose SYSTEM_ID is "Contacts" (compared
                        // case-insensitively) and advances first, so the loop does not stall on
                        // it.
                        if ("Contacts".equalsIgnoreCase(system_id)) {
                            // skip the system "Contacts" group
                            cursor.moveToNext();
                            continue;
                        }
                        // A row becomes the starred group when FAVORITES is 1 or when the query
                        // returned exactly one row. Its title becomes the starred label and its
                        // count becomes the number of starred contacts across all accounts.
                        // Example: a lone group "Friends" with 3 members and 7 starred contacts
                        // overall yields a starred group with count 7.
                        if (favorites == 1||cursor.getCount()==1) {
                            title = starredContacts;
                            starred = true;
                            countContacts = countFavs();
                            starredGroup = true;
                        }

                        ContactGroup group = new ContactGroup(id,
                                accountName, accountType, title, countContacts,
                                starred);
                        groups.add(group);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            logger.fatalError(mAppWidgetID+";getContactGroups()",ex);
        } finally {
            if (loader != null) {
                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
        // Runs after the try block as well, so the starred entry is also added when the query
        // failed. It uses the pseudo-id, the label as both account name and title, and a null
        // account type.
        if (!starredGroup) {
                ContactGroup group = new ContactGroup(Constants.CONTACT_STARRED_GROUP_ID, starredContacts,
                        null, starredContacts, countFavs(), true);
                groups.add(group);
        }
        logger.info(mAppWidgetID+";found groups: " + groups.size());
        return groups;

    }

    /**
     * The flag clears itself 10 s after setLoading(true), so a load that never calls
     * setLoading(false) cannot keep it set. Example: started at 1000 ms, a check at 11001 ms
     * returns false.
     */
    public boolean isLoading() {
        long diff=10000;
        long diffTime=System.currentTimeMillis()-mLoadingStart;
        if (mIsLoading&&diffTime>diff) {
            setLoading(false);
        }
        return mIsLoading;
    }

    public List<Contact> getContacts(ContentResolver cr, boolean clearImageCache) {
        return getContacts(cr, null, clearImageCache);
    }

    /**
     * Sets the loading flag, reads the selected group ids and the SQL sort order from the widget's
     * preferences, loads the contacts, and then re-sorts them in memory for the given-name,
     * family-name and custom orders. Any other sorting value keeps the order in which contacts
     * were first met in the query.
     */
    public List<Contact> getContacts(ContentResolver cr, String sorting,
                                      boolean clearImageCache) {
        setLoading(true);

        ZTPreferences ztPrefs = ZTPreferences.getPreferences(mContext,mAppWidgetID);
        List<Long> selectionGroups = ztPrefs.getSelectionGroups();
        String sortOrder = ztPrefs.getSortingString(true,sorting);

        List<Contact> users = getContactsByGroup(cr, selectionGroups, sortOrder, clearImageCache);

        // The stored preference is read only after the SQL order was built, and it decides the
        // in-memory sort and the log line.
        if (TextUtils.isEmpty(sorting)) sorting=ztPrefs.getSorting();

        if (users.size() > 0) {
            if("givenname".equals(sorting)) {
                Collections.sort(users, new GivenNameComparator());
            } else if("familyname".equals(sorting)) {
                Collections.sort(users, new FamilyNameComparator());
            } else if ("custom".equals(sorting)) {
                Collections.sort(users, new CustomContactOrderComparator(ztPrefs.getCustomSorting()));
            }
        }

        logger.info(mAppWidgetID+";getContacts() | order: " + sorting);
        setLoading(false);
        return users;
    }

    /**
     * groupIDs must be non-null, since its size is read in the log line. Returns contacts in the
     * order of their first matching row, each filled by loadContactById and addNames.
     */
    private List<Contact> getContactsByGroup(ContentResolver cr,
                                             List<Long> groupIDs, String order, boolean clearImageCache) {
        logger.info(mAppWidgetID+";getContactsByGroup();groupIDs: " + ListUtils.toStringClear(groupIDs) +" ("+groupIDs.size()+")");

        List<Contact> result = new ArrayList<Contact>();

        Uri uri = Data.CONTENT_URI;

        if (!PermissionsHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            return result;
        }

        String select, idFieldName;
        String[] selectArgs, projection;
        // Id -999 in first position selects starred contacts from the Contacts table and ignores
        // any other ids. Otherwise group membership rows whose DATA1 matches a group id are read,
        // and CONTACT_ID is taken from each row.
        if (groupIDs.size() > 0 && groupIDs.get(0) == Constants.CONTACT_STARRED_GROUP_ID) {
            idFieldName = Contacts._ID;
            projection = new String[] { idFieldName };
            select = Contacts.STARRED + "=?";
            selectArgs = new String[] { String.valueOf(1) };
            uri = Contacts.CONTENT_URI;
        } else {
            idFieldName = Data.CONTACT_ID;
            projection = new String[] { Data.DATA1, idFieldName };
            // The arguments are the group-membership MIME type followed by each group id as a
            // string, matching the placeholders in order.
            select = Data.MIMETYPE + "=? AND " + Data.DATA1 +" in ("+Util.makePlaceholders(groupIDs.size())+")";
            selectArgs = ListUtils.combine(new String[] { GroupMembership.CONTENT_ITEM_TYPE },
                    ListUtils.toStringArray(groupIDs));
        }

        CursorLoader loader = null;
        Cursor cursor = null;
        try {
            loader = new CursorLoader(mContext, uri, projection, select, selectArgs,
                    order);
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                cursor = loader.loadInBackground();

                // A null cursor throws here and is caught below; the result keeps the contacts
                // added so far.
                cursor.moveToFirst();
                // Each new contact costs two more queries (loadContactById and addNames). A
                // contact matching several rows is added once, at its first row.
                Set<Long> added = new HashSet<Long>();
                while (!cursor.isAfterLast()) {
                    long contactID = cursor.getLong(cursor
                            .getColumnIndex(idFieldName));
                    if (added.add(contactID)) {
                        Contact contact = loadContactById(contactID, order);
                        addNames(contact);
                        result.add(contact);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (IllegalStateException ise) {
            logger.fatalError(mAppWidgetID+";IllegalStateException!!!",ise);
        } catch (Exception ex) {
            logger.fatalError(mAppWidgetID+";Exception!!!",ex);
        } finally {
            if (loader != null) {

                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
        return result;
    }

    /**
     * The uri must have at least two path segments. Example: a path "contacts/42" gives id 42. A
     * segment that is not a number leaves the id at 0; an empty segment falls back to a query on
     * the uri.
     */
    public List<Contact.ContactData> getContactDataList(
            ContentResolver cr, Uri data, String dataType) {
        // the contact id is taken from the second path segment
        long cid = 0;
        String sId = data.getPathSegments().get(1);
        if (!TextUtils.isEmpty(sId)) {
            try {
                cid = Long.valueOf(sId);
            } catch (Exception ex) {
            }
        } else {
            cid = getContactID(cr, data, null, null);
        }
        return getContactDataList(cid, dataType);
    }

    /**
     * Returns every data row of one MIME type for the contact, ordered by _ID, with DATA1–DATA5
     * read as strings. No exception is caught, so failures reach the caller after cleanup; a
     * loader that is still started yields an empty list.
     */
    private List<Contact.ContactData> getContactDataList(long contactID, String dataType) {
        Uri uri = Data.CONTENT_URI;
        String [] projection = new String [] {
            Data._ID, 
            Data.DATA1, // all
            Data.DATA2, // Email, Phone, Address
            Data.DATA3, // Email, Phone, Address
            Data.DATA4, 
            Data.DATA5
            };
        String where = Data.CONTACT_ID + " = ?";
        where += " AND " + Data.MIMETYPE + " = ?";
        String [] params = new String[] {
                String.valueOf(contactID),
                dataType
        };
        List<Contact.ContactData> result = new ArrayList<Contact.ContactData>();
        Cursor cursor = null;
        CursorLoader loader = null;
        try {
            loader = new CursorLoader(mContext, uri, projection, where, params,
                    Data._ID);
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                cursor = loader.loadInBackground();
                // moveToFirst returns false on an empty cursor, leaving the list empty.
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        Contact.ContactData cdata = new Contact.ContactData(
                                dataType,
                                cursor.getString(cursor.getColumnIndex(Data._ID)), 
                                cursor.getString(cursor.getColumnIndex(
                                     Data.DATA1)), 
                                cursor.getString(cursor.getColumnIndex(
                                     Data.DATA2)), 
                                cursor.getString(cursor.getColumnIndex(
                                     Data.DATA3)), 
                                cursor.getString(cursor.getColumnIndex(
                                     Data.DATA4)), 
                                cursor.getString(cursor.getColumnIndex(
                                     Data.DATA5)));
                        result.add(cdata);
                        cursor.moveToNext();
                    }
                }
            } else {
                logger.error("loader still running.");
            }
        } finally {
            if (loader != null) {

                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
        return result;
    }


    /**
     * Sets given and family name from the contact's first structured-name row, ordered by raw
     * contact id. Fields are left untouched when there is no such row.
     */
    private void addNames(Contact user) {
        String[] projection = new String[] {
                Data.DATA2, // givenName
                Data.DATA3 // familyName
            };
        // The same selection is reused for the organization query, with that MIME type swapped
        // into the first argument.
        String whereName =  Data.MIMETYPE + " = ?";
            whereName += " AND "+Data.CONTACT_ID + " = ?";
            String[] paramsName = new String[] {
                StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(user.getContactId())
            };
        Cursor cursor = null;
        CursorLoader loader = null;
        try {
            loader = new CursorLoader(mContext, Data.CONTENT_URI,
                        projection, whereName, paramsName,
                        Data.RAW_CONTACT_ID);
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();

                cursor = loader.loadInBackground();

                if (cursor.moveToFirst()) {
                    String givenName = cursor.getString(cursor
                            .getColumnIndex(Data.DATA2));
                    String familyName = cursor.getString(cursor
                            .getColumnIndex(Data.DATA3));
                    
                    user.setGivenName(givenName);
                    user.setFamilyName(familyName);
                }
                // The company name is the first organization row's company, not part of the name.
                Cursor org = mContext.getContentResolver().query(Data.CONTENT_URI,
                        new String[] { Organization.COMPANY }, whereName, new String[] {
                        Organization.CONTENT_ITEM_TYPE, String.valueOf(user.getContactId()) }, Data.RAW_CONTACT_ID);
                if (org != null) {
                    if (org.moveToFirst()) user.setCompanyName(org.getString(0));
                    org.close();
                }
            }
        } finally {
            if (loader != null) {

                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
    }

    /**
     * Always returns a Contact with its id and content URI set, even when no row matches. Lookup
     * key, display name and photo URI are filled only when the row exists. The caller's sort order
     * is passed through unchanged.
     */
    private Contact loadContactById(long contactID,
                                     String sorting) {
        Contact contact=new Contact();
        contact.setContactId(contactID);
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        Uri contactUri = ContentUris.withAppendedId(uri, contactID);
        contact.setContactUri(contactUri);

        String[] projection = new String[] {
        Contacts._ID, 
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_URI,
        Contacts.HAS_PHONE_NUMBER
        };
        
        String select = Contacts._ID + "=?";
        Cursor cursor=null;
        CursorLoader loader=null;
        try {
            loader=new CursorLoader(mContext, uri, projection, select,
                    new String[] { String.valueOf(contactID) }, sorting);
            if (loader.isStarted()) try{ Thread.sleep(2000); } catch (Exception ignore){}

            if (!loader.isStarted()) {

                loader.startLoading();
                cursor = loader.loadInBackground();

                if (cursor.moveToFirst()) {
                    contact.setContactId(contactID);
                    contact.setLookupKey(cursor.getString(cursor
                            .getColumnIndex(Contacts.LOOKUP_KEY)));
                    contact.setDisplayName(cursor.getString(cursor
                            .getColumnIndex(Contacts.DISPLAY_NAME)));
                    contact.setPhotoUri(cursor.getString(cursor
                            .getColumnIndex(Contacts.PHOTO_URI)));
                }
            }
        } finally {
            if (loader != null) {

                loader.stopLoading();
                if (cursor != null) cursor.close();
                loader.reset();
            }
        }
        return contact;
    }

    /**
     * Returns the _ID of the first row, or 0 when there are no rows; getPreferredPhoneNumber
     * treats 0 as "no contact".
     */
    public long getContactID(ContentResolver cr, Uri uri, String select, String [] params) {
        long contactID;
        Cursor cur = cr.query(uri, new String [] { Contacts._ID },
                 select, params, null);
        if (cur.getCount() == 0) {
            contactID = 0;
        } else {
            cur.moveToFirst();
            contactID = cur.getLong(cur.getColumnIndex(Contacts._ID));
        }
        cur.close();
        return contactID;
    }

    /**
     * Same path parsing as getContactDataList, but the fallback query only accepts contacts
     * flagged as having a phone number.
     */
    public String getPreferredPhoneNumber(ContentResolver cr, Uri data) {
        // the contact id is taken from the second path segment
        long cid = 0;
        String sId = data.getPathSegments().get(1);
        if (!TextUtils.isEmpty(sId)) {
            try {
                cid = Long.valueOf(sId);
            } catch (Exception ex) {
            }
        } else {
            cid = getContactID(cr, data, Contacts.HAS_PHONE_NUMBER + "=?", new String [] {  "1" });
        }
        return getPreferredPhoneNumber(cr, cid);

    }

    /**
     * Id 0 or no numbers gives null, and a single number is returned whatever its flags. With
     * several numbers, the first non-empty super-primary one is returned, otherwise the literal
     * "noEntries". Example: two numbers, neither super-primary, gives "noEntries".
     */
    private String getPreferredPhoneNumber(ContentResolver cr,
                                            long contactID) {
        String phoneNumber = null;
        if (contactID != 0) {
            List<PhoneNumber> pList = getPhoneNumbers(cr, contactID);
            if (pList.size() == 0) {
                phoneNumber = null;
            } else if (pList.size() == 1) {
                PhoneNumber pNum = pList.get(0);
                phoneNumber = pNum.getNumber();
            } else {
                // more than 1 entry, try to find SUPER_PRIMARY
                boolean found=false;
                for (PhoneNumber pNum : pList) {
                    if (pNum.isSuperPrimary()) {
                        phoneNumber =pNum.getNumber();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    phoneNumber="noEntries";
                }
                
            }
        }
        return phoneNumber;
    }

    /**
     * Reads every phone row of the contact in provider order, passing the primary flags on as
     * strings; no permission check is made here.
     */
    public List<PhoneNumber> getPhoneNumbers(ContentResolver cr, long contactID) {
        List<PhoneNumber> phoneList = new ArrayList<PhoneNumber>();
        Cursor phones = cr.query(Phone.CONTENT_URI,
                new String[] { 
                    Phone.DATA1, 
                    Phone.IS_PRIMARY,
                    Phone.IS_SUPER_PRIMARY
                }, 
                Phone.CONTACT_ID+"=?",
                new String[] { String.valueOf(contactID) }, null);
        phones.moveToFirst();
        while (!phones.isAfterLast()) {
            phoneList.add(
              new PhoneNumber(
               phones.getString(phones.getColumnIndex(Phone.DATA1)),
               phones.getString(phones.getColumnIndex(Phone.IS_PRIMARY)),
               phones.getString(phones.getColumnIndex(Phone.IS_SUPER_PRIMARY))));
            phones.moveToNext();
        }
        phones.close();
        return phoneList;
    }

    /**
     * Compares given name, family name and display name concatenated. Java string concatenation
     * turns null into "null", so given "Ann", family null and display "Ann" gives "AnnnullAnn".
     * compareTo is case-sensitive, so uppercase letters sort before lowercase.
     */
    private static class GivenNameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            String n1 = lhs.getGivenName() + lhs.getFamilyName()
                    + lhs.getDisplayName();
            String n2 = rhs.getGivenName() + rhs.getFamilyName()
                    + rhs.getDisplayName();

            return n1.compareTo(n2);
        }
    }

    /**
     * Same as GivenNameComparator, but with family name first; the same null and case rules apply.
     */
    private static class FamilyNameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            String n1 = lhs.getFamilyName() + lhs.getGivenName()
                    + lhs.getDisplayName();
            String n2 = rhs.getFamilyName() + rhs.getGivenName()
                    + rhs.getDisplayName();

            return n1.compareTo(n2);
        }
    }

    /**
     * true records the start time for isLoading's 10 s timeout; false logs the elapsed time and
     * resets both fields.
     */
    private void setLoading(boolean value) {
        if (value) {
            mIsLoading = true;
            mLoadingStart = System.currentTimeMillis();
            logger.debug(mAppWidgetID+";setLoading(true);mLoadingStart: "+mLoadingStart);
        } else {
            logger.debug(mAppWidgetID+";setLoading(false);length: "+(System.currentTimeMillis()-mLoadingStart));

            mIsLoading = false;
            mLoadingStart = 0;
        }

    }

    /**
     * Returns null because no loader in this class is created through LoaderManager.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.debug(mAppWidgetID+";onCreateLoader();id: "+id);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        logger.debug(mAppWidgetID+";onLoadFinished()");
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.debug(mAppWidgetID+";onLoaderReset()");
        
    }

    /**
     * Contacts found in the map sort ascending by stored position, and contacts not found sort
     * after them. Unlisted contacts compare equal to each other, so the stable Collections.sort
     * keeps their earlier order. A null map leaves the whole list unchanged.
     */
    private static class CustomContactOrderComparator implements Comparator<Contact> {

        private LongSparseArray<Integer> sorting=null;
        public CustomContactOrderComparator(LongSparseArray<Integer> sorting) {
            this.sorting=sorting;
        }
        @Override
        public int compare(Contact lhs, Contact rhs) {

            int result = 0;
            if (sorting!=null) {
                Integer posL = sorting.get(lhs.getContactId());
                Integer posR = sorting.get(rhs.getContactId());

                if (posL != null || posR !=null) {
                    // Example: positions 2 and 5 give -3, so the left contact comes first. A
                    // missing left position gives 1, and a missing right position gives -1.
                    result=(posL==null) ? 1 : ((posR==null) ? -1 : posL - posR);
                }
            }
            return result;
        }

    }
}
