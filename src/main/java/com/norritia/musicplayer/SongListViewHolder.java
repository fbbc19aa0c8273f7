/*
 * Finds the text views, artwork image and two buttons of one song-list row once by id, and sets
 * visibility for album mode and text sizes for the medium-text setting.
 */
package com.norritia.musicplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class SongListViewHolder
{
	public final TextView title;
	public final TextView subtitle;
	public final TextView detailText;
	public final TextView durationText;
	public final TextView extraText;
	public final ImageView artImage;
	
	public final View moreButton;
	public final View statusButton;
	
	/**
	 * albumMode is true in album mode. There it hides artwork and detail text and shows the track
	 * number in extraText.
	 */
	public SongListViewHolder(View targetView, boolean albumMode) {
        title = (TextView)targetView.findViewById(R.id.text1);
        subtitle = (TextView)targetView.findViewById(R.id.text2);
        detailText = (TextView)targetView.findViewById(R.id.text3);
        durationText = (TextView)targetView.findViewById(R.id.text4);
        extraText = (TextView)targetView.findViewById(R.id.text5);
        artImage = (ImageView)targetView.findViewById(R.id.item_image);
        
        moreButton = targetView.findViewById(R.id.item_menu_more);
        statusButton = targetView.findViewById(R.id.item_status_more);
        
        if (albumMode) {
        	detailText.setVisibility(View.GONE);
        	artImage.setVisibility(View.GONE);
        	extraText.setVisibility(View.VISIBLE);
        }
        
        // Sizes are in sp: 18 for the title and 13 for the other texts, and detailText is left
        // alone in album mode because it is hidden there.
        if (MainApp.useMediumText) {
        	title.setTextSize(18);
        	subtitle.setTextSize(13);
        	durationText.setTextSize(13);
        	extraText.setTextSize(13);
        	
        	if (!albumMode) detailText.setTextSize(13);
        }
    }
}
