package com.galdarix.isc.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.WelcomeAdapter;

import java.util.ArrayList;

/**
 * 首次启动引导页面
 *
 * Shows the guide pages in a ViewPager with one dot per page; the start button on the last page
 * opens the login screen, which records that the guide has been seen.
 */
public class WelcomeActivity extends BaseActivity {

	private static final String TAG = "WelcomeActivity";

	private ViewPager pager = null;
	private final ArrayList<View> views = new ArrayList<View>();  // 引导页面列表
	private ImageView[] dots = null;  // 页面指示圆点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		initByFindViewById();
		initPageView();
	}

	/**
	 * 根据ID初始化对象
	 */
	public void initByFindViewById() {
		pager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		// One dot per page, in page order.
		dots = new ImageView[] { (ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1),
				(ImageView) findViewById(R.id.page2),
				(ImageView) findViewById(R.id.page3) };
	}

	/**
	 * 初始化 ViewPager 中 View 内容
	 */
	public void initPageView() {
		LayoutInflater inflater = getLayoutInflater();
		// The last page holds the start button (android:onClick="onClick").
		views.add(inflater.inflate(R.layout.help_view1_layout, null));
		views.add(inflater.inflate(R.layout.help_view2_layout, null));
		views.add(inflater.inflate(R.layout.help_view3_layout, null));
		// The start button is on this last page, so it must stay last.
		views.add(inflater.inflate(R.layout.help_view_welcome_layout, null));

		// One title per page, in the same order as views; WelcomeAdapter.getPageTitle reads them
		// by position.
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("help_view1");
		titles.add("help_view2");
		titles.add("help_view3");
		titles.add("help_view_welcome");

		// The adapter keeps views itself, so the list must not change while the pager shows it.
		pager.setAdapter(new WelcomeAdapter(views, titles));
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "test page " + position + " selected");
				setCurrentDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The listener is attached after setCurrentItem(0), so the first dot has to be marked
		// here.
		setCurrentDot(0);
	}

	/**
	 * Marks the dot of the shown page.
	 */
	public void setCurrentDot(int position) {
		// Exactly one dot is marked; a position outside 0..3 leaves every dot unmarked. A fifth
		// page needs a fifth dot.
		for (int i = 0; i < dots.length; i++) {
			if (i == position) {
				dots[i].setImageResource(R.drawable.bubble_point_click);
			} else {
				dots[i].setImageResource(R.drawable.bubble_point_nor);
			}
		}
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
		case R.id.whats_new_start_btn:
			// Only the start button on the last page leaves the guide.
			startActivityAndFinish(LoginActivity.class);
			break;
		default:
			break;
		}
	}

}
