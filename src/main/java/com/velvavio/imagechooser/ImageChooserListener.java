package com.velvavio.imagechooser;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Receives the imported image and the file it was saved to, or an error message.
 */
public interface ImageChooserListener {
	void onResult(Bitmap image, File savedImage);

	void onError(String message);
}
