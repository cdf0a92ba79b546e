/*
 * Lists recent contributions, each with an image, name, common name, family, author, date and
 * organ icon, plus controls for voting on quality and organ. Votes are sent by background tasks,
 * and the local vote state and counts are changed at the same moment, then the row is rebound.
 * Every click first needs a network connection. Without one, only a toast appears. Users who are
 * not logged in are sent to login when the host is MainActivity. The contribution list is the
 * caller's own list. addLastContributions and clear change it without notifying, so the caller
 * must refresh.
 */
package org.valdelor.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valdelor.GalleryActivity;
import org.valdelor.MainActivity;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.LastContribution;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.Models.UserVotes;
import org.valdelor.R;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Tasks.SetOrganVoteTask;
import org.valdelor.Tasks.SetQualityVoteTask;
import org.valdelor.Utils.ServiceHelper;

public class SpeciesByDateAdapter extends RecyclerView.Adapter<SpeciesByDateAdapter.ViewHolder> {
    /**
     * Holds the last row inflated; each onCreateViewHolder overwrites it.
     */
    private View view;
    private Context context;
    private Activity activity;
    /**
     * Kept by reference, not copied. addLastContributions needs it non-null, while getItemCount
     * and clear tolerate null.
     */
    private List<LastContribution> lastContributions;
    private Project project;

    public SpeciesByDateAdapter(Context ctx, Activity activity, List<LastContribution> contribs, Project project) {
        super();
        context = ctx;
        this.activity = activity;
        lastContributions = contribs;
        this.project = project;
    }

    /**
     * Changes only the project used by later votes and details lookups; visible rows are not
     * rebound.
     */
    public void setProject(Project pj) {
        this.project = pj;
    }

    @Override
    public int getItemCount() {
        return lastContributions != null ? lastContributions.size() : 0;
    }

    public void addLastContributions(List<LastContribution> contribs) {
        // No notify call follows, so the caller must refresh the view after appending.
        lastContributions.addAll(contribs);
    }

    public void clear()
    {
        if (lastContributions != null) this.lastContributions.clear();
    }

    @Override
    public SpeciesByDateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_last_contributions_list, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LastContribution contrib = lastContributions.get(position);
        // A name that is null, empty, "undefined" or "malformed" shows as indeterminate. The same
        // test in onClick decides whether details can be fetched.
        if (contrib.name==null || contrib.name.length() == 0 || contrib.name.equals("undefined") || contrib.name.equals("malformed")) {
            holder.txt_name.setText(context.getString(R.string.indeterminate));
        }
        else {
            SpannableString content = new SpannableString(contrib.name);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.txt_name.setText(content);
        }

        holder.txt_first_common.setText(contrib.getCommonName());
        // The text is set first and then the field is hidden when the common name is null or
        // empty, so a recycled row never shows a stale value.
        if (contrib.getCommonName() == null || contrib.getCommonName().equals("") || contrib.getCommonName().length() == 0) {
            holder.txt_first_common.setVisibility(View.GONE);
        }
        else{
            holder.txt_first_common.setVisibility(View.VISIBLE);
        }

        // The literal string "null" is treated as no author.
        if (contrib.author != null && !contrib.author.equals("null")) {
            holder.txt_author.setText(contrib.author);
        }
        else {
            holder.txt_author.setText("");
        }
        holder.txt_date_obs.setText(contrib.getObservationDateString(context));

        holder.txt_familly.setText(contrib.family);
        if (contrib.family == null || contrib.family.equals("") || contrib.family.length() == 0) {
            holder.txt_familly.setVisibility(View.GONE);
        }
        else{
            holder.txt_familly.setVisibility(View.VISIBLE);
        }

        // centerInside keeps the whole remote image visible inside the view.
        Picasso.with(context)
                .load(contrib.img)
                .placeholder(R.drawable.placeholder)
                .fit()
                .centerInside()
                .into(holder.img_image);

