/*
 * Converts org.json trees into plain Java maps and lists. fromJsonToMap flattens one level to
 * strings, while jsonObjectToMap and jsonArrayToList call each other to turn nested objects into
 * maps and nested arrays into lists. convertJsonArrayToMap merges an array of objects into one map
 * and falls back to Gson when that parse fails. asJsonString pretty-prints a string map.
 */
package com.lormeren.appengine.utils;

import com.lormeren.appengine.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	public static Map<String, String> fromJsonToMap(JSONObject json) throws JSONException {
		if(json == null) { return (null); }
		Map<String, String> map = new HashMap<String, String>();
		Iterator<?> keys = json.keys();
		while( keys.hasNext() ){
			String key = (String) keys.next();
			// getString returns nested objects or arrays as their JSON text, so the map is one
			// level deep; null input returns null.
			String value = json.getString(key); 
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Converts a Json array of objects to a Map using the JSONObject keys to map the content.
	 * Falls back to Gson if the content can't be parsed as a JSONArray.
	 * @param json in String format
	 */
	public static Map<String, Object> convertJsonArrayToMap(String json){
		Map<String, Object> map = new HashMap<String, Object>();

		try {
			JSONArray array = new JSONArray(json);
			// All objects in the array write into one map, so a later key overwrites an earlier
			// one. For example, [{"a":"1"},{"a":"2","b":[{"c":"3"}]}] gives {a="2", b={c="3"}}.
			// Only array values recurse, and every other value is stored as text.
			for (int index = 0; index < array.length(); index++) {
				JSONObject jsonObject = array.getJSONObject(index);
				Iterator<String> keys = jsonObject.keys();

				while (keys.hasNext()) {
					String key = keys.next();

					JSONArray jsonArray = jsonObject.optJSONArray(key);
					if(jsonArray != null) {
						map.put(key, convertJsonArrayToMap(jsonArray.toString()));
					}else{
						map.put(key, jsonObject.getString(key));
					}
				}
			}
		} catch (JSONException e) {
			Logger logger = Logger.getLogger("AppEngine", JSONUtils.class.getName());
			logger.error(e,"convertJsonArrayToMap failed, trying Gson - %s", e.getMessage());

			try {
				// This runs when the text isn't an array of objects. Gson reads it as a single
				// object into a HashMap whose nested values are Gson's own types.
				map = new Gson().fromJson(json, HashMap.class);
				logger.verbose("convertJsonArrayToMap success using Gson - %s", map.toString());
			} catch(JsonSyntaxException jsonE){
				// If Gson also fails, map is never reassigned and keeps any entries added before
				// the first exception.
				logger.error(jsonE, "convertJsonArrayToMap failed using Gson - %s", e.getMessage());
			}
		}
		return map;
	}

	/**
	 * Returns a Map representation of a JSONObject.
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
		// Null input gives null. Nested objects and arrays are converted recursively through
		// jsonArrayToList, and other values are kept as org.json returned them.
		if(jsonObject == null || jsonObject == JSONObject.NULL) return null;
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<?> keys = jsonObject.keys();
		while( keys.hasNext() ){
			String key = (String) keys.next();
			Object value = jsonObject.get(key);
			if(value instanceof JSONArray){
				value = jsonArrayToList((JSONArray) value);
			}
			else if(value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException{
		if(jsonArray == null) return null;
		List<Object> list = new ArrayList<Object>();
		for (int i=0; i<jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			if(value instanceof JSONArray){
				value = jsonArrayToList((JSONArray)value);
			}
			else if(value instanceof JSONObject){
				value = jsonObjectToMap((JSONObject)value);
			}
			list.add(value);
		}
		return list;
	}

	public static String asJsonString(String jsonString, Map<String, String> map) {
		try {
			// Indents by three spaces; jsonString is used only in the fallback message.
			return new JSONObject(map).toString(3);
		} catch (JSONException e) {
			return String.format("<--- Could not parse '%s' to a json string: %s --->", jsonString, map.toString());
		}
	}
}
