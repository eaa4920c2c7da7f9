/*
 * Reads and writes the linking table that maps playlist ids to word id strings. open must be
 * called before any query; it stores the helper's writable database in a field that every method
 * uses. close closes the helper shared through MySQLiteHelper.getInstance, so anything else
 * holding a database from that helper loses its connection too. Write methods wrap their
 * statements in a transaction, so multi-row inserts and deletes commit or roll back together. Most
 * read methods catch SQL errors and return whatever they have collected, possibly an empty list.
 */
package com.quanetia.chineselistener.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.PlaylistData;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDataDataSource {
 
	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * cursorToPlaylistData reads by position, so this order (_id, playListId, wordId) must match
	   * it.
	   */
	  private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_PLAYLISTID,
			  MySQLiteHelper.COLUMN_WORDID };
	  private static final String TAG = "PlaylistDataDataSource";
	  
	  public PlaylistDataDataSource(Context context) {
	    dbHelper = MySQLiteHelper.getInstance(context);
	  }

	  public void open() throws SQLException {
	    // getWritableDatabase reuses the open database if there is one, and creates or upgrades
	    // the file on first use.
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  /**
	   * Deletes all entries in table
	   */
	  public void deleteAllEntries() {
	      database.beginTransaction(); // BEGIN open transaction
	      try {
	    	  database.delete(MySQLiteHelper.TABLE_PLAYLIST_DATA, null, null);
	    	  database.setTransactionSuccessful();
	      } finally {
	          database.endTransaction(); // END close transaction
	      }
	  }

	  /**
	   * Gets allWordIds of a Playlist
	   * @param playlist
	   * @return list of wordIds of the playlist
	   */
	  public List<String> getAllData(Playlist playlist) {
		  // Throws NullPointerException when playlist is null.
		  return getAllData(playlist.getId());
	  }
	  
	  public List<String> getAllData(long playListId) {
		    List<String> allWordIds = new ArrayList<String>();
		    Cursor cursor = null; // The result from the query
		    
		    String selection = MySQLiteHelper.COLUMN_PLAYLISTID + " =?";
		    String[] selectionArgs = new String[] { Long.toString(playListId) };
		    String tableName = MySQLiteHelper.TABLE_PLAYLIST_DATA;
		    try {
			    // The playlist id is bound as a parameter. No ORDER BY is given, so ids come back
			    // in whatever order SQLite returns them.
			    cursor = database.query(tableName, new String[] { MySQLiteHelper.COLUMN_WORDID }, selection, selectionArgs, null, null, null);
			    // moveToFirst returns false on an empty result, so the list stays empty for a
			    // playlist with no links.
			    if (cursor != null && cursor.moveToFirst()) {
			      while (!cursor.isAfterLast()) {
			    	  String currentId = cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_WORDID));
				    	allWordIds.add(currentId);
				    	cursor.moveToNext();
			      }
			    }		    
			} 
			catch (SQLException e) {
			} catch (IllegalStateException e) {
			}finally{
			    if (cursor != null) {
			        cursor.close();
			    }
			}
		    
		    return allWordIds;
		  }	  

	  public List<PlaylistData> getAllPlaylistData(long playListId) {
		    List<PlaylistData> allPlaylistData = new ArrayList<PlaylistData>();
		    Cursor cursor = null; // The result from the query
		    
		    String selection = MySQLiteHelper.COLUMN_PLAYLISTID + " =?";
		    String[] selectionArgs = new String[] { Long.toString(playListId) };
		    String tableName = MySQLiteHelper.TABLE_PLAYLIST_DATA;
		    try {
			    cursor = database.query(tableName, allColumns, selection, selectionArgs, null, null, null);
			    if (cursor != null && cursor.moveToFirst()) {
			      while (!cursor.isAfterLast()) {
			        PlaylistData playlistData = cursorToPlaylistData(cursor);
			    	allPlaylistData.add(playlistData);
			    	cursor.moveToNext();
			      }
			    }		    
			} 
			catch (SQLException e) {
			} catch (IllegalStateException e) {
			}finally{
			    if (cursor != null) {
			        cursor.close();
			    }
			}
		    
		    return allPlaylistData;
		  }
	  
	  /**
	   * Get list of specific wordId strings
	   * @param allWordIds
	   * @return list of all ids from @param allWordIds that exist in the database
	   */
	  public List<String> getAllData(List<String> allWordIds) {
		    List<String> allExistingIds = new ArrayList<String>();
		    Cursor cursor = null; // The result from the query
		    // Builds the IN list from escaped literals. For example, ["a", "b'c"] becomes 'a',
		    // 'b''c'. For null or empty input the list stays empty, and SQLite treats "IN ()" as
		    // matching nothing, so the method returns an empty list.
		    String wordIdSequence = "";
		    if(allWordIds != null &&allWordIds.size()>0){
			    wordIdSequence =  quoteWordId(allWordIds.get(0)); //first element no need to put coma
			    for (int i = 1; i < allWordIds.size(); i++) {
			    	wordIdSequence += ", "+quoteWordId(allWordIds.get(i));
				}
		    }

		    try {
		    	// Every matching link row is returned, so a wordId linked to two playlists appears
		    	// twice in the result.
		    	cursor = database.query(MySQLiteHelper.TABLE_PLAYLIST_DATA, new String[] { MySQLiteHelper.COLUMN_WORDID }, MySQLiteHelper.COLUMN_WORDID +" IN ("+wordIdSequence+")", null, null, null, null);
			    if (cursor != null && cursor.moveToFirst()) {
			      while (!cursor.isAfterLast()) {
			    	String currentId = cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_WORDID));	  	    	
			    	allExistingIds.add(currentId);
			        cursor.moveToNext();
			      }
			    }
		    }catch (SQLException e) {
		    	e.printStackTrace();
		    	Log.e(TAG+"[getAllData]","SQL exception.");
		    }finally{
			    if (cursor != null) {
			        cursor.close();
			    }
			}
		    return allExistingIds;
		  }

	  /**
	   * Quotes a wordId as an SQL string literal
	   */
	  private static String quoteWordId(String wordId) {
		  // sqlEscapeString wraps the value in single quotes and doubles any embedded quotes. A
		  // null id becomes SQL NULL, which never matches in an IN test.
		  return wordId == null ? "NULL" : DatabaseUtils.sqlEscapeString(wordId);
	  }

	  public List<String> getUniqueWordIds(long playListJustToDeleteId) {
		  List<String> uniqueWordIds = new ArrayList<String>();

		  // Because of the COUNT column the query is grouped. playListId is read from the group's
		  // row, and when the count is 1 the group has exactly one row.
		  String[] columns = new String[] { MySQLiteHelper.COLUMN_WORDID, MySQLiteHelper.COLUMN_PLAYLISTID, "COUNT("+MySQLiteHelper.COLUMN_WORDID + ") AS count" }; 
		  String selection;
		  selection = "count = 1 AND " + MySQLiteHelper.COLUMN_PLAYLISTID + " = " + playListJustToDeleteId;// used as HAVING clause of the query grouped by wordId
		  Cursor c = null;
		  
		  database.beginTransaction();
		  try {
			  // Grouping by wordId with HAVING count = 1 keeps words linked to exactly one
			  // playlist, and only when that playlist is the given one. For example, word X linked
			  // to playlists 3 and 5 has count 2 and is left out, while word Y linked only to 3 is
			  // kept for id 3.
			  c = database.query(MySQLiteHelper.TABLE_PLAYLIST_DATA,
					  columns, null, null, MySQLiteHelper.COLUMN_WORDID, selection, null);
			  if(c!=null){
				    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
				    // never runs.
				    c.moveToFirst();
				    while(!c.isAfterLast()){
				      uniqueWordIds.add(c.getString(0));
				      c.moveToNext();
				    }
			  }				  
			  c.close();
			  database.setTransactionSuccessful();
		  } catch (SQLException e) {
		
		  }finally {
		      database.endTransaction();
		  }
		  
		  return uniqueWordIds;
	  }
	  
	  
	  public void writePlaylistDataId(List<String> allWordIds, long playListId) {
		  
		  // Compiles one insert statement and reuses it for every row. Each insert goes through
		  // the table's ON CONFLICT REPLACE rule.
		  DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, MySQLiteHelper.TABLE_PLAYLIST_DATA);
		  
		  final int playListId_columnIndex = ih.getColumnIndex(MySQLiteHelper.COLUMN_PLAYLISTID);
		  final int wordId_columnIndex = ih.getColumnIndex(MySQLiteHelper.COLUMN_WORDID);
		  
		  try {
			  // turn on transaction handling
			  database.beginTransaction();
			 
			    for (String wordId : allWordIds) {
			    	  ih.prepareForInsert();
			    	  ih.bind(playListId_columnIndex, playListId);
			    	  ih.bind(wordId_columnIndex, wordId);
			    	  ih.execute();			    	
			    }
			  // flag the transaction as successful
			  database.setTransactionSuccessful();
		  } finally {
			  // Releases the compiled statement even when an insert has thrown.
			  ih.close();
			  database.endTransaction(); // END close transaction
		  }
	  }

	  public void deleteWordsFromPlaylistId(long playlistToDeleteId) {
		  // begin open transaction
		  database.beginTransaction();
		  try {
			  String selection = MySQLiteHelper.COLUMN_PLAYLISTID+ "=?";
			  String[] selectionArgs = new String[] { Long.toString(playlistToDeleteId) };
			  // Removes every link of the playlist; the playlist row itself is left in place.
			  database.delete(MySQLiteHelper.TABLE_PLAYLIST_DATA, selection, selectionArgs);
			  database.setTransactionSuccessful();
		  } finally {
			  // end close transaction
			  database.endTransaction();
		  }	  
	  }

	  public int getSizeOfPlaylist(long playlistId) {
		  // Returns 0 when the playlist has no links. The id is a long, so concatenating it into
		  // the SQL only adds digits.
		  return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM "+MySQLiteHelper.TABLE_PLAYLIST_DATA+" WHERE "+MySQLiteHelper.COLUMN_PLAYLISTID+" = "+playlistId, null);

	  }

	public void deleteData(long playListId, ArrayList<String> wordsToDelete) {

			database.beginTransaction();
			  try {
				// Runs one delete per word inside the same transaction. An id that is not linked
				// to the playlist deletes nothing.
				for (String wordId : wordsToDelete) {
					String selection = MySQLiteHelper.COLUMN_PLAYLISTID+ " = ? AND " +MySQLiteHelper.COLUMN_WORDID+"= ?";
					String[] selectionArgs = new String[] { Long.toString(playListId), wordId };
					database.delete(MySQLiteHelper.TABLE_PLAYLIST_DATA, selection, selectionArgs);
				}			  
				database.setTransactionSuccessful();
			  } finally {
				  // end close transaction
				  database.endTransaction();
			  }
	 }

	  private PlaylistData cursorToPlaylistData(Cursor cursor) {
		  PlaylistData playlistData = new PlaylistData();
		  playlistData.setId(cursor.getLong(0));
		  playlistData.setPlayListId(cursor.getLong(1));
		  playlistData.setWordId(cursor.getString(2));

		  return playlistData;
	  }
	}
