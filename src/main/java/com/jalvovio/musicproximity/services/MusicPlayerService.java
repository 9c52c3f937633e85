package com.jalvovio.musicproximity.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.activities.Reproductor;
import com.jalvovio.musicproximity.data.Constants;
import com.jalvovio.musicproximity.helpers.GestorMusica;
import com.jalvovio.musicproximity.helpers.SntpClient;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Started service that plays the shuffled MP3 list. It is driven only by the intent actions below
 * and answers with CHANGED_SONG broadcasts carrying artist, title and album.
 */
public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener{
	
	public static final String ACTION_PLAY = "com.jalvovio.musicproximity.services.action.PLAY";	
	public static final String ACTION_STOP = "com.jalvovio.musicproximity.services.action.STOP";	
	public static final String ACTION_PAUSE = "com.jalvovio.musicproximity.services.action.PAUSE";	
	public static final String ACTION_PREV = "com.jalvovio.musicproximity.services.action.PREV";	
	public static final String ACTION_NEXT = "com.jalvovio.musicproximity.services.action.NEXT";
	public static final String CHANGED_SONG = "com.jalvovio.musicproximity.services.action.CHANGED_SONG";
	public static final String RETRIEVE_CURR_SONG = "com.jalvovio.musicproximity.services.action.RETRIEVE_CURR_SONG";
	public static final String RELOAD_MUSICPATH = "com.jalvovio.musicproximity.services.action.RELOAD_MUSICPATH";
	public static final String PREPARED_UPDATE = "com.jalvovio.musicproximity.services.action.PREPARED_UPDATE";
	
	boolean debugmode = Constants.debugmode;
	String TAG = getClass().getSimpleName();
	
	AudioManager mAudioManager;
	
	NotificationManager mNotificationManager;
	/**
	 * Same id as ProximityService's notification, so both services post to one notification slot.
	 */
	private static final int MUSICPROXNOTIF_ID = 245; 
	
	ArrayList<String[]> MusicArraylist;
	int currentsong;
	MediaPlayer mp;
	/**
	 * Milliseconds the local clock is ahead of NTP time. It is written by the background thread in
	 * onCreate and stays 0 until that thread finishes.
	 */
	long offset;
	
	String musicpath = "";
	
	estats estatActual = estats.stopped;
	public enum estats{playing,paused,stopped};
	
	@Override
	public void onCreate() {
		super.onCreate();
		requestForeground();
		
		//Carregaure preferencies
		loadpreferences();
		
		//Instancie l'audiomanager
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		mp = new MediaPlayer();
		MusicArraylist = GestorMusica.obrirPathiFerShuffle(getApplicationContext(), musicpath);
		
		if(MusicArraylist.isEmpty())
			Toast.makeText(getBaseContext(), R.string.withoutmusicwarning, 10000).show();
		
		currentsong = 0;
		new Thread(new Runnable() { public void run() { //fora del fil principal: Android no deixa usar-hi la xarxa
		int respostes = 0;
		long offsetPT = 0;
		long offsetFR = 0;
		long offsetES = 0;
		// El temps de l'offset compensa el temps oficial pel sistema segons
		// un temps oficial d'un servidor de temps entre usuaris
		
		SntpClient client = new SntpClient();
		// Timeouts are 1200, 1100 and 1000 ms, so the offset may take over three seconds to arrive
		// when servers don't answer.
		if (client.requestTime("pt.pool.ntp.org", 1200)){
			 //NTP 1
		    long now = client.getNtpTime();
		    offsetPT = System.currentTimeMillis() - now;
		    respostes++;
		    
		}
		if (client.requestTime("fr.pool.ntp.org", 1100)){
			 //NTP 2
		    long now = client.getNtpTime();
		    offsetFR = System.currentTimeMillis() - now;
		    respostes++;
		}
		if (client.requestTime("es.pool.ntp.org", 1000)){
			 //NTP 3
		    long now = client.getNtpTime();
		    offsetES = System.currentTimeMillis() - now;
		    respostes++;
		}
		
		//Miro la mitja de les diferencies dels servidors que han respost
		offset = offsetPT + offsetFR + offsetES;
		// Averages only the servers that answered; a silent server adds 0 to the sum and nothing
		// to the count. Example: PT +120 and ES +90 give (120+0+90)/2 = 105 ms. With no answers
		// the offset stays 0.
		offset = offset/Math.max(respostes, 1);
		}}).start();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// START_STICKY restarts can deliver a null intent; nothing is done then.
    	if (intent != null) {
    		String action = intent.getAction();
    		//Comanda de play
    		if(action.equals(ACTION_PLAY) && !MusicArraylist.isEmpty()){
    			processPlayRequest(intent);
    		//Comanda de stop
    		}else if(action.equals(ACTION_STOP) && !MusicArraylist.isEmpty()){
    			processStopRequest();
    		//Comanda de next
    		}else if(action.equals(ACTION_NEXT) && !MusicArraylist.isEmpty()){
    			processNextRequest();
    		//Comanda de prev
    		}else if(action.equals(ACTION_PREV) && !MusicArraylist.isEmpty()){
    			processPrevRequest();
    		//Comanda de pause
    		}else if(action.equals(ACTION_PAUSE) && !MusicArraylist.isEmpty()){
    			processPauseRequest();
    		//Comanda de demanda de la canço actual
    		}else if(action.equals(RETRIEVE_CURR_SONG) && !MusicArraylist.isEmpty()){
    			processRetrieveCurrentSong();
    		//Comanda de recàrrega del path musical per la musica
    		}else if(action.equals(RELOAD_MUSICPATH)){
    			processReloadMusicPath();
    		}
    	}
    	return Service.START_STICKY;
    }

	private void processReloadMusicPath() {
		//Carregaure preferencies
		loadpreferences();
		//Torne a mirar la música al nou directori
		MusicArraylist = GestorMusica.obrirPathiFerShuffle(getApplicationContext(), musicpath);
		if(MusicArraylist.isEmpty())
			Toast.makeText(getBaseContext(), R.string.withoutmusicwarning, 10000).show();
		// Reset to the first entry because the new list may be shorter than the old index.
		currentsong = 0;
	}
	
	private void processRetrieveCurrentSong() {
		broadcastChangedSong();
	}
    
	private void processPlayRequest(Intent mIntent) {		
		//Demane ser registrat al AudioManager
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		String title2play = mIntent.getStringExtra("title2play");
		// msecond2start is the position in ms to seek to. msecond2startplay is the NTP-based
		// instant to start at; 0 means start at once.
		int mSecond2start = mIntent.getIntExtra("msecond2start", 0);
		long mSecond2startplay = mIntent.getLongExtra("msecond2startplay", 0L);
		
		//Si el play ve amb un titol...
		if(title2play != null){
			try {//comprove si el tinc al meu mp3.
				currentsong = 0;
				// Linear search by title. If the title is absent, get() throws past the end, and
				// the catch shows a toast and resets to the first song.
				while(!MusicArraylist.get(currentsong)[0].equals(title2play)){
					currentsong++;
				}
				nextSong(mSecond2start,mSecond2startplay);
			} catch (Exception e) {
				//Si no el trobo torna al principi i avisa l'usuari
				Toast.makeText(getApplicationContext(), "No dispones de la canción a sincronizar", Toast.LENGTH_LONG).show();
				currentsong = 0;
			}
		}else if(estatActual == estats.paused){
			//Si la cançó estava en pause resumeix-la
			mp.start();
		}else if(estatActual == estats.stopped){
			//Si la cançó estava detinguda comença a sonar
			nextSong(0,0);
		}
		// Broadcast and state change happen even when already playing or when the title was not
		// found.
		broadcastChangedSong();
		estatActual = estats.playing;
	}
	
	private void processPauseRequest() {
		try{
			mp.pause();
		}catch(IllegalStateException ilex){
			
		}
		estatActual = estats.paused;
		
		//A l'SDK 7 no s'abandona el focus d'àudio
		if (!Build.VERSION.SDK.equals("7")) {
			mAudioManager.abandonAudioFocus(this);
		}
	}

	private void processPrevRequest() {
		// Stays on the first song instead of wrapping to the last.
		if(currentsong != 0)
			currentsong--;
		nextSong(0, 0);
		broadcastChangedSong();
		estatActual = estats.playing;
	}

	private void processNextRequest() {
		//Demane ser registrat al AudioManager
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		// From paused, NEXT resumes the current song instead of advancing. ProximityService and
		// focus regain rely on this.
		if(estatActual == estats.paused)
			mp.start();
		else{
			currentsong++;
			// Wraps to the first song after the last one.
			if(currentsong == MusicArraylist.size()){
				currentsong = 0;
			}
			nextSong(0, 0);
		}
		broadcastChangedSong();
		estatActual = estats.playing;
	}

	private void broadcastChangedSong() {
		//Intent que envia a la Activitat del petit reproductor la canço que hi ha sonant.
		Intent IntentChangedSong = new Intent(CHANGED_SONG);
		IntentChangedSong.putExtra("artist", MusicArraylist.get(currentsong)[2]);
		IntentChangedSong.putExtra("title", MusicArraylist.get(currentsong)[0]);
		IntentChangedSong.putExtra("album", MusicArraylist.get(currentsong)[4]);
		sendBroadcast(IntentChangedSong);
	}

	private void processStopRequest() {
		mp.stop();
		mp.release();
		mp = new MediaPlayer(); //el següent play en fa servir un de nou
		estatActual = estats.stopped;
	}

	@Override
	public void onDestroy() {
		// Quan es destrueixi el servei però primer pare
		// la canço i al final deixe de sonar.
		mp.stop();
		mp.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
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
        mNotificationManager.notify(MUSICPROXNOTIF_ID, notification);
        startForeground(MUSICPROXNOTIF_ID, notification);
	}
    
	// Comande per a posar la cançó següent
	public void nextSong(int second2start, long second2startPlay) {
		if(!MusicArraylist.isEmpty()){
			try {
				if(mp == null)mp = new MediaPlayer();
				mp.stop();
				mp.reset();
				mp.release();
				// Each song gets a fresh MediaPlayer; the previous one is stopped and released
				// first.
				mp = new MediaPlayer();
				
				mp.setDataSource(MusicArraylist.get(currentsong)[1]);
				mp.prepare();
				
				// On completion the list advances with wrap-around, and the next song starts at
				// once with no sync wait.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
					@Override
					public void onCompletion(MediaPlayer mp) {
						currentsong++;
						if(currentsong == MusicArraylist.size())
							currentsong = 0;
						nextSong(0, 0);
					}
				});
				
				// mirar hora i decidir el temps de dormici...
				while (((System.currentTimeMillis() - offset) < second2startPlay) && second2startPlay != 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}
				mp.start();
				// Seek follows start, so playback begins at second2start ms.
				mp.seekTo(second2start);
			
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void loadpreferences(){
		//S'escriuen les valors predefinits de les preferencies.
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences, false);
		
		//Aquestes valors son les que agarra. En el nom guardem el path musical on l'usuari vol que busque cançons mp3
		//si les deixa buides automaticament busqueu en toda la targeta.
		SharedPreferences usersPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.musicpath  = usersPreferences.getString("musicpath", "");
		// The trailing slash keeps "/sdcard/Music" from matching paths under "/sdcard/Music2/".
		if (!musicpath.equals(""))
			musicpath += "/";
	}

	/**
	 * Every loss pauses and every gain goes through NEXT. So a gain while paused resumes, and a
	 * gain in any other state skips a song.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Actuar segons la situació actual
		switch (focusChange) {
		//Si la app deixa de tindre el focus durant un temps
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			//Posa la música en pause
			processPauseRequest();
			break;
		//Si la app deixa de tindre el focus del tot
		case AudioManager.AUDIOFOCUS_LOSS:
			processPauseRequest();
			break;
		//Si la app deixa de tindre el focus però podria baixar el volum
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			processPauseRequest();
			break;
		//Si la app recupera el focus
		case AudioManager.AUDIOFOCUS_GAIN:
			processNextRequest();
			break;
		//Si la app recupera el focus temporalment...
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			processNextRequest();
			break;
		//...o temporalment amb el volum baixat
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			processNextRequest();
			break;
		}
	}
}
