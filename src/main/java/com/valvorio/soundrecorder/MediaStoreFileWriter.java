/*
 * Opens an output stream for a file path through the media content provider rather than by direct
 * file access. The constructor resolves the external files and images content URIs on KitKat and
 * later. openOutputStream then removes any row for the path, inserts a new one and opens a stream
 * on it. It returns null below KitKat, for an existing directory, when the insert yields no URI,
 * or on any exception.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint("NewApi")
public class MediaStoreFileWriter
{
	private ContentResolver resolver;
	private Uri filesUri;
	private Uri imagesUri;

	public MediaStoreFileWriter(ContentResolver resolver)
	{
		this.resolver = resolver;

		try
		{
			// Below KitKat both URIs stay null, and openOutputStream skips its work there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				this.filesUri = MediaStore.Files.getContentUri("external");
				this.imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
		} catch (Exception e) { /* do nothing */ }
	}

	/**
	 * The caller owns the returned stream and must close it; null means nothing was opened.
	 */
	public OutputStream openOutputStream(File file)
	{
		OutputStream out = null;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (!file.exists() || !file.isDirectory())) {
				String absPath = file.getAbsolutePath();
				String where = "_data=?";
				String[] whereArgs = new String[] { absPath };
				// Any row whose _data column equals the absolute path is removed first, so the
				// insert below registers the path anew.
				resolver.delete(this.filesUri, where, whereArgs);

				ContentValues values = new ContentValues();
				values.put("_data", file.getAbsolutePath());
				Uri newUri = this.resolver.insert(filesUri, values);
				if (newUri != null) {
					out = resolver.openOutputStream(newUri);
				}
			}
		} catch (Exception e) {
			try {
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				writer.toString().startsWith("java.lang.SecurityException");
			} catch (Exception e1) { /* do nothing */ }
		}
		return out;
	}
	
}
