/*
 * Creates and opens the SQLite database holding a single comhistory table of communication
 * records. When the version changes, it drops that table and recreates it empty, so no stored rows
 * survive an upgrade.
 */
package si.evvatec.komunikator.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "komunikatordb";

	private static final int DATABASE_VERSION = 1;

	/**
	 * DbAdapter writes created_date as text in yyyy-MM-dd HH:mm:ss form. Sorting those strings
	 * puts them in time order, which is what the DESC orderings rely on.
	 */
	private static final String DATABASE_CREATE = "create table comhistory (_id integer primary key autoincrement, "
			+ "contact_num text not null, "
			+ "contact_name text not null, "
			+ "com_type text not null, " + "com_result text not null, " + "content text not null, " + "created_date date);";

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(	DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS comhistory");
		onCreate(db);
	}

}
