package com.norritia.musicplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Item view cache used by the list adapter
 * 
 * The view is created one time and cached; this increases the scrolling speed.
 *
 */
class ItemViewHolder {
    /** Item title text view */
    public final TextView titleView;
    /** Item description text view */
    public final TextView descriptionView;
    /** Track time text view */
    public final TextView timeView;
    /** Track number text view */
    public final TextView trackView;
    /** Album art image view */
    public final ImageView imageView;
    /** "More" menu button view */
    public final View menuMoreView;
    /** Icon that indicates the song is in a playlist */
    public final View statusMoreView;

    /**
     * Views are looked up once per inflated row and reused through the tag.
     */
    public ItemViewHolder(final View view) {
        titleView = (TextView) view.findViewById(R.id.item_title);
        descriptionView = (TextView) view.findViewById(R.id.item_desc);
        timeView = (TextView) view.findViewById(R.id.item_time);
        trackView = (TextView) view.findViewById(R.id.item_track);
        imageView = (ImageView) view.findViewById(R.id.item_image);
        menuMoreView = view.findViewById(R.id.item_menu_more);
        statusMoreView = view.findViewById(R.id.item_status_more);
        // setTextSize(float) uses sp units. The status icon and image are not resized.
        if (MainApp.useMediumText) {
            // Make the font bigger
            titleView.setTextSize(18f);
            descriptionView.setTextSize(13f);
            timeView.setTextSize(13f);
            trackView.setTextSize(13f);
        }
    }
}
