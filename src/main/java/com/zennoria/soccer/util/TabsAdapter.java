package com.zennoria.soccer.util;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager pages in adding order, each with its title. getItem returns the instance handed to
 * addItem, which is null on restore for a page the fragment manager did not list.
 */
public class TabsAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();

	public TabsAdapter(FragmentActivity activity, FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A null page gets an empty stand-in, so no null reaches the transaction. The fragment
		// the manager still holds under the page's tag is taken instead when there is one, and
		// the slot then keeps the instance the pager shows.
		if (fragments.get(position) == null) {
			Fragment empty = new Fragment();
			empty.setArguments(new Bundle());
			fragments.set(position, empty);
		}
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.set(position, fragment);
		return fragment;
	}
}
