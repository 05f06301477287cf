/*
 * Collects identifiers, locale codes and display names, the app version name, a first-run flag and
 * an offline counter into one JSON object and returns its text. Each lookup has its own try block,
 * so a field that fails stays an empty string while the others still fill in. Calling get also
 * consumes the first-run flag stored in shared preferences. Only the first call for an install
 * reports "true", and every later call reports "false".
 */
package com.bravetro.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GatherInfo
{
	
	// Gathers device and app details into a JSON string.
	
	Context context;
	
	public GatherInfo(Context cont)
	{
		context = cont;
	}
	
	/**
	 * Returns an empty string if building the JSON fails.
	 */
	public String get()
	{
		JSONObject details = new JSONObject();
		
		String info = "";
		String id = "";
		String displayLanguage = "";
		String displayCountry = "";
		String language = "";
		String country = "";
		String version = "";
		String first = "false"; // Whether this is the first run of the app
		
		SharedPreferences P_settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE); 
		SharedPreferences.Editor E_settings = P_settings.edit();

		// Get "first time" parameter
		boolean my_first_time = P_settings.getBoolean("my_first_time", true);
		// The flag is written back with commit, which saves synchronously, so any call after this
		// one reads false.
		if(my_first_time)
		{
			E_settings.putBoolean("my_first_time", false);
			E_settings.commit();
			first = "true";
		}
		
		// Get the amount of times the user tried to connect while offline
		int offline_count = P_settings.getInt("offline count", 0);
		
		// Try to get the android id; it stays empty on failure
		try
		{
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		catch(Exception e)
		{
		}
		
		// The outer try wraps Locale.getDefault. Each inner try lets one failing getter leave only
		// its own field empty.
		try
		{
			Locale locale = Locale.getDefault();
			
			try
			{
 				displayLanguage = locale.getDisplayLanguage();
			}
			catch(Exception e1)
			{
			}
			
			try
			{
				displayCountry = locale.getDisplayCountry();
			}
			catch(Exception e1)
			{
			}
			
			try
			{
				country = locale.getCountry();
			}
			catch(Exception e1)
			{
			}
			
			try
			{
				language = locale.getLanguage();
			}
			catch(Exception e1)
			{
			}
			
		}
		catch(Exception e)
		{
		}
		
		try
		{
			PackageManager manager = context.getPackageManager();
			// Flags 0 ask for no extra package details; only versionName is used.
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch(Exception e)
		{
		}
		
		try
		{
			details.put("app", "face detection");
			details.put("id", id);
			details.put("country", country);
			details.put("display country", displayCountry);
			details.put("language", language);
			details.put("display language", displayLanguage);
			details.put("first", first);
			details.put("offline count", offline_count);
			details.put("version", version);
			// If any put throws, info keeps its empty value instead of holding partial JSON.
			info = details.toString();
		}
		catch (JSONException e)
		{
		}

		return info;
	}
}
