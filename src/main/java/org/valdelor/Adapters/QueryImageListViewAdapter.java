/*
 * Fills a GridView with query images, where each cell shows a type icon from the image's resource
 * and a picture that Picasso loads from the image's local file. The grid switches to one column
 * when the adapter holds a single image, and to two otherwise.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.valdelor.Models.Image;
import org.valdelor.R;

public class QueryImageListViewAdapter extends ArrayAdapter<Image> {

    private class ViewHolder {
        ImageView image;
        ImageView type_icon;
    }

    private GridView grid;

    public QueryImageListViewAdapter(Context context, int resourceId,
                                     List<Image> items, GridView g) {
        super(context, resourceId, items);

        grid = g;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Image rowItem = getItem(position);

        // Rechecked on every getView call, so the column count follows the item count after items
        // are added or removed.
        if(this.getCount() == 1)
            grid.setNumColumns(1);
        else
            grid.setNumColumns(2);

        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are reused through the tag, so lookups run only when a new cell is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_query_list, parent, false);
            holder = new ViewHolder();


            holder.type_icon = (ImageView) convertView.findViewById(R.id.query_item_type_icon);

            holder.image = (ImageView) convertView.findViewById(R.id.query_item_image);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.type_icon.setImageResource(rowItem.getTypeIcon());
        Picasso.with(this.getContext()).load(rowItem.getLocalFile()).fit().centerInside()
                .placeholder(R.drawable.placeholder).into(holder.image);

        return convertView;
    }
}
