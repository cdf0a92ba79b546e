package com.velvavio.imagechooser.settings;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.velvavio.imagechooser.ImageExtension;
import com.velvavio.imagechooser.StorageOption;

import java.io.File;

public class ImageChooserSaveLocation {

	private String path;
	private StorageOption storageOption;

	public ImageChooserSaveLocation(StorageOption saveLocation, String relativePath, String filename, ImageExtension extension) {
		storageOption = saveLocation;
		// Relative path plus file name and lowercased extension, e.g. "photos", "leaf" and an
		// extension whose text is "JPG" give "photos/leaf.jpg".
		path = relativePath + File.separator + filename + "." + extension.toString().toLowerCase();
	}

	public ImageChooserSaveLocation(StorageOption saveLocation, String relativePath, String filename) {
		this(saveLocation, relativePath, filename, ImageExtension.JPG);
	}

	public File getFile(Context context) {
		File f = getFileTmp(context);
		// Only a file that exists and cannot be written moves under the external storage root; a
		// new file stays in the chosen storage.
		if (f == null || (f.exists() && !f.canWrite())) {
			f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path);
		}
		return f;
	}

	private File getFileTmp(Context context) {
		// Any other option goes straight to internal storage.
		if(storageOption == StorageOption.SD_CARD_ROOT || storageOption == StorageOption.SD_CARD_APP_ROOT) {
			try {
				if(storageOption == StorageOption.SD_CARD_ROOT) {
					return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path);
				}
				else if(storageOption == StorageOption.SD_CARD_APP_ROOT) {
					// getExternalFilesDir returns null when storage is unavailable; the exception
					// is caught and internal storage is used.
					return new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator + path);
				}
			} catch (Exception e) {
				Log.e("ValdeLor", e.toString());
			}
		}

		// If external storage could not be found, use the internal storage directory
		return new File(context.getFilesDir().getAbsolutePath() + File.separator + path);
	}

}
