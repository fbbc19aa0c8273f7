/*
 * Widget type 41, to which neither hiding rule of the base provider applies.
 */
package com.norritia.musicplayer.widget;

public class SmpWidget41 extends BaseWidgetProvider {
	public SmpWidget41 ()
	{
		super( 41 );
	}
}
