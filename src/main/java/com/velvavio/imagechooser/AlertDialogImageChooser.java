package com.velvavio.imagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvavio.imagechooser.settings.ImageChooserSaveLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.valdelor.Config.Config;
import org.valdelor.Utils.Utils;

/**
 * Lets the user take a picture with the camera app or pick one from the gallery, for the given
 * fragment and request code. The result, handed to onActivityResult, is saved where saveImageTo
 * says, scaled to Config.MAX_IMAGE_SIZE_V2 pixels and compressed at Config.IMAGE_COMPRESS_QUALITY,
 * keeping its EXIF date and position.
 */
public class AlertDialogImageChooser {

	/**
	 * EXIF tags kept in the saved image: the picture's date and position.
	 */
	private static final String[] KEPT_TAGS = {
		ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_DATETIME_ORIGINAL,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF
	};

	private Activity activity;
	private Fragment fragment;
	private int requestCode;
	private String galleryLabel;
	private String cameraLabel;
	private String chooseAnImageLabel;
	private int cameraIcon;
	private int galleryIcon;
	private ImageChooserSaveLocation saveLocation;
	private File imageFile;
	private boolean isLastActionGallery;
	private double latitude;
	private double longitude;

	public AlertDialogImageChooser(Activity activity, Fragment fragment, int requestCode) {
		this.activity = activity;
		this.fragment = fragment;
		this.requestCode = requestCode;
	}

	public void setGalleryLabel(String label) {
		galleryLabel = label;
	}

	public void setCameraLabel(String label) {
		cameraLabel = label;
	}

	public void setChooseAnImageLabel(String label) {
		chooseAnImageLabel = label;
	}

	public void setCameraIcon(int icon) {
		cameraIcon = icon;
	}

	public void setGalleryIcon(int icon) {
		galleryIcon = icon;
	}

	/**
	 * The next image is saved as relativePath/filename.jpg in the given storage.
	 */
	public void saveImageTo(StorageOption option, String relativePath, String filename) {
		saveLocation = new ImageChooserSaveLocation(option, relativePath, filename);
	}

	public boolean getIsLastActionGallery() {
		return isLastActionGallery;
	}

	/**
	 * The EXIF position of the last gallery image, 0 when it has none.
	 */
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Shows the camera / gallery choice.
	 */
	public void show() {
		final String[] labels = {cameraLabel, galleryLabel};
		final int[] icons = {cameraIcon, galleryIcon};
		ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				return view;
			}
		};
		new AlertDialog.Builder(activity).setTitle(chooseAnImageLabel).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					if (which == 0) {
						openCamera();
					} else {
						openGallery();
					}
				} catch (Exception e) {
					Log.e("ValdeLor", e.toString());
				}
			}
		}).show();
	}

	/**
	 * Starts the camera app, which writes the picture into the save location's file.
	 */
	public void openCamera() throws IOException {
		isLastActionGallery = false;
		imageFile = newImageFile();
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), imageFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the gallery app; the picked image is copied into the save location's file.
	 */
	public void openGallery() throws IOException {
		isLastActionGallery = true;
		imageFile = newImageFile();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		fragment.startActivityForResult(intent, requestCode);
	}

	private File newImageFile() throws IOException {
		File file = saveLocation.getFile(activity);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return file;
	}

	/**
	 * Saves the image the camera or gallery app handed back, off the main thread, then calls the
	 * listener on the main thread: onResult with the scaled bitmap and its file (both null when the
	 * image could not be decoded), or onError.
	 */
	public void onActivityResult(final Activity activity, final Intent data, final ImageChooserListener listener) {
		final File file = imageFile;
		final boolean fromGallery = isLastActionGallery;
		new AsyncTask<Void, Void, Bitmap>() {
			private String error;

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					if (file == null) {
						throw new IOException("No image was asked for");
					}
					if (fromGallery) {
						if (data == null || data.getData() == null) {
							throw new IOException("No image was picked");
						}
						copy(activity.getContentResolver().openInputStream(data.getData()), file);
						float[] latLong = Utils.getExifGeo(file);
						latitude = latLong != null ? latLong[0] : 0;
						longitude = latLong != null ? latLong[1] : 0;
					}
					return saveScaled(file);
				} catch (Exception e) {
					Log.e("ValdeLor", e.toString());
					error = e.getMessage();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (error != null) {
					listener.onError(error);
				} else {
					listener.onResult(bitmap, bitmap != null ? file : null);
				}
			}
		}.execute();
	}

	private static void copy(InputStream in, File file) throws IOException {
		if (in == null) {
			throw new IOException("Cannot read the image");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Rewrites the file scaled, upright and compressed, with its EXIF date and position. Returns the
	 * scaled bitmap, or null when the file is not an image.
	 */
	private static Bitmap saveScaled(File file) throws IOException {
		Map<String, String> tags = new HashMap<>();
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		for (String tag : KEPT_TAGS) {
			if (exif.getAttribute(tag) != null) {
				tags.put(tag, exif.getAttribute(tag));
			}
		}

		Bitmap bitmap = Utils.loadBitmapRotated(file.getAbsolutePath(), Config.MAX_IMAGE_SIZE_V2);
		if (bitmap == null) {
			file.delete();
			return null;
		}
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, Config.IMAGE_COMPRESS_QUALITY, out);
		} finally {
			out.close();
		}

		if (!tags.isEmpty()) {
			ExifInterface saved = new ExifInterface(file.getAbsolutePath());
			for (Map.Entry<String, String> tag : tags.entrySet()) {
				saved.setAttribute(tag.getKey(), tag.getValue());
			}
			saved.saveAttributes();
		}
		return bitmap;
	}
}
