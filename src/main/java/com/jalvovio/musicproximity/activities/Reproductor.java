/*
 * Main player screen. It loads preferences, estimates the clock offset against three NTP servers
 * on a background thread, starts the proximity and music player services, and shows the FirstBoot
 * screen once. It also updates title and artist from CHANGED_SONG broadcasts, then registers NFC
 * push callbacks or finishes when the device has no NFC. Buttons and menu items send action
 * intents to MusicPlayerService. For NFC, createNdefMessage packs the current title and a start
 * timestamp adjusted by offset. The sender in onNdefPushComplete and the receiver in processIntent
 * both send PLAY with those values, so the two devices aim for the same start time.
 */
package com.jalvovio.musicproximity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvovio.musicproximity.BuildConfig;
import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.helpers.IsMyServiceRunning;
import com.jalvovio.musicproximity.helpers.SntpClient;
import com.jalvovio.musicproximity.services.MusicPlayerService;
import com.jalvovio.musicproximity.services.ProximityService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.nio.charset.Charset;

public class Reproductor extends Activity implements View.OnClickListener, NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback{

	ImageView closeButton;
	Button nextButton, prevButton;
	Context mContext;
	View mainview;
	NfcAdapter mNfcAdapter;
	TextView songtitle;
	TextView artistname;
	
	/**
	 * Its visibility doubles as the display-mode state: INVISIBLE means OLED mode is active.
	 */
	ImageView coverArt;
	
	String musicpath;

	ProgressDialog loadingDialog;
	/**
	 * keepscreenon is applied in onCreate and onRestart; firstboot stays true until the flag key
	 * is stored as false.
	 */
	boolean keepscreenon,firstboot;
	
	GoogleAnalyticsTracker tracker;
	boolean debugmode=BuildConfig.DEBUG;
	final boolean sendstats=false;
	
	String TAG=this.getClass().getSimpleName();
	
	/**
	 * Set to 10 in createNdefMessage and sent to the service as "msecond2start".
	 */
	int mSecond2start;
	/**
	 * Target start time in epoch milliseconds on the NTP clock, computed in createNdefMessage and
	 * reused in onNdefPushComplete.
	 */
	long mSecond2startPlay;
	
	ChangedSongReceiver mChangedSongReceiver;
	
	/**
	 * Preference key marking whether FirstBoot has been shown; it reads true when absent.
	 */
	String firstbootflag="firstboot1.4";
	
	/**
	 * Average of device time minus NTP time in milliseconds; it stays 0 until the sync thread
	 * finishes, and also when no server answers.
	 */
	long offset;
	
