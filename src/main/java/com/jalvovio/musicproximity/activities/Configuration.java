/*
 * Shows the preference screen built from R.xml.preferences and handles the "musicpath" entry
 * itself: a click launches an external directory picker, or the InstallOIFileManager screen when
 * no app handles the picker action. The picked directory comes back through onActivityResult, is
 * committed to the default shared preferences under "musicpath", and loadpreferences re-reads it
 * into the fields. Analytics run only when "sendstats" was true at creation; otherwise tracker
 * stays null, and the click and destroy paths check it before use.
 */
package com.jalvovio.musicproximity.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvovio.musicproximity.BuildConfig;
import com.jalvovio.musicproximity.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Configuration extends PreferenceActivity implements Preference.OnPreferenceClickListener{

	/**
	 * Value of the "musicpath" preference, "" when unset; it seeds the picker's starting
	 * directory.
	 */
	String musicpath;
	/**
	 * Read only in onCreate, so toggling it takes effect the next time this screen is created.
	 */
	boolean sendstats;
	/**
	 * Stays null unless sendstats was true in onCreate.
	 */
	GoogleAnalyticsTracker tracker;
	String TAG =this.getClass().getSimpleName();
	boolean debugmode=BuildConfig.DEBUG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Must run before the sendstats check, which reads the freshly loaded value.
		loadpreferences();
		
		if (sendstats){//stats
			tracker=GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", this);
			tracker.trackPageView("/Configuration");
		}
		
		// Relies on the preferences XML defining the key "musicpath"; a null result would throw on
		// the next line.
		Preference pref = findPreference("musicpath");
		pref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// startActivityForResult throws ActivityNotFoundException when no installed app handles
		// this action.
		try {
			Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
	        intent.setData(Uri.parse("file://" + musicpath));
	        intent.putExtra("org.openintents.extra.TITLE", getString(R.string.selectdirectory));
	        intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.selectthisdirectory)); 
	        startActivityForResult(intent, 1);  
		} catch (ActivityNotFoundException e) {
			 startActivity(new Intent(this, InstallOIFileManager.class));
		}
		if (tracker != null){//stats, si s'han iniciat en obrir la pantalla
			tracker.trackEvent(
					"Clicks",  			// category
					"OIFileManager", 	// action
					"clicked", 			// label  
					1);  
		}
		// Returning false leaves the preference's default click handling in place.
		return false;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Null data means the picker closed without a choice; resultCode and requestCode are not
        // checked, so any non-null data is stored.
        if(data!=null){ //el usuario no a abortado la operacion
        	if(debugmode) Log.e(TAG,"Directory selected: "+data.getData().getPath());
        	
        	// Passing false applies the XML defaults only if they were never applied before.
        	PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
        	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	SharedPreferences.Editor editor=settings.edit();
        	editor.putString("musicpath", data.getData().getPath());
        	// commit writes synchronously, so the loadpreferences call below reads the new path.
        	editor.commit();
        	
        	loadpreferences();
        }
    }
	
	public void loadpreferences(){		
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
    	musicpath=preferences.getString("musicpath", "");
    	sendstats=preferences.getBoolean("sendstats", false);
	}
	
    @Override
	protected void onDestroy() {
		if (tracker != null){//stats
			if(debugmode) Log.e(TAG,"enviant estad\u00edstiques");
			
			// dispatch sends queued hits before stop ends the tracking session.
			tracker.dispatch();
			tracker.stop();
		}
		super.onDestroy();
	}
}
