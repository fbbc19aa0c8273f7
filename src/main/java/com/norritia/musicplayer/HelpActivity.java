package com.norritia.musicplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

/**
 * This activity shows the application help and information.
 * 
 * It contains {@link HelpPageFragment} and {@link HelpIndex} fragments.
 */
public class HelpActivity extends SherlockFragmentActivity {

	static boolean isLargeLayout = false; // Use two-pane layout for larger screen size
	static boolean hasBackStack = false;  // Detect availability of fragment back-stack
	static boolean contentShown = false;  // Content help page fragment view shown
	
	/**
	 * Called when activity is being created, provides a previous state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainApp.applyTheme(this);
		
		super.onCreate(savedInstanceState);
	
		// Picks which layout to inflate; the layout's root tag then decides the pane mode. As on
		// the main screen, a large screen (MainApp.isLargeScreen) with two panes turned off takes the
		// single-pane layout.
		boolean singlePane = (MainApp.isLargeScreen && !MainApp.getPrefBoolean(R.string.pref_dual_pane));
		View layoutView = getLayoutInflater().inflate(singlePane ? R.layout.help : R.layout.help_layout, null);
		// Every help layout root must carry a tag, or contentEquals below throws
		// NullPointerException.
		String layoutTag = (String)layoutView.getTag();
		
		isLargeLayout = layoutTag.contentEquals("large") || layoutTag.contentEquals("tablet");
		
		// A transparent icon hides the app icon in the action bar.
		getSupportActionBar().setIcon(android.R.color.transparent);
		setContentView(layoutView);
	}

	/**
	 * Called when the user presses the BACK key.
	 */
	@Override
	public void onBackPressed() {
		if (isLargeLayout) {
			if (hasBackStack) {
				getSupportFragmentManager().popBackStack();
				hasBackStack = false;
			}
		} else if (contentShown) {
			// In single-pane mode, the first back returns to the index pane. The activity stays
			// open unless a page transaction is on the back stack, which super then pops.
			HelpIndex.applyPaneLayout(this, false, 0);
			contentShown = false;

			if (!hasBackStack) {
				return;
			}
		}
		
		super.onBackPressed();
	}

	/**
	 * Executes as the user selects a menu item.
	 * 
	 * @param item	menu item
	 * 
	 * @return		boolean	return false to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		
  		if (item.getItemId() == android.R.id.home) {
  			// The up arrow behaves exactly like back.
  			onBackPressed();
  			
  			consumed = true;
  		} else {
  			consumed = super.onOptionsItemSelected(item);
  		}
  		
      	return consumed;
  	}
	
	public static class HelpIndex extends SherlockListFragment {

		public static String TAG = "HelpIndex";
		
		private static String[] sectionTitles;
		/**
		 * Order must match R.array.help_indexes, since one list position indexes both arrays. The
		 * fourth page is fixed when the fragment is instantiated.
		 */
		private int[]  pageResIds = { R.raw.overview,
									  R.raw.faq,
									  R.raw.support,
									  MainApp.hasValidUserId ? R.raw.premium_thanks : R.raw.buy_premium,
									  R.raw.about,
									  R.raw.ackn
									};
		
		private int currentPos = 0;
		
		/**
		 * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
		 * 
		 * It can be used to do final initialization once these pieces are in place, such as retrieving views or
		 * restoring state.
		 * 
		 * @param Bundle	Fragment last state.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
	
			// Static so the static applyPaneLayout can read titles. It stays null until some
			// HelpIndex has reached this point.
			sectionTitles = getResources().getStringArray(R.array.help_indexes);
			
			setListAdapter(new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
													sectionTitles));

			if (savedInstanceState != null) {
				currentPos   = savedInstanceState.getInt("keyCurPos", 0);				
				hasBackStack = savedInstanceState.getBoolean("keyBackStack", false);
				contentShown = savedInstanceState.getBoolean("keyContentShown", false);
			}
			
			ListView listView = getListView();

			if (isLargeLayout) {
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}

			// A fresh single-pane start, or one restored while the index was shown, shows only the
			// index. Two-pane always shows a page, position 0 unless restored.
			if ((savedInstanceState != null && contentShown) || isLargeLayout) {
				showItem(listView, currentPos);
			}
		}
		
		/**
		 * Called to save this fragment's state for a later recreation.
		 * 
		 * Save current page position.
		 * 
		 * @param Bundle	Fragment current state.
		 */
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			
			savedInstanceState.putInt("keyCurPos", currentPos);
			savedInstanceState.putBoolean("keyBackStack", hasBackStack);
			savedInstanceState.putBoolean("keyContentShown", contentShown);
		}

		/**
		 * Called when a list item's content is selected.
		 * 
		 * @param ListView	List view where the click occurred.
		 * 
		 * @param View		View that was clicked.
		 * 
		 * @param position	Position of the item whose data view was clicked.
		 * 
		 * @param id		The row id of the item that was clicked.
		 */
		@Override
		public void onListItemClick(ListView list, View view, int position, long id) {
			showItem(list, position);
		}
		
		/**
		 * Shows the detail view.
		 * 
		 * @param ListView	List view where the click occurred.
		 * 
		 * @param position	Position of the item whose data view was clicked.
		 */
		private void showItem(ListView list, int position) {
			SherlockFragmentActivity activity = getSherlockActivity();
			FragmentManager fm = activity.getSupportFragmentManager();
			HelpPageFragment helpPage = (HelpPageFragment)fm.findFragmentById(R.id.helpContainer);
			
			if (isLargeLayout) {
				list.setItemChecked(position, true);

				// Replaces only when a different page is requested, so clicking the current item
				// does not re-fade it.
				if (helpPage == null || helpPage.getPageResId() != pageResIds[position]) {
					helpPage = HelpPageFragment.newInstance(pageResIds[position]);

					fm.beginTransaction()
					  .replace(R.id.helpContainer, helpPage, HelpPageFragment.TAG)
					  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					  .commit();
				}
			} else {
				if (helpPage == null || helpPage.getPageResId() != pageResIds[position]) {
					helpPage = HelpPageFragment.newInstance(pageResIds[position]);

					fm.beginTransaction()
					  .setCustomAnimations(R.anim.slide_in_right, 
							  			   R.anim.slide_out_left,
							  			   R.anim.slide_in_left,
							  			   R.anim.slide_out_right)
					  .replace(R.id.helpContainer, helpPage, HelpPageFragment.TAG)
					  .addToBackStack(HelpPageFragment.TAG)
					  .commit();
					
					// Tells onBackPressed that a page transaction can be popped.
					hasBackStack = true;
				}
				
				applyPaneLayout(activity, true, position);
				contentShown = true;
			}
			
			currentPos = position;
		}
		
		/**
		 * Switches between the index and the content pane and updates the action bar title and home-as-up state.
		 */
		public static void applyPaneLayout(SherlockFragmentActivity activity, boolean contentVisible, int position) {
			// Shows one pane and hides the other, depending on contentVisible.
			MainActivity.animateSlide(activity.findViewById(R.id.helpContainer), !contentVisible, false);
			MainActivity.animateSlide(activity.findViewById(R.id.helpIndex), contentVisible, true);

			ActionBar supportAB = activity.getSupportActionBar();
			supportAB.setTitle(contentVisible ? sectionTitles[position] : activity.getString(R.string.menu_help));
			// The mask limits the change to the home-as-up flag, leaving other display options
			// untouched.
			supportAB.setDisplayOptions(contentVisible ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar.DISPLAY_HOME_AS_UP);

			// Rebuilds the options menu for the new pane state.
			activity.invalidateOptionsMenu();
		}
	}
}
