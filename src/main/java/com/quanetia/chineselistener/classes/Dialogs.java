/*
 * Static factories that build the app's dialogs and return them unshown, wiring their buttons to
 * small callback interfaces. Simple prompts all go through yesNoAlert, which reuses the login
 * layout with its input fields hidden. progressWithBackgroundTask couples a progress dialog to an
 * AsyncTask that starts when the dialog is shown. editAccountDetails reads and writes the stored
 * username and password in the default shared preferences and, when a non-full variant switches
 * user, deletes stored data only after a second confirmation. upgradeDialog picks a store image
 * and store intent from the variant value.
 */
package com.quanetia.chineselistener.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.controllers.ChineseListenerApp;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.chineselistener.picker.NumberPicker;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

/**
 * A bunch of static dialogs.
 * 
 * You can create these dialogs either with callbacks or without,
 * Some styling for every dialog.
 * 
 */
public class Dialogs {

    // just declared an interface for it to be easier to work with anonymous inner classes
    public interface OnNumberChosenListener {
    	void onNumberChosen(int number);
    }
    
    public interface OnLanguageChosenListener {
    	void OnLanguageChosen(int languageSelectedId);
    }
    
    public interface OnOkayListener {
    	/**
    	 * Every call in this file passes null as valuesObj.
    	 */
    	void onOkay(Object valuesObj);
    	void onCancel(Object valuesObj);
    }
    
    
    public interface OnTaskListener<T> {
    	/**
    	 * Runs on the worker thread and gets the AsyncTask so it can poll isCancelled; its return
    	 * value goes to finishOnMain on the UI thread.
    	 */
    	T taskInBackground(Context context, ProgressDialog progres, AsyncTask<Void, Void, T> asyncTask);
    	// Used to finish this task in the main UI thread, maybe updating or changing the UI
    	void finishOnMain(Context context, T result);
    }
  
