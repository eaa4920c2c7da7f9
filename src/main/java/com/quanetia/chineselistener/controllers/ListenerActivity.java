/*
 * Loads the words of the playlists passed in the intent on a background task, shows them in a
 * three-page pager (previous, current, next), and plays each word's audio in Chinese and in a
 * translation, in the order the preferences set. When an Audio finishes, propertyChange either
 * plays the other language of the same word or calls handleNextPage, which moves masterPosition
 * and rebinds the three pages. The methods share state: words, masterPosition, positionViewpager,
 * currentWord, audio, playingTranslation and isTuning. Calls must run in order: onCreate starts
 * loadListenerDataAsyncTask, onPostExecute fills words and playlists, setViewPager builds the
 * pages, and building page 1 starts playback.
 */
package com.quanetia.chineselistener.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.Audio;
import com.quanetia.chineselistener.classes.Base64Coder;
import com.quanetia.chineselistener.classes.Dialogs;
import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.Preferences;
import com.quanetia.chineselistener.classes.TCAutosizingTextView;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.classes.Word;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.chineselistener.database.PlaylistDataSource;
import com.quanetia.shared.utils.TCStringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Main screen of the app. It manages the repetition of words through audio stored
 * locally.
 */
public class ListenerActivity extends Activity implements ViewPager.OnPageChangeListener, PropertyChangeListener{
	private static final String TAG = "ListenerActivity";
	
	/**
	 * Built on the first decrypt call and kept, so every later text decryption reuses the same
	 * initialized cipher.
	 */
	private Cipher cipher = null; 
	
	/**
	 * Its bytes become the AES key in decrypt; String.getBytes uses the platform default charset.
	 */
	private static final String key = "AES_KEY_PLACEHOLDER_32_BYTES....";
	/**
	 * Runs stopTimer and playAudio on the main thread; removeCallbacks on this handler cancels
	 * them while they are pending.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created in setViewPager only after the words have loaded, so the pager stays empty until
	 * then.
	 */
	private WordPagerAdapter wordAdapter;
	private Preferences pref;
	
	private TextView txtMultiplyLanguage;
	private TextView txtMultiplyChinese;
	private TextView txtTimesLooped;
	private TextView txtCurrentPlaylist;
	private ImageView titleImage;
	/**
	 * updateFrequency paints each bar white or black from the current word's count, with
	 * thresholds 1, 3, 5, 7 and 9.
	 */
	private View frequencyBar1, frequencyBar2, frequencyBar3, frequencyBar4, frequencyBar5;
	
	//Used to store sequence of playlists.
	private PlaylistDistribution playlists;
	//Used to play and hold audio information.
	private Audio audio;
	//Used to store words that will be played.
	private ArrayList<Word> words;
	//Position of the current word, saved between rotations.
	private int masterPosition = 0;
	//Used keep track of loop position among words.
	private int positionViewpager, loopCount; 
	//Word currently shown and played.
	private Word currentWord;
	//Number of retries while the audio is not loaded yet.
	private int playAttempts;
	//Used to check if is playing Chinese or translated audios.
	boolean playingTranslation;
	/*Stores the orientation requested while playing.*/
	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
	
	/**
	 * Armed by the first back press and cleared 2000 ms later; a second press inside that window
	 * exits.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	
	/*Used to keep track of lifecycle propagation.*/
	long givenrun = System.currentTimeMillis() % 10000;
	
	/* Holds controls of the main view.*/
	boolean isTuning;
	private ViewPager wordPager;
	private ToggleButton playButton;
	
	/**
	 * Bundle keys read in onCreate and written in onSaveInstanceState, so position and loop count
	 * survive recreation.
	 */
	private static final String EXTRA_POSITION = "masterPosition";
	private static final String EXTRA_LOOPCOUNT = "loopCount";
	/**
	 * Intent extra holding a Parcelable array of Playlist objects; entries of any other type
	 * become null in PlaylistDistribution.
	 */
	public static final String INTENT_PLAYLISTARRAY = "playlistArray";

	/**
	 * Restores loop count and position (0 on a fresh start), caches the views, sets up the layout,
	 * starts the async load and, in loop-for mode, schedules stopTimer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Tools.setLanguage(this);
        setContentView(R.layout.main);
        //Changes the audio channel to media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Sets default orientation.
        setRequestedOrientation(screenOrientation);
        // Stores this instance's givenrun value under "givenrun"; playAudio compares givenrun with
        // pref.getActivityId() and plays only when they match.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("givenrun", givenrun).commit();
        /*Turns off the speakerphone and routes normal-mode audio to the earpiece.*/
		
        if (getSystemService(Context.AUDIO_SERVICE)!=null){
        	// The null check above covers the service lookup; the service is fetched again here
        	// and cast.
        	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		}
		
		// A nonzero masterPosition restored here also stops onPostExecute from replacing it with
		// the position saved in preferences.
		loopCount = ((savedInstanceState != null) ? savedInstanceState.getInt(EXTRA_LOOPCOUNT, 0) : 0);
		masterPosition = ((savedInstanceState != null) ? savedInstanceState.getInt(EXTRA_POSITION, 0) : 0);

		// pref must be set before getViewByIds, which reads shuffle mode to hide the frequency
		// bars.
		pref = new Preferences(this);
		getViewByIds();
		// Only sets the "x" labels at this point, because audio is still null.
		updatePlayTimes();
		// swapLayout also writes playChineseFirst from the control that was on the left before the
		// swap, so the stored preference keeps matching the layout.
		if(!pref.playChineseFirst())
			swapLayout();
		
