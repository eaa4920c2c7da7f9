/*
 * Works out at startup which app variant is running and keeps it, with the package and version
 * names, in static fields for the activities. onCreate starts from variant 30 and switches to 27
 * only for the full package name. setVariant lets BrowseOfficialListsActivity overwrite the value
 * later.
 */
package com.quanetia.chineselistener.controllers;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ChineseListenerApp extends Application {
	
	private static final String LOG_TAG = "ChineseListenerApp: ";

	public static String packageName;
	public static String versionName;
	/**
	 * BrowseOfficialListsActivity writes this value in place of 27 through setVariant.
	 */
	public static final int VARIANT_FULL = 1973;
	private static int VARIANT; // 30=Lite , 27=Full
	
	// Audiotrainer variants
    private final static String APP_AUDIO_TRAINER = "com.quanetia.chineselistener";
    private final static String D_APP_AMAZON = "Audio Trainer Amazon";
    private final static String APP_AUDIO_TRAINER_LITE = "com.quanetia.chineselistenerlite";
    private final static String D_APP_GOOGLE = "Audio Trainer Google";
    private final static String D_APP_SAMSUNG = "Audio Trainer Samsung";
    private final static String D_APP_BETA = "Audio Trainer Beta";	
	
	@Override
	public void onCreate() {
		// Set before the lookup, so a failed lookup or any unknown package name still leaves 30.
		VARIANT = 30;
		try {
			packageName = this.getPackageName();
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_META_DATA);
			versionName = pi.versionName;
			ApplicationInfo ai = pi.applicationInfo;

			if (packageName.compareTo(APP_AUDIO_TRAINER) == 0){
				VARIANT = 27; 
			}
			else if (packageName.compareTo(APP_AUDIO_TRAINER_LITE) == 0){
				VARIANT = 30;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			// On failure, packageName may already be set but versionName stays null.
			Log.e(LOG_TAG, "Failed to assign config: " + e.toString());
		}
		super.onCreate();
	}

	public static int getVariant() {
		return VARIANT;
	}	
	
	public static String getListenerName(){
		return packageName;
	}
	
	/**
	 * Returns the new value so callers can assign it in one step.
	 */
	public static int setVariant(int variant){
		VARIANT = variant;
		return VARIANT;
	}
}
