/*
 * Shows the user's saved observations as rows with locality, date, determination, photo thumbnails
 * and action buttons. The adapter keeps its own copy of the observations, which refill replaces,
 * and a map of projects keyed by id, which is built from every project list passed in. Species
 * details use that map when an observation names a determination project; otherwise they use the
 * current project. Each row's ViewHolder handles all of its clicks by view id: name, delete,
 * share, social share, or anything else, which opens the search screen. deleteObs removes an
 * observation and rewrites the saved file through saveQueries.
 */
package org.valdelor.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valdelor.Interfaces.ContributionListener;
import org.valdelor.Interfaces.ObservationListListener;
import org.valdelor.Managers.QueryManager;
import org.valdelor.Managers.ShareManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.R;
import org.valdelor.SearchActivity;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Utils.JsonHandler;
import org.valdelor.Utils.ServiceHelper;

public class SavedQueriesAdapter extends RecyclerView.Adapter<SavedQueriesAdapter.ViewHolder> implements ObservationListListener, ContributionListener {

    private Activity activity;
    private Context context;
    private List<Observation> list;
    /**
     * Always this adapter, so that a contribution made from a row's share dialog calls back
     * onContributionCompleted here.
     */
    private ContributionListener listener;
    private Project project;
    /**
     * Keyed by Project.getId(). A project with an id already present replaces the earlier one, and
     * the map is never emptied, so entries from earlier lists stay.
     */
    private Map<String,Project> project_by_id;

    public SavedQueriesAdapter(Activity activity, Context context, List<Observation> observations, Project project, List<Project> projectList) {
        super();
        this.activity = activity;
        this.context = context;
        this.listener = this;
        // The list must exist before refill, because refill clears it first. The observations
        // passed in must be non-null, since refill calls isEmpty on them.
        list = new ArrayList<>();
        this.project = project;
        this.project_by_id = new HashMap<>();
        setupProjects(projectList);
        refill(observations);
    }

    /**
     * Rows are not rebound here; the new project is only read on later clicks.
     */
    public void setProject(Project pj, List<Project> projectList) {
        this.project = pj;
        setupProjects(projectList);
    }

