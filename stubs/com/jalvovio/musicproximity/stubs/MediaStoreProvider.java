package com.jalvovio.musicproximity.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for Android's media store, which Robolectric lacks: it lists the files under one
 * folder as the media store's audio table would, with the mime type by the file's extension,
 * title, artist and album from its ID3v1 tag (else the file name and "<unknown>"), and
 * is_notification for files under a folder named Notifications.
 */
public class MediaStoreProvider extends ContentProvider {

	private final File music;

	public MediaStoreProvider(File music) {
		this.music = music;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		addFiles(cursor, music, false);
		return cursor;
	}

	private void addFiles(MatrixCursor cursor, File folder, boolean notification) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(cursor, file, notification || file.getName().equals("Notifications"));
				continue;
			}
			String[] tag = readId3v1(file);
			String[] columns = cursor.getColumnNames();
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				switch (columns[i]) {
				case MediaStore.Audio.Media.DATA: row[i] = file.getPath(); break;
				case MediaStore.Audio.Media.MIME_TYPE: row[i] = URLConnection.guessContentTypeFromName(file.getName()); break;
				case MediaStore.Audio.Media.TITLE: row[i] = tag[0]; break;
				case MediaStore.Audio.Media.ARTIST: row[i] = tag[1]; break;
				case MediaStore.Audio.Media.ALBUM: row[i] = tag[2]; break;
				case MediaStore.Audio.Media.IS_NOTIFICATION: row[i] = notification ? 1 : 0; break;
				}
			}
			cursor.addRow(row);
		}
	}

	// Title, artist and album from the last 128 bytes of the file ("TAG" + 30 + 30 + 30 ...)
	private String[] readId3v1(File file) {
		String[] tag = { file.getName(), "<unknown>", "<unknown>" };
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			if (in.length() < 128)
				return tag;
			byte[] buffer = new byte[128];
			in.seek(in.length() - 128);
			in.readFully(buffer);
			if (!new String(buffer, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG"))
				return tag;
			for (int i = 0; i < 3; i++) {
				String field = new String(buffer, 3 + 30 * i, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
				if (!field.isEmpty())
					tag[i] = field;
			}
		} catch (IOException e) {
			// sense etiqueta
		}
		return tag;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
