/*
 * Holds three MediaStore cursors over the file paths of external video, audio and image media;
 * initDatabase queries them once and uninitDatabase closes them. Lookups pick a cursor from a type
 * string containing "video", "audio" or "image" in any case, then read its only column, the path.
 * The cursors are static and shared, so getNext moves on from wherever the last call left that
 * cursor. Before initDatabase, or with an unknown type, counts are 0 and paths are null.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

public class DMServer {
	private static final String tag = "DMServer";
	private static Cursor videoCursor;
	private static Cursor audioCursor;
	private static Cursor imageCursor;
	
	public static void initDatabase(Context context) {	
		String[] videoPro = { MediaStore.Video.Media.DATA };
		videoCursor = context.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoPro, null, null, null);

		String[] audioPro = { MediaStore.Audio.Media.DATA };
		audioCursor = context.getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioPro, null, null, null);

		String[] imagePro = { MediaStore.Images.Media.DATA };
		imageCursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagePro, null, null, null);
	}
	
	public static void uninitDatabase() {
		if (videoCursor != null) {
			videoCursor.close();
			videoCursor = null;
		}
		
		if (audioCursor != null) {
			audioCursor.close();
			audioCursor = null;
		}		
		
		if (imageCursor != null) {
			imageCursor.close();
			imageCursor = null;
		}		
	}

	private static Cursor getCursorByType(String type) {
		Cursor cursor = null;
		if(type != null) {
				 // Checked in this order, so a type containing both "video" and "audio" selects
				 // the video cursor; a null or unmatched type gives null.
				 if(type.toLowerCase().contains("video")) cursor = videoCursor;
			else if(type.toLowerCase().contains("audio")) cursor = audioCursor;
			else if(type.toLowerCase().contains("image")) cursor = imageCursor;
		}
		return cursor;
	}
	
	public static int getCount(String type) {
		Cursor cursor = getCursorByType(type);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}
			
		return count;
	}

	public static String getPathByIndex(String type, int index) {
		String path = null;
		Cursor cursor = getCursorByType(type);
		if (cursor != null) {
			// Unlike getIndex, errors from an out-of-range index are not caught here and reach the
			// caller.
			cursor.moveToPosition(index);
			path = cursor.getString(0);
		}
		return path;
	}
	
	public static String getFirst(String type) {
		String path = null;
		try {
			Cursor cursor = getCursorByType(type);
			if (cursor != null) {
				// Resets the shared position to the first row, so a later getNext continues from
				// there; on an empty cursor getString throws and null is returned.
				cursor.moveToFirst();
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.d(tag, e.toString());
		}

		return path;
	}
	
	public static String getIndex(String type, int index) {
		String path = null;
		try {
			Cursor cursor = getCursorByType(type);
			if (cursor != null) {
				cursor.moveToPosition(index);
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.d(tag, e.toString());
		}
		return path;
	}
	
	public static String getNext(String type) {
		String path = null;
		try {
			Cursor cursor = getCursorByType(type);
			if (cursor != null){
				// moveToNext returns false past the last row, giving null; the cursor stays there
				// until getFirst or getIndex moves it.
				if(cursor.moveToNext()) {
					path = cursor.getString(0);
				}
			}			
		} catch (Exception e) {
			Log.d(tag, e.toString());
		}

		return path;
	}		
	
}
