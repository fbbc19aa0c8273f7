/*
 * Dialog that lets the user pick, create, rename, delete and edit equalizer presets. onCreate
 * loads presets from the shared database into presetAdapter behind a leading "Disabled" entry, and
 * reads the band count and level range from preferences. onCreateView builds the bar views and
 * attaches one listener per control; those listeners write edits back through the package-visible
 * fields. Selecting a spinner item fills every control from the preset and, during playback, sends
 * the preset id for a live preview. OK or Cancel then settles the applied id and tells the
 * activity's tabs to refresh.
 */
package com.norritia.musicplayer;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsToast;
import com.actionbarsherlock.util.SpinnerArrayAdapter;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;
import com.actionbarsherlock.widget.SherlockSpinner;

import java.util.ArrayList;

/**
 * Preset editor. Adapter index 0 is always "Disabled" with id -1. Presets with builtIn set are
 * never edited in place; their edits go to a preset named "New".
 */
public class EqualizerDialog extends SherlockDialogFragment
	implements View.OnClickListener, IcsAdapterView.OnItemSelectedListener,
	PopupMenu.OnMenuItemClickListener, PresetNameCallback
{
    /**
     * controlsLocked records that the seek bars were disabled. presetsChanged makes OK/Cancel also
     * notify the playlist tab.
     */
    private boolean controlsLocked = false;
    private boolean presetsChanged = false;
    
    /* Band count. */
    private int bandCount;
    /* Lower range of dB band value. */
    int bandLevelMin;
    /* Range from lower to higher end level. */
    private int bandLevelRange;
    
	/* Database of equalizer presets. */
	MusicInfoDatabase equalizerStore;
    
    /**
     * Position 0 holds the "Disabled" placeholder; the rest follow the order returned by the
     * store.
     */
    ArrayAdapter<EqualizerPreset> presetAdapter;
    
    SherlockSpinner presetSpinner;
    
    /**
     * Level labels, one per band; the band listeners write into them by band index.
     */
    TextView[] eqLabels;

    private VerticalSeekBar[] bandSeekBars;
    
    TextView bassValue;
    private VerticalSeekBar bassSeekBar;
    TextView virtValue;
    private VerticalSeekBar virtSeekBar;
    TextView reverbValue;
    private VerticalSeekBar reverbSeekBar;
    /**
     * Display names indexed by a preset's reverb value.
     */
    String[] reverbNames;

    private ImageButton editButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A dialog theme is applied only below Honeycomb; 0 lets the style pick its default theme.
        setStyle(STYLE_NO_TITLE, android.os.Build.VERSION.SDK_INT
            	< android.os.Build.VERSION_CODES.HONEYCOMB 
                ? MainApp.getDialogThemeResId() : 0);
        
        // The seek listeners write through this same store while the user drags, before OK is
        // pressed.
        equalizerStore = MusicInfoDatabase.getInstance();
        
        presetAdapter = new SpinnerArrayAdapter<EqualizerPreset>(getSherlockActivity(),
        	R.layout.sherlock_spinner_item,
			new ArrayList<EqualizerPreset>());
        
        presetAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        
        // The adapter is filled here, before any view exists, so onCreateView can select from it.
        populatePresets();
        
        bandCount = MainApp.getPrefInt("keyBandNum");
        bandLevelMin = MainApp.getPrefInt("keyBandLevelMin");
        // Seek bars run from 0 to bandLevelRange, so a minimum of -15 and a maximum of 15 give
        // positions 0..30.
        bandLevelRange = MainApp.getPrefInt("keyBandLevelMax") - bandLevelMin;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.dlg_equalizer, container);

		presetSpinner = (SherlockSpinner) v.findViewById(
				R.id.dlg_eq_spinner);
		
		presetSpinner.setClippingEnabled(false);
		presetSpinner.setGravity(Gravity.RIGHT);		
		presetSpinner.setPromptId(R.string.msg_equa_select);
		
		presetSpinner.setAdapter(presetAdapter);
		presetSpinner.setOnItemSelectedListener(this);

		editButton = (ImageButton) v.findViewById(R.id.dlg_eq_btn_edit);
		editButton.setOnClickListener(this);

		Button button = (Button) v.findViewById(R.id.dlg_button_ok);
		button.setOnClickListener(this);
		button = (Button) v.findViewById(R.id.dlg_button_cancel);
		button.setOnClickListener(this);

		// The arrays hold exactly five views, so the loop below fails if bandCount from
		// preferences is larger than 5.
		eqLabels = new TextView[5];
		TextView[] eqBands = new TextView[5];
		bandSeekBars = new VerticalSeekBar[5];
		
		// Create reference to seek bars and labels.
		eqLabels[0] = (TextView) v.findViewById(R.id.eqa_text1);
		eqLabels[1] = (TextView) v.findViewById(R.id.eqa_text2);
		eqLabels[2] = (TextView) v.findViewById(R.id.eqa_text3);
		eqLabels[3] = (TextView) v.findViewById(R.id.eqa_text4);
		eqLabels[4] = (TextView) v.findViewById(R.id.eqa_text5);
		
		eqBands[0] = (TextView) v.findViewById(R.id.band_text1);
		eqBands[1] = (TextView) v.findViewById(R.id.band_text2);
		eqBands[2] = (TextView) v.findViewById(R.id.band_text3);
		eqBands[3] = (TextView) v.findViewById(R.id.band_text4);
		eqBands[4] = (TextView) v.findViewById(R.id.band_text5);

		bandSeekBars[0] = (VerticalSeekBar) v.findViewById(R.id.eqa_seekBar1);
		bandSeekBars[1] = (VerticalSeekBar) v.findViewById(R.id.eqa_seekBar2);
		bandSeekBars[2] = (VerticalSeekBar) v.findViewById(R.id.eqa_seekBar3);
		bandSeekBars[3] = (VerticalSeekBar) v.findViewById(R.id.eqa_seekBar4);
		bandSeekBars[4] = (VerticalSeekBar) v.findViewById(R.id.eqa_seekBar5);

		bassValue = (TextView) v.findViewById(R.id.bass_text_val);
		bassSeekBar = (VerticalSeekBar) v.findViewById(R.id.bass_seekBar);
		virtValue = (TextView) v.findViewById(R.id.virt_text_val);
		virtSeekBar = (VerticalSeekBar) v.findViewById(R.id.virt_seekBar);
		reverbValue = (TextView) v.findViewById(R.id.rev_text_val);
		reverbSeekBar = (VerticalSeekBar) v.findViewById(R.id.rev_seekBar);

		// keyBandFreqSet must list at least bandCount comma-separated labels, one per band in
		// order.
		String[] centerFrequency = MainApp.getPrefString("keyBandFreqSet").split(",");
		short band;

		// Set the band frequencies, ranges and listeners.
		for (band = 0; band < bandCount; band++)
		{
			eqBands[band].setText(centerFrequency[band]);

			bandSeekBars[band].setMax(bandLevelRange);
			bandSeekBars[band].setOnSeekBarChangeListener(new BandSeekListener(
					this, band));
		}

		// Bass and virtualizer bars have five steps (1000/200), matching the *200 scaling in their
		// listeners.
		bassSeekBar.setMax((1000 - 0) / 200);
		bassSeekBar.setOnSeekBarChangeListener(new BassSeekListener(this));

		virtSeekBar.setMax((1000 - 0) / 200);
		virtSeekBar.setOnSeekBarChangeListener(new VirtSeekListener(this));

		Resources resources = getResources();
		reverbNames = resources.getStringArray(R.array.preset_reverb);

		// Gingerbread and above.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
		{
			reverbSeekBar.setMax(6);
		}

		reverbSeekBar.setOnSeekBarChangeListener(new ReverbSeekListener(this));

		// While playing, the preset actually applied is preselected; otherwise the one last saved
		// by OK is.
		int selectItem = MainApp.isPlaybackActive ? MainApp.currentEqualizerId
				: MainApp.getPrefInt("keyCurEquaIndex");

        // Items are matched by presetId, not by position; if none matches, no selection is made
        // here.
        for (int i = 0; i < presetAdapter.getCount(); ++i)
        {
            if (presetAdapter.getItem(i).presetId == selectItem)
            {
            	presetSpinner.setSelection(i);
            	break;
            }
        }

        // Update spinner's layout text.
        presetAdapter.notifyDataSetChanged();
    	
		return v;
    }

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.dlg_eq_btn_edit)
		{
			PopupMenu popupMenu = new PopupMenu(getSherlockActivity(), v);
			popupMenu.setForceShowIcon();
			popupMenu.setOnMenuItemClickListener(this);
	
			popupMenu.inflate(R.menu.popup_edit_equalizer);
			
			// Position 0 is the "Disabled" placeholder, so the menu items at indexes 1 and 2 are
			// turned off for it.
			if (presetSpinner.getSelectedItemPosition() == 0)
			{
				popupMenu.getMenu().getItem(1).setEnabled(false);
				popupMenu.getMenu().getItem(2).setEnabled(false);
			}
			
			popupMenu.show();
		}
		else if (v.getId() == R.id.dlg_button_ok
				|| v.getId() == R.id.dlg_button_cancel)
		{
			if (v.getId() == R.id.dlg_button_ok)
			{
				// Only OK stores the choice. Cancel resends the previous currentEqualizerId during
				// playback, undoing the live preview from onItemSelected.
				MainApp.currentEqualizerId = 
						((EqualizerPreset) presetSpinner.getSelectedItem()).presetId;
	        	
				// Preserve the setting.
				MainApp.setPrefInt("keyCurEquaIndex", MainApp.currentEqualizerId);
			}
	        
        	if (MainApp.isPlaybackActive)
        	{
        		// Update equalizer settings.
            	MainApp.sendCommand(11,
            			MainApp.currentEqualizerId);
        	}
        	
        	// The hosting activity must implement ServiceEventListener, or this cast throws. The
        	// player tab is always refreshed.
        	ServiceEventListener l = (ServiceEventListener) getSherlockActivity();

        	l.onUpdate(5, null, R.string.tab_player);
        	
        	if (presetsChanged)
        	{
        		l.onUpdate(5, null, R.string.tab_playlist);
        	}

        	dismiss();
		}
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view,
			int position, long id)
	{
    	EqualizerPreset preset = (EqualizerPreset) parent.getSelectedItem();

    	// Id -1 marks the placeholder, whose controls are locked; a real preset unlocks them only
    	// when they were locked before.
    	if (preset.presetId > -1)
    	{
    		if (controlsLocked)
    		{
    			setControlsEnabled(true);
    		}
    	}
    	else
    	{
    		setControlsEnabled(false);
    	}

    	// Stored gains go back to 0..5 steps through integer division, while reverb is used
    	// directly as the reverb index.
    	position = preset.bassBoost / 200;
    	// For example, a bassBoost of 700 shows +3, since 700/200 is 3.
    	bassValue.setText(String.format("%+d", position));
    	// setProgress reaches the listener with fromUser false, so filling the controls never
    	// saves the preset.
    	bassSeekBar.setProgress(position);
    	position = preset.virtualizer / 200;
    	virtValue.setText(String.format("%+d", position));
    	virtSeekBar.setProgress(position);
    	position = preset.reverb;

    	// reverb must be a valid index into reverbNames.
    	reverbValue.setText(reverbNames[position]);
    	reverbSeekBar.setProgress(position);

    	for (short i = 0; i < bandCount; ++i)
    	{
    		position = preset.bandLevels[i];
    		// A stored level of 5 with bandLevelMin -15 puts the bar at 20, the inverse of
    		// BandSeekListener's mapping.
    		bandSeekBars[i].setProgress(position - bandLevelMin);
    		eqLabels[i].setText(String.format("%+d dB", position));
    	}
    	
    	// Every selection is previewed, including the placeholder id -1; OK or Cancel later
    	// decides what stays.
    	if (MainApp.isPlaybackActive)
    	{
    		// Update equalizer settings.
        	MainApp.sendCommand(11, preset.presetId);
    	}
	}
	
	@Override
	public void onNothingSelected(IcsAdapterView<?> parent)
	{
	}
	
	private void setControlsEnabled(boolean enabled)
	{
		bassSeekBar.setEnabled(enabled);
		virtSeekBar.setEnabled(enabled);
		reverbSeekBar.setEnabled(enabled);

		for (VerticalSeekBar v : bandSeekBars)
		{
			v.setEnabled(enabled);
		}

		// Remembered so that onItemSelected re-enables the controls only after a lock.
		controlsLocked = !enabled;
	}
	
	/* Find new index if it exist already or -1
	 * if no new index yet. */
	final int findNewPresetIndex()
	{
		// Scans from the end, so the last "New" wins. The match is exact and case-sensitive, while
		// onPresetNamed rejects names regardless of case.
		for (int i = presetAdapter.getCount() - 1; i >= 0; --i)
		{
			// There is already a "New" item.
			if (presetAdapter.getItem(i).presetName.contentEquals("New"))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/* Populate the preset list. */
	private void populatePresets()
	{
		// Callers must start from an empty adapter, or a second placeholder is added; the restore
		// menu item clears it first.
		presetAdapter.add(new EqualizerPreset(-1, "Disabled"));

		for (EqualizerPreset p : equalizerStore.getEqualizerPresets())
		{
		    presetAdapter.add(p);
		}
	}
	
	/* Create a new preset with the band levels of the given preset,
	 * i.e. do a "Save as..." procedure.
	 * Return the index of the last preset in the list. */
	int addPresetCopy(String name, EqualizerPreset sourcePreset)
	{
		// A store result of -1 means creation failed.
		int presetId = equalizerStore.createEqualizerPreset(name);

		if (presetId != -1)
		{
			EqualizerPreset preset = equalizerStore.getEqualizerPreset(presetId);
			
			// Only band levels are copied; bass, virtualizer and reverb keep what the store gave
			// the new preset, and with a null source the band levels are kept as well.
			if (sourcePreset != null)
			{
				System.arraycopy(sourcePreset.bandLevels, 0,
					preset.bandLevels, 0, sourcePreset.bandLevels.length);
			}

			equalizerStore.updateEqualizerPreset(preset);
			presetAdapter.add(preset);
		}

		// The result is count-1 even when creation failed, so callers then get the last existing
		// item.
		return presetAdapter.getCount() - 1;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item, View view)
	{
		int itemId = item.getItemId();
		
		switch (itemId)
		{
			case R.id.menu_save_as:
			case R.id.menu_new_equalizer:
				// Display input dialog.
				NewEqualizerDialog f = NewEqualizerDialog.newInstance(itemId ==
						R.id.menu_new_equalizer);
				f.setTargetFragment(this, 0);
				f.show(getFragmentManager(), "DlgEqNewName");
				break;
		case R.id.menu_restore_preset:
			// The store is restored first, then the adapter is rebuilt from it, including the
			// placeholder.
			equalizerStore.populateEqualizer();
			presetAdapter.clear();
			
			populatePresets();
			
			presetsChanged = true;
			break;
		case R.id.menu_delete:
			int selPos = presetSpinner.getSelectedItemPosition();

			if (selPos != -1)
			{
				EqualizerPreset preset = presetAdapter.getItem(selPos);

				if (equalizerStore.deleteEqualizerPreset(preset.presetId))
				{
					// The saved choice and the applied one are cleared separately, since they can
					// differ during a preview.
					if (preset.presetId == MainApp.getPrefInt("keyCurEquaIndex"))
					{
						MainApp.setPrefInt("keyCurEquaIndex", -1);
					}
					
					// If the applied preset is deleted, selPos becomes 1, so the decrement below
					// lands on the placeholder at 0.
					if (preset.presetId == MainApp.currentEqualizerId)
					{
						MainApp.currentEqualizerId = -1;
						
						// Select the disabled item since the current
						// selected one was deleted.
						selPos = 1;
					}
					
					// Otherwise the item just before the deleted one is chosen: deleting position
					// 3 selects 2. The selection is set before removal, and removing a later item
					// leaves that index unchanged.
					presetSpinner.setSelection(--selPos, false);
					presetAdapter.remove(preset);

					presetsChanged = true;
				}
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean onPresetNamed(String name, boolean newPreset)
	{
		EqualizerPreset e;
		
        // Check if name is already in the preset list.
        for (int i = 0; i < presetAdapter.getCount(); ++i)
        {
            // Names are compared ignoring case, so "rock" clashes with "Rock"; returning false
            // reports the rejection to the caller.
            if (presetAdapter.getItem(i).presetName.equalsIgnoreCase(name))
            {
                IcsToast.makeText(getSherlockActivity(), 
            		R.string.error_msg_equalizer_name_exist,
            		Toast.LENGTH_LONG).show();
                
                return false;
            }
        }

        e = presetAdapter.getItem(presetSpinner.getSelectedItemPosition());
        int position;

        // Built-in presets and new requests produce a selected copy; others are renamed in place. A
        // failed rename still returns true.
        if (e.builtIn || newPreset)
        {
        	// Passing null skips copying, so a new preset keeps the store's band levels, while
        	// save-as copies the levels of the selected preset.
        	position = addPresetCopy(name, newPreset ? null : e);
        	presetSpinner.setSelection(position, false);
        	presetsChanged = true;
        }
        else
        {
	        if (equalizerStore.renameEqualizerPreset(e.presetId, name))
	        {
	        	e.presetName = name;
	        	presetsChanged = true;
	        	// The adapter holds this same object, so changing its name and notifying the
	        	// adapter refreshes the spinner text.
	        	presetAdapter.notifyDataSetChanged();
	        }
        }

		return true;
	}
}
