/*
 * Builds a shuffled playlist from the external audio media store. It keeps only MP3 files that are
 * not notification sounds and whose path contains the chosen music folder. Each entry is a
 * five-string array of title, path, artist, album id and album.
 */
package com.jalvovio.musicproximity.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalvovio.musicproximity.R;

import java.util.ArrayList;
import java.util.Collections;

public class GestorMusica {

	static boolean debugmode = true;
	private static String TAG = "GestorMusica-MusicProximity";
	
	public static ArrayList<String []> obrirPathiFerShuffle(Context mContext, String musicpath){
		ArrayList<String []>arraylistmusica = new ArrayList<String []>();
		 String columns[] = new String[] { 
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.ALBUM_ID};
		 
		ContentResolver cr = mContext.getContentResolver();
		Cursor musicCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		 // A null cursor gets the missing-storage warning, and a cursor with no rows gets the
		 // no-music warning; both cases return an empty list.
		 if(musicCursor==null)
			 Toast.makeText(mContext, R.string.withoutsdwarning,10000).show();
		 else if (musicCursor.moveToFirst()) {
			do{
				// The slot order differs from the query columns: artist is column 3 but goes in
				// slot 2, and album is column 2 but goes in slot 4.
				String tmp[] = {
						musicCursor.getString(0),			//List[0] = Titol
						musicCursor.getString(1), 			//List[1] = Path
						musicCursor.getString(3), 			//List[2] = Artist
						musicCursor.getString(7),			//List[3] = ID d'album
						musicCursor.getString(2)			//List[4] = Album
						};
				//Filtre totes les cançons que no son music
				if(musicCursor.getInt(6) != 1){
					//Filtre segons el directori de música que l'usuari tinga
					if(musicCursor.getString(1).lastIndexOf(musicpath)!=-1){
						//Només file's en format MP3
						if(musicCursor.getString(5).equals("audio/mpeg")){
							// lastIndexOf matches musicpath anywhere in the path, and an empty
							// musicpath matches every path.
							arraylistmusica.add(tmp);
						}
					}
						
				}
				musicCursor.moveToNext();
				
			}while(!musicCursor.isAfterLast());
			// The list is shuffled once after the scan, so each call returns a new random order.
			Collections.shuffle(arraylistmusica);
			musicCursor.close();
		}else{
			Toast.makeText(mContext, R.string.withoutmusicwarning,10000).show();
			musicCursor.close();
		}
		// Callers test isEmpty to detect that nothing was found.
		return arraylistmusica;
	}
}
