/*
 * Binds the views of one inflated playlist row to final fields at construction. The app-wide
 * medium text setting is applied only here, so rows inflated before that setting changes keep
 * their old sizes.
 */
package com.norritia.musicplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the row's views so they are looked up once per inflated row. highlighted records that the
 * title color was changed.
 */
class PlaylistItemViewHolder
{
    public final TextView title;
    public final TextView artist;
    public final TextView album;
    public final TextView time;
    public final TextView count;
    public final ImageView image;
    public final ImageView status;
    public final View menuButton;
    /**
     * Starts false for each new holder; on a reused row it is the only record of a changed title
     * color.
     */
    public boolean highlighted;

    public PlaylistItemViewHolder(View layout)
    {
        title = (TextView)layout.findViewById(R.id.item_title);
        artist = (TextView)layout.findViewById(R.id.item_artist);
        album = (TextView)layout.findViewById(R.id.item_album);
        time = (TextView)layout.findViewById(R.id.item_time);
        count = (TextView)layout.findViewById(R.id.item_count);
        image = (ImageView)layout.findViewById(R.id.item_image);
        status = (ImageView)layout.findViewById(R.id.item_status);
        // Kept as a plain View with no cast, so item_menu_more may be any view type.
        menuButton = layout.findViewById(R.id.item_menu_more);
        highlighted = false;

        // Set medium-sized text
        if (MainApp.useMediumText)
        {
            // setTextSize(float) uses scaled pixels; the title at 18 stays larger than the other
            // four labels at 13.
            title.setTextSize(18.0f);
            artist.setTextSize(13.0f);
            album.setTextSize(13.0f);
            time.setTextSize(13.0f);
            count.setTextSize(13.0f);
        }
    }
}
