package com.quanetia.chineselistener.database;

import android.content.Context;
import android.database.sqlite.SQLiteMisuseException;
import android.util.Log;

import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.classes.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared entry point over the word, playlist and playlistdata data sources. Every public
 * method opens the sources it needs, does its work, closes them and retries the whole pass up to
 * 10 times when one of the caught exceptions is thrown. When the attempts run out, the method
 * returns its default value instead of throwing.
 */
public class DAO {
	
	private static DAO mInstance;
 
	private WordDataSource wordDatasource;
	private PlaylistDataSource playlistDatasource;
	private PlaylistDataDataSource playlistDataDatasource;
	private static final String TAG = "DAO";
	
	/**
	 * Created lazily and given only the application context, so no Activity is held by the
	 * singleton.
	 */
	public static DAO getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DAO(context.getApplicationContext());
		}
		return mInstance;
	}
	
	private DAO(Context context){
		wordDatasource = new WordDataSource(context);
		playlistDatasource = new PlaylistDataSource(context);
		playlistDataDatasource = new PlaylistDataDataSource(context);
	}
	
	/**
	 * Deletes all data from the database
	 * @return true if successful
	 */
	public boolean deleteAllData() {
		
		boolean successful = false;
		int attempts = 0;
		
		// Each failed pass opens all three sources again from the start. After 10 failed passes
		// this returns false.
		while(!successful && attempts<10){
			try {
				//TODO: create transaction that involves all 3 modules
				playlistDataDatasource.open();
				playlistDatasource.open();
				wordDatasource.open();
				// Rows that point at words and playlists are removed first, so at no step does a
				// playlistdata row refer to an already deleted word or playlist.
				playlistDataDatasource.deleteAllEntries();
				wordDatasource.deleteAllWords();
				playlistDatasource.deleteAllEntries();
				wordDatasource.close();
				playlistDatasource.close();
				playlistDataDatasource.close();
				successful = true;
			} catch (IllegalStateException e) {
				Log.e("DAO[DAO1]","java.lang.IllegalStateException");
				attempts ++;
			}
		}
		
		return successful;
	}
	
	/**
	 * Removes the words of a playlist that are not in keepWordIds, deletes the playlist entry if it becomes empty,
	 * and deletes the removed words that are no longer used by any playlist
	 * @param playListId 
	 * @param keepWordIds - WordIds that shall not be removed from the playlist
	 * @return ArrayList<>() - WordIds that were deleted from the words table
	 */
	public ArrayList<String> deletePlayListData(long playListId, ArrayList<String> keepWordIds) {
		
		ArrayList<String> wordsMarkedForDeletion = new ArrayList<String>();
		
		boolean deletionSuccessful = false;
		int attempts = 0;
		
		// With playListId <= 0 the loop never runs and an empty list is returned.
		while(deletionSuccessful == false && attempts < 10 && playListId > 0){
			try {
				playlistDataDatasource.open();
				playlistDatasource.open();
				wordDatasource.open();
				
				//Generates list of words to delete
				wordsMarkedForDeletion = (ArrayList<String>) playlistDataDatasource.getAllData(playListId);
				
				//Remove words that must not be deleted
				if(keepWordIds!=null) wordsMarkedForDeletion.removeAll(keepWordIds);
				
				//Delete words from playlist
				playlistDataDatasource.deleteData(playListId,wordsMarkedForDeletion);
				// Counted after the removal, so kept words keep the playlist row alive.
				int sizeOfPlaylist = playlistDataDatasource.getSizeOfPlaylist(playListId);
				
				//if no words are left in the playlist, the playlist entry is deleted too
				if(sizeOfPlaylist <= 0){
					playlistDatasource.deletePlaylist(playListId);
				}
				
				//Eliminate all entries that are still in playlistData db
				ArrayList<String> allTheLeftWords = (ArrayList<String>) playlistDataDatasource.getAllData(wordsMarkedForDeletion);
				wordsMarkedForDeletion.removeAll(allTheLeftWords);
				
				//Delete all matching entries in DB
				wordDatasource.deleteWordsWithId(wordsMarkedForDeletion);
				
				wordDatasource.close();
				playlistDatasource.close();
				playlistDataDatasource.close();
				
				deletionSuccessful = true;
			}
			catch (IllegalStateException e) {
				attempts ++;
			}
			catch (NullPointerException e) {
				attempts ++;
			}
		}
		
		// When every attempt failed, nothing is reported as deleted.
		return deletionSuccessful ? wordsMarkedForDeletion : new ArrayList<String>();
	}

	/**
	 * Resets the words of a playlist
	 * @param playListId
	 * @return true if successful
	 */
	public boolean resetPlaylistWordFrequencies(long playListId){
		boolean frequenciesReset = false;
		int attempts = 0;
		
		while(frequenciesReset == false && attempts < 10 && playListId > 0){
			try {
				playlistDataDatasource.open();
				ArrayList<String> wordIds = (ArrayList<String>) playlistDataDatasource.getAllData(playListId);
				playlistDataDatasource.close();
				
				wordDatasource.open();
				//NOTE: words can be shared between playlists
				wordDatasource.resetWords(wordIds);
				wordDatasource.close();
				
				frequenciesReset = true;
			} catch (IllegalStateException e) {
				attempts ++;
			} catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
				
		}
		
		return frequenciesReset;
	}
	
	/**
	 * Returns -1 when name is null or every attempt failed.
	 */
	public long getPlaylistId(String name) {
		
		long playListId = -1;
		boolean playListIdRetrieved = false;
		int attempts = 0;
		while(playListIdRetrieved == false && name != null && attempts < 10){
			
			try{
				playlistDatasource.open();
				playListId = playlistDatasource.getPlaylistId(name);
				playlistDatasource.close();
				
				playListIdRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}
		
		return playListId;
	}

	/**
	 * Returns an empty list when every attempt failed.
	 */
	public List<Playlist> getAllPlaylists() {
				
		List<Playlist> allPlaylists = new ArrayList<Playlist>();
		boolean playListObjectRetrieved = false;
		int attempts = 0;
		while(playListObjectRetrieved == false && attempts < 10){
			try{
				playlistDatasource.open();
				allPlaylists = playlistDatasource.getAllPlaylists();
				playlistDatasource.close();
				
				playListObjectRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}
		
		return allPlaylists;
	}
	
	
	/**
	 * Returns 0 when every attempt failed, the same as for an empty playlist.
	 */
	public int getSizeOfPlaylist(long playListId) {
		
		boolean playlistSizeRetrieved = false;
		int playListSize = 0;
		int attempts = 0;
		while(playlistSizeRetrieved == false && attempts < 10){
			
			try{
				playlistDataDatasource.open();
				
				playListSize = playlistDataDatasource.getSizeOfPlaylist(playListId);
                
				playlistDataDatasource.close();
				
				playlistSizeRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}
		
		return playListSize;
	}
	
	/**
	 * Sums getSize() over all playlists. Example: sizes 1200 and 800 give 2000. Gives 0 with no
	 * playlists or after 10 failed attempts. SQLiteMisuseException is not caught here and reaches
	 * the caller.
	 */
	public long getTotalFilesSize() {
		
		boolean storedPlaylistRetrieved = false;
		int attempts = 0;
		List<Playlist> allStoredPlaylists = new ArrayList<Playlist>();
		while(storedPlaylistRetrieved == false && attempts < 10){
			
			try{
				playlistDatasource.open();
				
				allStoredPlaylists = playlistDatasource.getAllPlaylists();
				
				playlistDatasource.close();
				
				storedPlaylistRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
		}
		
		long totalFileSize = 0;
		
		for (Playlist storedPlaylist : allStoredPlaylists) {
			totalFileSize += storedPlaylist.getSize();
		}
		
		return totalFileSize;
	}

	/** 
	 * Gets the ids of every word in a playlist
	 * @param playlist = What playlist to read
	 * @return A list of wordIds, or null if playlist is null
	 */
	public ArrayList<String> getPlayListWordIds(Playlist playlist) {
		
        // Null only for a null playlist. After 10 failed attempts the result is an empty list
        // instead.
        if(playlist==null) return null;
        
		boolean allWordIdsRetrieved = false;
		ArrayList<String> allWordIds = new ArrayList<String>();
		int attempts = 0;
		//NOTE: retried because opening the shared database can throw IllegalStateException
		while(allWordIdsRetrieved == false && attempts < 10){
			
			try{
				playlistDataDatasource.open();
				allWordIds = (ArrayList<String>) playlistDataDatasource.getAllData(playlist.getId());
				playlistDataDatasource.close();
				
				allWordIdsRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}
		}
		
		return allWordIds;
		
	}
	
	/** 
	 * Gets a list of every wordId and returns a list with every word
	 * @param playlist = What playlist to read
	 * @return A list of words (with all fields read from db)
	 */
	public ArrayList<Word> getPlayListWords(Playlist playlist) {
		
		// Returns null for a null playlist and also when all 10 word reads failed.
		if(playlist==null) return null;

		final int MAX_ATTEMPTS = 10;
		ArrayList<Word> wordList = null;
		
		ArrayList<String> allWordIds = getPlayListWordIds(playlist);
		
		boolean allWordsRetrieved = false;
		int attempts = 0;
		
		//skipped when no word ids could be read
		while(allWordsRetrieved == false && attempts < MAX_ATTEMPTS && allWordIds!=null){
			
			try{
				wordDatasource.open();
				wordList = (ArrayList<Word>) wordDatasource.getAllWords(allWordIds);
				wordDatasource.close();
				
				allWordsRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}
		}
		
		
		return wordList;
		
	}
	/**
	 * Updates range of the wordEntry
	 */
	public void updateWordRange(Word word) {
		
		boolean rangeUpdated = false;
		int attempts = 0;
		
		// A null word is ignored. After 10 failures the update is dropped without notice.
		while(!rangeUpdated && attempts < 10 && word!=null){
			
			try{
				wordDatasource.open();
				wordDatasource.updateWordRange(word);
				wordDatasource.close();
				
				rangeUpdated = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}
		}
	}


	/**
	 * Increments the played counter by 1
	 */
	public void updateWordCounter(Word word) {
		
		boolean wordCounterSuccesfullyUpdated = false;
		int attempts = 0;
		// A retry stores the same count again, so one play counts once.
		int played = (word != null) ? word.getPlayed() : 0;
		
		while(wordCounterSuccesfullyUpdated == false && attempts < 10 && word!=null){
			
			try{
				word.setPlayed(played+1); //increment counter by 1
				wordDatasource.open();
				wordDatasource.updateWordCounter(word);
				wordDatasource.close();
				
				wordCounterSuccesfullyUpdated = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}
		}
		
		
	}
	
	/**
	 * Stores the number of missing words of a playlist
	 * @param playlist
	 */
	public void setMissingWords(Playlist playlist) {
		
		boolean missingWordsStored = false;
		int attempts = 0;

		// A null playlist is ignored.
		while(missingWordsStored == false && attempts < 10 && playlist!=null){
			
			try{
				playlistDatasource.open();
				playlistDatasource.setPlaylistMissing(playlist.getId(),playlist.getMissingWords());
				playlistDatasource.close();
				
				missingWordsStored = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}
		}
	}
	
	/**
	 * 
	 * @return lits of all custom playlists. If none, returns empty list.
	 */
	public List<Playlist> getAllCustomPlaylists() {
		
		List<Playlist> customPlaylists = null;
		
		boolean listRetrieved = false;
		int attempts = 0;
		
		while(listRetrieved == false && attempts < 10 ){
			
			try{
				playlistDatasource.open();
				customPlaylists = playlistDatasource.getAllCustomPlaylists();
				playlistDatasource.close();
				
				listRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
		}
		
		// Callers never get null here, even when every attempt failed.
		if(customPlaylists==null){
			return new ArrayList<Playlist>();
		}else{
			return customPlaylists;
		}
	}
	
	/**
	 * Checks if how many of the given words exist in the database already
	 * @param ids - list of id strings to check for existence of
	 * @return list of all words that already exist in the database
	 */
	public ArrayList<Word> getExistingWords(ArrayList<String> ids) {
		boolean wordsRetrieved = false;
		int attempts = 0;
		ArrayList<Word> existingWords = new ArrayList<Word>();
		// Null ids skip the lookup and give an empty list.
		while(wordsRetrieved == false && ids != null && attempts < 10){
			
			try{
				wordDatasource.open();					
				existingWords = (ArrayList<Word>) wordDatasource.getAllWords(ids);
				wordDatasource.close();
				
				wordsRetrieved = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}

		return existingWords;
	}
	
	
	
	/**
	 * Writes playList and all its words to database
	 * @param playlistId id of the playlist whose name is written
	 * @param playListName name of the playlist
	 * @param wordIds ids of the words of the playlist
	 * @param words to write in the database. Can be null if the words are already in.
	 * @param file used to compute the size of the playlist
	 * @return the playlist id, or -1 if wordIds is null
	 */
	public long writePlayListAndWords(long playlistId, String playListName, ArrayList<String> wordIds, ArrayList<Word> words, File file) {

		// The whole pass below is retried, including createWords, so a retry writes the same words
		// again.
		if(wordIds==null) return -1;
		
		boolean wordsAddedToTheLibrary = false;
		int attempts = 0;
		
		while (wordsAddedToTheLibrary == false && attempts < 10){
			try{					
				//************** OPEN DBs ******************
				playlistDataDatasource.open();
				playlistDatasource.open();
				wordDatasource.open();
							
				if(words!=null){
					wordDatasource.createWords(words);
				}
				
				//Ensures all local words match with wordslist.
				ArrayList<String> localWordIds = wordDatasource.validateWordIds(wordIds);
				
				//create playList entry.
				playlistId = playlistDatasource.overwritePlaylistName(playlistId, playListName);
				if(playlistId > 0){						
					
					//Saves the inforamtion about how many words where missing
					playlistDatasource.setPlaylistMissing(playlistId,wordIds.size()-localWordIds.size());
					// The file size is cast to int before it is stored.
					playlistDatasource.setPlaylistSize(playlistId, (int)Tools.getFileSizeOfWordList(file, localWordIds));
					
					//Keeps only those that are NOT already in the playlist
					ArrayList<String> playListAllWordIds = (ArrayList<String>) playlistDataDatasource.getAllData(playlistId);
					// Walks backwards so removing index i does not shift the entries not yet
					// visited.
					for (int i = localWordIds.size()-1; i >=0 ; i--) {
						if(playListAllWordIds.contains(localWordIds.get(i))){
							localWordIds.remove(i);
						}
					}
										
					//associate all words with this playList.
					playlistDataDatasource.writePlaylistDataId(localWordIds, playlistId);
				}
			
				//**************CLOSE DBs******************
				wordDatasource.close();
				playlistDatasource.close();
				playlistDataDatasource.close();
				
				wordsAddedToTheLibrary = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
		}
		
		return playlistId;
	}

	/**
	 * Returns null when playlistId <= 0 or every attempt failed.
	 */
	public Playlist getPlaylist(long playlistId){
		Playlist playlist = null;
		
		boolean reachedTheEnd = false;
		int attempts = 0;
		
		while(reachedTheEnd == false && playlistId > 0 && attempts < 10){
			try {
				//OPEN DB
				playlistDatasource.open();

				
				playlist = playlistDatasource.getPlaylist(playlistId);
				
				//CLOSE DB
				playlistDatasource.close();
				
				reachedTheEnd = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}
		
		return playlist;
	}

	/**
	 * Returns 0 when every attempt failed.
	 */
	public long countPlaylists() {

		long count = 0;
		boolean reachedTheEnd = false;
		int attempts = 0;
		
		while(reachedTheEnd == false && attempts < 10){
			try {
				//OPEN DB
				playlistDatasource.open();

				
				
				count = playlistDatasource.countPlaylists();
				
				//CLOSE DB
				playlistDatasource.close();
				
				reachedTheEnd = true;
			}catch (IllegalStateException e) {
				attempts ++;
			}catch (NullPointerException e) {
				attempts ++;
			}
			 catch (SQLiteMisuseException e) {
					attempts ++;
			}
		}
		
		return count;
	}
}
