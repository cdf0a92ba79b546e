/*
 * Holds donation settings that Gson fills through the SerializedName keys. Each getter replaces a
 * null field with false, an empty string or 0 and stores it, so later calls return that default
 * directly.
 */
package org.valdelor.Models;

import com.google.gson.annotations.SerializedName;

public class DonationsStatus {
	@SerializedName("enable")
	private Boolean enable;
	@SerializedName("url")
	private String url;
	@SerializedName("duration")
	private Integer duration;
	@SerializedName("highlight")
	private Boolean highlight;

	public Boolean isEnbaled() {
		if (enable == null) {
			enable = false;
		}
		return enable;
	}

	public String getUrl() {
		if (url == null) {
			url = "";
		}
		return url;
	}
	
	public Integer getDuration() {
		if (duration == null) {
			duration = 0;
		}
		return duration;
	}

	public Boolean isHighlighted() {
		if (highlight == null) {
			highlight = false;
		}
		return highlight;
	}
}
