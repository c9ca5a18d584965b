/*
 * Edits or creates one timed strategy: a start time, an end time and a set of repeat days, which
 * are chosen in a horizontally scrolling grid. onCreate builds the views and the day grid, reads
 * the current clock into hour and minute, and then loads the entry named by the intent extra from
 * CacheUtil, or prepares a blank one. The back key and the title back button both run save. save
 * rejects equal times, exact duplicates and unchanged edits, then writes the fields and calls
 * parseTacticsInfo to refuse clashes with other entries. The edit page is closed only after a
 * broadcast tells TacticsInfoActivity to refresh.
 */
package com.galdarix.isc.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.HorizontalListViewAdapter;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TacticsEditActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnLongClickListener {
	private static final String TAG = "TacticsEditActivity";

	private HorizontalScrollView horizontalListView = null;
	private HorizontalListViewAdapter horizontalListViewAdapter = null;
	private GridView category = null;
	private EditText startDateEdit = null, endDateEdit = null;
	/**
	 * Hour and minute shared by getTactics, onClick and timePicker: they start as the current
	 * time, and each click on a time field overwrites them with that field's value.
	 */
	private int hour = 0;
	private int minute = 0;
	/**
	 * Read from the intent with a default of 0; -1 skips the cache lookup and also disables the
	 * self-skip in the duplicate check.
	 */
	private int tacticsInfo_id = 0;
	private TacticsInfo tacticsInfo = null;
	/**
	 * Selected repeat days as strings such as "1" or "3"; the single entry "0" stands for no
	 * repeat day.
	 */
	private List<String> ruleList = new ArrayList<String>();
	/**
	 * Rule list as first loaded, compared against ruleList in save to detect an unchanged edit.
	 */
	private List<String> oldRuleList = new ArrayList<String>();
	/**
	 * Times as first shown, set only by getStartTime and getEndTime, so they stay null when
	 * creating a new entry.
	 */
	private String oldStartDate = null, oldEndDate = null;
	/** 是否为新建的定时 **/
	private boolean isCreate = false;

	/**
	 * The call order matters: getGridView must create the adapter before getRule writes its
	 * weekBool, and getCurrentDate must fill hour and minute before getTactics writes the default
	 * start time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tactics_edit);
		initByFindViewById();
		getGridView();
		getCurrentDate();
		getTactics();
	}

	/**
	 * 初始化页面元素
	 */
	public void initByFindViewById() {
		setPageBackTitle(getString(R.string.title_button_save_family));
		horizontalListView = (HorizontalScrollView) findViewById(R.id.tactics_listview);
		startDateEdit = (EditText) findViewById(R.id.tactics_edit_start_time);
		endDateEdit = (EditText) findViewById(R.id.tactics_edit_end_time);
		startDateEdit.setOnLongClickListener(this);
		endDateEdit.setOnLongClickListener(this);
		// The start field begins as the selected one.
		startDateEdit.setSelected(true);
	}

	/**
	 * 获取定时信息
	 */
	public void getTactics() {
		tacticsInfo_id = this.getIntent().getIntExtra("tacticsInfo_id", 0);
		// With no entry found, or an id of -1, tacticsInfo stays null and the page switches to add
		// mode.
		if (tacticsInfo_id != -1) {
			tacticsInfo = CacheUtil.getInstance().getTactics(tacticsInfo_id);
		}
		if (tacticsInfo != null) {
			this.setPageTitle(getString(R.string.title_edit_strategy));
			this.enableRightButtonByImgBtn(View.VISIBLE);
			getStartTime();
			getEndTime();
			getRule();
		} else {
			this.setPageTitle(getString(R.string.title_add_strategy));
			this.enableRightButtonByImgBtn(View.GONE);
			String strHour = String.valueOf(hour);
			String strMinute = String.valueOf(minute);
			// Zero-pads the current time, so 9:05 taken from the clock shows as "09:05"; the end
			// field keeps its layout text.
			if (hour < 10) {
				strHour = "0" + strHour;
			}
			if (minute < 10) {
				strMinute = "0" + strMinute;
			}
			startDateEdit.setText(strHour + ":" + strMinute);
		}
	}

	/**
	 * 保存数据
	 */
	public void save() {
		// Equal start and end times are refused and the page stays open, unless either field holds
		// the literal "--:--".
		if (startDateEdit != null && endDateEdit != null && !startDateEdit.getText().toString().trim().equals("--:--")
				&& !endDateEdit.getText().toString().trim().equals("--:--")
				&& startDateEdit.getText().toString().trim().equals(endDateEdit.getText().toString().trim())) {
			this.makeLongText(getString(R.string.tactics_time_error));
		} else {
			// 检查是否选择了重复日期
			boolean isSave = false;
			// isSave ends true as soon as any day flag is set.
			for (int i = 0; i < horizontalListViewAdapter.weekBool.length; i++) {
				if (horizontalListViewAdapter.weekBool[i]) {
					isSave = true;
					break;
				} else {
					isSave = false;
				}
			}
			// No day selected: the rule becomes the placeholder ["0"].
			if (!isSave) {
				if (ruleList != null) {
					ruleList.clear();
				}
				ruleList.add("0");
			}
			// String order, so ["3", "1"] becomes ["1", "3"]; the toString of the list is compared
			// below with stored rules in the same form.
			Collections.sort(ruleList);
			boolean isNext = true;
			List<TacticsInfo> tacticsList = mainApplication.getTacticsInfo(false);
			// The loop variable shadows the field; the entry being edited is skipped by id so that
			// it is not reported as its own duplicate.
			for (TacticsInfo tacticsInfo : tacticsList) {
				if (tacticsInfo_id != -1) {
					if (tacticsInfo.getId() == tacticsInfo_id) {
						continue;
					}
				}
				// A stored "255:255" is rebuilt as "--:--", which lets it match an unset field.
				String[] startTime = mainApplication.editTextSplit(tacticsInfo.getStartTime());
				String[] endTime = mainApplication.editTextSplit(tacticsInfo.getEndTime());
				String startTimeStr = startTime[0] + ":" + startTime[1];
				String endTimeStr = endTime[0] + ":" + endTime[1];
				if (startTimeStr != null && !startTimeStr.trim().equals("") && startTimeStr.trim().equals("255:255")) {
					startTimeStr = "--:--";
				}
				if (endTimeStr != null && !endTimeStr.trim().equals("") && endTimeStr.trim().equals("255:255")) {
					endTimeStr = "--:--";
				}
				// Turns a stored rule such as "[1, 3]" back into ["1", "3"], so its toString can
				// be compared with ruleList.
				List<String> deviceRuleList = new ArrayList<String>();
				if (tacticsInfo.getRule() != null) {
					String rule = tacticsInfo.getRule().trim();
					rule = rule.replace("[", "");
					String[] ruleStr = rule.replace("]", "").split(",");
					for (int i = 0; i < ruleStr.length; i++) {
						deviceRuleList.add(ruleStr[i].trim());
					}
				}
				// Only a full match of start, end and days counts as a duplicate.
				if (startTimeStr != null && startTimeStr.trim().equals(startDateEdit.getText().toString().trim())
						&& endTimeStr != null && endTimeStr.trim().equals(endDateEdit.getText().toString().trim())
						&& deviceRuleList != null
						&& deviceRuleList.toString().trim().equals(ruleList.toString().trim())) {
					isNext = false;
					break;
				}
			}
			// A duplicate shows a message and closes the page without saving anything.
			if (!isNext) {
				this.makeLongText(getString(R.string.string_tactics_same_error_message));
				closeActivity();
				return;
			} else {
				// Only in edit mode, with both times unchanged: rules of different size, or any
				// differing element, set the global TACTICS_UPDATE flag; for example ["1", "3"]
				// against ["1", "3", "5"] differs by size.
				if (oldStartDate != null && oldEndDate != null && ruleList != null && ruleList.size() != 0
						&& oldStartDate.trim().equals(startDateEdit.getText().toString().trim())
						&& oldEndDate.trim().equals(endDateEdit.getText().toString().trim())) {
					if (oldRuleList != null && oldRuleList.size() > 0 && ruleList != null && ruleList.size() > 0) {
						if (oldRuleList.size() == ruleList.size()) {
							for (int i = 0; i < oldRuleList.size(); i++) {
								if (!oldRuleList.get(i).trim().equals(ruleList.get(i).trim())) {
									MainApplication.TACTICS_UPDATE = true;
									break;
								}
							}
						} else {
							MainApplication.TACTICS_UPDATE = true;
						}
						// Nothing changed and no update is pending, so the page closes without
						// writing.
						if (!MainApplication.TACTICS_UPDATE) {
							closeActivity();
							return;
						}
					}
				} else {
					// Either time changed, or this is a new entry.
					MainApplication.TACTICS_UPDATE = true;
				}
			}
			if (tacticsInfo != null) {
				isCreate = false;
				// Keeps the stored fields so that a clash can restore them, because the cached
				// object is changed in place before it is checked.
				String[] old = { tacticsInfo.getStartTime(), tacticsInfo.getEndTime(), tacticsInfo.getRule() };
				tacticsInfo.setStartTime(startDateEdit.getText().toString().trim());
				tacticsInfo.setEndTime(endDateEdit.getText().toString().trim());
				tacticsInfo.setRule(ruleList.toString());
				// A positive result means a start or end time collides with another strategy; the
				// page then stays open so the user can pick again, and the edited entry gets its
				// stored fields back.
				int result = parseTacticsInfo();
				if (result > 0) {
					tacticsInfo.setStartTime(old[0]);
					tacticsInfo.setEndTime(old[1]);
					tacticsInfo.setRule(old[2]);
					return;
				}
			} else {
				isCreate = true;
				tacticsInfo = new TacticsInfo();
				// Post-increment: the new entry takes the current counter value, and the counter
				// advances even if the clash check then drops the entry.
				tacticsInfo.setId(MainApplication.TACTICS_ADD_ID++);
				tacticsInfo.setStartTime(startDateEdit.getText().toString().trim());
				tacticsInfo.setEndTime(endDateEdit.getText().toString().trim());
				tacticsInfo.setRule(ruleList.toString());
				int result = parseTacticsInfo();
				if (result > 0) {
					return;
				}
			}
			// Reached only after a successful write; the list page is told to reload before this
			// page closes.
			mainApplication.sendBroadcastToUi(TacticsInfoActivity.class, "backUpdate");
			closeActivity();
		}
	}

	/**
	 * 解析实体类
	 * 
	 * @return 0 无冲突, 1 开启时间冲突, 2 关闭时间冲突
	 */
	public int parseTacticsInfo() {
		// Times are compared as minutes since midnight, so "07:30" becomes 7*60+30 = 450; "--:--"
		// stays -1 and is not checked.
		List<TacticsInfo> tacticsInfoList = mainApplication.getTacticsInfo(false);
		int result = 0;
		if (tacticsInfoList != null) {
			int startTime = -1, endTime = -1;
			if (tacticsInfo.getStartTime() != null && !tacticsInfo.getStartTime().trim().equals("--:--")) {
				String[] startStrs = tacticsInfo.getStartTime().split(":");
				int startHour = Integer.parseInt(startStrs[0]);
				int startMinute = Integer.parseInt(startStrs[1]);
				startTime = startHour * 60 + startMinute;
			}
			if (tacticsInfo.getEndTime() != null && !tacticsInfo.getEndTime().trim().equals("--:--")) {
				String[] endStrs = tacticsInfo.getEndTime().split(":");
				int endHour = Integer.parseInt(endStrs[0]);
				int endMinute = Integer.parseInt(endStrs[1]);
				endTime = endHour * 60 + endMinute;
			}
			int eachStartTime = -1, eachEndTime = -1;
			for (TacticsInfo tacticsInfoEach : tacticsInfoList) {
				// A clash means this start equals another entry's end; this start "08:00" (480)
				// against an end of "08:00" gives result 1.
				if (startTime != -1) {
					if (tacticsInfoEach.getEndTime() != null && !tacticsInfoEach.getEndTime().trim().equals("--:--")) {
						String[] eachEndStrs = tacticsInfoEach.getEndTime().split(":");
						int eachEndHour = Integer.parseInt(eachEndStrs[0]);
						int eachEndMinute = Integer.parseInt(eachEndStrs[1]);
						eachEndTime = eachEndHour * 60 + eachEndMinute;
					}
					if (eachEndTime != -1) {
						// On a clash the start field is selected to show which time must change,
						// and the loop stops at the first clash found.
						if (startTime == eachEndTime) {
							this.makeLongText("该条定时设置开启时间与其它定时设置关闭时间为同一时刻，请重新选择开启时间");
							startDateEdit.setSelected(true);
							endDateEdit.setSelected(false);
							result = 1;
							break;
						}
					}
				}
				if (endTime != -1) {
					if (tacticsInfoEach.getStartTime() != null
							&& !tacticsInfoEach.getStartTime().trim().equals("--:--")) {
						String[] eachStartStrs = tacticsInfoEach.getStartTime().split(":");
						int eachStartHour = Integer.parseInt(eachStartStrs[0]);
						int eachStartMinute = Integer.parseInt(eachStartStrs[1]);
						eachStartTime = eachStartHour * 60 + eachStartMinute;
					}
					if (eachStartTime != -1) {
						// End equal to another entry's start gives result 2 and selects the end
						// field.
						if (endTime == eachStartTime) {
							this.makeLongText("该条定时设置关闭时间与其它定时设置开启时间为同一时刻，请重新选择关闭时间");
							startDateEdit.setSelected(false);
							endDateEdit.setSelected(true);
							result = 2;
							break;
						}
					}
				}
			}
		} else {
			// With no cached list yet, a new list is put into the cache under "tacticsinfo" and the
			// new entry is added to it below; no clash check runs in that case.
			tacticsInfoList = new ArrayList<TacticsInfo>();
			CacheUtil.COMM_LIST_CACHE_MAP.put("tacticsinfo", tacticsInfoList);
		}
		// A new entry is added to the cached list only when no clash was found; a refused new
		// entry is dropped, so the next save creates it again.
		if (result == 0) {
			if (isCreate) {
				tacticsInfoList.add(tacticsInfo);
			}
		} else {
			if (isCreate) {
				tacticsInfo = null;
			}
		}
		return result;
	}

	/**
	 * 获取开始时间
	 */
	public void getStartTime() {
		if (tacticsInfo.getStartTime() != null && !tacticsInfo.getStartTime().trim().equals("--:--")) {
			// "255:255" is shown as the default time text; any other value is split and joined
			// again as hour:minute.
			if (!tacticsInfo.getStartTime().trim().equals("255:255")) {
				String[] strArray = mainApplication.editTextSplit(tacticsInfo.getStartTime().trim());
				startDateEdit.setText(strArray[0] + ":" + strArray[1]);
			} else {
				startDateEdit.setText(getString(R.string.text_strategy_default_time));
			}
		} else {
			startDateEdit.setText(tacticsInfo.getStartTime().trim());
		}
		// Records the displayed form, so the unchanged check in save compares like with like.
		oldStartDate = startDateEdit.getText().toString().trim();
	}

	/**
	 * 获取结束时间
	 */
	public void getEndTime() {
		if (tacticsInfo.getEndTime() != null && !tacticsInfo.getEndTime().trim().equals("--:--")) {
			if (!tacticsInfo.getEndTime().trim().equals("255:255")) {
				String[] strArray = mainApplication.editTextSplit(tacticsInfo.getEndTime().trim());
				endDateEdit.setText(strArray[0] + ":" + strArray[1]);
			} else {
				endDateEdit.setText(getString(R.string.text_strategy_default_time));
			}
		} else {
			endDateEdit.setText(tacticsInfo.getEndTime().trim());
		}
		oldEndDate = endDateEdit.getText().toString().trim();
	}

	/**
	 * 获取规则
	 */
	public void getRule() {
		String rule = tacticsInfo.getRule();
		if (rule != null && !rule.trim().equals("")) {
			// Example: "[1, 3]" gives the parts "1" and " 3", which are trimmed before use.
			String[] strs = rule.replace("[", "").replace("]", "").split("\\,");
			if (strs.length != 0 && !strs[0].trim().equals("0")) {
				for (int i = 0; i < strs.length; i++) {
					oldRuleList.add(strs[i].trim());
					ruleList.add(strs[i].trim());
					// Day n sets flag n-1, so "3" marks index 2 in the grid.
					horizontalListViewAdapter.weekBool[Integer.parseInt(strs[i].trim()) - 1] = true;
				}
				horizontalListViewAdapter.notifyDataSetChanged();
			} else {
				oldRuleList.add(strs[0].trim());
				ruleList.add(strs[0].trim());
			}
		} else {
			// An empty rule leaves ruleList empty; save later fills it with "0" if no day is
			// picked.
			oldRuleList.add("0");
		}
	}

	/**
	 * 获取当前时间
	 */
	public void getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	/**
	 * 获取GridView.
	 */
	public void getGridView() {
		horizontalListViewAdapter = new HorizontalListViewAdapter(this);
		category = new GridView(getApplicationContext());
		category.setId(1);//设置ID，便于事件触发的时候区分触发对象
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Each column takes 17% of the screen width; for example, on a 1080 px screen 1080*0.17 =
		// 183.6, which is cut to 183.
		category.setColumnWidth((int) (screenWidth * 0.17));
		category.setHorizontalSpacing(0);
		category.setNumColumns(GridView.AUTO_FIT);
		category.setGravity(Gravity.CENTER);
		category.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// GridView总宽度
		int width = ((int) (screenWidth * 0.17)) * horizontalListViewAdapter.weekBool.length;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		category.setLayoutParams(layoutParams); // 设置GirdView布局参数,横向布局的关键
		category.setSelection(0);
		category.setAdapter(horizontalListViewAdapter);
		LinearLayout categoryLayout = (LinearLayout) findViewById(R.id.category_layout);
		categoryLayout.addView(category);
		category.setOnItemClickListener(this);
	}

	/**
	 * 按返回键保存
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves as the title's back button does: save closes the page itself, and a refused
		// time keeps it open so that the user can pick again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			save();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	* @see android.view.View.OnClickListener#onClick(android.view.View)
	*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tactics_edit_previous:
				horizontalListView.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
				break;
			case R.id.tactics_edit_next:
				horizontalListView.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
				break;
			case R.id.tactics_edit_start_time:
				startDateEdit.setSelected(true);
				endDateEdit.setSelected(false);
				// Loads the field's time into hour and minute so the picker opens on it; a field
				// showing the default text opens on the last values held instead.
				if (startDateEdit != null
						&& !startDateEdit.getText().toString().trim()
								.equals(getString(R.string.text_strategy_default_time))) {
					String[] strArray = mainApplication.editTextSplit(startDateEdit.getText().toString().trim());
					hour = Integer.parseInt(strArray[0]);
					minute = Integer.parseInt(strArray[1]);
					timePicker(startDateEdit);
				} else {
					timePicker(startDateEdit);
				}
				break;
			case R.id.tactics_edit_end_time:
				endDateEdit.setSelected(true);
				startDateEdit.setSelected(false);
				if (endDateEdit != null
						&& !endDateEdit.getText().toString().trim().equals(getString(R.string.text_strategy_default_time))) {
					String[] strArray = mainApplication.editTextSplit(endDateEdit.getText().toString().trim());
					hour = Integer.parseInt(strArray[0]);
					minute = Integer.parseInt(strArray[1]);
					timePicker(endDateEdit);
				} else {
					timePicker(endDateEdit);
				}
				break;
			case R.id.title_bar_btn_back:
				save();
				break;
			case R.id.title_bar_imgbtn_delete:
				showTacticsDeleteDialog();
				break;
			default:
				break;
		}
		// The base class also handles each click, after this switch.
		super.onClick(v);
	}

	/**
	 * 时间控件显示
	 *
	 * @param editText
	 *            EditText
	 */
	public void timePicker(final EditText editText) {
		Dialog dialog = new TimePickerDialog(TacticsEditActivity.this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Zero-pads both parts of the 24-hour time, so 7 and 5 become "07:05".
				editText.setText(((hourOfDay >= 10) ? hourOfDay : "0" + hourOfDay) + ":"
						+ ((minute >= 10) ? minute : "0" + minute));
			}
		}, hour, minute, true);
		dialog.show();
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.tactics_edit_start_time:
				startDateEdit.setSelected(false);
				startDateEdit.setText(getString(R.string.text_strategy_default_time));
				break;
			case R.id.tactics_edit_end_time:
				endDateEdit.setSelected(false);
				endDateEdit.setText(getString(R.string.text_strategy_default_time));
				break;
			default:
				break;
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first day picked replaces the "0" placeholder rather than joining it.
		if (ruleList.size() == 1) {
			if (ruleList.get(0).trim().equals("0")) {
				ruleList.clear();
			}
		}
		switch (parent.getId()) {
			case 1:
				Button weekImg = (Button) view.findViewById(R.id.week_image);
				if (!weekImg.isSelected()) {
					horizontalListViewAdapter.weekBool[position] = true;
					// The grid position is 0-based and day strings are 1-based, so position 2 adds
					// "3".
					ruleList.add(position + 1 + "");
				} else {
					horizontalListViewAdapter.weekBool[position] = false;
					// The argument is a String, so List.remove(Object) removes that day's value,
					// not an index.
					ruleList.remove(position + 1 + "");
				}
				horizontalListViewAdapter.notifyDataSetChanged();
				break;

			default:
				break;
		}
	}

	/**
	 * 定时删除弹出框
	 */
	public void showTacticsDeleteDialog() {
		new CommAlertDialogUtils(this, getResources().getString(R.string.progressDialog_tactics_delete_title),
				getResources().getString(R.string.progressDialog_tactics_delete_message),
				new CommAlertDialogUtils.OnButtonOkClickListener() {
					@Override
					public void onButtonOkClick(int whichButton) {
						// Fetches the entry again by id and removes it from the shared cached
						// list.
						List<TacticsInfo> tacticsInfoList = TacticsEditActivity.this.mainApplication.getTacticsInfo(false);
						tacticsInfo = CacheUtil.getInstance().getTactics(tacticsInfo_id);
						// An empty or missing list reports failure and keeps the page open.
						if (tacticsInfoList != null && tacticsInfoList.size() > 0) {
							tacticsInfoList.remove(tacticsInfo);
							TacticsEditActivity.this.makeShortText(getString(R.string.string_tactics_delete_success_message));
							MainApplication.TACTICS_UPDATE = true;
							mainApplication.sendBroadcastToUi(TacticsInfoActivity.class, "backUpdate");
							closeActivity();
						} else {
							TacticsEditActivity.this.makeShortText(getString(R.string.string_tactics_delete_error_message));
						}
					}
				}) {};
	}
}
