/*
 * Drives MusicPlayerService by starting it with action intents that Launcher delivers to one
 * cached instance. After each command the tests read the service's fields currentsong, mp,
 * MusicArraylist and estatActual. They also check the state of the current MediaPlayer and the
 * last CHANGED_SONG broadcast. Together the tests cover play, pause, next, previous, stop, song
 * queries, audio focus changes and wrapping around after the last song.
 */
package com.jalvovio.musicproximity.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jalvovio.musicproximity.Launcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app;

	@Before
	public void preparaTelefon() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (String canco : new String[] { "a.mp3", "b.mp3", "c.mp3" })
			carpeta.newFile(canco);
		Launcher.preparaTelefon(carpeta.getRoot());
	}

	/**
	 * Launcher keeps one controller per service class, so every call returns the same service
	 * object.
	 */
	MusicPlayerService envia(String action) throws Exception {
		app.startService(new Intent(action).setClass(app, MusicPlayerService.class));
		Launcher.lliuraServeis();
		return (MusicPlayerService) Launcher.servei(MusicPlayerService.class);
	}

	// La cançó que sona, l'estat del MediaPlayer i l'última cançó anunciada
	void comprova(MusicPlayerService servei, int canco, State estat) {
		assertEquals(canco, servei.currentsong);
		assertEquals(estat, shadowOf(servei.mp).getState());
		List<Intent> emesos = shadowOf(app).getBroadcastIntents();
		Intent darrer = emesos.get(emesos.size() - 1);
		assertEquals(MusicPlayerService.CHANGED_SONG, darrer.getAction());
		assertEquals(servei.MusicArraylist.get(canco)[0], darrer.getStringExtra("title"));
	}

	@Test
	public void commandsDriveThePlayer() throws Exception {
		MusicPlayerService servei = envia(MusicPlayerService.ACTION_PLAY);
		comprova(servei, 0, State.STARTED);
		envia(MusicPlayerService.ACTION_PAUSE);
		assertEquals(State.PAUSED, shadowOf(servei.mp).getState());
		envia(MusicPlayerService.ACTION_PLAY);
		comprova(servei, 0, State.STARTED);
		envia(MusicPlayerService.ACTION_PAUSE);
		// From pause, the first NEXT starts the current song again instead of moving on.
		envia(MusicPlayerService.ACTION_NEXT);
		comprova(servei, 0, State.STARTED);
		MediaPlayer anterior = servei.mp;
		// The second NEXT moves to song 1 on a new player, and the old one must be released (END).
		envia(MusicPlayerService.ACTION_NEXT);
		comprova(servei, 1, State.STARTED);
		assertEquals(State.END, shadowOf(anterior).getState());
		envia(MusicPlayerService.ACTION_PREV);
		comprova(servei, 0, State.STARTED);
		int emesos = shadowOf(app).getBroadcastIntents().size();
		// A song query sends exactly one more broadcast and leaves the song and player state
		// alone.
		envia(MusicPlayerService.RETRIEVE_CURR_SONG);
		assertEquals(emesos + 1, shadowOf(app).getBroadcastIntents().size());
		comprova(servei, 0, State.STARTED);
		anterior = servei.mp;
		// The player in use before STOP, which must end up released.
		shadowOf(anterior).setInvalidStateBehavior(InvalidStateBehavior.EMULATE); // com un telèfon, no admet res després de release()
		envia(MusicPlayerService.ACTION_STOP);
		assertEquals(State.END, shadowOf(anterior).getState());
		assertEquals(MusicPlayerService.estats.stopped, servei.estatActual);
		// After a stop, PLAY starts song 0 again on a new player.
		envia(MusicPlayerService.ACTION_PLAY);
		comprova(servei, 0, State.STARTED);
	}

	@Test
	public void audioFocusPausesAndResumesAndTheLastSongWraps() throws Exception {
		// From a fresh start, NEXT plays song 1, as the check after the focus gain shows.
		MusicPlayerService servei = envia(MusicPlayerService.ACTION_NEXT);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener comes from the last focus request, so starting playback must have requested
		// audio focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.PAUSED, shadowOf(servei.mp).getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		comprova(servei, 1, State.STARTED);
		// Moves to song 2, the last of three; completing it wraps to song 0 and keeps playing.
		envia(MusicPlayerService.ACTION_NEXT);
		shadowOf(servei.mp).invokeCompletionListener();
		assertEquals(0, servei.currentsong);
		assertEquals(State.STARTED, shadowOf(servei.mp).getState());
	}
}
