/*
 * Runs the login screen against a Cloud server holding one family. Checks the privacy dialog, the
 * SMS code request, the login and family download, and the exit paths. family() and
 * assertFamilyStored are shared with StartActivityTest, so both entry paths check the same stored
 * data. setUp starts a fresh cloud and tearDown resets Host before closing it; tests that close
 * the cloud early start a new one when they need it. Most steps wait with Host.idleUntil, since
 * the socket connection and the server replies are not immediate.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.isc.service.LocalService;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;
import com.galdarix.util.SocketCommunication;

import stubs.Cloud;

/** The login screen: privacy terms, SMS code, login and the family-data download, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * PHONE is both the creator and the logged-in user. GROUP is "G" followed by that number.
	 */
	static final String PHONE = "13812345678";
	static final String GROUP = "G13812345678";
	/**
	 * Replaced inside serviceConnectsWhenTheCloudIsBackAfterFailingWithNoTaskShown, so tearDown
	 * closes whichever cloud is current.
	 */
	private Cloud cloud;

	/** The cloud stand-in with a family: the user (creator), one more member and two sockets. */
	static Cloud family() throws IOException {
		Cloud cloud = new Cloud();
		// Me is the creator's own member row; Ann is the second member.
		cloud.group(GROUP, "Home", PHONE);
		cloud.member(GROUP, "Me", PHONE);
		cloud.member(GROUP, "Ann", "13900000001");
		cloud.socket(GROUP, "0001ACCF23000001", "Lamp");
		cloud.socket(GROUP, "0001ACCF23000002", "Heater");
		return cloud;
	}

	/** The family's sockets and members are in the database and in the caches, and its group row is loaded. */
	static void assertFamilyStored(MainApplication app) {
		// GROUP_ITEM must be the loaded group, with PHONE as its creator.
		assertEquals(GROUP, MainApplication.GROUP_ITEM.getGroupId());
		assertEquals(PHONE, MainApplication.GROUP_ITEM.getCreateUser());
		// Checks the in-memory list and the database rows alike. Each list is sorted before
		// comparing, so storage order does not matter.
		for (List<DevItem> devices : List.of(app.getDeviceInfo(false), SQLiteOperator.getInstance(app).getDevItems(null, false))) {
			List<String> sns = new ArrayList<>();
			devices.forEach(d -> sns.add(d.getDevSn() + " " + d.getDevName()));
			sns.sort(null);
			assertEquals(List.of("0001ACCF23000001 Lamp", "0001ACCF23000002 Heater"), sns);
		}
		for (List<CtrlUser> members : List.of(app.getCtrlUserInfo(false), SQLiteOperator.getInstance(app).getCtrlUser(null, false))) {
			List<String> tels = new ArrayList<>();
			members.forEach(m -> tels.add(m.getUserName() + " " + m.getTel()));
			tels.sort(null);
			assertEquals(List.of("Ann 13900000001", "Me " + PHONE), tels);
		}
	}

	@Before
	public void setUp() throws IOException {
		cloud = family();
		Host.wifi();
	}

	@After
	public void tearDown() {
		Host.reset();
		cloud.close();
	}

	private static MainApplication app() {
		return (MainApplication) Host.app();
	}

	static void connected() {
		// Waits up to 20 s for the server socket to exist and be connected. Tests that send codes
		// call this first.
		assertTrue(Host.idleUntil(() -> SocketCommunication.SERVER_SOCKET != null
				&& SocketCommunication.SERVER_SOCKET.isConnected(), 20000));
	}

	static void type(Activity login, String phone, String code) {
		((EditText) login.findViewById(R.id.edit_phone_number)).setText(phone);
		((EditText) login.findViewById(R.id.edit_passWord)).setText(code);
	}

	@Test
	public void privacyOnceThenCodeAndLoginOpenHomeWithTheFamily() {
		Activity login = Host.launch(LoginActivity.class, null);
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.string_secrecy_title),
				((TextView) privacy.findViewById(R.id.EasyDialogTitleTV)).getText().toString());
		privacy.findViewById(R.id.EasyDialogPositiveBtn).performClick();
		assertFalse(privacy.isShowing());
		// remembered: the next login screen asks no more (the other tests start from there)
		assertFalse(app().getSharedPreferencesForBoolean("IS_SECRECY_SERVER", "isSecrecy"));
		connected();

		// A five-digit number is refused with home_phone_error, and no code is issued in the
		// cloud.
		type(login, "12345", "");
		login.findViewById(R.id.but_SendCode).performClick();
		assertEquals(login.getString(R.string.home_phone_error), ShadowToast.getTextOfLatestToast());
		assertNull(cloud.code(PHONE));

		type(login, PHONE, "");
		Button send = login.findViewById(R.id.but_SendCode);
		send.performClick();
		TextView remind = login.findViewById(R.id.password_remind);
		String seconds = login.getString(R.string.string_second_message);
		// After a valid send, the button counts down (its text ends with the seconds suffix) and
		// stops being clickable, and the remind line shows password_send_title.
		assertTrue(Host.idleUntil(() -> send.getText().toString().endsWith(seconds)
				&& remind.getText().length() > 0, 10000));
		assertFalse(send.isClickable());
		assertEquals(login.getString(R.string.password_send_title), remind.getText().toString());

		// Logging in with the code the cloud issued opens home and stores the phone under
		// LOGIN/phoneNum. It also downloads the family, whose sockets Heater and Lamp appear
		// within 20 s.
		type(login, PHONE, cloud.code(PHONE));
		login.findViewById(R.id.but_Login).performClick();
		Activity home = Host.waitForNext(10000);
		assertTrue(home instanceof NewHomePageActivity);
		assertEquals(PHONE, app().getSharedPreferences("LOGIN", "phoneNum"));
		assertTrue(Host.idleUntil(() -> Host.screen(home).contains("Heater"), 20000));
		assertTrue(Host.screen(home).contains("Lamp"));
		assertFamilyStored(app());
	}

	/** The code is asked for with the button; after the failed login the button asks again. */
	@Test
	public void wrongCodeShowsTheLoginErrorAndStays() {
		// saveIsSecrecy marks the terms as accepted, so no privacy dialog appears.
		app().saveIsSecrecy();
		Activity login = Host.launch(LoginActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog());
		connected();
		type(login, PHONE, "");
		Button send = login.findViewById(R.id.but_SendCode);
		send.performClick();
		assertTrue(Host.idleUntil(() -> cloud.code(PHONE) != null && !send.isClickable(), 10000));
		// Picks a code that surely differs from the issued one: 111111 if the cloud issued 000000,
		// otherwise 000000.
		type(login, PHONE, cloud.code(PHONE).equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.but_Login).performClick();
		String error = login.getString(R.string.toast_login_error);
		assertTrue(Host.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// No activity was started, the login screen stays open, and the send button is back to its
		// button_acquire_code label.
		assertNull(Host.follow());
		assertFalse(login.isFinishing());
		assertFalse(MainApplication.IS_LOGIN_SUCCESS);
		assertTrue(send.isClickable());
		assertEquals(login.getString(R.string.button_acquire_code), send.getText().toString());
	}

	/** The cloud is down while the phone shows no task of the app; back on screen, the service connects once it is up. */
	@Test
	public void serviceConnectsWhenTheCloudIsBackAfterFailingWithNoTaskShown() throws IOException {
		cloud.close();
		// The counter is reset so the wait below counts only this test's address requests. With
		// the cloud closed, they must pass 2 within 20 s.
		MainApplication.REQUEST_IP_COUNT = 0;
		Activity login = Host.launch(LoginActivity.class, null);
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list makes the app appear not shown on the phone.
		shadowOf(am).setTasks(new ArrayList<>());
		assertTrue(Host.idleUntil(() -> MainApplication.REQUEST_IP_COUNT > 2, 20000));
		// A condition that is never true turns idleUntil into a plain 5 s wait; its result is
		// ignored.
		Host.idleUntil(() -> false, 5000);
		// Once login is back on top and a new cloud is up, the service must connect.
		Host.onTop(login);
		cloud = family();
		connected();
	}

	/** A service that the system stops ends its loops (a new one starts its own). */
	@Test
	public void stoppedServiceEndsItsLoops() {
		cloud.close();
		Host.launch(LoginActivity.class, null);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) CachedThreadPool.getService();
		// Counts finished pool tasks before the service is destroyed. At least two more must
		// finish within 15 s.
		long done = pool.getCompletedTaskCount();
		Host.service.onDestroy();
		assertTrue(Host.idleUntil(() -> pool.getCompletedTaskCount() >= done + 2, 15000));
	}

	@Test
	public void cancellingThePrivacyTermsEndsTheApp() {
		Activity login = Host.launch(LoginActivity.class, null);
		Dialog privacy = ShadowDialog.getLatestDialog();
		// Cancelling the terms exits with status 0, stops LocalService and finishes the login
		// screen.
		assertEquals(Integer.valueOf(0),
				Host.exitStatus(() -> privacy.findViewById(R.id.EasyDialogNegativeBtn).performClick()));
		assertEquals(LocalService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void backAsksAndConfirmingStopsTheServiceAndEndsTheApp() {
		app().saveIsSecrecy();
		Activity login = Host.launch(LoginActivity.class, null);
		// Back is sent as a key down and up pair. After 200 ms the screen is still open and an
		// exit dialog with progressDialog_software_exit_message is showing.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idleUntil(() -> false, 200);
		assertFalse(login.isFinishing());
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(login.getString(R.string.progressDialog_software_exit_message),
				((TextView) exit.findViewById(R.id.easy_dialog_message_2)).getText().toString());
		// Confirming gives exit status 0 and stops LocalService, just as cancelling the terms
		// does.
		assertEquals(Integer.valueOf(0),
				Host.exitStatus(() -> exit.findViewById(R.id.EasyDialogPositiveBtn).performClick()));
		assertEquals(LocalService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
