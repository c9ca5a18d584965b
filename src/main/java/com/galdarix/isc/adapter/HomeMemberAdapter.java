/*
 * Binds a list of CtrlUser members to rows of the home_member_adapter layout, showing name, phone
 * and id, and decides for each row whether the right-hand icon is shown. The constructor copies
 * the initial list, while changeList swaps in the caller's list by reference. getView reads the
 * shared MainApplication.PHONE and MainApplication.GROUP_ITEM values on every bind, so the icon
 * follows those values as they stand when each row is drawn. Row 0 is reported disabled and never
 * shows the icon.
 */
package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页组员Adapter
 *
 */
public class HomeMemberAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "HomeMemberAdapter";

	private LayoutInflater myLayoutInflater = null;

	private List<CtrlUser> homeMemberLists = new ArrayList<CtrlUser>();

	private Context context;

	/** Creates a new instance. */
	public HomeMemberAdapter(Context context, List<CtrlUser> newHomeMemberList) {
		this.context = context;
		myLayoutInflater = LayoutInflater.from(context);
		// Copies the elements, so later changes to the caller's list are not seen until changeList
		// is called.
		homeMemberLists.addAll(newHomeMemberList);
	}

	public void changeList(List<CtrlUser> homeMemberList) {
		// Keeps the caller's list itself rather than a copy, and the constructor's copy is
		// dropped.
		homeMemberLists = homeMemberList;
	}

	@Override
	public int getCount() {
		return homeMemberLists.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the CtrlUser at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = myLayoutInflater.inflate(
					R.layout.home_member_adapter, null);

			viewHolder.rel_member_new = (RelativeLayout) convertView
					.findViewById(R.id.rel_member_new);
			// An alpha of 20 out of 255 leaves the row background mostly transparent.
			viewHolder.rel_member_new.getBackground().setAlpha(20);

			viewHolder.member_id = (TextView) convertView
					.findViewById(R.id.member_id);
			viewHolder.member_image = (ImageView) convertView
					.findViewById(R.id.member_photo);
			viewHolder.member_name = (TextView) convertView
					.findViewById(R.id.member_name);
			viewHolder.member_phone = (TextView) convertView
					.findViewById(R.id.member_phone);
			viewHolder.right_image = (ImageView) convertView
					.findViewById(R.id.layout_calllog_item_viewdetailbtn);

		} else {
			// The holder was stored as the tag at the end of an earlier bind of this view.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 判断首页列表一行：添加组员
		if (position == 0) {
			viewHolder.right_image.setVisibility(View.GONE);
		}

		// The trimmed member tel is compared with the current phone number. A match marks this row
		// as the local device, so its name gets the local-phone label and its icon is hidden.
		if (MainApplication.PHONE != null
				&& homeMemberLists.get(position).getTel().trim()
						.equals(MainApplication.PHONE)) {
			viewHolder.member_name.setText(homeMemberLists.get(position)
					.getUserName()
					+ context
							.getString(R.string.string_local_phone_message));
			// 删除本机操作
			viewHolder.right_image.setVisibility(View.GONE);
		} else {
			viewHolder.member_name.setText(homeMemberLists.get(position)
					.getUserName());
			// A recycled view may still carry GONE from an earlier row, so the icon is restored
			// for every row except row 0.
			if (position != 0) {
				viewHolder.right_image
						.setVisibility(View.VISIBLE);
			}
		}

		// 非群组创建者不可操作组员
		if (MainApplication.GROUP_ITEM != null
				&& !MainApplication.GROUP_ITEM.getCreateUser().equals(
						MainApplication.PHONE)) {
			// Any user other than the group creator loses the icon, whatever the earlier steps
			// set. For the creator, or when no group is set, rows after 0 whose tel differs from
			// PHONE get it back. For example, the creator viewing row 3 with another member's tel
			// sees it VISIBLE, while a non-creator sees it GONE.
			viewHolder.right_image.setVisibility(View.GONE);
		} else if (position != 0 && !homeMemberLists.get(position).getTel().trim()
				.equals(MainApplication.PHONE)) {
			viewHolder.right_image.setVisibility(View.VISIBLE);
		}

		viewHolder.member_phone.setText(homeMemberLists.get(position).getTel());
		viewHolder.member_id.setText(String.valueOf(homeMemberLists
				.get(position).getId()));
		// Setting the tag on every bind keeps the holder reachable when the view is recycled.
		convertView.setTag(viewHolder);

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Row 0 cannot be clicked, which matches its hidden icon.
		if (position == 0) {
			return false;
		}
		return super.isEnabled(position);
	}

	public final class ViewHolder {
		ImageView member_image;// 图片
		TextView member_name;// 组员名称
		TextView member_phone;// 组员电话
		TextView member_id;// 组员表通信录中ID
		ImageView right_image;// 右侧图标
		RelativeLayout rel_member_new;
	}

}
