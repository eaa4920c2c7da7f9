/*
 * Talks to the server with HTTP GET requests. Each public call names an endpoint and its query
 * parameters, and all of them go through request, which opens the connection, reads the reply into
 * memory or into a file, and maps the HTTP status or the I/O failure to an errorStatus. withCode
 * and getMyLists then split or keep the reply's text in the response's fields. Callers pass their
 * AsyncTask so that a cancelled task stops a download between chunks. checkUserStatus instead runs
 * its check on a plain thread and writes the answer into the default shared preferences.
 */
package com.quanetia.chineselistener.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.quanetia.chineselistener.controllers.ChineseListenerApp;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client of the app's server. Each call blocks, so it runs in a background task, and answers
 * a TCServerResponse whose errorStatus tells what went wrong.
 */
public class ConnectionHandler {

	/** The server's address: the real one, unless the system property chineselistener.server names another. */
	public static String server() {
		// Read again on every request, so setting the property redirects all later calls.
		return System.getProperty("chineselistener.server", "https://www.learning-app.example");
	}

	/**
	 * Called from the download loop with the percent received so far, and only when the reply
	 * states its length.
	 */
	public interface DownloadAudioListener {
		void downloadProgress(int percent);
	}

	/**
	 * False when there is no connectivity service, no active network, or an active network that is
	 * not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static TCServerResponse getPassCode(String user, String password, AsyncTask<?, ?, ?> task) {
		return withCode(request("passcode", task, 30, null, null, "user", user, "password", password));
	}

	public static TCServerResponse getPassCodeFullAccess(AsyncTask<?, ?, ?> task) {
		return withCode(request("passcode", task, 30, null, null, "full", "1"));
	}

	public static TCServerResponse getWordIds(String user, String password, int listId, AsyncTask<?, ?, ?> task) {
		return withCode(request("wordids", task, 30, null, null, "list", "" + listId, "user", user, "password", password));
	}

	public static TCServerResponse getWordIdsFullAccess(int listId, AsyncTask<?, ?, ?> task) {
		return withCode(request("wordids", task, 30, null, null, "list", "" + listId, "full", "1"));
	}

	public static TCServerResponse getMyLists(String user, String password, AsyncTask<?, ?, ?> task) {
		TCServerResponse response = request("mylists", task, 30, null, null, "user", user, "password", password);
		if (response.errorStatus == TCServerResponse.ERROR_NONE)
			response.privateListStructure = response.message;
		return response;
	}

	/**
	 * True only for an HTTP 200 reply whose trimmed body is exactly "1"; any error, including a
	 * timeout after the given seconds, reads as not paying.
	 */
	public static boolean isPayingSubscriber(String user, String password, String version, String deviceId, int timeout, AsyncTask<?, ?, ?> task) {
		TCServerResponse response = request("paying", task, timeout, null, null,
				"user", user, "password", password, "version", version, "deviceId", deviceId);
		return response.errorStatus == TCServerResponse.ERROR_NONE && "1".equals(response.message.trim());
	}

	/**
	 * Downloads the audio cache of the words into cacheFolder, reporting the percent done.
	 */
	public static TCServerResponse getAudio(ArrayList<String> wordIds, String passCode, String languageCode, File cacheFolder,
			int timeout, DownloadAudioListener listener) {
		// The folder must exist before the cache file can be opened for writing; a failed mkdirs
		// shows up later as an IOException inside request.
		cacheFolder.mkdirs();
		File cache = new File(cacheFolder, "cache");
		// A listener that is also an AsyncTask doubles as the cancellation check; otherwise this
		// download cannot be cancelled.
		TCServerResponse response = request("audio", listener instanceof AsyncTask ? (AsyncTask<?, ?, ?>) listener : null,
				timeout, cache, listener, "ids", String.join(",", wordIds), "code", passCode, "lang", languageCode);
		// Only a 200 reply is written to the file; an error reply's body becomes the message
		// instead, and mp3CacheFile stays unset.
		if (response.errorStatus == TCServerResponse.ERROR_NONE)
			response.mp3CacheFile = cache;
		return response;
	}

