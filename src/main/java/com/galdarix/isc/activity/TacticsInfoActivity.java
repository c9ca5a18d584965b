/*
 * Shows the scene list for one device, plus a sliding drawer with a grid of devices that the
 * scenes can be sent to. On create, the activity resolves the device from the intent and loads the
 * cached scenes and the sorted device list. onStart then starts a shared timer task that
 * repeatedly requests the scenes until MainApplication.READ_TACTICS turns true, at which point the
 * task cancels itself. Broadcast replies arrive in updateUI and are passed on through sendMessage
 * to handleMessage, which refreshes the lists. Edits are tracked in the static TACTICS_UPDATE
 * flag, which the back key checks before leaving.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.TacticsDeviceAdapter;
import com.galdarix.isc.adapter.TacticsInfoAdapter;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 情景列表
 */
public class TacticsInfoActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener {

	private static final String TAG = "TacticsInfoActivity";

	/**
	 * Replaced as a whole by getTacticsData; positions from the list view and from button tags
	 * index straight into it.
	 */
	private List<TacticsInfo> tacticsList = new ArrayList<TacticsInfo>();
	private TacticsInfoAdapter tacticsInfoAdapter = null;
	private ListView tacticsListview = null;
	private SlidingDrawer slidingDrawer = null;
	/**
	 * After getDeviceData runs, this list is sorted with the current device swapped to index 0.
	 */
	private List<DevItem> deviceList = new ArrayList<DevItem>();
	private TacticsDeviceAdapter tacticsDeviceAdapter = null;
	private GridView deviceGridview = null;
	private ImageView tacticsEditDevice = null;
	private LinearLayout linearlayoutListView = null;
	private TextView tacticsWaitTitle = null;
	/**
	 * Stays 0 when the intent carries no "device_id" extra.
	 */
	private int device_id = 0;
	private DevItem devItem = null;
	/**
	 * The list the device grid shows. The confirm dialog and the success message index into it by
	 * grid position.
	 */
	private List<DevItem> deviceListCopy = new ArrayList<DevItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tactics_info);
		initByFindViewById();
		// getDevice must run before getDeviceData, because getDeviceData compares each item
		// against device_id to choose the front entry.
		getDevice();
		getDeviceData();
	}

	/**
	 * The selected device comes from the "device_id" extra, default 0, and is also published
	 * through MainApplication.DEVICE_ID. The polling task (see onStart) and scene list start only
	 * when the cache holds that device, so with an unknown id the scene list stays empty.
	 */
	public void getDevice() {
		device_id = getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
		MainApplication.DEVICE_ID = device_id;

		if (devItem != null) {
			getTacticsData();
		}
	}

	@Override
	protected void onStart() {
		// The reply's "updateTactics" reaches the receiver BaseActivity.onStart registers, so the
		// reading starts after it.
		super.onStart();
		if (devItem != null) {
			initDeviceTacticsTask();
		}
	}

	/**
	 * 初始化设备列表
	 */
	public void getDeviceData() {
		deviceList = mainApplication.getDeviceInfo(false);

		if (deviceList != null && deviceList.size() > 0) {
			// Sorting relies on DevItem's natural order. The loop then moves the current device to
			// the front and unchecks it, and checks every other device. Example with sorted ids
			// [3,5,7] and device_id 5: at i=0, id 3 is checked; at i=1, the swap gives [5,3,7] and
			// 5 is unchecked; at i=2, id 7 is checked. Id 3 was already checked at i=0.
			Collections.sort(deviceList);
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getId() == device_id) {
					DevItem di = deviceList.get(0);
					deviceList.set(0, deviceList.get(i));
					deviceList.set(i, di);
					deviceList.get(0).setCheck(false);
				} else {
					deviceList.get(i).setCheck(true);
				}
			}
		} else {
			// A null or empty result becomes an empty list, so that the copy and the adapter never
			// see null.
			deviceList = new ArrayList<DevItem>();
		}
		if (deviceListCopy == null) {
			deviceListCopy = new ArrayList<DevItem>();
		} else {
			// Refills the existing list object rather than assigning a new one, so the adapter and
			// any queued send tasks that hold this list see the new contents.
			deviceListCopy.clear();
			deviceListCopy.addAll(deviceList);
		}
		updateDeviceAdapter();
	}

	/**
	 * 初始化情景列表
	 */
	public void getTacticsData() {
		tacticsList = mainApplication.getTacticsInfo(false);
		// Null becomes an empty list, so that the size checks in onClick and deviceTacticsSet do
		// not fail.
		if (tacticsList == null) {
			tacticsList = new ArrayList<TacticsInfo>();
		}
		updateTacticsAdapter();
	}

	/**
	 * 定时发送情景指令
	 */
	public void initDeviceTacticsTask() {
		// The task is static and shared. If one is already running, no second one is created, and
		// the running one keeps its own devItem.
		if (MainApplication.TASK_FOR_TACTICS == null) {
			MainApplication.TASK_FOR_TACTICS = new CommTimerTask() {
				@Override
				public void run() {
					try {
						// With NET_TYPE 1, a device with a known IP is asked over both the LAN and
						// the server; without an IP, only the server is asked. NET_TYPE 2 asks
						// only the server. Any other type sends nothing on that tick.
						if (MainApplication.NET_TYPE == 1) {
							if (!MainApplication.READ_TACTICS) {
								// wifi连接
								if (devItem.getDevIp() != null) {
									SocketCommunication.getInstance()
											.sendWifiTactics(devItem);
									SocketCommunication.getInstance()
											.sendServerTactics(devItem);
								} else {
									// 若局域网内没有该设备
									SocketCommunication.getInstance()
											.sendServerTactics(devItem);
								}
							} else {
								// The task cancels itself from inside run and clears the static
								// field, so that a later initDeviceTacticsTask can schedule a
								// fresh one.
								MainApplication.TASK_FOR_TACTICS.cancel();
								MainApplication.TASK_FOR_TACTICS = null;
							}
						} else if (MainApplication.NET_TYPE == 2) {
							if (!MainApplication.READ_TACTICS) {
								// gprs连接
								SocketCommunication.getInstance()
										.sendServerTactics(devItem);
							} else {
								MainApplication.TASK_FOR_TACTICS.cancel();
								MainApplication.TASK_FOR_TACTICS = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Scheduled with the arguments 0 and 10L * 1000, which is 10 000.
			MainApplication.TASK_FOR_TACTICS.schedule(0, 10L * 1000);
		}
	}

	/**
	 * 更新设备列表
	 */
	public void updateDeviceAdapter() {
		// The first call creates the adapter and attaches it. Later calls only hand over the list
		// and notify the adapter.
		if (tacticsDeviceAdapter == null) {
			tacticsDeviceAdapter = new TacticsDeviceAdapter(this,
					deviceListCopy);
			deviceGridview.setSelection(0);
			deviceGridview.setAdapter(tacticsDeviceAdapter);
		} else {
			tacticsDeviceAdapter.changeList(deviceListCopy);
			tacticsDeviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新情景列表
	 */
	public void updateTacticsAdapter() {

		// Works like updateDeviceAdapter, but for the scene list.
		if (tacticsInfoAdapter == null) {
			tacticsInfoAdapter = new TacticsInfoAdapter(this, tacticsList);
			tacticsListview.setSelection(0);
			tacticsListview.setAdapter(tacticsInfoAdapter);
		} else {
			tacticsInfoAdapter.changeList(tacticsList);
			tacticsInfoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化控件
	 */
	public void initByFindViewById() {
		tacticsEditDevice = (ImageView) this
				.findViewById(R.id.tactics_edit_time_btn2);
		tacticsListview = (ListView) this.findViewById(R.id.tactics_listview);
		slidingDrawer = (SlidingDrawer) this.findViewById(R.id.slidingdrawer);
		deviceGridview = (GridView) this.findViewById(R.id.device_gridview);
		linearlayoutListView = (LinearLayout) this
				.findViewById(R.id.linearlayout1);
		tacticsWaitTitle = (TextView) this.findViewById(R.id.tactics_wait_title);

		tacticsListview.setOnItemClickListener(this);
		deviceGridview.setOnItemClickListener(this);
		slidingDrawer.setOnDrawerOpenListener(this);
		slidingDrawer.setOnDrawerCloseListener(this);
		// The wait title stays visible until an "updateTactics" reply arrives in handleMessage.
		// While it is visible, adding a scene is refused.
		tacticsWaitTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled, so held-key repeats do not reopen the dialog.
		// Unsaved edits (TACTICS_UPDATE) bring up the save dialog instead of closing, and the key
		// is consumed so that the screen waits for the answer.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (MainApplication.TACTICS_UPDATE) {
				showTacticsSaveDialog(
						getString(R.string.progressDialog_save_tactics_title),
						getString(R.string.progressDialog_save_tactics_message),
						devItem);
				return true;
			} else {
				// Communication resources are released before the screen closes. The key event is
				// still passed to super afterwards.
				mainApplication.closeCommResource();
				closeActivity();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.tactics_device_check:
			// The button's Integer tag is used as its position in deviceListCopy.
			Integer devPosition = (Integer) v.getTag();
			deviceTacticsSet(devPosition, v);
			break;

		case R.id.img_time_task_add:
			if (tacticsWaitTitle.getVisibility() == View.VISIBLE) {
				// 当前处理情景添加和修改状态
				makeLongText(getString(R.string.current_read_tactics));
				return;
			}
			// At most 8 scenes are allowed; with 8 or more already present, the add is refused.
			if (tacticsList != null && tacticsList.size() >= 8) {
				makeLongText(getString(R.string.tactics_add_error));
				return;
			}
			Bundle mBundle = new Bundle();
			// Passes -1 instead of a scene id. List taps in onItemClick pass the tapped scene's
			// id.
			mBundle.putInt("tacticsInfo_id", -1);
			startActivityByParam(TacticsEditActivity.class, mBundle);
			break;

		case R.id.but_timing_click:
			Integer tacticsPosition = (Integer) v.getTag();
			// Flips the reset flag of the scene at the tagged position. TACTICS_UPDATE is then
			// set, so the back key will offer the save dialog, and GroupWidgetActivity is sent
			// "backValueChange".
			if (tacticsList.get(tacticsPosition).isReset()) {
				tacticsList.get(tacticsPosition).setReset(false);
			} else {
				tacticsList.get(tacticsPosition).setReset(true);
			}
			MainApplication.TACTICS_UPDATE = true;
			mainApplication.sendBroadcastToUi(GroupWidgetActivity.class,
					"backValueChange");
			tacticsInfoAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	/**
	 * The dialog opens only when scenes exist and the given view is in the selected state. An
	 * unselected view does nothing, and having no scenes shows a hint.
	 */
	public void deviceTacticsSet(final int devPosition, View v) {
		try {
			if (tacticsList != null && tacticsList.size() > 0) {
				if (v.isSelected()) {
					showTacticsDeviceDialog(devPosition);
				}
			} else {
				makeLongText(getString(R.string.tactics_no_data));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示修改设备情景数值对话框
	 * 
	 * @param devPosition
	 */
	public void showTacticsDeviceDialog(final int devPosition) {
		new CommAlertDialogUtils(this, getResources().getString(
				R.string.string_tactics_title), getResources().getString(
				R.string.string_tactics_message),
				new CommAlertDialogUtils.OnButtonOkClickListener() {
					@Override
					public void onButtonOkClick(int whichButton) {
						// NET_TYPE 3 only shows the no-network text. Other types first record
						// devPosition in TACTICS_LISTVIEW_ITEM, which handleMessage later uses to
						// uncheck that device on "tacticsDevSetSuccess".
						if (MainApplication.NET_TYPE != 3) {
							MainApplication.TACTICS_LISTVIEW_ITEM = devPosition;
							if (MainApplication.NET_TYPE == 1) {
								// The LAN-or-server choice depends on the current device's IP
								// (devItem), not on the IP of the target device at devPosition.
								if (devItem == null
										|| devItem.getDevIp() == null) {
									CachedThreadPool.execute(new Runnable() {
										@Override
										public void run() {
											try {
												// The bounds are checked again inside the pool task,
												// because deviceListCopy can be refilled between the
												// tap and the moment the task runs.
												if (deviceListCopy.size() == 0
														|| devPosition >= deviceListCopy
																.size()) {
													return;
												}
												// 外网控制
												SocketCommunication
														.getInstance()
														.sendServerSaveTactics(
																deviceListCopy
																		.get(devPosition));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} else {
									CachedThreadPool.execute(new Runnable() {
										@Override
										public void run() {
											try {
												if (deviceListCopy.size() == 0
														|| devPosition >= deviceListCopy
																.size()) {
													return;
												}
												// 局域网控制
												SocketCommunication
														.getInstance()
														.sendWifiSaveTactics(
																deviceListCopy
																		.get(devPosition));

												// After the LAN send, the same target is also sent
												// through the server.
												SocketCommunication
														.getInstance()
														.sendServerSaveTactics(
																deviceListCopy
																		.get(devPosition));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							} else if (MainApplication.NET_TYPE == 2) {
								CachedThreadPool.execute(new Runnable() {
									@Override
									public void run() {
										try {
											if (deviceListCopy.size() == 0
													|| devPosition >= deviceListCopy
															.size()) {
												return;
											}
											// 外网控制
											SocketCommunication.getInstance()
													.sendServerSaveTactics(
															deviceListCopy
																	.get(devPosition));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else {
							TacticsInfoActivity.this
									.makeLongText(TacticsInfoActivity.this
											.getString(R.string.no_net_title));
						}
					}
				}) {
		};
	}

	@Override
	public void onDrawerClosed() {
		// The edit icon's selected state follows the drawer, and the scene list is hidden while
		// the drawer is open.
		tacticsEditDevice.setSelected(false);
		linearlayoutListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDrawerOpened() {
		tacticsEditDevice.setSelected(true);
		linearlayoutListView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		switch (arg0.getId()) {
		case R.id.tactics_listview:
			Bundle mBundle = new Bundle();
			// arg2 is the tapped row and indexes tacticsList. Its scene id is passed to the edit
			// screen.
			mBundle.putInt("tacticsInfo_id", tacticsList.get(arg2).getId());
			startActivityByParam(TacticsEditActivity.class, mBundle);
			break;
		case R.id.device_gridview:
			// A tap on a grid cell takes the same path as a tap on that cell's check button, using
			// the button's selected state.
			Button button = (Button) arg1.findViewById(R.id.tactics_device_check);
			deviceTacticsSet(arg2, button);
			break;
		default:
			break;
		}
	}

	@Override
	public void updateUI(Context context, String params, Intent intent) {
		super.updateUI(context, params, intent);
		if (params != null && params.trim().equals("updateTactics")) {
			// 情景更新
			MainApplication.IS_TACTICS_UPDATE_READ = true;
			sendMessage("updateTactics");
		} else if (params != null && params.trim().equals("backUpdate")) {
			// 界面切换更新
			sendMessage("backUpdate");
		} else if (params != null && params.trim().equals("tacticsDevSetSuccess")) {
			// 情景下发成功
			sendMessage("tacticsDevSetSuccess");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Expects msg.obj to be non-null, since toString is called on it without a check.
		if (msg.obj.toString().equals("updateTactics")) {
			// 情景生成更新
			getTacticsData();
			// Hiding the wait title is what lets the add button in onClick work again.
			tacticsWaitTitle.setVisibility(View.GONE);
		} else if (msg.obj.toString().equals("backUpdate")) {
			// 界面切换更新
			getTacticsData();
		} else if (msg.obj.toString().equals("tacticsDevSetSuccess")) {
			// TACTICS_LISTVIEW_ITEM is the position recorded by the last confirmed dialog. An
			// out-of-range value leaves the grid unchanged.
			if (deviceListCopy.size() == 0
					|| MainApplication.TACTICS_LISTVIEW_ITEM >= deviceListCopy
							.size()) {
				return;
			}
			deviceListCopy.get(MainApplication.TACTICS_LISTVIEW_ITEM).setCheck(
					false);
			tacticsDeviceAdapter.notifyDataSetChanged();
		}
	}
}