        // The base icon comes from the contribution's own type. updateRatingButtons can override
        // it with the user's organ vote.
        holder.img_base.setImageResource(Image.getTypeIconId(contrib.getBase()));
        initRatingButtons(holder);
        updateRatingButtons(holder, contrib);
    }

    /**
     * Resets the vote icons to unchecked and both counts to zero, so a recycled row carries
     * nothing from its previous item.
     */
    private void initRatingButtons(ViewHolder holder) {
        holder.btn_good.setImageResource(R.drawable.ic_action_rate_good);
        holder.btn_bad.setImageResource(R.drawable.ic_action_rate_bad);
        holder.btn_noplant.setImageResource(R.drawable.ic_action_rate_noplant);

        holder.txt_good.setText(R.string.zero);
        holder.txt_bad.setText(R.string.zero);
    }

    /**
     * Resets the buttons, then checks the icon of the user's quality vote ("good", "bad" or
     * "noplant"). It applies the user's organ tag only if it is one of Image.TYPES. Only the
     * "good" and "bad" counts are shown. Example: rateDetails {good:3, bad:1, noplant:2} displays
     * "3" and "1".
     */
    private void updateRatingButtons(ViewHolder holder, LastContribution contrib) {
        initRatingButtons(holder);

        UserVotes votes = contrib.getUserVotes();
        if (votes != null) {
            String valQ = votes.getVoteQuality();
            if (valQ != null) {
                switch (valQ) {
                    case "good":
                        holder.btn_good.setImageResource(R.drawable.ic_action_rate_good_checked);
                        break;
                    case "bad":
                        holder.btn_bad.setImageResource(R.drawable.ic_action_rate_bad_checked);
                        break;
                    case "noplant":
                        holder.btn_noplant.setImageResource(R.drawable.ic_action_rate_noplant_checked);
                        break;
                }
            }

            String vt = votes.getVoteTag();
            if (vt != null && Arrays.asList(Image.TYPES).contains(vt)) {
                holder.img_base.setImageResource(Image.getTypeIconId(vt));
            }
        }

        if (contrib.rateDetails != null && contrib.rateDetails.size() > 0) {
            for (Map.Entry<String, Integer> entry : contrib.rateDetails.entrySet()) {
                if (entry.getKey().equals("good") && entry.getValue() != null) {
                    holder.txt_good.setText("" + String.valueOf(entry.getValue()));
                }
                if (entry.getKey().equals("bad") && entry.getValue() != null) {
                    holder.txt_bad.setText("" + String.valueOf(entry.getValue()));
                }
            }
        }
    }

    /**
     * Applies a quality vote. The server task is sent only when both ids exist, but the local
     * state changes either way. The previous vote's count is lowered and the new one raised.
     * Example: previous "good", {good:3, bad:1}, new "bad" gives {good:2, bad:2}. Repeating "good"
     * on a good vote gives 3, then 2, then 3 again, so the count is unchanged.
     */
    private void selectRatingButton(LastContribution contrib, int pos, String value) {
        if (UserManager.isLogged(context)) {
            if (contrib.getObsId() != null && contrib.getItemId() != null) {
                SetQualityVoteTask task = new SetQualityVoteTask(context, activity, project, contrib.getObsId(), contrib.getItemId(), value);
                task.execute();
            }

            if (contrib.rateDetails == null) contrib.rateDetails = new HashMap<>();

            UserVotes votes = contrib.getUserVotes();
            // The count is lowered only when the previous vote's key exists in the map.
            if (votes != null && votes.getVoteQuality() != null && contrib.rateDetails.containsKey(votes.getVoteQuality())) {
                contrib.rateDetails.put(votes.getVoteQuality(), contrib.rateDetails.get(votes.getVoteQuality()) - 1);
            }

            if (votes == null) {
                votes = new UserVotes(value, null);
                contrib.setUserVotes(votes);
            }
            else {
                votes.setVoteQuality(value);
            }
            if (contrib.rateDetails.containsKey(value)) {
                contrib.rateDetails.put(value, contrib.rateDetails.get(value) + 1);
            }
            else {
                contrib.rateDetails.put(value, 1);
            }

            // Rebinds just this row, which redraws the checked icon and the counts.
            notifyItemChanged(pos);
        }
        else {
            // When the host is not MainActivity, a logged-out tap does nothing.
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).startLoginActivity();
            }
        }
    }

    private void displayOrganChooser(LastContribution contrib, int pos) {
        final LastContribution obs = contrib;
        final int position = pos;

        // Labels and icons are matched by index, so Image.TYPES and Image.TYPE_ICONS must list the
        // types in the same order. The chosen index maps back into types.
        final String[] types = Image.TYPES;

        final String[] tl = new String[types.length];
        Integer[] ti = Image.TYPE_ICONS;
        for (int i=0; i<types.length; i++) {
            tl[i] = context.getString(Image.getTypeId(types[i]));
        }

        ListAdapter adapter = new ArrayAdapterWithIcon(context, tl, ti, new Integer[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.select_organ)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectOrgan(obs, position, types[which]);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Records an organ vote the same way as a quality vote, but no counts are kept for organs;
     * only the user's tag changes.
     */
    private void selectOrgan(LastContribution contrib, int pos, String value) {
        if (UserManager.isLogged(context)) {
            if (contrib.getObsId() != null && contrib.getItemId() != null) {
                SetOrganVoteTask task = new SetOrganVoteTask(context, activity, project, contrib.getObsId(), contrib.getItemId(), value);
                task.execute();
            }

            UserVotes votes = contrib.getUserVotes();
            if (votes == null) {
                votes = new UserVotes(null, value);
                contrib.setUserVotes(votes);
            }
            else {
                votes.setVoteTag(value);
            }

            notifyItemChanged(pos);
        }
        else {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).startLoginActivity();
            }
        }
    }

    // item viewHolder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        public TextView txt_name;
        public TextView txt_first_common;
        public ImageView img_image;
        public TextView txt_author;
        public TextView txt_date_obs;
        public ImageView img_base;
        public TextView txt_familly;
        public ImageButton btn_edit_name;

        public ImageButton btn_good;
        public ImageButton btn_bad;
        public ImageButton btn_noplant;
        public TextView txt_good;
        public TextView txt_bad;

        public ViewHolder(View v) {
            super(v);
            view = v;
            txt_name = (TextView) v.findViewById(R.id.last_contributions_item_name);
            txt_first_common = (TextView) v.findViewById(R.id.last_contributions_item_first_common);
            img_image = (ImageView) v.findViewById(R.id.last_contributions_item_image);
            txt_author = (TextView) v.findViewById(R.id.last_contributions_item_author);
            txt_date_obs = (TextView) v.findViewById(R.id.last_contributions_item_date_obs);
            img_base = (ImageView) v.findViewById(R.id.last_contributions_item_base);
            txt_familly = (TextView) v.findViewById(R.id.last_contributions_item_family);
            btn_edit_name = (ImageButton) v.findViewById(R.id.btn_edit_name);

            btn_good = (ImageButton) v.findViewById(R.id.btn_good);
            btn_bad = (ImageButton) v.findViewById(R.id.btn_bad);
            btn_noplant = (ImageButton) v.findViewById(R.id.btn_noplant);

            txt_good = (TextView) v.findViewById(R.id.txt_good);
            txt_bad = (TextView) v.findViewById(R.id.txt_bad);

            txt_name.setOnClickListener(this);
            img_image.setOnClickListener(this);
            btn_edit_name.setOnClickListener(this);

            btn_good.setOnClickListener(this);
            btn_bad.setOnClickListener(this);
            btn_noplant.setOnClickListener(this);
            img_base.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The layout position of the clicked row indexes lastContributions, so the list must
            // not have changed since the last layout.
            final int pos = getLayoutPosition();
            final LastContribution contrib = lastContributions.get(pos);

            if (ServiceHelper.hasConnexion(context)) {
                switch (view.getId()) {
                    case R.id.btn_good:
                        selectRatingButton(contrib, pos, "good");
                        break;

                    case R.id.btn_bad:
                        selectRatingButton(contrib, pos, "bad");
                        break;

                    case R.id.btn_noplant:
                        // A "noplant" vote is applied only after confirmation. The dialog keeps
                        // the contribution and position captured at click time.
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.rate_no_plant_title)
                                .setIcon(R.drawable.ic_action_rate_noplant_checked)
                                .setMessage(R.string.rate_no_plant_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectRatingButton(contrib, pos, "noplant");
                                        dialog.cancel();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialog.create().show();
                        break;

                    case R.id.last_contributions_item_base:
                        displayOrganChooser(contrib, pos);
                        break;

                    case R.id.btn_edit_name:
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).startObservationActivity(contrib);
                        }
                        break;
                        
                    case R.id.last_contributions_item_image:
                        // Opens the gallery on this one image, with its author, passed as Gson
                        // JSON and starting at index 0.
                        List<Species.Image> imgs = new ArrayList<>();
                        imgs.add(new Species.Image(contrib.author, contrib.img));

                        Gson gson = new Gson();

                        Intent i = new Intent(activity, GalleryActivity.class);
                        i.putExtra("title", "");
                        i.putExtra("start_pos", 0);
                        i.putExtra("images", gson.toJson(imgs));

                        activity.startActivity(i);
                        break;
                        
                    default:
                        // Reached by a tap on the name. A determinable name fetches species
                        // details with the contribution's base type; otherwise the indeterminate
                        // text is shown as a toast.
                        if (contrib.getName()!=null && contrib.getName().length() > 0 && !contrib.getName().equals("undefined") && !contrib.getName().equals("malformed")) {
                            GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(context, contrib.getName(), contrib.getBase(), project);
                            // On Honeycomb and later, the task runs on the thread pool instead of
                            // the serial default executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                        }
                        else {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.indeterminate), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } else {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
