/*
 * Gives the pager one page for each fragment in the list, in list order. The caller's list is held
 * by reference, so its size sets the page count.
 */
package com.belveria.chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 帖子、地区两页的适配器
 */
public class ChatPageAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;

	public ChatPageAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
