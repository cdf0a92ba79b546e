/*
 * Deserializes a user's contributions from JSON with Gson into nested plain classes. size treats a
 * missing my_contribs list as empty. Each contribution formats its observation date for the device
 * locale.
 */
package org.valdelor.Models;

import android.content.Context;
import android.net.ParseException;
import android.util.Log;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MContributions {
	public List<MContrib> my_contribs;

	/**
	 * Malformed JSON makes Gson throw JsonSyntaxException to the caller, and empty input yields
	 * null rather than an empty object.
	 */
	public static MContributions buildFromJSON(String json) {
		Gson gson = new Gson();
		MContributions result = gson.fromJson(json, MContributions.class);
		return result;
	}
	
	public int size() {
		return my_contribs != null ? my_contribs.size() : 0;
	}

	public static class MContrib {
		public List<Picture> imgs;
		public String origin;
		public String date_obs;
		public TaxaData taxa_data;
		public String id;
		public String taxa;
		public List<String> projects;
		
		/**
		 * Parses date_obs as yyyy-MM-dd. When it is null or malformed, the exception is logged and
		 * the current date is formatted instead.
		 */
		public String getObservationDateString(Context c){
			Date date = new Date();
	        try {
	            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	            date = format.parse(this.date_obs);
	        } catch (ParseException e) {
	        	Log.e("ValdeLor", e.toString());
	        } catch (Exception e) {
	        	Log.e("ValdeLor", e.toString());
	        }
	        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
	        String dateStr = dateFormat.format(date);
			return dateStr;
		}
	}
	
	public static class TaxaData {
		public HashMap<String, Integer> dets;
		public String original_name;
		public String probable_name;
	}
	
	public static class Picture {
		/**
		 * Gson leaves rate at 0 when the JSON has no rate field.
		 */
		public float rate;
		public String thumb;
		public String url;
	}
}
