/*
 * Reads and writes the app's JSON and byte files in internal storage, and reads text bundled as
 * raw resources or assets. createFilePath builds every internal-storage path, choosing the files
 * or cache directory and an optional subfolder, and the save, read, exists and delete helpers all
 * go through it. saveFile and readFile pass IOException to the caller, while most other helpers
 * log IO and parse failures and return null. Bundled configuration and default attributes are
 * looked up first as a raw resource named by the base name, then as an asset under the full file
 * name. The public static name fields are not final, so any code can reassign them.
 */
package com.lormeren.appengine.utils;

import android.content.Context;
import android.content.res.Resources;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to write and read files to persistent storage.
 *
 */
public class FileManager {
    
	public static String APPLICATION_ATTRIBUTES_FILENAME = "app_attributes.json";
	public static String APPLICATION_STATE_FILENAME = "usage.json";
	public static String APPLICATION_DEFAULT_ATTRIBUTES_FILENAME = "remote_attributes.json";
	public static String APPLICATION_CONFIGURATION_FILENAME = "downloaded_config.json";
	public static String APPLICATION_ENVIRONMENT_CONFIGURATION_FILENAME = "environment.json";
	public static String APPLICATION_DEFAULT_CONFIGURATION_FILENAME = "aeconfig.json";

	private static Logger logger = Logger.getLogger("AppEngine", FileManager.class.getName());

	/**
	 * With an empty folder the file sits straight under the root: ("usage.json", "", false) gives
	 * filesDir + "/usage.json". Otherwise ("x.json", "cfg", true) gives cacheDir + "/cfg/x.json".
	 * The subfolder is not created here, so it must already exist for writes. A null folder, or a
	 * null cache flag unboxed by the ternary, throws NullPointerException.
	 */
	private static String createFilePath(String filename, String folder, Boolean cache) {
		Context context = AppEngine.instance().getApplicationContext();
		File rootDir;
		if (folder.equals("")) {
			rootDir = cache ? context.getCacheDir() : context.getFilesDir();
			return rootDir.getPath() + "/" + filename;
		}
		return cache ? context.getCacheDir().getPath() + "/" + folder + "/" + filename : context.getFilesDir().getPath() + "/" + folder + "/" + filename;
	}

	public static void saveFile(String filename, String folder, byte[] data, Boolean cache) throws IOException {
		// Creates the file or overwrites it with the whole array; an IOException from the open or
		// the write goes to the caller.
		FileOutputStream fos = new FileOutputStream(new File(createFilePath(filename, folder, cache)));
		
		fos.write(data);
		fos.flush();
		fos.close();
	}

	public static byte[] readFile(String filename, String folder, Boolean cache) throws IOException {
		FileInputStream fis = new FileInputStream(new File(createFilePath(filename, folder, cache)));
		
		// The buffer length comes from available() on the freshly opened stream and is filled by a
		// single read call.
		int length = fis.available();
		byte[] buffer = new byte[length];
		fis.read(buffer);
		fis.close();
		
		return buffer;
	}
	
	public static boolean fileExists(String filename, String folder, Boolean cache) {
		return new File(createFilePath(filename, folder, cache)).exists();
	}

	public static void saveJsonFile(String filename, String folder, String jsonStr, Boolean cache) {
		try {
			// Overwrites the target with the string. An IOException is logged with its stack trace
			// and not rethrown, so the caller gets no failure result.
			FileWriter file = new FileWriter(createFilePath(filename, folder, cache));
			file.write(jsonStr);
			file.flush();
			file.close();
		} catch (IOException e) {
			logger.error(e, e.getMessage());
		}
	}
	
