package com.norritia.musicplayer;

/**
 * Reports an action on a ServerInfo; longTap distinguishes a long press from a tap.
 */
interface ItemCallback
{
	public boolean onItemAction(ServerInfo item, boolean longTap);
}
