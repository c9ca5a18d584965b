/*
 * Home screen that lists the user's sockets from mainApplication.getDeviceInfo, keeps that list
 * fresh and sends switch commands for it. A broadcast receiver and a 500 ms network poller both
 * pass short strings that handleMessage compares, and scroll events refresh device images for the
 * visible range. handleMessage reloads the list and restarts the background status poll, and it
 * resets device sockets and retry counters when the network type changes. The static NET_TYPE (1
 * after Wi-Fi, 2 after mobile data, 3 with no network) decides which senders each action uses. The
 * poller and a 30 s software version task are kept in static MainApplication fields, and each is
 * created only while its field is null.
 */
package com.galdarix.isc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.NewHomePageAdapter;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.NetworkCheck;
import com.galdarix.util.SocketCommunication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class NewHomePageActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private static final String TAG = "NewHomePageActivity";
	private NewHomePageAdapter deviceAdapter = null;
	/**
	 * Replaced, not edited, by getDeviceData, so background runnables read whichever list this
	 * field holds when they run.
	 */
	private List<DevItem> deviceList = new ArrayList<DevItem>();
	private ListView deviceListview = null;
	private ImageView not_device_hint = null;
	private RelativeLayout netTitle = null;
	/**
	 * currentPosition and totalItemSum bound the rows passed to updateDeviceBitmap; onScroll keeps
	 * them current.
	 */
	private int currentPosition = 0;
	private int visibleItemCount = 0;
	private int totalItemSum = 0;
	private NetworkCheck networkCheck = null;
	
	/**
	 * 下载插座数据成功加设备至组广播接收器
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {  
        @Override
        public void onReceive(Context context, Intent intent) {  
                 // Broadcasts use this class's name as action; the PARAMS extra picks one of three
                 // messages, and a null or unknown value is ignored.
                 String params = intent.getStringExtra(MainApplication.PARAMS);//action  
                 if(params != null && params.trim().equals("dataDownloadSuccess")){
                	 sendMessage("dataDownloadSuccess");
                 }else if(params != null && params.trim().equals("update_switch")){
                	 sendMessage("update_switch");
                 }else if(params != null && params.trim().equals("onceAgainRobin")){
                	 sendMessage("onceAgainRobin");
                 }
        }  
	};  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_home_page);
		// initByFindViewById must run first, because getDeviceData, startAnimation and the network
		// poller use the views and the NetworkCheck it sets up.
		initByFindViewById();
		getDeviceData();
		registerBroadcast();
		startAnimation(not_device_hint);
		startDeviceRobinThread();
		initSoftWareUpdateTask();
		// TASK_FOR_NET is static on MainApplication and onDestroy cancels it, so a recreated home
		// screen starts its own 500 ms network poller and no second one runs beside it.
		if(MainApplication.TASK_FOR_NET == null){
			controlNet();
		}
	}
	
	/**
	 * 控制网络的设置和传送消息 
	 */
	public void controlNet(){
		// Runs on the Timer's own thread every 500 ms, so it only records IS_WIFI and IS_3G, stops
		// the device UDP task off Wi-Fi and passes a string on; view changes and socket resets
		// happen in handleMessage.
		MainApplication.TASK_FOR_NET = new CommTimerTask() {  
		         @Override
		         public void run() {  
		              	try{
		              		// Wi-Fi wins when both checks report true.
		              		MainApplication.IS_WIFI = networkCheck.isWifi();
					   		MainApplication.IS_3G = networkCheck.is3G();
					   		if(MainApplication.IS_WIFI){
					   			sendMessage("isWifi");
					   		}else if(MainApplication.IS_3G){
					   			sendMessage("is3G");
					   			if(MainApplication.TASK_FOR_DEV_UDP != null){
	      		     					MainApplication.TASK_FOR_DEV_UDP.cancel();
	      		     					MainApplication.TASK_FOR_DEV_UDP = null;
					   			}
					   		}else{
					   			sendMessage("notNet");
					   			if(MainApplication.TASK_FOR_DEV_UDP != null){
	       		     					MainApplication.TASK_FOR_DEV_UDP.cancel();
	       		     					MainApplication.TASK_FOR_DEV_UDP = null;
					   			}
					   		}
					   	}catch(Exception e){
					   		e.printStackTrace();
					   	}
		         } 
		   }; 
		   // The first run is immediate; the task is kept in TASK_FOR_NET so onDestroy can cancel
		   // it.
		   Timer timer = new Timer(); 
		   timer.schedule(MainApplication.TASK_FOR_NET, 0, 500); 
	}
	
	/**
	 * 初始化软件更新任务
	 */
	public void initSoftWareUpdateTask(){
		// Created only while no version reply has succeeded and no task exists, so returning to
		// this screen does not start a second one.
		if(!MainApplication.IS_SOFTWARE_SUCCESS && MainApplication.TASK_FOR_SOFTWARE_VERSION == null){
			MainApplication.TASK_FOR_SOFTWARE_VERSION = new CommTimerTask() {  
				@Override
				public void run() {  
				   	try{
   	       		// Nothing is sent while NET_TYPE is 3, but the task keeps ticking every 30 s until
   	       		// IS_SOFTWARE_SUCCESS turns true, then cancels itself and clears the field.
   	       		if(MainApplication.NET_TYPE != 3){
		   				if(!MainApplication.IS_SOFTWARE_SUCCESS){
		   					SocketCommunication.getInstance().sendSoftWareVersion();
		   				}else{
		   					MainApplication.TASK_FOR_SOFTWARE_VERSION.cancel();
		   					MainApplication.TASK_FOR_SOFTWARE_VERSION = null;
		   				}
	   				}
   				}catch(Exception e){
   					e.printStackTrace();
   				}
   		} }; 
   		Timer timer = new Timer(); 
   		timer.schedule(MainApplication.TASK_FOR_SOFTWARE_VERSION, 0, 30*1000); 
		}
	}
	
	/**
	 * 注册广播
	 */
	public void registerBroadcast(){
		// Senders must use this class's name as the intent action to reach the receiver.
		IntentFilter filter = new IntentFilter(NewHomePageActivity.class.getName());   
	    registerReceiver(broadcastReceiver, filter); 
	}
	
	/**
	 * 消息传递的处理
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try{
			// Each branch matches one string posted by the receiver, the network poller or
			// updateDeviceBitmap, which is handed this screen's handler.
			if(msg.obj.toString().trim().equals("dataDownloadSuccess")){
				// Fresh data: reload and re-sort the list, refresh images for the visible rows,
				// reset the devices' online state, then poll them again.
				getDeviceData();
				updateDeviceBitmap(NewHomePageActivity.this,currentPosition,totalItemSum,deviceList,handler);
				mainApplication.resetDeviceOnline(deviceList);
				startDeviceRobinThread();
			}else if(msg.obj.toString().trim().equals("update_switch")){
				getDeviceData();
			}else if(msg.obj.toString().trim().equals("onceAgainRobin")){
				// Used after a network change; the no-network bar is hidden before polling
				// restarts.
				netTitle.setVisibility(View.GONE);
				mainApplication.resetDeviceOnline(deviceList);
				startDeviceRobinThread();
			}else if(msg.obj.toString().trim().equals(MainApplication.UPDATE_BITMAP)){
				deviceAdapter.changeList(deviceList);
				deviceAdapter.notifyDataSetChanged();
			}else if(msg.obj.toString().trim().equals("isWifi")){
				// Reconnect work runs only when the type changes from another known one; 0 skips
				// it, so that report only records the type. NET_TYPE is set at the end of the
				// branch, so this test sees the previous type: e.g. 2 then isWifi gives a toast,
				// socket reset, zeroed counters, a new poll and NET_TYPE 1.
				if(MainApplication.NET_TYPE != 1 
					&& MainApplication.NET_TYPE != 0){
					makeLongText(getResources().getString(R.string.wifi_connect_success) + mainApplication.getWifiName());
					mainApplication.resetDeviceSocket(mainApplication.getDeviceInfo(false));
					// Retry counters start again from zero on the new network.
					MainApplication.REQUEST_IP_COUNT = 0;
					MainApplication.DOMAIN_COUNT = 0;
					MainApplication.SOCKET_COUNT = 0;
					MainApplication.DEVICE_CURRENT_UPDATE = false;
					sendMessage("onceAgainRobin");
				}
				// The device OTA check starts on Wi-Fi if none is running; mobile data and no
				// network cancel it below.
				if(MainApplication.TASK_FOR_DEVICE_VERSION_OTA == null)
   					checkDeviceVersionOtaUpdate();
				if(netTitle.getVisibility() == View.VISIBLE){
					netTitle.setVisibility(View.GONE);
				}
				MainApplication.NET_TYPE = 1;
			}else if(msg.obj.toString().trim().equals("is3G")){
				if(MainApplication.NET_TYPE != 2  
						&& MainApplication.NET_TYPE != 0){
					if(MainApplication.PROVIDER_NAME != null)
						makeLongText(getResources().getString(R.string.g3_connect_success) + MainApplication.PROVIDER_NAME + 
								getResources().getString(R.string.g3_connect_net_success));
					mainApplication.resetDeviceSocket(mainApplication.getDeviceInfo(false));
					MainApplication.REQUEST_IP_COUNT = 0;
					MainApplication.DOMAIN_COUNT = 0;
					MainApplication.SOCKET_COUNT = 0;
					// Posts otaOver and cancels the OTA task, so device OTA checks stop off Wi-Fi.
					sendMessage(otaOver);
					if(MainApplication.TASK_FOR_DEVICE_VERSION_OTA != null){
   						MainApplication.TASK_FOR_DEVICE_VERSION_OTA.cancel();
   						MainApplication.TASK_FOR_DEVICE_VERSION_OTA = null;
   					}
					sendMessage("onceAgainRobin");
				}
				if(netTitle.getVisibility() == View.VISIBLE){
					netTitle.setVisibility(View.GONE);
				}
				MainApplication.NET_TYPE = 2;
			}else if(msg.obj.toString().trim().equals("notNet")){
				if(MainApplication.NET_TYPE != 3	
						&& MainApplication.NET_TYPE != 0){
					// Both open connections are closed and their statics cleared before device
					// sockets are reset.
					if(SocketCommunication.SERVER_SOCKET != null){
						tcpClient.closeSocket(SocketCommunication.SERVER_SOCKET_TYPE);
						SocketCommunication.SERVER_SOCKET = null;
					}
					if(SocketCommunication.WIFI_SOCKET != null){
						tcpClient.closeSocket(SocketCommunication.WIFI_SOCKET_TYPE);
						SocketCommunication.WIFI_SOCKET = null;
					}
					mainApplication.resetDeviceSocket(mainApplication.getDeviceInfo(false));
					makeLongText(getResources().getString(R.string.toast_socket_error));
					MainApplication.REQUEST_IP_COUNT = 0;
					MainApplication.DOMAIN_COUNT = 0;
					MainApplication.SOCKET_COUNT = 0;
					sendMessage(otaOver);
					if(MainApplication.TASK_FOR_DEVICE_VERSION_OTA != null){
						MainApplication.TASK_FOR_DEVICE_VERSION_OTA.cancel();
						MainApplication.TASK_FOR_DEVICE_VERSION_OTA = null;
					}
					netTitle.setVisibility(View.VISIBLE);
				}
				// Runs on every notNet tick, not only on a change, so the bar comes back if
				// anything hid it.
				if(netTitle.getVisibility() == View.GONE){
					netTitle.setVisibility(View.VISIBLE);
				}
				MainApplication.NET_TYPE = 3;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (broadcastReceiver != null) { 
			unregisterReceiver(broadcastReceiver); 
		} 
		// The network poller posts to this screen's handler, so the next home screen starts its own.
		if(MainApplication.TASK_FOR_NET != null){
			MainApplication.TASK_FOR_NET.cancel();
			MainApplication.TASK_FOR_NET = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The bar follows the last recorded type, because the poller keeps running while this
		// screen is hidden.
		if(MainApplication.NET_TYPE == 3){
			netTitle.setVisibility(View.VISIBLE);
		}else{
			netTitle.setVisibility(View.GONE);
		}
		// Reload the list, run the group upload check, then refresh images for the last known
		// visible range.
		getDeviceData();
		submitLocalData();
		updateDeviceBitmap(NewHomePageActivity.this,currentPosition,totalItemSum,deviceList,handler);
	}
	
	/**
	 * 启动设备轮询获取电流、电压、开关
	 */
	public synchronized void startDeviceRobinThread(){
		CachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				try{
					// Three rounds over the list, pausing 100 ms after each polled device and 2 s
					// after each round; four offline devices on Wi-Fi make a round of about 2.4 s
					// and the whole poll about 7.2 s.
					for(int i=0;i<3;i++){
						if(deviceList != null){
							for(int y = 0;y<deviceList.size();y++){
								DevItem devItem = deviceList.get(y);
								// Only devices not yet live are queried: on Wi-Fi one with a local
								// IP is asked both directly and through the server, one without
								// only through the server.
								if(MainApplication.NET_TYPE == 1){
									if(devItem.getDevIp() != null && !devItem.isLive()){
										SocketCommunication.getInstance().sendWifiVoltageAndCurrent(devItem);
										SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
									}else if(!devItem.isLive()){
										SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
									}
								}else if(MainApplication.NET_TYPE == 2){
									if(!devItem.isLive()){
										SocketCommunication.getInstance().sendServerVoltageAndCurrent(devItem);
									}else{
										// Live devices on mobile data are skipped without the 100
										// ms pause.
										continue;
									}
								}else{
									// With no network the inner loop stops, but the 2 s pause and
									// the remaining rounds still run.
									break;
								}
								Thread.sleep(100);
							}
							Thread.sleep(2000);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				} 
			}
		});
	}
	
	/**
	 * 判断时候是上传组至服务器,如果不是发送命令询问服务器是否存在
	 */
	public void submitLocalData() {
		CachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				try{
					Log.i(TAG, "test submitLocalData come in");
					// Only the group's creator, and only while a network is present, triggers the
					// upload check.
					if(MainApplication.PHONE != null && MainApplication.GROUP_ITEM != null 
						&& MainApplication.PHONE.trim().equals(MainApplication.GROUP_ITEM.getCreateUser()) && MainApplication.NET_TYPE != 3){
						boolean isUpload = mainApplication.getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload");
						Log.i(TAG, "test isUpload:" + isUpload);
						Log.i(TAG, "test IS_DOWNLOAD_SUCCESS:" + MainApplication.IS_DOWNLOAD_SUCCESS);
						// Asks the server whether the group exists only when it has not been
						// uploaded yet and the download finished.
						if(!isUpload && MainApplication.IS_DOWNLOAD_SUCCESS){
							SocketCommunication.getInstance().sendCheckIsCreate();
						}
					}
				}catch(Exception e){
					// Any failure in the check drops the server connection.
					if(SocketCommunication.SERVER_SOCKET != null){
						tcpClient.closeSocket(SocketCommunication.SERVER_SOCKET_TYPE);
						SocketCommunication.SERVER_SOCKET = null;
					}
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * 初始化页面
	 */
	public void initByFindViewById(){
		networkCheck = new NetworkCheck(this);
		not_device_hint = (ImageView)findViewById(R.id.img_not_device_data);
		netTitle = (RelativeLayout)findViewById(R.id.layout_title_not_net);
		deviceListview = (ListView)findViewById(R.id.device_listview);
		// The hint image shows whenever the adapter is empty, and clicking it adds a device.
		deviceListview.setEmptyView(not_device_hint);
	}
	
	public void getDeviceData() {
		// Null or empty results become a new empty list, so later code never sees null; non-empty
		// lists are sorted by DevItem's natural order.
		deviceList = mainApplication.getDeviceInfo(false);
		if(deviceList != null && deviceList.size() > 0){
			Collections.sort(deviceList);
		}else{
			deviceList = new ArrayList<DevItem>();
		}
		updateAdapter();
		// Set on every call; the listener is this activity.
		deviceListview.setOnScrollListener(this);
	}
	
	/**
	 * 更新Adapters
	 */
	public void updateAdapter(){
		// The adapter is built once; later calls hand it the new list because deviceList is a new
		// object after each reload.
		if(deviceAdapter == null){
			deviceAdapter = new NewHomePageAdapter(NewHomePageActivity.this, deviceList);
			deviceListview.setSelection(0);
			deviceListview.setAdapter(deviceAdapter);
		}else{
			deviceAdapter.changeList(deviceList);
			deviceAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		currentPosition = firstVisibleItem;
		// A zero count from the list stores 7 as the window size.
		if(visibleItemCount == 0){
			this.visibleItemCount = 7;
		}
		// E.g. first visible row 4 and a stored size of 7 give totalItemSum 11.
		totalItemSum = currentPosition + this.visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Images are loaded only when scrolling stops, for the range last reported by onScroll.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			updateDeviceBitmap(NewHomePageActivity.this,currentPosition,totalItemSum,deviceList,handler);
			break;
		}
	}
	
	/**
	 * 设备界面的button的触发事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
		case R.id.home_member:
			startActivity(HomeMemberActivity.class);
			break;
		case R.id.help:
			startActivity(HelpMenuActivity.class);
			break;
		case R.id.layout_title_not_net:
			startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			break;
		case R.id.img_not_device_data:
			addDevice();
			break;
		case R.id.add_new_device:
			addDevice();
			break;
		case R.id.lin_device_new1:
			deviceTouchInfo(v);
			break;
		case R.id.device_image:
			deviceTouchInfo(v);
			break;
		case R.id.device_state:
			// The tag holds the row index into deviceList.
			final Integer curPosition  = (Integer) v.getTag();
			// Offline devices (net type 0) only get a toast; otherwise the new state is the
			// opposite of the view's selected state, so a selected switch sends OFF.
			if(MainApplication.NET_TYPE == 1){
				if(deviceList.get(curPosition).getDevNetType() == 0){
					makeShortText(deviceList.get(curPosition).getDevName() + getString(R.string.string_device_off_online_message));
				}else if(deviceList.get(curPosition).getDevIp() != null){
					if(v.isSelected()){
						MainApplication.SWITCH_STATE = "OFF";
					}else{
						MainApplication.SWITCH_STATE = "ON";
					}
					// With a local IP on Wi-Fi the command goes both directly and through the
					// server; sends run on the pool so socket I/O stays off the main thread.
					CachedThreadPool.execute(new Runnable(){
						@Override
						public void run() {
							try{
								SocketCommunication.getInstance().sendWifiControlOnOff(deviceList.get(curPosition));
								SocketCommunication.getInstance().sendServerControlOnOff(deviceList.get(curPosition));
							}catch(Exception e){
								e.printStackTrace();
							} 
						}
					});
				}else{
					if(v.isSelected()){
						MainApplication.SWITCH_STATE = "OFF";
					}else{
						MainApplication.SWITCH_STATE = "ON";
					}
					CachedThreadPool.execute(new Runnable(){
						@Override
						public void run() {
							try{
								SocketCommunication.getInstance().sendServerControlOnOff(deviceList.get(curPosition));
							}catch(Exception e){
								e.printStackTrace();
							} 
						}
					});
				}
				break;
			}else if(MainApplication.NET_TYPE == 2){
				if(deviceList.get(curPosition).getDevNetType() == 0){
					makeShortText(deviceList.get(curPosition).getDevName() + getString(R.string.string_device_off_online_message));
				}else{
					if(v.isSelected()){
						MainApplication.SWITCH_STATE = "OFF";
					}else{
						MainApplication.SWITCH_STATE = "ON";
					}
					CachedThreadPool.execute(new Runnable(){
						@Override
						public void run() {
							try{
								SocketCommunication.getInstance().sendServerControlOnOff(deviceList.get(curPosition));
							}catch(Exception e){
								e.printStackTrace();
							} 
						}
					});
				}
				break;
			}else{
				// With no network nothing is sent and the toast says so.
				makeLongText(getString(R.string.no_net_title));
			}
			break;
		}
	}
	
	/**
	 * 点击插座界面的事件处理
	 * @param view
	 */
	public void deviceTouchInfo(View view){
		// Opens the detail screen with this row's device id under device_id.
		Integer position = (Integer) view.getTag();
		Bundle mBundle = new Bundle();
		mBundle.putInt("device_id", deviceList.get(position).getId());
		startActivityByParam(GroupWidgetActivity.class, mBundle);
	}
	
	/**
	 * 添加新设备和新设备的响应
	 */
	public void addDevice(){
		// Adding is allowed when no group exists yet or the logged-in phone created it; other
		// members only get a toast.
		if (MainApplication.GROUP_ITEM == null) {
			startActivity(AddNewDeviceActivity.class);
		} else if (MainApplication.GROUP_ITEM != null && MainApplication.PHONE != null
				&& MainApplication.PHONE.equals(MainApplication.GROUP_ITEM.getCreateUser())) {
			startActivity(AddNewDeviceActivity.class);
		} else {
			makeLongText(getString(R.string.device_add_no_authority));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first press, not key repeats, opens the exit dialog, and the key is consumed so
		// the screen waits for the answer.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
