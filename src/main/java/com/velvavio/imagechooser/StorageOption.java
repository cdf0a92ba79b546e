package com.velvavio.imagechooser;

/**
 * Where a chosen image is saved: the external storage root, the app's folder on external storage,
 * or the app's internal files.
 */
public enum StorageOption {
	SD_CARD_ROOT,
	SD_CARD_APP_ROOT,
	INTERNAL_MEMORY
}
