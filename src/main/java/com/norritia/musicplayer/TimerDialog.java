/*
 * Lets the user pick a clock time at which the service stops, plus a checkbox for completing the
 * last song first. State is shared through the static MainApp fields sleepTimerHour,
 * sleepTimerMinute and completeLastSong, and the checkbox is also saved as a preference. Set turns
 * the picked time into a delay in seconds from now and sends it with command 10; Reset clears the
 * time fields and sends -1. Both then notify the target fragment through TimerListener, and every
 * button closes the dialog.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

/** Allows to set a time at which the service has to be stopped. */
public class TimerDialog extends SherlockDialogFragment implements View.OnClickListener   {
	private TimePicker timePicker;
	private CheckBox checkBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use our custom theme for pre-3.0 versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NORMAL, MainApp.getDialogThemeResId());
		}
		// MainApp.completeLastSong is loaded from the keyCompleteLastSong preference and sets the
		// checkbox.
		MainApp.completeLastSong = MainApp.getPrefBoolean("keyCompleteLastSong");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.dlg_stop_time_title);
		View v = inflater.inflate(R.layout.dlg_stop_timer, container);
		timePicker = (TimePicker)v.findViewById(R.id.dlg_timePicker);
		checkBox = (CheckBox)v.findViewById(R.id.dlg_timer_checkBox);
		// MainApp.sleepTimerHour and MainApp.sleepTimerMinute hold the set hour and minute. A value of -1
		// in either makes the picker show the current time.
		int curHour = MainApp.sleepTimerHour;
		int curMinute = MainApp.sleepTimerMinute;
		if (curHour == -1 || curMinute == -1) {
			Calendar cal = Calendar.getInstance();
			curHour = cal.get(Calendar.HOUR_OF_DAY);
			curMinute = cal.get(Calendar.MINUTE);
		}
		timePicker.setCurrentHour(curHour);
		timePicker.setCurrentMinute(curMinute);
		checkBox.setChecked(MainApp.completeLastSong);
		v.findViewById(R.id.dlg_button_reset).setOnClickListener(this);
		v.findViewById(R.id.dlg_button_set).setOnClickListener(this);
		v.findViewById(R.id.dlg_button_cancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dlg_button_reset) {
			// Setting both fields to -1 makes the next opening of the dialog show the current
			// time.
			MainApp.sleepTimerHour = -1;
			MainApp.sleepTimerMinute = -1;
			MainApp.sendCommand(10, -1);
		} else if (id == R.id.dlg_button_set) {
			MainApp.completeLastSong = checkBox.isChecked();
			MainApp.setPrefBoolean("keyCompleteLastSong", MainApp.completeLastSong);
			MainApp.sleepTimerHour = timePicker.getCurrentHour();
			MainApp.sleepTimerMinute = timePicker.getCurrentMinute();
			Calendar cal = Calendar.getInstance();
			// Minutes since midnight, ignoring seconds, so the delay can be off by up to a minute.
			int curTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			int setTime = MainApp.sleepTimerHour * 60 + MainApp.sleepTimerMinute;
			int delay = setTime - curTime;
			// A time earlier than now means tomorrow; for example, now 23:30 gives 1410 and set
			// 0:15 gives 15, so -1395 + 1440 = 45 minutes, sent as 2700 seconds. A time equal to
			// now gives a delay of 0.
			if (delay < 0) delay += 24 * 60;
			MainApp.sendCommand(10, delay * 60);
		}
		// Cancel skips the notification and only dismisses.
		if (id == R.id.dlg_button_reset || id == R.id.dlg_button_set) {
			TimerListener caller = null;
			try {
				caller = (TimerListener)getTargetFragment();
			} catch (ClassCastException cce) { /* ignore if from wrong caller */ }
			// When there is no target fragment, or it is not a TimerListener, the change is not
			// reported.
			if (caller != null) caller.onTimerChanged();
		}
		dismiss();
	}
}
