/*
 * Shows seven fixed weekday buttons, each with its own background drawable and a number from 1 to
 * 7. A button is marked selected when the matching weekBool entry is true. weekBool is public and
 * changeList swaps it by reference, so toggles made through the array appear on the next getView.
 */
package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.ics.R;

/**
 * 星期选择Adapter
 *
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "HorizontalListViewAdapter";

	private LayoutInflater myLayoutInflater = null;

	/**
	 * A single holder field shared by all rows and reassigned on every getView call.
	 */
	private ViewHolder viewHolder = null;

	private Integer weekImg[] = { R.drawable.bt_week_1, R.drawable.bt_week_2,
			R.drawable.bt_week_3, R.drawable.bt_week_4, R.drawable.bt_week_5,
			R.drawable.bt_week_6, R.drawable.bt_week_7 };

	private Integer weekData[] = { 1, 2, 3, 4, 5, 6, 7 };

	/**
	 * Indexed by positions 0 to 6, so a replacement array needs at least seven entries.
	 */
	public boolean[] weekBool = new boolean[7];

	private Context context;

	/**
	 * Creates a new instance.
	 */
	public HorizontalListViewAdapter(Context context) {
		this.context = context;
		myLayoutInflater = LayoutInflater.from(context);
	}

	public void changeList(boolean[] weekAdapterBool) {
		weekBool = weekAdapterBool;
	}

	@Override
	public int getCount() {
		// The count comes from the drawable table, so it is always 7.
		return weekImg.length;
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

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = myLayoutInflater.inflate(R.layout.viewitem, null);
			viewHolder.week_image = (Button) convertView
					.findViewById(R.id.week_image);
			viewHolder.week_id = (TextView) convertView
					.findViewById(R.id.week_id);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.week_image.setBackgroundResource(weekImg[position]);
		viewHolder.week_id.setText(String.valueOf(weekData[position]));

		convertView.setTag(viewHolder);

		// For example, position 2 shows bt_week_3 labelled "3" and is selected only if weekBool[2]
		// is true.
		viewHolder.week_image.setSelected(weekBool[position]);
		return convertView;
	}

	public final class ViewHolder {
		Button week_image;// 图片
		TextView week_id;// 星期序号
	}

}
