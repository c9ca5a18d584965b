/*
 * Tests the app-update check in two parts, each with its own helper. compare() resets the static
 * update fields, hands SocketCommunication a 0x7F answer and returns the verdict left in
 * IS_APP_UPDATE, while the open version screen shows the message and layout that verdict produces.
 * lookup() points VersionInfoActivity at an HTTP address, runs its request on CachedThreadPool,
 * waits for it and returns the APK address it read. The optional UpdateServer is stopped and the
 * host reset after each test.
 */
package com.galdarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.view.View;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.isc.activity.VersionInfoActivity;

import stubs.Cloud;
import stubs.UpdateServer;

/**
 * Rules of the app update: SocketCommunication.receiveSoftWareUpdate's version comparison (with the version screen on
 * top) and BaseActivity.httpGetRequest's reading of the look-up answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateRulesTest {

	/**
	 * Only the look-up test starts a server, so tearDown stops it only when it is set.
	 */
	private UpdateServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		Host.reset();
	}

	/**
	 * Returns "true" when the server's version is newer, "false" when it is not and null when the
	 * answer was not taken; the three statics are reset so a value left by an earlier call cannot
	 * pass for this one.
	 */
	private static String compare(String app, String server) {
		MainApplication.APP_VERSION = app;
		MainApplication.IS_APP_UPDATE = null;
		MainApplication.IS_SOFTWARE_SUCCESS = false;
		// The answer text is version|day|notes; with no phone, the reply's phone block is all
		// zeros.
		SocketCommunication.getInstance().receiveSoftWareUpdate(Cloud.reply(0x7F, null, server + "|2026121|notes " + server));
		return MainApplication.IS_APP_UPDATE;
	}

	@Test
	public void versionComparison() {
		VersionInfoActivity screen = Host.launch(VersionInfoActivity.class, null);
		TextView message = (TextView) screen.findViewById(R.id.version_message);
		assertEquals("false", compare("1.0.0", "1.0.0"));
		assertTrue(MainApplication.IS_SOFTWARE_SUCCESS);
		// The screen's text is set later on the main looper, so the test idles until it appears.
		Host.idleUntil(() -> message.length() > 0, 2000);
		assertEquals(screen.getString(R.string.string_version_software_title_message2), message.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.relativeLayout1).getVisibility());
		// parts compare as numbers, each padded to two digits
		assertEquals("true", compare("1.9.0", "1.10.0"));
		// Worked: 1.10.0 pads to 01 10 00 and 1.9.9 to 01 09 09; 011000 is the higher, so the
		// server has nothing newer.
		assertEquals("false", compare("1.10.0", "1.9.9"));
		// a shorter version is padded with zeros at its end
		assertEquals("true", compare("1.0.0", "1.1"));
		// 1.0 is padded to 1.0.0, which is below the installed 1.0.5.
		assertEquals("false", compare("1.0.5", "1.0"));
		assertEquals("true", compare("1.0", "1.0.1"));
		// The screen shows the last newer answer, 1.0.1: the update layout appears and the message
		// ends with that version.
		Host.idleUntil(() -> screen.findViewById(R.id.relativeLayout1).getVisibility() == View.VISIBLE, 2000);
		assertEquals(screen.getString(R.string.string_version_software_title_message1) + "1.0.1",
				message.getText().toString());
		assertEquals("notes 1.0.1", MainApplication.APP_UPDATE_CONTENT);
		// a version that is no number leaves the check unanswered, so it is asked again
		assertNull(compare("1.0.0", "1.x"));
		assertFalse(MainApplication.IS_SOFTWARE_SUCCESS);
		// without the installed version nothing is compared
		assertNull(compare(null, "9.0.0"));
		assertFalse(MainApplication.IS_SOFTWARE_SUCCESS);
	}

	private static String lookup(VersionInfoActivity activity, String url) throws InterruptedException {
		// The activity's private fields are set by reflection; apk_url is cleared so an address
		// from an earlier look-up cannot be read back as this one's.
		ReflectionHelpers.setField(activity, "http_url", url);
		ReflectionHelpers.setField(activity, "apk_url", null);
		activity.httpGetRequest();
		// httpGetRequest runs on CachedThreadPool, and shutting the pool down and waiting is how
		// the test knows the request has finished; a shut-down pool takes no new tasks, so its
		// static field is cleared before the next look-up.
		CachedThreadPool.getService().shutdown();
		CachedThreadPool.getService().awaitTermination(10, TimeUnit.SECONDS);
		ReflectionHelpers.setStaticField(CachedThreadPool.class, "service", null);
		return ReflectionHelpers.getField(activity, "apk_url");
	}

	@Test
	public void lookupAnswerGivesTheApkAddress() throws Exception {
		// The address comes from the galdarix.update.url system property, and the server listens
		// on its port.
		URI url = URI.create(System.getProperty("galdarix.update.url"));
		server = new UpdateServer(url.getPort());
		VersionInfoActivity activity = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
		// nothing to offer: 404, no address
		assertNull(lookup(activity, url.toString()));
		File apk = File.createTempFile("SmartHome", ".apk");
		server.apk(apk);
		// Once the server holds an APK, the answer names it, and the address is the look-up's host
		// and port plus /apk/ and the file name.
		assertEquals("http://" + url.getAuthority() + "/apk/" + apk.getName(), lookup(activity, url.toString()));
		// an answer without quotes gives no address
		File plain = File.createTempFile("plain", ".txt");
		Files.write(plain.toPath(), "no address here".getBytes(StandardCharsets.US_ASCII));
		server.give("/plain", plain);
		assertNull(lookup(activity, url.resolve("/plain").toString()));
	}
}
