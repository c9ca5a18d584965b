/*
 * Binds DevItem devices to new_home_adapter rows. Each row gets a picture with a fallback bitmap,
 * the name, voltage and current text, an online icon, the id and the switch button's selected
 * state. devLists is public and changeList replaces it by reference, while the constructor copies
 * the list it is given. The whole bind runs inside a try block, so an exception is printed and the
 * view is returned with whatever fields were already set. Several child views receive the row
 * position as a tag so it can be mapped back to devLists.
 */
package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.isc.view.RoundImageView;
import com.galdarix.util.MainApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页Adapter
 *
 */
public class NewHomePageAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "NewHomePageAdapter";

	private LayoutInflater myLayoutInflater = null;

	/**
	 * Public and reassigned by changeList, so outside code may read or replace the backing list
	 * directly.
	 */
	public List<DevItem> devLists = new ArrayList<DevItem>();

	private MainApplication mainApplication = null;

	private Context context;

	/** Creates a new instance. */
	public NewHomePageAdapter(Context context, List<DevItem> newDevList) {
		this.context = context;
		myLayoutInflater = LayoutInflater.from(context);
		devLists.addAll(newDevList);
		// The application object supplies readBitmap for the fallback picture.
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

		try {

			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = myLayoutInflater.inflate(
						R.layout.new_home_adapter, null);

				viewHolder.lin_device_new = (LinearLayout) convertView
						.findViewById(R.id.lin_device_new);
				viewHolder.lin_device_new.getBackground().setAlpha(20);

				viewHolder.device_id = (TextView) convertView
						.findViewById(R.id.device_id);
				viewHolder.device_image = (RoundImageView) convertView
						.findViewById(R.id.device_image);
				viewHolder.device_name = (TextView) convertView
						.findViewById(R.id.device_name);
				viewHolder.device_state = (Button) convertView
						.findViewById(R.id.device_state);
				viewHolder.device_info = (TextView) convertView
						.findViewById(R.id.device_info);
				viewHolder.device_online = (ImageView) convertView
						.findViewById(R.id.device_online);

				viewHolder.lin_device_new1 = (LinearLayout) convertView
						.findViewById(R.id.lin_device_new1);
				// The tag is set only when the view is first inflated, because recycled views
				// already carry it.
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (devLists.get(position).getDevImg() != null) {
				viewHolder.device_image.setImageBitmap(devLists.get(position)
						.getDevImg());
			} else {
				// Without a device picture, the new_2_home_4 drawable is loaded through
				// readBitmap.
				viewHolder.device_image.setImageBitmap(mainApplication
						.readBitmap(context, R.drawable.new_2_home_4));
			}

			viewHolder.device_name.setText(devLists.get(position).getDevName());

			if (devLists.get(position).getDevVoltage() != null
					&& devLists.get(position).getDevCurrent() != null) {
				// Both values are strings parsed as floats. Voltage is shown in whole volts and
				// current with two decimals, so "219.6" and "0.5" give 220V and 0.50A. Text that
				// is not a number throws, and the catch block then ends the bind.
				viewHolder.device_info.setText(context.getResources()
						.getString(R.string.voltage)
						+ new DecimalFormat("#0").format(Float
								.parseFloat(devLists.get(position)
										.getDevVoltage()))
						+ "V "
						+ context.getResources().getString(
								R.string.electricity)
						+ new DecimalFormat("#0.00").format(Float
								.parseFloat(devLists.get(position)
										.getDevCurrent())) + "A");
			} else {
				// Clears any text left by a recycled row when either value is missing.
				viewHolder.device_info.setText(null);
			}

			// Any nonzero net type counts as online, and only 0 shows the offline icon.
			if (devLists.get(position).getDevNetType() != 0) {
				viewHolder.device_online
						.setImageResource(R.drawable.online_true);
			} else {
				viewHolder.device_online
						.setImageResource(R.drawable.online_false);
			}

        	// The row's ImageView is passed to the item. Because views are recycled, the same
        	// ImageView can be handed to different items over time.
        	devLists.get(position)
					.setDevOnlineImage(viewHolder.device_online);
			
			
			viewHolder.device_id.setText(String.valueOf(devLists.get(position)
					.getId()));

			// Position tags let a listener on these views look up the matching DevItem by index.
			viewHolder.device_state.setTag(position);
			viewHolder.lin_device_new1.setTag(position);
			// Reset on every bind, so a recycled row shows this item's isSwitchReset and not the
			// previous item's.
			viewHolder.device_state
					.setSelected(devLists.get(position).isSwitchReset());
			viewHolder.device_image.setTag(position);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return convertView;
	}

	public final class ViewHolder {
		RoundImageView device_image;// 图片
		TextView device_name;// 设备名称
		TextView device_info;// 电量信息
		Button device_state;// 开关状态
		TextView device_id;// 设备ID
		ImageView device_online;// 设备在线状态

		LinearLayout lin_device_new;// 背景
		LinearLayout lin_device_new1;// 背景，可点击
	}

}
