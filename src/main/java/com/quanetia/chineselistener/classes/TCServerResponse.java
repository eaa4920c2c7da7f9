/*
 * A result holder for one server call: errorStatus holds one of the ERROR_ codes, and the public
 * fields carry whichever payload the call fills, the rest staying null or zero. The no-argument
 * constructor marks success with ERROR_NONE, and the two-argument one records a failure code with
 * its message.
 */
package com.quanetia.chineselistener.classes;

import java.io.File;
import java.util.ArrayList;

public class TCServerResponse
{
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NO_CONNECTION = 1;
	public static final int ERROR_IOEXCEPTION = 2;
	public static final int ERROR_ILLEGALSTATE = 3;
	public static final int ERROR_UNSUPPORTEDENCODING = 4;
	public static final int ERROR_SERVER_REPLY = 5;
	public static final int ERROR_PLEASE_RETRY = 6;
	public static final int ERROR_UNKNOWN_HOST = 7;
	public static final int ERROR_INTERRUPTED_IO = 8;
	public static final int ERROR_INCOMPLETE_DATA = 9;

	public String message;

	public File   mp3CacheFile;

	public ArrayList<String> playlists;

	public String playlistName;
	public long playlistId;

	public String privateListStructure;
	
	public String code;

	public ArrayList<Word> words;

	public ArrayList<String> wordIds;
	
	public int errorStatus;


	public TCServerResponse() {
		this.errorStatus = ERROR_NONE;
	}

	public TCServerResponse( int errorStatus, String message ) {
		this.errorStatus = errorStatus;
		this.message = message;
		
	}

}
