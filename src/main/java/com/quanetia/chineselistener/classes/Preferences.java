/*
 * Loads playback and list settings from the app's default shared preferences into fields, so most
 * getters return values cached at the last updateSettings call rather than re-reading storage.
 * getActivityId and getMasterPosition are the exceptions and read storage on every call. A second,
 * package-named preference file maps list file names to their last played word-pair index. Changes
 * made through the increment methods and setPlayChineseFirst stay in memory until
 * saveListenerSettings writes them back. Several settings are stored as view ids from R.id and
 * checked by comparing against ids the caller passes in.
 */
package com.quanetia.chineselistener.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanetia.chineselistener.R;

import java.io.File;

public class Preferences   {


	private int volumeAudio;
	private int timeBetweenElements;
	private int timeBetweenTranslation;
	private int selectedLanguageTimes;
	private int chineseLanguageTimes;
	/**
	 * Read from the "playbackTimes" key with a default of 1.
	 */
	private int playBackTimeInMinutes;
	private boolean playChineseFirst;
	private boolean shufflemode;
	private File baseFolder;

	
	/**
	 * These four hold R.id values of the chosen options, not indexes or names; the is...Id and
	 * isLoopMode methods compare them for equality.
	 */
	private int languageId;
	private int characterId;
	private int pinyinId;	
	private int loopId;
	private boolean sdcard;


	public static final String PREF_GIVENRUN = "givenrun";
	public static final String PREF_CHINESEFIRST = "orderAudio";

	public static final String PREF_TIMESCHINESE = "timesChinese";
	public static final String PREF_TIMESENGLISH = "timesEnglish";


	private SharedPreferences prefs;
	//Last played positions, keyed by list file name
	private SharedPreferences privatePrefs;

	
	public Preferences( Context context ) {
		updateSettings( context );
	}
	
	
	/**
	 * Re-reads every cached field and re-fetches both preference objects, so any values changed
	 * only in memory and not yet saved are lost.
	 */
	public void updateSettings( Context context ) {

		//Basic
		this.prefs = PreferenceManager.getDefaultSharedPreferences( context );

		//Basic by App
		this.privatePrefs = context.getSharedPreferences( context.getPackageName() + "_listlocations", Context.MODE_PRIVATE );
				
		//Audio Settings
		this.volumeAudio = prefs.getInt("volumeAudio", 50);
		this.timeBetweenElements = prefs.getInt("timeBetweenWordPairs", 1000);
		this.timeBetweenTranslation = prefs.getInt("timeBetweenTranslation", 3000);	
		this.selectedLanguageTimes = prefs.getInt(PREF_TIMESENGLISH, 1);
		this.chineseLanguageTimes = prefs.getInt(PREF_TIMESCHINESE, 1);
		this.playBackTimeInMinutes = prefs.getInt("playbackTimes", 1);
		this.playChineseFirst = prefs.getBoolean(PREF_CHINESEFIRST, true);
		// Shuffle is stored as an int id: only a stored value equal to shuffleModeOn gives true,
		// and any other value, including the shuffleModeOff default, gives false.
		this.shufflemode = prefs.getInt("shuffleSetting", R.id.shuffleModeOff) == R.id.shuffleModeOn;		
		
		
		//List Settings
		this.sdcard = prefs.getBoolean("SDCard", false);
		this.languageId = prefs.getInt("languageSetting", R.id.radioEnglish);
		this.characterId = prefs.getInt("charSetting", R.id.radioSimpChin);
		this.pinyinId = prefs.getInt("pinyinSetting", R.id.radioPinyin);
		this.loopId = prefs.getInt("playback", R.id.playbackLoop);

		
		//Folder Setup
		this.baseFolder = Tools.getBaseFolder( context );
		
	}
	
	/**
	 * 
	 * @param medFileName THE LIST WHOSE POSITION IS SAVED
	 * @param wordPairIndex THE LAST PLAYED POSITION OF THAT LIST
	 */
	public void saveListenerSettings( final String medFileName, final int wordPairIndex ) {
		// Only chinese-first order and the two play counts are written here; volume, timings and
		// the list settings are left as stored.
		SharedPreferences.Editor settings = prefs.edit();
		settings.putBoolean( PREF_CHINESEFIRST, this.playChineseFirst );
		settings.putInt( PREF_TIMESENGLISH, this.selectedLanguageTimes );
		settings.putInt( PREF_TIMESCHINESE, this.chineseLanguageTimes );				
		settings.commit();
		
		
		// In shuffle mode no position is recorded, so getMasterPosition keeps returning the last
		// position saved outside shuffle.
		if( shufflemode != true ) {			
		
			// The file name is the key in privatePrefs, so a null or empty name is skipped.
			if( medFileName != null && !medFileName.equals("") ) {
				this.privatePrefs.edit().putInt( medFileName, wordPairIndex ).commit(); //Remember last played position for medFileName (IF NOT SHUFFLE)
			}			
		}
	}


