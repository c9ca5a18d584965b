/*
 * Lists DevItem devices for selection in rows of tactics_device_adapter, each with a picture,
 * name, id and a check button whose selected state mirrors isCheck. Row 0 hides the check button
 * and is reported disabled. The constructor copies the given list, while changeList and the public
 * devLists field let callers swap or edit it in place. The check button's tag carries the row
 * position so a click can be mapped back to devLists.
 */
package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.isc.view.RoundImageView;
import com.galdarix.util.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建策略选择设备Adapter
 * 
 */
public class TacticsDeviceAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "TacticsDeviceAdapter";

	private LayoutInflater myLayoutInflater = null;

	public List<DevItem> devLists = new ArrayList<DevItem>();

	/**
	 * A single holder field shared across calls and reassigned on each getView.
	 */
	private ViewHolder viewHolder = null;
	private MainApplication mainApplication = null;

	private Context context;

	/** Creates a new instance. */
	public TacticsDeviceAdapter(Context context, List<DevItem> newDevList) {
		this.context = context;
		myLayoutInflater = LayoutInflater.from(context);
		devLists.addAll(newDevList);
		// The cast gives access to readBitmap, which loads the fallback picture.
		mainApplication = (MainApplication) context.getApplicationContext();
	}

	public void changeList(List<DevItem> devList) {
		devLists = devList;
	}

	@Override
	public int getCount() {
		return devLists.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = myLayoutInflater.inflate(
					R.layout.tactics_device_adapter, null);

			viewHolder.rel_tactics_new = (RelativeLayout) convertView
					.findViewById(R.id.rel_01);
			// An alpha of 20 out of 255 keeps the row background faint.
			viewHolder.rel_tactics_new.getBackground().setAlpha(20);

			viewHolder.tactics_device_id = (TextView) convertView
					.findViewById(R.id.tactics_device_id);
			viewHolder.tactics_device_image = (RoundImageView) convertView
					.findViewById(R.id.tactics_device_image);
			viewHolder.tactics_device_name = (TextView) convertView
					.findViewById(R.id.tactics_device_name);
			viewHolder.tactics_device_check = (Button) convertView
					.findViewById(R.id.tactics_device_check);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (devLists.get(position).getDevImg() != null) {
			viewHolder.tactics_device_image.setImageBitmap(devLists.get(
					position).getDevImg());
		} else {
			// Items without a picture fall back to the new_2_home_4 drawable.
			viewHolder.tactics_device_image.setImageBitmap(mainApplication
					.readBitmap(context, R.drawable.new_2_home_4));
		}
		viewHolder.tactics_device_name.setText(devLists.get(position)
				.getDevName());

		// Both branches are needed because a recycled view may come from row 0 with the button
		// hidden.
		if (position == 0) {
			viewHolder.tactics_device_check.setVisibility(View.GONE);
		} else {
			viewHolder.tactics_device_check.setVisibility(View.VISIBLE);
		}
		viewHolder.tactics_device_id.setText(String.valueOf(devLists.get(
				position).getId()));
		// The tag is set on every bind, including binds of recycled views.
		convertView.setTag(viewHolder);
		viewHolder.tactics_device_check.setTag(position);// 设置点击的位置

		// Reset on every bind, so a recycled row shows this item's isCheck and not the previous
		// item's.
		viewHolder.tactics_device_check
				.setSelected(devLists.get(position).isCheck());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Row 0 cannot be chosen, which matches its hidden check button.
		if (position == 0) {
			return false;
		}
		return super.isEnabled(position);
	}

	public final class ViewHolder {
		RelativeLayout rel_tactics_new;
		RoundImageView tactics_device_image;// 图片
		TextView tactics_device_name;// 设备名称
		TextView tactics_device_id;// 设备ID
		Button tactics_device_check;
	}

}
