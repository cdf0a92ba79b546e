package com.velvavio.imagechooser;

/**
 * The file type a chosen image is saved as.
 */
public enum ImageExtension {
	JPG
}
