/*
 * Mimics beaming a song between two phones inside one Robolectric process. The sending phone is a
 * running Reproductor, and its NDEF push callback builds the message. Receiving is mimicked by
 * building a second Reproductor from an NDEF_DISCOVERED intent that carries the message. The
 * payload is the title, a second field and a start time in milliseconds, joined by "---". The
 * tests check that the receiver plays the shared song without replaying it on resume, that the
 * sender starts the same song at the same time once the push completes, and how unknown songs and
 * malformed payloads are handled.
 */
package com.jalvovio.musicproximity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.jalvovio.musicproximity.Launcher;
import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.services.MusicPlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcShareTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app;
	Reproductor emissor;
	/**
	 * Compared exactly against the shown toasts, so it must match the app's text character for
	 * character.
	 */
	static final String NO_LA_TINC = "No dispones de la canci\u00f3n a sincronizar";

	@Before
	public void preparaTelefon() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (String canco : new String[] { "a.mp3", "b.mp3", "c.mp3" })
			carpeta.newFile(canco);
		Launcher.preparaTelefon(carpeta.getRoot());
		// The sender is started, with its services delivered, before each test, so its title view
		// already shows a song when the push message is built.
		emissor = Robolectric.buildActivity(Reproductor.class).setup().get();
		Launcher.lliuraServeis();
	}

	// El telèfon que rep el missatge obri Reproductor amb NDEF_DISCOVERED
	ActivityController<Reproductor> rep(NdefMessage missatge) {
		// The extra is an array of messages, as Android delivers it, holding just this one.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { missatge });
		return Robolectric.buildActivity(Reproductor.class, intent).setup();
	}

	NdefMessage missatge(String text) {
		// Uses the app's own record builder and MIME type, so a hand-written payload is packed the
		// same way the sender packs a real one.
		return new NdefMessage(new NdefRecord[] { emissor.createMimeRecord("application/com.jalvovio.musicproximity", text.getBytes()) });
	}

	@Test
	public void beamedSongPlaysOnBothPhonesFromTheStartTime() throws Exception {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(emissor);
		// Calls the registered push callback directly to get the message the sender would beam.
		NdefMessage missatge = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
		NfcAdapter.OnNdefPushCompleteCallback enviat = shadowOf(adapter).getOnNdefPushCompleteCallback();
		String titol = ((TextView) emissor.findViewById(R.id.titol)).getText().toString();
		// Splits "title---10---start" into its three fields, for example "a.mp3---10---1700" gives
		// the title, "10" and a start time of 1700.
		String[] parts = new String(missatge.getRecords()[0].getPayload()).split("---");
		assertEquals(titol, parts[0]);
		assertEquals("10", parts[1]);
		long inici = Long.parseLong(parts[2]);

		// El receptor passa a la cançó següent en obrir-se: la compartida queda abans de l'actual
		ActivityController<Reproductor> receptor = rep(missatge);
		Launcher.lliuraServeis();
		// By the time the receiver's services have been delivered, the clock has reached the start
		// time in the message.
		assertTrue(System.currentTimeMillis() >= inici);
		assertEquals(titol, ((TextView) receptor.get().findViewById(R.id.titol)).getText().toString());
		assertFalse(ShadowToast.showedToast(NO_LA_TINC));
		// En tornar d'una altra pantalla el missatge ja no es torna a reproduir
		receptor.pause().resume();
		// The queue was emptied by lliuraServeis, so any service started by the resume would show
		// up here.
		assertNull(shadowOf(app).getNextStartedService());

		// When the push completes, the sender must start its own player with the same title and
		// start time, so both phones begin together.
		enviat.onNdefPushComplete(null);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(MusicPlayerService.ACTION_PLAY, play.getAction());
		assertEquals(titol, play.getStringExtra("title2play"));
		assertEquals(inici, play.getLongExtra("msecond2startplay", 0));
	}

	@Test
	public void missingSongToastsAndOddPayloadIsIgnored() throws Exception {
		// "no.mp3" is not in the folder, which triggers the missing-song toast.
		rep(missatge("no.mp3---10---0"));
		Launcher.lliuraServeis();
		assertTrue(ShadowToast.showedToast(NO_LA_TINC));

		// "hola" has no "---" separators; this loop drains every service started since the last
		// delivery and checks that none of them is a play command.
		rep(missatge("hola"));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			assertNotEquals(MusicPlayerService.ACTION_PLAY, intent.getAction());
	}
}
