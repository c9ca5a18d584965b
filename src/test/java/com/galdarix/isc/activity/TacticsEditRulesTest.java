package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.MainApplication;

/**
 * TacticsEditActivity's checks on saving: start equal to end, a clash of the start with another rule's end or of
 * the end with another rule's start, an unset time that is not compared, and a duplicate; a refused rule changes
 * nothing, and Back then keeps the page open.
 */
@RunWith(RobolectricTestRunner.class)
public class TacticsEditRulesTest {

	private List<TacticsInfo> rules;

	@Before
	public void setUp() {
		CacheUtil.getInstance();
		rules = new ArrayList<TacticsInfo>();
		rules.add(rule(1, "08:00", "09:00", "[1]"));
		rules.add(rule(2, "18:00", "20:00", "[2, 3]"));
		// The activity edits this same list, so listed() sees every rule it stores.
		CacheUtil.COMM_LIST_CACHE_MAP.put("tacticsinfo", rules);
		MainApplication.TACTICS_ADD_ID = 3;
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private static TacticsInfo rule(int id, String start, String end, String days) {
		TacticsInfo ti = new TacticsInfo();
		ti.setId(id);
		ti.setStartTime(start);
		ti.setEndTime(end);
		ti.setRule(days);
		ti.setReset(true);
		return ti;
	}

	private static TacticsEditActivity open(int id) {
		Intent intent = new Intent(Host.app(), TacticsEditActivity.class).putExtra("tacticsInfo_id", id);
		return Host.launch(TacticsEditActivity.class, intent);
	}

	/** Sets the two times and presses the title's save button; returns the toast shown. */
	private static String save(TacticsEditActivity edit, String start, String end) {
		// Cleared first, so a save that shows no toast returns null rather than an earlier toast.
		ShadowToast.reset();
		((EditText) edit.findViewById(R.id.tactics_edit_start_time)).setText(start);
		((EditText) edit.findViewById(R.id.tactics_edit_end_time)).setText(end);
		// The title bar's back button is the save button on this page.
		edit.findViewById(R.id.title_bar_btn_back).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private String listed() {
		StringBuilder sb = new StringBuilder();
		for (TacticsInfo ti : rules) {
			sb.append(ti.getId()).append(' ').append(ti.getStartTime()).append('-').append(ti.getEndTime())
					.append(ti.getRule()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void refusedRulesChangeNothing() {
		String stored = listed();
		TacticsEditActivity add = open(-1);
		TacticsInfoActivityTest.day(add, 4);

		assertEquals(add.getString(R.string.tactics_time_error), save(add, "10:00", "10:00"));
		// 09:00 is rule 1's end. The clash is found even though rule 1 is Monday only and this
		// rule is Thursday.
		assertTrue(save(add, "09:00", "11:00").endsWith("开启时间"));
		assertTrue(((EditText) add.findViewById(R.id.tactics_edit_start_time)).isSelected());
		// 18:00 is rule 2's start.
		assertTrue(save(add, "10:00", "18:00").endsWith("关闭时间"));
		assertTrue(((EditText) add.findViewById(R.id.tactics_edit_end_time)).isSelected());
		assertFalse(add.isFinishing());
		assertEquals(stored, listed());

		// an unset end is not compared with the other rules' starts
		assertEquals(null, save(add, "09:30", "--:--"));
		assertTrue(add.isFinishing());
		assertEquals(stored + "5 09:30---:--[4];", listed());
		// Drops the rule just added, so the list matches stored again.
		rules.remove(2);

		// editing: a clash, saved or by Back, keeps the page open and the stored rule as it was; a copy of
		// another rule is refused
		TacticsEditActivity edit = open(1);
		// The new end, 18:00, meets rule 2's start.
		assertTrue(save(edit, "07:00", "18:00").endsWith("关闭时间"));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(edit.isFinishing());
		assertEquals(stored, listed());
		// Unticks Monday and ticks Tuesday and Wednesday, giving rule 2's days "[2, 3]". With rule
		// 2's times this makes a copy of it.
		TacticsInfoActivityTest.day(edit, 1);
		TacticsInfoActivityTest.day(edit, 2);
		TacticsInfoActivityTest.day(edit, 3);
		assertEquals(edit.getString(R.string.string_tactics_same_error_message), save(edit, "18:00", "20:00"));
		// Unlike a clash, a duplicate closes the page, yet it stores nothing.
		assertTrue(edit.isFinishing());
		assertEquals(stored, listed());
	}
}