    protected void setupProjects(List<Project> projectList) {
        // A null list leaves the map as it was.
        if (projectList != null) {
            for (Project new_obj : projectList) {
                this.project_by_id.put(new_obj.getId(), new_obj);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_saved_query_list, parent, false);
        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onContributionCompleted() {
        // Rebinds every row, so share buttons and indicators follow each observation's current
        // shared flag.
        notifyDataSetChanged();

        // The rating prompt is configured with zero install days and zero launch times. monitor()
        // records this call, and the dialog appears only if the library's conditions are met.
        AppRate.with(activity).setInstallDays(0).setLaunchTimes(0).setRemindInterval(2).setShowLaterButton(true).monitor();
        AppRate.showRateDialogIfMeetsConditions(activity);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Observation obs = list.get(position);

        String loc = obs.getLocality();
        if (loc == null || loc.isEmpty()) loc = context.getString(R.string.unknown_locality);

        String name = obs.getDetermination();
        if (name == null || name.isEmpty()) name = context.getString(R.string.indeterminate);

        // Holders are recycled, so the observation is rebound on every bind. onClick reads it to
        // know which row was tapped.
        vh.obs = obs;
        vh.loc.setText(loc);
        vh.date.setText(obs.getFullDateLocaleString(context));

        // Only a shared value of 1 counts as contributed: the share button is hidden and the
        // indicator is coloured. Any other value shows the button again.
        if (obs.getIsShared() == 1) {
            vh.share.setVisibility(View.GONE);
            vh.contributed_indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            vh.share.setVisibility(View.VISIBLE);
            vh.contributed_indicator.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        // The check compares against the localized fallback text. Only real determinations are
        // underlined, which marks them as tappable.
        if (name.equals(context.getString(R.string.indeterminate))) {
            vh.name.setText(name);
        } else {
            SpannableString content = new SpannableString(name);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            vh.name.setText(content);
        }

        // The holder itself handles every click and tells them apart by view id in onClick.
        vh.delete.setOnClickListener(vh);
        vh.share.setOnClickListener(vh);
        vh.shareSocial.setOnClickListener(vh);
        vh.name.setOnClickListener(vh);
        vh.view.setOnClickListener(vh);

        // Images
        initPictures(obs.getImages(), vh);
    }

    // Images
    private void initPictures(List<Image> images, ViewHolder vh) {
        LinearLayout layout = vh.images;
        // Clears the thumbnails of whatever observation this recycled holder showed before.
        layout.removeAllViews();

        // The image list must be non-null; an empty list leaves the strip empty.
        int size = images.size();
        for (int i = 0; i < size; ++i) {
            Image img = images.get(i);

            ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.saved_picture, layout, false);
            // A thumbnail whose id matches none of the cases in onClick falls to the default
            // branch.
            view.setOnClickListener(vh);

            // Loads from the local file path. fit plus centerCrop fills the view and trims the
            // overflow.
            Picasso.with(context)
                    .load(new File(img.getPicturePath()))
                    .placeholder(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(view);
            layout.addView(view);
        }
    }

    /**
     * Returns true when there is nothing to show. For example, an empty input clears the list,
     * notifies, and returns true.
     */
    public boolean refill(List<Observation> observations) {
        list.clear();
        boolean ret = observations.isEmpty();
        if (!ret) list.addAll(observations);
        notifyDataSetChanged();
        return ret;
    }

    public void deleteObs(Observation obs) {
        // indexOf matches by equals. An observation that is not found changes nothing.
        int pos = list.indexOf(obs);
        if (pos >= 0) {
            list.remove(pos);
            // A failed write puts the observation back, so the list still matches the file.
            if (!saveQueries()) list.add(pos, obs);
            notifyDataSetChanged();
        }
    }

    /**
     * Writes the whole current list. On IOException it prints the trace, shows the error toast,
     * and returns false.
     */
    public boolean saveQueries() {
        // A write failure is printed and shown, and false is returned.
        try { JsonHandler.saveQueries(context, list); }
        catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.error), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Observation obs;
        public LinearLayout images;
        public TextView name;
        public TextView date;
        public ImageButton delete;
        public ImageView share;
        public ImageView shareSocial;
        public TextView loc;
        public View view;
        public View contributed_indicator;

        public ViewHolder(View v) {
            super(v);
            view = v;
            images = (LinearLayout) v.findViewById(R.id.saved_queries_item_icon);
            loc = (TextView) v.findViewById(R.id.saved_queries_item_location);
            date = (TextView) v.findViewById(R.id.saved_queries_item_date);
            share = (ImageView) v.findViewById(R.id.saved_queries_item_share);
            shareSocial = (ImageView) v.findViewById(R.id.saved_queries_item_share_social);
            name = (TextView) v.findViewById(R.id.saved_queries_item_name);
            delete = (ImageButton) v.findViewById(R.id.saved_queries_item_delete);
            contributed_indicator = v.findViewById(R.id.contributed_indicator);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.saved_queries_item_name:
                    String det = obs.getDetermination();
                    // A null determination only shows a toast, and nothing is fetched.
                    if (det == null) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.unknown_species), Toast.LENGTH_LONG).show();
                    } else {
                        if (ServiceHelper.hasConnexion(context)) {
                            Project project_for_id = project;
                            String det_project = obs.getDeterminationProjectId();
                            // Example: with current project A and a determination project id "p2"
                            // that is present in the map, the details are fetched against p2's
                            // project. An unknown or null id keeps A.
                            if (det_project != null && project_by_id.containsKey(det_project)) {
                                project_for_id = project_by_id.get(det_project);
                            }
                            GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(context, det, null, project_for_id);
                            // On Honeycomb and later, the task runs on the thread pool instead of
                            // the serial default executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                        } else {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.saved_queries_item_delete:
                    // The deletion options get this adapter as their listener. The refresh here
                    // runs right away, before the user has chosen anything.
                    QueryManager.displayDeletionOptions(context, obs, SavedQueriesAdapter.this);
                    notifyDataSetChanged();
                    break;

                case R.id.saved_queries_item_share:
                    // The contribution dialog needs an Activity; with any other context, the tap
                    // does nothing.
                    if (context instanceof Activity) {
                        ShareManager.showContributeDialog((Activity)context, obs, project, listener);
                    }
                    break;

                case R.id.saved_queries_item_share_social:
                    ShareManager.showSocialShareDialog(context, activity, obs);
                    break;

                default:
                    // Row taps and thumbnail taps open the search screen. The observation and
                    // project are nested in a Bundle under "bundleKey", with request code 10. The
                    // context must be an Activity for the cast.
                    Intent intent = new Intent(context, SearchActivity.class);
                    Bundle hackBundle = new Bundle();
                    hackBundle.putParcelable("observation", obs);
                    hackBundle.putParcelable("project", project);
                    intent.putExtra("bundleKey", hackBundle);
                    ((Activity)context).startActivityForResult(intent, 10);
                    break;
            }
        }
    }
}
