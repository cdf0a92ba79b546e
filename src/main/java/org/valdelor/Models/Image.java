/*
 * Models an observation photo: a local file path, a type name, a random UUID that names the
 * uploaded file, and the URL recorded after upload. A type may be an English key or one of the
 * alternative names in convert_type. getType normalizes it to English, and the static maps turn a
 * type into string and drawable resource ids, falling back to "other". The Parcelable methods
 * write and read the four string fields in the same order.
 */
package org.valdelor.Models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.valdelor.Config.Config;
import org.valdelor.R;
import org.valdelor.Utils.Utils;

/**
 * This class represents an observation image.
 */
public class Image implements Parcelable {
	public final static String[] TYPES = {"leaf", "flower", "fruit", "bark", "habit", "other"};
	/**
	 * Parallel to TYPES by index, so TYPES[1], "flower", pairs with R.drawable.flower.
	 */
	public final static Integer[] TYPE_ICONS = {
		R.drawable.leaf,
		R.drawable.flower,
		R.drawable.fruit,
		R.drawable.bark,
		R.drawable.habit,
		R.drawable.other
	};

	/**
	 * transient keeps the bitmaps out of Gson JSON, and they are not written to the Parcel either.
	 */
	private transient Bitmap _miniThumb;
	private transient Bitmap _mediumThumb;
	private String _picture_path;
	private String _type;
	private String _uuid_str;
	private String _uploaded_url;
	
	private final static String DEFAULT_TYPE = "other";
	
	/**
	 * Holds only English keys, so getTypeId needs a normalized name such as the one getType
	 * returns; "fleur" would fall back to R.string.other.
	 */
	protected static Map<String, Integer> type_id = new HashMap<String, Integer>() {{
		    put("leaf", R.string.leaf);
		    put("flower", R.string.flower);
		    put("bark", R.string.bark);
		    put("fruit", R.string.fruit);
		    put("habit", R.string.habit);
		    put("other", R.string.other);
	}};
	
	protected static Map<String, String> convert_type = new HashMap<String, String>() {{
		    put("feuille", "leaf");
		    put("fleur", "flower");
		    put("ecorce", "bark");
		    put("fruit", "fruit");
		    put("port", "habit");
		    put("autre", "other");
	}}; 

	/**
	 * Holds both English and alternative names, so getTypeIcon can look up the raw stored _type
	 * without normalizing it first.
	 */
	protected static Map<String, Integer> type_icon_id = new HashMap<String, Integer>() {{
		    put("leaf", R.drawable.leaf);
		    put("flower", R.drawable.flower);
		    put("bark", R.drawable.bark);
		    put("fruit", R.drawable.fruit);
		    put("habit", R.drawable.habit);
		    put("other", R.drawable.other);
		    put("feuille", R.drawable.leaf);
		    put("fleur", R.drawable.flower);
		    put("ecorce", R.drawable.bark);
		    put("fruit", R.drawable.fruit);
		    put("port", R.drawable.habit);
		    put("autre", R.drawable.other);
	}}; 

	public static Integer getTypeId(String myType) {
		if (type_id.containsKey(myType)) {
			return type_id.get(myType);
		}
		return type_id.get("other");
	}

	public static Integer getTypeIconId(String myType) {
		if (type_icon_id.containsKey(myType)) {
			return type_icon_id.get(myType);
		}
		return type_icon_id.get("other");
	}

	public Image(String picture_path, String type) {
		_picture_path = picture_path;
		_type = type;
		_miniThumb = null;
		_mediumThumb = null;
		// A null type is stored as "flower".
		if(_type == null) {
			_type = "flower";
		}
		UUID uid = UUID.randomUUID();
		_uuid_str = uid.toString();
	}
	
	public static final Creator<Image> CREATOR = new Creator<Image>() {
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
	
	/**
	 * Must read in the exact order writeToParcel writes: path, type, UUID, uploaded URL. Both
	 * thumbnails come back null.
	 */
	public Image(Parcel in) {		
		_picture_path = in.readString();
		_type = in.readString();
		_uuid_str = in.readString();
		_uploaded_url = in.readString();
	}
	
	public String getPicturePath() {
		return _picture_path;
	}
	
	/**
	 * Derived from the stored UUID, so the name stays the same after the object is parceled and
	 * rebuilt.
	 */
	public String getFilename() {
		return _uuid_str + ".jpg";
	}
	
	public File getLocalFile() {
		return new File(_picture_path);
	}
	
	public String getType() {
		if(convert_type.containsKey(_type)) {
			return convert_type.get(_type);
		}
		return _type;
	}
	
	public void setType(String type) {
		_type = type;
	}

	/**
	 * Decodes the file again on each call through Utils.loadBitmapRotated, bounded by
	 * Config.MAX_IMAGE_SIZE; nothing is cached.
	 */
	public Bitmap getLargeThumbnail() {
		return Utils.loadBitmapRotated(_picture_path, Config.MAX_IMAGE_SIZE);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(_picture_path);
		out.writeString(_type);
		out.writeString(_uuid_str);
		out.writeString(_uploaded_url);		
	}
	
	public Integer getTypeIcon() {
		if (type_icon_id.containsKey(_type)) {
			return type_icon_id.get(_type);
		}
		return type_icon_id.get("other");
    }
	
	/**
	 * Becomes true once setUploadedUrl has run, or when a parcel carried a non-null URL.
	 */
	public boolean getWasUploaded() {
		return _uploaded_url != null;
	}
	
	public String getUploadedURL() {
		return _uploaded_url;
	}
	
	/**
	 * The stored URL is the prefix followed by the hash: prefix "img/" and hash "ab12" give
	 * "img/ab12".
	 */
	public void setUploadedUrl(String prefix, String suffix, String hash) {
		_uploaded_url = prefix + hash;
	}
}
