package com.galdarix.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.galdarix.ics.R;
import com.galdarix.isc.activity.StartActivity;
import com.galdarix.util.SocketCommunication;

import stubs.Cloud;
import stubs.Plug;

/**
 * Starts the app here: runs it under Robolectric from StartActivity through the host helper, with the stand-ins
 * of stubs/ running, and prints each screen it reaches. Run with the README's start command.
 * The cloud stand-in holds a sample family (the user, who created it, and one more member) with two sockets, which
 * run as socket stand-ins attached to it. The launcher goes through the welcome guide and the login screen (privacy
 * terms, SMS code from the cloud stand-in) to the home screen with the family's sockets, then its members.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final String PHONE = "13812345678";
	/**
	 * GROUP is "G13812345678".
	 */
	private static final String GROUP = "G" + PHONE;

	private static void show(Activity activity) {
		System.out.println("SCREEN " + Host.screen(activity));
	}

	private static Cloud cloud() throws Exception {
		Cloud cloud = new Cloud();
		cloud.group(GROUP, "Home", PHONE);
		cloud.member(GROUP, "Me", PHONE);
		cloud.member(GROUP, "Ann", "13900000001");
		// Each plug listens on its own loopback address, so the two sockets do not clash.
		Plug lamp = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 60f, 1234.5).start();
		Plug heater = new Plug("AC:CF:23:00:00:02", "127.0.0.3", 1500f, 5678.9).start();
		cloud.socket(GROUP, lamp.devSn(), "Lamp");
		cloud.socket(GROUP, heater.devSn(), "Heater");
		// The handlers are attached after both sockets are listed in the family.
		cloud.attach(lamp.devSn(), lamp::handle);
		cloud.attach(heater.devSn(), heater::handle);
		return cloud;
	}

	@Test
	public void start() throws Exception {
		try (Cloud cloud = cloud()) {
			Host.wifi();
			Activity activity = Host.launch(StartActivity.class, null);
			show(activity);
			activity = Host.waitForNext(10000);
			show(activity);
			((ViewPager) activity.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
			// A condition that never holds makes idleUntil run the looper for the full 500 ms, so
			// the page change settles before the click.
			Host.idleUntil(() -> false, 500);
			activity.findViewById(R.id.whats_new_start_btn).performClick();
			activity = Host.follow();
			show(activity);

			// This accepts the latest dialog, the privacy terms, which the login screen waits on
			// before connecting.
			ShadowDialog.getLatestDialog().findViewById(R.id.EasyDialogPositiveBtn).performClick();
			// The code is sent only after the server socket has connected.
			Host.idleUntil(() -> SocketCommunication.SERVER_SOCKET != null && SocketCommunication.SERVER_SOCKET.isConnected(), 20000);
			((EditText) activity.findViewById(R.id.edit_phone_number)).setText(PHONE);
			activity.findViewById(R.id.but_SendCode).performClick();
			// cloud.code stays null until the app has asked for an SMS code.
			Host.idleUntil(() -> cloud.code(PHONE) != null, 10000);
			((EditText) activity.findViewById(R.id.edit_passWord)).setText(cloud.code(PHONE));
			show(activity);
			activity.findViewById(R.id.but_Login).performClick();
			Activity home = Host.waitForNext(10000);
			Host.idleUntil(() -> Host.screen(home).contains("Heater"), 20000);
			show(home);
			home.findViewById(R.id.home_member).performClick();
			Activity members = Host.follow();
			Host.idleUntil(() -> Host.screen(members).contains("Ann"), 5000);
			show(members);
		} finally {
			Plug.stopAll();
			Host.reset();
		}
	}
}
