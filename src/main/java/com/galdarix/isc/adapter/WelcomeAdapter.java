package com.galdarix.isc.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager页面Adapter
 *
 * Shows the given views as pages, one title per view in the same order. Used by the welcome guide
 * and by the tab hosts, whose pages are the decor views of their child activities.
 */
public class WelcomeAdapter extends PagerAdapter {
	// 日志标识
	private static final String TAG = "WelcomeAdapter";

	private List<View> views = null;

	private List<String> titles = null;

	/** Creates a new instance. */
	public WelcomeAdapter(List<View> views, List<String> titles) {
		// Keeps both lists, not copies; titles must be at least as long as views or getPageTitle
		// will fail.
		this.views = views;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, as instantiateItem returns it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A page is added only while it has no parent, so a page that is still attached is not
		// added a second time.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Detaches the page, so instantiateItem can add it again when it comes back into range.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

}
