/*
 * Static helpers for a language-audio app: they lay out per-language audio folders, split a cache
 * file into one encrypted clip per word, find or delete the clips for given word ids, pick and
 * store the UI language, and build store links. A cache is handled by readFileHeader then
 * writeCacheToMP3s, which splitCacheToMP3 runs in that order because the header read fills
 * offsetFirstFile and offsetSecondFile, which the write step then uses. The clips are written with
 * encrypt(byte[], ...) and read back with decrypt(File, File), both keyed from ENCRYPTION_KEY.
 * Language choice is kept as a radio-button id under the "languageSetting" preference.
 */
package com.quanetia.chineselistener.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.database.PlaylistDataSource;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Tools {
	private static final String TAG = "Tools";	

	/**
	 * Set by readFileHeader and read by writeCacheToMP3s: the first is added to every clip offset,
	 * and the second is also added to foreign-language clip offsets. They are static, so they hold
	 * the values from the last header read.
	 */
	static int offsetFirstFile, offsetSecondFile;
		
    /**
     * The folders searched by getFileSizeOfWordList. Each name becomes an "audio_<name>" folder
     * through getAudioFolder.
     */
    public static String [] languages = {"chinese", "english", "spanish", "russian"};
    
	public static final String FILE_EXT = "";
	
	/**
	 * Passed through getKeyFromArray to build the AES key shared by encrypt(byte[], ...) and
	 * decrypt(File, File), so clips written by one can be read by the other.
	 */
	private static final int[] ENCRYPTION_KEY = {82,69,80,76,65,67,69,95,87,73,84,72,95,75,69,89};

	  /**
	   * Deletes the clip named by each word id in every given language folder; ids with no file
	   * are passed over. A cancelled task ends each inner loop at once, so no more files are
	   * deleted. It always returns true.
	   */
	  public static boolean deleteAudio(ArrayList<String> wordIdList, File mSDCardDirectory, String[] languages, AsyncTask<?, ?, ?> task) {
		  File currLanguageFolder;
		  for (int i = 0; i < languages.length; i++){
			  currLanguageFolder = Tools.getAudioFolder(mSDCardDirectory, languages[i]);
			  for (String currString : wordIdList){
				  if (task != null && task.isCancelled()) break;
				  new File (currLanguageFolder, "" + currString).delete();
			  }
		  }
		  return true;
	  }
	  
		 /**
		  * Keeps the words whose clip, named by word id, exists in both the "chinese" folder and
		  * the selectedLanguage folder. It returns null on any null argument or if the task was
		  * cancelled, so callers must tell "cancelled" apart from an empty list.
		  */
		 public static ArrayList<Word> getWordsWithAudio(ArrayList<Word> currList, File posListen, String selectedLanguage, AsyncTask<?, ?, ?> task) {
			if (posListen == null || selectedLanguage == null || currList == null) return null;
			File chineseFolder = Tools.getAudioFolder(posListen, "chinese");
			File foreignFolder = Tools.getAudioFolder(posListen, selectedLanguage);
			ArrayList<Word> wordsWithAudio = new ArrayList<Word>();
			for (Word cWord : currList) {
				if (task != null && task.isCancelled()) break;
				File currFile = new File(foreignFolder, "" + cWord.getWordId());
				if (new File(chineseFolder, "" + cWord.getWordId()).exists() && currFile.exists()){
					wordsWithAudio.add(cWord);
				}
			}
			if (task != null && task.isCancelled()) return null;
			return wordsWithAudio;
		}
	  
	/**
	 * Copies a tree depth first. Each directory is created before its children are copied into it,
	 * so mkdir only ever has to create one level.
	 */
	public static void copyFolder(File src, File dest)
	    	throws IOException{
	 
	    	if(src.isDirectory()){
	 
	    		//if directory not exists, create it
	    		if(!dest.exists()){
	    		   dest.mkdir();
	    		  }
	 
	    		//list all the directory contents
	    		String files[] = src.list();
	 
	    		for (String file : files) {
	    		   //construct the src and dest file structure
	    		   File srcFile = new File(src, file);
	    		   File destFile = new File(dest, file);
	    		   //recursive copy
	    		   copyFolder(srcFile,destFile);
	    		}
	 
	    	}else{
	    		//if file, then copy it
	    		//Use bytes stream to support all file types
	    		InputStream in = new FileInputStream(src);
	    	        OutputStream out = new FileOutputStream(dest); 
	 		
	    	        // Bytes are copied in 1 KB chunks; read returns -1 at end of stream, which
	    	        // ends the loop.
	    	        byte[] buffer = new byte[1024];
	    	 
	    	        int length;
	    	        //copy the file content in bytes 
	    	        while ((length = in.read(buffer)) > 0){
	    	    	   out.write(buffer, 0, length);
	    	        }
	 
	    	        in.close();
	    	        out.close();

	    	}
	    }
 	  
	  /**
	   * Deletes children before the directory itself, because File.delete fails on a non-empty
	   * directory. The result is only that of the final delete of path. When listFiles gives null
	   * it returns true at once and deletes nothing.
	   */
	  public static boolean deleteDirectory(File path) {
	        if( path.exists() ) {
	          File[] files = path.listFiles();
	          if (files == null) {
	              return true;
	          }
	          for(int i=0; i<files.length; i++) {
	             if(files[i].isDirectory()) {
	                 deleteDirectory(files[i]);
	             }
	             else {
	                 files[i].delete();
	             }
	          }
	        }
	        return( path.delete() );
	      }
	  
	  /**
	   * Writes the string as default-charset bytes to the app's private storage, replacing any
	   * earlier content, and reports true whenever no IOException is thrown.
	   */
	  public static boolean writetoPrivateFile(Context context, String FILENAME, String string) throws IOException{
		  FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		  fos.write(string.getBytes());
		  fos.close();
		  return true;
	  
	  }

	/**
	 * Sums the clip sizes for each id across all four language folders. File.length gives 0 for a
	 * missing file, so absent clips add nothing.
	 */
	public static long getFileSizeOfWordList(File mSDCardDirectory, ArrayList<String> wordIdList) {
		long fileSize = 0l;
		for (String currString : wordIdList){
			for (int i = 0; i < languages.length; i++){
				fileSize += new File (getAudioFolder(mSDCardDirectory, languages[i]), "" + currString).length();
			}
		}
		return fileSize;
	}
	
	 /**
	  * Parses the text header first, which also sets the static offsets, then cuts out and stores
	  * the audio for the words that header lists.
	  */
	 public static ArrayList<Word> splitCacheToMP3(File cacheFile, File extraLoc, String selectedCaches){
		 ArrayList<Word> currList = readFileHeader(cacheFile);
		 return writeCacheToMP3s(cacheFile, extraLoc, selectedCaches, currList);
	 }
	
	/**
	 * Reads the text header of a cache. The first line must be an integer, the base offset; if it
	 * is not, parsing stops there. Lines beginning "! ~:" become placeholder Words titled by the
	 * rest of the line. A "###" line gives the second offset in its second tab field and ends the
	 * header. Other lines with fewer than 16 tab fields, or starting with "!", are skipped. Lines
	 * with 16 or more fields become Words whose fields 10 to 15 are parsed as integers, with 0 for
	 * any that will not parse. On IOException the words read so far are returned.
	 */
	private static ArrayList<Word> readFileHeader(File cacheFile){
		FileInputStream fi = null;
        InputStreamReader ir = null;
        BufferedReader reader = null;
           
        ArrayList<Word> returnArray = new ArrayList<Word>();
        boolean getFirstLine = true;
    	boolean isNumber = false;
        
        
        try {
            fi = new FileInputStream (cacheFile);
            ir = new InputStreamReader (fi);
            reader = new BufferedReader(ir, 8192);
            	String line = "";
	            // The line is read before isNumber is tested, so once isNumber is set, one more
	            // line is consumed and dropped before the loop ends.
	            while ((line = reader.readLine()) != null && !isNumber) {
	            	if (getFirstLine){
	            		try {
	            			offsetFirstFile = Integer.parseInt(line);
	            		} catch (NumberFormatException e){
	                		isNumber = true;
	                	}
		            	getFirstLine = false;
	            	} else if (line.startsWith("!") || (line.split("\\t").length < 16)) {
	    				if (line.length() > 4 && line.substring(0, 4).equals("! ~:")) returnArray.add(new Word(line.substring(4).trim(), "", "", "", "", "", "", "", "", "", -1, -1, -1, -1, -1, -1, 0, 0, 0, 1, line.substring(4).trim()));
	    				else {
	    					if (line.length() > 3 && line.substring(0, 3).equals("###")){
		    					String[] split = line.split("\\t");
		    					// A "###" line with no tab gives a second offset of 0.
		    					offsetSecondFile = (split.length > 1) ? saveParseInt(split[1]) : 0;
		    					isNumber = true;
	    					} 
	    				}
	    			} else {
		            	String[] pieces = line.split("\\t");
			            returnArray.add(new Word(pieces[0], pieces[1], pieces[2], pieces[3], pieces[4], pieces[5], pieces[6], pieces[7], pieces[8], pieces[9], saveParseInt(pieces[10]), saveParseInt(pieces[11]), saveParseInt(pieces[12]), saveParseInt(pieces[13]), saveParseInt(pieces[14]), saveParseInt(pieces[15]), 10, 1, 0, 0, pieces[0]));
	            	}
	            }        
        }
        catch ( IOException ie ) {
            ie.printStackTrace();
        }
        catch (NullPointerException e1) {
        	e1.printStackTrace();
		} finally {
        	if (reader != null){
        		try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (ir != null){
        		try {
					ir.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (fi != null){
            	try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        
        return returnArray;
    }
	 
	 
	/**
	 * For each word, copies two clips out of the cache: the Chinese clip at offsetFirstFile +
	 * offsetChinese and the foreign clip at offsetFirstFile + offsetSecondFile + offsetEnglish.
	 * Each is written encrypted under the word id into its language folder. Only words whose two
	 * clips were both written are returned, and an IOException ends the loop with the list built
	 * so far.
	 */
	private static ArrayList<Word> writeCacheToMP3s(File cacheFile, File extraLoc, String selectedCaches, ArrayList<Word> currList) {
	    DataInputStream dis = null;
	    FileOutputStream fos = null;
	    FileInputStream fis = null;
	    BufferedInputStream bis = null;
	    
	    
        ArrayList<Word> returnArray = new ArrayList<Word>();

        
        try {
        	File chineseFolderDest = getAudioFolder(extraLoc, "chinese");
        	File foreignLanguageFolderDest = getAudioFolder(extraLoc, selectedCaches);
        	if (!chineseFolderDest.exists()) chineseFolderDest.mkdirs();
        	if (!foreignLanguageFolderDest.exists()) foreignLanguageFolderDest.mkdirs();

        	for (Word currWord : currList){
	        	// Bounds check on the foreign clip's end only. For example, with offsetFirstFile
	        	// 100, offsetSecondFile 5000, offsetEnglish 20 and lengthEnglish 300, it needs
	        	// 5420 <= the cache length. Words whose getMissing is not 0 are skipped.
	        	if (currWord.getOffsetEnglish() + offsetFirstFile + offsetSecondFile + currWord.getLengthEnglish() <= cacheFile.length() && currWord.getMissing() == 0){
			        // The cache is opened anew for each clip, so skip counts from the start of the
			        // file rather than from where the last read stopped.
			        fis = new FileInputStream(cacheFile);
		      		bis = new BufferedInputStream(fis, 8192);
		      		dis = new DataInputStream(bis);
		      		
	      			dis.skip(offsetFirstFile + currWord.getOffsetChinese());
	        		
	        		byte[] data = new byte[currWord.getLengthChinese()];
	        		dis.read(data);
	            	
	        		fos = new FileOutputStream(new File(chineseFolderDest, currWord.getWordId()+""));
	        		try {
						// encrypt closes its CipherOutputStream, which also closes fos. The
						// fos.close() after it then has nothing left to do.
						encrypt(data, fos, data.length);
					} catch (InvalidKeyException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
					}
	        		fos.close();
	        		fis.close();
	        		bis.close();
	        		dis.close();

		        	fis = new FileInputStream(cacheFile);
	        		bis = new BufferedInputStream(fis, 8192);
	        		dis = new DataInputStream(bis);
	        		
	        		dis.skip(offsetFirstFile + offsetSecondFile + currWord.getOffsetEnglish());
        			
	        		data = new byte[currWord.getLengthEnglish()];
	        		dis.read(data);
	        		
	        		fos = new FileOutputStream(new File(foreignLanguageFolderDest, currWord.getWordId()+""));
	        		try {
						encrypt(data, fos, data.length);
					} catch (InvalidKeyException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
					}
	        		fos.close();
	        		fis.close();
	        		bis.close(); 
	        		dis.close(); 
	        		returnArray.add(currWord);
	        	}
        	}
        }
        catch ( IOException ie ) {
           ie.printStackTrace();
        }
        catch (NullPointerException e1) {
        	e1.printStackTrace();
		} finally {
        	if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (dis != null){
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        
        return returnArray;
	}

	/**
	 * Parses a decimal int, turning any parse failure into 0 so that one bad header field does not
	 * drop the word.
	 */
	private static int saveParseInt(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e){
			return 0;
		}
	}
    
	/**
	 * Maps a language to its folder under the cache directory, for example "Spanish" to
	 * "audio_spanish". Locale.US keeps the lower-casing the same on every device locale.
	 */
	public static File getAudioFolder(File audioCacheDir, String string) {
		String selectedStringLC = "_" + string.toLowerCase(Locale.US);
		return new File(audioCacheDir, "audio" + selectedStringLC);
	}

	  /**
	   * With the "SDCard" preference set, uses the stored "externalStorageDir" path, falling back
	   * to the app's external files dir. Otherwise it uses internal storage. It then appends
	   * "chineselistener". A missing base is only logged, and nothing is created here, so callers
	   * must create the folders they need.
	   */
	  public static File getBaseFolder(Context context){
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  File baseFolder = null;
		  if (prefs.getBoolean("SDCard", false)){
			  baseFolder = new File(prefs.getString("externalStorageDir", context.getExternalFilesDir(null).getAbsolutePath()));
		  } else baseFolder = context.getFilesDir();

    	  if (baseFolder == null || !baseFolder.exists()) Log.e (TAG, "Base folder does not exist.");
    	  baseFolder = new File(baseFolder,  "chineselistener");
    	  return baseFolder;
    }
    
    /**
     * Reverses encrypt(byte[], ...) with the same key and the same default "AES" transformation,
     * streaming the plain bytes to outFile in 8-byte reads. Both files are opened before the
     * cipher is set up, so a key or cipher failure leaves them open.
     */
    public static void decrypt(File file, File outFile) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException{
        
        FileInputStream fis = new FileInputStream(file);
        FileOutputStream fos = new FileOutputStream(outFile);
        SecretKeySpec sks = new SecretKeySpec(getKeyFromArray(ENCRYPTION_KEY).getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        int b ;
        byte[] d = new byte[8];
        while((b = cis.read(d)) != -1) {
            fos.write(d,0,b);
        }
        fos.flush();
        fos.close();
        cis.close();
    }
    
    /**
     * Encrypts length bytes of data into fos. Closing the cipher stream writes the final padded
     * block and closes fos, so callers must not write to fos afterwards.
     */
    public static void encrypt(byte[] data, FileOutputStream fos, int length) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException{

        SecretKeySpec sks = new SecretKeySpec(getKeyFromArray(ENCRYPTION_KEY).getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        cos.write(data, 0, length);
        cos.flush();
        cos.close();
    }

	/**
	 * Encrypts the UTF-8 bytes of input with AES/CBC/PKCS5Padding and a fixed IV, then
	 * Base64-encodes the result. The key's bytes must be a valid AES key length, or init throws.
	 * Any failure is logged and gives "", so callers cannot tell an error from an empty result.
	 */
	public static String encrypt(String input, String key){  
        byte[] crypted = null;  
        try{  
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");  
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");  
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(new byte[16]));
            crypted = cipher.doFinal(input.getBytes("UTF-8"));  
        }catch(Exception e){  
            Log.e(TAG, "<< ERROR: Cipher failure >>");  
            return "";
        }    
        return new String(Base64Coder.encode(crypted));  
	}

	/**
	 * Undoes encrypt(String, String) with the same fixed IV, so both sides must use the same key
	 * string. Failures, including bad Base64 or padding, give "". The plain text is built with the
	 * platform default charset.
	 */
	public static String decrypt(String input, String key){  
        byte[] output = null;  
        try{  
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");  
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");  
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(new byte[16]));
            output = cipher.doFinal(Base64Coder.decode(input));  
        }catch(Exception e){  
            Log.e(TAG, "<< ERROR: Cipher failure >>");  
            return "";
        }    
        return new String(output);  
	}

	/**
	 * Builds a VIEW intent for the package's store page: one URI form for the two AMAZON variants,
	 * another for the two SAMSUNG variants, and a market URI for every other value.
	 */
	public static Intent getMarketIntent(int storeVersion, String packageName){
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		if (storeVersion == TCAppGalleryActivity.VARIANT_FULL_AMAZON || storeVersion == TCAppGalleryActivity.VARIANT_LITE_AMAZON){
        	marketIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
		} else if (storeVersion == TCAppGalleryActivity.VARIANT_FULL_SAMSUNG || storeVersion == TCAppGalleryActivity.VARIANT_LITE_SAMSUNG){
        	marketIntent.setData(Uri.parse("samsungapps://ProductDetail/" +  packageName));
		} else {
        	marketIntent.setData(Uri.parse("market://details?id=" +  packageName));
		}
		return marketIntent;
	}
	
	/**
	 * Same variant split as getMarketIntent, but returns web links that can be shared, not app
	 * URIs.
	 */
	public static String getMarketLink(int storeVersion, String packageName){
		if (storeVersion == TCAppGalleryActivity.VARIANT_FULL_AMAZON || storeVersion == TCAppGalleryActivity.VARIANT_LITE_AMAZON){
			return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		} else if (storeVersion == TCAppGalleryActivity.VARIANT_FULL_SAMSUNG || storeVersion == TCAppGalleryActivity.VARIANT_LITE_SAMSUNG){
			return "http://www.samsungapps.com/appquery/appDetail.as?appId=" +  packageName;
		} else {
			return "https://play.google.com/store/apps/details?id=" +  packageName;
		}
	}

    /**
     * Builds a string from code points, where a negative entry -n skips the next n entries. For
     * example, {65, -2, 66, 67, 68} gives "AD": at i=1, i becomes 3, and the loop step moves it to
     * 4.
     */
    public static String getKeyFromArray(int[] keyArray) {
    	String returnString = "";
    	
    	for (int i = 0; i <  keyArray.length; i++){
    		if (keyArray[i] < 0) i -= keyArray[i];
    		else returnString += String.valueOf (Character.toChars( keyArray[i]));
    	}
		return returnString;
	}

	/**
	 * Applies the UI locale from the stored radio-button id and returns that id. With no stored
	 * choice, it follows the device language when that is Spanish, Russian or English, and saves
	 * it. Otherwise it applies English, saves English and shows a picker, whose choice is stored
	 * for later calls only, because this call has already applied English. It also points
	 * PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC at the list name for the chosen language.
	 */
	public static int setLanguage(final Context context){
		Resources res = context.getResources();
		int returnValue = -1;
		int languageSetting = PreferenceManager.getDefaultSharedPreferences(context).getInt("languageSetting", -1);

		// Change locale settings in the app.
		android.content.res.Configuration conf = new android.content.res.Configuration(res.getConfiguration());
		if (languageSetting == R.id.radioEnglish){
    		conf.locale = Locale.ENGLISH;
			returnValue = R.id.radioEnglish;
    	} else if (languageSetting == R.id.radioSpanish){
        	conf.locale = new Locale("es", "ES");
			returnValue = R.id.radioSpanish;
    	} else if (languageSetting == R.id.radioRussian){
    		conf.locale = new Locale("ru", "RU");
			returnValue = R.id.radioRussian;
    	} else {
    		String currLang = conf.locale.getLanguage();
    		if ("es".equalsIgnoreCase(currLang)){
    			conf.locale = new Locale("es", "ES");
				returnValue = R.id.radioSpanish;
    		} else if ("ru".equalsIgnoreCase(currLang)){
    			conf.locale = new Locale("ru", "RU");
				returnValue = R.id.radioRussian;
    		} else if ("en".equalsIgnoreCase(currLang)){
        		conf.locale = Locale.ENGLISH;
				returnValue = R.id.radioEnglish;
    		} else {
        		conf.locale = Locale.ENGLISH;
        		returnValue = R.id.radioEnglish;
        		Dialogs.languagePickerDialog(context, new Dialogs.OnLanguageChosenListener(){
					@Override
					public void OnLanguageChosen(int selectedLanguage) {
		    			// A choice of 0 or below is stored as English, so a later call never sees
		    			// an invalid id.
		    			if (selectedLanguage <= 0) selectedLanguage = R.id.radioEnglish;
		    			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("languageSetting", selectedLanguage).commit();
					}
				}).show();
        	}
    		// Runs before the user answers the dialog, so the English default is saved first and
    		// the listener overwrites it later.
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("languageSetting", returnValue).commit();
        }
		if (returnValue == R.id.radioSpanish){
			PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC = PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC_ES;
		} else if (returnValue == R.id.radioRussian){
			PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC = PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC_RU;
		} else PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC = PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC_EN;
		res.updateConfiguration(conf, null);
		return returnValue;
	}
	
	/**
	 * Anything other than "es" or "ru", null included, maps to "english".
	 */
	public static String getLanguageFromCode(String language) {
		if (language != null){
			if (language.equals("es")) return "spanish";
			if (language.equals("ru")) return "russian";
		}
		return "english";
	}
	
	/**
	 * When no preference is stored it reads English, so the result is always "es", "ru" or "en".
	 */
	public static String getLanguageCode(Context context) {
		int languageSelectionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("languageSetting", R.id.radioEnglish);
		if (languageSelectionId == R.id.radioSpanish) return "es";
		else if (languageSelectionId == R.id.radioRussian) return "ru";
		else return "en";
	}

	public static String replaceText(String myString, String left, String right) {
        String data = myString;
        
        if (data == null) return "";

        int index = -1;
        // The search goes on after each replacement, so a replacement that holds the searched
        // text is not replaced again.
        int from = 0;
        // Example: in "banana", replacing "a" with "aa" moves from past each insert and gives
        // "baanaanaa" rather than looping forever.
        do {
            index = data.indexOf(left, from);
            if (index != -1) {
                data = data.substring(0,index)
                    + right
                    + data.substring(index+left.length());
                from = index + right.length();
            }
        } while (index != -1);
        return data;
    }

	/**
	 * Reads a whole asset into a string in the default charset, sizing the buffer from
	 * available(). It returns null on IOException.
	 */
	public static String getAssetFileContent(Context context, String filePath) {
		InputStream is;
		byte[] buffer;
		String fileContent = null;
	    try {
	        is = context.getResources().getAssets().open(filePath);
	        buffer = new byte[is.available()];
	        is.read(buffer);
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        os.write(buffer);
	        os.close();
	        is.close();
	        fileContent = os.toString();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return fileContent;

	}

	/**
	 * True only for a non-null string that Integer.parseInt accepts, so values outside int range
	 * count as false.
	 */
	public static boolean isAnInteger(String test){
	    boolean rval = (test != null);
	    if (rval) {
	        try {
	            Integer.parseInt(test);
	        } catch (NumberFormatException e) {
	            rval = false;
	        }
	    }
	    return rval;
	}


    /**
     * Uses the NameNotFoundException from getPackageInfo as the "not installed" answer.
     */
    public static boolean packageExists(Context context, String targetPackage){ 
        PackageManager pm = context.getPackageManager(); 
        try { 
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { 
            return false; 
        } 
        return true; 
    }

	/**
	 * Prefers the installed app that matches the stored language, then any installed one in the
	 * order base, .es, .ru. If none is installed, it returns the name for the stored language, so
	 * a store link can still be built.
	 */
	public static String getTCpackageName(Context context) {
		int languageSelectionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("languageSetting", R.id.radioEnglish);
		if (languageSelectionId == R.id.radioSpanish && packageExists(context, "com.quanetia.trainchinese.es")) return "com.quanetia.trainchinese.es";
		else if (languageSelectionId == R.id.radioRussian && packageExists(context, "com.quanetia.trainchinese.ru")) return "com.quanetia.trainchinese.ru";
		else if (packageExists(context, "com.quanetia.trainchinese")) return "com.quanetia.trainchinese";
		else if (packageExists(context, "com.quanetia.trainchinese.es")) return "com.quanetia.trainchinese.es";
		else if (packageExists(context, "com.quanetia.trainchinese.ru")) return "com.quanetia.trainchinese.ru";
		else if (languageSelectionId == R.id.radioSpanish) {
			return "com.quanetia.trainchinese.es";
		}
		else if (languageSelectionId == R.id.radioRussian) {
			return "com.quanetia.trainchinese.ru";
		}
		return "com.quanetia.trainchinese";
	}
	
	/**
	 * Only these three store values count. isFullVersion accepts these and 27 as well.
	 */
	public static boolean hasFullAccess(int storeVersion) {
		return storeVersion == 57 || storeVersion == 87 || storeVersion == 1973;
	}

	public static boolean isFullVersion(int storeVersion) {
		return storeVersion == 1973 || storeVersion == 57 || storeVersion == 27 || storeVersion == 87;
	}
}
