package com.elsanor.netioid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.widget.data.WidgetConfig;

/**
 * Database access helper class. Stores the settings, the NetIO entries, the
 * NetIO entries bound to widgets and the widget data, and returns Cursors
 * over them.
 */
public class NetioDbAdapter
{

	public static final String KEY_WELCOME_DIALOG_HIDE = "welcome_dialog_hide";
	public static final String KEY_WELCOME_DIALOG_LICENCE = "welcome_dialog_licence";
	public static final String KEY_MESSAGE_LEVEL = "message_level";

	/**
	 * The name _id is what Android CursorAdapter classes look for as the row id column.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	public static final String KEY_WIDGET_ID = "widget_id";
	public static final String KEY_PORT1 = "port1";
	public static final String KEY_PORT2 = "port2";
	public static final String KEY_PORT3 = "port3";
	public static final String KEY_PORT4 = "port4";
	public static final String KEY_PORT_STATE1 = "port_state1";
	public static final String KEY_PORT_STATE2 = "port_state2";
	public static final String KEY_PORT_STATE3 = "port_state3";
	public static final String KEY_PORT_STATE4 = "port_state4";
	public static final String KEY_NETIO_TYPE = "netio_type";
	public static final String KEY_USE_SSL = "use_ssl";
	public static final String KEY_CERTIFICATE = "certificate";

	private static final String TAG = "NetioDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	// Settings: general:
	// - key: setting identifier
	// - value: setting value
	private static final String DATABASE_CREATE_SETTINGS =
			"create table settings (_id integer primary key autoincrement, "
					+ KEY_KEY + " text not null, " + KEY_VALUE + " text not null);";
	// NetIOs:
	private static final String DATABASE_CREATE_NETIOS =
			"create table netios (_id integer primary key autoincrement, "
					+ KEY_TITLE + " text not null, " + KEY_IP + " text not null, " + KEY_PORT
					+ " text not null, " + KEY_USERNAME + " text not null, " + KEY_PASSWORD + " text not null,"
					+ KEY_NETIO_TYPE + " text not null," + KEY_USE_SSL + " text not null,"
					+ KEY_CERTIFICATE + " text);";  // Certificate may be null
	/**
	 * Same columns as netios plus widget_id. Keep both tables in step, because the widget insert
	 * writes the same fields as createNetioEntry.
	 */
	private static final String DATABASE_CREATE_WIDGET_NETIOS =
			"create table widget_netios (_id integer primary key autoincrement, "
					+ KEY_WIDGET_ID + " integer, " + KEY_TITLE + " text not null, " + KEY_IP + " text not null, " + KEY_PORT
					+ " text not null, " + KEY_USERNAME + " text not null, " + KEY_PASSWORD + " text not null,"
					+ KEY_NETIO_TYPE + " text not null," + KEY_USE_SSL + " text not null,"
					+ KEY_CERTIFICATE + " text);";  // Certificate may be null
	// Widget data:
	private static final String DATABASE_CREATE_WIDGET_DATA =
			"create table widget_data (_id integer primary key autoincrement, "
					+ KEY_WIDGET_ID + " integer, "
					+ KEY_TITLE + " text not null, " + KEY_PORT1 + " text not null, " + KEY_PORT2 + " text not null, " + KEY_PORT3
					+ " text not null, " + KEY_PORT4 + " text not null, " + KEY_PORT_STATE1 + " text not null, " + KEY_PORT_STATE2
					+ " text not null, " + KEY_PORT_STATE3 + " text not null, " + KEY_PORT_STATE4 + " text not null);";

	private static final String DATABASE_TABLE_SETTINGS = "settings";
	private static final String DATABASE_TABLE_NETIOS = "netios";
	private static final String DATABASE_TABLE_WIDGET_NETIOS = "widget_netios";
	private static final String DATABASE_TABLE_WIDGET_DATA = "widget_data";

