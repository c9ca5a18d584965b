/*
 * Renders TacticsInfo schedules as rows showing an open and close time, a repeat rule, the id and
 * a button whose selected state follows isReset. Each time string is split by
 * MainApplication.editTextSplit unless it equals the default-time text or "255:255". In those two
 * cases the default-time text is shown in its place. The rule string picks one of three labels
 * according to whether it contains "0" and a comma. The bind runs inside a try block, so a failure
 * prints a stack trace and returns the partly bound view.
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

import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建策略Adapter
 * 
 */
public class TacticsInfoAdapter extends BaseAdapter {
	// 日志标识
	private static final String TAG = "TacticsInfoAdapter";

	private LayoutInflater myLayoutInflater = null;

	/**
	 * Public and replaced by reference in changeList, while the constructor copies its argument.
	 */
	public List<TacticsInfo> tacticsLists = new ArrayList<TacticsInfo>();

	private MainApplication mainApplication = null;

	private Context context;

	/** Creates a new instance. */
	public TacticsInfoAdapter(Context context, List<TacticsInfo> newTacticsList) {
		this.context = context;
		myLayoutInflater = LayoutInflater.from(context);
		tacticsLists.addAll(newTacticsList);
		// The cast gives access to editTextSplit and formatRule, which are used below.
		mainApplication = (MainApplication) context.getApplicationContext();
	}

	public void changeList(List<TacticsInfo> tacticsList) {
		tacticsLists = tacticsList;
	}

	@Override
	public int getCount() {
		return tacticsLists.size();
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
						R.layout.tactics_info_adapter, null);
				viewHolder.rel_tactics_info_new1 = (RelativeLayout) convertView
						.findViewById(R.id.rel_tactics_info_new);
				
				// An alpha of 20 out of 255 keeps the row background faint.
				viewHolder.rel_tactics_info_new1.getBackground().setAlpha(20);
						
				viewHolder.time_task_id = (TextView) convertView
						.findViewById(R.id.time_task_id);
				viewHolder.time_task_start_end_time = (TextView) convertView
						.findViewById(R.id.time_task_start_end_time);
				viewHolder.time_task_rule = (TextView) convertView
						.findViewById(R.id.time_task_rule);
				viewHolder.time_task_btn = (Button) convertView
						.findViewById(R.id.but_timing_click);
				// The tag is set only on first inflation, because recycled views already carry
				// their holder.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// When either time is null, the whole time block is skipped and the text view keeps
			// whatever it showed before.
			if (tacticsLists.get(position).getStartTime() != null
					&& tacticsLists.get(position).getEndTime() != null) {

				String startStrArray[] = null, endStrArray[] = null;
				// Both the default-time string and "255:255" count as no time set, so only a real
				// time is split.
				if (tacticsLists.get(position).getStartTime() != null
						&& !tacticsLists.get(position).getStartTime().trim()
								.equals(context
										.getString(R.string.text_strategy_default_time))
						&& !tacticsLists.get(position).getStartTime().trim()
								.equals("255:255")) {
					startStrArray = mainApplication
							.editTextSplit(tacticsLists.get(position)
									.getStartTime().trim());
				}

				if (tacticsLists.get(position).getEndTime() != null
						&& !tacticsLists.get(position).getEndTime().trim()
								.equals(context
										.getString(R.string.text_strategy_default_time))
						&& !tacticsLists.get(position).getEndTime().trim()
								.equals("255:255")) {
					endStrArray = mainApplication.editTextSplit(tacticsLists
							.get(position).getEndTime().trim());
				}

				if (startStrArray != null
						&& endStrArray != null) {
					// The first two parts of each split are joined with a colon. A split with
					// fewer than two parts throws, and the catch block below handles it.
					viewHolder.time_task_start_end_time.setText(context
							.getResources().getString(R.string.open)
							+ startStrArray[0]
							+ ":"
							+ startStrArray[1]
							+ "    "
							+ context.getResources().getString(R.string.close)
							+ endStrArray[0] + ":" + endStrArray[1]);

				} else if (startStrArray != null && endStrArray == null) {
					// Only the end is unset, so the default-time text fills the close part.
					viewHolder.time_task_start_end_time.setText(context
							.getResources().getString(R.string.open)
							+ startStrArray[0]
							+ ":"
							+ startStrArray[1]
							+ "    "
							+ context.getResources().getString(R.string.close)
							+ context
									.getResources()
									.getString(
											R.string.text_strategy_default_time));

				} else if (startStrArray == null && endStrArray != null) {
					// Only the start is unset, so the default-time text fills the open part.
					viewHolder.time_task_start_end_time.setText(context
							.getResources().getString(R.string.open)
							+ context
									.getResources()
									.getString(
											R.string.text_strategy_default_time)
							+ "    "
							+ context.getResources().getString(R.string.close)
							+ endStrArray[0] + ":" + endStrArray[1]);
				} else {
					// Neither time is set, so both parts show the default-time text.
					viewHolder.time_task_start_end_time.setText(context
							.getResources().getString(R.string.open)
							+ context
									.getResources()
									.getString(
											R.string.text_strategy_default_time)
							+ "   "
							+ context.getResources().getString(R.string.close)
							+ context
									.getResources()
									.getString(
											R.string.text_strategy_default_time));
				}

			}
			if (tacticsLists.get(position).getRule() != null
					&& !(tacticsLists.get(position).getRule().trim()
							.equals(""))) {
				// A rule with no "0", such as "1,3,5", gives the repeat label plus formatRule's
				// text. A rule with "0" but no comma, such as "0", gives the one-time label alone.
				// A rule with "0" and commas, such as "0,1,3", gives the combined label plus
				// formatRule's text.
				if (tacticsLists.get(position).getRule().indexOf("0") == -1) {
					viewHolder.time_task_rule.setText(context.getResources()
							.getString(R.string.repeat)
							+ mainApplication.formatRule(tacticsLists
									.get(position).getRule().trim()));
				} else if (tacticsLists.get(position).getRule().indexOf(",") == -1) {
					viewHolder.time_task_rule.setText(context.getResources()
							.getString(R.string.only_one));
				} else {
					viewHolder.time_task_rule        
							.setText(context.getResources().getString(
									R.string.repeat_only_one)
									+ mainApplication
											.formatRule(tacticsLists
													.get(position).getRule()
													.trim()));
				}
			} else {
				// A null or blank rule is shown as one-time.
				viewHolder.time_task_rule.setText(context.getResources()
						.getString(R.string.only_one));
			}

			// The id is written on every bind, so a recycled row never shows a stale id.
			viewHolder.time_task_id.setText(String.valueOf(tacticsLists.get(
					position).getId()));
			// The row position in the tag lets a click on the button be traced back to
			// tacticsLists.
			viewHolder.time_task_btn.setTag(position);
			// Reset on every bind, so a recycled row reflects this item's isReset.
			viewHolder.time_task_btn
					.setSelected(tacticsLists.get(position).isReset());

		} catch (Exception e) {
			e.printStackTrace();

		}
		return convertView;
	}

	public final class ViewHolder {
		Button time_task_btn;
		TextView time_task_id, time_task_start_end_time, time_task_rule;
		RelativeLayout rel_tactics_info_new1;
	}

}
