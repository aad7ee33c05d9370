/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), a part of the
 * device that Robolectric does not supply. Contacts, their numbers and photos are kept in an
 * in-memory SQLite database and answer the queries the app makes. Contacts are added with
 * insert(): a contact (display_name, optional photo bytes under Photo.PHOTO) on Contacts.CONTENT_URI,
 * a number (contact_id, Phone.NUMBER, Phone.TYPE, Phone.IS_SUPER_PRIMARY) on Phone.CONTENT_URI.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int PHONES = 3;
    private static final int DATA_ROW = 4;
    private static final int PHONE_LOOKUP = 5;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        sMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** Digits and a leading + of a number, as the phone compares them. */
    private static final String NORMALISED_NUMBER = "replace(replace(replace(replace(replace(data1, ' ', ''), '-', ''), '/', ''), '(', ''), ')', '')";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT NOT NULL, "
                        + "photo_id INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, "
                        + "data1 TEXT NOT NULL, data2 INTEGER, is_super_primary INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_id INTEGER, data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                return mDatabase.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return mDatabase.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ROW:
                return query("photos", projection, "_id = ?", uri.getLastPathSegment(), selection, selectionArgs);
            case CONTACT_PHOTO:
                return query("photos", projection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                        uri.getPathSegments().get(1), selection, selectionArgs);
            case PHONE_LOOKUP:
                // A number matches only when it is equal after dropping spaces, dashes, slashes
                // and parentheses, while Android's phone lookup also matches numbers that are
                // written differently.
                String number = uri.getLastPathSegment().replaceAll("[ ()/-]", "");
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("contacts JOIN phones ON phones.contact_id = contacts._id");
                builder.setDistinct(true);
                if (projection == null) {
                    // With no projection, only _id and display_name come back here, while
                    // Android's provider returns every column.
                    projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
                }
                String[] columns = new String[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    columns[i] = "contacts." + projection[i] + " AS " + projection[i];
                }
                return builder.query(mDatabase, columns, NORMALISED_NUMBER + " = ?", new String[] { number }, null, null, null);
            default:
                // An unmatched URI gives null here, while Android's contacts provider throws for a
                // URI it does not know.
                return null;
        }
    }

    /** The row picked by key, narrowed further by the caller's own selection. */
    private Cursor query(String table, String[] projection, String where, String key, String selection, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = key;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        String clause = selection == null ? where : where + " AND (" + selection + ")";
        return mDatabase.query(table, projection, clause, args, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sMatcher.match(uri)) {
            case CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put(Contacts.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
                long id = mDatabase.insert("contacts", null, contact);
                byte[] photo = values.getAsByteArray(Photo.PHOTO);
                if (photo != null) {
                    ContentValues row = new ContentValues();
                    row.put(Photo.PHOTO, photo);
                    long photoId = mDatabase.insert("photos", null, row);
                    mDatabase.execSQL("UPDATE photos SET photo_id = ? WHERE _id = ?", new Object[] { photoId, photoId });
                    mDatabase.execSQL("UPDATE contacts SET photo_id = ? WHERE _id = ?", new Object[] { photoId, id });
                }
                return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
            }
            case PHONES: {
                long id = mDatabase.insert("phones", null, values);
                mDatabase.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?",
                        new Object[] { values.getAsLong(Phone.CONTACT_ID) });
                return ContentUris.withAppendedId(Phone.CONTENT_URI, id);
            }
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0, and no row changes here, unlike Android's provider, which updates the matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0, and nothing is removed here, unlike Android's provider, which deletes the
        // matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, while Android's provider returns a MIME type for the URIs it
        // knows.
        return null;
    }
}
