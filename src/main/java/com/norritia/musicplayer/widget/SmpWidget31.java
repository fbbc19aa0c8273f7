/*
 * Widget type 31, which hides the previous button, and the album image in landscape.
 */
package com.norritia.musicplayer.widget;

public class SmpWidget31 extends BaseWidgetProvider {
	public SmpWidget31 ()
	{
		super( 31 );
	}
}
