/*
 * Loads the project's full species list. It uses the locally saved copy when the stored key
 * matches the current project index and language, and otherwise asks SpeciesManager to fetch the
 * list from the server; offline, only the local copy is tried. On the UI thread the species are
 * counted per family, and per genus when a genus list was given. The caller's lists are filled,
 * optionally with counts, then sorted, and the adapter is refilled. The listener's onTaskCompleted
 * is called afterwards whether or not loading succeeded.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.valdelor.Adapters.SpeciesByTaxonAdapter;
import org.valdelor.Interfaces.TaskListener;
import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;

/**
 * Class used to asynchronously fetch the full list of species from the server.
 * If the internet connection is unavailable, it uses the locally saved list.
 * 
 */

public class GetSpeciesByTaxonTask extends AsyncTask<Integer, Integer, List<Species>> {

	private Context mContext;
	private SpeciesByTaxonAdapter adapter;
	private TaskListener listener;
	/**
	 * Caller-owned lists that onPostExecute appends to without clearing; genus stays null in the
	 * first constructor, which turns off genus counting.
	 */
	private ArrayList<String> families;
	private ArrayList<String> genus;
	/**
	 * When true, each group entry carries its species count as well as its name.
	 */
	private boolean displayCount;
	private static final int TIMEOUT = 40;
	private Project project;
	
	public GetSpeciesByTaxonTask(Context context, TaskListener _listener, SpeciesByTaxonAdapter _adapter, 
			ArrayList<String> _families, boolean _displayCount, Project _project) {
		this.mContext = context;
		this.adapter = _adapter;
		this.families = _families;
		this.genus = null;
		this.displayCount = _displayCount;
		this.listener = _listener;
		this.project = _project;
	}
	
	/**
	 * Here the listener is taken from the context, which must implement TaskListener or the cast
	 * throws ClassCastException.
	 */
	public GetSpeciesByTaxonTask(Context context, TaskListener _listener, SpeciesByTaxonAdapter _adapter, 
			ArrayList<String> _families, boolean _displayCount, Project _project, ArrayList<String> _genus) {
		this.mContext = context;
		this.adapter = _adapter;
		this.families = _families;
		this.genus = _genus;
		this.displayCount = _displayCount;
		this.listener = (TaskListener) context;
		this.project = _project;
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress) {

    }
	
    @Override
    protected List<Species> doInBackground(Integer... params) {
    	SpeciesManager.SpeciesJSON m = null;
    	String lang = Locale.getDefault().getLanguage();
    	
    	try { 
    		if (ServiceHelper.hasConnexion(mContext)) {
    			// we have an internet connection.
    			
    			// Do we already have the list in a local file?
   				String last_key = mContext.getSharedPreferences("PNETSpecies",Context.MODE_PRIVATE).getString("lastSpeciesKey","-_-");
   				// The cache key joins the project index key and the language, so a change in
   				// either sends the request to the server; when no key was stored the preference
   				// read returns "-_-".
   				String current_key = project.getIndexKey() + lang;
   				
    			if (last_key.equals(current_key)) {
	 				// Yes. Use the local file
	 				m = loadLocal();
	 				// If there is a problem with the local file, then get the file from the server
	 				if (m ==null || m.species ==null || m.species.size() == 0) {
	 					m = loadServer();
	 				}
	 			}
	 			// No. Get the list from the server
	 			else {
	 				m = loadServer();
	 			}
    		}
    		else {
    			// get the list from the local file
    			m = loadLocal();
    		}
    	}
    	catch (Exception e) {
    		// Errors are logged and fall through to the emptiness check below with whatever m
    		// held.
    		Log.e("ValdeLor",e.toString());
    	}
    	// A null result, a missing list and an empty list all give null, which onPostExecute
    	// treats as failure.
    	return (m != null && m.species != null && m.species.size()>0) ? m.species : null;
    }

    @Override
    protected void onPostExecute(List<Species> sp) {
       	if (sp != null) {
    		// Text from R.string.sp placed after each count.
    		String spstr = mContext.getString(R.string.sp);
    		
    		// save the list of families
            HashMap<String,Integer> tmpf = new HashMap<String,Integer>();
            HashMap<String,Integer> tmpg = new HashMap<String,Integer>();
            // Counting example: species in families A, A and B give tmpf {A=2, B=1}; the same loop
            // counts genera only when a genus list was supplied.
            for (Species h : sp ) {
            	if (tmpf.containsKey(h.getFamily())) {
            		tmpf.put(h.getFamily(), tmpf.get(h.getFamily())+1);
            	}
            	else {
            		tmpf.put(h.getFamily(), 1);
            	}
            	
            	if (genus == null) {continue;} // no need to count genera
            	
            	if (tmpg.containsKey(h.getGenus())) {
            		tmpg.put(h.getGenus(), tmpg.get(h.getGenus())+1);
            	}
            	else {
            		tmpg.put(h.getGenus(), 1);
            	}
            }
            // With displayCount, family A becomes "A - 2" followed by the sp text, and without it
            // just "A"; HashMap order is arbitrary, hence the sort below.
            for (Map.Entry<String, Integer> map: tmpf.entrySet()) {
            	if (displayCount) {
            		families.add(map.getKey()+" - "+map.getValue().toString()+" "+spstr);
            	}else{
            		families.add(map.getKey());
            	}
            }
            if (genus != null) {
            	for (Map.Entry<String, Integer> map: tmpg.entrySet()) {
                	if (displayCount) {
                		genus.add(map.getKey()+" - "+map.getValue().toString()+" "+spstr);
                	}else{
	            		genus.add(map.getKey());
                	}
	            }
            }
            // Sorting compares whole strings, so entries with counts still order by their name
            // first.
            if (families.size() > 0) {Collections.sort(families);}
            if (genus != null && genus.size() > 0) {Collections.sort(genus);}

            // Species must be Comparable; the adapter is cleared and then receives them in that
            // natural order.
            Collections.sort(sp);
            // update the adapter
            if (adapter != null) {
            	adapter.clear();
            	adapter.addSpecies(sp);
            	adapter.notifyDataSetChanged();
            }
        }
        else {
        	// On failure a long toast is shown, and the listener is still notified below.
        	Toast.makeText(
                    mContext.getApplicationContext(),
                    mContext.getString(R.string.cannot_get_species),
                    Toast.LENGTH_LONG).show();
        }
    	TaskListener l = listener;
		if (l != null) { 
			// Listener exceptions are logged so they do not escape the UI callback.
			try { l.onTaskCompleted();}
			catch (Exception ex) {Log.e("ValdeLor", ex.toString());}
		}
    }

    private SpeciesManager.SpeciesJSON loadLocal() {
		return SpeciesManager.loadLocal(mContext);
	}

    private SpeciesManager.SpeciesJSON loadServer() {
		return SpeciesManager.loadServer(mContext,TIMEOUT,project);
	}
}
