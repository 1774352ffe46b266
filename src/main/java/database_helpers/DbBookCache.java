package database_helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The database of cached book pages: table TblBookCache, one row per url.
 */
public class DbBookCache extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bookcache.db";
	private static final int DATABASE_VERSION = 1;

	public DbBookCache(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TblBookCache (_ID INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
				+ "sub_title TEXT, url TEXT UNIQUE, image_url TEXT, html TEXT, scrolly INTEGER, "
				+ "savedOn TEXT, size INTEGER)");
	}

	/**
	 * The rows are only a cache, so an upgrade starts an empty table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS TblBookCache");
		onCreate(db);
	}

	/**
	 * The time (UTC) as text that sorts in time order, for the savedOn column.
	 */
	public static String getDateTime(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(calendar.getTime());
	}
}