	public static JSONObject readJsonFile(String filename, String folder, Boolean cache) {
		JSONObject json = null;

		try {
			// Returns null both when the file can't be read, logged at debug level, and when its
			// content isn't a JSON object, logged as an error.
			byte[] buffer = readFile(filename, folder, cache);
			// new String(byte[]) decodes with the platform default charset.
			String jsonString = new String(buffer);
			json = new JSONObject(jsonString);
		} catch (IOException e) {
			logger.debug(e.getMessage());
		} catch (JSONException je) {
			logger.error(je, je.getMessage());
		}
		return json;
	}
	
	public static void saveJsonFile(String filename, String folder, JSONObject json, Boolean cache) {
		saveJsonFile(filename, folder, json.toString(), cache);
	}
	
	/**
	 * Saves the APPLICATION_STATE_FILENAME with the content of the "json" variable in persistent storage.
	 * @param json JSONObject with the state stored in the file.
	 */
	public static void saveApplicationStateFile(JSONObject json) {
		saveJsonFile(APPLICATION_STATE_FILENAME, "", json, false);
	}
	
	/**
	 * Returns the APPLICATION_STATE_FILENAME content
	 * @return a JSONObject with the state stored in the file or null if the 
	 * file could not be read or parsed.
	 */
	public static JSONObject readApplicationStateFile() {
		// Follows the same steps as readJsonFile on usage.json in the files root, but logs both
		// kinds of failure as warnings.
		JSONObject json = null;

		try {
			byte[] buffer = readFile(APPLICATION_STATE_FILENAME, "", false);
			String jsonString = new String(buffer);
			json = new JSONObject(jsonString);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		} catch (JSONException je) {
			logger.warn(je.getMessage());
		}
		return json;
	}

	public static JSONObject readConfigurationFile() {
		return readJsonFile(APPLICATION_CONFIGURATION_FILENAME, "", false);
	}

	public static void saveConfigurationFile(JSONObject json) {
		saveJsonFile(APPLICATION_CONFIGURATION_FILENAME, "", json, false);
	}

	public static JSONObject readEnvironmentConfigurationFile() {
		// "environment.json" becomes the raw resource name "environment". The asset is tried only
		// if that resource is missing or unreadable, and the method returns null when neither
		// exists or the content isn't a JSON object.
		String filename = getFilenameWithoutExtension(APPLICATION_ENVIRONMENT_CONFIGURATION_FILENAME);
		String content = readFileFromRawResources(filename);
		if (content == null) {
			content = readFileFromAssets(APPLICATION_ENVIRONMENT_CONFIGURATION_FILENAME);
		}

		if (content == null) {
			logger.error("Environment configuration file not found!");
			return null;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			logger.error(e, "Error parsing environment file - %s", e.getMessage());
		}

		return json;
	}

	public static JSONObject readDefaultConfigurationFile() {
		String filename = getFilenameWithoutExtension(APPLICATION_DEFAULT_CONFIGURATION_FILENAME);

		String content = readFileFromRawResources(filename);
		if(content == null) { content = readFileFromAssets(APPLICATION_DEFAULT_CONFIGURATION_FILENAME); }
		// When the default configuration is found in neither place, this returns null without
		// logging here, although readFileFromRawResources still logs its own miss.
		if (content == null) { return null; }

		JSONObject json = null;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			logger.error(e, "Error parsing default configuration file - %s", e.getMessage());
		}

