/*
 * Finds a player row's views once so getView can rebind recycled rows without searching them
 * again. When MainApp.useMediumText is set, it sets the title to 18 and the four detail texts to
 * 13 in the default scaled unit. The highlighted flag records whether getView recolored this row's
 * title, so the normal color is restored only where it was changed.
 */
package com.norritia.musicplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class SongViewHolder
{
    public final TextView titleView;
    public final TextView artistView;
    public final TextView albumView;
    public final TextView timeView;
    public final TextView countView;
    public final ImageView imageView;
    public final ImageView statusView;
    public final View menuView;

    /**
     * True while the title uses the highlight color.
     */
    public boolean highlighted;

    public SongViewHolder(View v)
    {
        titleView = (TextView)v.findViewById(R.id.item_title);
        artistView = (TextView)v.findViewById(R.id.item_artist);
        albumView = (TextView)v.findViewById(R.id.item_album);
        timeView = (TextView)v.findViewById(R.id.item_time);
        countView = (TextView)v.findViewById(R.id.item_count);
        imageView = (ImageView)v.findViewById(R.id.item_image);
        statusView = (ImageView)v.findViewById(R.id.item_status);
        menuView = v.findViewById(R.id.item_menu_more);
        highlighted = false;
        if (MainApp.useMediumText) {
            titleView.setTextSize(18);
            artistView.setTextSize(13);
            albumView.setTextSize(13);
            timeView.setTextSize(13);
            countView.setTextSize(13);
        }
    }
}
