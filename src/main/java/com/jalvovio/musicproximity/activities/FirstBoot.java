/*
 * Asks whether statistics may be sent: both buttons share one click handler, which saves the
 * answer as the sendstats preference and closes the screen.
 */
package com.jalvovio.musicproximity.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.jalvovio.musicproximity.R;

public class FirstBoot extends Activity implements View.OnClickListener{

	Button yesSendStats, noSendStats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstboot);

		yesSendStats = (Button)findViewById(R.id.yessendstats);
		yesSendStats.setOnClickListener(this);
		noSendStats = (Button)findViewById(R.id.nosendstats);
		noSendStats.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		//Guardem si l'usuari vol enviar estadístiques
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=settings.edit();
		// A click on any view other than the yes button, here the no button, stores false.
		editor.putBoolean("sendstats", v==yesSendStats);
		// commit writes synchronously, so the choice is saved before finish closes the activity.
		editor.commit();
		finish();
	}
}
