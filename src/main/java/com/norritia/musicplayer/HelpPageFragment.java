package com.norritia.musicplayer;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows one help page, a raw HTML resource, in a scrolling text view. The page id is kept in the
 * fragment arguments, so it survives re-creation.
 */
public class HelpPageFragment extends SherlockFragment {

	public static final String TAG = "HelpPage";

	/**
	 * Creates a fragment that shows the given raw HTML page.
	 * 
	 * @param pageResId	Raw resource id of the page.
	 */
	public static HelpPageFragment newInstance(int pageResId) {
		HelpPageFragment fragment = new HelpPageFragment();
		Bundle args = new Bundle();
		args.putInt("keyPageResId", pageResId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @return	Raw resource id of the page shown.
	 */
	public int getPageResId() {
		return getArguments().getInt("keyPageResId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		TextView pageText = new TextView(getSherlockActivity());
		pageText.setPadding(padding, padding, padding, padding);
		pageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		pageText.setText(Html.fromHtml(MainApp.readRawResource(getPageResId())));

		ScrollView scrollView = new ScrollView(getSherlockActivity());
		scrollView.addView(pageText);
		return scrollView;
	}
}
