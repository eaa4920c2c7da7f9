/*
 * Shows and stores the user's playback, display and language settings, lists the stored playlists
 * with delete and reset actions, and moves downloaded audio between internal and external app
 * storage. Radio choices are saved in the default SharedPreferences under the clicked view's id,
 * and the three seek bars save their values when released. The storage checkbox drives a chain
 * inside one listener: onClick picks source and target folders, a confirmation dialog checks free
 * space, copyFiles runs the copy behind a progress dialog, and only a completed copy updates the
 * stored location. refreshLayout rebuilds the playlist rows from the DAO. Each row button opens a
 * confirmation that starts a background task, which refreshes the list on success.
 */
package com.quanetia.chineselistener.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.Dialogs;
import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main configurations, user preferences.
 */
public class PreferencesActivity extends Activity {
	private static final String TAG = "PrefActivity";
	/**
	 * Assigned in onCreate and read or written by every listener below, so nothing may use it
	 * before onCreate has run.
	 */
	private SharedPreferences prefs;
	/**
	 * Shared DAO used for listing, deleting and resetting playlists and for the total audio size
	 * before a storage move.
	 */
	private DAO dataAccessObject;

	/**
	 * The radio-group keys (shuffle, playback, language, characters, pinyin) hold the id of the
	 * checked RadioButton rather than a separate code, and the two time keys hold milliseconds.
	 */
	public static final String PREF_SHUFFLESETTING = "shuffleSetting";
	public static final String PREF_PLAYBACK = "playback";
	public static final String PREF_MULT_NOTIFICATION = "multipleListsNotification";
	public static final String PREF_DATA_NOTIFICATION = "dataNotification";
	public static final String PREF_LANGUAGESETTING = "languageSetting";
	public static final String PREF_CHARSETTING = "charSetting";
	public static final String PREF_PINYINSETTING = "pinyinSetting";
	public static final String PREF_TIME_TRANSLATION = "timeBetweenTranslation";
	public static final String PREF_TIME_BETW_WORDS = "timeBetweenWordPairs";
	public static final String PREF_PLAYBACKTIMES = "playbackTimes";

	/**
	 * True when audio is kept in external app storage; only updateSDCardPreference writes it.
	 */
	public static final String PREF_SDCARD = "SDCard";

	/**
	 * Volume of the audio.
	 */
	public static final String PREF_VOLUME_RATIO = "volumeAudio";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Tools.setLanguage(this);
		setContentView(R.layout.preferences);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		dataAccessObject = DAO.getInstance(this);

		SeekBar seekBarVolume = (SeekBar) findViewById(R.id.seekbarVolume);
		SeekBar seekBarSpeed = (SeekBar) findViewById(R.id.seekbarSpeed);
		SeekBar seekBarPause = (SeekBar) findViewById(R.id.seekbarPause);

		// Each listener's constructor reads its bar's stored value, so the listeners are attached
		// only after prefs has been assigned.
		seekBarVolume
				.setOnSeekBarChangeListener(new OnPreferenceBarChangeListener(
						seekBarVolume));
		seekBarSpeed
				.setOnSeekBarChangeListener(new OnPreferenceBarChangeListener(
						seekBarSpeed));
		seekBarPause
				.setOnSeekBarChangeListener(new OnPreferenceBarChangeListener(
						seekBarPause));

		// The second argument is the button checked when nothing is stored yet: shuffle off, loop
		// playback, simplified characters, plain pinyin and English.
		setRadioButton(PREF_SHUFFLESETTING, R.id.shuffleModeOff);
		setRadioButton(PREF_PLAYBACK, R.id.playbackLoop);

		setRadioButton(PREF_CHARSETTING, R.id.radioSimpChin);
		setRadioButton(PREF_PINYINSETTING, R.id.radioPinyin);

		setRadioButton(PREF_LANGUAGESETTING, R.id.radioEnglish);

