/*
 * Builds the song picker's tabs once, as fragments paired with titles, and hands them to a view
 * pager by index. Four tabs are always present, and a fifth for the user's own songs is added only
 * when that feature is enabled.
 */
package com.calrato.android.videoslideshow.songselector;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calrato.android.featureconfig.FeatureConfig;

import java.util.ArrayList;

public class SongCategoryPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Kept parallel with the titles list, so index i in each list belongs to the same tab.
	 */
	protected ArrayList<Fragment> songSelectorFragments = null;
	protected ArrayList<String> songSelectorFragmentTitles = null;
	
	/**
	 * Kept for direct access to the user songs tab; null when the feature is off.
	 */
	UserSongsFragment userSongsFragment;
	
	public SongCategoryPagerAdapter(FragmentManager fm) {
		super(fm);
		songSelectorFragments = new ArrayList<Fragment>();
		songSelectorFragmentTitles = new ArrayList<String>();
		
		// Build a set of fragments to support. Please note that the order will be consistent.
		addFragment("Search", new SearchSongsFragment());
		addFragment("All Songs", new AllSongsFragment());
		addFragment("Genres", new SongsByGenreFragment());
		addFragment("Popular", new Top10SongsFragment());
		
		if (FeatureConfig.isUser_Songs_Enabled()) {
			userSongsFragment = new UserSongsFragment();
			addFragment(UserSongsFragment.getTitle(), userSongsFragment);
		}
	}

	@Override
	public Fragment getItem(int index) {
		// Returns the instance built in the constructor rather than creating a new one.
		return songSelectorFragments.get(index);
	}

	@Override
	public int getCount() {
		return songSelectorFragments == null ? 0 : songSelectorFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions out of range get the title "Unknown" instead of throwing.
		return (position < 0 || songSelectorFragmentTitles == null || position >= songSelectorFragmentTitles.size()) ? "Unknown" : songSelectorFragmentTitles.get(position);
	}

	protected void addFragment(String fragmentTitle, Fragment fragment) {
		// Adds both entries or neither, so the two lists keep the same length.
		if (fragmentTitle != null && fragment != null && songSelectorFragmentTitles != null && songSelectorFragments != null) {
			songSelectorFragmentTitles.add(fragmentTitle);
			songSelectorFragments.add(fragment);
		}
	}
}
