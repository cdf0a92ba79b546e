/*
 * Holds one recent contribution read from JSON, with rate_details and user_votes mapped by
 * SerializedName. The accessors turn missing or empty values into "" or null, and
 * getObservationDateString formats the observation date for the device locale.
 */
package org.valdelor.Models;

import android.content.Context;
import android.net.ParseException;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LastContribution {
	public List<String> cn;
	public String name;
	public List<String> links;
	public String img;
	public String id;
	public String att;
	public String date_create;
	public String date_obs;
	public String tag;
	public String author;
	public String family;
	public String locality;
	public List<String> tags;
	@SerializedName("rate_details")
	public HashMap<String, Integer> rateDetails;
	@SerializedName("user_votes")
	public UserVotes userVotes;
	
	public String getName(){
		return name;
	}
	
	public String getCommonName() {
        // Returns the first common name, or "" when the list is null or empty.
        if (this.cn != null && this.cn.size() > 0) {
            return this.cn.get(0);
        } else {
            return "";
        }
    }
	
	/**
	 * Parses date_obs as yyyy-MM-dd and formats it with the device's date format. A null or
	 * unparseable value is caught and logged, and the current date is shown instead.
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
	
	public String getBase() {
		return tag;
	}
	
	public String toString(){
		return name;
	}
	
	public String getObsId() {
        // Null and empty ids both map to null, so callers need only one check.
        return (id != null && id.length() > 0) ? id : null;
    }
	
	public String getItemId() {
        return (att != null && att.length() > 0) ? att : null;
    }
	
	public UserVotes getUserVotes() {
        return userVotes;
    }
	
	public void setUserVotes(UserVotes userVote) {
        this.userVotes = userVote;
    }
}
