/*
 * Asks for an equalizer preset name and passes it, with the isNew flag from the fragment
 * arguments, to the target fragment through PresetNameCallback. Callers create the dialog with
 * newInstance and set a target fragment that implements that callback. The dialog closes on cancel
 * or when the callback accepts the name.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsToast;

public class NewEqualizerDialog extends com.actionbarsherlock.app.SherlockDialogFragment implements
																									View.OnClickListener
{
	/**
	 * Stays false unless the arguments say otherwise; it is passed unchanged to the callback along
	 * with the name.
	 */
	private boolean				isNew = false;
	private EditText			nameEdit;

	public static NewEqualizerDialog newInstance( boolean isNew )
	{
		Bundle args = new Bundle( 1 );
		// Kept in the arguments so that the flag is restored when the fragment is recreated.
		args.putBoolean( "argIsNew", isNew );
		NewEqualizerDialog dlg = new NewEqualizerDialog();
		dlg.setArguments( args );
		return dlg;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			setStyle( STYLE_NORMAL, MainApp.getDialogThemeResId() );
		Bundle args = getArguments();
		if ( args != null )
		{
			isNew = args.getBoolean( "argIsNew" );
		}
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		getDialog().setTitle( R.string.dlg_equalizer_title_new );
		// Reuses the playlist-name layout; only the title and hint make it an equalizer prompt.
		View v = inflater.inflate( R.layout.dlg_playlist_name, container );
		nameEdit = (EditText)v.findViewById( R.id.edit_playlist_name );
		nameEdit.setHint( R.string.hint_new_equalizer );
		( (Button)v.findViewById( R.id.dlg_button_ok )).setOnClickListener( this );
		( (Button)v.findViewById( R.id.dlg_button_cancel )).setOnClickListener( this );
		return v;
	}

	@Override
	public void onClick( View v )
	{
		if ( v.getId() == R.id.dlg_button_cancel )
		{
			dismiss();
		}
		else if ( v.getId() == R.id.dlg_button_ok )
		{
			// Surrounding whitespace is dropped, so a name made only of spaces counts as empty: it
			// shows the error toast and keeps the dialog open.
			String name = nameEdit.getText().toString().trim();
			if ( name.length() == 0 )
			{
				IcsToast.makeText( getSherlockActivity(), R.string.error_msg_no_equalizer_name, Toast.LENGTH_LONG ).show();
			}
			else
			{
				PresetNameCallback parent = null;
				try
				{
					// A target that doesn't implement the callback throws here and leaves parent
					// null. With no target, or when the callback returns false, the dialog stays
					// open so another name can be entered.
					parent = (PresetNameCallback)getTargetFragment();
				}
				catch( ClassCastException e )
				{
				}
				if ( parent != null && parent.onPresetNamed( name, isNew ) )
					dismiss();
			}
		}
	}
}
