/*
 * Checks GestorMusica.obrirPathiFerShuffle against a MediaStoreProvider over a temporary folder.
 * The first test fills a music folder with eight songs, a text file and a Notifications subfolder,
 * and puts one more song outside the folder. Over five calls it checks that exactly the eight
 * titles come back, in more than one order. The second test checks the warning toast and the empty
 * list when there is no media store and when there are no songs.
 */
package com.jalvovio.musicproximity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvovio.musicproximity.R;
import com.jalvovio.musicproximity.stubs.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class GestorMusicaTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void onlyMp3sUnderTheFolderWithoutNotificationsShuffled() throws Exception {
		File music = carpeta.newFolder("music");
		Set<String> mp3s = new TreeSet<>();
		for (char c = 'a'; c <= 'h'; c++) {
			mp3s.add(c + ".mp3");
			new File(music, c + ".mp3").createNewFile();
		}
		new File(music, "notes.txt").createNewFile();
		// An mp3 under music/Notifications, which must be left out even though it lies inside the
		// folder.
		new File(carpeta.newFolder("music", "Notifications"), "ding.mp3").createNewFile();
		// An mp3 at the root, outside the requested folder, which must be left out as well.
		carpeta.newFile("fora.mp3");
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(carpeta.getRoot()));

		Set<List<String>> ordres = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			List<String> titols = new ArrayList<>();
			// The folder is passed with a trailing slash, and canco[0] is read as the title.
			for (String[] canco : GestorMusica.obrirPathiFerShuffle(app, music.getPath() + "/"))
				titols.add(canco[0]);
			assertEquals(mp3s, new TreeSet<>(titols));
			ordres.add(titols);
		}
		// Eight songs allow 40320 orders, so five identical lists in a row would be a very rare
		// result for a shuffle.
		assertTrue(ordres.size() > 1);
	}

	@Test
	public void warnsWithoutMediaStoreOrWithoutSongs() throws Exception {
		// With no "media" provider registered the call returns an empty list and shows the
		// no-storage warning.
		ShadowContentResolver.registerProviderInternal("media", null); // un telèfon sense media store
		assertTrue(GestorMusica.obrirPathiFerShuffle(app, "").isEmpty());
		assertEquals(app.getString(R.string.withoutsdwarning), ShadowToast.getTextOfLatestToast());
		// This test created no files, so the media store is present but empty, and the warning
		// changes to the no-music one.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(carpeta.getRoot()));
		assertTrue(GestorMusica.obrirPathiFerShuffle(app, "").isEmpty());
		assertEquals(app.getString(R.string.withoutmusicwarning), ShadowToast.getTextOfLatestToast());
	}
}
