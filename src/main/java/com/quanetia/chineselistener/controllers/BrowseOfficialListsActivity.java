/*
 * Lets the user browse word lists from a public or a private content tree and open one in
 * MenuActivity. onCreate puts the list view inside a ViewFlipper and shows the public tree. If the
 * intent carries structureId 1, it first fetches the user's private list structure from the
 * server. Tapping a folder flips to its children. Tapping a list stores listId and runs getWordIds
 * in a background task, which checks premium access and keeps the fetched word ids and pass code
 * in fields. On success, showActivity hands those fields to MenuActivity. Credentials and the
 * payingSubscriber flag live in the default shared preferences and are also written by the upgrade
 * callback.
 */
package com.quanetia.chineselistener.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.NavUtils;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.ConnectionHandler;
import com.quanetia.chineselistener.classes.Dialogs;
import com.quanetia.chineselistener.classes.TCServerResponse;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.publicstore.CLListAdapter;
import com.quanetia.chineselistener.publicstore.PublicStore;
import com.quanetia.chineselistener.publicstore.TCAbstractContent;
import com.quanetia.chineselistener.publicstore.TCContentGroup;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class BrowseOfficialListsActivity extends Activity implements View.OnClickListener, TCAppGalleryActivity.SubscriberUpgradeListener {

	private static final String TAG = "BrowseAct";

	protected Button browseButton;
    protected Button browseMyListButton;
    /**
     * Set in onCreate. onResume compares it with the stored setting and restarts the activity when
     * they differ.
     */
    private int languageId;
    /**
     * Group id of the list picked in onClick. -1 means none, and getWordIds rejects any value of 0
     * or below.
     */
    protected int listId = -1;
    protected float scale;

	/**
	 * Copy of the app variant taken in onCreate, with 27 rewritten to VARIANT_FULL. It decides
	 * full access and whether the upgrade banner shows.
	 */
	protected int variant_current;
    /**
     * Content tree now shown. tabToStructure rebuilds it as the private or the public tree.
     */
    protected PublicStore store;
    /**
     * Stays null until tabToStructure first runs. onBackPressed reads its first item to step up a
     * level.
     */
    protected CLListAdapter lijstAdapter;
    /**
     * Written by getWordIds' background task on success and passed to MenuActivity as
     * list-contents.
     */
    protected ArrayList<String> wordIdsFromTrainchinese;
    private String serverPassCode = "";
    /**
     * Holds the list view. flipTo advances it with the slide-in animation after reloading the
     * adapter.
     */
    protected ViewFlipper vf;
    protected ListView mainListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            languageId = Tools.setLanguage(this);
            // The structure file name embeds the language code, so each language reads its own
            // public structure.
            PublicStore.PATH_TO_STRUCTURE = "audiotrainer.structure." + Tools.getLanguageCode(this) + ".mp3";
            setContentView(R.layout.activity_base);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            
            // STEP 1: BROWSE
            ImageView titleImage=(ImageView)findViewById(R.id.titleImage);
            titleImage.setVisibility(View.GONE);
            LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.linearLayoutMenu);
            linearLayoutMenu.setPadding(0, 10, 0, 0);
            browseButton = (Button) findViewById(R.id.btnBrowse);
            browseMyListButton = (Button) findViewById(R.id.btnMyWordlist);
            // The padding scales by the density. At density 2.0 the 46 dp left padding becomes
            // 92 px.
            scale = getResources().getDisplayMetrics().density;
            
        	Button banner = (Button) findViewById(R.id.banner);
        	// Hidden by default. tabToStructure shows it again on the public tab for users who are
        	// neither full version nor paying.
        	banner.setVisibility(View.GONE);        	
        	
    		variant_current = ChineseListenerApp.getVariant();
    		// setVariant stores the value app-wide, so every later getVariant call also returns
    		// VARIANT_FULL instead of 27.
    		if (variant_current == 27){
    			variant_current = ChineseListenerApp.setVariant(ChineseListenerApp.VARIANT_FULL);
    			runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                Button banner = (Button) findViewById(R.id.banner);        
		            	banner.setVisibility(View.GONE);
		            }
		        });	
			}        	  
            
            // Setting up the listview
            LayoutInflater vi = LayoutInflater.from(getBaseContext());
            ViewGroup centralView = (ViewGroup) findViewById(R.id.linearLayoutCenter);
            vf = (ViewFlipper) vi.inflate(R.layout.viewflipper, null);        
            vf.setInAnimation(this, R.anim.slide_in_top);            
            centralView.removeAllViews();
            centralView.addView(vf);
            // The flipper must be attached to the central view before this lookup, since
            // findViewById searches the activity's view tree.
            mainListView = (ListView) findViewById(R.id.mainListView);
            
            
    		Bundle extras = getIntent().getExtras();
    		if (extras != null){
    			// getInt gives 0 when the key is absent, so only an explicit 1 opens the private
    			// lists.
    			int structureId = extras.getInt("structureId");
    			if (structureId == 1){
    				// The private tree is built only after this network call succeeds. Until then
    				// lijstAdapter stays null, which onBackPressed allows for.
    				browseMyWordlist();
    			}
    			else{
    				tabToStructure(0);
    			}
    		}
    		else{
    			tabToStructure(0);
    		}
    		
              	
        	final Context context = this;

        	// Notifying the user about the data usage
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        	boolean dataNotification = settings.getBoolean("dataNotification", false);
        	// onOkay stores the flag so the notice stops appearing. onCancel leaves it unset, so
        	// the notice shows again at the next creation.
        	if (!dataNotification){
        		Dialogs.getSmallDialog(context, 
        				getString(R.string.dataNotificationTitle), 
        				getString(R.string.dataNotificationTxt), 
        				getString(R.string.dontRemindMe),
        				getString(R.string.ok),
        				new Dialogs.OnOkayListener(){
        				@Override
	                    public void onOkay(Object extraInfo) {
        					saveDataNotification();	                    	
	                    }
	                    @Override
	                    public void onCancel(Object extraInfo) {	                                                	
	                    }
	                }).show();  
        	}        	
    }
        
    private void saveDataNotification(){
    	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean("dataNotification", true);
        // commit writes synchronously on the UI thread.
        edit.commit();
    }
    
    private String getVersionName(){
    	String versionName = "";
        try {
        	versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e2) {
        	e2.printStackTrace();
        	// A failed lookup sends "-" as the version to the subscriber check.
        	versionName = "-";
        }
    	return versionName;
    }
    
    private String getUsername(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// Returns "-1" when nothing is stored. Callers pass it to the server as is, and
    	// getPassword works the same way.
    	String username = settings.getString("username", "-1");
    	return username;
    }
    
    private String getPassword(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String password = settings.getString("password", "-1");
    	return password;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Returning true without inflating anything gives an empty menu. Up navigation still
            // arrives through onOptionsItemSelected.
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	if (id == android.R.id.home) {
    		NavUtils.navigateUpFromSameTask(this);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
	public void onClick(View v) {				
		// Each row's tag holds a ViewHolder whose position indexes into lijstAdapter.
		CLListAdapter.ViewHolder vh = (CLListAdapter.ViewHolder) v.getTag();

		Object o = lijstAdapter.getItem(vh.position); 
		if (o instanceof TCContentGroup) {
			TCContentGroup child = (TCContentGroup) o;
			// Folder groups open in place. Any other group is a list, whose id is kept for
			// getWordIds and showActivity.
			if (child.behaviour == TCContentGroup.BEHAVIOUR_FOLDER) {
				flipTo(child);
			} else {// Lancia l'activity per il listening.
				listId = child.getGroupID();
				getWordIds(child.premium);
			}
		} else if (o instanceof TCAbstractContent) {
			// No contents are expected at this level
			Toast toast = Toast.makeText(this, getString(R.string.unExpectedContentType), Toast.LENGTH_SHORT); 
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

    @Override
	public void onBackPressed() {
		// At the root, or before any tree has loaded, back closes the activity. Otherwise it flips
		// to the adapter's first item when that item is a group.
		if (lijstAdapter == null || !lijstAdapter.hasParent()) {
			super.onBackPressed();
		} else {
			Object o = lijstAdapter.getItem(0); 
			if (o instanceof TCContentGroup){
				flipTo((TCContentGroup)o);
			}
			else{
				super.onBackPressed();
			}
		}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Check if language has been changed
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int chosenLanguage = prefs.getInt("languageSetting", R.id.radioEnglish);
        // Restarting reruns setLanguage and resets the language-specific structure path.
        if (languageId != chosenLanguage){
        	finish();
        	startActivity(getIntent());
        }
        else{
        	// Release clickable the buttons
			BrowseOfficialListsActivity.this.browseButton.setClickable(true);
			BrowseOfficialListsActivity.this.browseMyListButton.setClickable(true);					
			Button btn = (Button) findViewById(R.id.settings);
			btn.setClickable(true);
			btn = (Button) findViewById(R.id.guide);
			btn.setClickable(true);
			btn = (Button) findViewById(R.id.buttonTrainchinese);
			btn.setClickable(true);
        }
    }

    /**
     * Structure 1 builds the private tree and any other value builds the public one. The active
     * tab is made unclickable and gets its pressed drawable, and the adapter is rebuilt from the
     * new root.
     */
    public void tabToStructure(int structure) {    	
		if (structure == 1) {
			store = new PublicStore(this, TCContentGroup.TYPE_PRIVATE);
			Button banner = (Button) findViewById(R.id.banner);
	        banner.setVisibility(View.GONE);
			
			this.browseButton.setClickable(true);
			this.browseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_navbutton));            	
			this.browseMyListButton.setClickable(false);
			this.browseMyListButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_nav_mylistsbutton_pressed));
		} else {
			store = new PublicStore(this, TCContentGroup.TYPE_PUBLIC);			
			if (!Tools.isFullVersion(variant_current)) {
				// Only consulted when the variant lacks full version status. getWordIds refreshes
				// this flag on each premium check.
				boolean payingSubscriber = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("payingSubscriber", false);
				if (payingSubscriber == false){
					Button banner = (Button) findViewById(R.id.banner);
			        banner.setVisibility(View.VISIBLE);
				}
			}
			
			this.browseButton.setClickable(false);
			this.browseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_navbutton_pressed));            	
			this.browseMyListButton.setClickable(true);
			this.browseMyListButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_nav_mylistsbutton));
		}

        // Padding is set after the backgrounds because a new background drawable can reset it. At
        // density 1.33, 46 dp gives 61.18 and is truncated to 61 px, while 8 dp gives 10 px.
        this.browseButton.setPadding((int)(46*scale),(int)(8*scale),(int)(8*scale),(int)(8*scale));
        this.browseMyListButton.setPadding((int)(46*scale),(int)(8*scale),(int)(8*scale),(int)(8*scale));
		// A fresh adapter is built with the root's children and no parent.
		lijstAdapter = new CLListAdapter(this, store.getChildrenOfGroup(store.getRoot(), false), null, this);
        mainListView.setAdapter(lijstAdapter);
	}
    

    public void flipTo(TCContentGroup cg) {
    	// The group's parent is passed along with its children. onBackPressed depends on this
    	// through hasParent and the first item.
    	lijstAdapter.resetList(store.getChildrenOfGroup(cg, false), store.getParentOfGroup(cg));
        vf.showNext();
    }

    
        

    /**
     * Shows the account dialog with an error message. Confirming reruns the fetch, which rereads
     * the credentials from preferences. Cancelling ends the retry loop.
     */
    public void browseMyWordlist(String title, String message) {   	          
        final Context context = this;
		Dialogs.editAccountDetails(context, title, message, new Dialogs.OnOkayListener() {
            @Override
            public void onOkay(Object extraInfo) {
                BrowseOfficialListsActivity.this.browseMyWordlist();
            }

            @Override
            public void onCancel(Object extraInfo) {
            	// Just close this dialog
            }            
        }).show();
    }
    

    protected void browseMyWordlist() {    	
	    	// Credentials are read here on the UI thread and captured for the background task.
	    	final String uname = getUsername();
			final String pword = getPassword();	
			
			// Without a network no task starts and the My Lists button is made clickable again.
			boolean hasConnection = ConnectionHandler.isNetworkAvailable(this);
			if (hasConnection == false){					
				browseMyListButton.setClickable(true);
				userMustClickOkay(getString(R.string.connectionErrorTitle), getString(R.string.errorUknownHost));				
			}
			else{
				final Context context = this;
				// taskInBackground runs off the UI thread and finishOnMain runs back on it. A null
				// result is reported as a cancelled task.
				Dialogs.progressWithBackgroundTask(context, getString(R.string.loading), new Dialogs.OnTaskListener<TCServerResponse>() {            
	                public TCServerResponse taskInBackground(Context c, ProgressDialog progressHandler, AsyncTask<Void, Void, TCServerResponse> bgTask){   
	                	TCServerResponse result = ConnectionHandler.getMyLists(uname, pword, bgTask);
	                	// The private structure is written only on ERROR_NONE. A write failure
	                	// becomes ERROR_IOEXCEPTION and lands in the generic login-failed branch.
	                	if (result.errorStatus == TCServerResponse.ERROR_NONE){
	                		try {
								Tools.writetoPrivateFile(c, "private.structure.mp3", result.privateListStructure);
							} catch (IOException e) {
								result.errorStatus = TCServerResponse.ERROR_IOEXCEPTION;
								result.message = getString(R.string.errorSavingFiles);
								e.printStackTrace();
							}	                		
	                	}
	                	return result;
	                }  

	                public void finishOnMain(Context c, TCServerResponse result) {
	            		// The My Lists button is re-enabled first, whatever the outcome, since
	            		// buttonHandler disabled it.
	            		BrowseOfficialListsActivity.this.browseMyListButton.setClickable(true);
	                	if (result == null){
	                		userMustClickOkay(c.getString(R.string.loginFailed), c.getString(R.string.taskCancelled));
	    				}
	    				else{
	    					if (result.errorStatus == TCServerResponse.ERROR_NONE){
	    						// Switches to the private tab only after the structure file was
	    						// written.
	    						tabToStructure(1);
	    					}
	    					else if (result.errorStatus == TCServerResponse.ERROR_PLEASE_RETRY){
	    						// A retry reopens the account dialog, which calls this method
	    						// again.
	    						browseMyWordlist(c.getString(R.string.connectionErrorTitle), c.getString(R.string.errorPleaseRetry));
	    					}
	    					else if (result.errorStatus == TCServerResponse.ERROR_UNKNOWN_HOST || result.errorStatus == TCServerResponse.ERROR_INTERRUPTED_IO){	    						
	    						userMustClickOkay(c.getString(R.string.connectionErrorTitle), c.getString(R.string.errorUknownHost));
	    					}
	    					else if (result.errorStatus == TCServerResponse.ERROR_SERVER_REPLY){
	    						// The server's own message is shown for a server reply error.
	    						userMustClickOkay(c.getString(R.string.loginFailed), result.message);
	    					}
	    					else{
	    						userMustClickOkay(c.getString(R.string.loginFailed), c.getString(R.string.errorUknownHost));
	    					}
	    				}	                	
                	}
                }, true).show();	        
			}
    }

    
    /**
     * Same retry dialog as the private-list variant. It keeps the premium flag so the retried
     * fetch takes the same path.
     */
    public void getWordIds(String title, String message, boolean ispremium) {   
		final boolean ispremium_final = ispremium;
        final Context context = this;
		Dialogs.editAccountDetails(context, title, message, new Dialogs.OnOkayListener() {
            @Override
            public void onOkay(Object extraInfo) {                              
            	BrowseOfficialListsActivity.this.getWordIds(ispremium_final);
            }

            @Override
            public void onCancel(Object extraInfo) {
            	// Just close this dialog
            }            
        }).show();
    }
    

    /**
     * Needs listId set by a list tap. For premium lists, a full-access variant fetches by list id
     * alone, with no credentials. Otherwise the paying-subscriber check runs and the flag is
     * saved, and payers fetch with their credentials. Non-premium lists always fetch with
     * credentials.
     */
    protected void getWordIds(boolean ispremium) {
    	
		final String uname = getUsername();
		final String pword = getPassword();
		final String version = getVersionName();	
		final String deviceId = TCAppGalleryActivity.deviceIdentifier(this);
		final boolean ispremium_final  = ispremium;
		
		// buttonHandler sets -1 for My Lists and the banner, so a list must be tapped again before
		// fetching.
		if (listId <= 0){
			userMustClickOkay(getString(R.string.genericError), getString(R.string.errorInvalidListId));
		}
		else{
			boolean hasConnection = ConnectionHandler.isNetworkAvailable(this);
			if (hasConnection == false){					
				userMustClickOkay(getString(R.string.connectionErrorTitle), getString(R.string.errorUknownHost));				
			}
			else{
				final Context context = this;
				Dialogs.progressWithBackgroundTask(context, getString(R.string.connectToTC), new Dialogs.OnTaskListener<TCServerResponse>() {
	                public TCServerResponse taskInBackground(Context c, ProgressDialog progressHandler, AsyncTask<Void, Void, TCServerResponse> bgTask){
	                	boolean chkPaying = false;
	                	TCServerResponse result = null;
	                	if (ispremium_final){
	            			if (Tools.hasFullAccess(variant_current)){
	            				// Full version: just show the contents of the list
	            				result = ConnectionHandler.getWordIdsFullAccess(listId, bgTask);
	            			}
	            			else{	            			
	            				chkPaying = ConnectionHandler.isPayingSubscriber(uname, pword, version, deviceId, 30, bgTask);
	            						
	            				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
	            				// The flag is saved even when false, so a lapsed subscription
	            				// brings the banner back on the next public tab.
	            				edit.putBoolean("payingSubscriber", chkPaying);
	            				edit.commit();
	            				if (chkPaying){
	                            	// User has already upgraded to premium, so just show the contents of the list
	            					result = ConnectionHandler.getWordIds(uname, pword, listId, bgTask);	            					
	            				}	            				
	                            else{ 
	                            	// No upgraded account, so advice users to upgrade
	                            	result = new TCServerResponse(6, "");
	                            }	
	            			}
	                	}
	                	else{
	                		// Not premium, so go for it
	                		result = ConnectionHandler.getWordIds(uname, pword, listId, bgTask);
	                	}
	                	
	                	// The fields are written on the background thread. showActivity reads them
	                	// after finishOnMain runs on the UI thread.
	                	if (result.errorStatus == 0){
	                		wordIdsFromTrainchinese = result.wordIds;
	                		serverPassCode = result.code;
	                	}
	                	return result;
	                }  

	                public void finishOnMain(Context c, TCServerResponse result) {
	            		BrowseOfficialListsActivity.this.browseMyListButton.setClickable(true);
	                	if (result == null){
	                		userMustClickOkay(c.getString(R.string.loginFailed), c.getString(R.string.taskCancelled));
	    				}
	    				else{
	    					if (result.errorStatus == 0){
		            			// Opens MenuActivity with the list name, pass code and word ids
		            			// stored above.
		            			showActivity(MenuActivity.class, BrowseOfficialListsActivity.this.browseMyListButton);	
	    					}
	    					else if (result.errorStatus == 6){
	    						getWordIds(c.getString(R.string.connectionErrorTitle), c.getString(R.string.errorPleaseRetry), ispremium_final);
	    					}
	    					else if (result.errorStatus == 7 || result.errorStatus == 8){	    						
	    						userMustClickOkay(c.getString(R.string.connectionErrorTitle), c.getString(R.string.errorUknownHost));
	    					}
	    					else if (result.errorStatus == 5){
	    						userMustClickOkay(c.getString(R.string.loginFailed), result.message);
	    					}
	    					else{
	    						userMustClickOkay(c.getString(R.string.loginFailed), c.getString(R.string.errorUknownHost));
	    					}
	    				}	                	
                	}
                }, true).show();	              
			}           
		}	
	}
        

    public void buttonHandler(View v) {  	
		final Button b = (Button) v;
    	// Disabled while its action runs. Most branches re-enable it, and My Lists waits for its
    	// fetch to end. The browse button stays disabled because it becomes the active tab.
    	b.setClickable(false);
		switch (v.getId()) {
		case R.id.settings:
			showActivity(PreferencesActivity.class, b);
			break;
		case R.id.guide:
			showActivity(AboutActivity.class, b);
			break;
		case R.id.buttonTrainchinese:			
			String packageName = Tools.getTCpackageName(this); 
			if (Tools.packageExists(this, packageName)){			
				// If the app is installed, it is launched with CLEAR_TOP.
				Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else{
				Dialogs.yesNoDialog(this, 
						getString(R.string.tcNotFound), 
						getString(R.string.cantLoadTC),
		                new Dialogs.OnOkayListener() {
		                    @Override
		                    public void onOkay(Object extraInfo) {
		                    	try {
		                			// Starting from the base context rather than the activity
		                			// needs FLAG_ACTIVITY_NEW_TASK. When no app handles the market
		                			// intent, the catch opens the market link as a plain VIEW
		                			// intent instead.
		                			Intent marketIntent = Tools.getMarketIntent(ChineseListenerApp.getVariant(), packageName);
		                			marketIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
			                				Intent.FLAG_ACTIVITY_NEW_DOCUMENT|
			                				Intent.FLAG_ACTIVITY_NEW_TASK);
		                			getBaseContext().startActivity(marketIntent);
		                		} catch (ActivityNotFoundException e) {
		                			Log.e(TAG, "Failed to get the android market");

		                			String market_link = Tools.getMarketLink(ChineseListenerApp.getVariant(), packageName);
		                			Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(market_link));
		                			i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
		                				Intent.FLAG_ACTIVITY_NEW_DOCUMENT|
		                				Intent.FLAG_ACTIVITY_NEW_TASK);
		                			getBaseContext().startActivity(i);
		                		}    			
		                	}

		                    @Override
		                    public void onCancel(Object extraInfo) {
		                    	// Do nothing.
		                    }
		                }
				).show();
			}
			// Re-enabled at once, because the dialog handles its own outcome.
			b.setClickable(true);
			break;
		case R.id.btnBrowse:	
			tabToStructure(0);
			break;
		case R.id.btnMyWordlist:			
			listId = -1;            
            browseMyWordlist();
			break;
		case R.id.banner:
			listId = -1;
			// Passing this as listener makes onSubUpgraded receive the outcome.
			TCAppGalleryActivity.openUpgrade(this, 
					"com.quanetia.chineselistener", 
					ChineseListenerApp.getVariant(), 
					getString(R.string.upgrade_blurb), 
					getString(R.string.upgrade_account), 
					TCAppGalleryActivity.SUB_UPGRADE_VERIFY, 
					this);
			b.setClickable(true);
			break;
		default:
			Toast toast = Toast.makeText(this, getString(R.string.unknownBtn), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			b.setClickable(true);
			break;
		}
	}
    
    private void showActivity(Class<?> c, Button b) {
        Intent intent = new Intent(this, c);
        // Only MenuActivity gets extras, and it needs listId to be a group in the current store.
        if (c == MenuActivity.class) {
        	Bundle bundle = new Bundle();
            // getGroupWithID looks up listId, so this path runs only after a list tap has set it.
            String listName = store.getGroupWithID(listId).name;
            bundle.putString("list-name", listName);      
            bundle.putString("serverPassCode", serverPassCode);
            bundle.putStringArrayList("list-contents", wordIdsFromTrainchinese);
            intent.putExtras(bundle); 
        }
        b.setClickable(true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private void userMustClickOkay(String title, String msg) {
		Dialogs.confirmationDialog(BrowseOfficialListsActivity.this, title, msg).show();
    }

	@Override
	public void onSubUpgraded(int packageID, boolean upgraded, String username, String password, Date expiration) {
		// Only a successful upgrade saves the new credentials and sets payingSubscriber. A failed
		// one leaves the stored values as they were.
		if (upgraded){			
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BrowseOfficialListsActivity.this).edit();
            edit.putString("username", username);
            edit.putString("password", password);
            edit.putBoolean("payingSubscriber", upgraded);
            edit.commit();            
		}
	}

}
