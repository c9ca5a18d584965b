/*
 * Shows the installed version and whether a newer version is available on the server. The first
 * state comes from the string MainApplication.IS_APP_UPDATE, read on create. Later broadcasts
 * "softWareUpdateMessage" and "softWareNotUpdateMessage" are turned into "true" and "false"
 * messages and handled by the same method. The update button sends a request and then opens the
 * update dialog.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

/**
 * 软件升级版本页面
 */
public class VersionInfoActivity extends BaseActivity {

	private static final String TAG = "VersionInfoActivity";
	private TextView current_version = null;
	private TextView version_message = null;
	private ProgressBar progress = null;
	private RelativeLayout updateLayout=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_layout);
		initByFindViewById();
	}

	/**
	 * 初始化控件
	 */
	public void initByFindViewById() {
		setPageTitle(getString(R.string.string_version_message));
		progress = (ProgressBar) this.findViewById(R.id.progress);
		current_version = (TextView) findViewById(R.id.current_version);
		version_message = (TextView) findViewById(R.id.version_message);
		updateLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
		// The version name is shown with a "v" prefix.
		current_version.setText("v" + mainApplication.getAppVersionName(this));
		softwareUpdateMessage();
	}

	public void softwareUpdateMessage() {
		// The flag must trim to exactly "true" or "false". Null or any other value leaves the
		// progress bar showing and the message text unchanged, until a broadcast arrives.
		if (MainApplication.IS_APP_UPDATE != null
				&& MainApplication.IS_APP_UPDATE.trim().equals("true")) {
			softwareIsUpdate(true);
		} else if (MainApplication.IS_APP_UPDATE != null
				&& MainApplication.IS_APP_UPDATE.trim().equals("false")) {
			softwareIsUpdate(false);
		}
	}

	public void softwareIsUpdate(boolean isUpdate) {
		if (isUpdate) {
			progress.setVisibility(View.GONE);
			// The update layout is only ever made visible; the false branch does not hide it.
			updateLayout.setVisibility(View.VISIBLE);
			version_message.setText(getString(R.string.string_version_software_title_message1)
					+ MainApplication.APP_SERVER_VERSION);
		} else {
			progress.setVisibility(View.GONE);
			version_message
					.setText(getString(R.string.string_version_software_title_message2));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
		case R.id.title_bar_btn_back:
			closeActivity();
			break;
		case R.id.sofrware_update_btn:
			// The request is started before the dialog opens.
			httpGetRequest();
			showSoftWareUpdateDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void updateUI(Context context, String params, Intent intent) {
		super.updateUI(context, params, intent);
		if (params != null && params.trim().equals("softWareUpdateMessage")) {
			// The broadcast names are mapped onto the same "true" and "false" strings that
			// handleMessage tests.
			sendMessage("true");
		} else if (params != null
				&& params.trim().equals("softWareNotUpdateMessage")) {
			sendMessage("false");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.obj.toString().trim().equals("true")) {
			softwareIsUpdate(true);
		} else if (msg.obj.toString().trim().equals("false")) {
			softwareIsUpdate(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the page, then the event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
