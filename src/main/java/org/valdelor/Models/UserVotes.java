/*
 * Holds one user's vote on an observation, made of a quality, a tag and a proposed name, which
 * Gson reads from the keys $q, $tag and obs.$name. It also keeps per-image votes keyed by image
 * id. The getters turn empty strings into null, so callers need only test for null.
 */
package org.valdelor.Models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UserVotes {
	public static final String NAME_UNDEFINED = "undefined";
	public static final String QUALITY_GOOD = "good";
	public static final String QUALITY_NOPLANT = "noplant";
	public static final String QUALITY_BAD = "bad";
	public static final String OBSERVATION_MALFORMED = "malformed";

	/**
	 * Gson fills this nested object from the obs key; getName reports an empty name as null.
	 */
	private class Obs {
		@SerializedName("$name")
		private String name;

		public String getName() {
			return (this.name != null && this.name.length() > 0) ? this.name : null;
		}
	}

	public class ImageVote {
		private String quality;
		private String tag;

		public ImageVote(String _quality, String _tag) {
			this.quality = _quality;
			this.tag= _tag;
		}
		
		public String getQuality() {
			return this.quality;
		}
		public String getTag() {
			return this.tag;
		}
	}

	@SerializedName("$q")
	private String quality;
	@SerializedName("$tag")
	private String tag;
	@SerializedName("obs")
	private Obs obs;
	private Map<String, ImageVote> imagesVotes;

	public UserVotes(String q, String tag) {
		this.quality = q;
		this.tag = tag;
	}

	public String getVoteQuality() {
		return (this.quality != null && this.quality.length() > 0) ? this.quality : null;
	}

	public String getVoteTag() {
		return (this.tag != null && this.tag.length() > 0) ? this.tag: null;
	}

	public void setVoteQuality(String q) {
		this.quality = q;
	}

	public void setVoteTag(String t) {
		this.tag = t;
	}

	public String getVoteName() {
		return (this.obs != null && this.obs.getName() != null && this.obs.getName().length() > 0) ? this.obs.getName() : null;
	}

	public Map<String, ImageVote> getImagesVotes() {
		return this.imagesVotes;
	}

	/**
	 * Creates the map on first use. A second vote for the same image id replaces the first.
	 */
	public void addImageVote(String imgId, String quality, String tag) {
		if (this.imagesVotes == null) {
			this.imagesVotes = new HashMap<String, ImageVote>();
		}
		ImageVote iv = new ImageVote(quality, tag);
		this.imagesVotes.put(imgId, iv);
	}

}