        // words and playlists stay null until onPostExecute, so anything that reads them must run
        // after the load.
        new loadListenerDataAsyncTask(this, getIntent().getParcelableArrayExtra(INTENT_PLAYLISTARRAY))
        										.execute();
        
        // Converts minutes to milliseconds; for example, 30 minutes posts stopTimer 1800000 ms
        // later.
        if(pref.isLoopMode(R.id.playbackLoopFor))
        	mHandler.postDelayed(stopTimer, pref.getPlayBackTimeInMinutes()*60000);//miliseconds*1 minute
	}
	
	/**
	 * finish() leads to onPause with isFinishing true, which stops playback; onDestroy removes
	 * this runnable if it is still pending.
	 */
	private Runnable stopTimer = new Runnable() {
		@Override
		public void run() {
			ListenerActivity.this.finish();
		}
	};
	/** Called when the device rotates screen **/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	findViewById(R.id.titleImage).setVisibility(View.GONE);
	    	screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	} 
    	else {
    		findViewById(R.id.titleImage).setVisibility(View.VISIBLE);
    		screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	}
	}
	
	/**
	 * Saves masterPosition under a key built from the playlist ids, so loading the same playlists
	 * later resumes there. Audio is stopped only when finishing, so a plain pause leaves it
	 * playing.
	 */
	@Override
	public void onPause() {
	    if(pref != null){
		    if(playlists != null)
		    	pref.saveListenerSettings(playlists.getPlaylistLocationKey(), masterPosition);
	    }
	    if(isFinishing())
	    	stopPlaying();
	    super.onPause();
	}
	
	/**
	 * Turns on dithering for the window background and asks for a 32-bit RGBA surface.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();

		window.getDecorView().getBackground().setDither(true);
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        Toast toast = Toast.makeText(this, getString(R.string.pressTwiceToExit), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        doubleBackToExitPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;                       
            }
        }, 2000);
    }

	/**
	 * Dispatches clicks by view id. ButtonMore and buttonLess change the current word's frequency
	 * by +1 or -1. The plus and minus buttons change the play counts and then refresh the labels
	 * and the loaded audio.
	 */
	public void buttonHandler(View v) {
		int id = v.getId();
		if(id == R.id.playbutton){ //isPlaying switch
			handlePlayButton();
		}
		else if(id == R.id.buttonSwap){
			swapLayout();
		}
		else if(id == R.id.ButtonMore || id == R.id.buttonLess){
			updateFrequency((id == R.id.ButtonMore) ? 1 : -1);
		}
		else if(id == R.id.selectedLanguagePlus || id == R.id.selectedLanguageMinus){ //Check to increase language play time
			pref.incrementLanguagePlayTimes(id == R.id.selectedLanguagePlus);
			updatePlayTimes();
		}
		else if(id == R.id.chineseLanguagePlus || id == R.id.chineseLanguageMinus){ //Check to increase chinese play time
			pref.incrementChinesePlayTimes(id == R.id.chineseLanguagePlus);
			updatePlayTimes();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Together with the restore in onCreate, this keeps the current word and the loop number
	    // across rotation.
	    outState.putInt(EXTRA_LOOPCOUNT, loopCount);
	    outState.putInt(EXTRA_POSITION, masterPosition);
	}	
	
	/* Called when the application closes **/
	@Override
	protected void onDestroy() {
		// Removing stopTimer keeps finish() from being called on a destroyed instance; stopPlaying
		// then releases any remaining Audio.
		super.onDestroy();
		mHandler.removeCallbacks(stopTimer);
		stopPlaying();
	}
	
	/**
	 * Caches the views. If pref is null, the frequency holder stays visible; outside shuffle mode
	 * it is hidden.
	 */
	private void getViewByIds(){
		playButton = (ToggleButton) findViewById(R.id.playbutton);
		wordPager = (ViewPager) findViewById(R.id.viewPager);
		txtMultiplyLanguage = (TextView) findViewById(R.id.multiplyLanguage);
		txtMultiplyChinese = (TextView) findViewById(R.id.multiplyChinese);
		txtTimesLooped = (TextView) findViewById(R.id.timesLooped);
		titleImage = (ImageView) findViewById(R.id.titleImage);
		txtCurrentPlaylist = (TextView) findViewById(R.id.currentPlaylist);
		
		frequencyBar1 = findViewById(R.id.frequencyBar1);
		frequencyBar2 = findViewById(R.id.frequencyBar2);
		frequencyBar3 = findViewById(R.id.frequencyBar3);
		frequencyBar4 = findViewById(R.id.frequencyBar4);
		frequencyBar5 = findViewById(R.id.frequencyBar5);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			titleImage.setVisibility(View.GONE);

		if (pref != null && !pref.isInShuffleMode()) {
			findViewById(R.id.frequencyHolder).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handle the pressing of the play button.
	 */
	private void handlePlayButton(){
		// Locks on the activity, so a press cannot interleave its state changes with another
		// synchronized block on this object.
		synchronized (ListenerActivity.this) {
			// Pausing unlocks the orientation, and resuming locks it to the last one seen. Pausing
			// also removes the pending playAudio callback.
			if (isTuning) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				isTuning = false;
				playButton.setChecked(false);
				if(audio != null)
					audio.pauseAudio();
				mHandler.removeCallbacks(playAudio);
			} else {
				setRequestedOrientation(screenOrientation);
				startPlaying(0);
			}			
		}
	}

	/**
	 * Moves to the previous or next word depending on the pager position
	 * and keeps track of the number of loops.
	 **/
	private void handleNextPage() {
		// The pager always holds three children. positionViewpager says which child the user or
		// propertyChange selected: 0 steps back, 2 steps forward, 1 keeps the word. The method
		// moves masterPosition with wraparound, rebinds all three children around it and recenters
		// on page 1, so swiping never runs out of pages. Example: with 5 words, masterPosition 4
		// and positionViewpager 2, masterPosition becomes 0, loopCount rises by one, and the
		// children show words 4, 0 and 1.
		int currentItem = 1;
		View v0 = wordPager.getChildAt(0);
		View v1 = wordPager.getChildAt(1);
		View v2 = wordPager.getChildAt(2);

		int masterStopper = words.size()-1;
		if(positionViewpager == 0){
			masterPosition--;
			// Stepping back past the first word wraps to the last one and lowers loopCount, which
			// never drops below -1.
			if(masterPosition < 0){
				masterPosition = masterStopper; 
				if(loopCount > -1)
					loopCount--;
			}
		}
		else if (positionViewpager == 2){
			masterPosition++;
			if(masterPosition > masterStopper){
				masterPosition = 0;
				loopCount++;
				// In single-playback mode, completing the list once ends the activity before any
				// rebinding.
				if(loopCount > 0 && pref.isLoopMode(R.id.playbackSingle)){
					finish();
					return;
				}
			}
		}
		
		currentWord = words.get(masterPosition);
		updatePlaylistProgress();
		// Neighbor indices wrap around; with a single word, all three children show index 0.
		int vPrevious = masterPosition <= 0 ? masterStopper : masterPosition-1;
		setView(v0, vPrevious);
		setView(v1, masterPosition);
		int vNext =  masterPosition >= masterStopper ? 0  : masterPosition+1;
		setView(v2, vNext);
		wordPager.setCurrentItem(currentItem, true);
		
		// Each new word starts with the translation only when translation comes first and has at
		// least one play.
		playingTranslation = !pref.playChineseFirst() && pref.getLanguagePlayTimes()>0;
		// Playback continues only if it was already on; a manual swipe has cleared isTuning by
		// this point, so the word changes silently.
		if(isTuning){
			startPlaying(pref.getTimeBetweenElements());
		}
	}
	
	/**
	 * decrypt returns null on failure, so the text shown can be null.
	 */
	private String getChineseText(Word word) {
		String wordSpeak;
		if(pref.isCharacterId(R.id.radioTradChin))
			wordSpeak = decrypt(word.getTraditionalChinese());
		else
			wordSpeak = decrypt(word.getSimplifiedChinese());
		return wordSpeak;
	}
	
	/**
	 * Picks the pinyin display by preference: numeric tones, tone-colored HTML, Zhuyin converted
	 * from the numeric form, or the stored pinyin as is.
	 */
	private String getPinyinText(Word word) {
		if(pref.isPinyinId(R.id.radioP1ny1n))
			return TCStringUtils.getNumericFromPinyin(word.getPinyin());
		if(pref.isPinyinId(R.id.radioPinyinColor))
			return getColoredPinyinText(word.getPinyin());
		if(pref.isPinyinId(R.id.radioZhuyin))
			return TCStringUtils.getZhuyinFromNumeric
							(TCStringUtils.getNumericFromPinyin
								(word.getPinyin()));
		return word.getPinyin();
	}
	
	/**
	 * Falls back to English when neither Spanish nor Russian is selected.
	 */
	private String getTranslatedText(Word word) {
		if (pref.isLanguageId(R.id.radioSpanish))
			return decrypt(word.getSpanish());
		else if (pref.isLanguageId(R.id.radioRussian)) 
			return decrypt(word.getRussian());
		else
			return decrypt(word.getEnglish());
	}
	

	/**
	 * Decrypts a Base64 encoded AES text. Returns null if it fails.
	 */
	private String decrypt(String text){
		// Sets up AES/CBC with PKCS5 padding and a 16-byte IV of zeros. Since doFinal returns the
		// cipher to its initialized state, one instance serves every later call.
		if(cipher == null){
			try {
				byte[] iv = new byte[16];
				for (int i = 0; i < iv.length; i++) {
					iv[i] = 0;
				}
				IvParameterSpec ivspec = new IvParameterSpec(iv);
				SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(),"AES");
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			} catch (Exception e){
				Log.e(TAG, "<< ERROR: Cipher failure >>");
			}
		}
		try{
			byte[] results = cipher.doFinal(Base64Coder.decode(text));
			// The decrypted bytes become a String using the platform default charset.
			return new String(results);
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * Wraps every pinyin syllable in a font tag colored by its tone.
	 */
	private String getColoredPinyinText(String pinyin) {
		// Splits on runs of whitespace and wraps each syllable in a font tag whose color comes
		// from its tone number; the syllables are joined again with single spaces.
		String[] syllables = pinyin.split("\\s+");
		String coloredText = "";
		for (int i = 0; i < syllables.length; i++) {
			coloredText += "<font color=" + getToneColorFromToneNumber(TCStringUtils.getToneNumber(syllables[i])) + ">";
			coloredText += syllables[i] + "</font>";
			if(i != syllables.length - 1)
				coloredText += " ";
		}
		return coloredText;
	}

	/**
	 * Tones 1 to 4 map to red, orange, green and blue; any other number, 0 included, gives white.
	 */
	private String getToneColorFromToneNumber(int tone) {
		switch(tone){
			case 1:
				return "#FF0000";
			case 2:
				return "#FFA500";
			case 3:
				return "#00FF00";
			case 4:
				return "#0000FF";
			default:
				return "#FFFFFF";
		}
	}

	/**
	 * Starts play and play the audio.
	 * @param timeToDelay Time to wait before starting to play.
	 */
	private void startPlaying(int timeToDelay){
		// Marks playback on and loads the current word's audio if none is loaded. With a delay of
		// 0 it tries to play at once and schedules playAudio only if that attempt returns false.
		// With a positive delay, short-circuiting skips the immediate attempt and playAudio is
		// posted after the delay; for example, page 1 creation posts it 200 ms later. If loading
		// fails, audio stays null and nothing is scheduled, although isTuning stays true.
		isTuning = true;
		playButton.setChecked(true);
		if(audio == null)
			loadAudioFile(currentWord);
		if(audio != null && (timeToDelay > 0 || !audio.playAudio())){
			playAttempts = 0;
			try{
				if(!audio.isPlaying()){
					mHandler.postDelayed(playAudio, timeToDelay);
				}
			}catch(IllegalStateException e){
				loadAudioFile(currentWord);
				mHandler.postDelayed(playAudio, timeToDelay);
			}
		}
	}
	
	/**
	 * Stops play and releases the audio.
	 */
	private void stopPlaying(){
		// This is the same rule as pausing: any scheduled play is cancelled. The Audio is
		// released afterwards and dropped, so the next start loads the current word again.
		mHandler.removeCallbacks(playAudio);
		if(audio != null){
			audio.pauseAudio();
			audio.release();
			audio = null;
		}
	}
	
	/**
	 * Attempts to play an Audio. If the audio is not loaded yet, 
	 * tries again a couple of times.
	 */
	private Runnable playAudio = new Runnable() {
		// Plays only while givenrun matches the stored activity id. If audio is still null, it
		// retries up to two more times, 200 ms apart, and then stops; startPlaying resets the
		// attempt counter.
		public void run() {
			if(givenrun == pref.getActivityId()){
				if(audio != null)
					audio.playAudio();
				else if (playAttempts < 2) {
					playAttempts++;
					mHandler.postDelayed(playAudio, 200);
				}
			}
		}
	};
	
	/**
	 * Chooses the folder, play count and byte range from playingTranslation. The start offset is
	 * the stored offset minus the numeric word id, and the length is the stored length minus that
	 * start. Example: a stored offset of 1042 with id 42 gives start 1000; a stored length of 5000
	 * then gives length 4000. If the id is not numeric, the stored offset is used unchanged.
	 */
	private void loadAudioFile(Word word){
		File fileFolder;
		float volumeBalance = pref.getVolumeAudio()/100.0f;
		int length, numberOfPlays;
		int initialPosition;
		
		if(playingTranslation){
			fileFolder = pref.getTranslatedAudioFolder();
			numberOfPlays = pref.getLanguagePlayTimes();
			initialPosition = word.getOffsetEnglishEnc();
			try { //The stored offset is shifted by the numeric word id.
				initialPosition -= Integer.parseInt(word.getWordId());
			} catch (NumberFormatException e) {/* If error in wordId parsing... fails */}
			length = word.getLengthEnglish() - initialPosition;
			// Splits one volume preference between the two languages. At 30, the translation gets
			// 0.6 and Chinese 1.0; at 80, the translation gets 1.0 and Chinese (1 - 0.8) * 2 =
			// 0.4.
			volumeBalance = (volumeBalance < 0.5f) ? (volumeBalance*2) : 1.0f;
		}
		else{
			fileFolder = pref.getChineseAudioFolder();
			numberOfPlays = pref.getChinesePlayTimes();
			initialPosition = word.getOffsetChineseEnc();
			try { //The stored offset is shifted by the numeric word id.
				initialPosition -= Integer.parseInt(word.getWordId());
			} catch (NumberFormatException e) {/* If error in wordId parsing... fails */}
			length = word.getLengthChinese() - initialPosition;
			volumeBalance = (volumeBalance > 0.5f) ? ((1.0f-volumeBalance)*2) : 1.0f;
		}
		
		// Releases the previous player before replacing it, so at most one Audio is held at a
		// time.
		if(audio != null)
			audio.release();
		audio = null;
		if(fileFolder != null && fileFolder.exists()){
			try {
				File encryptedAudioFile = new File(fileFolder, word.getWordId() + "");
				// Each word is decrypted into the same "decrypted" file in the folder, overwriting
				// the previous word's output.
				File decryptedFile = new File(fileFolder, "decrypted");

				Tools.decrypt(encryptedAudioFile, decryptedFile);
				FileInputStream fileInputStream = new FileInputStream(decryptedFile);
				audio = new Audio(fileInputStream.getFD(), numberOfPlays, volumeBalance, initialPosition, length);
				// Registers this activity, so propertyChange runs on this Audio's property changes
				// and moves playback along.
				audio.addPropertyChangeListener(this);
				fileInputStream.close();
			} catch (NoSuchAlgorithmException e ) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e ) {
				Log.e(TAG + "[load]", "Failed to load audio.");
				Toast toast = Toast.makeText(this, "Error loading " + getChineseText(word), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	/**
	 * Swap the position of view positions.
	 */
	private void swapLayout(){
		LinearLayout playerControls = ((LinearLayout)findViewById(R.id.playerControls));
		View left = playerControls.getChildAt(0);
		View right = playerControls.getChildAt(playerControls.getChildCount()-1);
		
		pref.setPlayChineseFirst(left.getId() != R.id.leftControl);
		
		playerControls.removeView(left);
		playerControls.removeView(right);
		playerControls.addView(right, 0);
		playerControls.addView(left);
		
	}
	
	/**
	 * Used to update the multiplication text view for each word.
	 */
	private void updatePlayTimes(){
		txtMultiplyLanguage.setText("x" + pref.getLanguagePlayTimes());
		txtMultiplyChinese.setText("x" + pref.getChinesePlayTimes());
		
		if(audio != null){
			audio.setPlayTimes((playingTranslation ? pref.getLanguagePlayTimes() : pref.getChinesePlayTimes()));
		}
	}
	
	/**
	 * Used to show progress in the playlist and the number of loops.
	 */
	private void updatePlaylistProgress(){
		// Example: 10 words at masterPosition 3 shows "(30%)". A negative loop count is shown as
		// 0, and an empty list divides by 100 instead of 0.
		int size = words.size();
		int loop = (loopCount > 0 ? loopCount : 0);
		txtTimesLooped.setText(getString(R.string.numberOfLoops) + ": " + loop +
				" (" + (masterPosition * 100 / (size > 0 ? size : 100)) + "%)");
		// The playlist name comes from the start positions recorded during loading, so in a
		// multi-playlist list it follows the playlist that masterPosition falls in.
		txtCurrentPlaylist.setText(getString(R.string.nowPlaying) + ": " + 
				playlists.getPlaylistNameFromPosition(masterPosition));
		if(pref == null || pref.isInShuffleMode())
			updateFrequency(0);
	}
	
	/**
	 * Changes the frequency of the current word, kept between 1 and 10,
	 * and updates the frequency bars.
	 * @param inc Amount added to the frequency. If not 0 the word is saved.
	 */
	private void updateFrequency(int inc){
		// Keeps the count between 1 and 10; for example, 10 + 1 stays 10 and 1 - 1 stays 1. The
		// word is saved only when inc is nonzero, so a refresh call with 0 never writes. A count
		// of 6 lights bars 1 to 3.
		if (currentWord == null) return;
		currentWord.setCount(Math.min(Math.max(currentWord.getCount()+inc, 1),10));
		int freq = currentWord.getCount();
		
		if (inc != 0) {
			DAO.getInstance(this).updateWordRange(currentWord);
		}

		frequencyBar1.setBackgroundColor((freq >= 1) ? Color.WHITE : Color.BLACK);
		frequencyBar2.setBackgroundColor((freq >= 3) ? Color.WHITE : Color.BLACK);
		frequencyBar3.setBackgroundColor((freq >= 5) ? Color.WHITE : Color.BLACK);
		frequencyBar4.setBackgroundColor((freq >= 7) ? Color.WHITE : Color.BLACK);
		frequencyBar5.setBackgroundColor((freq >= 9) ? Color.WHITE : Color.BLACK);
	}
	
	/**
	 * Sets the wordAdapter to the pager view.
	 */
	private void setViewPager(){
		// An offscreen limit of 3 keeps all three pages alive, which handleNextPage relies on when
		// it reads child views 0 to 2. Building the center page starts playback.
		wordAdapter = new WordPagerAdapter();
    	wordPager.setAdapter(wordAdapter);
		wordPager.setOffscreenPageLimit(3);
    	wordPager.setOnPageChangeListener(this);
        wordPager.setCurrentItem(1,false);
	}

	/**
	 * Sets a view's item with the word. 
	 * @param view Container of the word.
	 * @param position Position of the word in the words array.
	 */
	private void setView(View view, int position) {
		// Reuses the three text views found by tag inside the page and sets their text; the tag on
		// the page records the word index.
		Word word = words.get(position);
		LinearLayout ll = (LinearLayout) view.findViewWithTag("viewPager");

		TCAutosizingTextView textViewChinese = (TCAutosizingTextView) ll.findViewWithTag("textViewChinese");
		textViewChinese.setText(getChineseText(word));

		TCAutosizingTextView textViewPinyin = (TCAutosizingTextView) ll.findViewWithTag("textViewPinyin");
		textViewPinyin.setText(getPinyinText(word));

		TCAutosizingTextView textViewTranslated = (TCAutosizingTextView) ll.findViewWithTag("textViewTranslate");
		textViewTranslated.setText(getTranslatedText(word));

		view.setTag(position);
		ll.removeAllViews();
		ll.addView(textViewChinese);
		ll.addView(textViewPinyin);
		ll.addView(textViewTranslated);
	}

	/**
	 * Listener for the pager view when its selection changes.
	 */
	@Override
	public void onPageSelected(int position) {
		// Only records the selected page; the word changes once scrolling settles to idle.
		positionViewpager = position;
	}

	/**
	 * Listener for the scroll. Shouldn't play during scroll.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs on every scroll state (dragging, settling and idle), so any touch on the pager
		// silences audio and cancels pending plays.
		stopPlaying(); //Stop the playing method when scrolling.
		// Once the pager is idle, isTuning is cleared before handleNextPage, so a manual swipe
		// moves the word but leaves playback stopped.
		if(state == ViewPager.SCROLL_STATE_IDLE){
			isTuning = false;
			playButton.setChecked(false);
			handleNextPage();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Adapter to handle multiple words, each is an instance in the Pager view. 
	 */
	private class WordPagerAdapter extends PagerAdapter implements View.OnClickListener{

		@Override
		public int getCount() {
			return 3;
		}
		
		public void startUpdate(View view) {}
		
		public void finishUpdate(View view) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		public void restoreState(Parcelable p, ClassLoader cl) {}

		/**
		 * Returns no state, so pages are rebuilt from masterPosition rather than from pager state.
		 */
		public Parcelable saveState() { return null; }

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			if(words == null || words.size() < 1)
				return null;
			
			// 0 = previous, 1 = current, 2 = next
			masterPosition = masterPosition >= 0 && masterPosition < words.size() ? masterPosition : 0;
			int offset = (position>1 ? 1 :  (position<1 ? -1 : 0));
			int newPosition = masterPosition + offset;
			if(newPosition<0)
				newPosition = words.size()-1;
			else if(newPosition>=words.size())
				newPosition = 0;
			
			Word word = words.get(newPosition);		
			
			//Play Audio on Load
			if(position == 1){
				playingTranslation = !pref.playChineseFirst() && pref.getLanguagePlayTimes()>0;
				currentWord = word;
				updateFrequency(0);//This will update the flashcards design.
				startPlaying(200);
			}  
			
			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.viewpager, (ViewPager)container, false);
		    // Tags the page with masterPosition rather than newPosition; setView overwrites this
		    // tag when it rebinds.
		    view.setTag(masterPosition);
		    LinearLayout ll = (LinearLayout) view.findViewById(R.id.linearLayoutDisplay);
		    // These string tags are how setView finds the container and text views later.
		    ll.setTag("viewPager");
		    
		    TCAutosizingTextView textViewChinese =  new TCAutosizingTextView(container.getContext(), getChineseText(word), false, Color.WHITE);
			textViewChinese.setTag("textViewChinese");
			textViewChinese.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.40f));
			ll.addView(textViewChinese);
			textViewChinese.setOnClickListener(this);

			// The flag is true only in colored-pinyin mode, the only mode in which getPinyinText
			// returns font tags.
			TCAutosizingTextView textViewPinyin =  new TCAutosizingTextView(container.getContext(), getPinyinText(word), pref.isPinyinId(R.id.radioPinyinColor), Color.GRAY);
			textViewPinyin.setTag("textViewPinyin");
			textViewPinyin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.30f));
			ll.addView(textViewPinyin);
			textViewPinyin.setOnClickListener(this);

			TCAutosizingTextView textViewTranslated = new TCAutosizingTextView(container.getContext(), getTranslatedText(word), false, Color.WHITE);
		    textViewTranslated.setTag("textViewTranslate");
			textViewTranslated.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.40f));
		    ll.addView(textViewTranslated);
		    textViewTranslated.setOnClickListener(this);
		    
		
		    ((ViewPager) container).addView(view, ((ViewPager)container).getChildCount()==0 ? 0 : position);
		    return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeViewAt(position);
		}

		@Override
		public void onClick(View view) {
			if(playButton.isChecked() && audio != null){ //Only will skip if it is playing.
				mHandler.removeCallbacks(playAudio);
				audio.skip();
			}
		}		
	}	


	/**
	 * Event handler that changes the pages when listening. Only when audio is loaded.
	 **/
	@Override
	public void propertyChange(PropertyChangeEvent evt){
		if(playButton.isChecked()){
			if(audio != null)
				audio.release();
			audio = null;
			
			if(playingTranslation && !pref.playChineseFirst()){
				playingTranslation = false;
				positionViewpager = 1;
				startPlaying(pref.getTimeBetweenTranslations());
			}
			else if (!playingTranslation && pref.playChineseFirst() && pref.getLanguagePlayTimes() > 0) {
				playingTranslation = true;
				positionViewpager = 1;
				startPlaying(pref.getTimeBetweenTranslations());
			}
			else{
				DAO.getInstance(this).updateWordCounter(currentWord);
				playingTranslation = false;
				positionViewpager = 2;
				handleNextPage();
			}
		}
	}

	/**
	 * Object used to load asynchronously all files and decide what to do 
	 * with them.
	 */
	private class loadListenerDataAsyncTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog dialog;
		private ArrayList<Word> wordlist;
		private DAO dataAccessObject;
		private Context cxt;
		private PlaylistDistribution pd;
		
		/**
		 * Runs on the UI thread and turns the parcelables into a PlaylistDistribution before the
		 * background work starts.
		 */
		protected loadListenerDataAsyncTask(Context context, Parcelable[] parcelables){
			cxt = context;
			dialog = new ProgressDialog(context);
			dataAccessObject = DAO.getInstance(context);
			pd = new PlaylistDistribution(parcelables);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.loading) + " (0/" + pd.length() + ")");
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			//Return if something went wrong
			if(pd == null || dataAccessObject == null || pref == null)
				return false;
			wordlist = new ArrayList<Word>();
			ArrayList<Word> words, wordsWithAudio;
			for (int i = 0; i < pd.length(); i++) {
				publishProgress(i+1);
				// A null playlist still gets a start position but adds no words, so it shares its
				// start with the next playlist.
				pd.setPositionOfIndex(i, wordlist.size());
				if(pd.getPlaylistFromIndex(i) != null){
					//All words in the playlist.
					words = dataAccessObject.getPlayListWords(pd.getPlaylistFromIndex(i));
					int missingWords = (words != null ? words.size() : 0);
					//Words of the playlist whose audio exists in the storage.
					wordsWithAudio = Tools.getWordsWithAudio(words, pref.getBaseFolder(), pref.getLanguage(), this);
					//Gets the number of files that don't exists in the storage
					missingWords -= (wordsWithAudio != null ? wordsWithAudio.size() : 0); 
					pd.setMissingWordsOfIndex(i, missingWords);
					dataAccessObject.setMissingWords(pd.getPlaylistFromIndex(i));
					//Only words with audio will be played.
					addWordsToWordlist(wordsWithAudio);
				}
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			dialog.setMessage(getString(R.string.loading) + " (" + progress[0] + "/" + pd.length() + ")");
		}

		@Override
		protected void onPostExecute(Boolean completed) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			playlists = pd;
			words = wordlist;
			if(completed && (wordlist != null && wordlist.size()>0)){
				// Resumes where the last session of these playlists stopped.
				if(masterPosition == 0)
					masterPosition = pref.getMasterPosition(pd.getPlaylistLocationKey(), wordlist.size());
				updatePlaylistProgress();
				// With several playlists, lists the missing count for each; OK plays without the
				// missing words and Cancel finishes.
				if(pd.hasMissingWords() && pd.length()>1){
					String missingText = getString(R.string.missingMultipleFiles);
					for (Playlist p : pd.data) {
						if(p != null){
							missingText += "\n- " + p.getName() + " (" + p.getMissingWords() + " " + getString(R.string.missingFilesGeneric) + ")";
						}
					}
					missingText += "\n" + getString(R.string.missingPlayWithoutWords);
					Dialog dlg = Dialogs.yesNoDialog(cxt, 
							getString(R.string.missingFilesTitle), missingText, 
								new Dialogs.OnOkayListener() { 
									@Override
									public void onOkay(Object sender) {
										setViewPager();
									}
									@Override
									public void onCancel(Object sender) {
										finish();
									}
								});
					dlg.show();
				}
				else if(pd.hasMissingWords() && pd.length() == 1){
					Dialog dlg = Dialogs.yesNoDialog(cxt, 
							getString(R.string.missingFilesTitle), 
							getString(R.string.missingFilesSome),  
							new Dialogs.OnOkayListener() { 
						@Override
						public void onOkay(Object sender) {
							letMenuActivityDownloadWords();
						}
						@Override
						public void onCancel(Object sender) {
							setViewPager();
						}
					});
					dlg.show();
				}
				else{
					updatePlaylistProgress();
					setViewPager();
				}
			}
			else {
				// Nothing playable: several playlists can only finish, and a single playlist
				// offers a download.
				if(pd.length()>1){
					Dialog d = Dialogs.confirmationDialog(cxt, 
														  getString(R.string.missingFilesTitle), 
														  getString(R.string.noWordIdsProvidedText), 
														  new Dialogs.OnOkayListener() {
															  @Override
															  public void onOkay(Object o) { finish(); }
															  @Override
															  public void onCancel(Object o) { finish(); }
														  });
					d.show();
				}
				else{
					Dialog dlg = Dialogs.yesNoDialog(cxt, 
							getString(R.string.missingFilesTitle), 
							getString(R.string.missingFilesAll), 
							new Dialogs.OnOkayListener() { 
								@Override
								public void onOkay(Object sender) {
									letMenuActivityDownloadWords();
								}
								@Override
								public void onCancel(Object sender) {
									finish();
								}
							});
					dlg.show();
				}
			}
		}
		
		/**
		 * Will add words in a list to the wordlist used. In shuffle mode each word
		 * is repeated according to its frequency.
		 * @param upcomingList Words to add.
		 */
		private void addWordsToWordlist(ArrayList<Word> upcomingList ){
			if(upcomingList == null || wordlist == null)
				return;
			if(pref != null && pref.isInShuffleMode() && upcomingList.size()>0){
				ArrayList<ArrayList<Word>> buckets = new ArrayList<ArrayList<Word>>();
				// Ten buckets match the highest count updateFrequency allows.
				for (int i = 0; i < 10; i++) {
					buckets.add(new ArrayList<Word>());
				}
				
				Collections.shuffle(upcomingList);
				for (Word w : upcomingList) {
					int counter = w.getCount();
					if(counter > 1)
						Collections.shuffle(buckets);
					for (int i = 0; i < counter; i++) {
						buckets.get(i).add(w);
					}
				}
				
				upcomingList = new ArrayList<Word>();
				for (int i = 0; i < 10; i++) {
					upcomingList.addAll(buckets.get(i));
				}
				
				//Avoids starting with the same word the wordlist ends with.
				int remaining = upcomingList.size();
				// If the new list would start with the word the combined list ends with, swaps the
				// first entry with the first later entry that has a different id; j walks past
				// entries with the same id.
				for (int i = 0, j = 1; i < remaining && wordlist.size()>0 && j < remaining; i++) {
					if(wordlist.get(wordlist.size()-1).getWordId().equals(upcomingList.get(0).getWordId())) {
						if(upcomingList.get(0).getWordId().equals(upcomingList.get(j).getWordId())) {
							j++;
						}
						else{
							Word tmp = upcomingList.get(0);
							upcomingList.set(0, upcomingList.get(j));
							upcomingList.set(j, tmp);
						}
					}
					else {
						break;
					}
				}
				int wordCount = upcomingList.size();
				
				//Moves consecutive repetitions of a word into the middle of its largest gap.
				Word previous, current;
				// Copies of a word are the same Word object, so == finds them. For each adjacent
				// pair, the gaps between successive copies are measured, the first one counted
				// from index 0, and the duplicate swaps with the middle of the largest gap.
				// Example: in [A,B,C,D,A,A], at i=5 the copies sit at 0, 4 and 5, the largest gap
				// is 4, ending at index 4, and the target is 4-2=2, giving [A,B,A,D,A,C].
				for (int i = 1; i < wordCount; i++) {
					previous = upcomingList.get(i-1);
					current = upcomingList.get(i);
					if(previous != current){
						continue;
					}
					int maxGap = 0;
					int maxPosition = 0;
					int previousCopy = 0;
					for (int k = 0; k < wordCount; k++) {
						if(previous == upcomingList.get(k)) {
							int potentialGap  = k - previousCopy;
							if(maxGap < potentialGap){
								maxGap = potentialGap;
								maxPosition = k;
							}
							previousCopy = k;
						}
					}
					if(maxGap > 0){
						maxPosition -= (maxGap/2);
						if(maxPosition > 0){
							upcomingList.set(i , upcomingList.get(maxPosition));
							upcomingList.set(maxPosition , current);
						}
					}
				}
			}
			
			//If pref == null or not shuffle mode, add the upcoming list immediately
			wordlist.addAll(upcomingList);
		}
	}
	
	private void letMenuActivityDownloadWords(){
		// Download needs exactly one playlist; otherwise the user sees a dialog whose buttons both
		// finish the activity.
		if(playlists == null || playlists.length() != 1) {
			userMustFinish(getString(R.string.connectionErrorTitle),getString(R.string.noWordsinList));
			return;
		}
		
		ArrayList<String> wordIds = DAO.getInstance(this).getPlayListWordIds(playlists.getPlaylistFromIndex(0));
		Intent intent = new Intent(this,MenuActivity.class);
		String listName = playlists.getPlaylistFromIndex(0).getRealName();
		Bundle b = new Bundle();
		b.putBoolean("from-listener", true);
		b.putString("list-name", listName);
		// "list-training" is true only when the playlist's real name equals WORDS_LIST_FROM_TC.
		b.putBoolean("list-training", PlaylistDataSource.WORDS_LIST_FROM_TC.equals(listName));
		b.putStringArrayList("list-contents", wordIds);
		intent.putExtras(b);
		// CLEAR_TOP brings an existing MenuActivity to the front; this activity does not call
		// finish() itself here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Both buttons finish, so the user can only leave.
	 */
	private void userMustFinish(String title, String message){
		Dialog d = Dialogs.confirmationDialog(this, title, message, 
                new Dialogs.OnOkayListener() {
                    @Override  public void onOkay(Object sender) {
                        finish();
                    }
					@Override public void onCancel(Object sender) {
						finish();
					}
                });
		d.show();
	}

	/**
	 * Used to handle playlists in ListenerActivity
	 */
	private class PlaylistDistribution {
		private final Playlist[] data;
		private final int[] positions;
		
		public PlaylistDistribution(Parcelable[] parcelables){
			// Starts every position at 0; doInBackground fills them in later.
			this(null, parcelables);
		}
		
		public PlaylistDistribution(int[] pos, Parcelable[] parcelables){
			if(parcelables == null){
				positions = new int[0];
				data = new Playlist[0];
				return;
			}
			data = new Playlist[parcelables.length];
			//Transform Parcelables to Playlists
			for (int i = 0; i < parcelables.length; i++) {
				Parcelable p = parcelables[i];
				data[i] = (p instanceof Playlist) ? (Playlist) p : null;
			}
			// A null or too-long position array is replaced by a fresh array, as long as data,
			// that copies the leading entries.
			if(pos == null || pos.length > data.length){
				int[] newPositions = new int[data.length];
				for (int i = 0; i < data.length && pos != null; i++)
					newPositions[i] = pos[i];
				positions = newPositions;
			}
			else {
				positions = pos;
			}
		}
		
		/**
		 * Used to get the playlist index of a global position.
		 * @param position The global position.
		 * @return The index of the playlist containing the position, or -1.
		 */
		private int getIndexOfPosition(int position){
			// Example: with starts {0, 18, 30}, position 20 returns 1 and position 5 returns 0. A
			// negative position returns -1, and among equal starts the later playlist wins.
			int index = 0;
			while (index < positions.length && position >= positions[index]) {
				index++;
			}
			return index - 1;
		}
		
		public Playlist getPlaylistFromIndex(int i) {
			if (i < 0 || i >= positions.length) {
				return null;
			}
			return data[i];
		}

		public String getPlaylistNameFromPosition(int position) {
			int index = positions.length > 0 ? getIndexOfPosition(position) : -1;
			if(index >= 0 && data[index] != null)
				return data[index].getName();
			return null;
		}
				
		/**
		 * Builds a key from the ids in order, "_-" for a null entry; ids 3 and 7 give "-_3_7". A
		 * different order gives a different saved position.
		 */
		public String getPlaylistLocationKey() {
			String key = "-";
			for (Playlist p : data)
				key += ((p!=null) ? "_" + p.getId() : "_-");
			return key;
		}

		public void setPositionOfIndex(int i, int pos) {
			if(i>=0 && i<positions.length)
				positions[i] = pos;
		}

		public void setMissingWordsOfIndex(int i, int length) {
			if(i>=0 && i<positions.length && data[i] != null)
				data[i].setMissingWords(length);
		}
		
		/**
		 * True when the missing counts add up to anything other than 0.
		 */
		public boolean hasMissingWords(){
			int totalMissingWords = 0;
			for (Playlist playlist : data) {
				totalMissingWords += ((playlist !=null) ? playlist.getMissingWords() : 0);
			}
			return totalMissingWords != 0;
		}

		/**
		 * Equals the number of playlists, because positions is built with the same length as data.
		 */
		public int length() { return positions.length;}
	}
	
}
