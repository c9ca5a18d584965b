package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.ics.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 历史数据日期选择Adapter
 *
 * Item 0 is the current day, month or year and the items run backwards from it. Day items are
 * "MM-dd", month items "yyyy-MM" and year items "yyyy": week_tv shows the part before the dash and
 * tv_bottom the part after it (the year alone for year items), which is what
 * DeviceHistoryActivity.onItemClick reads back.
 */
public class HorizontalHistoryAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "HorizontalHistoryAdapter";

	// 日期个数：日，月，年
	private static final int DAY_COUNT = 30;
	private static final int MONTH_COUNT = 12;
	private static final int YEAR_COUNT = 5;

	/**
	 * Static: every new adapter rebuilds them from today, and all existing adapters then show the
	 * new dates.
	 */
	public static String[] weekDay = null;
	public static String[] weekMonth = null;
	public static String[] weekYear = null;

	/**
	 * Selection per item, one entry per item of the matching array; the caller marks the chosen
	 * item.
	 */
	public boolean[] weekBoolDay = null;
	/**
	 * Sized from the static arrays when this adapter is built and never resized afterwards.
	 */
	public boolean[] weekBoolMonth = null;
	public boolean[] weekBoolYear = null;

	private LayoutInflater myLayoutInflater = null;

	private String type = null;

	/**
	 * Creates a new instance for type "day", "month" or "year"; the date lists are rebuilt from
	 * today.
	 */
	public HorizontalHistoryAdapter(Context context, String type) {
		this.type = type;
		myLayoutInflater = LayoutInflater.from(context);

		Calendar calendar = Calendar.getInstance();
		weekDay = new String[DAY_COUNT];
		// Locale.CHINA keeps the digits ASCII whatever the device locale, so split and the
		// activity reading them back get plain numbers.
		for (int i = 0; i < DAY_COUNT; i++) {
			// MONTH counts from 0, hence the +1. Calendar.add crosses month and year ends, so the
			// item after the first of a month is the last day of the month before.
			weekDay[i] = String.format(Locale.CHINA, "%02d-%02d",
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH));
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		calendar = Calendar.getInstance();
		weekMonth = new String[MONTH_COUNT];
		for (int i = 0; i < MONTH_COUNT; i++) {
			weekMonth[i] = String.format(Locale.CHINA, "%04d-%02d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1);
			// Goes back across year ends: the 12 items reach 11 months before the current one.
			calendar.add(Calendar.MONTH, -1);
		}

		calendar = Calendar.getInstance();
		weekYear = new String[YEAR_COUNT];
		for (int i = 0; i < YEAR_COUNT; i++) {
			weekYear[i] = String.format(Locale.CHINA, "%04d", calendar.get(Calendar.YEAR));
			calendar.add(Calendar.YEAR, -1);
		}

		weekBoolDay = new boolean[weekDay.length];
		weekBoolMonth = new boolean[weekMonth.length];
		weekBoolYear = new boolean[weekYear.length];
	}

	@Override
	public int getCount() {
		return getDates().length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = myLayoutInflater.inflate(R.layout.history_item, null);
			viewHolder.week_tv = (TextView) convertView
					.findViewById(R.id.week_tv);
			viewHolder.tv_bottom = (TextView) convertView
					.findViewById(R.id.tv_bottom);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// "MM-dd" and "yyyy-MM" split in two; "yyyy" stays whole and goes to tv_bottom with an
		// empty top row.
		String[] dates = getDates()[position].split("-");
		if (dates.length > 1) {
			viewHolder.week_tv.setText(dates[0]);
			viewHolder.tv_bottom.setText(dates[1]);
		} else {
			viewHolder.week_tv.setText("");
			viewHolder.tv_bottom.setText(dates[0]);
		}

		// The chosen item gets the same background as the chosen day/month/year button.
		if (getBools()[position]) {
			// Rows are reused, so a chosen row's background must be cleared again below or it
			// would show on another date.
			viewHolder.tv_bottom.setBackgroundResource(R.drawable.datebtn);
		} else {
			viewHolder.tv_bottom.setBackgroundDrawable(null);
		}
		return convertView;
	}

	/**
	 * Any type other than "day" or "month" is treated as "year", as in DeviceHistoryActivity.
	 */
	private String[] getDates() {
		// Trimmed, so " day " still counts as "day"; null falls through to year.
		if (type != null && type.trim().equals("day")) {
			return weekDay;
		} else if (type != null && type.trim().equals("month")) {
			return weekMonth;
		}
		return weekYear;
	}

	private boolean[] getBools() {
		if (type != null && type.trim().equals("day")) {
			return weekBoolDay;
		} else if (type != null && type.trim().equals("month")) {
			return weekBoolMonth;
		}
		return weekBoolYear;
	}

	public final class ViewHolder {
		TextView week_tv;// 上行：月或年
		TextView tv_bottom;// 下行：日，月或年
	}

}
