/*
 * Stores camera connection entries in the SQLite table camera of camera.db, every field as TEXT
 * beside the integer primary key _ID. Each list, insert, update and delete call opens a database
 * from the helper and closes it before returning. getCameras returns each row as a string map
 * keyed by the column constants plus a derived IP_PORT value, the form CameraBuilder reads. close
 * drops the helper, so no other method may be called after it.
 */
package tw.com.selsalix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraProvider implements BaseColumns {
	
	private static final String TAG = "CameraProvider";
	
	public static final String NAME = "name"; 
	public static final String IP = "ip"; 
	public static final String PORT = "port";
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String RESOLUTION = "resolution";
	public static final String CHANNEL = "channel";
	
	/**
	 * Not a column: key for the ip:port string that getCameras adds to each row map.
	 */
	public static final String VIEW_IP_PORT = "IP_PORT";
	
	private static final String DATABASE_NAME = "camera.db";
	private static final String TABLE_NAME = "camera";
	/**
	 * Raising this makes onUpgrade drop the table and every stored camera.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private DatabaseHelper mOpenHelper;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "DatabaseHelper.onCreate()");
			
			// Column order here fixes the positions 0 to 7 that getCameras reads by index; adding
			// or reordering columns must change those reads too.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
					+ _ID + " INTEGER PRIMARY KEY,"
					+ NAME + " TEXT,"
					+ IP + " TEXT,"
					+ PORT + " TEXT,"
					+ ACCOUNT + " TEXT,"
					+ PASSWORD + " TEXT,"
					+ RESOLUTION + " TEXT," 
					+ CHANNEL + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// No migration: the table is dropped and recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
	
	public CameraProvider( final Context ctx ) {
		mOpenHelper = new DatabaseHelper( ctx );
	}

	public List<HashMap<String, String>> getCameras() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Null projection returns all columns in table order; with no ORDER BY, row order is
		// whatever SQLite yields.
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		
		List<HashMap<String, String>> li = new ArrayList<HashMap<String, String>>();
		// On an empty table the cursor is already after last, so an empty list is returned.
		c.moveToFirst();
		while ( !c.isAfterLast() ) {
			HashMap<String, String> x = new HashMap<String, String>();
			x.put(_ID, c.getString(0));
			x.put(NAME, c.getString(1));
			x.put(IP, c.getString(2));
			x.put(PORT, c.getString(3));
			x.put(ACCOUNT, c.getString(4));
			x.put(PASSWORD, c.getString(5));
			x.put(RESOLUTION, c.getString(6));
			x.put(CHANNEL, c.getString(7));
			// Null ip or port becomes the text null in this value; a stored ip cam and port 80
			// give cam:80.
			x.put(VIEW_IP_PORT, new StringBuilder(String.valueOf(c.getString(2))).append(":")
					.append(c.getString(3)).toString());
			li.add(x);
			c.moveToNext();
		}
		c.close();
		db.close();
		return li;
	}

	public boolean insert(final String sName, final String sIP,
			final String sPort, final String sAccount,
			final String sPassword, final String sResolution, final String sChannel) {
		boolean bResult = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(NAME, sName);
		initialValues.put(IP, sIP);
		initialValues.put(PORT, sPort);
		initialValues.put(ACCOUNT, sAccount);
		initialValues.put(PASSWORD, sPassword);
		initialValues.put(RESOLUTION, sResolution);
		initialValues.put(CHANNEL, sChannel);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// No _ID is supplied, so SQLite assigns it; insert returns -1 on failure, so only a
		// positive row id counts as success.
		long lResult = db.insert(TABLE_NAME, null, initialValues);
		bResult = lResult > 0;
		db.close();
		return bResult;
	}

	public boolean update(final String sID, final String sName, final String sIP, final String sPort,
			final String sAccount, final String sPassword, final String sResolution, 
			final String sChannel) {
		boolean bResult = false;
		ContentValues values = new ContentValues();
		values.put(NAME, sName);
		values.put(IP, sIP);
		values.put(PORT, sPort);
		values.put(ACCOUNT, sAccount);
		values.put(PASSWORD, sPassword);
		values.put(RESOLUTION, sResolution);
		values.put(CHANNEL, sChannel);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// All seven fields are overwritten, so callers must pass every value, not just changed
		// ones; true when at least one row matched the id.
		int iResult = db.update(TABLE_NAME, values, _ID + "=?", new String[] { String.valueOf(sID) });
		bResult = iResult > 0;
		db.close();
		return bResult;
	}

	public boolean delete(final String sID) {
		boolean bResult = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// True only when a row with this id existed and was removed.
		int lResult = db.delete(TABLE_NAME, _ID + "=?", new String[] { String.valueOf(sID) });
		bResult = lResult > 0;
		db.close();
		return bResult;
	}

	/**
	 * Safe to call twice: the helper is closed once and then set to null.
	 */
	public void close() {
		if ( mOpenHelper != null ) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
	}
	
}