		// Shown in place of the version name when the package lookup fails.
		String version = "-";
		try {
			PackageInfo pInfo = getPackageManager()
					.getPackageInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG + "[onCreate]", "Version not found.");
		}

		((TextView) findViewById(R.id.runningVersion)).setText(
				getString(R.string.currentlyRunning) + " " + version);

		((TextView) findViewById(R.id.createNewAccount))
				.setMovementMethod(LinkMovementMethod.getInstance());

		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxSdcard);
		// Mirrors the stored storage location, which defaults to internal (false).
		checkBox.setChecked(prefs.getBoolean(PREF_SDCARD, false));
		checkBox.setOnClickListener(new OnClickSDCardListener());

		// Builds the rows once here; later rebuilds follow an account update or a successful
		// delete or reset.
		refreshLayout();
	}

	@Override
	public void onPause() {
		if (isFinishing())
			finish();
		super.onPause();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Enables dithering on the window background and requests a 32-bit RGBA window surface.
		window.getDecorView().getBackground().setDither(true);
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Sets view according to user's stored preferences
	 * 
	 * @param preferenceId
	 * @param defaultViewId
	 */
	private void setRadioButton(String preferenceId, int defaultViewId) {
		// The stored value is itself a view id; if it names no view, or a view that is not a
		// RadioButton, no button is changed.
		int checkedId = prefs.getInt(preferenceId, defaultViewId);
		View view = findViewById(checkedId);
		if (view != null && view instanceof RadioButton) {
			((RadioButton) view).setChecked(true);
		}
	}

	/**
	 * Manages all buttons on this layout.
	 * 
	 * @param view
	 */
	public void buttonHandler(View view) {
		// Dispatches on the clicked view's id; every branch that stores a setting commits at once,
		// so the value is written before any follow-up step reads it.
		SharedPreferences.Editor editor = prefs.edit();

		int id = view.getId();
		if (id == R.id.shuffleModeOn || id == R.id.shuffleModeOff) {
			// Shuffle, on or off
			editor.putInt(PREF_SHUFFLESETTING, id);
			editor.commit();
		} else if (id == R.id.radioSimpChin || id == R.id.radioTradChin) {
			// Character settings
			editor.putInt(PREF_CHARSETTING, id);
			editor.commit();
		} else if (id == R.id.radioPinyin || id == R.id.radioPinyinColor
				|| id == R.id.radioP1ny1n || id == R.id.radioZhuyin) {
			// Pinyin display settings
			editor.putInt(PREF_PINYINSETTING, id);
			editor.commit();
		} else if (id == R.id.radioEnglish || id == R.id.radioSpanish
				|| id == R.id.radioRussian) {
			// Interface language, restarts the activity
			editor.putInt(PREF_LANGUAGESETTING, id);

			// Committed before the restart so the new screen's onCreate checks the right language
			// button from the stored id.
			editor.commit();
			Tools.setLanguage(this);
			// finish followed by startActivity with the same intent recreates this screen,
			// inflating every view again after Tools.setLanguage has run.
			finish();
			startActivity(getIntent());
		} else if (id == R.id.playbackLoop || id == R.id.playbackSingle
				|| id == R.id.playbackLoopFor) {
			// Playback mode
			editor.putInt(PREF_PLAYBACK, id);
			editor.commit();

			// The playback mode is already stored before this dialog opens, so the loop count
			// keeps its earlier value until a number is chosen.
			if (id == R.id.playbackLoopFor) {
				Dialogs.OnNumberChosenListener onNumberChosenListener = new Dialogs.OnNumberChosenListener() {
					@Override
					public void onNumberChosen(final int number) {
						// Counts below 1 are raised to 1: a pick of 0 stores 1, a pick of 5 stores
						// 5.
						int amount = (number < 1) ? 1 : number;
						prefs.edit().putInt(PREF_PLAYBACKTIMES, amount)
								.commit();
					}
				};

				Dialogs.numberPickerDialog(this, getString(R.string.specifyMinutes),
						onNumberChosenListener).show();
			}
		} else if (id == R.id.btnUpdateAccount) {
			 // Confirming the account dialog rebuilds the playlist rows; cancelling leaves them
			 // unchanged.
			 Dialogs.editAccountDetails(this, getString(R.string.loginTitle),
			 getString(R.string.trainchineseListsTitle), new Dialogs.OnOkayListener() {
			
			 @Override
			 public void onOkay(final Object data) {
			 refreshLayout();
			 }
			
			 @Override
			 public void onCancel(final Object data) {
			 }
			 }).show();
		} else if (id == R.id.btnMoreApps) {
			TCAppGalleryActivity.openGallery(this,
					ChineseListenerApp.getVariant());
		} else if (id == R.id.btnPrivacyPolicy) {
			Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.listenerapp.example"
							+ "/v2/mprivacy.php?rAp=0"));

			// The viewer for the policy page is started in a new task.
			privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(privacyIntent);
		} else {
			// Any id not handled above lands here and only shows a centred toast.
			Toast toast = Toast.makeText(this, getString(R.string.unknownBtn),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	// *********************************************************************************

	private class OnClickSDCardListener implements View.OnClickListener {

		/**
		 * State shared by onClick, both dialog callbacks, copyFiles and updateSDCardPreference; it
		 * is reset on each click and read later, when the user confirms.
		 */
		CheckBox checkbox;
		boolean saveToSDCard;
		String originDir = "";
		String targetDir = "";

		@Override
		public void onClick(final View view) {
			checkbox = (CheckBox) view;
			// The checkbox state after the click is the requested location: checked means move to
			// external storage.
			saveToSDCard = checkbox.isChecked();

			File internalMemory = view.getContext().getFilesDir();
			// Without internal storage only an information dialog appears; since longProcess is
			// false there is no space check and no copy, and its button restores the checkbox from
			// the stored value.
			if (internalMemory == null) {
				AlertDialog.Builder alertNoInternal = getConfirmationAlert(
						getString(R.string.noInternalStorageFound), false);
				alertNoInternal.show();
				return;
			}

			String state = Environment.getExternalStorageState();
			File externalStorageDirectory = view.getContext()
					.getExternalFilesDir(null);

			if (!Environment.MEDIA_MOUNTED.equals(state)
					|| externalStorageDirectory == null) {
				// With no mounted external storage the location is forced to internal and saved,
				// so the dialog's button then resets the checkbox to unchecked.
				saveToSDCard = false;
				updateSDCardPreference();
				AlertDialog.Builder alertNoExternal = getConfirmationAlert(
						getString(R.string.noExternalStorageFound), false);
				alertNoExternal.show();
				return;
			}

			// Create directories if neccessary
			if (!internalMemory.exists()) {
				internalMemory.mkdirs();
			}

			if (!externalStorageDirectory.exists()) {
				externalStorageDirectory.mkdirs();
			}

			// The direction follows the request: checking gives origin = internal files dir and
			// target = external files dir, unchecking swaps them.
			originDir = saveToSDCard ? internalMemory.getAbsolutePath()
					: externalStorageDirectory.getAbsolutePath();
			targetDir = saveToSDCard ? externalStorageDirectory
					.getAbsolutePath() : internalMemory.getAbsolutePath();

			// targetDir has to be set before this call because the space check measures that
			// folder.
			AlertDialog.Builder alert = getConfirmationAlert(
					getString(R.string.confirmLongProcess), true);
			alert.show();

		}

		private AlertDialog.Builder getConfirmationAlert(final String message,
				final boolean longProcess) {
			// Local copies, so the message and the button set can be downgraded when space runs
			// short.
			String finalMessage = message;
			boolean finalProcess = longProcess;
			if (finalProcess) {
				// Get total size of files
				final long totalSize = dataAccessObject.getTotalFilesSize();

				// Check storage requirements (size & total available blocks)
				File stats = new File(targetDir);
				if (!stats.exists()) {
					stats.mkdirs();
				}
				StatFs stat = new StatFs(targetDir);
				// Both factors are widened to long before multiplying: 1,000,000 free blocks of
				// 4096 bytes give 4,096,000,000 bytes, more than an int can hold.
				long spaceLeft = (long) stat.getAvailableBlocks()
						* (long) stat.getBlockSize();
				// When the data exceed the free space the message is swapped and finalProcess
				// cleared, so the dialog offers only the button that restores the checkbox.
				if (totalSize > spaceLeft) {
					finalMessage = getString(R.string.notEnoughSpace);
					finalProcess = false;
				}
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(
					PreferencesActivity.this);
			alert.setTitle(getString(R.string.dataStorage));
			alert.setMessage(finalMessage);

			// Only a copy dialog with enough space gets the positive button that starts copying.
			if (finalProcess) {
				alert.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								copyFiles();
							}
						});
			}

			// Labelled Cancel when a copy is offered and OK otherwise; either way it sets the
			// checkbox back to the stored location, undoing the click.
			alert.setNegativeButton(
					getString(finalProcess ? R.string.cancel : R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							if (checkbox != null) {
								checkbox.setChecked(prefs.getBoolean(PREF_SDCARD,
										false));
							}
						}
					});
			return alert;
		}

		private void copyFiles() {
			String message = getString(saveToSDCard ? R.string.movingFilesToSD
					: R.string.movingFilesToInternalMemory);

			Dialogs.progressWithBackgroundTask(PreferencesActivity.this, message,
					new Dialogs.OnTaskListener<Boolean>() {
						@Override
						public Boolean taskInBackground(final Context context,
								final ProgressDialog dialog,
								final AsyncTask<Void, Void, Boolean> task) {
							try {
								// For each language in Tools.languages the audio sits in
								// chineselistener/audio_<lang> under the storage root; missing
								// folders on both sides are created before copyFolder runs.
								for (String lang : Tools.languages) {
									File source = new File(originDir
											+ "/chineselistener/audio_" + lang);
									File target = new File(targetDir
											+ "/chineselistener/audio_" + lang);

									if (!source.exists()) {
										source.mkdirs();
									}

									if (!target.exists()) {
										target.mkdirs();
									}

									Tools.copyFolder(source, target);
								}
								// The sources are deleted only after every copy returned without
								// an exception.
								for (String lang : Tools.languages) {
									Tools.deleteDirectory(new File(originDir
											+ "/chineselistener/audio_" + lang));
								}

								// Reached only when every language folder was copied. After an
								// IOException the stored location stays as it was, and the task
								// returns false.
								updateSDCardPreference();
							} catch (FileNotFoundException e) {
								// Either exception ends the task with false.
								e.printStackTrace();
								return false;
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
							// Reached only after every copy, every source deletion and the
							// preference update.
							return true;
						}

						@Override
						public void finishOnMain(final Context context,
								final Boolean result) {
							// A failed move puts the checkbox back to the stored location.
							if (!result && checkbox != null) {
								checkbox.setChecked(prefs.getBoolean(PREF_SDCARD, false));
							}
						}
					}, false).show();
		}

		/**
		 * Stores the requested location in one commit: true plus the target path under
		 * "externalStorageDir" when moving to external, false with that path removed otherwise.
		 */
		private void updateSDCardPreference() {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PREF_SDCARD, saveToSDCard);

			if (!saveToSDCard) {
				editor.remove("externalStorageDir");
			} else {
				editor.putString("externalStorageDir", targetDir);
			}
			editor.commit();
		}
	}

	// *********************************************************************************

	/**
	 * Reload the layout, refresh all playlists
	 */
	private void refreshLayout() {
		final ViewGroup layout = (ViewGroup) findViewById(R.id.linearLayoutList);
		// Every old row is removed first, so repeated calls do not stack duplicate rows.
		layout.removeAllViews();
		List<Playlist> playlists = dataAccessObject.getAllPlaylists();
		int size = playlists.size();
		for (int i = 0; i < size; i++) {

			Playlist playlist = playlists.get(i);

			// Inflated with the list as parent for its layout params but not attached; addView
			// below attaches it.
			LinearLayout newRow = (LinearLayout) LayoutInflater.from(
					getBaseContext()).inflate(
					R.layout.preference_list_item,
					layout,
					false);

			// Rows alternate by index: rows 0, 2, 4 get #414141 and rows 1, 3, 5 get #333333.
			newRow.setBackgroundColor(Color
					.parseColor((i % 2 == 0) ? "#414141" : "#333333"));

			((TextView) newRow.findViewById(R.id.textLine)).setText(playlist
					.getName());
			((TextView) newRow.findViewById(R.id.textSize)).setText(" ["
					+ playlist.getSizeInMB() + " MB]");
			// Each row's two buttons capture that playlist's id and name; the action constant
			// chooses delete or reset.
			newRow.findViewById(R.id.buttonDelete)
					.setOnClickListener(
							new OnPlaylistButtonClickedListener(PlayListButtonAsyncTask.DELETE, playlist
									.getId(), playlist.getName()));
			newRow.findViewById(R.id.buttonReset).setOnClickListener(
					new OnPlaylistButtonClickedListener(PlayListButtonAsyncTask.RESET, playlist.getId(),
							playlist.getName()));

			layout.addView(newRow);
		}
	}

	// *********************************************************************************

	private class PlayListButtonAsyncTask extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * Action codes shared with OnPlaylistButtonClickedListener; any other value runs nothing,
		 * shows the generic loading message and reports failure.
		 */
		public static final int DELETE = 1;
		public static final int RESET = 2;

		private int selectedBtn;
		private long playlistId;
		/**
		 * Created with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(
				PreferencesActivity.this);

		public PlayListButtonAsyncTask(final int selectedBtn,
				final long playlistId) {
			super();
			this.selectedBtn = selectedBtn;
			this.playlistId = playlistId;
		}

		@Override
		protected void onPreExecute() {
			switch (selectedBtn) {
				case DELETE:
					dialog.setMessage(getString(R.string.deletingData));
					break;
				case RESET:
					dialog.setMessage(getString(R.string.resettingData));
					break;
				default:
					dialog.setMessage(getString(R.string.loading));
			}
			dialog.show();
		}

		/**
		 * Perform action on background
		 */
		@Override
		protected Boolean doInBackground(final Void... unused) {
			// Stays false for an unknown action code.
			boolean success = false;

			switch (selectedBtn) {
				case DELETE:
					// Delete List, get file names
					ArrayList<String> fileNames = dataAccessObject
							.deletePlayListData(playlistId, null);

					// Short-circuits: audio files are deleted only if the DAO returned names and
					// the task was not cancelled, and the task itself is handed to deleteAudio;
					// success needs all three.
					success = !(fileNames == null
							|| isCancelled() || !Tools
							.deleteAudio(fileNames, Tools
									.getBaseFolder(PreferencesActivity.this),
									Tools.languages, PlayListButtonAsyncTask.this));
					break;
				case RESET:
					// Reset success is whatever the DAO reports.
					success = dataAccessObject
							.resetPlaylistWordFrequencies(playlistId);
					break;
				default:
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			String message = null;
			switch (selectedBtn) {
				case DELETE:
					message = success ? getString(R.string.listDeleted)
							: getString(R.string.deleteFailed);
					break;
				case RESET:
					// A failed reset shows no toast, unlike a failed delete.
					message = success ? getString(R.string.listReset) : null;
					break;
				default:
			}

			if (success) {
				// Rows are rebuilt only on success, so a deleted playlist disappears from the
				// list.
				refreshLayout();
			}

			if (message != null) {
				Toast toast = Toast.makeText(PreferencesActivity.this, message,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Asks for confirmation before a row's delete or reset runs.
	 */
	private class OnPlaylistButtonClickedListener implements View.OnClickListener {
		private int selectedBtn;
		private long playlistId;
		private String playlistName;

		/**
		 * 
		 * @param selectedBtn
		 * @param playlistId
		 * @param playlistName
		 *            For Title & message
		 */
		public OnPlaylistButtonClickedListener(final int selectedBtn,
				final long playlistId, final String playlistName) {
			this.selectedBtn = selectedBtn;
			this.playlistId = playlistId;
			this.playlistName = playlistName;
		}

		@Override
		public void onClick(final View v) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(
					PreferencesActivity.this);
			// Cancel has no listener and only closes the dialog.
			confirm.setNegativeButton(getString(R.string.cancel), null);

			confirm.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							// A new task for each confirmation, since an AsyncTask instance can be
							// executed only once.
							new PlayListButtonAsyncTask(selectedBtn, playlistId)
									.execute();
						}
					});

			switch (selectedBtn) {
				case PlayListButtonAsyncTask.DELETE:
					confirm.setTitle(getString(R.string.delete) + " "
							+ playlistName);
					confirm.setMessage(getString(R.string.confirmDelete) + ": "
							+ "\"" + playlistName + "\"?");
					break;
				case PlayListButtonAsyncTask.RESET:
					confirm.setTitle(getString(R.string.reset) + " "
							+ playlistName);
					confirm.setMessage(getString(R.string.confirmReset) + ": "
							+ "\"" + playlistName + "\"?");
					break;
				default:
			}
			confirm.show();
		}
	}

	// *********************************************************************************

	private class OnPreferenceBarChangeListener implements
			SeekBar.OnSeekBarChangeListener {
		/**
		 * Last value reported by onProgressChanged; it is saved when the bar is released.
		 */
		private int progress = 0;

		/**
		 * Sets range and start value per bar: volume 0–100 with default 50, translation time
		 * 0–4000 ms with default 1000, pause 0–3000 ms with default 500.
		 */
		public OnPreferenceBarChangeListener(final SeekBar seekBar) {
			int id = seekBar.getId();
			if (id == R.id.seekbarVolume) {
				// Volume
				seekBar.setMax(100);
				progress = prefs.getInt(PREF_VOLUME_RATIO, 50);
			} else if (id == R.id.seekbarSpeed) {
				// Speed translations
				seekBar.setMax(4000);
				progress = prefs.getInt(PREF_TIME_TRANSLATION, 1000);
			} else if (id == R.id.seekbarPause) {
				// Pause between word pairs
				seekBar.setMax(3000);
				progress = prefs.getInt(PREF_TIME_BETW_WORDS, 500);
			}

			// This listener is not yet attached while the constructor runs, so setProgress does
			// not call back here; progress already holds the value.
			seekBar.setProgress(progress);
			// Run once so the current value is written back, which stores the default on first
			// use, and so the millisecond labels show it.
			onStopTrackingTouch(seekBar);
		}

		/**
		 * Gets called as soon as the user slides bar
		 */
		@Override
		public void onProgressChanged(final SeekBar seekBar,
				final int progress, final boolean fromUser) {
			// Only records the value; nothing is saved while the bar is being dragged.
			this.progress = progress;
		}

		/**
		 * When user lets go and stops tracking touch, adjust text and
		 * preferences
		 */
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			// Saves on release and updates the speed or pause label; a value of 1000 reads
			// "(1000ms):" after the description.
			int id = seekBar.getId();
			SharedPreferences.Editor editor = prefs.edit();

			if (id == R.id.seekbarVolume) {
				// Volume
				editor.putInt(PREF_VOLUME_RATIO, progress);
			} else if (id == R.id.seekbarSpeed) {
				// Speed translations
				editor.putInt(PREF_TIME_TRANSLATION, progress);
				((TextView) findViewById(R.id.seekSpeedDescription))
						.setText(getString(R.string.audioSpeedDescription)
								+ " (" + progress + "ms):");
			} else if (id == R.id.seekbarPause) {
				// Pause between word pairs
				editor.putInt(PREF_TIME_BETW_WORDS, progress);
				((TextView) findViewById(R.id.seekPauseDescription))
						.setText(getString(R.string.audioPauseDescription)
								+ " (" + progress + "ms):");
			}

			editor.commit();
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}
	}
}
