/*
 * Shows a swipeable gallery of related apps with store links, and offers static helpers for store
 * links, an upgrade dialog and a server check of account details. Four parallel static arrays
 * (PACKAGES, PAGES, ICONS, DESCRIPTIONS) describe the gallery by index.
 * removePackagesAndSetAppIDOnce trims them for the variant, the language and the running package,
 * and sets APP_ID. Every public entry point calls it first, so the arrays and APP_ID are settled
 * before any count, dialog or request uses them. Account checking runs on an AsyncTask that
 * fetches the server date, sends a hashed password and an encrypted username, and maps the reply
 * to a VERIFY_* status.
 */
package com.quanetia.shared.appgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.ConnectionHandler;
import com.quanetia.shared.utils.TCStringUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * A gallery of the other apps, with links to their store pages.
 *
 */
public class TCAppGalleryActivity extends Activity {
	
	/**
	 * The alpha values / duration for description fading, based on ALPHA_ENABLED and ALPHA_DISABLED,
	 * and fading widgets in and out.
	 */
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Alpha targets for fades; ALPHA_DISABLED also seeds each page's stored alpha in onCreate and
	 * marks the previous/next buttons as unavailable.
	 */
	private static final float ALPHA_ENABLED = 1.0F, ALPHA_DISABLED = 0.5F;
	/**
	 * Amount a page's value can drop: setPageScale receives values between 1 - RATIO_SCALE and 1,
	 * so with 0.5 a page sits at 0.5 when off-centre and 1.0 when centred.
	 */
	private static final float RATIO_SCALE = 0.5F;
	
	// The view pager that will hold onto and respond to the user's page swipe/click/etc.
	private ViewPager pager;
	/**
	 * Caches one ImageView per page; sized from PAGES.length when the activity instance is
	 * created, after openGallery has already trimmed the arrays.
	 */
	private final ImageView pageViews[] = new ImageView[PAGES.length];
	
	// The descriptions of the contents of the packages (trainchinese, writerlite, audiotrainerlite, etc.)
	private static int[] DESCRIPTIONS = {
		R.string.app_gallery_trainchinese, R.string.app_gallery_writer, R.string.app_gallery_listener,
		R.string.app_gallery_pinyin, R.string.app_gallery_numbers
	};
	
	// The images associated with the packages (review screens).
	private static int[] PAGES = {
		R.drawable.app_gallery_trainchinese, R.drawable.app_gallery_writer, R.drawable.app_gallery_listener,
		R.drawable.app_gallery_pinyin, R.drawable.app_gallery_numbers
	};
	
	// The icons associated with the packages.
	private static int[] ICONS = {
		R.drawable.app_gallery_trainchinese_icon, R.drawable.app_gallery_writer_icon, R.drawable.app_gallery_listener_icon,
		R.drawable.app_gallery_pinyin_icon, R.drawable.app_gallery_numbers_icon
	};
	
	// The descriptions of the contents of the packages, the faded alpha.
	private float descriptionAlpha = 0F;
	
	// The page scales and alphas (for full and half).
	private float[] pageScales = new float[PAGES.length], pageAlphas = new float[PAGES.length];
	
	// The activity variant.
	private static final String EXTRA_VARIANT = "TCAppGalleryActivity.EXTRA_VARIANT";
	/**
	 * Stays -1 until onCreate reads the extra; -1 at that point makes onCreate throw.
	 */
	private int variant = -1;
	
	/**
	 * Status codes delivered to VerificationListener.onVerificationFinished;
	 * openUpgradeWithAccount maps each to a message, and any unlisted value gets the
	 * network-failure message.
	 */
	public static final int VERIFY_SUCCEEDED_PAYING_ACCOUNT = 0;
	public static final int VERIFY_SUCCEEDED_FREE_ACCOUNT = 1;
	public static final int VERIFY_FAILED_UNKNOWN_ACCOUNT = 2;
	public static final int VERIFY_FAILED_NETWORK = 3;
	public static final int VERIFY_FAILED_SERVER = 4;
	
	/**
	 * Values for the subUpgradeType argument of openUpgrade: WEBSITE makes the subscription button
	 * open the website, VERIFY makes it open the account form.
	 */
	public static final int SUB_UPGRADE_WEBSITE = 0;
	public static final int SUB_UPGRADE_VERIFY = 1;
	
	// The app's package.
	public static String APP_TRAINCHINESE = "com.quanetia.trainchinese";
	/**
	 * Package names serve both as gallery entries and as lookup keys in PACKAGES_AND_APP_IDS; each
	 * lite name is its full name plus "lite", which removePackagesAndSetAppIDOnce relies on.
	 */
	public static final String APP_NUMBER_TRAINER = "com.quanetia.numbertrainer";
	public static final String APP_NUMBER_TRAINER_LITE = "com.quanetia.numbertrainerlite";
	public static final String APP_PINYIN_TRAINER = "com.quanetia.pinyintrainer";
	public static final String APP_PINYIN_TRAINER_LITE = "com.quanetia.pinyintrainerlite";
	public static final String APP_CHINESE_WRITER = "com.quanetia.chinesewriter";
	public static final String APP_CHINESE_WRITER_LITE = "com.quanetia.chinesewriterlite";
	public static final String APP_AUDIO_TRAINER = "com.quanetia.chineselistener";
	public static final String APP_AUDIO_TRAINER_LITE = "com.quanetia.chineselistenerlite";
	
	// The app ID sent to the server; -1 until it has been set.
	private static int APP_ID = -1;
	
	// The packages that will be shown in the gallery.
	private static String[] PACKAGES = {
		APP_TRAINCHINESE,
		APP_CHINESE_WRITER_LITE,
		APP_AUDIO_TRAINER_LITE,
		APP_PINYIN_TRAINER_LITE,
		APP_NUMBER_TRAINER_LITE,
	};
	
	// The server URLs.
	public static final String URL_SERVER_DATE = ConnectionHandler.server() + "/v1/synch/search.php";
	/**
	 * Both endpoints are built from ConnectionHandler.server() when the class is initialized;
	 * verifyAccountDetails calls the date endpoint first and the verify endpoint second.
	 */
	public static final String URL_VERIFY = ConnectionHandler.server() + "/v1/synch/verifyUser.php";
	
