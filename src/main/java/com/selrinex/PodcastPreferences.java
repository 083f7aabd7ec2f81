/*
 * Shows the podcast settings screen from podcast_prefs and keeps each list preference's summary
 * equal to its chosen entry. getPlayMode gives other code the stored default play mode.
 */
package com.selrinex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
	        ThemeHelper.styleActionBar(actionBar, true, false);
			ThemeHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		
		// Kept in a field so onResume can show its current entry as the summary.
		playModePref = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
		
 	}

	@Override
	protected void onStart() {
		super.onStart();
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
		LifecycleHelper.onStop(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the play mode summary on each resume, then registers for changes so later
		// choices update their summaries too.
		playModePref.setSummary(playModePref.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		// Only list preferences get a new summary. A key with no preference on this screen gives
		// null, which the instanceof test skips.
		if(pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
	
	/**
	 * Falls back to STREAM when no value is stored. A stored string that is not a PlayerType name
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getPlayMode(Context context) {
		PlayerType result = PlayerType.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs != null)
			result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));

		return result;
	}
}