		return json;
	}

	public static Map<String, String> readAppAttributesFile() {
		// Expects a flat JSON object. Any key whose value getString rejects makes the whole read
		// return null rather than a partial map.
		JSONObject json = readJsonFile(APPLICATION_ATTRIBUTES_FILENAME, "", false);
		if(json == null) { return null; }
		Map<String,String> map = new HashMap<String,String>();
		try {
			Iterator<String> it = json.keys();
			
			while (it.hasNext()) {
				String key = it.next();
				String value = json.getString(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			logger.error(e, "Unexpected error");
			return null;
		}
		return map;
	}

	public static Map<String, String> readDefaultAppAttributesFile(){
		// Expects {"data":[{"key":...,"value":...}]}. A repeated key keeps its last value, and any
		// missing field or wrong type returns null for the whole file.
		String filename = getFilenameWithoutExtension(APPLICATION_DEFAULT_ATTRIBUTES_FILENAME);
		Map<String, String> map = null;
		String content = readFileFromRawResources(filename);
		if(content == null) { content = readFileFromAssets(APPLICATION_DEFAULT_ATTRIBUTES_FILENAME); }
		if(content == null) { return null; }

		try{
			JSONObject container = new JSONObject(content);
			JSONArray array = container.getJSONArray("data");
			map = new HashMap<String, String>(array.length() + 1);
			for(int i = 0; i < array.length(); i++){
				JSONObject object = array.getJSONObject(i);
				map.put(object.getString("key"),object.getString("value"));
			}
		}catch(JSONException e){
			logger.error(e, "Error parsing default app attributes file");
			return null;
		}

		return map;
	}

	public static String readFileFromAssets(String filename){
		String contenido = null;
	    try{
	        InputStream is = AppEngine.instance().getApplication().getAssets().open(filename);        
	        // An asset that reports no available bytes returns null, the same result as a missing
	        // asset, whose IOException is caught below.
	        if(is == null || is.available() == 0){
	        	return contenido;
	        }
	        String newLine = System.getProperty("line.separator");
	        InputStreamReader reader = new InputStreamReader(is);
	        BufferedReader bufferedReader = new BufferedReader(reader);
	        StringBuilder text = new StringBuilder();
	        String line;
			// flag puts the platform line separator only between lines, so the text has no
			// trailing separator: lines "a" and "b" give "a" + separator + "b".
			boolean flag = false;
	        while (null != (line = bufferedReader.readLine())) {
				text.append((flag) ? newLine : "").append(line);
				flag = true;
	        }
	        contenido = text.toString();
	    }catch(IOException e){
	    }
	    return contenido;
	}

	public static void saveAppAttributesFile(Map<String, String> map) {
		JSONObject json = new JSONObject(map);
		saveJsonFile(APPLICATION_ATTRIBUTES_FILENAME, "", json, false);
	}
	
	public static String readFileFromRawResources(String filename) {
		String result = null;
		try {
			Resources resources = AppEngine.instance().getApplicationContext().getResources();
			// getIdentifier returns 0 when no raw resource has this name, and openRawResource then
			// throws. The broad catch logs that and returns null, which callers take as the signal
			// to try assets.
			InputStream rawStream = resources.openRawResource(resources.getIdentifier(filename, "raw", AppEngine.instance().getApplicationContext().getPackageName()));

			ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
			// Copies one byte at a time until read returns -1; toString below decodes the bytes
			// with the platform default charset.
			for (int ch = rawStream.read(); ch != -1; ch = rawStream.read()) {
				rawBytes.write(ch);
			}

			// Get file as a string
			rawStream.close();
			result = rawBytes.toString();
		} catch (Exception e) {
			logger.error("Error loading requested file from raw resources (%s) - %s", filename, e.getMessage());
			return null;
		}
		return result;
	}

	public static String readRawTextFile(Context ctx, int resId)
	{
		// Takes a resource id directly and, unlike readFileFromAssets, ends every line with '\n',
		// including the last. An IOException while reading returns null.
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	/**
	 * It gets the name of a file removing its extension.
	 *
	 * @param filename full filename, with or without extension
	 * @return a String containing just the filename
	 */
	public static String getFilenameWithoutExtension(String filename) {
		// Cuts at the last dot, so "a.b.json" gives "a.b" and ".hidden" gives an empty string; a
		// name with no dot comes back unchanged.
		if (filename.contains(".")) {
			return filename.substring(0, filename.lastIndexOf('.'));
		}

		return filename;
	}

	public static void deleteFile(String filename, String folder, Boolean cache) {
		// The boolean result of delete is dropped, so a missing file or a failed delete goes
		// unreported.
		new File(createFilePath(filename, folder, cache)).delete();
	}

}