	// Package names, each followed by its app ID.
	private static String[] PACKAGES_AND_APP_IDS = {
		APP_TRAINCHINESE, "11",
		APP_TRAINCHINESE + ".ru", "10",
		APP_TRAINCHINESE + ".es", "12",
		APP_PINYIN_TRAINER, "13",
		APP_PINYIN_TRAINER_LITE, "13",
		APP_NUMBER_TRAINER, "14",
		APP_NUMBER_TRAINER_LITE, "14",
		APP_CHINESE_WRITER, "15",
		APP_CHINESE_WRITER_LITE, "15",
		APP_AUDIO_TRAINER, "17",
		APP_AUDIO_TRAINER_LITE, "17",
	};
	
	// The various variants.
	public static final int VARIANT_FULL_GOOGLE_PLAY = 27;
	/**
	 * openStore and openUpgrade compare the variant against these; the full and lite variants of
	 * one store pick the same store link, and any unlisted value falls back to the default market
	 * link.
	 */
	public static final int VARIANT_FULL_AMAZON = 57;
	public static final int VARIANT_FULL_SAMSUNG = 87;
	public static final int VARIANT_FULL_BLACKBERRY = 117;
	
	public static final int VARIANT_LITE_GOOGLE_PLAY = 30;
	public static final int VARIANT_LITE_AMAZON = 60;
	public static final int VARIANT_LITE_SAMSUNG = 90;
	public static final int VARIANT_LITE_BLACKBERRY = 120;
	
