/*
 * Binds list rows that show a title, an optional description and an image, each read from parallel
 * lists at the row's position. A row's title is underlined when its url is non-empty, and a null
 * or empty description hides its text view. Images load through Picasso behind a placeholder. Each
 * field is reset before it is set, so recycled rows never keep an earlier row's description or
 * picture.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import org.valdelor.R;

public class ArrayAdapterWithIconDesc extends ArrayAdapter<String> {

    private Context context;
    private List<String> items;
    private List<String> images;
    private List<String> descriptions;
    private List<String> urls;

    public ArrayAdapterWithIconDesc(Context context, List<String> items, List<String> alImages, List<String> descriptions, List<String> urls) {
        super(context, R.layout.item_list_with_icon_desc, R.id.item_title, items);
        this.context = context;
        this.items = items;
        this.images = alImages;
        this.descriptions = descriptions;
        this.urls = urls;
    }

    public ArrayAdapterWithIconDesc(Context context, String[] items, String[] alImages, String[] descriptions, String[] urls) {
        super(context, R.layout.item_list_with_icon_desc, R.id.item_title, items);
        this.context = context;
        this.items = Arrays.asList(items);
        this.images = Arrays.asList(alImages);
        this.descriptions = Arrays.asList(descriptions);
        this.urls = Arrays.asList(urls);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        TextView txtTitle = view.findViewById(R.id.item_title);
        TextView txtDescription = view.findViewById(R.id.item_description);
        ImageView img = view.findViewById(R.id.item_icon);

        txtTitle.setText(items.get(position));
        // Only the underline depends on urls; nothing here opens the url. A null or empty url
        // leaves the plain title set just above.
        if(urls.get(position) != null && urls.get(position).length() > 0) {
            SpannableString content = new SpannableString(items.get(position));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txtTitle.setText(content);
        }

        txtDescription.setText("");
        txtDescription.setVisibility(View.GONE);
        if(descriptions.get(position) != null && descriptions.get(position).length() > 0) {
            txtDescription.setText(descriptions.get(position));
            txtDescription.setVisibility(View.VISIBLE);
        }

        // Loading the placeholder first replaces any request still pending on a recycled
        // ImageView, so a row without an image shows the placeholder rather than the previous
        // row's picture.
        Picasso.with(context).load(R.drawable.placeholder).fit().centerInside().into(img);
        // images holds strings passed to Picasso's load. A null or empty entry keeps the
        // placeholder.
        if(images.get(position) != null && images.get(position).length() > 0) {
            Picasso.with(context).load(images.get(position)).placeholder(R.drawable.placeholder).fit().centerInside().into(img);
        }

        return view;
    }
}
