/*
 * Plays one slice of an audio file (a file descriptor with a byte offset and length) a set number
 * of times through a single MediaPlayer, then tells a registered listener that it has finished.
 * The constructor prepares the player synchronously. After that, playAudio starts it, and each
 * completion either posts a replay one second later on the Handler or releases the player and
 * fires the "finished" property change. pauseAudio and skip cancel a pending replay, and skip also
 * releases the player and reports "finished" at once.
 */
package com.quanetia.chineselistener.classes;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.quanetia.chineselistener.controllers.ListenerActivity;

import java.beans.PropertyChangeSupport;
import java.io.FileDescriptor;

public class Audio implements OnCompletionListener {

	private static String TAG = "Audio";

	/**
	 * Created on the constructing thread, so that thread needs a Looper; every delayed replay or
	 * release runs on it, which lets removeCallbacks cancel them.
	 */
	private Handler mHandler = new Handler();
	private PropertyChangeSupport finishedPropertyChangeSupport = new PropertyChangeSupport(this);
	private MediaPlayer mediaPlayer;
	private int PlayBackTimes;
	/**
	 * Starts at 1 because the first play counts before it completes; with PlayBackTimes 3,
	 * completions move it 1→2 and 2→3 with a replay each time, and the third completion ends
	 * playback.
	 */
	private int timesPlayed;
	private float volume;
	private FileDescriptor fd;
	private int offset;
	private int length;
	private boolean isPrepared;

	/**
	 * Delayed form of the end-of-playback step that onCompletion uses on one manufacturer's
	 * devices: release first, then notify.
	 */
	private Runnable releaseResources = new Runnable() {
		@Override
		public void run() {
			release();
			// Lets the one playing this word know we reached the end
			finishedPropertyChangeSupport.firePropertyChange(
					"finished", false, true);
		}
	};

	private Runnable playAudio = new Runnable() {
		@Override
		public void run() {
			playAudio();
		}
	};

	public Audio(FileDescriptor fd, int playbacktimes, float volume,
			int offset, int length) {
		PlayBackTimes = playbacktimes;
		this.volume = volume;
		this.fd = fd;
		this.offset = offset;
		this.length = length;
		timesPlayed = 1;
		isPrepared = false;
		// Preparing happens inside the constructor, so constructing an Audio either yields a
		// prepared player or throws the RuntimeException from loadAudio.
		loadAudio();
	}

	private void loadAudio() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fd, offset, length);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.prepare();
			// Set only after prepare succeeds; playAudio checks this flag before starting.
			isPrepared = true;
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			// Releases the partly built player before rethrowing, so a failed load does not keep
			// native resources.
			if (mediaPlayer != null)
				mediaPlayer.release();
			throw new RuntimeException("Couldn't load audio!", e);
		}
	}

	/**
	 * Starts playing the prepared audio sample.
	 * 
	 * @return False if the sample isn't prepared or couldn't be started
	 */
	public boolean playAudio() {
		if (isPrepared) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				Log.e(TAG + "[playAudio]", "illegalstate error while trying to play audio. ");
				e.printStackTrace();
				return false;
			} catch (NullPointerException npe) {
				return false;
			}
		}
		return isPrepared;
	}

	/**
	 * Pause whatever is the state of the audio.
	 * 
	 * @return True if everything went ok.
	 */
	public boolean pauseAudio() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			} else {
				// When nothing is playing, the sample may be in the one-second gap between
				// repeats; removing the posted replay stops it there.
				mHandler.removeCallbacks(playAudio);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void release() {
		mediaPlayer.release();
	}

	public void skip() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (Exception e) {
		}

		// Cancelling first stops a queued replay from running on the released player; "finished"
		// is then fired so the listener moves on even mid-sample.
		mHandler.removeCallbacks(playAudio);
		if (mediaPlayer != null)
			mediaPlayer.release();

		finishedPropertyChangeSupport.firePropertyChange("finished", false,
				true);
	}

	public void setPlayTimes(int times) {
		PlayBackTimes = times;
	}

	public void addPropertyChangeListener(ListenerActivity listener) {
		finishedPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Replays while fewer than PlayBackTimes plays have happened; a value of 1 or less ends
		// after the first play.
		if (PlayBackTimes > timesPlayed) {
			timesPlayed += 1;
			mHandler.postDelayed(playAudio, 1000);
		} else {
			// On Amazon devices, wait a moment before releasing the media player
			if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
				mHandler.postDelayed(releaseResources, 1000);
			} else {
				release();
				// Lets the one playing this word know we reached the end
				finishedPropertyChangeSupport.firePropertyChange(
						"finished", false, true);
			}
		}
	}
}
