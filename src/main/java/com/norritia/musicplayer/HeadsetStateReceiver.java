package com.norritia.musicplayer;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Listens for headset state changes and media button events delivered via the headset.
 */
public class HeadsetStateReceiver extends BroadcastReceiver implements Runnable {

	/**
	 * Shared by every receiver instance; counts hook presses until run() handles the burst and
	 * resets it to 0.
	 */
	static int pressCount = 0;
	final Handler 			 handler = new Handler();	
	
	public static final String[] ACTIONS = { 
		AudioManager.ACTION_AUDIO_BECOMING_NOISY,
		Intent.ACTION_HEADSET_PLUG,
		"android.bluetooth.headset.action.STATE_CHANGED",
		BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED 
	};
	private static final String LOG_TAG = "SMP";
	
	/**
	 * Called when this broadcast receiver receives an intent.
	 * 
	 * Handles audio becoming noisy, wired and bluetooth headset (dis)connection and media button events.
	 * The broadcast is aborted when the event has been handled here.
	 * 
	 * @param context	Context in which the receiver is running.
	 * @param intent	Event intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean abort = false;
		
		// Branches compare against ACTIONS by index, so reordering the array changes which branch
		// handles each action.
		if (action.equals(ACTIONS[0])) {
			if (MainApp.isPlaybackActive && !MainApp.isPaused) {
				MainApp.sendCommand(5);
				abort = true;				
			}

		} else if (action.equals(ACTIONS[1]) || action.equals(ACTIONS[2]) || action.equals(ACTIONS[3])) {
			// Stays -1 for any other bluetooth state, and neither branch below acts on it, so
			// those changes are ignored.
			int state = -1;
			
			if (action.equals(ACTIONS[1])) {
				state = intent.getIntExtra("state", -1);
			} else {
				int btState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				
				if (btState == BluetoothHeadset.STATE_CONNECTED) {
					state = 1;
				} else if (btState == BluetoothHeadset.STATE_DISCONNECTED) {
					state = 0;
				}
			}
			
			if (state == 0) {
				if (MainApp.getPrefBoolean(R.string.pref_headset_disconnect) && MainApp.isPlaybackActive) {
					MainApp.sendCommand(8);
					abort = true;
								
				}
				
			} else if (state == 1) {
				if (MainApp.getPrefBoolean(R.string.pref_headset_connect) && !MainApp.isPlaybackActive) {
					PendingIntent pendingIntent = MainService.getCommandPendingIntent(context, 5);
					
					try {
						pendingIntent.send();
						abort = true;
						
					} catch (CanceledException e) {
						Log.w(LOG_TAG, "Error handling headset media button!");
					}
					
				} else if (MainApp.isPaused) {
					MainApp.sendCommand(6);
					abort = true;
				}
			}
			
		} else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// A missing key event maps to 0, which falls to default, so the hook case never reads
			// a null keyEvent.
			int key = (keyEvent == null) ? 0 : keyEvent.getKeyCode();
			PendingIntent pendingIntent = null;
			
			switch (key) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				// Single-button headset: presses are counted and handled after a short delay in run()
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					// Only the first press schedules run(); presses within the next 500 ms only
					// raise the count, e.g. two quick presses give 2.
					if (++pressCount == 1) {
						handler.postDelayed(this, 500);
					}
					abort = true;
				}
				
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				pendingIntent = MainService.getCommandPendingIntent(context, 5);
				
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				pendingIntent = MainService.getCommandPendingIntent(context, 3);
				
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				pendingIntent = MainService.getCommandPendingIntent(context, 4);
				
				break;
			default:
				break;
			}
				
			if (pendingIntent != null) {
				try {
					pendingIntent.send();
					abort = true;
					
				} catch (CanceledException e) {
					Log.w(LOG_TAG, "Error handling headset media button!");
				}
			}
		}
		
		// Aborts only when the event was handled here, so unhandled events still reach other
		// receivers of an ordered broadcast.
		if (abort) {
			abortBroadcast();
		}
	}

	/**
	 * Handles the headset button presses counted since the first one: a single press toggles playback,
	 * more presses skip to the next song.
	 */
	@Override
	public void run() {
		PendingIntent pendingIntent = null;
		
		if (pressCount == 1) {
			pendingIntent = MainService.getCommandPendingIntent(MainApp.getAppContext(), 5);
			
		} else if (pressCount > 1) {
			pendingIntent = MainService.getCommandPendingIntent(MainApp.getAppContext(), 3);
		}
		
		if (pendingIntent != null) {
			try {
				pendingIntent.send();
				
			} catch (CanceledException e) {
				Log.w(LOG_TAG, "Error handling headset media button!");
			}
		}
		
		// Resetting after each burst lets the next press open a new 500 ms window.
		pressCount = 0;
	}
}
