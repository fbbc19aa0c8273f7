package com.norritia.musicplayer;

/**
 * Reports an action on a MediaItem; longTap distinguishes a long press from a tap.
 */
interface ItemCallback
{
	public boolean onItemAction(MediaItem item, boolean longTap);
}
