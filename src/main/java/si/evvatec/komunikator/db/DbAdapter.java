package si.evvatec.komunikator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps comhistory for calls and SMS. open() must run before any other method, because until then
 * database is null.
 */
public class DbAdapter {
	/**
	 * Database fields
	 **/
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTACT_NUM = "contact_num";
	public static final String KEY_CONTACT_NAME = "contact_name";
	public static final String KEY_COM_TYPE = "com_type";
	public static final String KEY_COM_RESULT = "com_result";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CREATED_DATE = "created_date";

	private static final String DATABASE_TABLE = "comhistory";

	private Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = "create table comhistory (_id integer primary key autoincrement, "
			+ "contact_num text not null, "
			+ "com_type text not null, "
			+ "com_result text not null, "
			+ "content text not null, "
			+ "created_date text not null);";	

	public DbAdapter(
			Context context) {
		this.context = context;
	}

	public DbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and its database. A later call needs open() again.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Create a new entry using the data provided. If the entry is successfully created return the new rowId for that entry, otherwise return 
	 * a -1 to indicate failure.
	 */
	public long createEntry(String contactNum, String contactName, String comType, String comResult, String content) {
		ContentValues initialValues = createContentValues(contactNum, contactName, comType, comResult, content);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Update the entry.
	 */
	public boolean updateEntry(long rowId, String contactNum, String contactName, String comType, String comResult, String content, String createdDate)
	{
		ContentValues updateValues = createContentValues(contactNum, contactName, comType, comResult, content);
		return database.update(DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Mark the fresh incoming SMS entries of the given contact as plain incoming. This is done so that unread messages are seperated
	 * from read messages.
	 */
	public boolean updateSmsEntries(String contactNum)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_COM_RESULT, "incoming");
		return database.update(DATABASE_TABLE, values, "com_result= 'incoming-fresh' AND contact_num= ?", new String[] { String.valueOf(contactNum) }) > 0; 
	}
	
	/**
	 * Delete the entry with the given rowId
	 */
	public boolean deleteEntry(long rowId)
	{
		return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Delete all call entries.
	 */
	public boolean deleteAllCallEntries()
	{
		return database.delete(DATABASE_TABLE, "com_type= 'call'", null) > 0; 
	}
	
	/**
	 * Delete all sms entries.
	 */
	public boolean deleteAllSmsEntries()
	{
		return database.delete(DATABASE_TABLE, "com_type= 'sms'", null) > 0; 
	}
	
	/**
	 * Delete all entries associated with a single remoteParty.
	 */
	public boolean deleteSmsEntries(String remoteParty)
	{
		return database.delete(DATABASE_TABLE, "com_type = 'sms' AND contact_num = ?", new String[] { String.valueOf(remoteParty) }) > 0;
	}

	/**
	 * Return a Cursor over the list of all the entries in the database
	 * 
	 * @return Cursor over all entrys
	 */
	public Cursor fetchAllEntries() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE }, 
				null, null, null, null, KEY_CREATED_DATE + " DESC");
	}

	/**
	 * Return a Cursor over the list of all the call entries in the database
	 * @return Cursor over all call entries
	 */
	public Cursor fetchCallEntries() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE },
				KEY_COM_TYPE + " = 'call'", null, null, null, KEY_CREATED_DATE + " DESC");
	}
	
	/**
	 * Return a Cursor over the list of all the call entries in the database that have
	 * a name similar to the name parameter
	 * @return Cursor over all call entries
	 */
	public Cursor fetchCallEntries(String name) {
		// Wraps the name for a substring match. The name is bound as an argument, so quotes are
		// harmless, but % and _ inside it still act as LIKE wildcards.
		name = "%" + name + "%";
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE },
				KEY_COM_TYPE + " = 'call' AND "+ KEY_CONTACT_NAME + " LIKE ?", new String[] { name }, null, null, KEY_CREATED_DATE + " DESC");
	}
	
	/**
	 * Return a Cursor over the list of all sms entries associated with a remote party
	 * @return Cursor over all associated sms entries
	 */
	public Cursor fetchSmsEntries(String remoteParty) {
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE }, 
				KEY_COM_TYPE + " = 'sms' AND " + KEY_CONTACT_NUM + " = ?", new String[] { String.valueOf(remoteParty) }, null, null, null);
	}
	
	/**
	 * Return the sms entries grouped by remote party, each group as its latest entry (SQLite takes
	 * the other columns from the row that has the max() value).
	 */
	public Cursor fetchLastSmsEntries()
	{
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE, "MAX(" + KEY_CREATED_DATE + ")" }, 
				KEY_COM_TYPE + " = 'sms'", null, KEY_CONTACT_NUM, null, KEY_CREATED_DATE + " DESC");
	}
	
	/**
	 * Return the sms entry with the given rowId
	 */
	public Cursor fetchLastSmsEntry(long id)
	{
		Cursor cursor =
			database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE }, 
					KEY_COM_TYPE + " = 'sms' AND " + KEY_ROWID + " = " + id, null, KEY_CONTACT_NUM, null,  KEY_CREATED_DATE + " DESC");
		// An empty result still returns a cursor. moveToFirst then leaves it with no current row,
		// so callers must check getCount or the moveToFirst result.
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the entry that matches the given rowId
	 * 
	 * @param rowId id of entry to retrieve
	 * @return Cursor positioned to matching entry, if found
	 * @throws SQLException if entry could not be found/retrieved
	 */
	public Cursor fetchEntry(long rowId) throws SQLException {
		Cursor cursor =
			database.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE }, 
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	

	/**
	 * Every write stamps created_date with the device's current local time.
	 */
	private ContentValues createContentValues(String contactNum, String contactName, String comType, String comResult, String content) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		ContentValues values = new ContentValues();
		values.put(KEY_CONTACT_NUM, contactNum);
		values.put(KEY_CONTACT_NAME, contactName);
		values.put(KEY_COM_TYPE, comType);
		values.put(KEY_COM_RESULT, comResult);
		values.put(KEY_CONTENT, content);
		values.put(KEY_CREATED_DATE, dateFormat.format(date));
		return values;
	}
	
	

}
