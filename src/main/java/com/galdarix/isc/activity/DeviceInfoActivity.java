/*
 * Shows and edits one cached device: its name, type, date, serial, photo, firmware version and
 * power-off memory setting. The version and the memory setting may not be cached yet, so timer
 * tasks held in static MainApplication slots poll the LAN socket and/or the server every 5 s until
 * the DevItem holds them. Each task then posts update_version or update_remember_switch, which
 * handleMessage turns into view updates, as it does for the same strings arriving through
 * updateUI. An OTA upgrade runs Fjshlib on a pool thread under a 15 s timer; the result message or
 * the timeout clears that timer under this activity's lock.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.ics.R;
import com.galdarix.isc.view.RoundImageView;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;
import com.rensabex.Fjshlib;
import com.rensabex.FjshlibListener;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceInfoActivity extends BaseActivity implements FjshlibListener {
	private static final String TAG = "DeviceInfoActivity";

	private int device_id = 0;

	private DevItem devItem = null;

	private ImageButton cameraBtn = null;

	private ImageButton deleteBtn = null;

	private ImageButton photoBtn = null;

	private RoundImageView imgPhoto = null;

	// 定义设备名称
	private EditText deviceName = null;
	// 设置修改设备名称图标
	private ImageView imgEditDevName = null;

	private TextView deviceType = null;

	private TextView deviceDate = null;

	private TextView deviceTextId = null;

	private Fjshlib fjshlib = null;
	
	private TextView deviceRememberState = null;

	private Button deviceRememberStateBtn = null;
	
	private TextView deviceVersion = null;

	private Button deviceVersionBtn = null;

	/**
	 * Version type taken from the first digit of the device version in updateVersion and passed on
	 * to OtaDevice.
	 */
	private int ota_update_type = 0;

	/**
	 * Packed version of the ready OTA image; 0 means none is known, and no upgrade is offered
	 * then.
	 */
	private long otaVersion = 0x0;

	/**
	 * Version string stored on the DevItem after a successful upgrade.
	 */
	private String otaDevVersion = null;

	private String OTA_SUCC = "otaSucc";

	private String OTA_ERROR = "otaError";

	private int otaNum = 0;

	/**
	 * Non-null while an upgrade is pending; the timeout task and closeResource both check and
	 * clear it under this activity's lock.
	 */
	private Timer timer = null;

	private int timeOut = 15000;// 设备升级超时时间

	// 设备名称修改监听
	private TextWatcher textWatcher = new TextWatcher() {
		// Runs on every change, including the setText in getDevice, and stores the text in the
		// shared NEW_DEVICE_NAME. It then tells GroupWidgetActivity whether Back should report a
		// changed name. Names are compared after trimming, so old "Lamp" and new "Lamp " count as
		// unchanged and send "back", as does a null old name.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			MainApplication.NEW_DEVICE_NAME = deviceName.getText().toString();
			
			if(MainApplication.OLD_DEVICE_NAME != null && MainApplication.NEW_DEVICE_NAME != null && !MainApplication.NEW_DEVICE_NAME.trim().equals(MainApplication.OLD_DEVICE_NAME.trim())){
				//如果修改前后设备别名不同则按返回键时返回到前一个界面,并更新设备别名等内容
				mainApplication.sendBroadcastToUi(GroupWidgetActivity.class, "backValueChange");
			}else{
				//否则按返回键时直接返回到前一个界面
				mainApplication.sendBroadcastToUi(GroupWidgetActivity.class, "back");
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		public void afterTextChanged(Editable s) {
			
		}
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);
		
		// Views must be bound before getDevice fills them.
		initByFindViewById();
		getDevice();
	}

	public void initByFindViewById() {
		fjshlib = new Fjshlib(this);
		imgPhoto = (RoundImageView) findViewById(R.id.img_photo);
		deviceName = (EditText) findViewById(R.id.device_name_edit);
		imgEditDevName = (ImageView) findViewById(R.id.img_edit_devname);
		deviceType = (TextView) findViewById(R.id.device_type);
		deviceDate = (TextView) findViewById(R.id.device_date);
		deviceTextId = (TextView) findViewById(R.id.device_id);
		deviceRememberState = (TextView) findViewById(R.id.device_state);
		deviceRememberStateBtn = (Button) findViewById(R.id.device_state_img);
		deviceVersion = (TextView) findViewById(R.id.device_version);
		deviceVersionBtn = (Button) findViewById(R.id.device_version_img);
		
		deviceName.addTextChangedListener(textWatcher);
		
	}//initByFindViewById

	/**
	 * With a cached version the UI is updated at once through update_version. Otherwise a polling
	 * task is created, unless the shared slot already holds one, in which case that task keeps
	 * running and none is added.
	 */
	public void initDeviceVersion() {
		/*判断设备是否需要在线或局域网读取设备版本号*/
		if(devItem.getDevVersion()==null){
			if(MainApplication.TASK_FOR_VERSION == null){
				//从云平台和HL局域网读取设备版本号
			      MainApplication.TASK_FOR_VERSION = new CommTimerTask() {
				  @Override
					public void run() {
					    try {
					    	// NET_TYPE 1 (LAN) queries the device over the local socket when its
					    	// IP is known and also queries the server. NET_TYPE 2 queries only the
					    	// server, and any other value makes the tick do nothing.
					    	if (MainApplication.NET_TYPE == 1) {
								if (devItem.getDevVersion() == null) {
									if (devItem.getDevIp()!=null) {
										//如果有局域网IP地址则用局域网中读取设备版本号
										SocketCommunication.getInstance().sendWifiVersion(devItem);
										SocketCommunication.getInstance().sendServerVersion(devItem);
									} else {
										//判断设备是否已经获得版本号，有版本号则不需要从云平台读取
										if(devItem.getDevVersion()==null){
											SocketCommunication.getInstance().sendServerVersion(devItem);
										}
									}
								} else {
									// Once a reply has set the version, the task posts the UI
									// update, cancels itself and empties the shared slot so a
									// later screen can start a fresh task.
									sendMessage("update_version");
									MainApplication.TASK_FOR_VERSION.cancel();
									MainApplication.TASK_FOR_VERSION = null;
								} // if

							} else if (MainApplication.NET_TYPE == 2) {
								if (devItem.getDevVersion() == null) {
									SocketCommunication.getInstance().sendServerVersion(devItem);
								} else {
									sendMessage("update_version");
									MainApplication.TASK_FOR_VERSION.cancel();
									MainApplication.TASK_FOR_VERSION = null;
								}//if
							}//if
					}catch (Exception e) {
						e.printStackTrace();
					}//try
				};//run
		    };//TimerTask

		      // Runs at once and then every 5 seconds until a version arrives; cancel() ends its
		      // timer thread with it.
		      MainApplication.TASK_FOR_VERSION.schedule(0, 5*1000);
		   }//if
		}else{
			sendMessage("update_version");
		}//if
	}//initDeviceVersion

	/**
	 * Does nothing while the item has no version. The type is the first character of the trimmed
	 * version, so "2.1.3" gives type 2, and that type selects the ready OTA version. Its packed
	 * long goes through bytes into the string kept in otaDevVersion. A first character that is not
	 * a digit makes parseInt throw.
	 */
	public void updateVersion() {

		if (devItem.getDevVersion() != null) {
			// 获取当前版本的版本类型
			ota_update_type = Integer.parseInt(devItem.getDevVersion().trim().substring(0, 1));
			// 根据获取到的设备版本类型来确定准备更新的版本号
			otaVersion = fjshlib.OtaGetReadyVersion(ota_update_type);
			// 转换成字节
			byte[] bytes = mainApplication.toByteArray(otaVersion);
			// 获取版本号
			otaDevVersion = mainApplication.bytesToHexStringForOtaVersion(bytes);
			// 创建一个字符串获取版本号
			String[] devDevVersionStrs = devItem.getDevVersion().trim().split("\\.");

			// An upgrade is offered only when both versions are nonzero and the ready one is
			// larger. Even then the button appears only on the LAN with a connected socket
			// channel, because otaUpdate reaches the device by its IP.
			if (devItem.getDevVersionLong() != 0x0 && otaVersion != 0x0 && otaVersion > devItem.getDevVersionLong()) {
				// 设置设备版本号
				deviceVersion.setText("v" + devItem.getDevVersion().trim());
				if (devItem.getDevIp() != null && devDevVersionStrs != null && MainApplication.NET_TYPE == 1 && devItem.getSocketChannel() != null && devItem.getSocketChannel().isConnected()) {
					// 在局域网中升级
					deviceVersionBtn.setVisibility(View.VISIBLE);
				} else {
					// 不在局域网中时不显示升级按钮
					deviceVersionBtn.setVisibility(View.GONE);
				}//if
			} else {
				// 不需要升级
				deviceVersion.setText("v" + devItem.getDevVersion().trim());
				deviceVersionBtn.setVisibility(View.GONE);
			}//if
			
		}//if
		
	}//updateVersion
	
	/**
	 * The button's selected state mirrors the device's power-off memory flag and decides the
	 * dialog's wording; with no network (NET_TYPE 3) the status text is left as it was.
	 */
	public void updateRememberState() {
			deviceRememberStateBtn.setVisibility(View.VISIBLE);
			deviceRememberStateBtn.setSelected(devItem.isRememberReset());
			if(MainApplication.NET_TYPE!=3){
				if(devItem.isRememberReset()){
					deviceRememberState.setText(getResources().getString(R.string.already_open));
				}else{
					deviceRememberState.setText(getResources().getString(R.string.already_close));
				}
			}
		
		
	}//updateRememberState

	
	/**
	 * Uses the same polling scheme as initDeviceVersion, keyed on isReadRememberReset and the
	 * shared TASK_FOR_REMEMBER slot, and posts update_remember_switch once the setting has been
	 * read.
	 */
	public void initRememberState() {
		
		/*判断设备是否需要在线或局域网读取断电记忆设置*/
		if(!devItem.isReadRememberReset()){
			if(MainApplication.TASK_FOR_REMEMBER == null){
				
				//从云平台和HL局域网读取断电记忆设置
				MainApplication.TASK_FOR_REMEMBER = new CommTimerTask() {
			    				@Override
			    				public void run() {
			    					try {
			    					    	if (MainApplication.NET_TYPE == 1) {
			    								if (!devItem.isReadRememberReset()) {
			    									if (devItem.getDevIp()!=null) {
			    										//如果有局域网IP地址则使用局域网读取断电记忆设置
			    										SocketCommunication.getInstance().sendWifiReadRememberState(devItem);
			    										//从以下信息可知，在局域网可以从云平台和WIfi两个途径读取设备断电记忆设置信息
			    										SocketCommunication.getInstance().sendServerReadRememberState(devItem);
			    									} else {
				    										SocketCommunication.getInstance().sendServerReadRememberState(devItem);
			    									}
			    								} else {
			    									sendMessage("update_remember_switch");
			    									MainApplication.TASK_FOR_REMEMBER.cancel();
			    									MainApplication.TASK_FOR_REMEMBER = null;
			    								}

			    							} else if (MainApplication.NET_TYPE == 2) {
			    								if (!devItem.isReadRememberReset()) {
			    									//从以下信息可知，在云平台中只能从云平台读取设备断电记忆设置信息
				    								SocketCommunication.getInstance().sendServerReadRememberState(devItem);
			    								} else {
			    									sendMessage("update_remember_switch");
			    									MainApplication.TASK_FOR_REMEMBER.cancel();
			    									MainApplication.TASK_FOR_REMEMBER = null;
			    								}
			    							}
			    					}catch (Exception e) {
			    						e.printStackTrace();
			    					}
			    		};
				};

			    		MainApplication.TASK_FOR_REMEMBER.schedule(0, 5*1000);
				   }
		}else{
			sendMessage("update_remember_switch");
		}
		
	}//initRememberState
	
	
	/**
	 * Looks the device up in the cache by the device_id extra, which is 0 when absent; with no
	 * cached item the views stay empty and no polling starts.
	 */
	public void getDevice() {
		
		device_id = this.getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
		
		if (devItem != null) {

			//记录旧设备别名，用于退出时判断设备别名是否有修改
			MainApplication.OLD_DEVICE_NAME = devItem.getDevName();
			// OLD_DEVICE_NAME is set first because this setText fires the text watcher, which then
			// finds the names equal and reports plain "back".
			deviceName.setText(devItem.getDevName());
			
			// Only type code "01" gets a label; other types leave the view as laid out.
			if (devItem.getDevType() != null&&devItem.getDevType().trim().equals("01")) {
				deviceType.setText(getResources().getString(R.string.common_on_off));
			}

			deviceDate.setText(devItem.getInitDate());
			deviceTextId.setText(devItem.getDevSn());

			// A cached bitmap is scaled to 184x184 for the round view. Otherwise one is read from
			// the SD card at that size and cached on the item, so the next visit takes the first
			// branch.
			if (devItem.getDevImg() != null) {
				imgPhoto.setImageBitmap(Bitmap.createScaledBitmap(devItem.getDevImg(), 184, 184, true));

			} else {
				Bitmap bitmap = mainApplication.readBitmapForSDCard(devItem, 184, 184);
				if (bitmap != null) {
					imgPhoto.setImageBitmap(bitmap);
					devItem.setDevImg(bitmap);
				}//if
			}//if
			
			
			//初始化设备版本
			initDeviceVersion();
			
			//初始化设备断电记忆
			initRememberState();
			
		}//if
		
		
		
	}//getDevice

	@Override
	public void FarCallbackFn(String devid, int fncode, Object pdata, int datalen) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On the first Back press the communication resources are released before the page closes,
		// and the event still reaches the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			mainApplication.closeCommResource();
			closeActivity();
		}//if
		
		return super.onKeyDown(keyCode, event);
	}//onKeyDown

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		// Camera and gallery requests are started from the parent GroupWidgetActivity with request
		// codes 1 and 2, so their results reach the parent; the camera writes into the parent's
		// tempFile.
		case R.id.camera_btn:
			Intent intentc = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intentc.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(((GroupWidgetActivity) getParent()).tempFile));
			getParent().startActivityForResult(intentc, 1);
			break;
		case R.id.photo_btn:
			Intent getImage = new Intent(Intent.ACTION_PICK);
			getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			getParent().startActivityForResult(getImage, 2);
			break;
		case R.id.delete_btn:
			// Shows the default drawable, deletes the saved copy and clears the cached bitmap, so
			// getDevice goes back to the SD card path.
			imgPhoto.setImageBitmap(mainApplication.readBitmap(this, R.drawable.new_2_home_4));
			mainApplication.deleteBitmapForSDCard(devItem);
			devItem.setDevImg(null);
			break;
		case R.id.img_edit_devname:
			// 添加弹出提示消息
			makeShortText(getString(R.string.string_device_name_title_message));
			// 设置设备名称输入框可编辑
			deviceName.setFocusableInTouchMode(true);
			deviceName.setFocusable(true);

			// 设置光标位于文字结尾
			Editable etable = deviceName.getText();
			Selection.setSelection(etable, etable.length());

			// 打开键盘输入
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			deviceName.requestFocus();
			break;
		case R.id.device_state_img:
			// 根据不同网络测试
			if (MainApplication.NET_TYPE == 1) {
				// WIFI连接
				showControlRememberStateDialog();
			} else if (MainApplication.NET_TYPE == 2) {
				// 在线连接
				showControlRememberStateDialog();
			} else if (MainApplication.NET_TYPE == 3) {
				// 无网络连接
				makeLongText(getString(R.string.no_net_title));
			}//if
			break;
		case R.id.device_version_img:
			// 根据不同网络测试
			if (MainApplication.NET_TYPE == 1) {
				// WIFI连接
				otaUpdate();
			} else if (MainApplication.NET_TYPE == 2) {
				// 在线连接
				makeLongText(getString(R.string.string_ota_update_net_error_message));
			} else if (MainApplication.NET_TYPE == 3) {
				// 无网络连接
				makeLongText(getString(R.string.no_net_title));
			}//if
			break;
		}//switch
		

	}
	
	
	/**
	 * 显示用户操作断电记忆对话框
	 */
	public void showControlRememberStateDialog(){
		String message = "";
		// The dialog offers to turn the setting off when the button is selected, and on otherwise.
		if(deviceRememberStateBtn.isSelected()){
			message = getString(R.string.progressDialog_device_remember_off_message);
		}else{
			message = getString(R.string.progressDialog_device_remember_on_message);
		}
		new CommAlertDialogUtils(this, getResources().getString(R.string.progressDialog_device_remember_title), message, new CommAlertDialogUtils.OnButtonOkClickListener() {
			@Override
			public void onButtonOkClick(int whichButton) {
				// 根据不同网络测试
				if (MainApplication.NET_TYPE == 1) {
					//局域网
					if(deviceRememberStateBtn.isSelected()){
						MainApplication.REMEMBER_STATE = "OFF";
					}else{
						MainApplication.REMEMBER_STATE = "ON";
					}
					
					if (devItem.getDevIp()!=null) {
						CachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									SocketCommunication.getInstance().sendWifiWriteRememberState(devItem);
									SocketCommunication.getInstance().sendServerWriteRememberState(devItem);
								} catch (Exception e) {
									e.printStackTrace();
								}//try
							}//run
						});
					}else{
						CachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									SocketCommunication.getInstance().sendServerWriteRememberState(devItem);
								} catch (Exception e) {
									e.printStackTrace();
								}//try
							}//run
						});
					}//if
				} else if (MainApplication.NET_TYPE == 2) {
					// 在线
					if(deviceRememberStateBtn.isSelected()){
						MainApplication.REMEMBER_STATE = "OFF";
					}else{
						MainApplication.REMEMBER_STATE = "ON";
					}
					
					CachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								SocketCommunication.getInstance().sendServerWriteRememberState(devItem);
							} catch (Exception e) {
								e.printStackTrace();
							}//try
						}//run
					});//run
				}//if
				
			}//onButtonOkClick
		}){};//CommAlertDialogUtils		
	}//showControlRememberStateDialog	

	@Override
	public void otaUpdate() {

		otaNum = 0;

		startProgressDialog(getString(R.string.progressDialog_ota_message));

		TimerTask task = new TimerTask() {
			public void run() {
				// Runs on the timer thread after timeOut ms (15 s) if no result has cleared the
				// timer first; closeResource takes the same lock on the UI thread.
				synchronized (DeviceInfoActivity.this) {
					if (timer == null) {
						return;
					}
					timer.cancel();
					timer = null;
				}
				makeLongText(getString(R.string.string_ota_update_net_time_out_message));
				stopProgressDialog();
			}//run
		};//TimerTask

		// While a timer exists an upgrade is pending, so a second tap starts no new work, though
		// the progress dialog above is still started again.
		if (timer == null) {
			timer = new Timer();
			// The timeout is armed before the upgrade thread starts, so a stalled OtaDevice call
			// still ends with the timeout message.
			timer.schedule(task, timeOut);// 超过timeOut毫秒后提示升级超时

			CachedThreadPool.execute(new Runnable() {
						public void run() {
							try {
								// The device is registered with the library by serial and IP
								// before OtaDevice runs with the type chosen in updateVersion.
								fjshlib.AddUserDevice(devItem.getDevSn().trim(), devItem.getDevIp());
								
								otaNum = fjshlib.OtaDevice(devItem.getDevIp(), 10000, ota_update_type);
								// A positive count posts success and -1 posts failure; 0 or any
								// other negative value posts nothing, so the dialog stays until
								// the timeout fires.
								if (otaNum > 0) {
									// 返回值正常
									sendMessage(OTA_SUCC);
								} else {
									if (otaNum == -1) {
										// 设备更新失败
										sendMessage(OTA_ERROR);
									}//if
								}//if

							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});// run
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Messages are told apart by their string payload. On success closeResource cancels the
		// pending timeout and the dialog, then the item takes the version prepared in
		// updateVersion and the upgrade button is hidden.
		if (msg.obj.toString().equals(OTA_SUCC)) {
			closeResource();
			// 升级成功
			// 1.更新设备版本号
			devItem.setDevVersion(otaDevVersion);
			devItem.setDevVersionLong(otaVersion);
			// 2.更新界面的版本号文字信息
			deviceVersion.setText("v" + devItem.getDevVersion().trim());
			deviceVersionBtn.setVisibility(View.GONE);
			makeLongText(getString(R.string.ota_version_success));
		} else if (msg.obj.toString().equals(OTA_ERROR)) {
			closeResource();
			// 升级失败
			makeLongText(getString(R.string.ota_version_error));
		} else if (msg.obj.toString().equals("update_version")) {
			updateVersion();
		} else if (msg.obj.toString().equals("update_remember_switch")) {
			updateRememberState();
		}//if
	}//handleMessage

	/**
	 * Shares this activity's lock with the timeout task, so only one of them cancels and clears
	 * the timer; with no timer set it only stops the dialog.
	 */
	public synchronized void closeResource() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}//if
		stopProgressDialog();
	}//closeResource
	
	/**
	 * 页面数据接收UI更新广播器
	 */
	public void updateUI(Context context, String params, Intent intent){
		super.updateUI(context, params, intent);
		
		// Broadcast params matching the two polling results are re-posted as messages, so the
		// views are updated through handleMessage.
		if(params!=null && params.trim().equals("update_version")){
			
			 sendMessage("update_version");
		}else if(params!=null && params.trim().equals("update_remember_switch")){
			
			 sendMessage("update_remember_switch");
		}
		
	}//updateUI

}//class