	/**
	 * @param activityIdInput THE NEW LIST ID TO BE SAVED
	 */
	public void saveActivityId( final long activityIdInput ) { //Record what most recent list is
		prefs.edit().putLong( PREF_GIVENRUN, activityIdInput ).commit();
	}
	
	/**
	 * Changes the number of times to play the 2nd + Language set
	 * @param isAdd
	 */
	public void incrementLanguagePlayTimes( boolean isAdd ) {
	
		// Keeps the translated-language count in 0..9, e.g. 9 stays 9 on add and 0 stays 0 on
		// remove; a stored value outside that range is not clamped on load.
		if( isAdd == true && this.selectedLanguageTimes < 9 ) {
			this.selectedLanguageTimes++;
		}
		if( isAdd == false && this.selectedLanguageTimes > 0 ) { //Allow it to be Zero
			this.selectedLanguageTimes--;
		}
		
	}
	
	/**
	 * Changes the number of times to play Chinese
	 * @param isIncrement
	 */
	public void incrementChinesePlayTimes( boolean isIncrement ) {
	
		if( isIncrement == true && this.chineseLanguageTimes < 9 ) {
			this.chineseLanguageTimes++;
		}
		// The Chinese count is kept in 1..9, unlike the translated count, which may reach 0.
		if( isIncrement == false && this.chineseLanguageTimes > 1 ) { //Should always play Chinese at least once
			this.chineseLanguageTimes--;
		}
	}
	
	public int getLanguagePlayTimes() {
		return this.selectedLanguageTimes;
	}
	
	public int getVolumeAudio() {
		return this.volumeAudio;
	}

	public int getChinesePlayTimes() {
		return this.chineseLanguageTimes;
	}
	
	public int getPlayBackTimeInMinutes() {
		return this.playBackTimeInMinutes;
	}
	
	public long getActivityId() {
		// Returns -100 when no id has been saved under PREF_GIVENRUN.
		return prefs.getLong( PREF_GIVENRUN, -100 );
	}	
	
	public File getBaseFolder() {
		return this.baseFolder;
	}
	
	/**
	 * Returns the saved index for path, or 0 when none is saved or it is out of range, e.g. saved
	 * 12 with max 10 gives 0, and max 0 always gives 0.
	 */
	public int getMasterPosition( final String path, final int max ) {
		int position = this.privatePrefs.getInt( path, 0 );
		
		if( position < 0 || position >= max ) {
			position = 0;
		}

		return position;
	}
	
	

	public File getChineseAudioFolder() {
		return Tools.getAudioFolder( this.baseFolder, "chinese" );		
	}
	
	public File getTranslatedAudioFolder() {
		return Tools.getAudioFolder( this.baseFolder, getLanguage() );		
	}	
	
	/**
	 * Any id other than radioSpanish or radioRussian, including an unknown one, gives "english";
	 * the result doubles as the translated audio folder name.
	 */
	public String getLanguage() {
		String languageTemp = "english";
		
		if( this.languageId ==  R.id.radioSpanish ) {
			languageTemp = "spanish";
		}
		else if( this.languageId ==  R.id.radioRussian ) {
			languageTemp = "russian";
		}
		
		return languageTemp;
	}
	
	
	public int getTimeBetweenTranslations() {
		return this.timeBetweenTranslation;
	}
	
	public int getTimeBetweenElements() {
		return this.timeBetweenElements;
	}


	
	public void setPlayChineseFirst( final boolean chineseFirst ) {
		this.playChineseFirst = chineseFirst;
	}
	
	public boolean playChineseFirst() {
		return this.playChineseFirst;
	}

	
	public boolean isInShuffleMode() {
		return this.shufflemode;
	}


	/**
	 * True when idMode equals the stored "playback" id, which defaults to playbackLoop.
	 */
	public boolean isLoopMode( final int idMode ) {
		return this.loopId == idMode;
	}

	
	public boolean isPinyinId(int idInput) {

		boolean pinyinCheck = false;
			
		if( this.pinyinId == idInput ) {
			pinyinCheck = true;
		}
		
		
		return pinyinCheck;
	}
	
	public boolean isCharacterId(int idInput) {

		boolean characterCheck = false;
			
		if( this.characterId == idInput ) {
			characterCheck = true;
		}		
		return characterCheck;
	}
	
	public boolean isLanguageId(int idInput) {
		
		boolean languageCheck = false;
			
		if( this.languageId == idInput ) {
			languageCheck = true;
		}
		
		return languageCheck;
		
	}
	
	public boolean isSavedToSD() {
		return sdcard;
	}
	
}
