package com.norritia.musicplayer;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norritia.billing.BillingHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements Handler.Callback, PlaybackCallback, ServiceEventListener
{
	private final Handler	handler				= new Handler(this);
	final List<TabInfo> 	tabs 				= new ArrayList<TabInfo>();
	ViewPager 				viewPager;
	private TabPagerAdapter pagerAdapter;
	ActionBar 				actionBar;
	
	private int				initialTheme;
	private boolean			initialMediumText;
	private View			browseContainer		= null;
	Fragment 				playerFragment		= null;
	private int				pagePosition		= 0;
	private boolean			dualPane;

	private BroadcastReceiver notificationReceiver = new NotificationReceiver(this);
	
	// ---------------------------------
	// region Overrides
	// ---------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Apply the theme
		initialTheme = MainApp.applyTheme(this);
		// The theme must be applied before super.onCreate so that views inflated later use it.
		super.onCreate(savedInstanceState);
		initialMediumText = MainApp.useMediumText;

		// Relax the thread policy
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			// StrictMode exists only from API 9.
			android.os.StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Validate database
		MusicInfoDatabase musicDb = MusicInfoDatabase.getInstance();
		if (musicDb == null)
		{
			Toast.makeText(this, "Error opening database!", Toast.LENGTH_LONG).show();
			this.finish();
		}
		else
		{
            // Set default directories
            MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);

            // Get the information of connected devices
			musicDb.getDevices();
			
			// Initialize artwork cache
	        ArtworkCache.initialize(this, true);

	        // Apply the layout
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        MainApp.isDualPaneLeft = MainApp.getPrefBoolean(R.string.pref_dual_pane_left);
            applyLayout(MainApp.isDualPaneLeft ? R.layout.main_layout_left : R.layout.main_layout, metrics);

	        // Reset screen flags
            boolean wasDualPane = false;
        	if (savedInstanceState != null)
        	{
        		pagePosition = savedInstanceState.getInt("keyPagePos");
        		wasDualPane = savedInstanceState.getBoolean("keyDualPane");
        	}
        	else
        	{
        		// A new screen, such as the restart after settings, has no browse panel open.
        		MainApp.isFindFileShown = MainApp.isSongListShown = false;
        	}

            // Find the views and check for the player container
            viewPager = (ViewPager)findViewById(R.id.viewPager);
            browseContainer = findViewById(R.id.browseContainer);
            dualPane = findViewById(R.id.playerContainer) != null;
	  		FragmentManager fragmentMgr = getSupportFragmentManager();

			// Instantiate the pager adapter
			pagerAdapter = new TabPagerAdapter(this, fragmentMgr);
			
			// Set pager page params and color
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
			// Margin is 3 dp in pixels. At density 2.0 that is 6 px.
			viewPager.setPageMargin(margin);
			viewPager.setPageMarginDrawable(MainApp.getThemeAttrResId(this, R.attr.color_pager_divider, R.drawable.pager_border_dark));
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);

            // Check if player fragment exists
        	if (dualPane)
        	{
				// Tags built with the pager id follow the "android:switcher:<id>:<itemId>" form
				// that FragmentPagerAdapter gives its pages, so this finds a player page left by
				// an earlier single-pane layout.
				playerFragment = fragmentMgr.findFragmentByTag(switcherTag(R.id.viewPager, R.string.tab_player));
				if (playerFragment != null)
				{
					// Remove fragment from small pane and add it to large pane
            		fragmentMgr.beginTransaction().remove(playerFragment).commit();
           			// The removal must finish before the same instance is added to another
           			// container, since a fragment that is still added cannot be added again.
           			fragmentMgr.executePendingTransactions();
           			fragmentMgr.beginTransaction().add(R.id.playerContainer, playerFragment, switcherTag(R.id.playerContainer, R.string.tab_player)).commit();
				}
				else
				{
					playerFragment = fragmentMgr.findFragmentByTag(switcherTag(R.id.playerContainer, R.string.tab_player));
					if (playerFragment == null)
					{
						playerFragment = new PlayerFragment();
						fragmentMgr.beginTransaction().add(R.id.playerContainer, playerFragment, switcherTag(R.id.playerContainer, R.string.tab_player)).commit();
					}
				}

				// Update the page position
            	if (!wasDualPane && pagePosition > 0)
            		pagePosition--;
        	}
			else
			{
				// Remove player fragment if exists
				playerFragment = fragmentMgr.findFragmentByTag(switcherTag(R.id.playerContainer, R.string.tab_player));
				if (playerFragment != null)
				{
					// Remove fragment from the large pane
            		fragmentMgr.beginTransaction().remove(playerFragment).commit();
           			fragmentMgr.executePendingTransactions();

           			// Update the page position
           			if (wasDualPane && pagePosition < 6)
            		{
            			pagePosition++;
            		}
				}
			}

        	// Initialize the fragments
			if (!dualPane)
				tabs.add(new TabInfo(R.string.tab_player, PlayerFragment.class, null));
			tabs.add(new TabInfo(R.string.tab_playlist, PlaylistFragment.class, null));
			tabs.add(new TabInfo(R.string.tab_artists, MusicListFragment.class, createGroupArgs("artist", "album")));
			tabs.add(new TabInfo(R.string.tab_albums, MusicListFragment.class, createGroupArgs("album", "title")));
			tabs.add(new TabInfo(R.string.tab_genres, MusicListFragment.class, createGroupArgs("genre", "album")));
			tabs.add(new TabInfo(R.string.tab_songs, SongListFragment.class, null));
			tabs.add(new TabInfo(R.string.tab_devices, DeviceListFragment.class, null));

			// Reset action bar
			actionBar = getSupportActionBar();
			actionBar.setTitle(null);

			// Add tabs
	        for (TabInfo tab : tabs)
	        {
	        	ActionBar.Tab actionTab = actionBar.newTab();
				actionTab.setText(tab.labelRes);
				actionTab.setTabListener(pagerAdapter);
				actionBar.addTab(actionTab);
	        }
	        
			// Set action bar attributes and select the current tab
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setIcon(android.R.color.transparent);
	        // This page position is stored before settings or help opens. It is clamped to the
	        // last tab and then reset to 0, so it is applied only once.
	        int pos = MainApp.getPrefInt("keyPagePos");
	        if (pos >= actionBar.getNavigationItemCount())
	        	pos = actionBar.getNavigationItemCount() - 1;
	        if (pos > 0)
	        {
		        actionBar.setSelectedNavigationItem(pos);
		        MainApp.setPrefInt("keyPagePos", 0);
	        }

			// Update pager
		    pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Run startup commands
		MainApp.startTaskCommand(9);
		
		// Check wallet if any purchase done
		BillingHelper.checkPurchases(this);
		
		// Check for first install
		if (MainApp.isHeadsetPlugged || MusicInfoDatabase.getInstance().getTrackCount() == 0)
		{
			// Cleared so the help dialog appears only once for this flag.
			MainApp.isHeadsetPlugged = false;
			MessageDialog dialog = MessageDialog.createHtmlMessage(R.string.msg_new_install_help_title
					, getString(R.string.msg_new_install_help_body), true);
			dialog.show(getSupportFragmentManager(), "DlgMsgBox");
		}

		// Purchase thanks message
		if (!MainApp.isHeadsetPlugged && MainApp.hasValidUserId && !MainApp.getPrefBoolean("keyPremiumMsg"))
		{
			MessageDialog dialog = MessageDialog.createHtmlMessage(R.string.msg_new_install_help_title
					, MainApp.readRawResource(R.raw.premium_thanks), true);
			dialog.show(getSupportFragmentManager(), "DlgMsgBox");
			MainApp.setPrefBoolean("keyPremiumMsg", true);
		}

		// Add the WMA file type
		if (MainApp.getPrefInt(R.string.pref_config_ver) < 12)
		{
			String fileType = MainApp.getPrefString(R.string.pref_music_file_type);
			if (!fileType.contains(".wma"))
			{
				fileType += "/.wma";
				MainApp.setPrefString(R.string.pref_music_file_type, fileType);
			}
			// Raising the config version means this one-time step is skipped on later starts. The
			// contains check stops ".wma" from being added twice, so ".mp3" becomes ".mp3/.wma".
			MainApp.setPrefInt(R.string.pref_config_ver, 12);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		int what = msg.what;
		if (what == 6)
		{
			MainApp.startTaskCommand(10);
			
			// Check for trial version limit
			if (!MainApp.hasValidUserId)
			{
				SparseIntArray trackCounts = MusicInfoDatabase.getInstance().getDeviceTrackCounts();
				int totalTracks = 0, deviceTracks = 0;
				boolean showBuyDialog = false;
				if (trackCounts != null)
				{
	        		for (int index = 0; index < trackCounts.size(); index++)
	        		{
	        			deviceTracks = trackCounts.valueAt(index);
	        			totalTracks += deviceTracks;
    					// A single device reaching 400 tracks is enough, and so is a running total
    					// past 400. Counts 150 then 300 give a total of 450 at the second device,
    					// so the loop stops there.
    					if (deviceTracks >= 400 || totalTracks > 400)
    					{
    						showBuyDialog = true;
    						break;
    					}
	        		}
				}
        		if (showBuyDialog)
    			{
    				// Check previous refuse date of buy dialog has expired
    				Calendar calendar = Calendar.getInstance();
    				int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
    				int prevDay = MainApp.getPrefInt("keyBuyMsgDate");
    				int buyInterval = MainApp.getPrefInt("keyBuyMsgInt", 1);
    				// Day-of-year starts over each year, so a current day below the stored one
    				// counts as expired. Stored 360 and current 5 shows the dialog. With an
    				// interval of 1 it shows at most once a day.
    				if (currentDay < prevDay || currentDay - prevDay >= buyInterval)
    				{
    					MainApp.setPrefInt("keyBuyMsgDate", currentDay);
    					BuyNowDialog dialog = new BuyNowDialog();
    					dialog.show(getSupportFragmentManager(), "DlgBuyNow");
    				}
    			}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Register the broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("onServiceNotification"));

		// Register the message handler
		synchronized (MainApp.appContext)
		{
			// Published under the same lock that onPause uses to clear it, so other code sees
			// either this handler or null.
			MainApp.mainHandler = handler;
		}
		
		// Start activity requests
		handler.sendEmptyMessageDelayed(6, 2000);

        // Check the play services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
        	if (!MainApp.isPlayServicesAvailable)
        	{
        		MainApp.isPlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainApp.getAppContext()) == ConnectionResult.SUCCESS;
        	}
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregister the broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

		// Unregister the message handler
		synchronized (MainApp.appContext)
		{
			MainApp.mainHandler = null;
		}
		
		// Remove queued messages
		handler.removeMessages(6);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Both values are read back in onCreate to move the page index between the single-pane and
		// dual-pane tab lists.
		outState.putInt("keyPagePos", viewPager.getCurrentItem());
		outState.putBoolean("keyDualPane", dualPane);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// pagePosition was already adjusted in onCreate for the current layout.
		actionBar.setSelectedNavigationItem(pagePosition);
	    pagerAdapter.notifyDataSetChanged();
	    if (MainApp.isFindFileShown || MainApp.isSongListShown)
	    {
    		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    		viewPager.setVisibility(View.GONE);
    		browseContainer.setVisibility(View.VISIBLE);
	    }
	    
	    // Mark the persisted fragments as loaded
	    int[] persisted = new int[] { R.string.tab_artists, R.string.tab_albums, R.string.tab_genres, R.string.tab_songs };
		for (TabInfo tab : tabs)
		{
			for (int id : persisted)
			{
				if (tab.labelRes == id)
				{
					tab.loaded = true;
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
        // Inflate the menu
        com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.option_main, menu);
        return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Remove the donate item for premium users
		if (MainApp.hasValidUserId)
			menu.removeItem(R.id.menu_donate);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Trigger back button
				onBackPressed();
				break;
			case R.id.menu_settings:
        		// Save the page pos and start settings page
				MainApp.setPrefInt("keyPagePos", viewPager.getCurrentItem());
        		startActivityForResult(new Intent(this, PrefActivity.class), 100);
        		break;
			case R.id.menu_help:
				MainApp.setPrefInt("keyPagePos", viewPager.getCurrentItem());
				// Start the help page
				startActivity(new Intent(this, HelpActivity.class));
				break;
			case R.id.menu_donate:
				// Process donations
				BillingHelper.startDonation(this);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// Each back press clears one flag, isFindFileShown first and then isSongListShown. Tabs come back only
		// once both are clear. super still pops the matching back stack entry.
		if (MainApp.isFindFileShown || MainApp.isSongListShown)
		{
			// Unwind back navigation
			if (MainApp.isFindFileShown)
				MainApp.isFindFileShown = false;
			else if (MainApp.isSongListShown)
				MainApp.isSongListShown = false;
    		if (!MainApp.isFindFileShown && !MainApp.isSongListShown)
    			toggleBrowseMode(false);
		}
		super.onBackPressed();
	}
	
	/**
	 * Apply the layout to the activity
	 * @param metrics: Display metrics object
	 */
	@SuppressWarnings("deprecation")
	public void applyLayout(int layoutHandset, DisplayMetrics metrics)
	{
		// Inflate the layout
		LayoutInflater inflater = getLayoutInflater();
        // Only the size bits of screenLayout are kept, for the compares below.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		MainApp.isLargeScreen = (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
			  (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL && metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM));
		int layout = (MainApp.isLargeScreen && !MainApp.getPrefBoolean(R.string.pref_dual_pane)) ? R.layout.main : layoutHandset;

		View layoutView = inflater.inflate(layout, null);
		// The root of every layout chosen here must carry a String tag, or the cast and the
		// compare fail.
		MainApp.isLargeLayout = ((String)layoutView.getTag()).contentEquals("large") || ((String)layoutView.getTag()).contentEquals("tablet");
		super.setContentView(layoutView);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 100)
		{
			// Check if layout changed
			boolean isChanged = initialTheme != MainApp.getAppThemeResId() ||
					initialMediumText != MainApp.useMediumText;

			if (!isChanged && MainApp.isLargeScreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
	    		boolean dualPane = MainApp.getPrefBoolean(R.string.pref_dual_pane);
	    		// True when the current layout and the dual-pane setting disagree.
	    		isChanged = MainApp.isLargeLayout && !dualPane || !MainApp.isLargeLayout && dualPane;
			}

			if (!isChanged && MainApp.isLargeLayout)
			{
				isChanged = MainApp.isDualPaneLeft != MainApp.getPrefBoolean(R.string.pref_dual_pane_left);
			}
			
			// Restart the activity if anything changed
			if (isChanged)
			{
				// Restarting with the same intent rebuilds theme, text size and layout from the
				// new preferences.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		}
		else if (requestCode == 101)
		{
			BillingHelper.handleActivityResult(this, requestCode, resultCode, data);
		}
		else if (requestCode == 102)
		{
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
			{
				Bundle extras = data.getExtras();
        		MainApp.pendingKey = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
			}

		}
		else if (requestCode == 103)
		{
			if (resultCode == RESULT_OK)
	        	MainApp.pendingKey = data.getExtras().getString("authtoken");
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onUpdate(int what, Bundle args, int...pages)
	{
		for (int page : pages)
		{
			Fragment fragment = findTabFragment(page);
			// Every tab fragment must implement ServiceListener. Pages whose fragment has not been
			// created yet are skipped.
			if (fragment != null)
				((ServiceListener)fragment).onEvent(what, args);
		}
	}
	
	/**
	 * Toggle the browse mode
	 * @param isBrowseMode: TRUE to toggle the select mode, FALSE otherwise
	 */
	private void toggleBrowseMode(boolean isBrowseMode)
	{
		// Animate the view tabs
		animateSlide(viewPager, isBrowseMode , true);
		animateSlide(browseContainer, !isBrowseMode, false);
		if (!isBrowseMode)
		{
			actionBar.setTitle(null);
			actionBar.setSubtitle(null);
		}
		// The mask limits the change to the home-as-up flag and leaves the other display options
		// alone.
		actionBar.setDisplayOptions(isBrowseMode ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setNavigationMode(isBrowseMode ? ActionBar.NAVIGATION_MODE_STANDARD : ActionBar.NAVIGATION_MODE_TABS);

		// Reinitialize the action bar
		invalidateOptionsMenu();
	}

	// endregion

	// ---------------------------------
	// region Public methods
	// ---------------------------------

	/**
	 * Animate a horizontal slide transition
	 * @param view: View to animate
	 * @param hide: TRUE to slide the view out and hide it, FALSE to show the view and slide it in
	 * @param slideRight: Slide animation direction
	 */
	public static void animateSlide(View view, boolean hide, boolean slideRight)
	{
		if (!hide) 
			view.setVisibility(View.VISIBLE);

		// A view that has not been laid out has width 0 and does not visibly move. A 720 px view
		// sliding right moves to -720.
		int toXDelta = view.getWidth();
		if (slideRight) toXDelta = -toXDelta;

        // Sliding out runs from 0 to the offset, and sliding in runs from the offset to 0.
        TranslateAnimation anim = new TranslateAnimation((hide ? 0 : toXDelta), (hide ? toXDelta : 0), 0, 0);
        anim.setDuration(300);
        view.startAnimation(anim);
        // Hidden straight after the animation starts, so only the animation shows it leaving.
        if (hide) 
        	view.setVisibility(View.GONE);

	}

	// endregion

	// ---------------------------------
	// region Navigation Methods and Overrides
	// ---------------------------------

	@Override
	public void onShowSongList(String albumName, String filterName, String filterValue, int devId)
	{
        getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.replace(R.id.browseContainer, SongListFragment.newInstance(albumName, filterName, filterValue, devId), "SongList")
			.addToBackStack("SongList").commit();
        // Set before toggling so that a later showFindFile sees browse mode already active.
        MainApp.isSongListShown = true;
        toggleBrowseMode(true);
	}

	// endregion

	// ---------------------------------
	// region Fragment callbacks
	// ---------------------------------

	@Override
	public void onFindSongFile(int songId)
	{
		MediaPath[] devPaths = null;
		String topPathName = "/";
		TrackDetails mediaFile = MusicInfoDatabase.getInstance().getTrackDetails(songId);
		if (mediaFile != null)
			devPaths = MusicInfoDatabase.getInstance().getPaths(mediaFile.deviceId);
		if (devPaths != null)
		{
			for (MediaPath mediaDir : devPaths)
			{
				// The first root that prefixes the file path wins, so the order of the returned
				// paths matters.
				if (mediaFile.filePath.startsWith(mediaDir.path))
				{
					topPathName = mediaDir.path;
					break;
				}
			}
			// Runs only when the track and its device paths were found. "/" is the top path when
			// no root matches.
			showFindFile(mediaFile.deviceId, mediaFile.filePath, topPathName, false);
		}
	}

	@Override
	public void onOpenFolder(int devId, String pathName)
	{
		showFindFile(devId, pathName, pathName, true);
	}

	// endregion

	// ---------------------------------
	// region Private utility methods
	// ---------------------------------

	/**
	 * Show the file browser fragment
	 * @param devId: Device unique identifier
	 * @param pathName: File / folder pathname
	 * @param topPathName: Top pathname
	 * @param isPathFolder: TRUE indicates the pathname is a folder, FALSE means a file
	 */
	private void showFindFile(int devId, String pathName, String topPathName, boolean isPathFolder)
	{
		Bundle argList = new Bundle();
		argList.putInt("devId", devId);
		argList.putString("pathName", pathName);
		argList.putString("topPathName", topPathName);
		argList.putBoolean("isPathFolder", isPathFolder);
		
		// Show the fragment and lock the current activity contents
		Fragment fragment = new FileBrowserFragment();
		fragment.setArguments(argList);
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.replace(R.id.browseContainer, fragment, "FindFile").addToBackStack("FindFile").commit();
		MainApp.isFindFileShown = true;
		// When a song list already switched to browse mode, sliding again would animate views that
		// are already in place.
		if (!MainApp.isSongListShown)
			toggleBrowseMode(true);
	}

	/**
	 * Find a fragment with specified tab identifier
	 * @param tabId: Tab unique identifier
	 * @return Fragment object if success, otherwise null
	 */
	private Fragment findTabFragment(int tabId)
	{
		// In dual pane the player is not in the tab list, so it is returned directly.
		if (tabId == R.string.tab_player && playerFragment != null)
			return playerFragment;
		for (TabInfo tab : tabs)
		{
			if (tab.labelRes == tabId)
				return tab.fragment;
		}
		return null;
	}

	/**
	 * Create group argument list using specified key
	 * @param key: Key to group the data
	 * @param subKey: Sub-key to sort the data
	 * @return Bundle of argument list
	 */
	private static Bundle createGroupArgs(String key, String subKey)
	{
		Bundle group = new Bundle();
		group.putString("groupName", key);
		group.putString("childName", subKey);
		return group;
	}

	/**
	 * Compute switcher tag using ID and position
	 * @param id: Unique identifier of view pager container
	 * @param position: Item identifier of the fragment
	 * @return Switcher tag identifier
	 */
	private static String switcherTag(int id, long position)
	{
		// Example: id 5 and position 2 give "android:switcher:5:2".
		return "android:switcher:"+id+":"+position;
	}

	// endregion
}
