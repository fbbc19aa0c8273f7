/*
 * Receives a name chosen in a dialog; isNew marks a request for a new preset.
 */
package com.norritia.musicplayer;

interface PresetNameCallback
{
	public boolean onPresetNamed(String name, boolean isNew);
}
