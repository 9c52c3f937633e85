/*
 * Checks the hand gestures read by ProximityService, with a proximity sensor added by Launcher and
 * one song. The tests send sensor readings straight to the registered listeners: 0 means covered
 * and 5 means uncovered. Each covered-then-uncovered pair should send one command to
 * MusicPlayerService, and the length of the cover picks the command. The default timing and the
 * "galaxys" and "playonstart" preferences are both tested.
 */
package com.jalvovio.musicproximity.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.jalvovio.musicproximity.Launcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app;
	SensorManager sensorManager;

	@Before
	public void preparaTelefon() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// One song is enough, since these tests look at the commands sent, not at the music.
		carpeta.newFile("a.mp3");
		Launcher.preparaTelefon(carpeta.getRoot());
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	void inicia() throws Exception {
		app.startService(new Intent(app, ProximityService.class));
		Launcher.lliuraServeis();
		sensor(5); // primera lectura, no compta
	}

	void sensor(float valor) {
		// The proximity sensor that Launcher added, which the service is listening to.
		Sensor proximitat = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximitat).setValues(new float[] { valor }).setTimestamp(System.nanoTime()).build());
	}

	// La mà tapa el sensor durant ms mil·lisegons; retorna l'ordre enviada al servei de música
	String tapa(long ms) throws Exception {
		sensor(0);
		Thread.sleep(ms);
		sensor(5);
		// Each gesture sends exactly one command, which is read off the queue of started services.
		Intent ordre = shadowOf(app).getNextStartedService();
		assertEquals(MusicPlayerService.class.getName(), ordre.getComponent().getClassName());
		return ordre.getAction();
	}

	@Test
	public void quickPassSkipsAndHoldPausesThenPlays() throws Exception {
		inicia();
		// A cover of 0 ms skips to the next song; two 450 ms holds then pause and play, so holding
		// toggles playback.
		assertEquals(MusicPlayerService.ACTION_NEXT, tapa(0));
		assertEquals(MusicPlayerService.ACTION_PAUSE, tapa(450));
		assertEquals(MusicPlayerService.ACTION_PLAY, tapa(450));
	}

	@Test
	public void galaxysShortensTheQuickPassAndPlayOnStartPlays() throws Exception {
		// Both preferences are set before the service starts, so it reads them at start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("galaxys", true).putBoolean("playonstart", true).commit();
		inicia();
		// With "playonstart" on, the music service is already playing once the start commands are
		// delivered.
		assertEquals(MusicPlayerService.estats.playing, ((MusicPlayerService) Launcher.servei(MusicPlayerService.class)).estatActual);
		// With "galaxys" on, a 300 ms cover already counts as a hold, and it pauses the music that
		// is playing.
		assertEquals(MusicPlayerService.ACTION_PAUSE, tapa(300));
	}
}
