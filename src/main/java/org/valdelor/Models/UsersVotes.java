/*
 * Gathers votes from many users: the names proposed for an observation, which Gson reads from
 * obs.$name as a map of name to integer, and, for each image, a map of key to integer.
 * getVoteNames returns null for a missing or empty map.
 */
package org.valdelor.Models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UsersVotes {
    private class Obs {
        @SerializedName("$name")
        private Map<String, Integer> names;

        public Map<String, Integer> getNames() {
            return (this.names != null && this.names.size() > 0) ? this.names : null;
        }
    }

    @SerializedName("obs")
    private Obs obs;
    private Map<String, Map<String, Integer>> imagesVotes;

    public Map<String, Integer> getVoteNames() {
        return (this.obs != null && this.obs.getNames() != null && this.obs.getNames().size() > 0) ? this.obs.getNames() : null;
    }

    public Map<String, Map<String, Integer>> getImagesVotes() {
        return this.imagesVotes;
    }

    /**
     * Creates the outer and inner maps on demand; putting the same key again for the same image
     * overwrites its value.
     */
    public void addImageVote(String imgId, String k, Integer v) {
        if (this.imagesVotes == null) {
            this.imagesVotes = new HashMap<String, Map<String, Integer>>();
        }
        if (!this.imagesVotes.containsKey(imgId)) {
            this.imagesVotes.put(imgId, new HashMap<String, Integer>());
        }
        this.imagesVotes.get(imgId).put(k, v);
    }
}
