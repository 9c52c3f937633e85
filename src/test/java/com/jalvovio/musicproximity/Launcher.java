package com.jalvovio.musicproximity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvovio.musicproximity.activities.Reproductor;
import com.jalvovio.musicproximity.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * Starts the app as a phone would: Robolectric runs Reproductor, its launcher activity, and this
 * class plays the rest of the phone (NFC, a proximity sensor, the songs of a folder in the media
 * store, MediaPlayer, and each started service handed to its service).
 *   mvn test -Dtest=Launcher -Dmusic=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * One controller per service class, so a second start reuses the service already created, as
	 * on a phone: create() once, then onStartCommand per intent. preparaTelefon empties it for
	 * each test.
	 */
	static Map<Class<?>, ServiceController<?>> serveis;

	// Un telèfon amb NFC, sensor de proximitat i les cançons de la carpeta al media store
	public static void preparaTelefon(File music) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		// MediaStore URIs use the authority "media", so the app's queries reach this provider.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(music));
		// Every data source reports 180000 ms of duration and 0 ms of preparation, so prepare
		// completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		serveis = new HashMap<>();
	}

	// Cada servei iniciat arriba al seu servei, com ho faria Android
	public static void lliuraServeis() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each started intent must name its component; the service class is loaded from that
			// name.
			Class<? extends Service> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// The lambda needs an effectively final copy; create() runs only the first time a
			// class starts.
			Intent primer = intent;
			serveis.computeIfAbsent(classe, c -> Robolectric.buildService(classe, primer).create())
					.withIntent(intent).startCommand(0, 1);
			// Runs posted work and broadcasts; a service started meanwhile is picked up by the
			// next loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static Service servei(Class<? extends Service> classe) {
		return (Service) serveis.get(classe).get();
	}

	// Reproductor sincronitza el rellotge en un altre fil: espera el seu avís
	public static String esperaRellotge() throws InterruptedException {
		// 200 rounds of 50 ms give about 10 s; null if no toast mentions "reloj".
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				String text = ReflectionHelpers.getField(shadowOf(toast), "text").toString();
				if (text.toLowerCase().contains("reloj"))
					return text;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void start() throws Exception {
		// Without -Dmusic the current directory is used.
		preparaTelefon(new File(System.getProperty("music", ".")));
		Reproductor reproductor = Robolectric.buildActivity(Reproductor.class).setup().get();
		lliuraServeis();
		esperaRellotge();
		System.out.println("Title:  " + ((TextView) reproductor.findViewById(R.id.titol)).getText());
		System.out.println("Artist: " + ((TextView) reproductor.findViewById(R.id.artista)).getText());
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("Toast:  " + ReflectionHelpers.getField(shadowOf(toast), "text"));
	}
}
