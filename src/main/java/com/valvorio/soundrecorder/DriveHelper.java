package com.valvorio.soundrecorder;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveHelper {
	
	
	protected Drive buildDriveService(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential, String applicationName) {
		return new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
				.setRootUrl(RecorderUtils.getStringPref(credential.getContext(), "drive_root_url", Drive.DEFAULT_ROOT_URL))
				.setApplicationName(applicationName).build();
	}
	
	protected com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential createCredential(Context context, String accountName) {
		ArrayList<String> scopes = new ArrayList<String>();
		// Only the single full Drive scope is requested.
		scopes.add("https://www.googleapis.com/auth/drive");

		com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context, scopes);
		credential.setSelectedAccountName(accountName);

		return credential;
	}
	
	protected List<File> listFiles(Drive service, String searchQuery) {
		List<File> allFiles = new ArrayList<File>();
		Drive.Files.List list = null;
		try {
			list = service.files().list();
			if (searchQuery != null) {
				list.setQ(searchQuery);
			}
			// Up to 500 items per page.
			list.setMaxResults(500);
			// The loop moves past empty pages only. Once a page returns files, later pages are not
			// fetched, so at most one non-empty page is returned.
			do {
				FileList fileList = list.execute();
				allFiles.addAll(fileList.getItems());
				list.setPageToken(fileList.getNextPageToken());

				// stops at the first page that returned files
				if (allFiles != null && allFiles.size() > 0) {
					break;
				}
			} while (list.getPageToken() != null && list.getPageToken().length() > 0);
			
			// An empty list means no page had files. The null below means a request threw
			// IOException.
			return allFiles;

		} catch (IOException e) {
			list.setPageToken(null);
		}
		return null;
	}

	/**
	 * Insert a new file.
	 *
	 * @param service Drive API service instance.
	 * @param title Title of the file to insert, including the extension.
	 * @param description Description of the file to insert.
	 * @param parentId Optional parent folder's ID.
	 * @param mimeType MIME type of the file to insert.
	 * @param fileName Optional path of the local file to upload as content.
	 * @return Inserted file metadata if successful, {@code null} otherwise.
	 */
	protected File insertFile(Drive service, String title, String description,
			String parentId, String mimeType, String fileName) {
		// Create the file's metadata.
		File file = new File();
		file.setTitle(title);
		if (description != null) {
			file.setDescription(description);
		}
		if (mimeType != null) {
			file.setMimeType(mimeType);
		}

		// Set the parent folder, if available.
		if (parentId != null && parentId.length() > 0) {
			// An empty parentId is treated as absent.
			file.setParents(Arrays.asList(new ParentReference().setId(parentId)));
		}

		// Insert the file.
		File newFile = null;
		try {
			// Without a local file, only metadata is inserted.
			if (fileName != null) {
				java.io.File fileContent = new java.io.File(fileName);
				com.google.api.client.http.FileContent mediaContent =
						new com.google.api.client.http.FileContent(mimeType, fileContent);
				if (mediaContent != null) {
					newFile = service.files().insert(file, mediaContent).execute();
				}
			} else {
				newFile = service.files().insert(file).execute();
			}
		} catch (Exception e) {
			// API error. returns null.
		}

		// Returns null on any exception from building or executing the insert.
		return newFile;
	}
}
