/*
 * Checks the main player activity end to end on a phone prepared by Launcher with three empty
 * songs. Most tests launch it with inicia, which also delivers the started services so the views
 * show the current song. The tests cover the song and both services at start, closing when NFC is
 * missing, the one-time stats question, moving between songs, and ending the app. Ending is caught
 * through a security manager that turns System.exit into an exception. They also cover the about
 * screen and the menu toggle that hides the controls.
 */
package com.jalvovio.musicproximity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvovio.musicproximity.Launcher;
import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.services.MusicPlayerService;
import com.jalvovio.musicproximity.services.ProximityService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReproductorTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app;
	SharedPreferences preferences;
	/**
	 * Three songs, so next and previous can always land on a different song.
	 */
	List<String> cancons = Arrays.asList("a.mp3", "b.mp3", "c.mp3");

	@Before
	public void preparaTelefon() throws Exception {
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		for (String canco : cancons)
			carpeta.newFile(canco);
		Launcher.preparaTelefon(carpeta.getRoot());
	}

	/**
	 * Song titles only appear once the started services have been delivered, so every launch goes
	 * through here.
	 */
	Reproductor inicia() throws Exception {
		Reproductor reproductor = Robolectric.buildActivity(Reproductor.class).setup().get();
		Launcher.lliuraServeis();
		return reproductor;
	}

	String text(Activity activitat, int id) {
		return ((TextView) activitat.findViewById(id)).getText().toString();
	}

	@Test
	public void startPlaysASongAndStartsBothServices() throws Exception {
		// Set before launch so the setting is in place when the player reads it.
		preferences.edit().putBoolean("keepscreenon", true).commit();
		Reproductor reproductor = inicia();
		assertTrue(cancons.contains(text(reproductor, R.id.titol)));
		// For these empty files the artist shown is the literal "<unknown>".
		assertEquals("<unknown>", text(reproductor, R.id.artista));
		assertTrue(Launcher.servei(ProximityService.class) != null && Launcher.servei(MusicPlayerService.class) != null);
		assertTrue(reproductor.findViewById(R.id.widget0).getKeepScreenOn());
		// Expects the clock-sync failure toast, which esperaRellotge polls for (200 tries, 50 ms
		// apart).
		assertEquals("Problemas al sincronizar el reloj, comprueba la conexi\u00f3n a internet", Launcher.esperaRellotge());
	}

	@Test
	public void withoutNfcToastsAndCloses() {
		// Set before the activity is built, so the missing NFC shows up during its setup.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Reproductor reproductor = Robolectric.buildActivity(Reproductor.class).setup().get();
		assertTrue(ShadowToast.showedToast("NFC is not available"));
		assertTrue(reproductor.isFinishing());
	}

	@Test
	public void firstRunAsksOnceForStats() throws Exception {
		// The first launch starts FirstBoot, because the stats question has not been answered yet.
		Intent intent = shadowOf(inicia()).getNextStartedActivity();
		assertEquals(FirstBoot.class.getName(), intent.getComponent().getClassName());
		FirstBoot firstBoot = Robolectric.buildActivity(FirstBoot.class, intent).setup().get();
		assertEquals(firstBoot.getString(R.string.firstboot), text(firstBoot, R.id.textfirstboot));
		firstBoot.findViewById(R.id.yessendstats).performClick();
		assertTrue(preferences.getBoolean("sendstats", false));
		assertTrue(firstBoot.isFinishing());
		// The answer stays in the preferences, so a second launch starts no activity at all.
		assertNull(shadowOf(inicia()).getNextStartedActivity());
	}

	@Test
	public void nextAndPreviousChangeTheSongShown() throws Exception {
		Reproductor reproductor = inicia();
		String primera = text(reproductor, R.id.titol);
		reproductor.findViewById(R.id.next).performClick();
		// The click sends a service command, and only its delivery updates the title view.
		Launcher.lliuraServeis();
		assertNotEquals(primera, text(reproductor, R.id.titol));
		reproductor.findViewById(R.id.prev).performClick();
		Launcher.lliuraServeis();
		assertEquals(primera, text(reproductor, R.id.titol));
	}

	@Test
	public void closeStopsBothServicesAndEndsTheApp() throws Exception {
		Reproductor reproductor = inicia();
		// checkPermission allows everything, so installing and later clearing this manager is not
		// refused; checkExit throws, so System.exit surfaces here as an exception instead of
		// stopping the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			reproductor.findViewById(R.id.close).performClick();
			// Reached only if the close button returns without calling System.exit.
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally, so later tests run without the manager even when an assertion
			// fails.
			System.setSecurityManager(null);
		}
		// The proximity service is stopped first and the music service second.
		assertEquals(ProximityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void menuAboutShowsTheAboutText() throws Exception {
		Reproductor reproductor = inicia();
		// Removes FirstBoot from the queue, so the next started activity is the about screen.
		shadowOf(reproductor).getNextStartedActivity(); // FirstBoot
		shadowOf(reproductor).clickMenuItem(R.id.menu_about);
		Intent intent = shadowOf(reproductor).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals(about.getString(R.string.about_text), text(about, R.id.about_content));
	}

	@Test
	public void oledModeHidesTheControlsAndBack() throws Exception {
		Reproductor reproductor = inicia();
		// The first click enters the mode: the four controls become invisible and the window goes
		// full screen; the second click restores both.
		shadowOf(reproductor).clickMenuItem(R.id.menu_oled_mode);
		for (int id : new int[] { R.id.cdcover, R.id.next, R.id.prev, R.id.close })
			assertEquals(View.INVISIBLE, reproductor.findViewById(id).getVisibility());
		assertTrue((reproductor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		shadowOf(reproductor).clickMenuItem(R.id.menu_oled_mode);
		for (int id : new int[] { R.id.cdcover, R.id.next, R.id.prev, R.id.close })
			assertEquals(View.VISIBLE, reproductor.findViewById(id).getVisibility());
		assertEquals(0, reproductor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
