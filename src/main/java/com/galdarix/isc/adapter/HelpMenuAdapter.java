/*
 * Feeds menu labels to a list view, one row per string, each row a TextView inflated from
 * help_menu_adapter. The constructor copies the given labels, so later edits to the caller's list
 * do not reach the adapter until changeList hands one over.
 */
package com.galdarix.isc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.ics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助菜单Adapter
 *
 */
public class HelpMenuAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "HelpMenuAdapter";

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
		// Returns the position rather than the label, so callers read the label from their own
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled row already carries its holder in its tag, so inflation and the view lookup
		// happen only for new rows.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = myLayoutInflater.inflate(R.layout.help_menu_adapter,
					null);
			viewHolder.help_menu_text = (TextView) convertView
					.findViewById(R.id.help_menu_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.help_menu_text.setText(helpMenuLists.get(position));
		return convertView;
	}

	public final class ViewHolder {
		TextView help_menu_text;// 菜单名称
	}

}
