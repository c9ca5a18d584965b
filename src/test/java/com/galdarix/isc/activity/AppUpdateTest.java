/*
 * Robolectric tests of the app's own update flow. setUp gives the cloud a family for PHONE, starts
 * an update server on the port of the URL in the galdarix.update.url system property, and hands it
 * a temporary APK of patterned bytes. home() goes from the start screen through login to home,
 * then has the cloud name version 1.0.1 and runs the version task directly. The tests check the
 * update dialog on home, and then the help menu's version screen: download, saved file, install
 * intent and progress dialog. tearDown resets Host before stopping the server and closing the
 * cloud.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import stubs.Cloud;
import stubs.UpdateServer;

/** The app update: the cloud names a newer version, the update stand-in serves its APK. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	/**
	 * Used both as the login number and, with a leading "G", as the family's group id.
	 */
	private static final String PHONE = "13812345678";
	private Cloud cloud;
	private UpdateServer server;
	/**
	 * The expected download: the saved file must equal this array byte for byte.
	 */
	private final byte[] apk = new byte[300000];

	@Before
	public void setUp() throws Exception {
		cloud = new Cloud();
		cloud.group("G" + PHONE, "Home", PHONE);
		cloud.member("G" + PHONE, "Me", PHONE);
		// URI.create needs the system property to be set, so the test cannot start without it.
		server = new UpdateServer(URI.create(System.getProperty("galdarix.update.url")).getPort());
		for (int i = 0; i < apk.length; i++) {
			// The cast keeps the low eight bits, so the bytes repeat with a period of 256 rather
			// than being all zero: for example i = 37 gives 259, stored as 3. A truncated or
			// shifted download then fails assertArrayEquals.
			apk[i] = (byte) (i * 7);
		}
		File file = File.createTempFile("SmartHome", ".apk");
		// Only the server reads this file, so it can go when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), apk);
		server.apk(file);
		Host.wifi();
	}

	@After
	public void tearDown() {
		Host.reset();
		server.stop();
		cloud.close();
	}

	/** From the start screen (which reads the installed version) to login and home. Home asks the cloud for the
	 * newest version at once, which can be answered before home takes broadcasts: the cloud names the version once
	 * home is up, and home's version task runs once more, as its next tick would. */
	private static Activity home(Cloud cloud) {
		((MainApplication) Host.app()).saveLoginFirst();
		((MainApplication) Host.app()).saveIsSecrecy();
		Host.launch(StartActivity.class, null);
		Activity login = Host.waitForNext(10000);
		LoginActivityTest.connected();
		LoginActivityTest.type(login, PHONE, cloud.issueCode(PHONE));
		login.findViewById(R.id.but_Login).performClick();
		Activity home = Host.waitForNext(10000);
		assertTrue(home instanceof NewHomePageActivity);
		// Naming the version only after home is up, then running the task by hand, keeps the
		// answer from arriving before home listens for it.
		cloud.appVersion("1.0.1", "Faster switching");
		MainApplication.TASK_FOR_SOFTWARE_VERSION.run();
		return home;
	}

	private static String text(Dialog dialog, int id) {
		// Yields null rather than throwing when no dialog exists yet or it lacks the view, so
		// idleUntil keeps polling.
		TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** Waits for the update dialog (the release notes, asking to update) and returns it. */
	private static Dialog updateDialog(Activity activity) {
		String title = activity.getString(R.string.software_update);
		// The dialog is found by its title, because the latest dialog may be some other one until
		// the update dialog appears; the wait is up to 20 s.
		assertTrue(Host.idleUntil(() -> title.equals(text(ShadowDialog.getLatestDialog(), R.id.EasyDialogTitleTV)), 20000));
		// The release notes are the text given to the cloud in home().
		assertEquals("Faster switching", text(ShadowDialog.getLatestDialog(), R.id.easy_dialog_message_2));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionFoundOnHomeBringsUpTheUpdateDialog() {
		Activity home = home(cloud);
		assertTrue(updateDialog(home).isShowing());
		// The flag is held as the string "true", not as a boolean.
		assertEquals("true", MainApplication.IS_APP_UPDATE);
		// the download is looked up at once
		assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(home, "apk_url") != null, 10000));
	}

	@Test
	public void versionScreenUpdateDownloadsAndInstallsTheApk() throws Exception {
		Activity home = home(cloud);
		// The negative button closes home's dialog so the help button can be reached.
		updateDialog(home).findViewById(R.id.EasyDialogNegativeBtn).performClick();
		home.findViewById(R.id.help).performClick();
		ListView menu = (ListView) Host.follow().findViewById(R.id.help_menu_listView);
		// performItemClick needs a row view, so one is built from the adapter for position 2, the
		// version entry.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		Activity version = Host.follow();
		// The installed version is shown as v1.0.0, and the cloud's 1.0.1 follows the message
		// prefix.
		assertEquals("v1.0.0", ((TextView) version.findViewById(R.id.current_version)).getText().toString());
		assertEquals(version.getString(R.string.string_version_software_title_message1) + "1.0.1",
				((TextView) version.findViewById(R.id.version_message)).getText().toString());
		// No download is in progress before the update button is pressed.
		assertEquals(View.GONE, version.findViewById(R.id.progress).getVisibility());

		version.findViewById(R.id.sofrware_update_btn).performClick();
		Dialog ask = updateDialog(version);
		// The positive button is pressed only once this screen holds the download URL as well.
		assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(version, "apk_url") != null, 10000));
		ask.findViewById(R.id.EasyDialogPositiveBtn).performClick();
		// The dialog shown right after the positive click is the download dialog.
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing());
		// A one-element array lets the lambda hand out the intent it found.
		Intent[] install = new Intent[1];
		// getNextStartedActivity takes the intent out of the queue, so it is stored on the same
		// poll that sees it.
		assertTrue(Host.idleUntil(() -> (install[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 20000));
		// The location the app writes the APK to on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "SmartHome/SmartHome.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("file://" + saved, install[0].getDataString());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The 300000 bytes have all arrived, so the bar is at 100 and the size label uses the
		// app's own fileSize formatting of the length.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
		assertEquals(version.getString(R.string.software_size) + ((MainApplication) Host.app()).fileSize((long) apk.length),
				text(download, R.id.text_software_size));
		// The download dialog closes once the install intent has gone out.
		assertFalse(download.isShowing());
	}
}
