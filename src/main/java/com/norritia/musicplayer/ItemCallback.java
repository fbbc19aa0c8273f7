package com.norritia.musicplayer;

/**
 * Reports an action on a ServerInfo; editing tells an edited server from a new one.
 */
interface ItemCallback
{
	public boolean onItemAction(ServerInfo item, boolean editing);
}
