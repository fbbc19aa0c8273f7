package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Shows a titled message, as plain text or parsed HTML, that its OK button closes.
 */
public class MessageDialog extends SherlockDialogFragment implements View.OnClickListener {
	private String title = "";
	private String message = "";
	private Boolean isHtml = false;

	/** Creates a new instance of the dialog with the given parameters. */
	public static MessageDialog createMessage(int titleResId, String message) {
		return createHtmlMessage(titleResId, message, false);
	}

	public static MessageDialog createHtmlMessage(int titleResId, String message, Boolean isHtml) {
		Bundle args = new Bundle();
		args.putInt("keyTitle", titleResId);
		args.putString("keyMsg", message);
		args.putBoolean("keyIsHtml", isHtml);
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use our custom theme for pre-3.0 versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NORMAL, MainApp.getDialogThemeResId());
		}
		// Read our parameters from the fragment arguments.
		Bundle args = getArguments();
		if (args != null) {
			// The title travels as a resource ID and is only resolved here, so the caller must
			// pass a valid string resource.
			title = getString(args.getInt("keyTitle"));
			message = args.getString("keyMsg");
			isHtml = args.getBoolean("keyIsHtml");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resize the dialog: Expand for large screens
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Only screens taller than 700 pixels get a fixed height of five sixths, e.g. 1200 px
		// gives 1000 px; shorter ones wrap their content. The width always wraps.
		int height = (metrics.heightPixels > 700) ? metrics.heightPixels * 5 / 6 : ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(title);
		View v = inflater.inflate(R.layout.dlg_msg_box, container, false);
		// Prepare our simple TextView with the parsed content.
		TextView msgBoxText = (TextView)v.findViewById(R.id.textView);
		// Link detection is only turned on for HTML messages, so plain messages show addresses as
		// plain text.
		if (isHtml) msgBoxText.setAutoLinkMask(
				Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);  // Enable link detection.
		// The message's own anchors are clickable too, even where no address is detected.
		if (isHtml) msgBoxText.setMovementMethod(LinkMovementMethod.getInstance());
		Spanned html = Html.fromHtml(isHtml ? message : "");
		msgBoxText.setText(isHtml ? html : message);
		// Link detection drops the spans of the message's own anchors, so they are put back.
		for (URLSpan anchor : html.getSpans(0, html.length(), URLSpan.class))
			((Spannable)msgBoxText.getText()).setSpan(anchor, html.getSpanStart(anchor), html.getSpanEnd(anchor), 0);
		Button okButton = (Button)v.findViewById(R.id.dlg_button_ok);
		okButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dlg_button_ok) {
			dismiss();
		}
	}
}
