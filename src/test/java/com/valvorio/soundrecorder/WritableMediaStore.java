/*
 * Rows are not kept: insert answers the given URI plus "/1" without storing the values, and
 * openFile opens one file named media in the cache folder for every URI and mode, creating it when
 * missing. Query, type, update and delete answer null or 0.
 */
package com.valvorio.soundrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A media store where every file can be written, as on a device whose storage all takes writes:
 * each inserted row's stream goes to one file in the cache folder. Tests register it for "media".
 */
public class WritableMediaStore extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, "1");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is opened read-write and not truncated, so a shorter later write leaves the end
		// of an earlier one behind it.
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media"),
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
