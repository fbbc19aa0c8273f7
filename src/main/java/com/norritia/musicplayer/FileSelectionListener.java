package com.norritia.musicplayer;

import java.util.ArrayList;

/**
 * Receives what a ServerListTask found: the entry names of the server path, or an error message.
 */
interface FileSelectionListener
{
	void onListFailed(String message);
	void onListLoaded(ArrayList<String> entries);
}
