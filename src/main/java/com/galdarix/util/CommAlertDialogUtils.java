/*
 * Builds and immediately shows one of two dialogs from its constructor and reports the user's
 * choice through OnButtonOkClickListener. One is a confirm dialog with a custom layout that
 * reports 1 on OK. The other is a single-choice list that reports the tapped index. Both dialogs
 * come from a separate AlertDialog.Builder, so the constructed object itself is not the window
 * that appears.
 */
package com.galdarix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.ics.R;

/**
 * 自定义<code>AlertDialog</code> 工具类
 */
public class CommAlertDialogUtils extends AlertDialog {

	public static final String TAG = "CommAlertDialogUtils";
	private Context context;
	private String title = null;
	private String message = null;
	private String[] menuStrs = null;
	private int choose = 0;
	private String[] contentStr = null;

	/**
	 * Shows the confirm dialog right away; listener runs only when OK is pressed.
	 */
	public CommAlertDialogUtils(Context mContext, String title, String content, OnButtonOkClickListener listener) {
		super(mContext);
		context = mContext;
		this.title = title;
		this.message = content;
		getConfirmDialog(listener);
	}

	/**
	 * choose is the index that appears checked when the list opens.
	 */
	public CommAlertDialogUtils(Context mContext,String[] array, int choose, String title, OnButtonOkClickListener listener) {
		super(mContext);
		context = mContext;
		this.title = title;
		this.contentStr = array;
		this.choose = choose;
		getSingleChoiceDialog(listener);
	}

	/**
	 * 获取确认对话框
	 * 
	 * @param listener
	 *            按钮行为
	 * 
	 * @return 对话框
	 */
	public AlertDialog getConfirmDialog(final OnButtonOkClickListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		
		// The dialog is shown before setContentView, so the custom layout replaces the default
		// content installed when the dialog is created.
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.dialog_delete_member);
		TextView confirm_title = (TextView) dialog.findViewById(R.id.EasyDialogTitleTV);
		TextView confirm_content = (TextView) dialog.findViewById(R.id.easy_dialog_message_2);
		final Button ok = (Button) dialog.findViewById(R.id.EasyDialogPositiveBtn);
		final Button cancel = (Button) dialog.findViewById(R.id.EasyDialogNegativeBtn);

		// With a null title or message, the layout's own text stays.
		if (title != null) {
			confirm_title.setText(title);
		}
		if (message != null) {
			confirm_content.setText(message);
		}
		View.OnClickListener onclick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares view identity, so only these two buttons act and any other click is
				// ignored.
				if (v==ok) {
					// Always reports 1 for OK, and the listener runs before the dialog is
					// dismissed.
					listener.onButtonOkClick(1);
					dialog.dismiss();
				}else if (v==cancel) {
					dialog.dismiss();
				}
			}
		};

		ok.setOnClickListener(onclick);
		cancel.setOnClickListener(onclick);
		

		return dialog;

	}

	/**
	 * 获取单选列表对话框
	 * 
	 * @param listener
	 *            按钮行为
	 * 
	 * @return 对话框
	 */

	public AlertDialog getSingleChoiceDialog(final OnButtonOkClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(contentStr, choose, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onButtonOkClick(which);
						dialog.dismiss();
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.dialog_button_cancel), null).show();

		return dialog;
	}

	public interface OnButtonOkClickListener {
		public void onButtonOkClick(int which);
	}

	public interface OnListViewItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id, String content);
	}
}
