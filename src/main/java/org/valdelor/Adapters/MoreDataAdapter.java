/*
 * Lists entries made of an icon resource, a title and a description, with the first row styled
 * bold. The superclass holds no items, so getCount and getItem read the list given to the
 * constructor. getView inflates or recycles a row, restyles it by position and fills it.
 * MoreDataItem is the value each row displays.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.valdelor.R;

public class MoreDataAdapter extends ArrayAdapter<MoreDataAdapter.MoreDataItem> {

    private Context context;
    private List<MoreDataItem> items;

    public MoreDataAdapter(Context context, int resourceId, List<MoreDataItem> items) {
        super(context, resourceId);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoreDataItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MoreDataItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A fresh row is inflated and its views are cached in the tag; a recycled row gets them
        // back from the tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_more_data, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.entry_icon);
            holder.title = (TextView)convertView.findViewById(R.id.entry_title);
            holder.description = (TextView)convertView.findViewById(R.id.entry_description);

            // Row 0 is bold, the others plain. A recycled view takes its new row's style below.
            if (position == 0) {
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
            } else {
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.description.setTypeface(null, Typeface.ITALIC);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.title.setTypeface(null, position == 0 ? Typeface.BOLD : Typeface.NORMAL);
            holder.description.setTypeface(null, position == 0 ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
        }

        holder.title.setText("");
        holder.description.setText("");
        // Upper-cases only the first character, using the device locale: "leaves" becomes
        // "Leaves". The title must be non-null and non-empty, because substring(0, 1) throws on an
        // empty string.
        holder.title.setText(rowItem.getTitle().substring(0, 1).toUpperCase(Locale.getDefault()) + rowItem.getTitle().substring(1));
        holder.description.setText(rowItem.getDescription());
        // The icon is a drawable resource id. It is set on every bind, so recycled rows show their
        // own icon.
        holder.image.setImageResource(rowItem.getIcon());

        return convertView;
    }

    /**
     * Holds one row's views and is attached to the row with setTag.
     */
    private class ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
    }

    /**
     * Row value: its fields are set once in the constructor and only read afterwards.
     */
    public static class MoreDataItem {
        private int icon;
        private String title;
        private String description;

        public MoreDataItem(int icon, String title, String description) {
            this.icon = icon;
            this.title = title;
            this.description = description;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

    }
}
