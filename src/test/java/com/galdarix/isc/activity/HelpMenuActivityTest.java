/*
 * Checks the help menu and the screens its entries open under Robolectric. open() clicks a menu
 * row by first building its view, and returns the activity the click started. assertPage then
 * checks that a web entry opened WebViewActivity with the expected title and loaded URL. The first
 * test enters from the home screen after saving a login; the second launches the help menu
 * directly and checks the company screen's phone numbers.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

/** The help menu from the home screen: its four entries and the screens they open; the company screen's calls. */
@RunWith(RobolectricTestRunner.class)
public class HelpMenuActivityTest {

	/**
	 * Base help address, read from the galdarix.help.url system property. The guide page is this
	 * base plus OperateGuidebook.html, and the FAQ entry loads the base itself.
	 */
	private static final String HELP_URL = System.getProperty("galdarix.help.url");

	@After
	public void tearDown() {
		Host.reset();
	}

	private static Activity open(ListView menu, int position) {
		// The row's own view is passed to performItemClick, with position and id both set to
		// position.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		return Host.follow();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_bar_text)).getText().toString();
	}

	private static void assertPage(Activity page, int title, String url) {
		assertEquals(WebViewActivity.class, page.getClass());
		assertEquals(page.getString(title), title(page));
		// The URL comes from the WebView shadow's last loaded URL, so the check is on what was
		// requested.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void helpMenuOpensGuideFaqVersionAndCompany() {
		((MainApplication) Host.app()).saveUserInfo("13812345678", "123456");
		Activity home = Host.launch(NewHomePageActivity.class, null);
		home.findViewById(R.id.help).performClick();
		Activity help = Host.follow();
		assertEquals(HelpMenuActivity.class, help.getClass());
		ListView menu = (ListView) help.findViewById(R.id.help_menu_listView);
		String[] entries = new String[menu.getAdapter().getCount()];
		// Labels are read from each row's help_menu_text and must equal R.array.help_menus in
		// order, so positions 0 to 3 below follow that array.
		for (int i = 0; i < entries.length; i++) {
			entries[i] = ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.help_menu_text))
					.getText().toString();
		}
		assertArrayEquals(help.getResources().getStringArray(R.array.help_menus), entries);
		assertPage(open(menu, 0), R.string.string_operate_message, HELP_URL + "OperateGuidebook.html");
		assertPage(open(menu, 1), R.string.string_question_message, HELP_URL);
		Activity version = open(menu, 2);
		assertEquals(VersionInfoActivity.class, version.getClass());
		assertEquals(help.getString(R.string.string_version_message), title(version));
		Activity company = open(menu, 3);
		assertEquals(CompanyInfoActivity.class, company.getClass());
		assertEquals(help.getString(R.string.string_company_message), title(company));
	}

	@Test
	public void companyNumbersEachStartACall() {
		Activity company = open((ListView) Host.launch(HelpMenuActivity.class, null)
				.findViewById(R.id.help_menu_listView), 3);
		// Each number view must start ACTION_CALL with "tel:" followed by the text it shows.
		for (int id : new int[] { R.id.company_msg_textview3, R.id.company_msg_textview4 }) {
			TextView number = (TextView) company.findViewById(id);
			number.performClick();
			Intent call = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:" + number.getText(), call.getDataString());
		}
	}
}
