/*
 * Typed get and set helpers over three named, private SharedPreferences files, exposed as fixed
 * instances. An instance stores only the file name and reopens the file from the given activity on
 * each call. Setters write through commit, which runs synchronously, so the value is stored before
 * they return.
 */
package net.welnetra.arimaa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	public static final Preferences Shared = new Preferences("ArimaaPreferences");
	public static final Preferences NewGame = new Preferences("ArimaaNewGamePreferences");
	public static final Preferences Login = new Preferences("ArimaaLoginPreferences");

	private String tag;
	/**
	 * Private, so the three constants are the only instances.
	 */
	private Preferences(String tag) { this.tag = tag; }
	public SharedPreferences get(Activity a) {
		return a.getSharedPreferences(tag, Context.MODE_PRIVATE);
	}

	public int getInt(Activity a, String key, int defaultVal) {
		return get(a).getInt(key, defaultVal);
	}
	
	public boolean getBoolean(Activity a, String key, boolean defaultVal) {
		return get(a).getBoolean(key, defaultVal);
	}

	public String getString(Activity a, String key, String defaultVal) {
		return get(a).getString(key, defaultVal);
	}
	
	public void setInt(Activity a, String key, int val) {
		SharedPreferences settings = get(a);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(key, val);
	    // commit blocks until the write finishes; its success flag is dropped.
	    editor.commit();
	}
	
	public void setBoolean(Activity a, String key, boolean val) {
		SharedPreferences settings = get(a);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(key, val);
	    editor.commit();
	}
	
	public void setString(Activity a, String key, String val) {
		SharedPreferences settings = get(a);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, val);
	    editor.commit();
	}
}
