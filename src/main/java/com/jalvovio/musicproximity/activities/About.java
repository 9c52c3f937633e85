/*
 * Shows a static screen; onCreate only inflates the about layout, with no other logic or state.
 */
package com.jalvovio.musicproximity.activities;

import android.app.Activity;
import android.os.Bundle;

import com.jalvovio.musicproximity.R;

public class About extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
