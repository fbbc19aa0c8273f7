package com.norritia.musicplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One tab of the main screen: its label, the fragment class and arguments of its page, and the page
 * fragment once the pager has created or re-attached it.
 */
class TabInfo
{
	/** Label string id; also the tab's unique identifier and the pager item id */
	final int labelRes;
	final Class<? extends Fragment> clss;
	final Bundle args;
	/** The page fragment, null until the pager creates it */
	Fragment fragment;
	/** TRUE when the page was restored with a saved query and sort state, applied (onReset) when the pager attaches it */
	boolean loaded;

	TabInfo(int labelRes, Class<? extends Fragment> clss, Bundle args)
	{
		this.labelRes = labelRes;
		this.clss = clss;
		this.args = args;
	}
}