    /**
     * Creates a progress dialog with an AsyncTask for execution.
     * The task starts once the dialog is shown.
     * 
     * @param context
     * @param msg
     * @param task A task to perform in the background (giving msgs and callbacks accordingly
     * @param isCancelable should the progress dialog be cancelable?
     * @return The progress Dialog Created representing the timer of the background task
     */
    public static <T> ProgressDialog progressWithBackgroundTask(final Context context, String msg, final OnTaskListener<T> task, boolean isCancelable) {
    	final ProgressDialog progress = new ProgressDialog(context);
  	   	progress.setIndeterminate(true);
  	   	progress.setMessage(msg);
  	   	progress.setCanceledOnTouchOutside(false);
  	   	// Not cancellable by default; only isCancelable turns on back-button cancelling below.
  	   	progress.setCancelable(false);
  	   	
  	   	final AsyncTask<Void,Void,T> aTask = new AsyncTask<Void,Void,T>() {
				@Override
				protected void onPreExecute() {
				}
				@Override
				protected T doInBackground(Void... param) {
					return task.taskInBackground(context, progress, this);
				}
				@Override
				protected void onCancelled(T param) {
					// Routes cancellation through the normal finish path, so finishOnMain always
					// runs and receives null when the task was cancelled.
					this.onPostExecute(null);
				}
				@Override
				protected void onPostExecute(T result) {
					try {
						// Wrapped because the dialog may already be gone by the time the task
						// finishes; the callback must still run.
						progress.dismiss();
					} 
					catch (Exception e) {}
					task.finishOnMain(context, result);
				}
			};
			
  	   	// The task starts only when the dialog is shown, so callers must call show; an AsyncTask
  	   	// can execute only once, so the dialog should be shown once.
  	   	progress.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// To execute the task now that the progress has been created
					aTask.execute();
				}
			});
			
  	   	// If cancellable is true, then the dialog is made cancellable, and it sets a listener for it
  	   	if (isCancelable) {
  	   		progress.setCancelable(true);
  	   		progress.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Passing true interrupts the worker thread; onCancelled then dismisses the
					// dialog and calls finishOnMain with null.
					aTask.cancel(true);
				}
			});
  	   	}
  	   	return progress;
    }
    
    /**
     * Internal implementation for yes/no and simpler dialogs
     * 
     * @param context
     * @param title
     * @param msg
     * @param okMsg ok button's text
     * @param cancelMsg cancel button's text
     * @param listener called when either button is selected
     * @param cancel if true shows the ok button, if false hides it
     * @return AlertDialog with the message
     */
	private static AlertDialog yesNoAlert(final Context context, String title, String msg, String okMsg, String cancelMsg, 
			final OnOkayListener listener, boolean cancel) {
		// Builds on the login layout: the error-message view carries msg and the four credential
		// views are hidden.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
        //whole popupview
        ScrollView scrollView  = (ScrollView) inflater.inflate(R.layout.dialog_login, null);

        // login form for popup
        final LinearLayout popupLayout = (LinearLayout) scrollView.findViewById(R.id.popupLayout);
        TextView errorMessageView = (TextView) popupLayout.findViewById(R.id.loginErrorMsg);
        
        // removing login stuff if we are just asking, so they don't see it
        TextView usernametext = (TextView) popupLayout.findViewById(R.id.lblUsername); 
        usernametext.setVisibility(View.GONE);
        EditText usernameEditText = (EditText) popupLayout.findViewById(R.id.username);
        usernameEditText.setVisibility(View.GONE);
        TextView passwordtext = (TextView) popupLayout.findViewById(R.id.lblPassword);
        passwordtext.setVisibility(View.GONE);
        EditText passwordEditText = (EditText) popupLayout.findViewById(R.id.password);
        passwordEditText.setVisibility(View.GONE);
        
        errorMessageView.setText(msg);

        // Creating Alert Dialog with our view
        Builder dialogbox = new AlertDialog.Builder(context);
        dialogbox.setView(scrollView);
        dialogbox.setTitle(title);
        dialogbox.setCancelable(true);
        // When cancel is false only the negative button exists, so okMsg is ignored.
        if (cancel) {
	        dialogbox.setPositiveButton(okMsg,
		        		new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {
		        				if (listener != null)
		        					listener.onOkay(null);
		        				dialog.dismiss();
		        			}
		        		});
        }
        // Both buttons pass null to the listener and dismiss explicitly; a null listener just
        // closes the dialog.
        dialogbox.setNegativeButton(cancelMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onCancel(null);
				dialog.dismiss();
			}
		});
        
		return dialogbox.create();
	}
	
    public static Dialog getSmallDialog(final Context context, String title, String msg, String okMsg, String cancelMsg, final OnOkayListener listener) {
    	// A plain Dialog with no title bar, filled from the dialog_dontremind layout rather than
    	// an AlertDialog.
    	final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_dontremind);
    	
    	TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialogText);
    	dialogMessage.setText(msg);
    	
    	Button cancel = (Button) dialog.findViewById(R.id.smallCancel);
    	cancel.setText(cancelMsg);
    	// Cancel only dismisses; listener.onCancel is never called from this dialog.
    	cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	Button ok = (Button) dialog.findViewById(R.id.smallOK);
    	ok.setText(okMsg);
    	ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onOkay(null);
				dialog.dismiss();
			}
		});
    	
    	return dialog;
    }
	
	/**
	 * 
	 * @param context
	 * @param message - A message to show above the number picker
	 * @param listener - to be executed once the OK button has been clicked.
	 * @return - A dialog from which you can call a show method
	 */
	public static AlertDialog numberPickerDialog(final Context context, String message, final OnNumberChosenListener listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
        
        final LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_numberpicker, null);
        final TextView textView = (TextView) dialogView.findViewById(R.id.numberPickerText);
        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        
        textView.setText(message);
        
        Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(dialogView);
        // Not cancellable, so the OK button is the only way to close it.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// Focus is cleared before the value is read; with a null listener the value is
					// never read.
					numberPicker.clearFocus();
					listener.onNumberChosen(numberPicker.getCurrent());
				}
				dialog.dismiss();
			}
		});
        
        AlertDialog dialog = alertBuilder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        return dialog;
	}
	
	/**
	 * 
	 * @param context
	 * @param listener - to be executed once the OK button has been clicked.
	 * @return - A dialog from which you can call a show method
	 */
	public static AlertDialog languagePickerDialog(final Context context, final OnLanguageChosenListener listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);  
		final ScrollView rootView = (ScrollView) inflater.inflate(R.layout.dialog_language, null);
        
        Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(rootView);
        // Not cancellable, so OK is the only way out; the choice is read at click time, not
        // tracked as it changes.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// if a listener has been defined, calls it and sends it the language which was selected
				if (listener != null) {
					RadioGroup languageRadios = (RadioGroup) rootView.findViewById(R.id.languageRadios);
					// The listener gets a view id from the layout, not a language code; with no
					// radio checked Android returns -1.
					int languageSelectedId = languageRadios.getCheckedRadioButtonId();
					listener.OnLanguageChosen(languageSelectedId);
				}
				
				dialog.dismiss();
			}
		});
        
        AlertDialog dialog = alertBuilder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        return dialog;
	}
	
	/**
	 * Confirmation dialog with a single OK button
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @return The created dialog
	 */
	public static AlertDialog confirmationDialog(Context context, String title, String msg) {
		// Passes cancel=false, so only the negative button is added, labelled OK, and with no
		// listener it just dismisses.
		return yesNoAlert(context, title, msg, context.getString(R.string.yes), context.getString(R.string.ok), null, false);
	}
	
    /**
     * Confirmation dialog with a single OK button and a listener
     * 
     * @param context
     * @param title
     * @param msg
     * @param listener for when you press OK
     */
    public static AlertDialog confirmationDialog(Context context, String title, String msg, final OnOkayListener listener) {
    	// OK is the positive button, so it calls onOkay; no negative button is shown.
    	return yesNoAlert(context, title, msg, context.getString(R.string.ok), null, listener, true);
    }
    
    /**
     * Yes/No Dialog
     * 
     * @param context
     * @param title
     * @param msg
     * @param listener for when you press yes
     */
    public static AlertDialog yesNoDialog(Context context, String title, String msg, final OnOkayListener listener) {
    	// Yes triggers onOkay and No triggers onCancel, both with null.
    	return yesNoAlert(context, title, msg, context.getString(R.string.yes), context.getString(R.string.no), listener, true);
    }
    
    /**
     * Yes/No Dialog
     * 
     * @param context
     * @param title
     * @param msg
     * @param positive custom positive message
     * @param negative custom negative message
     * @param listener for when you press yes
     */
    public static AlertDialog yesNoDialog(Context context, String title, String msg, String positive, String negative, final OnOkayListener listener) {
    	return yesNoAlert(context, title, msg, positive, negative, listener, true);
    }
    
    /**
     * Create and returns edit account details dialog to be shown.
     * This dialog also stores into the preferences the entered values, and when
     * switching to a different user in a non-full version, deletes the previous
     * user's data after a confirmation being shown to user.
     * 
     * @param context
     * @param title
     * @param message
     * @param listener with what to do onOkay or onCancel
     * @return The created dialog
     */
    public static AlertDialog editAccountDetails(Context context, String title, String message, final OnOkayListener listener) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
		//whole popview
		ScrollView scrollView  = (ScrollView) inflater.inflate(R.layout.dialog_login, null);
		
		// login form for popup
		final LinearLayout popupLogin = (LinearLayout) scrollView.findViewById(R.id.popupLayout);
		
		TextView errorMessageView = (TextView) popupLogin.findViewById(R.id.loginErrorMsg);
		final EditText usernameEditText = (EditText) popupLogin.findViewById(R.id.username);
		final EditText passwordEditText = (EditText) popupLogin.findViewById(R.id.password);
		TextView extraMessageView = (TextView) popupLogin.findViewById(R.id.extraMsg);
		
		// retrieves the preference of the username/password we are using
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// sets boxes as the current values of our username and password
		usernameEditText.setText(preferences.getString("username", ""));
		// Boxes start with the stored values, or empty when none are stored.
		passwordEditText.setText(preferences.getString("password", ""));
		
		// the message may contain links, linkify it (make it clickable)
		SpannableString errorMessage = new SpannableString(message);
		// Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the message
		// clickable; the movement method is needed for taps to reach the links.
		Linkify.addLinks(errorMessage, Linkify.ALL);
		errorMessageView.setText(errorMessage);
		errorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// check if it's for wrong connection, show the extra message with links if it is
		if (title.compareTo(context.getString(R.string.connectionErrorTitle)) == 0) {
			SpannableString placements = new SpannableString(context.getString(R.string.trainchineseListsTitle));
			Linkify.addLinks(placements, Linkify.ALL);
			extraMessageView.setText(placements);
			extraMessageView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			extraMessageView.setVisibility(View.GONE);
		}
		
		Builder dialogbox = new AlertDialog.Builder(context);
		dialogbox.setView(scrollView);
		dialogbox.setTitle(title);
		// Not cancellable, so the user must choose OK or Cancel and the listener always hears one
		// of them.
		dialogbox.setCancelable(false);
		
		dialogbox.setNegativeButton(context.getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onCancel(null);
						dialog.dismiss();
					}		
				});
		
		dialogbox.setPositiveButton(context.getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	            		EditText textBoxUsername = (EditText) popupLogin.findViewById(R.id.username);
						EditText textBoxPassword = (EditText) popupLogin.findViewById(R.id.password);
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	            		
						// Example: stored name A, typed name B, variant not full: the deletion
						// prompt appears and nothing is saved yet; typing A again saves directly.
						int variant = ChineseListenerApp.getVariant();
	            		// if logging as a different user, 
	            		// delete the old books and show a message
	            		if (settings.getString("username", "-1").compareTo(textBoxUsername.getText().toString()) != 0 && !Tools.isFullVersion( variant ) ) {
		            		// Shown on top after this dialog closes; choosing No saves nothing and
		            		// calls neither listener method.
		            		Dialogs.yesNoAlert(context, context.getString(R.string.willDelete), context.getString(R.string.willDeleteDescription), context.getString(R.string.yes), context.getString(R.string.no), new OnOkayListener() {
						    	public void onCancel(Object valuesObj) {
						    	}
						    	public void onOkay(Object valuesObj) {
						    		// commits these values
				            		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						    		Editor editor = settings.edit();
						    		editor.putString("username", textBoxUsername.getText().toString());
						    		editor.putString("password", textBoxPassword.getText().toString());
						    		// New credentials are saved before the status check so
						    		// checkUserStatus can read them from preferences.
						    		editor.commit();
						    		
									// changes the user status and checks new user
									ConnectionHandler.checkUserStatus(context);

									// deletes all previous data from old user
						    		Tools.deleteDirectory(Tools.getBaseFolder(context));
						    		DAO.getInstance(context).deleteAllData();
						    		
						    		if (listener != null)
						    			listener.onOkay(null);
						    	}}, true).show();
				
	            		} else {
							// Same name or full variant: save straight away with no deletion and
							// no prompt.
							Editor editor = settings.edit();
	            			editor.putString("username", textBoxUsername.getText().toString());
		            		editor.putString("password", textBoxPassword.getText().toString());
		            		editor.commit();
		            		
		            		dialog.dismiss();
		            		
							if (listener != null)
								listener.onOkay(null);
	            		}
					}
				});  
		
		return dialogbox.create();
    }
    
    /**
     * Create and returns upgrade dialog to be shown.
     * 
     * @param context
     * @param variant
     * @return The created dialog
     */
    public static AlertDialog upgradeDialog(final Context context, final int variant) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
		//whole popview
		ScrollView scrollView  = (ScrollView) inflater.inflate(R.layout.dialog_upgrade, null);
		
		// layout for popup
		final LinearLayout popupLayout = (LinearLayout) scrollView.findViewById(R.id.popupLayout);
		
		Builder dialogbox = new AlertDialog.Builder(context);
		dialogbox.setView(scrollView);
		dialogbox.setTitle(R.string.upgrade_title);
		dialogbox.setCancelable(false);
		
		// The only button is the positive one, labelled Cancel, and it just dismisses.
		dialogbox.setPositiveButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}		
		});
		
		// Created before the switch so the store-button handlers below can dismiss this instance.
		final AlertDialog alertDialog = dialogbox.create();
		
		// change dialog content based on the store variant
		switch (variant) {
		// Variants not listed keep whatever image the layout sets.
		case TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY:
			// Google Play
			((ImageView) popupLayout.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.google_play);
			break;
		case TCAppGalleryActivity.VARIANT_LITE_AMAZON:
			// Amazon
			((ImageView) popupLayout.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.amazon);
			break;
		case TCAppGalleryActivity.VARIANT_LITE_SAMSUNG:
			// Samsung
			((ImageView) popupLayout.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.samsung);
			break;
		}
		
		popupLayout.findViewById(R.id.button_upgrade_store).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Strips a trailing "lite" only at the very end (\z), for example
				// com.quanetia.chineselistenerlite becomes com.quanetia.chineselistener; other
				// names pass unchanged.
				String packageName = context.getPackageName().replaceFirst("lite\\z", "");
				//redirect to the store to download full product
				Intent goMarket = Tools.getMarketIntent(variant, packageName);
	    		try {
	    			context.startActivity(goMarket);
	    		} catch (ActivityNotFoundException anfe) {
	    			// Fall back to the store's web link
	    			String link = Tools.getMarketLink(variant, "com.quanetia.trainchinese");
	    			// The web fallback always uses the fixed package com.quanetia.trainchinese,
	    			// not the name derived above.
	    			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)));
	    		}
	    		alertDialog.dismiss();
			};
		});
		
		// Opens a fixed web page in the browser and closes the dialog.
		popupLayout.findViewById(R.id.button_upgrade_sub).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// open the subscription web page
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example")));
				alertDialog.dismiss();
			};
		});
		
		return alertDialog;
    }
}
