/*
 * Shows the current group's members in a list, lets the group's creator add or edit them, and
 * offers leaving the group or logging out. Every onResume reloads members through getCtrlUserData,
 * which sorts them, moves the creator to the top and passes the list to updateAdapter. Leaving the
 * group needs a confirmation, after which showWaitDialog sends the request on a pool thread and
 * starts a 10-second timer. The result comes back through updateUI, where closeResource stops the
 * dialog and cancels the timer. The timer field is shared by the timeout task and closeResource,
 * and while it is set a request is pending.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.HomeMemberAdapter;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 家庭成员界面
 */
public class HomeMemberActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "HomeMemberActivity";
	/**
	 * Replaced on each reload and handed to the adapter, so a clicked position in onItemClick
	 * indexes this same order.
	 */
	private List<CtrlUser> homeMemberList = new ArrayList<CtrlUser>();
	private HomeMemberAdapter homeMemberAdapter = null;
	private ListView homeMemberListview = null;
	private ImageView not_member_hint = null;
	/**
	 * Set while an exit-group request awaits its reply; showWaitDialog sends nothing new while it
	 * is non-null.
	 */
	private Timer timer = null;
	/**
	 * Milliseconds before the exit-group wait gives up: 10 * 1000 = 10 seconds.
	 */
	private int timeOut = 10 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_member_login);
		initByFindViewById();
		startAnimation(not_member_hint);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MainApplication.MEMBER_UPDATE) {
			setPageBackTitle(getString(R.string.title_button_back_and_save_family));
		} else {
			setPageBackTitle(getString(R.string.about_title_btn_back));
		}
		// Runs on every resume, so changes made in EditMemberActivity show on return.
		getCtrlUserData();
	}

	/**
	 * 获取成员列表数据
	 */
	public void getCtrlUserData() {
		// 查找所有成员信息
		homeMemberList = mainApplication.getCtrlUserInfo(false);
		if (homeMemberList != null && homeMemberList.size() > 0) {
			// 排序
			Collections.sort(homeMemberList);
			// 将创建者排在第一位
			for (int i = 0; i < homeMemberList.size(); i++) {
				// The swap puts the creator at index 0 and moves the old first entry into the
				// creator's slot, so the rest may leave sorted order: sorted [A, B, C] with C as
				// creator becomes [C, B, A].
				if (MainApplication.GROUP_ITEM != null && homeMemberList.get(i).getTel().trim()
						.equals(MainApplication.GROUP_ITEM.getCreateUser())) {
					CtrlUser ctrlUser = homeMemberList.get(0);
					homeMemberList.set(0, homeMemberList.get(i));
					homeMemberList.set(i, ctrlUser);
				}
			}
		} else {
			homeMemberList = new ArrayList<CtrlUser>();
		}
		// 更新UI
		updateAdapter();
	}

	/**
	 * 更新数据
	 */
	public void updateAdapter() {
		if (homeMemberAdapter == null) {
			// The first call builds the adapter; later calls reuse it with the new list reference.
			homeMemberAdapter = new HomeMemberAdapter(this, homeMemberList);
			homeMemberListview.setSelection(0);
			homeMemberListview.setAdapter(homeMemberAdapter);
		} else {
			homeMemberAdapter.changeList(homeMemberList);
			homeMemberAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 初始化控件
	 */
	public void initByFindViewById() {
		enableRightButton(View.VISIBLE);
		not_member_hint = (ImageView) findViewById(R.id.img_not_div_data);
		homeMemberListview = (ListView) findViewById(R.id.home_member_listView);
		// The hint image is the list's empty view, so it shows whenever there are no rows;
		// clicking it also leads to addCtrlUser.
		homeMemberListview.setEmptyView(not_member_hint);
		homeMemberListview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int vId = view.getId();
		super.onClick(view);
		switch (vId) {
		case R.id.img_not_div_data:// 点击空提示图片添加信息
			addCtrlUser();
			break;
		case R.id.but_title_add_family:// 添加家庭成员
			addCtrlUser();
			break;
		case R.id.title_bar_btn_delete:// 退出组
			// 无网络
			if (MainApplication.NET_TYPE == 3) {
				makeLongText(getString(R.string.no_net_title));
				break;
			} else {
				// Checked in order: a group must exist, then the server socket must be non-null,
				// connected and not closed; only then is confirmation asked.
				if (MainApplication.GROUP_ITEM == null) {
					makeLongText(getString(R.string.no_create_no_authority));
					break;
				} else if (SocketCommunication.SERVER_SOCKET == null || !SocketCommunication.SERVER_SOCKET.isConnected()
						|| SocketCommunication.SERVER_SOCKET.isClosed()) {
					makeLongText(getString(R.string.toast_server_socket_error));
					break;
				}
				showExitGroupDialog();
			}
			break;
		case R.id.but_bottom_logout_family:// 点击该按钮退出登录
			showLogoutDialog();
			break;
		case R.id.title_bar_btn_back:
			// Clearing the flag here makes the next onResume show the plain back title.
			MainApplication.MEMBER_UPDATE = false;
			closeActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击空提示图片添加信息
	 */
	public void addCtrlUser() {
		// 根据创建号号码判断是否为创建者
		if (MainApplication.GROUP_ITEM == null) {
			// Adding is allowed only when the logged-in PHONE equals the group's creator;
			// otherwise a no-authority message is shown.
			makeLongText(getString(R.string.no_create_no_authority));
		} else if (MainApplication.GROUP_ITEM != null && MainApplication.PHONE != null
				&& MainApplication.PHONE.equals(MainApplication.GROUP_ITEM.getCreateUser())) {
			startActivity(EditMemberActivity.class);
		} else {
			makeLongText(getString(R.string.member_add_no_authority));
		}
	}

	/**
	 * 物理键监听
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press closes the screen, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// 根据创建号号码判断是否为创建者
		if (MainApplication.GROUP_ITEM != null && MainApplication.PHONE != null
				&& MainApplication.PHONE.equals(MainApplication.GROUP_ITEM.getCreateUser())) {
			Bundle mBundle = new Bundle();
			// The member's id is passed so EditMemberActivity can open that entry; non-creators
			// only get a message.
			mBundle.putInt("ctrlUser_id", homeMemberList.get(position).getId());
			startActivityByParam(EditMemberActivity.class, mBundle);
		} else {
			makeLongText(getString(R.string.member_edit_no_authority));
		}
	}

	/**
	 * 退出组对话框
	 * */
	public void showExitGroupDialog() {
		new CommAlertDialogUtils(this, getResources().getString(R.string.progressDialog_exit_title), getResources()
				.getString(R.string.progressDialog_exit_message),
				new CommAlertDialogUtils.OnButtonOkClickListener() {
					@Override
					public void onButtonOkClick(int whichButton) {
						// Confirming starts the wait and the send; cancelling does nothing.
						showWaitDialog();
					}
				}) {
		};
	}

	/**
	 * 退出登录对话框
	 * */
	public void showLogoutDialog() {
		new CommAlertDialogUtils(this, getResources().getString(R.string.progressDialog_logout_title), getResources()
				.getString(R.string.progressDialog_logout_message),
				new CommAlertDialogUtils.OnButtonOkClickListener() {
					@Override
					public void onButtonOkClick(int whichButton) {
						// 退出登录
						logout();
					}
				}) {
		};
	}

	/**
	 * 数据下载及退出组结果回调
	 * */
	@Override
	public void updateUI(Context context, String flag, Intent intent) {
		super.updateUI(context, flag, intent);
		// Flags arrive from the base class; only these three are handled here.
		if (flag != null && flag.trim().equals("dataDownloadSuccess")) {
			// 数据下载完毕，刷新成员列表
			getCtrlUserData();
		} else if (flag != null && flag.trim().equals("exitGroupSuccess")) {
			// On success the timer and dialog are stopped first, then the connection is closed and
			// cached data cleared before leaving.
			closeResource();
			// 关闭socket连接
			mainApplication.closeCommResource();
			// 清除数据缓存
			mainApplication.cleanDataAndCache(true);
			makeLongText(getString(R.string.string_exit_family_success_message));
			closeActivity();
		} else if (flag != null && flag.trim().equals("exitGroupError")) {
			closeResource();
			// On failure the text stored in EXIT_GROUP_RECEIVE_DATA is shown.
			makeLongText(MainApplication.EXIT_GROUP_RECEIVE_DATA);
		}
	}

	public void showWaitDialog() {
		startProgressDialog(getString(R.string.string_exit_family_current_message));
		// Runs on the Timer's thread after timeOut and clears the shared timer so a later exit
		// attempt can send again.
		TimerTask task = new TimerTask() {
			public void run() {
				timer.cancel();
				timer = null;
				makeShortText(getString(R.string.string_exit_family_net_time_out_message));
				stopProgressDialog();
			}
		};
		// With a request already pending, only the progress dialog is shown again and nothing is
		// sent.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(task, timeOut);
			CachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// 退出组
					try {
						// A send exception is only printed, and the timeout task then ends the
						// wait.
						SocketCommunication.getInstance().sendExitGroup();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Called on both result flags and works whether or not a timer is pending.
	 */
	public void closeResource() {
		stopProgressDialog();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
