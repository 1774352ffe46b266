/*
 * Stores a book entry (title, subtitle, image link, url, HTML and scroll position) as a row of the
 * TblBookCache SQLite table keyed by url, and converts it to and from JSON. save is the entry
 * point. It drops the existing row for the url, evicts rows past the point where the running size
 * total would exceed MAX_CACHE_SIZE, then inserts a fresh row stamped with the current time.
 * getBook rebuilds an instance from a stored row. updateScrolly and updateSavedOn change a single
 * column of an existing row in place.
 */
package net.welnebex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import database_helpers.DbBookCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

public class EpubBook implements JSONenabled, Serializable {
	
	private static final long serialVersionUID = -1231532366265143380L;
	private String title;
	private String subtitle;
	private String imageURL;
	private String url;
	private String html;
	/**
	 * Vertical scroll offset, stored in the scrolly column and written by toJSON.
	 */
	private int scrollY;
	/**
	 * Set to the current time by insert, update and updateSavedOn; it is not part of the JSON
	 * form.
	 */
	private Calendar savedOn;
	/**
	 * Compared against getSize values, which count characters of html rather than encoded bytes.
	 */
	private static long MAX_CACHE_SIZE = 1024* 1024 * 20; //20MB

	
	@Override
	public String toJSON() {

		JSONObject epubBook = new JSONObject();
		
		try {
			// put removes the key when the value is null, so null fields are left out of the
			// output.
			epubBook.put("title", title);	
			epubBook.put("subtitle", subtitle);
			epubBook.put("imageURL", imageURL);
			epubBook.put("url", url);
			epubBook.put("html", html);
			epubBook.put("scrollY", scrollY);
			
		} catch (JSONException e) {
			// A failed put still returns the fields that were added before it.
			e.printStackTrace();
		}
		
		return epubBook.toString();
	}

