/*
 * Holds two sets of user contribution counters, one overall and one for the latest time slice.
 * buildFromJSON fills them with Gson, so the JSON keys must match the field names. toString prints
 * both blocks and needs both to be non-null.
 */
package org.valdelor.Models;

import com.google.gson.Gson;

public class UserStats {
	public static class UserStat {
		public int days;
		public int rank;
		public int revised;
		public int flowers;
		public int images;
		public int level;
		public int valid_images;
		public int contributed;

		public String toString() {
			String s = "Since "+this.days+"\n";
			s += "rank: "+this.rank+"\n";
			s += "level: "+this.level+"\n";
			s += "nb_contrib: "+this.contributed+"\n";
			s += "nb_contrib_rev: "+this.revised+"\n";
			s += "nb_img: "+this.images+"\n";
			s += "nb_valid: "+this.valid_images+"\n";
			s += "nb_flower: "+this.flowers+"\n";
			s += "\n";
			return s;
		}
	}

	public UserStat all;
	public UserStat last_time_slice;

	public static UserStats buildFromJSON(String json) {
		Gson gson = new Gson();
		UserStats result = gson.fromJson(json, UserStats.class);
		return result;
	}

	public String toString() {
		return this.all.toString()+""+this.last_time_slice.toString();
	}
}
