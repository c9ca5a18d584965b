/*
 * Checks where StartActivity leads from each stored state. A first run goes through the splash and
 * the welcome pager to login, a known user without stored credentials goes to login, and a stored
 * phone and code go home, log in and download the family. Host.waitForNext is used, with up to 10
 * s here, because the splash moves on without a click. The stored-login test reuses
 * LoginActivityTest's cloud family and its storage checks.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import stubs.Cloud;

/** The start job: splash, then the welcome guide, the login screen or home. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void firstRunShowsSplashThenWelcomeThenLogin() {
		Activity start = Host.launch(StartActivity.class, null);
		assertEquals(" v" + MainApplication.APP_VERSION + " ",
				((TextView) start.findViewById(R.id.app_versions)).getText().toString());
		assertTrue(((TextView) start.findViewById(R.id.copyright_view)).getText().toString()
				.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		Activity welcome = Host.waitForNext(10000);
		assertTrue(welcome instanceof WelcomeActivity);
		((ViewPager) welcome.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		Host.idleUntil(() -> welcome.findViewById(R.id.whats_new_start_btn) != null, 2000);
		welcome.findViewById(R.id.whats_new_start_btn).performClick();
		assertTrue(Host.follow() instanceof LoginActivity);
	}

	/** The splash looks up the cloud's address itself (the service, which also does, is not started here). */
	@Test
	public void theCloudIsLookedUpWithoutThePhoneStatePermission() {
		// Denies the phone-state permission and builds the activity directly. SERVER_ADDRESS must
		// still be set within 2 s.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Host.app()).clearStartedServices();
		assertTrue(Host.idleUntil(() -> SocketCommunication.SERVER_ADDRESS != null, 2000));
	}

	@Test
	public void knownUserWithoutLoginGoesToLogin() {
		((MainApplication) Host.app()).saveLoginFirst();
		Host.launch(StartActivity.class, null);
		assertTrue(Host.waitForNext(10000) instanceof LoginActivity);
	}

	@Test
	public void storedLoginGoesHomeLogsInAndDownloadsTheFamily() throws Exception {
		// try-with-resources closes the cloud even when an assertion fails.
		try (Cloud cloud = LoginActivityTest.family()) {
			Host.wifi();
			((MainApplication) Host.app()).saveLoginFirst();
			((MainApplication) Host.app()).saveUserInfo(LoginActivityTest.PHONE, cloud.issueCode(LoginActivityTest.PHONE));
			Host.launch(StartActivity.class, null);
			Activity home = Host.waitForNext(10000);
			assertTrue(home instanceof NewHomePageActivity);
			// Reaching home must have started the service. The family then loads within 30 s and
			// is stored just as after a manual login.
			assertNotNull(Host.service);
			assertTrue(Host.idleUntil(() -> Host.screen(home).contains("Heater"), 30000));
			assertTrue(MainApplication.IS_LOGIN_SUCCESS);
			LoginActivityTest.assertFamilyStored((MainApplication) Host.app());
		}
	}
}
