/*
 * Shows the help page in a full-screen WebView. It picks the help asset from the stored language
 * setting, swaps the store link prefix in it for the current variant's link, and loads the result
 * with the asset folder as base. The button handler only reacts to the browse button and to
 * unknown ids; the other known ids do nothing.
 */
package com.quanetia.chineselistener.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.Tools;

public class AboutActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
		Tools.setLanguage(this);
		setContentView(R.layout.activity_base);
		
		WebView webview = new WebView(this);    
        // The WebView replaces the base layout set just above as the whole content view.
        setContentView(webview);  
        
        // Spanish and Russian have their own help files; English and any other stored id fall back
        // to help/index.htm.
        int languageId = PreferenceManager.getDefaultSharedPreferences(this).getInt("languageSetting", R.id.radioEnglish);
        String help_file = "help/index.htm";                
        if (languageId != R.id.radioEnglish){
        	if (languageId == R.id.radioSpanish){
        		help_file = "help/index_es.htm";
        	}
        	else if (languageId == R.id.radioRussian){
        		help_file = "help/index_ru.htm";
        	}        	
        }             
        String old_link = "http://market.android.com/details?id=";
        String new_link = Tools.getMarketLink(ChineseListenerApp.getVariant(), "");
        String help_text ="<br><br>";
        // Replaces the fixed store link prefix in the help text with the link Tools.getMarketLink
        // builds for the current variant. Two line breaks are put in front of the page content.
        help_text += Tools.replaceText(Tools.getAssetFileContent(this, help_file), old_link, new_link);        
        // With the base URL inside the help folder, relative links and images in the page resolve
        // from the assets.
        webview.loadDataWithBaseURL("file:///android_asset/"+help_file, help_text, "text/html", "UTF-8", null);
	}

	public void buttonHandler(View v) {
		switch (v.getId()) {
		case R.id.settings:
			// Do nothing
			break;
		case R.id.guide:
			// Do nothing
			break;
		case R.id.btnBrowse:
			Toast toast = Toast.makeText(AboutActivity.this, getString(R.string.enterUsername), Toast.LENGTH_SHORT); 
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
			break;
		case R.id.btnMyWordlist:		
			// Do nothing
			break;
		case R.id.buttonTrainchinese:			
			// Do nothing
			break;
		default:
			Toast unknownBtnToast = Toast.makeText(this, getString(R.string.unknownBtn), Toast.LENGTH_SHORT);
			unknownBtnToast.setGravity(Gravity.CENTER, 0, 0);
			unknownBtnToast.show();
			break;
		}
	}	
}
