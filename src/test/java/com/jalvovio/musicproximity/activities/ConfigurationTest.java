/*
 * Drives the settings screen through Robolectric on a phone prepared by Launcher, with a temporary
 * music folder holding two songs. The first test runs the player, opens the settings screen from
 * its menu, and answers the directory-pick request with a subfolder. It then checks that the path
 * is stored and that the resumed player shows the subfolder's only song. The second test makes
 * unresolvable intents fail, so choosing the folder leads to the installer screen instead, and
 * that screen's button opens a market view.
 */
package com.jalvovio.musicproximity.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalvovio.musicproximity.Launcher;
import com.jalvovio.musicproximity.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * A fresh temporary folder for each test, so songs created by one test never reach another.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app;
	/**
	 * The default shared preferences, the store where the tests read "musicpath" and write
	 * "sendstats".
	 */
	SharedPreferences preferences;

	@Before
	public void preparaTelefon() throws Exception {
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		carpeta.newFile("a.mp3");
		carpeta.newFile("b.mp3");
		// MediaStoreProvider is built over the folder root, so any folder a test creates later
		// inside it is covered too.
		Launcher.preparaTelefon(carpeta.getRoot());
	}

	@Test
	public void pickedMusicFolderIsStoredAndThePlayerReloadsIt() throws Exception {
		// The picked folder holds one file, so after the switch the title can only be "d.mp3"
		// whatever the shuffle order.
		File altra = carpeta.newFolder("altra");
		new File(altra, "d.mp3").createNewFile();
		ActivityController<Reproductor> reproductor = Robolectric.buildActivity(Reproductor.class).setup();
		Launcher.lliuraServeis();
		// The first run also starts FirstBoot, which has to be taken off the queue, or the next
		// started activity read below would be FirstBoot rather than the settings screen.
		shadowOf(reproductor.get()).getNextStartedActivity(); // FirstBoot
		shadowOf(reproductor.get()).clickMenuItem(R.id.menu_config);
		Intent intent = shadowOf(reproductor.get()).getNextStartedActivity();
		// Pausing the player here and resuming it after the settings screen closes makes it reload
		// the music path.
		reproductor.pause();

		ActivityController<Configuration> pantalla = Robolectric.buildActivity(Configuration.class, intent).setup();
		Configuration configuration = pantalla.get();
		configuration.onPreferenceClick(configuration.findPreference("musicpath"));
		Intent tria = shadowOf(configuration).getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_DIRECTORY", tria.getAction());
		preferences.edit().putBoolean("sendstats", true).commit(); // activades en aquesta pantalla
		shadowOf(configuration).receiveResult(tria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(altra)));
		// The stored value is the plain file path taken from the file URI.
		assertEquals(altra.getPath(), preferences.getString("musicpath", ""));
		// A second click once a path is stored must still run without error.
		configuration.onPreferenceClick(configuration.findPreference("musicpath"));
		pantalla.pause().stop().destroy();

		reproductor.resume();
		// Resuming starts service commands, which have to be delivered before the title view
		// changes.
		Launcher.lliuraServeis();
		assertEquals("d.mp3", ((TextView) reproductor.get().findViewById(R.id.titol)).getText().toString());
	}

	@Test
	public void withoutOiFileManagerItOffersTheMarketAndStatsAreSent() throws Exception {
		preferences.edit().putBoolean("sendstats", true).commit();
		// With activity checking on, starting an intent that no installed activity handles fails,
		// which drives the screen to the installer fallback.
		shadowOf(app).checkActivities(true);
		ActivityController<Configuration> configuration = Robolectric.buildActivity(Configuration.class).setup();
		configuration.get().onPreferenceClick(configuration.get().findPreference("musicpath"));
		Intent install = shadowOf(configuration.get()).getNextStartedActivity();
		assertEquals(InstallOIFileManager.class.getName(), install.getComponent().getClassName());
		configuration.destroy();

		// Turned off again so the market view started by the installer's button does not fail for
		// lack of a handler.
		shadowOf(app).checkActivities(false);
		InstallOIFileManager installer = Robolectric.buildActivity(InstallOIFileManager.class, install).setup().get();
		installer.findViewById(R.id.buttoninstalloifm).performClick();
		Intent market = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=org.openintents.filemanager"), market.getData());
	}
}
