package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

/** A progress dialog with an optional status message. */
public class ProgressDialog extends SherlockDialogFragment {
	/**
	 * Set when a dismiss is requested while the fragment is not resumed, and acted on in onResume.
	 */
	private boolean dismissPending = false;

	/** Creates a new instance of this dialog. */
	public static ProgressDialog createWithMessage(int msgId) {
		ProgressDialog dialog = new ProgressDialog();
		Bundle args = new Bundle(1);
		args.putInt("keyMsgId", msgId);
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
		// Retained so that the same instance, along with a pending dismiss, survives a
		// configuration change. It cannot be cancelled, so only dismissIfResumed closes it.
		setRetainInstance(true);
		setCancelable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dismissPending) dismissIfResumed();
	}

	/** Dismisses the dialog if the fragment is added and resumed.
	 *  Otherwise the dialog will be dismissed as soon as the fragment is resumed again. */
	public void dismissIfResumed() {
		if (isAdded() && isResumed()) {
			dismissPending = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
				dismiss();
			} else {
				// From API 12 on, dismissing after the state has been saved does not throw.
				dismissAllowingStateLoss();
			}

		} else {
			dismissPending = true;
		}
	}

	/** The instance state is deliberately not saved. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dlg_progress, container, false);
		// Remove the dialog's title, as it is not needed here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Set the status message, if any is given.
		Bundle args = getArguments();
		if (args != null) {
			int msgId = args.getInt("keyMsgId", 0);
			// A message ID of 0 means no message, so the text from the layout stays.
			if (msgId > 0) {
				TextView progressText = (TextView)v.findViewById(R.id.progress_text_msg);
				progressText.setText(msgId);
			}
		}
		return v;
	}

	/** Clears the dismiss listener of the retained dialog before its view is destroyed. */
	@Override
	public void onDestroyView() {
		// This keeps the retained dialog's dismiss listener from firing while its view is torn
		// down on a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
}
