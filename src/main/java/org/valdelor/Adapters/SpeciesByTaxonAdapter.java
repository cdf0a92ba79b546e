/*
 * A RecyclerView adapter that shows species rows from filtered_list and narrows them by text
 * through SpeciesFilter. add, addAll, addSpecies and clear change original_list, then call
 * updateSections. The filter reads original_list, or the last matches when it can, and replaces
 * filtered_list on the UI side. Each row shows the name, up to two common names, the family, the
 * image count, a photo and the icon of the first tag. Tapping a row starts GetSpeciesDetailsTask,
 * but only when a project is set and a connection exists.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.R;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Utils.ServiceHelper;

public class SpeciesByTaxonAdapter extends RecyclerView.Adapter<SpeciesByTaxonAdapter.ViewHolder> implements Filterable {
    /**
     * Each onCreateViewHolder call overwrites this, so it holds only the most recently inflated
     * row.
     */
    private View view;
    private Context context;

    /**
     * original_list holds every species; filtered_list is what the rows show, and all adapter
     * positions index it.
     */
    private List<Species> original_list;
    private List<Species> filtered_list;
    protected Project project;
    private SpeciesFilter filter;

    public SpeciesByTaxonAdapter(Context context, List<Species> species, Project project) {
        super();
        this.context = context;

        // Both fields start as the same list object, so species added through add or addSpecies
        // also appear in the shown list until a filter publishes a separate list.
        original_list = species;
        filtered_list = species;

        this.project = project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Empty here, and protected, so a subclass can act after every add, addAll, addSpecies and
     * clear.
     */
    protected void updateSections() {
    }

    @Override
    public SpeciesByTaxonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_species_list, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(SpeciesByTaxonAdapter.ViewHolder holder, int position) {
        Species rowItem = filtered_list.get(position);

        holder.txt_name.setText(rowItem.getName());

        String common = "";
        // Null or empty common names give ""; for example, ["Oak", "Pedunculate oak", "Robur"]
        // gives "Oak, Pedunculate oak".
        if(rowItem.getCns() != null && rowItem.getCns().size() > 0) {
            common = rowItem.getCns().get(0);
            if(rowItem.getCns().size() > 1)
                common += ", " + rowItem.getCns().get(1);
        }
        holder.txt_common_names.setText(common);

        holder.txt_family.setText(rowItem.getFamily());
        holder.txt_nb_images.setText(""+rowItem.getNbImages());

        String imageUrl = rowItem.getImgUrl();

        Picasso.with(context)
                .load(imageUrl)
                .fit()
                .centerCrop()
                .into(holder.image);

        // Holders are recycled, so the icon is hidden first; otherwise a row without tags would
        // keep an earlier row's tag icon.
        holder.img_tag.setVisibility(View.GONE);
        // Only the first tag gets an icon, and project is dereferenced here, so it must be set
        // whenever a species has tags.
        if(rowItem.getTags() != null && !rowItem.getTags().isEmpty() && rowItem.getTags().size() > 0) {
            holder.img_tag.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(project.getTagIconUrl(rowItem.getTags().get(0)))
                    .fit()
                    .centerCrop()
                    .into(holder.img_tag);
        }
    }

    @Override
    public int getItemCount() {
        return filtered_list.size();
    }

    public Species getItem(int position) {
        // Returns null past the end instead of throwing; StatesFastRecyclerViewAdapter relies on
        // this when it asks for section names.
        return (position < filtered_list.size() ? filtered_list.get(position) : null);
    }

    public void add(Species object) {
        original_list.add(object);
        updateSections();
    }

    public void addAll(Species... items) {
        for(Species item:items)
            original_list.add(item);
        updateSections();
    }

    public void addSpecies(List<Species> species) {
        original_list.addAll(species);
        updateSections();
    }

    public void clear() {
        // When both fields still share one list, it is cleared twice, which is harmless.
        if(original_list != null)
            original_list.clear();
        if(filtered_list != null)
            filtered_list.clear();
        updateSections();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so previousConstraint and previousListSize carry over from one
        // filtering call to the next.
        if (filter == null) {
            filter = new SpeciesFilter();
        }
        return filter;
    }

    public boolean isEmpty() {
        // True when either list is empty, so an active filter with no matches also counts as
        // empty.
        return original_list.isEmpty() || filtered_list.isEmpty();
    }

    /**
     * Inner, not static, so clicks can reach project, context and the current filtered_list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        public TextView txt_name;
        public TextView txt_common_names;
        public TextView txt_family;
        public TextView txt_nb_images;
        public ImageView image;
        public ImageView img_tag;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            txt_name = (TextView) view.findViewById(R.id.species_item_text);
            txt_common_names = (TextView) view.findViewById(R.id.species_item_text2);
            txt_family = (TextView) view.findViewById(R.id.species_item_text3);
            txt_nb_images = (TextView) view.findViewById(R.id.species_item_text4);
            image = (ImageView) view.findViewById(R.id.species_item_icon);
            img_tag = (ImageView) view.findViewById(R.id.tag_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes filtered_list as it is when the click happens.
            int position = getLayoutPosition();

            if (project != null) {
                if (ServiceHelper.hasConnexion(context)) {
                    Species species = filtered_list.get(position);
                    GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(context,
                            species.getName(), null, project);
                    // From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool
                    // lets this task run beside others.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                } else {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Filter used to display a custom filtered list according a constraint
     */
    private class SpeciesFilter extends Filter {
        /**
         * previousConstraint is the last upper-cased constraint, and previousListSize is
         * original_list's size at that call; together they decide whether the next search can
         * narrow the last matches.
         */
        private String previousConstraint;
        private int previousListSize = 0;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are upper-cased with the default locale, which makes every comparison
            // case-insensitive.
            final String upperConstraint = constraint.toString().toUpperCase(Locale.getDefault());
            List<Species> search_list = null;
            // The previous matches are searched only when the new text extends the old one, both
            // use the same matching (a space switches to substring matching) and original_list has
            // the same size. For example, "QUE" after "QU" scans only the "QU" matches, while "QA",
            // "QU " after "QU" or a changed list scans everything again.
            if (upperConstraint == null || previousConstraint == null ||
                    !upperConstraint.startsWith(previousConstraint) ||
                    upperConstraint.contains(" ") != previousConstraint.contains(" ") ||
                    original_list.size() != previousListSize) {
                search_list = original_list;
            } else {
                search_list = filtered_list;
            }
            // These are recorded before matching, so the next call compares against this
            // constraint even when it finds nothing.
            previousConstraint = upperConstraint;
            previousListSize = original_list.size();

            FilterResults results = new FilterResults();

            // An empty constraint returns original_list itself, so after publishing, the two
            // fields share one list again.
            if (constraint != null && constraint.length() != 0) {
                List<Species> nHolderList = new ArrayList<Species>();
                // With a space, the whole constraint must be a substring of the name, the family
                // or one common name; for example, "OAK TR" matches the common name "Oak tree".
                if (upperConstraint.contains(" ")) {
                    for (Species thisItem : search_list) {
                        ArrayList<String> tokens = new ArrayList<String>();
                        tokens.add(thisItem.getName());
                        tokens.add(thisItem.getFamily());
                        if (thisItem.getCns() != null && thisItem.getCns().size() > 0) {
                            for (String s : thisItem.getCns()) {
                                tokens.add(s);
                            }
                        }

                        for (String s : tokens) {
                            if (s != null && s.toUpperCase(Locale.getDefault()).contains(upperConstraint)) {
                                nHolderList.add(thisItem);
                                // The break adds each species at most once, even when several
                                // tokens match.
                                break;
                            }
                        }
                    }
                    results.values = nHolderList;
                    results.count = nHolderList.size();
                } else {
                    // Without a space, matching is by word prefix over the words of the name and
                    // common names and the whole family; "ROB" matches "Quercus robur" through
                    // "robur", but "BUR" does not.
                    for (Species thisItem : search_list) {
                        ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(thisItem.getName()
                                .split("\\s+")));
                        tokens.add(thisItem.getFamily());
                        if (thisItem.getCns() != null && thisItem.getCns().size() > 0) {
                            for (String cn : thisItem.getCns()) {
                                if (cn != null && cn.length() > 0) {
                                    tokens.addAll(Arrays.asList(cn.split("\\s+")));
                                }
                            }
                        }

                        for (String s : tokens) {
                            if (s.toUpperCase(Locale.getDefault()).startsWith(upperConstraint)) {
                                nHolderList.add(thisItem);
                                break;
                            }
                        }
                    }
                    results.values = nHolderList;
                    results.count = nHolderList.size();
                }
            } else {
                results.values = original_list;
                results.count = original_list.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // No matches gives a fresh empty list, so getItemCount returns 0 and getItem returns
            // null.
            if (results.count == 0) {
                filtered_list = new ArrayList<Species>();
                SpeciesByTaxonAdapter.this.notifyDataSetChanged();
            } else {
                filtered_list = (ArrayList<Species>) results.values;
                SpeciesByTaxonAdapter.this.notifyDataSetChanged();
            }
        }
    }

}
