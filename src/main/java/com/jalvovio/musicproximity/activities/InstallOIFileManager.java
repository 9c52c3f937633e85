/*
 * Offers to install the OI File Manager, the directory picker that Configuration falls back to.
 * Tapping the button opens its store page through an ACTION_VIEW intent on a market URI.
 */
package com.jalvovio.musicproximity.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvovio.musicproximity.R;

public class InstallOIFileManager extends Activity implements View.OnClickListener{
	
	Button yesPlease;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installoifilemanager);
		
		yesPlease = (Button)findViewById(R.id.buttoninstalloifm);
		yesPlease.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The install button is the only view that registers this listener.
		if(v==yesPlease){
			 Intent intent = new Intent(Intent.ACTION_VIEW);
			 Uri marketuri=Uri.parse("market://details?id=org.openintents.filemanager");
			 intent.setData(marketuri);
			 startActivity(intent);
		}
	
	}
}