	/**
	 * Checks the stored account off the main thread and stores whether it pays.
	 */
	public static void checkUserStatus(final Context context) {
		// The account and the device id are read on the calling thread; with no stored account,
		// both user and password default to "-1".
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String deviceId = TCAppGalleryActivity.deviceIdentifier(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean paying = isPayingSubscriber(prefs.getString("username", "-1"), prefs.getString("password", "-1"),
						ChineseListenerApp.versionName, deviceId, 30, null);
				// commit blocks until the value is written, which only holds up this background
				// thread.
				prefs.edit().putBoolean("payingSubscriber", paying).commit();
			}
		}).start();
	}

	/** The first line of the reply is the passcode, the others are word ids. */
	private static TCServerResponse withCode(TCServerResponse response) {
		// For the reply "AB12\n7\n9" the code is "AB12" and wordIds is ["7", "9"]. Ids are not
		// trimmed, and a one-line reply gives an empty list. split drops trailing empty strings,
		// so a final newline adds no empty id.
		if (response.errorStatus == TCServerResponse.ERROR_NONE) {
			List<String> lines = Arrays.asList(response.message.split("\n"));
			response.code = lines.get(0).trim();
			response.wordIds = new ArrayList<String>(lines.subList(1, lines.size()));
		}
		return response;
	}

	/**
	 * Asks the server; the reply's text becomes the message, or with saveTo the reply is written
	 * there. A refusal comes back as ERROR_SERVER_REPLY with the server's message, or as
	 * ERROR_PLEASE_RETRY when the server wants the account again.
	 */
	private static TCServerResponse request(String call, AsyncTask<?, ?, ?> task, int timeout, File saveTo,
			DownloadAudioListener listener, String... params) {
		HttpURLConnection connection = null;
		try {
			// Parameters come in name/value pairs: ("user", "a b") appends ?user=a+b, and a null
			// value is sent as an empty one. Only values are URL-encoded, not names.
			StringBuilder url = new StringBuilder(server()).append("/v1/audiotrainer/").append(call);
			for (int i = 0; i < params.length; i += 2)
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			// The timeout is given in seconds and applies separately to connecting and to each
			// read.
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			// getResponseCode sends the request. A non-200 status reads the error stream, which
			// may be null; in that case the loop below reads nothing.
			int status = connection.getResponseCode();
			boolean ok = status == HttpURLConnection.HTTP_OK;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			// Only a successful reply goes to saveTo; everything else is buffered so its text can
			// become the message.
			OutputStream out = (ok && saveTo != null) ? new FileOutputStream(saveTo) : new ByteArrayOutputStream();
			// The length is -1 when the server sends none, which turns progress reporting off.
			// With 16384 bytes announced, 4096 received reports 25.
			long length = connection.getContentLengthLong();
			long done = 0;
			byte[] buffer = new byte[8192];
			try {
				for (int n; in != null && (n = in.read(buffer)) != -1; ) {
					// Cancellation is checked once per chunk of up to 8192 bytes. The finally
					// blocks still close both streams and disconnect, and a partly written saveTo
					// file is left in place.
					if (task != null && task.isCancelled())
						return new TCServerResponse(TCServerResponse.ERROR_INTERRUPTED_IO, "");
					out.write(buffer, 0, n);
					done += n;
					if (listener != null && length > 0)
						listener.downloadProgress((int) (done * 100 / length));
				}
			} finally {
				out.close();
				if (in != null)
					in.close();
			}
			// A reply saved to a file gives an empty message.
			String text = out instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) out).toString("UTF-8") : "";
			if (ok)
				return new TCServerResponse(TCServerResponse.ERROR_NONE, text);
			// A 401 status becomes ERROR_PLEASE_RETRY; every other non-200 status becomes
			// ERROR_SERVER_REPLY and keeps the server's text.
			return new TCServerResponse(status == HttpURLConnection.HTTP_UNAUTHORIZED
					? TCServerResponse.ERROR_PLEASE_RETRY : TCServerResponse.ERROR_SERVER_REPLY, text);
		} catch (UnknownHostException e) {
			// UnknownHostException and InterruptedIOException (which includes
			// SocketTimeoutException) are subclasses of IOException, so they must be caught before
			// the general case.
			return new TCServerResponse(TCServerResponse.ERROR_UNKNOWN_HOST, e.getMessage());
		} catch (InterruptedIOException e) {
			return new TCServerResponse(TCServerResponse.ERROR_INTERRUPTED_IO, e.getMessage());
		} catch (IOException e) {
			return new TCServerResponse(TCServerResponse.ERROR_IOEXCEPTION, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
