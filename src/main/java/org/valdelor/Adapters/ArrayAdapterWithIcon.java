/*
 * Fills each list row from a fixed layout with a title and a drawable icon, both taken from
 * parallel lists at the row's position. Rows whose index appears in a third list are greyed out
 * and stop taps. ArrayAdapter inflates or recycles the row, and getView then overwrites the title,
 * icon, enabled state and text colour on every call, so a recycled row never keeps an earlier
 * row's look.
 */
package org.valdelor.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.valdelor.R;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    /**
     * items, images and disabled are indexed by row. images needs at least as many entries as
     * items, and disabled holds row numbers, not resource ids.
     */
    private List<String> items;
    private List<Integer> images;
    private List<Integer> disabled;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> alImages, List<Integer> disabled) {
        super(context, R.layout.item_list_with_icon, R.id.item_title, items);
        this.items = items;
        this.images = alImages;
        this.disabled = disabled;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] alImages, Integer[] disabled) {
        super(context, R.layout.item_list_with_icon, R.id.item_title, items);
        this.items = Arrays.asList(items);
        this.images = Arrays.asList(alImages);
        this.disabled = Arrays.asList(disabled);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.item_title);
        ImageView imageView = view.findViewById(R.id.item_icon);
        textView.setText(items.get(position));
        imageView.setImageResource(images.get(position));
        // position is boxed to Integer, so the list is searched for the row number: with disabled
        // = [2], only the third row is greyed.
        if(disabled.contains(position)) {
            view.setEnabled(false);
            // Setting a listener, even a null one, marks the row clickable, so it absorbs taps
            // instead of passing them to the list; the else branch's setClickable(false) undoes
            // this.
            view.setOnClickListener(null);
            textView.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
        }
        else {
            // A recycled view may come from a disabled row: back to the layout's state.
            view.setEnabled(true);
            view.setClickable(false);
            textView.setTextColor(getContext().getResources().getColor(R.color.textColorPrimary));
        }
        return view;
    }
}
