/*
 * Defines the SQLite schema shared by the data sources and hands out a single helper object
 * through getInstance. The helper holds the application context, so every caller of getInstance
 * opens the same database file. onCreate builds the words table, its wordId index, the playlist
 * table and the linking table, in that order. onUpgrade drops all three tables and rebuilds them,
 * so stored rows are lost. The column name constants are what the data sources use to build their
 * queries.
 */
package com.quanetia.chineselistener.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static MySQLiteHelper mInstance = null;
	  public static final String TABLE_WORDS = "words";
	  public static final String TABLE_PLAYLIST = "playlist";
	  public static final String TABLE_PLAYLIST_DATA = "playlistdata";
	  
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_PLAYLISTID = "playListId";
	  public static final String COLUMN_WORDID = "wordId";
	  public static final String COLUMN_SIMPLIFIED_CHINESE = "simplifiedChinese";
	  public static final String COLUMN_TRADITIONAL_CHINESE = "traditionalChinese";
	  public static final String COLUMN_PINYIN = "pinyin";
	  public static final String COLUMN_ENGLISH_TYPE = "englishType";
	  public static final String COLUMN_ENGLISH = "english";
	  public static final String COLUMN_SPANISH_TYPE = "spanishType";
	  public static final String COLUMN_SPANISH = "spanish";
	  public static final String COLUMN_RUSSIAN_TYPE = "russianType";
	  public static final String COLUMN_RUSSIAN = "russian";
	  public static final String COLUMN_LENGTH_CHINESE = "lengthChinese";
	  public static final String COLUMN_LENGTH_ENGLISH = "lengthEnglish";
	  public static final String COLUMN_OFFSET_CHINESE = "offsetChineseEnc";
	  public static final String COLUMN_OFFSET_ENGLISH = "offsetEnglishEnc";
	  public static final String COLUMN_RANGE = "range";
	  public static final String COLUMN_COUNT = "count";
	  public static final String COLUMN_PLAYED = "played";
	  public static final String COLUMN_MISSING = "missing";

	  public static final String COLUMN_PLAYLIST_NAME = "name";
	  public static final String COLUMN_MISSING_WORDS = "missingWords";
	  public static final String COLUMN_SIZE = "size";

	  

	  public static final String DATABASE_NAME = "chineselistener.db";
	  
	  /**
	   * When this number exceeds the version stored in the file, SQLiteOpenHelper calls onUpgrade,
	   * which here throws away every table and its rows.
	   */
	  private static final int DATABASE_VERSION = 1;
	//NOTE: INDEX MUST BE CREATED AFTER the table is created
		private static final String DATABASE_CREATE_INDEX = "create index " +"wordidx" +
				" on " + TABLE_WORDS + "(" +
				  COLUMN_WORDID +
				  ");";
		
		/**
		 * _id is only the row key; other tables link to words through the text wordId. wordId is
		 * not declared unique, so several rows may carry the same wordId.
		 */
		private static final String DATABASE_CREATE_WORDS = "create table "
			      + TABLE_WORDS + "( " 
			      + COLUMN_ID + " integer primary key autoincrement, " 
			      + COLUMN_WORDID + " text not null, "
			      + COLUMN_SIMPLIFIED_CHINESE + " text, "
			      + COLUMN_TRADITIONAL_CHINESE + " text, "
			      + COLUMN_PINYIN + " text, " 
			      + COLUMN_ENGLISH_TYPE + " text, " 
			      + COLUMN_ENGLISH + " text, " 
			      + COLUMN_SPANISH_TYPE + " text, " 
			      + COLUMN_SPANISH + " text, " 
			      + COLUMN_RUSSIAN_TYPE + " text, " 
			      + COLUMN_RUSSIAN + " text, " 
			      + COLUMN_LENGTH_CHINESE + " integer, " 
			      + COLUMN_LENGTH_ENGLISH + " integer, " 
			      + COLUMN_OFFSET_CHINESE + " integer, " 
			      + COLUMN_OFFSET_ENGLISH + " integer, " 
			      + COLUMN_RANGE + " integer, "
			      + COLUMN_COUNT + " integer , "
			      + COLUMN_PLAYED + " integer , "
			      + COLUMN_MISSING + " integer " + ");";
		
	  /**
	   * The autoincrement _id of this table is the playlist id that the linking table stores in
	   * playListId.
	   */
	  private static final String DATABASE_CREATE_PLAYLIST = "create table "
	      + TABLE_PLAYLIST + "( " 
	      + COLUMN_ID + " integer primary key autoincrement, " 
	      + COLUMN_PLAYLIST_NAME + " text not null , "
	      + COLUMN_MISSING_WORDS + " integer , "
	      + COLUMN_SIZE + " integer " +
	      ");";
	  
	  /**
	   * UNIQUE with ON CONFLICT REPLACE means inserting a (playListId, wordId) pair that already
	   * exists replaces the old row instead of failing, so a word is linked to a playlist at most
	   * once. SQLite enforces the two foreign keys only when foreign key support is switched on
	   * for the connection.
	   */
	  private static final String DATABASE_CREATE_PLAYLISTDATA = "create table "
		      + TABLE_PLAYLIST_DATA + "( " 
		      + COLUMN_ID + " integer primary key autoincrement, " 
		      + COLUMN_PLAYLISTID + " integer not null, "
		      + COLUMN_WORDID + " text not null,  " 
		      + "UNIQUE (" + COLUMN_PLAYLISTID + ", " + COLUMN_WORDID + ") ON CONFLICT REPLACE, "
		      + "FOREIGN KEY (" + COLUMN_PLAYLISTID + ") REFERENCES " + TABLE_PLAYLIST + " (" + COLUMN_ID +"), "
		      + "FOREIGN KEY(" +COLUMN_WORDID+") REFERENCES "+TABLE_WORDS+" ("+ COLUMN_WORDID +")"
		      + ");";
	  
	  public static MySQLiteHelper getInstance(Context ctx) {
	    
	    // Use the application context, which will ensure that you 
	    // don't accidentally leak an Activity's context.
	    if (mInstance == null) {
	      // The application context lives as long as the process, so keeping it in a static field
	      // does not hold on to an Activity.
	      mInstance = new MySQLiteHelper(ctx.getApplicationContext());
	    }
	    return mInstance;
	  }
	         
	 private MySQLiteHelper(Context context) {
	    // The null cursor factory gives default cursors; the version passed here decides whether
	    // onCreate or onUpgrade runs when the database is first opened.
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    // Runs only when the database file does not exist yet. The index needs the words table to
	    // exist, and the linking table refers to both other tables, so this order has to be kept.
	    database.execSQL(DATABASE_CREATE_WORDS);
	    database.execSQL(DATABASE_CREATE_INDEX);
	    database.execSQL(DATABASE_CREATE_PLAYLIST);
	    database.execSQL(DATABASE_CREATE_PLAYLISTDATA); //NOTE: IMPORTANT TO CREATE TABLES IN THIS ORDER
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w("MySQLiteHelper",
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // All three tables are dropped before onCreate recreates them empty.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_DATA);
	    onCreate(db);
	  }

	}
