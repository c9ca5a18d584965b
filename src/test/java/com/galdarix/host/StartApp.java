package com.galdarix.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.galdarix.ics.R;
import com.galdarix.isc.activity.StartActivity;

/**
 * Starts the app here: runs it under Robolectric from StartActivity through the host helper, with the stand-ins
 * of stubs/ running, and prints each screen it reaches. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static void show(Activity activity) {
		System.out.println("SCREEN " + Host.screen(activity));
	}

	@Test
	public void start() {
		Host.wifi();
		Activity activity = Host.launch(StartActivity.class, null);
		show(activity);
		activity = Host.waitForNext(10000);
		show(activity);
		((ViewPager) activity.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		Host.idleUntil(() -> false, 500);
		activity.findViewById(R.id.whats_new_start_btn).performClick();
		activity = Host.follow();
		show(activity);
	}
}
