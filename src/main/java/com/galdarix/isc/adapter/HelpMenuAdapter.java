package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助菜单Adapter
 *
 */
public class HelpMenuAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "HelpMenuAdapter";

	/**
	 * Row of the version topic; HelpMenuActivity opens VersionInfoActivity for it.
	 */
	private static final int VERSION_MENU_POSITION = 2;

	private LayoutInflater myLayoutInflater = null;

	private List<String> helpMenuLists = new ArrayList<String>();

	/** Creates a new instance. */
	public HelpMenuAdapter(Context context, List<String> newHelpMenuList) {
		myLayoutInflater = LayoutInflater.from(context);
		helpMenuLists.addAll(newHelpMenuList);
	}

	/**
	 * Keeps the passed list itself; the caller must call notifyDataSetChanged afterwards.
	 */
	public void changeList(List<String> helpMenuList) {
		helpMenuLists = helpMenuList;
	}

	@Override
	public int getCount() {
		return helpMenuLists.size();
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
			convertView = myLayoutInflater.inflate(R.layout.help_menu_adapter,
					null);
			viewHolder.help_menu_text = (TextView) convertView
					.findViewById(R.id.help_menu_text);
			viewHolder.help_menu_new = (ImageView) convertView
					.findViewById(R.id.help_menu_new);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.help_menu_text.setText(helpMenuLists.get(position));

		// The "new" mark shows on the version topic while the server reports a newer app.
		if (position == VERSION_MENU_POSITION
				&& MainApplication.IS_APP_UPDATE != null
				&& MainApplication.IS_APP_UPDATE.trim().equals("true")) {
			viewHolder.help_menu_new.setVisibility(View.VISIBLE);
		} else {
			viewHolder.help_menu_new.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final class ViewHolder {
		TextView help_menu_text;// 菜单名称
		ImageView help_menu_new;// 新版本标识
	}

}
