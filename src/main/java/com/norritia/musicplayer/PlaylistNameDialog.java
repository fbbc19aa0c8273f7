/*
 * Shows a dialog where the user types a playlist name, either for a new playlist that a given song
 * will be added to, or to edit or create a playlist by ID. The factory methods store the IDs, the
 * initial name and the title resource in the fragment arguments. onCreate reads them back into
 * fields, and onCreateView fills the input from them. onClick checks the trimmed text and hands it
 * to the target fragment through PlaylistNameListener. The dialog stays open on empty input, when
 * there is no listener target, or when the listener returns false.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.internal.widget.IcsToast;

public class PlaylistNameDialog extends SherlockDialogFragment implements View.OnClickListener {
	private EditText nameInput;
	private String name = null;
	private int titleResId = 0;
	private int playlistId = 0;
	private long songId = 0;

	/** Creates a new instance of the dialog with the given parameters to create a playlist for the given song. */
	public static PlaylistNameDialog createForSong(long songId, String songTitle) {
		PlaylistNameDialog dialog = new PlaylistNameDialog();
		Bundle args = new Bundle();
		args.putLong("keySong", songId);
		args.putString("keyName", songTitle);
		args.putInt("keyTitle", R.string.title_playlist_add_to_new);
		dialog.setArguments(args);
		return dialog;
	}

	/** Creates a new instance of the dialog with the given parameters to edit/rename/create a playlist. */
	public static PlaylistNameDialog createForPlaylist(int playlistId, String oldName) {
		PlaylistNameDialog dialog = new PlaylistNameDialog();
		Bundle args = new Bundle();
		args.putInt("keyId", playlistId);
		args.putString("keyName", oldName);
		// A positive ID selects the edit title, while 0 or a negative ID selects the new-playlist
		// title.
		args.putInt("keyTitle", (playlistId > 0)? R.string.dlg_playlist_title_edit : R.string.dlg_playlist_title_new);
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
			// Keys absent from the arguments read as 0 or null, so createForSong leaves playlistId
			// at 0 and createForPlaylist leaves songId at 0.
			playlistId = args.getInt("keyId");
			name = args.getString("keyName");
			songId = args.getLong("keySong");
			titleResId = args.getInt("keyTitle");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(titleResId);
		View v = inflater.inflate(R.layout.dlg_playlist_name, container);
		nameInput = (EditText)v.findViewById(R.id.edit_playlist_name);
		// With a null or empty name the field is left blank.
		if (name != null && name.length() > 0) nameInput.setText(name);
		v.findViewById(R.id.dlg_button_ok).setOnClickListener(this);
		v.findViewById(R.id.dlg_button_cancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dlg_button_cancel) {
			dismiss();
		} else if (id == R.id.dlg_button_ok) {
			// The text is trimmed, so input of only spaces counts as empty, shows the toast and
			// keeps the dialog open.
			String newName = nameInput.getText().toString().trim();
			if (newName.length() == 0) {
				IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_playlist_name, Toast.LENGTH_LONG).show();
			} else {
				PlaylistNameListener caller = null;
				try {
					// If no target fragment was set, caller stays null and nothing is reported.
					caller = (PlaylistNameListener)getTargetFragment();
				} catch (ClassCastException cce) { /* ignore if from wrong caller */ }
				// The dialog closes only when the listener reports success; otherwise it stays
				// open so the name can be changed.
				if (caller != null && caller.onNameEntered(playlistId, newName, songId)) dismiss();
			}
		}
	}
}
