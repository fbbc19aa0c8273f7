package com.norritia.musicplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

/**
 * Pages of the main screen, one per tab of MainActivity. It keeps the pager and the action bar tabs
 * in step. Page fragments are tagged "android:switcher:<pager id>:<item id>", where the item id is
 * the tab's label id, so a page keeps its tag when the player tab comes or goes.
 */
class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener
{
	private final MainActivity activity;

	TabPagerAdapter(MainActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		return activity.tabs.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		TabInfo tab = activity.tabs.get(position);
		return Fragment.instantiate(activity, tab.clss.getName(), tab.args);
	}

	@Override
	public long getItemId(int position)
	{
		return activity.tabs.get(position).labelRes;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A fragment re-attached by the fragment manager does not pass through getItem
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		TabInfo tab = activity.tabs.get(position);
		tab.fragment = fragment;
		// Apply the restored query and sort state of the page once
		if (tab.loaded)
		{
			tab.loaded = false;
			((ServiceListener)fragment).onReset();
		}
		return fragment;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		activity.actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		activity.viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
