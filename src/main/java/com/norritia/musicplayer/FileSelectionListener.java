package com.norritia.musicplayer;

import java.util.ArrayList;

/**
 * Callback for picking a single file or several files, given as path strings.
 */
interface FileSelectionListener
{
	void onFileSelected(String path);
	void onFilesSelected(ArrayList<String> paths);
}
