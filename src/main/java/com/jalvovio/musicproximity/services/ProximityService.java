/*
 * Runs as a foreground service that turns hand gestures over the proximity sensor into commands
 * for MusicPlayerService. A change in the sensor value either starts a gesture or ends one,
 * alternately, and the time between the two changes picks the command. A quick pass sends NEXT,
 * and a longer hold toggles between PAUSE and PLAY. estatActual records only what this service
 * last requested. Preferences control autoplay, a shorter quick-pass threshold and whether sensor
 * statistics go to Google Analytics.
 */
package com.jalvovio.musicproximity.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.activities.Reproductor;
import com.jalvovio.musicproximity.data.Constants;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ProximityService extends Service implements SensorEventListener{

	boolean debugmode = Constants.debugmode;
	String TAG = getClass().getSimpleName();

	NotificationManager mNotificationManager;
	/**
	 * This is the same id the player service uses for its notification, so both services post to
	 * one notification slot.
	 */
	private static final int PROXSERVICE_ID = 245; 

	/**
	 * Starts paused and becomes playing only through playonstart or a gesture command.
	 */
	estats estatActual = estats.paused;
	public enum estats{playing,paused};

	boolean paused = false;  

	SensorManager mSensorManager = null; 

	boolean galaxys = false;
	boolean sendstats;
	boolean playonstart;

	/**
	 * Both this constant and the user's sendstats preference must be true before the tracker is
	 * created or used.
	 */
	boolean sendSensorStats = Constants.sendsensorstats;

	//Tracker de Google Analytics per a les estadístiques del sensor
	GoogleAnalyticsTracker tracker;

	/**
	 * Holds the last distinct proximity reading. It starts at 0, so a first reading of 0 counts as
	 * a repeat.
	 */
	float lastvalue;

	//Temps màxim en ms entre dos events del sensor per a considerar-ho una passada ràpida
	int pasadarapida = 400;

	//Calcul del temps de la rapidessa de pas de MANIMACO a NO MANIMACO
	long inicievent;
	long ara;
	/**
	 * Holds the gesture length in milliseconds, computed as ara minus inicievent.
	 */
	long tempsevent;
	/**
	 * Makes the first distinct reading only record the starting value rather than open a gesture.
	 */
	boolean eventinici = true;
	/**
	 * True between a gesture's opening and closing changes; inicievent is meaningful only while
	 * this is set.
	 */
	boolean estatio = false;

	@Override
	public void onCreate() {
		super.onCreate();

		if(this.debugmode)
			Log.e(TAG,"Iniciando servicio...");

		// Registers for proximity and light events; finalizarServicio unregisters both listeners.
		iniciarsensors();

		//Carregaure preferencies
		loadpreferences();

		if(sendSensorStats && this.sendstats){
			// Every later trackEvent call repeats this same check, so the tracker is never used
			// unless it was created here.
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", 300, this);
		}

		// The galaxys preference halves the quick-pass threshold from 400 to 200 ms.
		if (this.galaxys)
			pasadarapida = 200;


		// Autoplay records playing, so the first held gesture sends PAUSE.
		if(playonstart){
			startService(new Intent(MusicPlayerService.ACTION_PLAY).setClass(this, MusicPlayerService.class));
			estatActual = estats.playing;
		}

		// The ongoing notification opens Reproductor when tapped.
		requestForeground();

		if(this.debugmode)
			Log.e(TAG,"Servicio iniciado");
	}

	private void requestForeground() {
		//Missatge que apareixerà a la barra de notificació
		//estètica per a que tot quede al seu lloc
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;				
		CharSequence tickerText = "Music Proximity Running";
		long when = System.currentTimeMillis();			
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();			
		CharSequence contentTitle = "Music Proximity Running";
		CharSequence contentText = "";		
		Intent notificationIntent = new Intent(this, Reproductor.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(PROXSERVICE_ID, notification);
		startForeground(PROXSERVICE_ID, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops sensor events from reaching the destroyed service.
		finalizarServicio();
		
		if(this.debugmode)
			Log.e(TAG,"Servicio detenido");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void finalizarServicio() {

		mSensorManager.unregisterListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
		mSensorManager.unregisterListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));


	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//No necessari
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
			// Holds the service lock so the gesture fields update as one step per event.
			synchronized(this){
				// Only proximity events are handled; light events match no case and have no
				// effect.
				switch (event.sensor.getType()) { 
				case Sensor.TYPE_PROXIMITY:

					// An unchanged value is not a transition, so it is only logged or reported and
					// leaves the gesture state alone.
					if (lastvalue == event.values[0]){
						if(this.debugmode)
							Log.e(TAG,"Valor sensor: " + event.values[0]);

						if(sendSensorStats && this.sendstats){
							tracker.trackEvent("Valor repetit", 
									Build.MANUFACTURER, 
									Build.MODEL + Float.toString(event.values[0]), 
									(int)event.values[0]);
						}


					}
					else{
						lastvalue = event.values[0];


						if(this.debugmode)
							Log.e(TAG,"Valor sensor: " + event.values[0]);

						if(eventinici){
							eventinici = false;
						}else{
							// The first change of a gesture stores its start time and waits for
							// the next change.
							if(!estatio){
								inicievent = System.currentTimeMillis();
								estatio = true;

								if(sendSensorStats && this.sendstats){
									tracker.trackEvent("Valor Sensors ma", 
											Build.MANUFACTURER, 
											Build.MODEL + Float.toString(event.values[0]), 
											(int)event.values[0]);
								}



							}else{
								if(sendSensorStats && this.sendstats){
									tracker.trackEvent("Valor Sensors no-ma", 
											Build.MANUFACTURER, 
											Build.MODEL + Float.toString(event.values[0]), 
											(int)event.values[0]);
								}


								ara = System.currentTimeMillis();
								// With the 400 ms threshold, changes at 1000 and 1300 give 300 ms,
								// a quick pass; changes at 1000 and 1600 give 600 ms, a hold.
								tempsevent = ara - inicievent;
								if(this.debugmode)
									Log.e("MusicProximity","temps del event " + Long.toString(tempsevent));

								if(sendSensorStats && this.sendstats){
									tracker.trackEvent("Temps events sensor", 
											Build.MANUFACTURER, 
											Build.MODEL + Long.toString(tempsevent), 
											(int)tempsevent);
								}


								// A quick pass while playing sends NEXT and leaves the state as
								// playing.
								if(tempsevent < pasadarapida && estatActual == estats.playing){
									//Passada ràpida: cançó següent
									startService(new Intent(MusicPlayerService.ACTION_NEXT).setClass(this, MusicPlayerService.class));

								}else if(tempsevent < pasadarapida && estatActual == estats.paused){
									//El servei de música reprén la cançó pausada amb NEXT
									startService(new Intent(MusicPlayerService.ACTION_NEXT).setClass(this, MusicPlayerService.class));
									estatActual = estats.playing;

								}



								// The threshold tests make this chain exclusive with the one
								// above, so each gesture sends exactly one command.
								if(tempsevent >= pasadarapida && estatActual == estats.playing){
									//Mà mantinguda: pausa
									startService(new Intent(MusicPlayerService.ACTION_PAUSE).setClass(this, MusicPlayerService.class));
									estatActual = estats.paused;
								}else if (tempsevent >= pasadarapida && estatActual == estats.paused){
									//Mà mantinguda en pausa: play
									startService(new Intent(MusicPlayerService.ACTION_PLAY).setClass(this, MusicPlayerService.class));
									estatActual = estats.playing;
								}



								// Clearing the flag lets the next value change open a new gesture.
								estatio = false;
							}
						}
					}
					break; 
				}
		}
	}

	public void iniciarsensors(){

		mSensorManager = 
				(SensorManager) getSystemService(SENSOR_SERVICE);
		// The fastest rate is used because gestures are timed against a threshold of a few hundred
		// milliseconds.
		mSensorManager.registerListener(this, 
				mSensorManager.getDefaultSensor(
						Sensor.TYPE_PROXIMITY), 
						SensorManager.SENSOR_DELAY_FASTEST); 
		mSensorManager.registerListener(this, 
				mSensorManager.getDefaultSensor(
						Sensor.TYPE_LIGHT), 
						SensorManager.SENSOR_DELAY_FASTEST); 




	}

	/**
	 * Writes the XML defaults without overwriting values the user has set, then reads three flags;
	 * each falls back to false if missing.
	 */
	public void loadpreferences(){

		//S'escriuen les valors predefinits de les preferencies.
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences, false);

		//Aquestes valors son les que agarra.
		SharedPreferences usersPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.playonstart  = usersPreferences.getBoolean("playonstart", false);
		this.galaxys  = usersPreferences.getBoolean("galaxys", false);
		this.sendstats  = usersPreferences.getBoolean("sendstats", false);

	}

}
