/*
 * Collects facts about the running Android app once and serves them from one shared instance. The
 * constructor takes the debug flag and build type from the package flags, the country from the
 * default locale, the version name and code from the package manager, and the identifier, game
 * name and Unity flag from manifest meta-data. It reads all of these through the application held
 * by AppEngine, so AppEngine must have its application before the first getInstance call. Callers
 * set the plugin map and the app key later. A version string stored in default shared preferences
 * lets isLoadOnlyOnBoard detect a version change, and saveLastVersionConfigurated records the
 * current version.
 */
package com.lormeren.appengine.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApplicationInfo {
	
	private static ApplicationInfo instance;

	private final Logger logger;
	private BuildType buildType;
	private String countryCode;
	private String appVersion;
	private int appVersionCode;
	private boolean debuggable;
	private Map<String, String> registeredPlugins = new HashMap<String, String>();
	private String appIdentifier;
	private String gameName;
	private byte[] appKey;
	private boolean isUnityApp;

	private ApplicationInfo() {
		this.logger = Logger.getLogger("AppEngine", this.getClass().getName());
		logger.verbose("Configuring ApplicationInfo");

		Context context = AppEngine.instance().getApplication();

		// FLAG_DEBUGGABLE is one bit of the flags mask, so any nonzero result of the AND means the
		// manifest marks the app debuggable; that also picks DEBUG over RELEASE on the next line.
		this.debuggable = (0 != ( context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE ));
		this.buildType = (debuggable) ? BuildType.DEBUG : BuildType.RELEASE;
		// Locale.getCountry gives an empty string when the default locale has no region.
		this.countryCode = Locale.getDefault().getCountry();
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			this.appVersion = info.versionName;
			this.appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error(
					"Error obtaining application version string and version code. This can lead to unexpected behaviors.");
			// These fallbacks keep appVersion non-null, so the version check in isLoadOnlyOnBoard
			// still runs.
			this.appVersion = "0.0.0";
			this.appVersionCode = 0;
		}

		try {
			// Any exception in this block, such as a manifest with no meta-data bundle, sets
			// identifier and game name to null and leaves isUnityApp false. A bundle that only
			// lacks a key reads it as null or false without an exception.
			android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			this.appIdentifier = bundle.getString("appengine_app_identifier");
			this.gameName = bundle.getString("appengine_game_name");
			this.isUnityApp = bundle.getBoolean("appengine_unity");
		} catch (Exception e) {
			this.appIdentifier = null;
			this.gameName = null;
			logger.error("App identifier and Game name metadata not found in AndroidManifest");
		}
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards, so values
	 * such as the country code reflect the moment of first use.
	 */
	public static ApplicationInfo getInstance() {
		if (instance == null) {
			instance = new ApplicationInfo();
		}
		return instance;
	}

	public String getAppIdentifier() {
		return appIdentifier;
	}

	public String getGameName() {
		return gameName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public BuildType getBuildType() {
		return buildType;
	}

	public boolean isDebugEnvironment() {
		return debuggable;
	}

	public boolean isUnityApp() {
		return this.isUnityApp;
	}

	public String getAppEngineVersion() {
		return "1.7.2-RC05";
	}
	
	public int getAppVersionCode() {
		return appVersionCode;
	}

	/**
	 * Returns the held map itself rather than a copy, so a caller's changes to it are seen here.
	 */
	public Map<String, String> getRegisteredPlugins(){
		return this.registeredPlugins;
	}

	/**
	 * Replaces the held map rather than merging into it, and turns each value into text with
	 * String.valueOf; for example {ads=3, stats=null} becomes {ads="3", stats="null"}.
	 */
	public void setRegisteredPlugins(Map<String, Object> registeredPlugins){
		this.registeredPlugins = new HashMap<>(registeredPlugins.size());
		for (String key : registeredPlugins.keySet()) {
			this.registeredPlugins.put(key, String.valueOf(registeredPlugins.get(key)));
		}
	}

	public String getDeviceModel(){
		return Build.BRAND + ":" + Build.MODEL;
	}

	public int getAndroidApiVersion(){
		return Build.VERSION.SDK_INT;
	}

	public void configApplicationKey(byte[] appKey) {
		this.appKey = appKey;
	}

	public byte[] getAppKey() {
		return this.appKey;
	}

	public String getLastVersionKey() {
		// String concatenation turns a null identifier into text, giving the key
		// "lastVersion_null".
		return "lastVersion_" + this.getAppIdentifier();
	}

	public void saveLastVersionConfigurated() {
		String appVersion = getAppVersion();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppEngine.instance().getApplication());
		// apply writes to disk in the background, but later reads through the same preferences see
		// the new value at once.
		sharedPreferences.edit().putString(getLastVersionKey(), appVersion).apply();
	}

	public boolean isLoadOnlyOnBoard() {
		// Returns true when no version is stored under the key yet, or when the stored version
		// differs ignoring case, e.g. stored "1.4.0" and current "1.5.0". It returns false only
		// when the versions match or the current version is null. It stores nothing itself, so it
		// keeps returning true until saveLastVersionConfigurated writes the current version.
		String actualVersion = getAppVersion();
		if (actualVersion == null) { return false; }
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppEngine.instance().getApplication());
		String lastVersion = sharedPreferences.getString(getLastVersionKey(), null);
		if (lastVersion != null && actualVersion.equalsIgnoreCase(lastVersion)) {
			return false;
		}
		this.logger.error("***************************************************************************\n" +
						  "Version app changed, loading onboard configuration \n" +
						  "***************************************************************************\n");
		return true;
	}
}
