/*
 * Widget type 21, which always hides the album image and previous button.
 */
package com.norritia.musicplayer.widget;

public class SmpWidget21 extends BaseWidgetProvider {
	public SmpWidget21 ()
	{
		super( 21 );
	}
}
