/*
 * Lists identification results in a RecyclerView, with one card per result followed by one extra
 * last row built from a second layout for when no result fits. Every row has a check button, and
 * at most one row is checked at a time. Checking a row sends its name (empty for the last row) to
 * the ObservationListener and asks it to contribute, while unchecking sends an empty name. Each
 * result card shows up to six pictures, a star rating from the score, the first tag's icon, and an
 * info button. The info dialog opens species details, the explorer for genus or family, or
 * external searches.
 */
package org.valdelor.Adapters;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.valdelor.ExplorerActivity;
import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Managers.IntentManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.QResults;
import org.valdelor.Models.Species;
import org.valdelor.R;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Views.CheckableButton;

public class ResultListViewAdapter extends RecyclerView.Adapter<ResultListViewAdapter.RecyclerHolder> {
    private Context context;
    private QResults results;
    /**
     * Layout of the result cards; resouceIdNotFind is the layout of the extra last row.
     */
    private int resouceId;
    private int resouceIdNotFind;
    private Project project;
    private final ObservationListener listener;
    /**
     * Position of the checked row, or NO_POSITION when none is checked; holders read it on every
     * bind to set their check state.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public ResultListViewAdapter(Context context, Project project, int resourceId, int resourceIdNotFind,
                                 QResults results, ObservationListener l) {
        this.context = context;
        this.project = project;
        this.results = results;
        this.listener = l;
        this.resouceId = resourceId;
        this.resouceIdNotFind = resourceIdNotFind;
    }
    @Override
    public int getItemCount()
    {
        // One more than the result count, for the extra last row; with 3 results this returns 4.
        return results.size()+1;
    }

    @Override
    public int getItemViewType(int position)
    {
        int viewType = 1;
        // Only the last position gets type 0. With 3 results, positions 0 to 2 are type 1 and
        // position 3 is type 0.
        if(position+1 == this.getItemCount())
            viewType = 0;
        return viewType;
    }

    /**
     * Replaces the results without resetting selectedPos, so the checked index stays the same in
     * the new data.
     */
    public void setResults(QResults res) {
        this.results = res;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        View itemView = null;
        // Stays true for the extra last row, so its holder skips the result-only views and binds
        // only the check button and tag view.
        Boolean empty = true;
        if(viewtype == 1) {
            try {
                itemView = LayoutInflater.
                        from(parent.getContext()).
                        inflate(resouceId, parent, false);
                empty= false;
            }catch (NullPointerException e)
            {
                // A NullPointerException during inflation is logged rather than thrown.
                Log.i("Exception", e.toString());
            }
        }
        else
        {
            try {
                itemView = LayoutInflater.
                        from(parent.getContext()).
                        inflate(resouceIdNotFind, parent, false);
            }catch (NullPointerException e)
            {
                Log.i("Exception", e.toString());
            }
        }
        return new RecyclerHolder(itemView, empty);

    }

    @Override
    public void onBindViewHolder(RecyclerHolder recyclerHolder, final int position) {
        if(getItemViewType(position) == 1 ) {
            // Reset before filling because holders are recycled. txt_common_name stays empty when
            // there is no common name.
            recyclerHolder.txt_name.setText("");
            recyclerHolder.txt_common_name.setText("");
            recyclerHolder.result = null;

            ((View) recyclerHolder.images.getParent()).setVisibility(View.VISIBLE);
            // Emptying the row means initPictures finds no child at any index and inflates a fresh
            // view for each picture.
            recyclerHolder.images.removeAllViews();


            QResults.QResult result = results.results.get(position);
            initPictures(result, recyclerHolder);

            recyclerHolder.txt_name.setText(result.name);

            if (result.cn != null && result.cn.size() > 0 && result.cn.get(0)!= null) {
                recyclerHolder.txt_common_name.setText(result.cn.get(0));
            }


            // Stored on the holder because the picture click, the check button and the info dialog
            // read it when tapped.
            recyclerHolder.result = result;
            // The score is divided by 100 and multiplied by 5, so a score of 80 gives 4 stars and
            // 100 gives 5.
            recyclerHolder.rate.setRating(result.score / 100f * 5);
            ((View) recyclerHolder.images.getParent()).scrollTo(0, 0);

            // Hidden first so that recycled cards only show the icon when this result has tags;
            // only the first tag's icon is loaded, with its URL taken from the project.
            recyclerHolder.img_tag.setVisibility(View.GONE);
            if (result.tags != null && !result.tags.isEmpty() && result.tags.size() > 0) {

                recyclerHolder.img_tag.setVisibility(View.VISIBLE);
                Picasso.with(context).load(project.getTagIconUrl(result.tags.get(0)))
                        .placeholder(R.drawable.placeholder)
                        .fit().centerInside()
                        .into(recyclerHolder.img_tag);
            }
        }

        // Runs for both row types, since both layouts have the check button; only the row at
        // selectedPos shows as checked.
        recyclerHolder.box.setChecked(position == selectedPos);
    }