	/**
	 * The type argument is not used; malformed text is logged and leaves every field as it was.
	 */
	@Override
	public void fromJSON(String jsonString, String type) {
		
		JSONObject json;
		try {
			json = new JSONObject(jsonString);
			fromJSONObj(json,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void fromJSONObj(JSONObject epubBook,String type) {
		// Only these four fields are read, so html and scrollY keep their current values;
		// optString gives an empty string for a missing key.
		setSubtitle(epubBook.optString("subtitle"));
		setImageURL(epubBook.optString("imageURL"));
		setUrl(epubBook.optString("url"));
		setTitle(epubBook.optString("title"));
	}
	
	/**
	 * Replaces any row with this url by deleting it, freeing space for this book and inserting a
	 * fresh row, so savedOn moves to now. Returns whether the row was inserted.
	 */
	public boolean save(SQLiteDatabase db){
		// Deleting first keeps this url's old row out of the size total in freeSpaceForThis and
		// avoids a second row for the same url.
		delete(db);
		freeSpaceForThis(db);
		// insert returns -1 when SQLite rejects the row.
		return insert(db) != -1;
	}
	
	/**
	 * Rows are read in savedOn descending order (newest first) and their sizes summed together
	 * with this book's size.
	 */
	private synchronized void freeSpaceForThis(SQLiteDatabase db) {
		
		String[] columns = new String[2];
		columns[0] = "url";
		columns[1] = "size";
		
		Cursor cur = db.query("TblBookCache", // Table
				columns, //Columns required
				null, // WHERE (where cluase)
				null, // Where Args
				null, // Group By
				null, // Having
				"savedOn DESC");
		
		String strWhereClause = "";
		List<String> whereArgs = new ArrayList<String>();
		
		
		// Example with the 20MB limit: this book is 5MB, rows newest first are 10MB then 8MB then
		// 1MB. After the second row the total is 5 + 18 = 23MB, so the 8MB row and every older row
		// after it in this order are deleted.
		long totalCacheSize = 0;
		if (cur.moveToFirst()) {
			StringBuilder whereClause = new StringBuilder();
			int URL_INDX = cur.getColumnIndex("url");
			int SIZE_INDX = cur.getColumnIndex("size");
			boolean markForDelete = false;
			
			do {
				
				String key = cur.getString(URL_INDX);				
				long value = cur.getLong(SIZE_INDX);
				totalCacheSize += value;
				
				// once the cache would overflow, every older entry from here on is removed
				if (getSize() + totalCacheSize > MAX_CACHE_SIZE) {
					 markForDelete = true;
				}
				
				if (markForDelete) {				
					whereClause.append("url = ? OR ");
					whereArgs.add(String.valueOf(key));
				} 

			} while (cur.moveToNext());

			if (whereClause.length() > 0) {
				// Cuts the 4 characters of the trailing " OR " so the clause ends on the last
				// placeholder.
				strWhereClause = whereClause.substring(0,
						whereClause.length() - 4);
			}
		}
		
		cur.close();
		
		// When no row pushed the total over the limit, the clause stays empty and nothing is
		// deleted; one placeholder per marked url keeps the urls out of the SQL text.
		if (!"".equals(strWhereClause)) {
			db.delete("TblBookCache",strWhereClause, whereArgs.toArray(new String[whereArgs.size()]));
		}
	}

	/**
	 * Returns null when no row has this url; if several rows match, each one overwrites the
	 * fields, so the last row read wins. savedOn and size are not read back.
	 */
	public static EpubBook getBook(SQLiteDatabase db, String url){
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TblBookCache");		

		Cursor cur = query.query(db, 
				null,
				"url = ?",
				new String[] { String.valueOf(url) },
				null,
				null,
				null);

		EpubBook book = null;

		if (cur.moveToFirst()) {
			book = new EpubBook();
			do {				
				book.setTitle(cur.getString(cur
						.getColumnIndex("title")));				

				book.setSubtitle(cur.getString(cur
						.getColumnIndex("sub_title")));

				book.setImageURL(cur.getString(cur
						.getColumnIndex("image_url")));
				
				book.setUrl(cur.getString(cur.getColumnIndex("url")));
				
				book.setHtml(cur.getString(cur.getColumnIndex("html")));
				
				book.setTitle(cur.getString(cur
						.getColumnIndex("title")));
				
				book.setScrollY(cur.getInt(cur.getColumnIndex("scrolly")));
				
			} while (cur.moveToNext());
		}

		cur.close();
		return book;
	}

	
	/**
	 * Also stamps savedOn with the current time and stores getSize as it is at that moment;
	 * returns the new row id, or -1 on failure.
	 */
	private synchronized long insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("title", getTitle());
		values.put("sub_title", getSubtitle());
		values.put("url", getUrl());
		values.put("image_url", getImageURL());
		values.put("html", getHtml());
		values.put("scrolly", getScrollY());
		setSavedOn(Calendar.getInstance());
		values.put("savedOn", DbBookCache.getDateTime(getSavedOn()));
		values.put("size", getSize());
		
		return db.insert("TblBookCache", null, values);
	}

	/**
	 * Rewrites every stored column except size for rows with this url and restamps savedOn;
	 * returns the number of rows changed.
	 */
	private synchronized long update(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put("title", getTitle());
		values.put("sub_title", getSubtitle());
		values.put("url", getUrl());
		values.put("image_url", getImageURL());
		values.put("html", getHtml());
		values.put("scrolly", scrollY);
		setSavedOn(Calendar.getInstance());
		values.put("savedOn", DbBookCache.getDateTime(getSavedOn()));
		
		return db.update("TblBookCache", values, "url = ?", new String[] { String.valueOf(url) });
	}
	
	/**
	 * Writes only the scrolly column and returns 0 when no row has this url, since nothing is
	 * inserted.
	 */
	public synchronized long updateScrolly(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put("scrolly", getScrollY());
		return db.update("TblBookCache", values, "url = ?", new String[] { String.valueOf(url) });
	}
	
	/**
	 * Restamps savedOn with the current time; freeSpaceForThis orders rows by this column when it
	 * decides which ones to keep.
	 */
	public synchronized long updateSavedOn(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		
		setSavedOn(Calendar.getInstance());
		values.put("savedOn", DbBookCache.getDateTime(getSavedOn()));
		
		return db.update("TblBookCache", values, "url = ?", new String[] { String.valueOf(url) }); 
	}
	
	/**
	 * Removes all rows with this url and returns how many were removed; String.valueOf turns a
	 * null url into the text "null".
	 */
	private synchronized long delete(SQLiteDatabase db){	
	
		return db.delete("TblBookCache", "url = ?", new String[] { String.valueOf(url) });		
	}
	
	private synchronized boolean exists(SQLiteDatabase db) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TblBookCache");
		
		String[] countPart = { String.format("COUNT(%s)", "_ID") };
		
		Cursor cur = query.query(db, 
				countPart,
				"url = ?",
				new String[] { String.valueOf(url) },
				null,
				null,
				null);
		try
		{
			return cur.getCount() > 0;
		}
		finally
		{
			cur.close();
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getSubtitle() {
		return subtitle;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	public int getScrollY() {
		return scrollY;
	}
	
	/**
	 * Puts the url into the condition as a quoted SQL literal instead of a placeholder; for
	 * example a'b becomes url = 'a''b'.
	 */
	public String getWhereClause() {
		return String.format("%s = %s","url", DatabaseUtils.sqlEscapeString(String.valueOf(url)));
	}
	
	/**
	 * Cache size of this book in characters of html, or 0 when html is null.
	 */
	public long getSize(){
		return (html == null) ? 0 : html.length();
	}

	public void setSavedOn(Calendar savedOn) {
		this.savedOn = savedOn;
	}

	public Calendar getSavedOn() {
		return savedOn;
	}
}
