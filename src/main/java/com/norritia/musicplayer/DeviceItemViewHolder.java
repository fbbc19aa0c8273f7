/*
 * Holds the views of one device_item row, looked up once from the inflated layout so the list
 * adapter can rebind recycled rows without searching again; when MainApp.useMediumText is set, the
 * title is enlarged to 18 and the description and time to 13.
 */
package com.norritia.musicplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DeviceItemViewHolder {
	public final TextView titleView;
	public final TextView descView;
	public final TextView timeView;
	public final ImageView imageView;
	public final ImageView statusView;
	public final View menuView;

	public DeviceItemViewHolder(View v) {
		titleView = (TextView) v.findViewById(R.id.item_title);
		descView = (TextView) v.findViewById(R.id.item_desc);
		timeView = (TextView) v.findViewById(R.id.item_time);
		imageView = (ImageView) v.findViewById(R.id.item_image);
		statusView = (ImageView) v.findViewById(R.id.item_status);
		menuView = v.findViewById(R.id.item_menu_more);
		if (MainApp.useMediumText) {
			titleView.setTextSize(18.0F);
			descView.setTextSize(13.0F);
			timeView.setTextSize(13.0F);
		}
	}
}