    /**
     * Loads at most six pictures in list order, using get_m_url for each. getChildAt returns null
     * past the last child, so a missing view at index i is inflated and appended; after
     * onBindViewHolder clears the row, every picture gets a new view.
     */
    private void initPictures(QResults.QResult rowItem, ResultListViewAdapter.RecyclerHolder holder) {

        LinearLayout convertView = holder.images;
        List<QResults.Image> images = rowItem.images;

        int size = Math.min(images.size(), 6);

        for (int i = 0; i < size; i++) {
            String imageUrl = images.get(i).get_m_url();
            ImageView image = (ImageView) convertView.getChildAt(i);

            if(image == null) {
                image = (ImageView) LayoutInflater.from(context).inflate(R.layout.result_picture, convertView, false);
                convertView.addView(image);
            }

            Picasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder)
                    .fit().centerCrop().into(image);
        }

    }

    /**
     * Holds the views of either row type. For the extra last row only box and img_tag are looked
     * up, so the result fields stay null there.
     */
    public class RecyclerHolder extends RecyclerView.ViewHolder {
        TextView txt_name;
        TextView txt_common_name;
        LinearLayout images;
        CardView cardview;
        RatingBar rate;
        QResults.QResult result;
        ImageButton bntInfo;
        CheckableButton box;
        ImageView img_tag;

        public RecyclerHolder(View itemView, boolean empty) {
            super(itemView);

            if(!empty) {
                txt_name = (TextView) itemView.findViewById(R.id.result_item_text);
                txt_common_name = (TextView) itemView.findViewById(R.id.result_item_text2);
                images = (LinearLayout) itemView.findViewById(R.id.result_item_pictures);
                cardview = (CardView) itemView.findViewById(R.id.cardview);

                rate = (RatingBar) itemView.findViewById(R.id.result_rating);

                // Assumes the rating bar's progress drawable is a LayerDrawable; layers 1 and 2
                // are tinted with the primary color while layer 0 keeps its own.
                LayerDrawable progress = (LayerDrawable) rate.getProgressDrawable();
                DrawableCompat.setTint(progress.getDrawable(1), ContextCompat.getColor(context, R.color.colorPrimary));
                DrawableCompat.setTint(progress.getDrawable(2), ContextCompat.getColor(context, R.color.colorPrimary));

                bntInfo = (ImageButton) itemView.findViewById(R.id.info_button);

                bntInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoDialog();
                    }
                });

                // Tapping the pictures opens the same details as the first info dialog entry,
                // using the result bound last.
                images.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSpecies(result);
                    }
                });
            }

            box = (CheckableButton) itemView.findViewById(R.id.checkBox);


            // Single choice: the previously checked row is redrawn first so it shows unchecked.
            // Tapping another row validates it, moves selectedPos there, redraws it checked and
            // calls contribute. Tapping the checked row clears selectedPos and sends an empty
            // name. getLayoutPosition is read at click time, so it reflects the row's current
            // place.
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemChanged(selectedPos);
                    if (selectedPos != getLayoutPosition())
                    {
                        validateResult();
                        selectedPos = getLayoutPosition();
                        notifyItemChanged(selectedPos);
                        if(listener != null) {
                            listener.contribute();
                        }
                    }
                    else
                    {
                        selectedPos = RecyclerView.NO_POSITION;
                        unvalidateResult();
                    }
                }
            });

            img_tag = (ImageView) itemView.findViewById(R.id.tag_icon);

        }

        /**
         * Sends the bound result's name to the listener with true and shows a toast. For the extra
         * last row, where result is null, the name sent is empty. Returns false, with nothing
         * sent, when no listener is set.
         */
        private boolean validateResult() {
            boolean done = true;
            String chosenName = "";

            if(result != null && !result.name.isEmpty()) {
                chosenName = result.name;
            }

            if(listener != null) {
                listener.updateName(chosenName, true);

                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.result_validated), Toast.LENGTH_LONG).show();

            }
            else {
                done = false;
            }
            return done;
        }


        /**
         * Clears the chosen name through the listener; returns false when no listener is set.
         */
        private boolean unvalidateResult() {
            boolean done = true;


            if(listener != null) {
                listener.updateName("", true);
            }
            else {
                done = false;
            }
            return done;
        }

        private void showInfoDialog() {

            // Keeps the first two words of the name for the Wikipedia and Google entries, so
            // "Quercus robur L." becomes "Quercus robur"; a one-word name is used alone.
            String[] names = result.name.split(" ");

            String tmp_name = names[0];

            if(names.length > 1)
                tmp_name += " " + names[1];

            final String name = tmp_name;

            // Entry order matters, because the click handler's switch maps positions 0 to 5 to
            // these six entries in this order.
            final List<MoreDataAdapter.MoreDataItem> items = new ArrayList<>();

            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.ic_list,
                    context.getString(R.string.species), result.name));
            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.ic_list,
                    context.getString(R.string.genus), result.gen));
            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.ic_list,
                    context.getString(R.string.family), result.fam));
            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.wikipedia,
                    "Wikipedia", name));
            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.google,
                    context.getString(R.string.google), name));
            items.add(new MoreDataAdapter.MoreDataItem(R.drawable.smart_flore,
                    context.getString(R.string.smart_flore), result.name));

            ListAdapter a = new MoreDataAdapter(context,
                    R.layout.item_more_data, items);

            new AlertDialog.Builder(context)
                    .setAdapter(a, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The dialog is dismissed before the chosen action starts.
                            dialog.dismiss();
                            switch (item) {

                                // para mostrar el nombre cientìfico
                                case 0:
                                    showSpecies(result);
                                    break;
                                // para mostrar el nombre del género
                                case 1:
                                    String genus = result.gen;
                                    // ExplorerActivity receives a bundle under "bundleKey" holding
                                    // the genus and the project; the family branch uses the same
                                    // shape with a "family" key.
                                    Intent genusIntent = new Intent(context, ExplorerActivity.class);
                                    Bundle genusBundle = new Bundle();
                                    genusBundle.putString("genus", genus);
                                    genusBundle.putParcelable("project", project);
                                    genusIntent.putExtra("bundleKey", genusBundle);
                                    context.startActivity(genusIntent);
                                    break;
                                // para mostrar el nombre de la familia
                                case 2:
                                    String family = result.fam;
                                    Intent familyIntent = new Intent(context, ExplorerActivity.class);
                                    Bundle familyBundle = new Bundle();
                                    familyBundle.putString("family", family);
                                    familyBundle.putParcelable("project", project);
                                    familyIntent.putExtra("bundleKey", familyBundle);
                                    context.startActivity(familyIntent);
                                    break;
                                // wikipedia
                                case 3:
                                    // The host uses the device's default language code, and the
                                    // shortened two-word name forms the page path.
                                    String url = "http://" + Locale.getDefault().getLanguage() + ".wikipedia.org/wiki/" + name;
                                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                                    context.startActivity(i);
                                    break;
                                // google
                                case 4:
                                    // Hands the shortened name to any app that handles web
                                    // searches.
                                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                    intent.putExtra(SearchManager.QUERY, name);
                                    context.startActivity(intent);
                                    break;
                                case 5:
                                    // Uses the full name rather than the two-word form.
                                    IntentManager.startSmartFloreIntent(context, result.name);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show();
        }

    }

    /**
     * Empties the shared results list in place; no change notification is sent from here.
     */
    public void clearData() {
        if (this.results.results != null)
            this.results.results.clear();
    }

    /**
     * Builds a Species from the result and starts GetSpeciesDetailsTask for its name. From
     * Honeycomb on, the thread pool executor lets the task run alongside other AsyncTasks instead
     * of waiting in the default serial queue; older versions use execute.
     */
    private void showSpecies(QResults.QResult result) {
        Species sp = new Species(result);
        GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(context, sp.getName(), null, project);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }
}
