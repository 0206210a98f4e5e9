/*
 * Supplies the two home pages, hot at index 0 and new at index 1, and keeps references to both
 * fragments. This lets the activity pass refresh, setPostion and changeWhen straight to them.
 */
package com.dravivex.weiboreader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dravivex.weiboreader.util.Constants;

public class MainFragmentAdapter extends FragmentPagerAdapter {
	HotFragment hotFragment;
	NewFragment newFragment;

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Overridden without calling super, so a request to remove a page does nothing here.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may return a fragment the FragmentManager restored instead of one from getItem, so
		// the stored references are reset to the fragment actually used.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (position == 0) {
			hotFragment = (HotFragment) fragment;
		} else if (position == 1) {
			newFragment = (NewFragment) fragment;
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int index) {
		// Any index other than 0 or 1 returns null; getCount of 2 keeps the pager inside that
		// range.
		Fragment fragment = null;
		if (index == 0) {
			if (hotFragment == null)
				hotFragment = new HotFragment();
			fragment = hotFragment;
		} else if (index == 1) {
			if (newFragment == null)
				newFragment = new NewFragment();
			fragment = newFragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	public void refresh() {
		if (hotFragment != null) {
			hotFragment.refresh();
		}
		if (newFragment != null) {
			newFragment.refresh();
		}
	}
	
	
	public void setPostion(int type){
		if(type==Constants.TYPE_HOT){
			hotFragment.setPostion();
		}else{
			newFragment.setPostion();
		}
	}
	
	/**
	 * Any type other than TYPE_HOT goes to newFragment. The null checks skip a page whose fragment
	 * has not been created yet.
	 */
	public void changeWhen(int type,String when){
		if(type==Constants.TYPE_HOT){
			if (hotFragment != null) {
				hotFragment.changeWhen(when);
			}
		}else{
			if (newFragment != null) {
				newFragment.changeWhen(when);
			}
		}
	}

}
