/*
 * Shows a dialog that promotes the premium purchase with HTML text from a raw resource and lets
 * the user pick a reminder interval of one to seven days. onCreateView fills the spinner and
 * preselects the interval stored under the "keyBuyMsgInt" preference. onClick either saves the
 * chosen interval back to that preference or opens the purchase flow, then dismisses. onStart
 * sizes the window once the dialog exists.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.widget.SherlockSpinner;
import com.norritia.store.LibraryRefreshListener;

import java.util.ArrayList;

public class BuyNowDialog extends com.actionbarsherlock.app.SherlockDialogFragment implements View.OnClickListener {

	/**
	 * Built in onCreateView; onClick reads its selected position to save the reminder interval.
	 */
	private SherlockSpinner 	remindSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Before Honeycomb the dialog theme is set explicitly; newer releases keep the fragment's
        // default style.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        	setStyle( STYLE_NORMAL, MainApp.getDialogThemeResId() );
	}

	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screens taller than 700 pixels get three quarters of their height (1280 gives 960);
		// shorter screens let the content decide. This runs in onStart because the dialog window
		// exists by then.
		int height = ( dm.heightPixels > 700 ) ? ( 3 * dm.heightPixels / 4 ) : LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setLayout( LayoutParams.WRAP_CONTENT, height );
	}

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
		getDialog().setTitle( R.string.dlg_buy_now_title );
		View v = inflater.inflate( R.layout.dlg_buy_now, container, false );
		TextView textView = (TextView)v.findViewById( R.id.textView );
		// The mask has to be set before setText, because TextView applies auto-linking when the
		// text is assigned.
		textView.setAutoLinkMask( Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
		textView.setText( Html.fromHtml( MainApp.readRawResource( R.raw.buy_premium ) ) );

		( (TextView)v.findViewById( R.id.textViewRemind )).setText( getString( R.string.msg_remind_later ) );

		remindSpinner = (SherlockSpinner)v.findViewById( R.id.spinner_remind );
		remindSpinner.setGravity( Gravity.RIGHT );
		remindSpinner.setClippingEnabled( false );
		// Entries run from "1 day" to "7 days", so position p stands for p + 1 days.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( getSherlockActivity(),
																 com.actionbarsherlock.R.layout.sherlock_spinner_item, new ArrayList<String>() );
		adapter.setDropDownViewResource( R.layout.sherlock_spinner_dropdown_item);
		for ( int i = 1; i <= 7; ++i )
		{
			adapter.add( new StringBuilder().append( i ).append( " " ).append( getString( ( i == 1 ) ? R.string.text_day : R.string.text_days) ).toString() );
		}
		remindSpinner.setAdapter( adapter );

		int msgInt = MainApp.getPrefInt( "keyBuyMsgInt", 1 );
		// Stored values outside 1..7, such as 0 or 9, fall back to 1, so the selection stays
		// within the seven entries.
		if ( msgInt < 1 || msgInt > 7 )
			msgInt = 1;
		remindSpinner.setSelection( msgInt - 1 );		// The combobox will show (msgInt) days.

		( (Button)v.findViewById( R.id.dlg_button_buy_now )).setOnClickListener( this );
		( (Button)v.findViewById( R.id.dlg_button_remind_later )).setOnClickListener( this );

		return v;
    }

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		// Clicks from any other view are ignored and the dialog stays open.
		if ( id == R.id.dlg_button_buy_now || id == R.id.dlg_button_remind_later )
		{
			// Remind later saves the position plus one (position 2 saves 3), which onCreateView
			// turns back into the selection next time. Buy now opens the purchase flow instead,
			// and both buttons then close the dialog.
			if ( id == R.id.dlg_button_remind_later )
				MainApp.setPrefInt( "keyBuyMsgInt", 1 + remindSpinner.getSelectedItemPosition() );
			else
				LibraryRefreshListener.openPurchase( getSherlockActivity() );
			dismiss();
		}
	}
}