	private static final String DATABASE_NAME = "data";
	/**
	 * Changing this number makes the helper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 4;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// Runs only when no database file exists. Later schema changes reach existing installs
			// only through onUpgrade.
			db.execSQL(DATABASE_CREATE_SETTINGS);
			db.execSQL(DATABASE_CREATE_NETIOS);
			db.execSQL(DATABASE_CREATE_WIDGET_NETIOS);
			db.execSQL(DATABASE_CREATE_WIDGET_DATA);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only the exact 3 to 4 step keeps data. Any other version pair drops every table and
			// recreates it, which loses all NetIO entries and settings. A new DATABASE_VERSION
			// needs its own branch here.
			if (oldVersion == 3 && newVersion == 4)
			{
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ".");

				// 1. New fields: NETIO_TYPE, USE_SSL, CERTIFICATE:
				db.execSQL("ALTER TABLE " + NetioDbAdapter.DATABASE_TABLE_NETIOS + " ADD COLUMN "
						+ NetioDbAdapter.KEY_NETIO_TYPE + " INTEGER DEFAULT 1");
				// ADD COLUMN fills existing rows with the default. Old entries read back
				// netio_type 1, use_ssl 0 and no certificate.
				db.execSQL("ALTER TABLE " + NetioDbAdapter.DATABASE_TABLE_NETIOS + " ADD COLUMN "
						+ NetioDbAdapter.KEY_USE_SSL + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + NetioDbAdapter.DATABASE_TABLE_NETIOS + " ADD COLUMN "
						+ NetioDbAdapter.KEY_CERTIFICATE + " TEXT DEFAULT NULL");

				// 2. New table: WIDGET_NETIOS:
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WIDGET_NETIOS);
				// The DROP before it keeps this CREATE from failing when the table already exists.
				db.execSQL(DATABASE_CREATE_WIDGET_NETIOS);

				// 3. New table: WIDGET_DATA:
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WIDGET_DATA);
				db.execSQL(DATABASE_CREATE_WIDGET_DATA);

				// 4. Clear widget related settings:
				db.execSQL("DELETE FROM " + DATABASE_TABLE_SETTINGS
						+ " WHERE " + KEY_KEY + " LIKE 'WIDGET_ENTRY_ID'");
				db.execSQL("DELETE FROM " + DATABASE_TABLE_SETTINGS
						+ " WHERE " + KEY_KEY + " LIKE 'WIDGET_DATA_ID'");

			} else
			{
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data.");

				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SETTINGS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NETIOS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WIDGET_NETIOS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WIDGET_DATA);

				// Rebuilds the now empty database with the current schema strings.
				onCreate(db);
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public NetioDbAdapter(Context ctx)
	{
		// Does not touch the database. open() must be called before any other method, or mDb is
		// null.
		mCtx = ctx;
	}

	/**
	 * Open the database, creating it if it does not exist yet.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public NetioDbAdapter open() throws SQLException
	{
		// Each open builds a new helper. Pair it with close(), which fails with
		// NullPointerException if open was never called.
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates the file and runs onCreate or onUpgrade as needed before returning.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	/**
	 * Create a new NetIO entry from the given item. If the entry is
	 * successfully created return the new rowId for that entry, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param item the NetIO data to store
	 * @return rowId or -1 if failed
	 */
	public long createNetioEntry(NetioDataItem item)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, item.title);
		initialValues.put(KEY_IP, item.host);
		initialValues.put(KEY_PORT, item.port);
		initialValues.put(KEY_USERNAME, item.username);
		initialValues.put(KEY_PASSWORD, item.password);
		// Stores the enum ordinal, so reordering or inserting enum constants changes the meaning
		// of every stored row.
		initialValues.put(KEY_NETIO_TYPE, item.netioType.ordinal());
		initialValues.put(KEY_USE_SSL, item.useSsl);
		initialValues.put(KEY_CERTIFICATE, MyCertificate.getEncoded(item.certificate));
		return mDb.insert(DATABASE_TABLE_NETIOS, null, initialValues);
	}

	/**
	 * Delete the NetIO entry with the given rowId
	 * 
	 * @param rowId id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNetioEntry(long rowId)
	{

		// rowId is a number, so concatenating it into the clause needs no quoting. Returns false
		// when no row matched.
		return mDb.delete(DATABASE_TABLE_NETIOS, KEY_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the ids and titles of all NetIO entries
	 * 
	 * @return Cursor over all NetIO entries
	 */
	public Cursor fetchAllNetioTitles()
	{

		// No orderBy, so rows come back in whatever order SQLite chooses.
		return mDb.query(DATABASE_TABLE_NETIOS, new String[] { KEY_ID, KEY_TITLE }, null,
				null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the NetIO entry that matches the given rowId
	 * 
	 * @param rowId id of entry to retrieve
	 * @return Cursor positioned to matching entry, if found
	 * @throws SQLException if the query fails
	 */
	public Cursor fetchNetioEntry(long rowId) throws SQLException
	{

		// Distinct query on the primary key yields at most one row. If none matches, the cursor is
		// empty and moveToFirst has no effect, so callers must check getCount.
		Cursor cursorNetioEntry =
				mDb.query(true, DATABASE_TABLE_NETIOS, new String[] { KEY_ID, KEY_TITLE,
						KEY_IP, KEY_PORT, KEY_USERNAME, KEY_PASSWORD, KEY_NETIO_TYPE, KEY_USE_SSL, KEY_CERTIFICATE }, KEY_ID
						+ "=" + rowId, null,
						null, null, null, null);
		if (cursorNetioEntry != null)
		{
			cursorNetioEntry.moveToFirst();
		}
		return cursorNetioEntry;
	}

	/**
	 * The cursor is already on the first row. A loop that calls moveToNext before reading would
	 * skip that row.
	 */
	public Cursor fetchAllNetioEntries() throws SQLException
	{
		Cursor cursorNetioEntry =
				mDb.query(true, DATABASE_TABLE_NETIOS, new String[] { KEY_ID, KEY_TITLE,
						KEY_IP, KEY_PORT, KEY_USERNAME, KEY_PASSWORD, KEY_NETIO_TYPE, KEY_USE_SSL, KEY_CERTIFICATE }, null, null, null,
						null, null, null);

		if (cursorNetioEntry != null)
		{
			cursorNetioEntry.moveToFirst();
		}
		return cursorNetioEntry;
	}

	/**
	 * Update the NetIO entry specified by rowId with the values of the given
	 * item
	 * 
	 * @param rowId id of entry to update
	 * @param item the new NetIO data
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateNetioEntry(long rowId, NetioDataItem item)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, item.title);
		args.put(KEY_IP, item.host);
		args.put(KEY_PORT, item.port);
		args.put(KEY_USERNAME, item.username);
		args.put(KEY_PASSWORD, item.password);
		args.put(KEY_NETIO_TYPE, item.netioType.ordinal());
		args.put(KEY_USE_SSL, item.useSsl);
		args.put(KEY_CERTIFICATE, MyCertificate.getEncoded(item.certificate));

		return mDb.update(DATABASE_TABLE_NETIOS, args, KEY_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Nothing here stops a second row with the same widgetId. fetchNetioWidgetEntry would then
	 * return several rows positioned on the first.
	 */
	public long createNetioWidgetEntry(int widgetId, NetioDataItem item)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGET_ID, widgetId);
		initialValues.put(KEY_TITLE, item.title);
		initialValues.put(KEY_IP, item.host);
		initialValues.put(KEY_PORT, item.port);
		initialValues.put(KEY_USERNAME, item.username);
		initialValues.put(KEY_PASSWORD, item.password);
		initialValues.put(KEY_NETIO_TYPE, item.netioType.ordinal());
		initialValues.put(KEY_USE_SSL, item.useSsl);
		initialValues.put(KEY_CERTIFICATE, MyCertificate.getEncoded(item.certificate));
		return mDb.insert(DATABASE_TABLE_WIDGET_NETIOS, null, initialValues);
	}

	public Cursor fetchNetioWidgetEntry(int widgetId) throws SQLException
	{
		// The projection leaves out _id and widget_id, so column indexes start at title. The
		// result cannot back a CursorAdapter that needs _id.
		Cursor cursorNetioWidgetEntry =
				mDb.query(true, DATABASE_TABLE_WIDGET_NETIOS, new String[] { KEY_TITLE, KEY_IP, KEY_PORT,
				KEY_USERNAME, KEY_PASSWORD, KEY_NETIO_TYPE, KEY_USE_SSL, KEY_CERTIFICATE }, KEY_WIDGET_ID
						+ "=" + widgetId, null,
						null, null, null, null);
		if (cursorNetioWidgetEntry != null)
		{
			cursorNetioWidgetEntry.moveToFirst();
		}
		return cursorNetioWidgetEntry;
	}

	public boolean deleteNetioWidgetEntry(long widgetId)
	{
		return mDb.delete(DATABASE_TABLE_WIDGET_NETIOS, KEY_WIDGET_ID + "=" + widgetId, null) > 0;
	}

	/**
	 * Method to store setting value in the database
	 * 
	 * @param key - the setting key (ID)
	 * @param value - string value of setting
	 * @return boolean True if creation succeeded, false otherwise
	 */
	public boolean createSetting(String key, String value)
	{
		ContentValues layoutValues = new ContentValues();
		layoutValues.put(KEY_KEY, key);
		layoutValues.put(KEY_VALUE, value);
		return mDb.insert(DATABASE_TABLE_SETTINGS, null, layoutValues) > 0;
	}

	/**
	 * Method to update setting value in the database
	 * 
	 * @param key - the setting key (ID) to update
	 * @param value - the new setting string value
	 * @return boolean True if update succeeded, false otherwise
	 */
	public boolean updateSetting(String key, String value)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_KEY, key);
		args.put(KEY_VALUE, value);
		// Changes every row with this key and never inserts. A missing key gives false, so
		// createSetting is needed first. String.valueOf turns a null key into the text "null".
		return mDb.update(DATABASE_TABLE_SETTINGS, args, KEY_KEY + "=?", new String[] { String.valueOf(key) }) > 0;
	}

	/**
	 * Method to get setting stored in database
	 * 
	 * @param key - the ID of the setting to retrieve
	 * @return Cursor with the value of the stored setting
	 * @throws SQLException
	 */
	public Cursor fetchSettingEntry(String key) throws SQLException
	{
		// Holds every row stored under key. It is empty, not null, when the key was never created.
		Cursor cursorSetting =
				mDb.query(DATABASE_TABLE_SETTINGS, new String[] { KEY_ID, KEY_KEY, KEY_VALUE }, KEY_KEY
						+ "=?", new String[] { String.valueOf(key) }, null, null, null);
		if (cursorSetting != null)
		{
			cursorSetting.moveToFirst();
		}
		return cursorSetting;
	}
	
	public boolean deleteSetting(String key) {
		return mDb.delete(DATABASE_TABLE_SETTINGS, KEY_KEY + "=?", new String[] { String.valueOf(key) }) > 0;
	}

	/**
	 * outlets must have at least four entries or this throws ArrayIndexOutOfBoundsException.
	 * States are stored as enum ordinals, so their enum order must stay fixed.
	 */
	public long createWidgetDataEntry(int widgetId, WidgetConfig config)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGET_ID, widgetId);
		initialValues.put(KEY_TITLE, config.title);
		initialValues.put(KEY_PORT1, config.outletsConfig.outlets[0].outletName);
		initialValues.put(KEY_PORT2, config.outletsConfig.outlets[1].outletName);
		initialValues.put(KEY_PORT3, config.outletsConfig.outlets[2].outletName);
		initialValues.put(KEY_PORT4, config.outletsConfig.outlets[3].outletName);
		initialValues.put(KEY_PORT_STATE1, config.outletsConfig.outlets[0].outletState.ordinal());
		initialValues.put(KEY_PORT_STATE2, config.outletsConfig.outlets[1].outletState.ordinal());
		initialValues.put(KEY_PORT_STATE3, config.outletsConfig.outlets[2].outletState.ordinal());
		initialValues.put(KEY_PORT_STATE4, config.outletsConfig.outlets[3].outletState.ordinal());
		return mDb.insert(DATABASE_TABLE_WIDGET_DATA, null, initialValues);
	}

	/**
	 * widget_id is left unchanged. Returns false when no row exists for widgetId, and then
	 * createWidgetDataEntry is needed instead.
	 */
	public boolean updateWidgetDataEntry(int widgetId, WidgetConfig config)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, config.title);
		args.put(KEY_PORT1, config.outletsConfig.outlets[0].outletName);
		args.put(KEY_PORT2, config.outletsConfig.outlets[1].outletName);
		args.put(KEY_PORT3, config.outletsConfig.outlets[2].outletName);
		args.put(KEY_PORT4, config.outletsConfig.outlets[3].outletName);
		args.put(KEY_PORT_STATE1, config.outletsConfig.outlets[0].outletState.ordinal());
		args.put(KEY_PORT_STATE2, config.outletsConfig.outlets[1].outletState.ordinal());
		args.put(KEY_PORT_STATE3, config.outletsConfig.outlets[2].outletState.ordinal());
		args.put(KEY_PORT_STATE4, config.outletsConfig.outlets[3].outletState.ordinal());

		return mDb.update(DATABASE_TABLE_WIDGET_DATA, args, KEY_WIDGET_ID + "=" + widgetId, null) > 0;
	}

	public boolean deleteWidgetDataEntry(int widgetId)
	{
		return mDb.delete(DATABASE_TABLE_WIDGET_DATA, KEY_WIDGET_ID + "=" + widgetId, null) > 0;
	}

	public Cursor fetchWidgetDataEntry(int widgetId) throws SQLException
	{
		// No _id in the projection. The cursor starts on the first row, or is empty if the widget
		// has no data.
		Cursor cursorWidgetEntry =
				mDb.query(true, DATABASE_TABLE_WIDGET_DATA, new String[] { KEY_TITLE, KEY_PORT1, KEY_PORT2,
						KEY_PORT3, KEY_PORT4, KEY_PORT_STATE1, KEY_PORT_STATE2, KEY_PORT_STATE3, KEY_PORT_STATE4 },
						KEY_WIDGET_ID + "=" + widgetId, null,
						null, null, null, null);
		if (cursorWidgetEntry != null)
		{
			cursorWidgetEntry.moveToFirst();
		}
		return cursorWidgetEntry;
	}

}
