/*
 * Tests of a socket's info tab, run with native graphics so that JPEG files and bitmap pixels are
 * really encoded and decoded. setUp starts one Plug and allows local activities. infoTab() goes
 * from home's first row to the detail screen, clicks its second radio button and returns the child
 * "deviceInfo", remembering home for the way back. The tests cover power-off memory over the cloud
 * relay, a firmware upgrade allowed on Wi-Fi only, the alias saved when the detail closes, camera
 * and gallery photos through the crop step, and home's own check upgrading both sockets under a
 * progress dialog.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import stubs.Cloud;
import stubs.Plug;

/** The device info tab: details, photo, power-loss memory, firmware version and upgrade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ImagesMedia.class)
public class DeviceInfoActivityTest {

	Plug plug;
	Cloud cloud;
	/**
	 * Set by infoTab so that a test can go back to this home screen after closing the detail.
	 */
	NewHomePageActivity home;

	@Before
	public void setUp() throws Exception {
		plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 0).start();
		Host.allowLocalActivities();
	}

	@After
	public void tearDown() {
		if (cloud != null) {
			cloud.close();
		}
		Plug.stopAll();
		Host.reset();
	}

	/** Home with the sockets in the family, then the detail screen of the first one on its info tab. */
	DeviceInfoActivity openInfoTab(Plug... plugs) {
		return infoTab(NewHomePageActivityTest.home(plugs));
	}

	DeviceInfoActivity infoTab(NewHomePageActivity home) {
		this.home = home;
		// Home may still be loading its list; the wait is up to 20 s.
		assertTrue(Host.idleUntil(() -> NewHomePageActivityTest.row(home, 0) != null, 20000));
		NewHomePageActivityTest.row(home, 0).findViewById(R.id.lin_device_new1).performClick();
		GroupWidgetActivity detail = (GroupWidgetActivity) Host.follow();
		// The second radio button switches the detail screen to the info page.
		detail.findViewById(R.id.radio_button2).performClick();
		return Host.child(detail, "deviceInfo");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** On mobile data, so the memory frames go through the cloud stand-in's relay. */
	@Test
	public void memoryIsReadOnOpeningAndToggledAfterConfirmation() throws IOException {
		// The plug starts with memory on, which the tab must read and show as selected.
		plug.remember = true;
		cloud = NewHomePageActivityTest.cloudLogin();
		cloud.socket("G" + NewHomePageActivityTest.PHONE, plug.devSn(), "Lamp");
		// The plug answers frames that reach the cloud for its serial.
		cloud.attach(plug.devSn(), plug::handle);
		Host.mobile();
		DeviceInfoActivity info = infoTab(NewHomePageActivityTest.start());
		View button = info.findViewById(R.id.device_state_img);
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE, 15000));
		assertEquals("On", text(info, R.id.device_state));
		// Selected means memory is on; the click first asks for confirmation.
		assertTrue(button.isSelected());
		button.performClick();
		assertEquals("Turn power-off memory off?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_message_2)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.EasyDialogPositiveBtn).performClick();
		assertTrue(Host.idleUntil(() -> !button.isSelected(), 10000));
		assertEquals("Off", text(info, R.id.device_state));
		// The plug's own flag proves the change reached the device, not just the screen.
		assertFalse(plug.remember);
	}

	/**
	 * Opened on mobile data, so the version is first read once the LAN is there: the tab offers the upgrade before
	 * the home screen's own check (BaseActivity.checkDeviceVersionOtaUpdate) could have run it.
	 */
	@Test
	public void olderFirmwareIsOfferedAndUpgradedOnWifiOnly() {
		plug.version = new byte[] { 1, 2, 9, 3 };
		Host.mobile();
		DeviceInfoActivity info = openInfoTab(plug);
		View button = info.findViewById(R.id.device_version_img);
		Host.wifi();
		// Switching to Wi-Fi lets the tab read the version over the LAN and show the upgrade
		// button.
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE, 15000));
		assertEquals("v1.2.9.3", text(info, R.id.device_version));
		Host.mobile();
		// The click must come after the app has seen the network change, or it would still act on
		// Wi-Fi.
		assertTrue(Host.idleUntil(() -> MainApplication.NET_TYPE == 2, 5000));
		button.performClick();
		assertEquals("Firmware update needs a Wi-Fi connection", ShadowToast.getTextOfLatestToast());
		Host.wifi();
		assertTrue(Host.idleUntil(() -> MainApplication.NET_TYPE == 1, 5000));
		button.performClick();
		// The button hides once the plug reports the new version.
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.GONE, 10000));
		assertEquals("Firmware updated", ShadowToast.getTextOfLatestToast());
		assertEquals("v1.2.10.3", text(info, R.id.device_version));
		assertArrayEquals(new byte[] { 1, 2, 10, 3 }, plug.version);
	}

	@Test
	public void detailsShowAndTheAliasIsSavedWhenTheDetailCloses() {
		Host.wifi();
		DeviceInfoActivity info = openInfoTab(plug);
		EditText name = (EditText) info.findViewById(R.id.device_name_edit);
		// The default name ends in the last eight characters of the serial.
		assertEquals("设备23000001", name.getText().toString());
		assertEquals("Switch socket", text(info, R.id.device_type));
		assertEquals(((MainApplication) Host.app()).getDeviceInfo(false).get(0).getInitDate(), text(info, R.id.device_date));
		assertEquals("0001ACCF23000001", text(info, R.id.device_id));
		// The name field is locked until the edit icon is pressed.
		assertFalse(name.isFocusable());
		info.findViewById(R.id.img_edit_devname).performClick();
		assertEquals("You can now edit the device name", ShadowToast.getTextOfLatestToast());
		assertTrue(name.isFocusable());
		name.setText("Desk lamp");
		GroupWidgetActivity detail = (GroupWidgetActivity) info.getParent();
		String saveLabel = detail.getString(R.string.title_button_back_and_save_family);
		// Once the name is edited, the title's back button takes the save label; the test waits up
		// to 2 s for it.
		assertTrue(Host.idleUntil(() -> saveLabel.equals(text(detail, R.id.title_bar_btn_back)), 2000));
		detail.findViewById(R.id.title_bar_btn_back).performClick();
		assertTrue(detail.isFinishing());
		Host.back(home);
		assertTrue(Host.idleUntil(() -> "Desk lamp".equals(text(home, R.id.device_name)), 2000));
		// The stored device list holds the new name as well as home's row.
		assertEquals("Desk lamp", ((MainApplication) Host.app()).getDeviceInfo(true).get(0).getDevName());
	}

	private static void jpeg(Bitmap bitmap, File file) throws IOException {
		// try-with-resources closes the file even if compression fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static int shownColor(ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The centre pixel is sampled, away from edges that cropping and scaling can blur.
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	/** Camera and gallery pictures go through the system's crop, played here as the system would answer. */
	@Test
	public void photoFromCameraOrGalleryIsSavedAndShownAndDeleteBringsBackTheDefault() throws IOException {
		Host.wifi();
		Host.MediaStoreProvider media = Host.mediaStore();
		DeviceInfoActivity info = openInfoTab(plug);
		GroupWidgetActivity detail = (GroupWidgetActivity) info.getParent();
		ShadowActivity system = shadowOf(detail);
		ImageView photo = (ImageView) info.findViewById(R.id.img_photo);
		// The photo is saved as the socket's serial with .png, in a folder named for the phone.
		File saved = new File(MainApplication.FILE_PATH + "/" + NewHomePageActivityTest.PHONE + "/" + plug.devSn() + ".png");

		info.findViewById(R.id.camera_btn).performClick();
		ShadowActivity.IntentForResult camera = system.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a red 640x480 JPEG where the camera intent asked for its output, as a
		// camera app would.
		jpeg(filled(640, 480, Color.RED), media.file(shot));
		system.receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = system.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Uri output = crop.intent.getParcelableExtra("output");
		Bitmap picture = BitmapFactory.decodeFile(crop.intent.getData().getPath());
		// Cutting the centred 480x480 square (x from 80) and scaling it to 184x184 plays the crop
		// app, which writes the result to the URI the intent names.
		jpeg(Bitmap.createScaledBitmap(Bitmap.createBitmap(picture, 80, 0, 480, 480), 184, 184, true), new File(output.getPath()));
		system.receiveResult(crop.intent, Activity.RESULT_OK, null);
		// JPEG is lossy, so the colour is checked as mostly red, not as exact red.
		assertTrue(Color.red(shownColor(photo)) > 200 && Color.green(shownColor(photo)) < 60);
		assertTrue(saved.exists());

		info.findViewById(R.id.delete_btn).performClick();
		assertFalse(saved.exists());
		Bitmap standard = ((MainApplication) Host.app()).readBitmap(Host.app(), R.drawable.new_2_home_4);
		// After delete, the view holds the same pixels as the default drawable.
		assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(standard));

		info.findViewById(R.id.photo_btn).performClick();
		ShadowActivity.IntentForResult gallery = system.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery answers with a content URI, which must reach the crop request unchanged.
		system.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop = system.getNextStartedActivityForResult();
		assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
		// This time crop returns the bitmap in the "data" extra, with no JPEG step, so the exact
		// blue is expected.
		system.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", filled(184, 184, Color.BLUE)));
		assertEquals(Color.BLUE, shownColor(photo));
		assertTrue(saved.exists());

		detail.findViewById(R.id.title_bar_btn_back).performClick();
		Host.back(home);
		// After closing the detail, home's row shows the new photo; the wait is up to 5 s.
		assertTrue(Host.idleUntil(() -> shownColor((ImageView) NewHomePageActivityTest.row(home, 0).findViewById(R.id.device_image)) == Color.BLUE, 5000));
	}

	/** The home screen's own check on Wi-Fi upgrades every socket whose firmware is older than the ready one. */
	@Test
	public void homeOnWifiUpgradesOlderSocketsWithTheProgressDialog() throws IOException {
		// Both sockets start with firmware that is not the ready one; both must end at 1.2.10.3.
		plug.version = new byte[] { 1, 1, 0, 0 };
		Plug older = new Plug("AC:CF:23:00:00:02", "127.0.0.3", 60f, 0).start();
		older.version = new byte[] { 1, 2, 9, 9 };
		Host.wifi();
		MainApplication.DEVICE_CURRENT_UPDATE = true; // the check waits until both sockets are found on the LAN
		NewHomePageActivityTest.home(plug, older);
		MainApplication app = (MainApplication) Host.app();
		// The check needs every socket's LAN address first; the wait is up to 30 s.
		assertTrue(Host.idleUntil(() -> app.getDeviceInfo(false).stream().allMatch(d -> d.getDevIp() != null), 30000));
		// and have told their versions: the check asks for them itself, and one fast answer would start an upgrade of that socket alone
		app.getDeviceInfo(false).forEach(SocketCommunication.getInstance()::sendWifiVersion);
		assertTrue(Host.idleUntil(() -> app.getDeviceInfo(false).stream().allMatch(d -> d.getDevVersion() != null), 30000));
		// Clearing the flag lets the home screen's check go ahead with both versions known.
		MainApplication.DEVICE_CURRENT_UPDATE = false;
		// The test waits up to 60 s for the changed byte in each plug: the second byte of the
		// first and the third byte of the second.
		assertTrue(Host.idleUntil(() -> plug.version[1] == 2 && older.version[2] == 10, 60000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Updating device firmware…", ((TextView) dialog.findViewById(R.id.text_progressBar_show)).getText().toString());
		// The dialog closes when the run ends, and its last text names two devices with the second
		// in progress.
		assertTrue(Host.idleUntil(() -> !dialog.isShowing(), 5000));
		assertEquals("Updating 2 devices, device 2 in progress", ((TextView) dialog.findViewById(R.id.text_software_size)).getText().toString());
		assertArrayEquals(new byte[] { 1, 2, 10, 3 }, plug.version);
		assertArrayEquals(new byte[] { 1, 2, 10, 3 }, older.version);
		assertFalse(MainApplication.DEVICE_CURRENT_UPDATE);
	}
}