	/**
	 * Opens a store (Google, Amazon, Samsung, etc.).
	 * 
	 * @param context The context to call StartActivity from.
	 * @param packageId The package to open the page for.
	 * @param variant The app variant (decides which store to use, etc.).
	 */
	public static void openStore(Context context, String packageId, int variant){
		// The URI depends on the store; the catch below is used only when no installed app handles
		// that URI.
		final Intent startIntent = new Intent(Intent.ACTION_VIEW);
		
		if (variant == VARIANT_FULL_AMAZON || variant == VARIANT_LITE_AMAZON) { // Amazon
			startIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageId));
		} else if (variant == VARIANT_FULL_SAMSUNG || variant == VARIANT_LITE_SAMSUNG) { // Samsung
			startIntent.setData(Uri.parse("samsungapps://ProductDetail/" + packageId));
		} else {
			startIntent.setData(Uri.parse("market://details?id=" + packageId));
		}
		
		try {
			context.startActivity(startIntent);
		} catch (ActivityNotFoundException e) {
			// Fallback web page for the package, tried only when the store-specific intent found
			// no handler.
			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://market.android.com/details?id=" + packageId)));
		}
	}
	
	/**
	 * Opens up the gallery. You should call this instead of starting the activity directly.
	 * 
	 * @param context The context to call StartActivity from.
	 * @param variant The app variant (decides which store to use, etc.).
	 */
	public static void openGallery(Context context, int variant){
		// Trims the package arrays and sets APP_ID first, so the seen count stored next and the
		// activity's pages both use the final list.
		removePackagesAndSetAppIDOnce(context, variant);
		Log.w("!!!", "OPENING GALLERY | APP ID: " + APP_ID + "; DEVICE: " + deviceIdentifier(context));
		// Stores the current package count as seen, which makes getPackageUnseenCount return 0
		// until the list grows.
		setPackageSeenCount(context, variant);
		// The variant travels as an extra; onCreate throws if it is missing.
		context.startActivity(new Intent(context, TCAppGalleryActivity.class).putExtra(EXTRA_VARIANT, variant));
	}
	
	/**
	 * Interface for an upgrade listener.
	 */
	public interface SubscriberUpgradeListener {
		/**
		 * Called when the subscriber's subscription is upgraded.
		 * 
		 * @param upgradeType The way this was upgraded (see SUB_UPGRADE_*).
		 * @param paying If the account is paying. Only valid if upgradeType is not SUB_UPGRADE_WEBSITE.
		 * @param username The account username. Only valid if upgradeType is SUB_UPGRADE_VERIFY.
		 * @param password The account password. Only valid if upgradeType is SUB_UPGRADE_VERIFY.
		 * @param expiration The expiration. Only valid if upgradeType is SUB_UPGRADE_VERIFY and paying is true.
		 */
		public void onSubUpgraded(int upgradeType, boolean paying, String username, String password, Date expiration);
	}
	
	/**
	 * Opens up the upgrade dialog.
	 * 
	 * @param context The context to call from.
	 * @param packageOfFullUpgrade The package that has the benefits of a full app (a full app package, e.g. trainchinese).
	 * @param variant The app variant (decides which store to use, etc.).
	 * @param blurbHTML The blurb that shows when opened.
	 * @param subUpgradeMessage The text of the subscription button.
	 * @param subUpgradeType The way this was upgraded (see SUB_UPGRADE_*).
	 * @param subUpgradeListener The listener called after an account upgrade.
	 */
	public static void openUpgrade(final Context context, final String packageOfFullUpgrade, final int variant, final String blurbHTML, final String subUpgradeMessage,
					final int subUpgradeType, final SubscriberUpgradeListener subUpgradeListener){
		// Settles the package arrays and APP_ID before the log line reads APP_ID and before the
		// store button uses the variant.
		removePackagesAndSetAppIDOnce(context, variant);
		Log.w("!!!", "OPENING UPGRADE | APP ID: " + APP_ID + "; DEVICE: " + deviceIdentifier(context));
		
		// Inflate the layout for upgrade.
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; its real parent is the dialog frame, which is reached in onShow
		// below.
		final View upgradeView = layoutInflater.inflate(R.layout.app_gallery_upgrade_dialog, null);
		
		// Create the dialog asking the user if he/she wants to upgrade.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(R.string.app_gallery_upgrade_title);
			dialogBuilder.setView(upgradeView);
			dialogBuilder.setPositiveButton(R.string.app_gallery_upgrade_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
		// Contents are wired in onShow because the view's parent frame exists only once the dialog
		// is on screen.
		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// Removes the dialog frame's padding so the custom layout fills it.
				final View parentView = (ViewGroup) upgradeView.getParent();
				parentView.setPadding(0, 0, 0, 0);
				
				// Show the blurb.
				final TextView textUpgradeBlurb = (TextView) upgradeView.findViewById(R.id.text_upgrade_blurb);
					textUpgradeBlurb.setText(Html.fromHtml(blurbHTML));
					// Without LinkMovementMethod the links produced by Html.fromHtml would be
					// shown but not clickable.
					textUpgradeBlurb.setMovementMethod(LinkMovementMethod.getInstance());
				
				// Show the store image.
				switch (variant){
					// Only lite variants get a store badge; every other variant keeps whatever
					// image the layout defines.
					case VARIANT_LITE_GOOGLE_PLAY: ((ImageView) upgradeView.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.google_play); break;
					case VARIANT_LITE_SAMSUNG: ((ImageView) upgradeView.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.samsung); break;
					
					case VARIANT_LITE_AMAZON: ((ImageView) upgradeView.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.amazon); break;
				}
				
				// Set the store listener.
				upgradeView.findViewById(R.id.button_upgrade_store).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Both buttons dismiss this dialog before leaving it, so it does not stay
						// behind the store page or the next dialog.
						alertDialog.dismiss();
						openStore(context, packageOfFullUpgrade, variant);
					}
				});
				
				// Set the subscription text.
				Button subButton = (Button) upgradeView.findViewById(R.id.button_upgrade_sub);
				subButton.setText(subUpgradeMessage);
				subButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
						// SUB_UPGRADE_WEBSITE opens the website; every other value opens the
						// account form, whose result reaches subUpgradeListener.
						if (subUpgradeType == SUB_UPGRADE_WEBSITE)
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.learning-app.example")));
						else openUpgradeWithAccount(context, variant, subUpgradeListener);
					}
				});
			}
		});
		alertDialog.show();
	}
	
	/**
	 * The account details verification listener interface.
	 */
	public static interface VerificationListener {
		/**
		 * status is one of the VERIFY_* codes; expiration is non-null only for
		 * VERIFY_SUCCEEDED_PAYING_ACCOUNT.
		 */
		public void onVerificationFinished(final int status, final String username, final String password, final Date expiration);
	}
	
	/**
	 * Checks account details against a server. The listener's onVerificationFinished method is called when done.
	 * 
	 * @param context The context to call from.
	 * @param variant The app variant (decides which store to use, etc.).
	 * @param username The username to check.
	 * @param password The password to check.
	 * @param timeout The timeout to use for server connections.
	 * @param listener The listener to be called if there's a status.
	 */
	public final static void verifyAccountDetails(final Context context, final int variant, final String username, final String password, final int timeout, final VerificationListener listener){
		// APP_ID must be set before the background task builds the request URL from it.
		removePackagesAndSetAppIDOnce(context, variant);
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.app_gallery_upgrade_connecting));
		
		// Show the progress dialog.
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// The background task starts only once the progress dialog is on screen, so the dialog
			// is always showing before onPostExecute dismisses it.
			@Override
			public void onShow(DialogInterface dialog) {
				new AsyncTask<Void, Void, Pair<Integer, Date>>() {
					@Override
					protected Pair<Integer, Date> doInBackground(Void... paramArray) {
						// Make the HTTP client that will be used to connect
						// to the internet.
						final BasicHttpParams parameters = new BasicHttpParams();
						// A timeout of 0 or less leaves the HttpClient defaults in place;
						// openUpgradeWithAccount passes 0.
						if (timeout > 0){
							HttpConnectionParams.setConnectionTimeout(parameters, timeout);
							HttpConnectionParams.setSoTimeout(parameters, timeout);
						}
						final HttpClient client = new DefaultHttpClient(parameters);
						
						// Get the server date first.
						Pair<Integer, Date> result = null;
						try {
							// BasicResponseHandler throws an IOException subclass for HTTP status
							// 300 and above, so an error status ends in the catch below as a
							// network failure.
							String connectionResponse = client.execute(new HttpGet(URL_SERVER_DATE), new BasicResponseHandler());
							// The date reply must contain a tab; its first field is the server's
							// Unix time as text. The same text goes into the hash and into the
							// date parameter, so the server sees matching values.
							if (connectionResponse == null || connectionResponse.indexOf("\t") == -1) {
								result = new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
							} else {
								String currentDateUnix = connectionResponse.split("\t")[0];
								
								// Make sure the details are ok.
								final String identifier = deviceIdentifier(context);
								// The password itself is not sent; only its hash combined with the
								// server date goes into the URL.
								final String authentication = TCStringUtils.hashTwoStringsForServer(password, currentDateUnix);
								final String accountEncrypted = encrypt(username).trim();
								
								// Build the link used to check account details and try to connect.
								String accountCheckUrl = null;
								// Every value is URL-encoded because the Base64 username can
								// contain +, / and =, which a query string would otherwise alter.
								accountCheckUrl = URL_VERIFY
												// The app ID.
												+ "?tcAppId=" + APP_ID
												
												// The device ID.
												+ "&deviceId=" + URLEncoder.encode(identifier, "utf-8")
												
												// The encrypted username.
												+ "&encUser=" + URLEncoder.encode(accountEncrypted, "utf-8")
												
												// The authentication hash.
												+ "&auth=" + URLEncoder.encode(authentication, "utf-8")
												
												// Give the server the current date.
												+ "&date=" + URLEncoder.encode(currentDateUnix, "utf-8");
												
								// The reply is matched by substring in a fixed order:
								// UnknownAccount first, then PayingAccount (which also needs a
								// tab), then FreeAccount; anything else counts as a server
								// failure.
								String connectionCheck = client.execute(new HttpGet(accountCheckUrl), new BasicResponseHandler());
								if (connectionCheck == null) {
									result = new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
								} else if (connectionCheck.contains("UnknownAccount")){
									// show that the account details are wrong 
									result = new Pair<Integer, Date>(VERIFY_FAILED_UNKNOWN_ACCOUNT, null);
								} else if (connectionCheck.contains("PayingAccount") && connectionCheck.indexOf('\t') > -1){
									// get the expiration unix epoch
									String expirationStr = connectionCheck.split("\t")[1];
									// The second tab-separated field is seconds since the epoch;
									// multiplying by 1000 gives the milliseconds Date expects,
									// e.g. 60 becomes 60000.
									long expirationLong = Long.parseLong(expirationStr) * 1000L;
									Date expiration = new Date(expirationLong);
									result = new Pair<Integer, Date>(VERIFY_SUCCEEDED_PAYING_ACCOUNT, expiration);
								} else if (connectionCheck.contains("FreeAccount")){
									result = new Pair<Integer, Date>(VERIFY_SUCCEEDED_FREE_ACCOUNT, null);
								} else result = new Pair<Integer, Date>(VERIFY_FAILED_SERVER, null);
							}
						} catch (IOException e) {
							// Covers connection failures, timeouts and HTTP error statuses alike.
							result = new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
						} finally { // Shutdown and return.
							// Shutting down the connection manager releases the client's
							// connections on every path, failures included.
							client.getConnectionManager().shutdown();
						}
						
						// Every path that reaches here has set result, so onPostExecute always
						// receives a pair.
						return result;
					}
					
					@Override
					protected void onPostExecute(Pair<Integer, Date> result) {
						// Get rid of the progress dialog and do the callback.
						try { progressDialog.dismiss(); } catch (Exception e) {}
						// Runs on the main thread; the dismiss above is wrapped so a failure there
						// cannot stop this callback. Username and password are handed back
						// unchanged so callers can store them or refill the form.
						listener.onVerificationFinished(result.first, username, password, result.second);
					}
				}.execute();
			}
		});
		// Showing the dialog triggers onShow, which starts the request.
		progressDialog.show();
	}
	
	/**
	 * Helper method if you don't have username/password info.
	 * 
	 * @param context The context to call from.
	 * @param variant The app variant (decides which store to use, etc.).
	 * @param subUpgradeListener The listener called after an account upgrade.
	 */
	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener){
		// Opens the account form with both fields empty.
		openUpgradeWithAccount(context, variant, subUpgradeListener, null, null);
	}

	/**
	 * Opens up a view that asks for username/password.
	 * 
	 * @param context The context to call from.
	 * @param variant The app variant (decides which store to use, etc.).
	 * @param subUpgradeListener The listener called after an account upgrade.
	 * @param username The username to fill in, or null.
	 * @param password The password to fill in, or null.
	 */
	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener, final String username, final String password){
		removePackagesAndSetAppIDOnce(context, variant);
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate the view AND put in in a scroll view (if the user has a small screen).
		final ScrollView scrollView = new ScrollView(context);
		final LinearLayout commonLayout = (LinearLayout) layoutInflater.inflate(R.layout.app_gallery_account_dialog, null);
		// The scroll view lets the form scroll when the screen is too short to show it whole.
		scrollView.addView(commonLayout);
		
		// Set some initial values.
		if (username != null) ((EditText) commonLayout.findViewById(R.id.editUsername)).setText(username);
		if (password != null) ((EditText) commonLayout.findViewById(R.id.editPassword)).setText(password);
		
		// Create the alert dialog with all of the details.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(scrollView);
		// Not cancelable, so the dialog closes only through its buttons.
		dialogBuilder.setCancelable(false);
		final AlertDialog alertDialog = dialogBuilder.create();
		
		// Handle button presses.
		final String language = context.getString(R.string.app_gallery_language_code);
		// The install target depends on the language resource: "en" keeps the base package, while
		// "ru" gives the base package plus ".ru".
		final String installPackage = APP_TRAINCHINESE + (language.equals("en") ? "" : ("." + language));
		
		// One listener serves all four buttons and dispatches on the clicked view's id.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Which button did the user click.
				if (v.getId() == R.id.btnAccount) {
					// Open up the website.
					alertDialog.dismiss();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.learning-app.example")));
				} else if (v.getId() == R.id.btnInstall){
					alertDialog.dismiss();
					openStore(context, installPackage, variant);
				} else if (v.getId() == R.id.btnCancel) {
					// Just get rid of the dialog.
					alertDialog.dismiss();
				} else if (v.getId() == R.id.btnSubmit) {
					// Get the username / password first.
					final String username = (v.getId() == R.id.btnSubmit) ? ((EditText) commonLayout.findViewById(R.id.editUsername)).getText().toString() : "";
					final String password = (v.getId() == R.id.btnSubmit) ? ((EditText) commonLayout.findViewById(R.id.editPassword)).getText().toString() : "";
					
					// With an empty field only an alert appears; the form stays open because it
					// has not been dismissed yet.
					if (username.length() == 0 || password.length() == 0) {
						// Tell the user that the length is zippo.
						upgradeAlert(context, R.string.app_gallery_verify_failed_empty, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
					} else {
						// Then see if the account details are correct.
						alertDialog.dismiss();
						// The form is dismissed before the check and, on failure, reopened below
						// with the entered values. A timeout of 0 keeps the client defaults.
						verifyAccountDetails(context, variant, username, password, 0, new VerificationListener() {
							@Override
							public void onVerificationFinished(final int status, final String username, final String password, final Date expiration) {
								// Get the title text first.
								final int msgId;
								// Maps the status to a message; any status not listed is treated
								// as a network failure.
								switch (status){
									case VERIFY_SUCCEEDED_PAYING_ACCOUNT: msgId = R.string.app_gallery_verify_succeeded_paid; break;
									case VERIFY_SUCCEEDED_FREE_ACCOUNT: msgId = R.string.app_gallery_verify_succeeded_free; break;
									case VERIFY_FAILED_UNKNOWN_ACCOUNT: msgId = R.string.app_gallery_verify_failed_user; break;
									case VERIFY_FAILED_SERVER: msgId = R.string.app_gallery_verify_failed_server; break;
									case VERIFY_FAILED_NETWORK: default: msgId = R.string.app_gallery_verify_failed_network; break;
								}
								
								// Make the alert dialog only with an "OK" button.
								upgradeAlert(context, msgId, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The listener hears every outcome once the user presses
										// OK; paying is true only for a paying account, and only
										// then is expiration non-null.
										if (status == VERIFY_SUCCEEDED_PAYING_ACCOUNT) subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, true, username, password, expiration);
										else {
											subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, false, username, password, expiration);
											// Any failure reopens the form prefilled with the same
											// username and password so the user can retry; a free
											// account ends the flow here.
											if (status != VERIFY_SUCCEEDED_FREE_ACCOUNT) openUpgradeWithAccount(context, variant, subUpgradeListener, username, password);
										}
									}
								});
							}
						});
					} 
				} 
			}
		};
		
		// Handle button presses.
		((Button) commonLayout.findViewById(R.id.btnAccount)).setOnClickListener(clickListener);
		((Button) commonLayout.findViewById(R.id.btnInstall)).setOnClickListener(clickListener);
		((Button) commonLayout.findViewById(R.id.btnSubmit)).setOnClickListener(clickListener);
		((Button) commonLayout.findViewById(R.id.btnCancel)).setOnClickListener(clickListener);
		
		alertDialog.show();
	}
	
	/**
	 * Shows a simple dialog which only has an "OK" button.
	 * 
	 * @param context The context to be used.
	 * @param messageId The message ID to be used.
	 * @param clickListener The click listener.
	 */
	private final static void upgradeAlert(final Context context, final int messageId, final DialogInterface.OnClickListener clickListener){
		// Create the alert dialog with all of the details.
		new AlertDialog.Builder(context).setTitle(R.string.app_gallery_upgrade_title)
				.setMessage(messageId).setCancelable(false)
				.setNeutralButton(context.getString(R.string.app_gallery_upgrade_close), clickListener)
			.create().show();
	}
	
	/**
	 * Gets a string that represents the user's device or hardware ID.
	 * 
	 * @param context The context whose content resolver is used to read the Android ID.
	 * @return The last 16 characters of a hash of the Android ID, the serial number, or the build properties.
	 */
	private static String deviceIdentifier = null;
	/**
	 * Cached after the first call, and synchronized so concurrent first calls compute it only
	 * once. Sources are tried in turn until one gives a usable value: ANDROID_ID, Build.SERIAL,
	 * the ro.serialno property, then a concatenation of build fields.
	 */
	public final static synchronized String deviceIdentifier(final Context context) {
		if (deviceIdentifier != null) return deviceIdentifier;
		
		// See if the device ID is present
		deviceIdentifier = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Rejected values are reset to null so the next source is tried.
		if ("9774d56d682e549c".equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
			// Ignore this non-unique ID/broken ID
			deviceIdentifier = null;
		}

		// See if the serial can be used
		if (deviceIdentifier == null){
			try {
				// Read by reflection; any exception leaves the value null for the next source.
				Field field = Build.class.getDeclaredField("SERIAL");
				field.setAccessible(true);
				deviceIdentifier = field.get(Build.class).toString();
			} catch (Exception e){
			}
		}
		// This check runs whichever source produced the value, so an "unknown" or empty result
		// also falls through.
		if ("unknown".equals(deviceIdentifier) || "".equals(deviceIdentifier)){
			deviceIdentifier = null;
		}
		
		// See if there's a serial system property
		if (deviceIdentifier == null){
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// The second argument is the value returned when the property is unset; comparing
				// against that same string treats an unset property as absent.
				deviceIdentifier = (String) get.invoke(c, "ro.serialno", "00000000000");
				if ("00000000000".equals(deviceIdentifier) || "".equals(deviceIdentifier)){
					deviceIdentifier = null;
				}
			} catch (Exception e){
			}
		}
		
		// Last option uses everything except date
		if (deviceIdentifier == null){
			// Last resort, reached only when every earlier source failed; it always yields a
			// non-null string.
			deviceIdentifier = Build.BOARD + Build.BRAND + Build.ID + Build.MODEL + Build.TAGS + Build.USER + Build.PRODUCT + Build.TYPE;
		}
		
		// Now hash the device id so it's not too long
		deviceIdentifier = TCStringUtils.hashSingleStringForServer(deviceIdentifier);
		
		// Keep only the last 16 characters.
		deviceIdentifier = deviceIdentifier.substring(Math.max(deviceIdentifier.length() - 16, 0), deviceIdentifier.length());

		// The result is at most 16 characters: a 40-character hash keeps its last 16 (indexes 24
		// to 39), and a shorter one is kept whole because the start index is floored at 0. Later
		// calls return this cached value.
		return deviceIdentifier;
	}
	
	private static final String AS_KEY = "AES_KEY_PLACEHOLDER_32_BYTES....";
	/**
	 * Built on first use and reused for every call; doFinal returns a cipher to its initialized
	 * state, so each call starts from the same setup.
	 */
	private static Cipher asCipher = null;
	
	/**
	 * Encrypts the UTF-8 bytes of in with AES/CBC/PKCS5Padding and returns the result as Base64
	 * text; verifyAccountDetails sends it as encUser. Any failure yields an empty string.
	 */
	public static String encrypt(final String in) {
	    if (asCipher == null){
        	try {
            	// Make the key that will be used for encryption of data.
    			IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
    			SecretKeySpec key = new SecretKeySpec(AS_KEY.getBytes(), "AES");
    			// If this throws, asCipher stays null, doFinal below fails and the method returns
    			// an empty string; setup is tried again on the next call.
    			asCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    			asCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
    		} catch (Exception e){
        		e.printStackTrace();
    		}
	    }
	    
        try {
        	// Padding rounds the ciphertext up to whole 16-byte blocks, e.g. 5 input bytes give 16
        	// bytes, which base64 turns into 24 characters.
        	return new String(base64(asCipher.doFinal(in.getBytes("UTF-8"))));
        } catch (Exception e){
        	return "";
        }
	}
	
	/**
	 * Replaces a package at runtime.
	 * 
	 * @param packageToRemove The package to replace.
	 * @param newPackage The package to replace it with.
	 */
	private static void modifyPackage(String packageToRemove, String newPackage) {
		// Replaces only the first match, in place, and does nothing if the package is absent;
		// PAGES, ICONS and DESCRIPTIONS are left alone, so the entry keeps its image and text.
		for (int packageIndex = 0; packageIndex < PACKAGES.length; ++packageIndex){
			if (packageToRemove.equals(PACKAGES[packageIndex])) {
				PACKAGES[packageIndex] = newPackage;
				return;
			}
		}
	}
	
	/**
	 * Removes a package, along with its page, icon and description, at runtime.
	 * 
	 * @param packageToRemove The package to remove.
	 * @return Always -1.
	 */
	private static int removePackage(String packageToRemove){
		// The four arrays are parallel, so the same index is dropped from each to keep them
		// aligned. Each removal replaces the arrays with shorter copies; an absent package leaves
		// them unchanged.
		for (int packageIndex = 0; packageIndex < PACKAGES.length; ++packageIndex){
			if (packageToRemove.equals(PACKAGES[packageIndex])){
				// Remove the package's page, icon, and description.
				PACKAGES = (String[]) remove(PACKAGES, packageIndex);
				PAGES = (int[]) remove(PAGES, packageIndex);
				ICONS = (int[]) remove(ICONS, packageIndex);
				DESCRIPTIONS = (int[]) remove(DESCRIPTIONS, packageIndex);
			}
		}
		
		return -1;
	}
	
	/**
	 * Removes an element at an index (since PACKAGES, PAGES, ICONS, etc., are just arrays).
	 * 
	 * @param array The array to remove an element from.
	 * @param index The index of the element to remove.
	 * @return The same array if the index is invalid, or the array with the element removed if the index is valid.
	 */
    private static Object remove(Object array, int index) {
	    // Works on any array type through reflection, so one helper serves both String[] and
	    // int[]; callers cast the result back.
	    int length = Array.getLength(array);
	    
	    // An out-of-range index returns the original array itself, not a copy.
	    if ((index < 0) || (index >= length)) {
	        return array;
	    }

 	    // Example: removing index 1 from a length-5 array copies element 0, then elements 2 to 4
 	    // into positions 1 to 3 of a length-4 array.
 	    Object result = Array.newInstance(array.getClass().getComponentType(), length - 1);
	    System.arraycopy(array, 0, result, 0, index);
	    
	    // When the last element is removed there is nothing after it to copy.
	    if (index < length - 1) {
	        System.arraycopy(array, index + 1, result, index, length - index - 1);
	    }

	    return result;
    }
	
	/**
	 * Gets the number of packages for the store.
	 * 
	 * @return The number of packages. 
	 */
	public static int getPackageCount(Context context, int variant){
		// Trims first, so the count matches what the gallery will actually show.
		removePackagesAndSetAppIDOnce(context, variant);
		return PACKAGES.length;
	}
	
	/**
	 * The preference that will be used to see how many packages have been viewed.
	 */
	private static final String PREF_PACKAGE_SEEN_COUNT = "PREF_PACKAGE_SEEN_COUNT";
	
	/**
	 * @param context The context to check packages for.
	 * @param variant The app variant for the store.
	 * @return The number of packages the user has not seen.
	 */
	public static int getPackageUnseenCount(Context context, int variant){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Floored at 0 so a list that shrank since the last visit never gives a negative count;
		// e.g. 4 packages with 2 seen gives 2, and with 5 seen gives 0.
		return Math.max(getPackageCount(context, variant) - prefs.getInt(PREF_PACKAGE_SEEN_COUNT, 0), 0);
	}
	
	/**
	 * Sets the number of packages the user has seen.
	 * 
	 * @param context The context to check packages for.
	 * @param variant The app variant for the store.
	 * @return The number of packages set.
	 */
	private static int setPackageSeenCount(Context context, int variant){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = prefs.edit();
		final int packageSeen = getPackageCount(context, variant);
		edit.putInt(PREF_PACKAGE_SEEN_COUNT, packageSeen);
		// commit writes synchronously, so the value is stored before the gallery activity starts.
		edit.commit();
		return packageSeen;
	}
	
	/**
	 * Once only: adjusts the package list to the variant and language, sets the app ID,
	 * and removes this app's own packages from the gallery.
	 */
	private synchronized static void removePackagesAndSetAppIDOnce(Context context, int variant){
		// APP_ID doubles as the done flag: once set, later calls return at once. If the running
		// package is not in PACKAGES_AND_APP_IDS, APP_ID stays -1 and the adjustments run again on
		// the next call.
		if (APP_ID != -1) return;

		final String language = context.getString(R.string.app_gallery_language_code);
		
		// These variants drop every lite entry, so only full apps are listed.
		if (variant == VARIANT_LITE_BLACKBERRY || variant == VARIANT_FULL_BLACKBERRY){
			// Remove all lite versions.
			removePackage(APP_CHINESE_WRITER_LITE);
			removePackage(APP_AUDIO_TRAINER_LITE);
			removePackage(APP_PINYIN_TRAINER_LITE);
			removePackage(APP_NUMBER_TRAINER_LITE);
		}
		
		// Modify trainchinese's package if the language isn't English/a supported language with no .extension.
		final String packageOfApp = context.getPackageName();
		
		// Only these store variants swap the trainchinese entry for a language-specific package,
		// chosen by the language resource.
		if (variant == VARIANT_LITE_GOOGLE_PLAY || variant == VARIANT_FULL_GOOGLE_PLAY || variant == VARIANT_LITE_AMAZON || variant == VARIANT_FULL_AMAZON){
			// Set correct trainchinese package.
			if (language.equals("ru")) modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE + ".ru");
			else if (language.equals("es")) modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE + ".es");
		}
		
		// At this point, use PACKAGES_AND_APP_IDS to set the app ID.
		for (int packageIndex = 0; packageIndex < PACKAGES_AND_APP_IDS.length; packageIndex += 2){
			// The table holds name/ID pairs, so the loop steps by 2 and reads the ID at index + 1;
			// e.g. com.quanetia.pinyintrainerlite sits at index 8 and gives APP_ID 13.
			if (packageOfApp.equals(PACKAGES_AND_APP_IDS[packageIndex])){
				APP_ID = Integer.parseInt(PACKAGES_AND_APP_IDS[packageIndex + 1]);
				break;
			}
		}
		
		// Remove the actual package name.
		removePackage(packageOfApp);
		
		// Remove the lite version.
		removePackage(packageOfApp + "lite");
		
		// Remove the trainchinese base package.
		if (packageOfApp.endsWith(".es") || packageOfApp.endsWith(".ru")){
			// The gallery never lists the running app: its own package and its lite form are
			// removed above, and a .es or .ru package also removes its base, e.g.
			// com.quanetia.trainchinese.ru drops its last 3 characters and removes
			// com.quanetia.trainchinese.
			removePackage(packageOfApp.substring(0, packageOfApp.length() - 3));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		// A missing intent or extra leaves variant at -1, which the next line rejects.
		if (intent != null) variant = intent.getIntExtra(EXTRA_VARIANT, -1);
		if (variant == -1) throw new RuntimeException("Can't initialize gallery activity without a variant. Call TCAppGallery.openGallery instead.");
		// Must run before the PAGES-based loop and adapter below, since it can shrink the arrays.
		removePackagesAndSetAppIDOnce(this, variant);
		
		// Show the activity.
		setContentView(R.layout.app_gallery_activity);
		
		// Set where the pages will be when empty (some scale, some alpha).
		for (int pageIndex = 0; pageIndex < PAGES.length; ++pageIndex){
			// Every page starts at the off-centre value, so the first fade from setPageScale
			// starts at 0.5.
			pageScales[pageIndex] = RATIO_SCALE;
			pageAlphas[pageIndex] = ALPHA_DISABLED;
		}
		
		pager = (ViewPager) findViewById(R.id.app_gallery_pager);
		
		// Keep two pages on each side loaded.
		pager.setOffscreenPageLimit(2);
		
		// The buttons that allow the user to navigate the pager.
		final View previousButton = findViewById(R.id.app_gallery_previous);
		final View nextButton = findViewById(R.id.app_gallery_next);
		
		// Clicking on the buttons switches between pages.
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ViewPager clamps out-of-range items, so a press at either end does nothing; the
				// buttons are also disabled there.
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		});
		// The pager starts at page 0, so previous starts disabled; onPageSelected keeps both
		// buttons in step afterwards.
		fadeSetEnabled(previousButton, false);
		
		// Set the view page listeners. Make sure the buttons fade in/out correctly.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			/**
			 * This method will be invoked when a new page becomes selected. Animation is not necessarily complete.
			 * 
			 * @param position Position index of the new selected page.
			 */
			public void onPageSelected(int position) {
				// Update the previous and next button fade states.
				fadeSetEnabled(previousButton, position > 0);
				// fadeEnable and fadeDisable return early when the state already matches, so
				// repeated selections do not restart the fade.
				fadeSetEnabled(nextButton, position < PAGES.length - 1);
			}
			
			/**
			 * This method will be invoked when the current page is scrolled, either as part of a programmatically
			 * initiated smooth scroll or a user initiated touch scroll.
			 * 
			 * @param position Position index of the first page currently being displayed. Page position+1 will be visible
			 * 					if positionOffset is nonzero.
			 * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
			 * @param positionOffsetPixels Value in pixels indicating the offset from position.
			 */
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				// Update the title.
				setDescription(Math.round(position + positionOffset));
				
				// Update the title alpha.
				if (positionOffset < 0.5){
					// Scrolling from this item to the next.
					setDescriptionAlpha(ALPHA_ENABLED - (2.0F * positionOffset));
				} else {
					// Scrolling from the next item to this one.
					setDescriptionAlpha(2.0F * (positionOffset - 0.5F));
				}
				
				// Set the page scale for the current and next pages.
				setPageScale(position, (RATIO_SCALE * (1.0F - positionOffset)) + (1.0F - RATIO_SCALE));
				// The two values always sum to 1.5 with RATIO_SCALE 0.5: at offset 0.25 the
				// current page gets 0.875 and the next 0.625. The description fades to 0 at offset
				// 0.5 (0.25 and 0.75 both give 0.5), and Math.round(position + 0.5) rounds up
				// there, so its text swaps while invisible.
				setPageScale(position + 1, (RATIO_SCALE * (positionOffset)) + (1.0F - RATIO_SCALE));
			}
			
			/**
			 * Called when the scroll state changes. Useful for discovering when the user begins dragging,
			 * when the pager is automatically settling to the current page, or when it is fully stopped/idle.
			 * 
			 * @param state The new scroll state.
			 */
			public void onPageScrollStateChanged(int state) {
				// If the page has completely scrolled, make sure that
				// aside from the current item (which must be fully shown),
				// the other two MUST be half-shown.
				if (state == ViewPager.SCROLL_STATE_IDLE){
					// At rest the description is fully shown and the current page is set to 1.0,
					// with its neighbours at RATIO_SCALE, correcting any value left from
					// mid-scroll.
					setDescriptionAlpha(ALPHA_ENABLED);
					setPageScale(pager.getCurrentItem(), ALPHA_ENABLED);
					// Neighbours outside the list are ignored by setPageScale's bounds check.
					setPageScale(pager.getCurrentItem() - 1, RATIO_SCALE);
					setPageScale(pager.getCurrentItem() + 1, RATIO_SCALE);
				}
			}
		});
		
		// Make the pager's adapter.
		final PagerAdapter pagerAdapter = new PagerAdapter() {
			/**
			 * @return The number of pages to be displayed (according to the number of pages).
			 */
			public int getCount() { return PAGES.length; }
			// Each ImageView is created once and cached in pageViews; when ViewPager asks for a
			// page again after destroyItem, the cached view is re-added instead of rebuilt.
			public Object instantiateItem(View container, int position) {
				if (pageViews[position] != null){
					((ViewPager) container).addView(pageViews[position], 0);
					return pageViews[position];
				} else {
					final ImageView imageView = new ImageView(TCAppGalleryActivity.this);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageResource(PAGES[position]);
					((ViewPager) container).addView(imageView, 0);
					// Cached before setPageScale is called, because that method ignores pages with
					// no view.
					pageViews[position] = imageView;
					
					// The first page starts fully shown, the others half-shown.
					setPageScale(position, position == 0 ? ALPHA_ENABLED : RATIO_SCALE);
					return imageView;
				}
			}
			// Only detaches the view; the ImageView stays in pageViews for reuse.
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so identity comparison
				// is enough.
				return view == object;
			}
		};
		pager.setAdapter(pagerAdapter);
		
		// Set the current item.
		pager.setCurrentItem(0);
		// onPageScrolled has not run yet, so the first description and icon are set directly.
		setDescription(0);
		
		// The install button opens the store page of the current app.
		final Button button = (Button) findViewById(R.id.app_gallery_install);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Relies on PACKAGES and PAGES having the same length and order, since the pager
				// index serves both.
				openStore(TCAppGalleryActivity.this, PACKAGES[pager.getCurrentItem()], variant);
			}
		});
		
		// Each social button opens its page through a plain VIEW intent.
		findViewById(R.id.app_gallery_twitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/learningapp")));
			}
		});
		
		findViewById(R.id.app_gallery_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/learningapp")));
			}
		});
		
		findViewById(R.id.app_gallery_vk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vk.com/learningapp")));
			}
		});
		
		// Replaces the pager's internal scroller so every page change takes 500 ms; done last,
		// after the adapter is set.
		new FixedSpeedScroller(this, 500).makeScrollerOfViewPager(pager);
	}
	
	/**
	 * Sets the icon and description for the status.
	 * 
	 * @param page The page to show on the pager.
	 */
	private void setDescription(int page){
		// Clamps to a valid index, e.g. -1 becomes 0 and a value past the end becomes the last
		// page; Math.round in onPageScrolled can reach one past the current page.
		page = Math.max(Math.min(page, DESCRIPTIONS.length - 1), 0);
		((TextView) findViewById(R.id.app_gallery_description_text)).setText(DESCRIPTIONS[page]);
		((ImageView) findViewById(R.id.app_gallery_description_icon)).setImageResource(ICONS[page]);
	}
	
	/**
	 * Sets the alpha for the description layout, fading from its current alpha to the new one.
	 * This method should be called as the pager moves from one item to the other.
	 */
	private void setDescriptionAlpha(final float newAlpha){
		// The fade starts from the stored alpha and the new value is stored afterwards, so
		// successive calls chain; fadeFromTo's fill-after keeps each end value visible.
		fadeFromTo(findViewById(R.id.app_gallery_description), descriptionAlpha, newAlpha);
		descriptionAlpha = newAlpha;
	}
	
	/**
	 * Sets the scale and alpha for a page at a position.
	 * 
	 * @param page The page index that will have its alpha set.
	 * @param newScale The new scale we are setting the page's scale to.
	 */
	private void setPageScale(final int page, final float newScale){
		// Out-of-range pages are ignored, such as position + 1 on the last page or -1 from the
		// idle handler.
		if (page < 0 || page > PAGES.length - 1) return;

		ImageView pageToUse = pageViews[page];
		// A page not yet instantiated has no view; its stored values stay as they are until
		// instantiateItem gives it a start value.
		if (pageToUse == null) return;
		
		// The page's alpha follows its scale.
		fadeFromTo(pageToUse, pageAlphas[page], newScale);
		// The value is applied only as alpha through fadeFromTo; pageScales records it, and
		// pageAlphas is the start point of the next fade.
		pageScales[page] = newScale;
		pageAlphas[page] = newScale;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit window format, which gives the fades a full 8-bit alpha channel.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Enables/disables a view based on the enabled parameter using fade.
	 * 
	 * @param view The view to enable/disable.
	 * @param enabled True if the view will be enabled and alpha, false if disabled and half alpha.
	 * @return The same view.
	 */
	private static View fadeSetEnabled(View view, boolean enabled){
		if (view == null) return null;
		if (!enabled) fadeDisable(view);
		else fadeEnable(view);
		return view;
	}
	
	/**
	 * Enables a view using fade.
	 * 
	 * @param view The view to enable.
	 */
	private static void fadeEnable(View view){
		if (view == null) return;
		// Already enabled means already faded in, so the fade is not restarted.
		if (view.isEnabled()) return;
		fadeFromTo(view, ALPHA_DISABLED, ALPHA_ENABLED);
		view.setEnabled(true);
	}
	
	/**
	 * Disables a view using fade.
	 * 
	 * @param view The view to disable.
	 */
	private static void fadeDisable(View view){
		if (view == null) return;
		if (!view.isEnabled()) return;
		// Disabled before the fade starts; a disabled view receives no clicks.
		view.setEnabled(false);
		fadeFromTo(view, ALPHA_ENABLED, ALPHA_DISABLED);
	}
	
	/**
	 * Fades a view using alpha animation.
	 * 
	 * @param view The view to fade.
	 * @param from The starting alpha.
	 * @param to The ending alpha.
	 */
	private static void fadeFromTo(View view, float from, float to){
		if (view == null) return;
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(ANIMATION_DURATION);
		// Fill-after keeps the view at the final alpha once the animation ends; without it the
		// view would snap back to its own alpha.
		anim.setFillAfter(true);
		view.startAnimation(anim);
		
	}
	
	/**
	 * Encodes bytes as Base64 with '=' padding.
	 */
	
	private static char[] base64Table = null;
	/**
	 * Every 3 input bytes become 4 characters from the A-Z, a-z, 0-9, + and / table, and the last
	 * group is padded with '='. The table is built once, on first use.
	 */
	private static char[] base64(byte[] input) {
		if (base64Table == null){
			base64Table = new char[64];
			int i=0;
			for (char c='A'; c<='Z'; c++) {
				base64Table[i++] = c;
			}
			for (char c='a'; c<='z'; c++) {
				base64Table[i++] = c;
			}
			for (char c='0'; c<='9'; c++) {
				base64Table[i++] = c;
			}
			base64Table[i++] = '+'; base64Table[i++] = '/';
		}
		
		int inputLength = input.length;
		// Number of real characters, 4n/3 rounded up; out is sized to whole groups of 4, and slots
		// from outputLength on become '='. Example: 2 bytes give outputLength 3 with 4 slots, so
		// one '='; 1 byte gives 2, so two '='.
		int outputLength = ((inputLength*4)+2)/3;
		char[] out = new char[((inputLength+2)/3)*4];
		int inputIndex=0, outputIndex=0;
		while (inputIndex < inputLength) {
			int i0 = input[inputIndex++] & 0xff;
			// Missing bytes in the last group read as 0; their characters are replaced by '='
			// below.
			int i1 = inputIndex < inputLength ? input[inputIndex++] & 0xff : 0;
			int i2 = inputIndex < inputLength ? input[inputIndex++] & 0xff : 0;
			// Splits 24 bits into four 6-bit indexes; e.g. bytes 0x4D 0x61 0x6E give indexes 19,
			// 22, 5 and 46.
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[outputIndex++] = base64Table[o0];
			out[outputIndex++] = base64Table[o1];
			// outputIndex is compared before it is incremented, which decides padding for the
			// third and fourth characters of each group.
			out[outputIndex] = outputIndex < outputLength ? base64Table[o2] : '=';
			outputIndex++;
			out[outputIndex] = outputIndex < outputLength ? base64Table[o3] : '=';
			outputIndex++;
		}
		return out;
	}


	/**
	 * A scroller that always scrolls with a fixed duration.
	 * It is put into a ViewPager by reflection.
	 */
	class FixedSpeedScroller extends Scroller {

	    /**
	     * Fixed scroll length in milliseconds; onCreate passes 500.
	     */
	    private int duration;

	    public FixedSpeedScroller(Context context, int duration) {
	        // The decelerating interpolator makes each page change slow down as it settles.
	        super(context, new DecelerateInterpolator());
	        this.duration = duration;
	    }

	    /**
	     * Sets ViewPager's private mScroller field by reflection; if the field is missing or
	     * inaccessible the exception is swallowed and the pager keeps its own scroller.
	     */
	    public void makeScrollerOfViewPager(ViewPager viewPager) {
	        try {
	            Class<?> viewPagerClass = ViewPager.class;
	            Field scroller;

	            scroller = viewPagerClass.getDeclaredField("mScroller");
	            scroller.setAccessible(true);
	            scroller.set(viewPager, this);
	        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
	        }
	    }
	    
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignores the duration ViewPager computes and always uses the fixed one, so every page
	        // change takes the same time.
	        super.startScroll(startX, startY, dx, dy, this.duration);
	    }
	}
}
