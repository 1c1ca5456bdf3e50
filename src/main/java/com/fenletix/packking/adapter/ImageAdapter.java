/*
 * Shows the topic items of one category as grid tiles, each with an icon and a title. Either
 * constructor builds the item list once: one asks ListSettingsHelper for the category's settings,
 * and the other filters a given list by the category. getView builds every tile from that list. It
 * colours a selected item inversely to an unselected one.
 */
package com.fenletix.packking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenletix.packking.R;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.TopicItem;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private String category;
    /**
     * These are the items for the category; getCount, getItem and getView all index this list, so
     * valid positions run from 0 to size - 1.
     */
    private ArrayList<TopicItem> topicItems;

    public ImageAdapter(Context context, String category, ListSettingsHelper listSettingsHelper) {
        mContext = context;
        this.category = category;
        // The helper supplies the category's items, with their selected states.
        topicItems = listSettingsHelper.getSettingsForCategory(category);
    }

    public ImageAdapter(Context context, String category, ArrayList<TopicItem> topicItems) {
        mContext = context;
        this.category = category;
        // Only entries of the given list that match the category are kept, via
        // TopicItem.filterTopicItemsByType.
        this.topicItems = TopicItem.filterTopicItemsByType(topicItems, category);
    }

    public int getCount() {
        return topicItems.size();
    }

    /**
     * Returns the TopicItem itself as an Object, so callers cast it back.
     */
    public Object getItem(int position) {
        return topicItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate a new grid item view (icon and title) for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TopicItem item = topicItems.get(position);

        // Inflating with a null root means layout parameters on the tile's root element are not
        // resolved against the grid parent.
        View gridView = inflater.inflate(R.layout.adapter_selectable_icon, null);

        ImageView imageView = gridView.findViewById(R.id.grid_item_image);
        TextView textView = gridView.findViewById(R.id.grid_item_title);

        imageView.setImageResource(item.getmIconDrawableId());
        textView.setText(item.getmTitle());

        // Selected tiles tint the icon and title with windowHighlight on a textPrimary background;
        // unselected tiles use the reverse pair, so the two states swap the same two colours.
        if (item.ismSelectedStatus()) {
            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.windowHighlight));
            gridView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.textPrimary));
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.windowHighlight));
        } else {
            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.textPrimary));
            gridView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.windowHighlight));
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.textPrimary));
        }

        return gridView;
    }
}
