/*
 * Shows a grid of species image thumbnails, each loaded through Picasso from the image's thumbnail
 * URL and cropped to fill its cell. The superclass gets no items, so getCount and getItem read the
 * given list instead. The adapter keeps that list by reference, so the list's size at each call
 * sets the grid's cell count.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.valdelor.Models.Species;
import org.valdelor.R;

public class ImageGridAdapter extends ArrayAdapter<Species.Image> {

    private Context context;
    private List<Species.Image> images;

    public ImageGridAdapter(Context context, int resourceId, List<Species.Image> items) {
        super(context, resourceId);
        this.context = context;
        this.images = items;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Species.Image getItem(int position) {
        return images.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Species.Image rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A new cell inflates the layout and stores its ImageView in a tag. A recycled cell reuses
        // that view, and the new load replaces whatever request was pending on it.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_dialog_grid_gallery, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.grid_gallery_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String imageUrl = rowItem.getThumbUrl();
        Picasso.with(this.context).load(imageUrl).fit().centerCrop().into(holder.image);

        return convertView;
    }

    private class ViewHolder {
        ImageView image;
    }
}
