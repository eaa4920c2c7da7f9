/*
 * Stores vocabulary entries in the SQLite "words" table and reads them back, treating the string
 * wordId rather than the row _id as the key. open() must be called first, because every query and
 * write uses the database field it sets. createWords bulk-loads a list and replaces any row that
 * already has the same wordId. getAllWords fetches rows for a set of ids, and validateWordIds
 * reuses it to keep only the ids that are stored. The progress fields range, count and played are
 * updated per word or reset in batches, and every write runs inside its own transaction.
 */
package com.quanetia.chineselistener.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetia.chineselistener.classes.Word;

import java.util.ArrayList;
import java.util.List;

public class WordDataSource {
	// NOTE: MySQLiteHelper is managed as a singleton
	private static final String TAG = "WordDataSource";

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Order matters here because cursorToWord reads values by position: index 0 is _id and index
	 * 18 is missing, so reordering this array shifts every field of the built Word.
	 */
	private String[] allColumns = { "_id", "wordId", "simplifiedChinese",
			"traditionalChinese", "pinyin", "englishType", "english",
			"spanishType", "spanish", "russianType", "russian",
			"lengthChinese", "lengthEnglish", "offsetChineseEnc",
			"offsetEnglishEnc", "range", "count", "played", "missing" };

	public WordDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		// Sets the database handle that every other method uses; calling any of them before this
		// leaves that field null.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closes through the shared singleton helper, so it affects every other data source that
		// holds the same helper instance.
		dbHelper.close();
	}

	public void createWords(List<Word> words) {
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
				database, "words");
		// Column indexes are looked up once here and reused for each word in the loop below.
		final int wordIdColumn = ih.getColumnIndex("wordId");
		final int sChineseColumn = ih.getColumnIndex("simplifiedChinese");
		final int tChineseColumn = ih.getColumnIndex("traditionalChinese");
		final int pinyinColumn = ih.getColumnIndex("pinyin");

		final int bookEnTypeColumn = ih.getColumnIndex("englishType");
		final int bookEnMeaningColumn = ih.getColumnIndex("english");
		final int bookEsTypeColumn = ih.getColumnIndex("spanishType");
		final int bookEsMeaningColumn = ih.getColumnIndex("spanish");
		final int bookRuTypeColumn = ih.getColumnIndex("russianType");
		final int bookRuMeaningColumn = ih.getColumnIndex("russian");

		final int lengthChineseColumn = ih.getColumnIndex("lengthChinese");
		final int lengthEnglishColumn = ih.getColumnIndex("lengthEnglish");
		final int offSetChineseEncColumn = ih
				.getColumnIndex("offsetChineseEnc");
		final int offSetEnglishEncColumn = ih
				.getColumnIndex("offsetEnglishEnc");

		final int rangeColumn = ih.getColumnIndex("range");
		final int countColumn = ih.getColumnIndex("count");
		final int playedColumn = ih.getColumnIndex("played");
		final int missingColumn = ih.getColumnIndex("missing");
		try {
			// All deletes and inserts for the whole list share one transaction, so if any step
			// throws, none of the list is kept.
			database.beginTransaction();

			for (Word word : words) {
				// IMPORTANT: first delete by wordId if exists, and then insert
				String[] wordIdArr = { word.getWordId() };
				// Deleting first keeps wordId unique in practice: re-importing a word replaces its
				// row, progress columns included, with the values from the Word instead of adding
				// a duplicate.
				database.delete("words", "wordId=?", wordIdArr);
				ih.prepareForInsert();
				ih.bind(wordIdColumn, word.getWordId());

				ih.bind(sChineseColumn, word.getSimplifiedChinese());
				ih.bind(tChineseColumn, word.getTraditionalChinese());
				ih.bind(pinyinColumn, word.getPinyin());

				ih.bind(bookEnTypeColumn, word.getEnglishType());
				ih.bind(bookEnMeaningColumn, word.getEnglish());

				ih.bind(bookEsTypeColumn, word.getSpanishType());
				ih.bind(bookEsMeaningColumn, word.getSpanish());

				ih.bind(bookRuTypeColumn, word.getRussianType());
				ih.bind(bookRuMeaningColumn, word.getRussian());

				ih.bind(lengthChineseColumn, word.getLengthChinese());
				ih.bind(lengthEnglishColumn, word.getLengthEnglish());

				ih.bind(offSetChineseEncColumn, word.getOffsetChineseEnc());
				ih.bind(offSetEnglishEncColumn, word.getOffsetEnglishEnc());

				ih.bind(rangeColumn, word.getRange());
				ih.bind(countColumn, word.getCount());
				ih.bind(playedColumn, word.getPlayed());
				ih.bind(missingColumn, word.getMissing());

				ih.execute();
			}
			database.setTransactionSuccessful();
		} finally {
			// The insert helper is released even on failure; endTransaction then commits only if
			// setTransactionSuccessful was reached.
			ih.close();
			database.endTransaction();
		}
	}

	public void deleteAllWords() {
		database.beginTransaction();
		try {
			database.delete("words", null, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public List<String> getAllWordsIds() {
		List<String> wordsIds = new ArrayList<String>();

		Cursor cursor = database.query("words", new String[] { "wordId" },
				null, null, null, null, null);

		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			wordsIds.add(cursor.getString(cursor.getColumnIndex("wordId")));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return wordsIds;
	}

	// This method will return a List<Word> of all words with the given ids.
	public List<Word> getAllWords(List<String> wordIds) {
		List<Word> words = new ArrayList<Word>();
		Cursor cursor = null;
		String strWordIds = "";

		// We must first generate the string of ids that will be used in
		// database access
		if (wordIds != null && wordIds.size() > 0) {
			// Each id is escaped as a quoted literal, so ids a and b'c become 'a', 'b''c' and a
			// quote inside an id cannot end the literal early.
			strWordIds += quoteWordId(wordIds.get(0));
			for (int i = 1; i < wordIds.size(); i++) {
				strWordIds += ", " + quoteWordId(wordIds.get(i));
			}
		}

		try {

			// Rows come back in query order, not in the order of wordIds; ids with no stored row
			// are simply absent from the result.
			cursor = database.query("words", allColumns, "wordId IN ("
					+ strWordIds + ")", null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Word word = cursorToWord(cursor);
					words.add(word);
					cursor.moveToNext();
				}
			}

		} catch (SQLException e) {
			// A SQL error is logged and whatever rows were collected before it are returned, so
			// callers cannot tell a failure from a partial match.
			Log.e(TAG + "[getAllWords]", "SQL exception.");
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return words;
	}

	// Escapes an id as an SQL string literal; a null id stays SQL NULL.
	private static String quoteWordId(String wordId) {
		// A null id becomes NULL, and because an IN comparison with NULL is never true, it matches
		// no row.
		return wordId == null ? "NULL" : DatabaseUtils.sqlEscapeString(wordId);
	}

	/**
	 * Writes only played; range and count are left as stored. It returns true even when no row has
	 * this wordId, because update's row count is ignored.
	 */
	public boolean updateWordCounter(Word word) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("played", word.getPlayed());
			String[] wordIdArr = { word.getWordId() };
			database.update("words", values, "wordId=?", wordIdArr);
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return false;
	}

	/**
	 * Copies range, count and played from the Word onto its stored row in a single update.
	 */
	public boolean updateWordRange(Word word) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("range", word.getRange());
			values.put("count", word.getCount());
			values.put("played", word.getPlayed());
			String[] wordIdArr = { word.getWordId() };
			database.update("words", values, "wordId=?", wordIdArr);
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return false;
	}

	public boolean deleteWordsWithId(ArrayList<String> wordIds) {
		database.beginTransaction();
		// Any exception skips setTransactionSuccessful, so every delete made by this call is
		// rolled back and false is returned.
		try {
			for (String wordId : wordIds) {
				String[] wordIdArr = { wordId };
				database.delete("words", "wordId=?", wordIdArr);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public boolean resetWords(ArrayList<String> wordIds) {
		// Sets range to 10, count to 5 and played to 0 for each id; a failure on any id rolls back
		// the whole batch.
		database.beginTransaction();
		try {
			for (String wordId : wordIds) {
				String[] wordIdArr = { wordId };
				ContentValues values = new ContentValues();
				values.put("range", 10);
				values.put("count", 5);
				values.put("played", 0);
				database.update("words", values, "wordId=?", wordIdArr);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	// Returns those of the given ids that exist in the words table.
	public ArrayList<String> validateWordIds(ArrayList<String> candidateWordIds) {
		// Because the lookup is an IN query, a duplicated candidate comes back once per stored
		// row, and the result follows query order rather than the input order.
		ArrayList<String> ret = new ArrayList<String>();
		List<Word> words = getAllWords(candidateWordIds);
		if (words != null) {
			for (Word word : words) {
				ret.add(word.getWordId());
			}
		}

		return ret;
	}

	/**
	 * Reads by column position, so the cursor must have been built with allColumns in its declared
	 * order.
	 */
	private Word cursorToWord(Cursor cursor) {
		Word word = new Word();

		word.setId(cursor.getLong(0));
		word.setWordId(cursor.getString(1));
		word.setSimplifiedChinese(cursor.getString(2));
		word.setTraditionalChinese(cursor.getString(3));
		word.setPinyin(cursor.getString(4));
		word.setEnglishType(cursor.getString(5));
		word.setEnglish(cursor.getString(6));
		word.setSpanishType(cursor.getString(7));
		word.setSpanish(cursor.getString(8));
		word.setRussianType(cursor.getString(9));
		word.setRussian(cursor.getString(10));
		word.setLengthChinese(cursor.getInt(11));
		word.setLengthEnglish(cursor.getInt(12));
		word.setOffsetChineseEnc(cursor.getInt(13));
		word.setOffsetEnglishEnc(cursor.getInt(14));
		word.setRange(cursor.getInt(15));
		word.setCount(cursor.getInt(16));
		word.setPlayed(cursor.getInt(17));
		word.setMissing(cursor.getInt(18));

		return word;
	}
}
