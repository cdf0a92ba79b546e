/*
 * Shows contribution records as RecyclerView rows, each with a species name, observation date,
 * image count and first-image thumbnail, and opens the record's detail screen on tap. The adapter
 * keeps the caller's list by reference. addLastContributions appends to it and clear empties it,
 * so the list must be mutable, and the caller sees these changes. onBindViewHolder resets every
 * text before filling it because holders are reused.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.valdelor.Models.MContributions;
import org.valdelor.MyObservationActivity;
import org.valdelor.R;

public class ContributionsAdapter extends RecyclerView.Adapter<ContributionsAdapter.RecyclerHolder> {

    private Context context;
    private List<MContributions.MContrib> list;
    /**
     * Layout inflated for every row. It must contain the ids that RecyclerHolder looks up.
     */
    private int resouceId;

    public ContributionsAdapter(Context context, int resourceId, List<MContributions.MContrib> contributions) {
        this.context = context;
        this.list = contributions;
        this.resouceId = resourceId;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = null;
        try {
            itemView = LayoutInflater.from(context).inflate(resouceId, viewGroup, false);
        } catch (NullPointerException e) {
            Log.i("Exception", e.toString());
        }
        return new RecyclerHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerHolder holder, int position) {
        final int pos = position;

        final MContributions.MContrib rowItem = list.get(pos);

        // Init the ui
        holder.name.setText(context.getString(R.string.unknown_species));
        holder.date.setText("");
        holder.count.setText(context.getString(R.string.zero));

        // Set data
        String probableName = context.getString(R.string.unknown_species);
        // Name precedence is probable_name, then original_name, then the unknown-species string. A
        // record with original_name "A" and an empty probable_name shows "A"; with both set, it
        // shows probable_name.
        if(rowItem.taxa_data != null) {
            if(rowItem.taxa_data.original_name != null && !rowItem.taxa_data.original_name.isEmpty()) {
                probableName = rowItem.taxa_data.original_name;
            }

            if (rowItem.taxa_data.probable_name != null && !rowItem.taxa_data.probable_name.isEmpty()) {
                probableName = rowItem.taxa_data.probable_name;
            }
        }

        holder.name.setText(probableName);
        holder.date.setText(rowItem.getObservationDateString(context));
        if (rowItem.imgs != null) {
            // The count is the number of images. A null list keeps the zero set above.
            holder.count.setText(rowItem.imgs.size() + "");
        }

        initPictures(rowItem, holder);

        // The click reads the list at pos when tapped, not the record bound here, so it uses
        // whatever the list holds at that index by then.
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailActivity(pos);
            }
        });
    }

    private void openDetailActivity(int position) {
        // A tap does nothing when the list has shrunk below the index or the record or its id is
        // null. Otherwise the id is sent as the "observation_id" extra.
        if (position < list.size() && list.get(position) != null && list.get(position).id != null) {
            Intent i = new Intent(context, MyObservationActivity.class);
            i.putExtra("observation_id", list.get(position).id);
            context.startActivity(i);
        }
    }

    private void initPictures(MContributions.MContrib rowItem, RecyclerHolder holder) {
        // Only the first image's thumbnail is shown; when the list is null or empty, a recycled
        // row's pending load is cancelled and the placeholder is shown.
        if(rowItem.imgs != null && rowItem.imgs.size() > 0) {
            Picasso.with(context).load(rowItem.imgs.get(0).thumb).placeholder(R.drawable.placeholder).fit().centerCrop().into(holder.image);
        }
        else {
            Picasso.with(context).load((String) null).placeholder(R.drawable.placeholder).into(holder.image);
        }
    }

    /**
     * Appends after the existing records and redraws every row.
     */
    public void addLastContributions(List<MContributions.MContrib> contributions) {
        list.addAll(contributions);
        notifyDataSetChanged();
    }

    public void clear() {
        if(list != null) {
            list.clear();
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no lookups.
     */
    public class RecyclerHolder extends RecyclerView.ViewHolder {

        View main;
        ImageView image;
        TextView name;
        TextView date;
        TextView count;

        public RecyclerHolder(View itemView) {
            super(itemView);
            main = itemView.findViewById(R.id.obs);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.txt_name);
            date = (TextView) itemView.findViewById(R.id.txt_date);
            count = (TextView) itemView.findViewById(R.id.txt_count);
        }
    }
}