	/**
	 * Broadcast action received by ChangedSongReceiver, whose extras "title" and "artist" fill the
	 * labels.
	 */
	public static final String CHANGED_SONG = "com.jalvovio.musicproximity.services.action.CHANGED_SONG";
	public static final String CHANGE_TO_OLED = "com.jalvovio.musicproximity.services.action.CHANGE_TO_OLED";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.reproductor);
		
		loadingDialog = ProgressDialog.show( this,"Loading...", "Loading...");
		
	    // Must be set before loadpreferences, which reads preferences through mContext.
	    mContext=this;
		
		loadpreferences();
		
		//lets sync TIME
		new Thread(new Runnable() { public void run() { //fuera del hilo principal: Android no deja usar la red en él
		SntpClient client = new SntpClient(); 
		
		long system,ntp;
		long offset1,offset2,offset3;
		boolean ok=false;
		boolean problemas=false;
		int respuestas=0;
		if(client.requestTime("pt.pool.ntp.org",1200)){
			ntp=client.getNtpTime();
			system=System.currentTimeMillis();
			// Positive when the device clock runs ahead; for example, system 1,000,500 and ntp
			// 1,000,000 give 500.
			offset1=system-ntp;
			ok=true;
			respuestas++;
		}else{
			// A failed server contributes 0, so the sum below only includes servers that answered.
			offset1=0;
			problemas=true;
		}
		if(client.requestTime("es.pool.ntp.org",1100)){
			ntp=client.getNtpTime();
			system=System.currentTimeMillis();
			offset2=system-ntp;
			ok=true;
			respuestas++;
		}else{
			offset2=0;
			problemas=true;
		}
		if(client.requestTime("fr.pool.ntp.org",1000)){
			ntp=client.getNtpTime();
			system=System.currentTimeMillis();
			offset3=system-ntp;
			ok=true;
			respuestas++;
		}else{
			offset3=0;
			problemas=true;
		}
		// ok is true if at least one server answered; problemas is true if at least one failed.
		if(!ok){
			// This code runs on the background thread, so each Toast is posted to the UI thread.
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(mContext, "Problemas al sincronizar el reloj, comprueba la conexi\u00f3n a internet", Toast.LENGTH_LONG).show(); }});
		}else if(problemas){
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(mContext, "Problemas precisi\u00f3n del reloj, comprueba la conexi\u00f3n a internet", Toast.LENGTH_LONG).show(); }});
		}else{
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(mContext, "Reloj sincronizado correctamente", Toast.LENGTH_LONG).show(); }});
		}
		offset=	offset1+offset2+offset3;
		// For example, offsets 500, 300 and a failed 0 sum to 800, and 800 / 2 = 400. With no
		// answers the divisor is clamped to 1, giving 0.
		offset/=Math.max(respuestas,1); //media de los servidores que han respondido
		}}).start();
		
    	// Services start immediately without waiting for the clock sync.
    	iniciarServicios(); //play service and proximity
    	    	
    	mChangedSongReceiver = new ChangedSongReceiver();
        IntentFilter changedSongFilter = new IntentFilter(CHANGED_SONG); //bind to changed song BR
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(mChangedSongReceiver, changedSongFilter);
        
        // Asks an already running player service to report the current song through
        // RETRIEVE_CURR_SONG.
        if(IsMyServiceRunning.isMyServiceRunning(mContext, "com.jalvovio.musicproximity.services.MusicPlayerService")){ //request song info if music playing
        	startService(new Intent("com.jalvovio.musicproximity.services.action.RETRIEVE_CURR_SONG").setClass(this, MusicPlayerService.class));
        }
    	    	
    	mainview = findViewById(R.id.widget0);
		songtitle=(TextView)findViewById(R.id.titol);
		artistname=(TextView)findViewById(R.id.artista);
		closeButton = (ImageView)findViewById(R.id.close);
		coverArt =(ImageView)findViewById(R.id.cdcover);
		
		closeButton.setOnClickListener(this);
		
		nextButton=(Button)findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		
		prevButton=(Button)findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		
		// Needs mainview from the lookup above and keepscreenon from loadpreferences.
		mainview.setKeepScreenOn(keepscreenon);
		
		// The flag is stored as false before FirstBoot is launched, so that screen appears only
		// once.
		if (firstboot){
			PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor=settings.edit();
			editor.putBoolean(firstbootflag, false);
			editor.commit();
		
			Intent intfirstboot= new Intent(this, FirstBoot.class);
			startActivity(intfirstboot);
		}

		loadingDialog.cancel(); //desactivamos el progress dialog
		
		//NFC
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without NFC the activity finishes, but the services started above keep running.
		if (mNfcAdapter == null) {
			Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}else{
			mNfcAdapter.setNdefPushMessageCallback(this, this);
			mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}
	}
	
	 /**
	  * The proximity service starts first; the NEXT action asks the player service to begin
	  * playing.
	  */
	 private void iniciarServicios() {
	    	//proximity service
	    	Intent proximityService = new Intent(this, ProximityService.class);
	    	startService(proximityService);
	    	
	    	//play service
	    	Intent playIntent=new Intent("com.jalvovio.musicproximity.services.action.NEXT").setClass(this, MusicPlayerService.class);
			startService(playIntent);
	    }

	@Override
	protected void onResume() {
		// Holds the path from the previous load; it is non-null because onCreate always loads
		// before onResume.
		String musicpathOld=musicpath;

		loadpreferences();
		
		String musicpathNew=musicpath;
		// A changed path, for example after the Configuration screen, sends RELOAD_MUSICPATH and
		// then NEXT, so the next song comes from the new folder.
		if(!musicpathOld.equals(musicpathNew)){
			startService(new Intent("com.jalvovio.musicproximity.services.action.RELOAD_MUSICPATH").setClass(this, MusicPlayerService.class));
			startService(new Intent("com.jalvovio.musicproximity.services.action.NEXT").setClass(this, MusicPlayerService.class)); //start playing when new songs added
		}
		super.onResume();
		// An NFC intent arrives either as the launch intent or through onNewIntent's setIntent,
		// and is handled here.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) { //NFC
            processIntent(getIntent());
            // Replacing it with an empty intent keeps later resumes from replaying the same beam.
            setIntent(new Intent()); //el mensaje NFC ya se ha procesado
        }
	}
		
	@Override
	protected void onRestart() {
		// Re-applies the keep-screen-on setting from the most recent loadpreferences when
		// returning from a stopped state.
		mainview.setKeepScreenOn(keepscreenon);
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mChangedSongReceiver);
		
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean ret;
	        switch (item.getItemId()) {
	        case R.id.menu_about://boton about
	        	Intent intentmenuabout = new Intent(this, About.class);
	       	 	startActivity(intentmenuabout);
	       	 	ret=true;
	       	 	break;
	        case R.id.menu_config://boton config
	        	Intent intentmenuconfig = new Intent(this, Configuration.class);
	       	 	startActivity(intentmenuconfig);
	       	 	ret=true;
	       	 	break;
	        case R.id.menu_oled_mode://boton oled
	        	// An invisible cover means OLED mode is on, so this item toggles back to the LCD
	        	// layout.
	        	if(coverArt.getVisibility()==View.INVISIBLE){
	        		pasarALcd();
	        	}else{
	        		pasarAOled();
	        	}
	        	// Returns the superclass result rather than true after toggling.
	        	ret=super.onOptionsItemSelected(item);
	        	break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	        }
	        return ret;
	    }
	 
	    /**
	     * Switches to fullscreen, runs the background transition forward over 500 ms and fades out
	     * the cover and buttons, leaving title and artist visible.
	     */
	    private void pasarAOled() {
	    	Animation fadeout=AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			fadeout.setDuration(500);
			
	    	//quitar bar, cambiar a gris
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
			((TransitionDrawable) mainview.getBackground()).startTransition(500);

	    	//quitar todo excepto titulo fade
			coverArt.startAnimation(fadeout);
			// Visibility changes right after the fade starts; the animation still plays on the
			// view.
			coverArt.setVisibility(View.INVISIBLE);
			nextButton.startAnimation(fadeout);
			nextButton.setVisibility(View.INVISIBLE);
			nextButton.startAnimation(fadeout);
			prevButton.setVisibility(View.INVISIBLE);
			prevButton.startAnimation(fadeout);
			closeButton.setVisibility(View.INVISIBLE);
			closeButton.startAnimation(fadeout);
	    }
	    
	    /**
	     * Mirror of pasarAOled: it leaves fullscreen, reverses the background transition and fades
	     * the controls back in.
	     */
	    private void pasarALcd() {
	    	Animation fadein=AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			fadein.setDuration(500);
			
	    	//cambiar a negro, poner bar
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            );
			((TransitionDrawable) mainview.getBackground()).reverseTransition(500);

			//aparecer elementos fade
			coverArt.setVisibility(View.VISIBLE);
			coverArt.startAnimation(fadein);
			nextButton.setVisibility(View.VISIBLE);
			nextButton.startAnimation(fadein);
			prevButton.setVisibility(View.VISIBLE);
			prevButton.startAnimation(fadein);
			closeButton.setVisibility(View.VISIBLE);
			closeButton.startAnimation(fadein);
	    }

		/**
		 * Called from onCreate and onResume; musicpath defaults to "" and firstboot to true when
		 * unset.
		 */
		public void loadpreferences(){		
			PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
	    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(mContext);
	    	keepscreenon=preferences.getBoolean("keepscreenon", false);
	    	firstboot=preferences.getBoolean(firstbootflag, true);
	    	musicpath=preferences.getString("musicpath", "");
		}

		@Override
		public void onClick(View v) {
			// Stops both services and then ends the whole process.
			if (v==closeButton){
				Intent proximityService = new Intent(this, ProximityService.class);
				stopService(proximityService);
				
				Intent playService = new Intent(this, MusicPlayerService.class);
				stopService(playService);
				
				System.exit(0);
			}else if(v==nextButton){
				startService(new Intent("com.jalvovio.musicproximity.services.action.NEXT").setClass(this, MusicPlayerService.class));
			}else if(v==prevButton){
				startService(new Intent("com.jalvovio.musicproximity.services.action.PREV").setClass(this, MusicPlayerService.class));
			}
		}
		
		/**
		 * Inner class, so it writes directly to this activity's views; the broadcast must carry
		 * extras.
		 */
		public class ChangedSongReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extra = intent.getExtras();
				songtitle.setText(extra.getString("title"));
				artistname.setText(extra.getString("artist"));
			}
		}
		
	@Override
	public void onNewIntent(Intent intent) { //NFC
	    setIntent(intent);
	}
	
	//NFC
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// The receiver gets a 10 seconds value and a start time 8000 ms ahead.
		mSecond2start=10;
		// For example, now 1,000,000 with offset 400 gives 1,000,000 + 8000 − 400 = 1,007,600 on
		// the NTP clock.
		mSecond2startPlay=System.currentTimeMillis()+8000-offset; //substract diference
		// Payload format is title, seconds and timestamp joined by "---", for example
		// "Song---10---1007600".
		String text=songtitle.getText()+"---"+Integer.toString(mSecond2start)+"---"+Long.toString(mSecond2startPlay);
		NdefMessage msg=new NdefMessage(
	            new NdefRecord[] { createMimeRecord(
	                    "application/com.jalvovio.musicproximity", text.getBytes())
	            });
	        return msg;
	}
	
	//NFC
	 void processIntent(Intent intent) {
		   // Only the first message and its first record are read.
		   Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		   	   
		   // Missing or malformed data makes this method return without starting playback.
		   if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
			   return;
		   }
		   NdefMessage msg = (NdefMessage) rawMsgs[0];
		   // record 0 contains the MIME payload
		   NdefRecord[] records = msg.getRecords();
		   if (records == null || records.length == 0 || records[0].getPayload() == null) {
			   return;
		   }
		   String strmsg=new String(records[0].getPayload());
		   // Splits the payload written by createNdefMessage back into title, seconds and
		   // timestamp.
		   String[] parts=strmsg.split("---");
		   if (parts.length < 3) {
			   return;
		   }
		   String songName=parts[0];
		   String secondstart=parts[1];
		   String second2startPlay=parts[2];
		   
		   Integer secondstartValue;
		   Long second2startPlayValue;
		   try {
			   // trim tolerates surrounding whitespace; non-numeric fields hit the catch and abort
			   // quietly.
			   secondstartValue=Integer.valueOf(secondstart.trim());
			   second2startPlayValue=Long.valueOf(second2startPlay.trim());
		   } catch (NumberFormatException e) {
			   return;
		   }
		   
		   Intent playIntent=new Intent("com.jalvovio.musicproximity.services.action.PLAY").setClass(this, MusicPlayerService.class);
		   playIntent.putExtra("title2play", songName);
		   playIntent.putExtra("msecond2start", secondstartValue);
		   // The timestamp is forwarded unchanged; this method does not apply the local offset.
		   playIntent.putExtra("msecond2startplay", second2startPlayValue);
		   startService(playIntent);
	 }
	 
	//NFC
	public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
	    // The MIME type is encoded as ASCII; the record gets an empty ID.
	    byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
	    NdefRecord mimeRecord = new NdefRecord(
	            NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	    return mimeRecord;
	}
	
	//NFC
	@Override
	public void onNdefPushComplete(NfcEvent event) {
		   // After a successful beam the sender starts the same song with the same values it sent,
		   // so both devices target the same start time.
		   Intent playIntent=new Intent("com.jalvovio.musicproximity.services.action.PLAY").setClass(this, MusicPlayerService.class);
		   playIntent.putExtra("title2play", (String) songtitle.getText());
		   playIntent.putExtra("msecond2start", mSecond2start);
		   playIntent.putExtra("msecond2startplay", mSecond2startPlay);
		   startService(playIntent);
	}
}
