package com.quanetia.chineselistener.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetia.chineselistener.classes.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDataSource {

	// NOTE: MySQLiteHelper is managed as a singleton

	private static final String TAG = "PlaylistDataSource";

	// The magic id used to denote shared words in trainchinese app
	public static final String WORDS_LIST_FROM_TC = "_|_|molatra#@#artalom|_|_";

	public static final String NAME_OF_WORDS_LIST_FROM_TC_EN = "Cards from trainchinese app";
	public static final String NAME_OF_WORDS_LIST_FROM_TC_ES = "De aplicación trainchinese";
	public static final String NAME_OF_WORDS_LIST_FROM_TC_RU = "Приложение trainchinese";

	/**
	 * This field is not final and starts as the English name, so callers may swap in one of the
	 * localized constants above.
	 */
	public static String NAME_OF_WORDS_LIST_FROM_TC = NAME_OF_WORDS_LIST_FROM_TC_EN;

	// Database things
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The column order here is the contract for cursorToPlaylist, which reads by position 0 to 3.
	 * Reordering this array scrambles every Playlist built from a query.
	 */
	private String[] allColumns = { "_id", "name", "missingWords", "size" };

	public PlaylistDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// This closes the helper obtained from getInstance, not just this object's reference.
		// Other data sources holding the same instance lose their open database too.
		dbHelper.close();
	}

	public void deleteAllEntries() {
		database.beginTransaction();
		try {
			database.delete("playlist", null, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deletePlaylist(long id) {
		database.beginTransaction();
		try {
			String[] whereArgs = { Long.toString(id) };
			database.delete("playlist", "_id=?", whereArgs);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Will persist a modified playlist name.
	 * 
	 * @param id
	 *            - The id of the playlist to modify.
	 * @param newName
	 *            - The new name to assign to the playlist.
	 * @returns id of inserted or updated playlist if successful. Returns -1 if
	 *          newName is null.
	 */
	public long overwritePlaylistName(long id, String newName) {
		if (newName == null)
			return -1;

		// First we check if the playlist already exist
		boolean playlistExist = false;
		database.beginTransaction();
		try {
			String[] whereArgs = { Long.toString(id) };
			Cursor cursor = database.query("playlist", allColumns, "_id=?",
					whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				playlistExist = true;
			}
			cursor.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// Proceed to do 'update or insert' new playlist name.
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			String[] whereArgs = { Long.toString(id) };
			values.put("name", newName);
			if (playlistExist) {
				database.update("playlist", values, "_id =?", whereArgs);
			} else {
				// Only a new playlist starts with its missing count and size at 0.
				values.put("missingWords", 0); // init missing at 0
				values.put("size", 0); // init size at 0
				// On insert, the caller's id is discarded and the generated row id is returned
				// instead. SQLite's insert yields -1 if the row could not be added.
				id = database.insert("playlist", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return id;
	}

	// Used to query the database checking if a playlist id has a real name
	// assigned
	// or not, if doesn't have returns null
	public String getPlaylistRealName(long id) {
		String playlistRealName = null;
		String[] whereArgs = { String.valueOf(id) };
		Cursor cursor = database.query("playlist", allColumns, "_id =?",
				whereArgs, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			// The loop keeps the value from the last matching row. If no row has this id, null is
			// returned.
			while (!cursor.isAfterLast()) {
				Playlist playlist = cursorToPlaylist(cursor);
				playlistRealName = playlist.getRealName();
				cursor.moveToNext();
			}

			cursor.close();
		}
		return playlistRealName;
	}

	// Used to query the database to obtain a playlist based on its ID.
	// Returns null if no playlist has that ID.
	public Playlist getPlaylist(long id) {
		Playlist playlist = null;

		String[] whereArgs = { Long.toString(id) };
		Cursor cursor = database.query("playlist", allColumns, "_id =?",
				whereArgs, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				playlist = cursorToPlaylist(cursor);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return playlist;
	}

	// Used to query the database to obtain the id of a given playlist based on
	// its name.
	// If the playlist has not been created in db, it returns -1.
	public long getPlaylistId(String name) {
		long id = -1;

		String[] whereArgs = { name };
		Cursor cursor = database.query("playlist", new String[] { "_id" },
				"name =?", whereArgs, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			// If several playlists share the same name, the id of the last row read wins.
			while (!cursor.isAfterLast()) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();

		return id;
	}

	// Used to retrieve all entries for playlists that are not HSK ones,
	// ordered by name.
	public List<Playlist> getAllCustomPlaylists() {
		List<Playlist> playlists = new ArrayList<Playlist>();

		// Only these six exact names are excluded. SQLite compares them case-sensitively by
		// default, so "hsk1" would still be listed.
		Cursor cursor = database.query("playlist", allColumns,
				"name NOT IN ('HSK1','HSK2','HSK3','HSK4','HSK5','HSK6')",
				null, null, null, "name ASC");

		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Playlist playlist = cursorToPlaylist(cursor);
				playlists.add(playlist);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return playlists;
	}

	public boolean setPlaylistMissing(long id, int missing) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("missingWords", missing);
			String[] whereArgs = { Long.toString(id) };
			database.update("playlist", values, "_id=?", whereArgs);
			database.setTransactionSuccessful();
			// This returns true whenever no exception is thrown, including when no row has this id
			// and nothing changed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return false;
	}

	public boolean setPlaylistSize(long id, int size) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("size", size);
			String[] whereArgs = { Long.toString(id) };
			database.update("playlist", values, "_id=?", whereArgs);
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to set playlist size.");
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return false;
	}

	public int getPlaylistSize(long id) {
		// An id with no matching row yields 0, the same as a playlist whose stored size is 0.
		int size = 0;
		database.beginTransaction();
		try {
			String[] whereArgs = { Long.toString(id) };
			Cursor cursor = database.query("playlist", allColumns, "_id=?",
					whereArgs, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Playlist playlist = cursorToPlaylist(cursor);
					size = playlist.getSize();
					cursor.moveToNext();
				}
			}
			cursor.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return size;
	}

	public List<Playlist> getAllPlaylists() {
		List<Playlist> playlists = new ArrayList<Playlist>();

		Cursor cursor = database.query("playlist", allColumns, null, null,
				null, null, "name");

		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Playlist playlist = cursorToPlaylist(cursor);
				playlists.add(playlist);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return playlists;
	}

	public long countPlaylists() {
		// HSK playlists are included in this count, unlike getAllCustomPlaylists.
		return DatabaseUtils.longForQuery(database,
				"SELECT COUNT(*) FROM playlist", null);
	}

	private Playlist cursorToPlaylist(Cursor cursor) {
		Playlist playlist = new Playlist();
		playlist.setId(cursor.getLong(0));
		playlist.setName(cursor.getString(1));
		playlist.setMissingWords(cursor.getInt(2));
		playlist.setSize(cursor.getInt(3));
		return playlist;
	}
}
