/*
 * Runs the one-key setup screen in two stages: it searches the local network for a device, then
 * sends the Wi-Fi name and password to it. A search tap starts a scan task held in the static
 * MainApplication.TASK_FOR_COMMONLINK_SEARCH, and the configure button starts a write on a pooled
 * thread. Both background jobs report only through sendMessage tags ("searchSucc", "exception", or
 * the write's reply text), which handleMessage turns into UI changes. The scan task is cancelled
 * and set to null on success, on Back and in onDestroy, so a later screen can start a new one.
 */
package com.galdarix.isc.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.WifiDevice;
import com.galdarix.ics.R;
import com.galdarix.isc.view.SearchImageView;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加新设备Activity类(一键配置)
 */

public class AddNewDeviceCommonActivity extends BaseActivity{
	private static final String TAG="AddNewDeviceCommonActivity";
	/**手动配置显示—输入Wifi名称文本框EditText*/
	private EditText et_wifi_name_common=null;
	/**手动配置显示—输入Wifi密码文本框EditText*/
	private EditText et_wifi_password_common=null;
	/**手动配置显示—显示密码CheckBox标记*/
	private ImageView cb_display_password_common=null;	
	/**Text搜索设备*/
	private TextView textSearchNewDevice=null;
	/**弹出搜索同步界面*/
	private SearchImageView sycleView=null;
	/**wifi图标*/
	private ImageView wifiPhoto=null;
	/**服务器异常*/
	private String exception="exception";
	/** 搜索成功*/
	private String searchSucc="searchSucc";
	/**选择Wifi网络**/
	private int chooseWifi =0;
	/**获取扫描的Wifi网络的名称的string字符串数组*/
	private String[] wifiStr=null;	
	/**点击配置区域*/
	private RelativeLayout re_search_device_common_01=null;
	/**点击配置按钮 */
	private Button but_configuration_common=null;
	/** Wifi的数据集合*/
	private List<WifiDevice> wdList=new ArrayList<WifiDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_newdevice_common_layout);
		initByFindViewById();
	}
	
	/**
	 * 根据ID获取布局文件控件
	 */
	public void initByFindViewById(){
		et_wifi_name_common=(EditText)findViewById(R.id.et_wifi_name_common);
		et_wifi_password_common=(EditText)findViewById(R.id.et_wifi_password_common);
		cb_display_password_common=(ImageView)findViewById(R.id.cb_display_password_common);
		sycleView=(SearchImageView)findViewById(R.id.img_search_device_common);
		textSearchNewDevice=(TextView)findViewById(R.id.text_search_new_device);
		re_search_device_common_01=(RelativeLayout)findViewById(R.id.re_search_device_common_01);
		but_configuration_common=(Button)findViewById(R.id.but_configuration_common);
		wifiPhoto=(ImageView)findViewById(R.id.wifi_photo);
		sycleView.setImgRes(R.drawable.serch_new_device_foreground03);
		sycleView.setSize(50,35);
		// The spinning search image stays hidden until startSearchDevice shows it, so nothing
		// spins before the first search.
		sycleView.setVisibility(View.GONE);
	    //控制密码强度和显示
		et_wifi_password_common.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The toggle image starts selected to match the masked password text, and a tap passes
		// both views to setPasswordIsDisplay.
		cb_display_password_common.setSelected(true);
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		 case R.id.re_search_device_common_01:
			 // A NET_TYPE outside 0–3 matches no branch, so the click falls through to
			 // super.onClick without a message; the error branches return and skip super.onClick.
			 if(MainApplication.NET_TYPE==1){//当前网络类型为wifi网络
				 startSearchDevice();
			 }else if(MainApplication.NET_TYPE==2){
				 makeShortText(getString(R.string.string_current_wlan_error_message));//WLAN网络错误提示
				 return; 
			 }else if(MainApplication.NET_TYPE==3||MainApplication.NET_TYPE==0){
				 makeShortText(getString(R.string.no_net_title));//网络异常提示
				 return; 
			 }
			break;
		 // The search image is a second target for the same search, and startSearchDevice disables
		 // it while a scan runs, so repeated taps cannot start another.
		 case R.id.img_search_device_common:
			 if(MainApplication.NET_TYPE==1){//当前网络类型为wifi网络
				 startSearchDevice();
			 }else if(MainApplication.NET_TYPE==2){
				 makeShortText(getString(R.string.string_current_wlan_error_message));//WLAN网络错误提示
				 return; 
			 }else if(MainApplication.NET_TYPE==3||MainApplication.NET_TYPE==0){
				 makeShortText(getString(R.string.no_net_title));//网络异常提示
				 return; 
			 }
			break;
		 case R.id.wifi_photo:
			 // The dialog entries come from the "wifiList" array in the static map, and chooseWifi
			 // decides which entry starts selected.
			 if(MainApplication.WIFI_LIST_MAP!=null){
				 /**获取扫描的Wifi网络的名称的数组*/
				 wifiStr=MainApplication.WIFI_LIST_MAP.get("wifiList");
				 /**弹出Wifi网络列表[AlertDialog]*/
				 showAddDeviceDialog();
			 }else{
				 makeShortText(getString(R.string.toast_wifi_list_no));//显示无法获取WiFi列表 信息
			 }
		     break;
		 case R.id.cb_display_password_common:
			 /**显示密码按钮事件[显示密码]*/
		  	 mainApplication.setPasswordIsDisplay(cb_display_password_common,et_wifi_password_common);
			 break;	
		  case R.id.but_configuration_common:
		      // The checks run in order, and the first failure focuses its field and returns, so
		      // at most one message appears; the empty check comes first, so a blank name never
		      // reaches the length checks.
		      if(et_wifi_name_common.getText()==null||et_wifi_name_common.getText().toString().trim().equals("")){
		    	  makeLongText(getString(R.string.toast_wifi_name));//显示Wifi名称 信息
		    	  et_wifi_name_common.setFocusable(true); 
		    	  et_wifi_name_common.requestFocus();  
		    	  return; 
		      }
		     // Length counts characters of the field's text, so a 31-character name passes and a
		     // 32-character one is refused.
		     if(et_wifi_name_common.getText()!=null&&et_wifi_name_common.getText().length()>31){
		    	  makeLongText(getString(R.string.string_wifi_name_error_message));//Wifi网络名称参数错误提示信息 
		    	  et_wifi_name_common.setFocusable(true); 
		    	  et_wifi_name_common.requestFocus();  
		    	  return;
		      }
		     // An empty password passes; only more than 15 characters is refused.
		     if(et_wifi_password_common.getText()!=null&&et_wifi_password_common.getText().length()>15){
		    	  makeLongText(getString(R.string.string_wifi_pwd_error_message));//Wifi网络密码参数错误提示信息 
		    	  et_wifi_password_common.setFocusable(true); 
		    	  et_wifi_password_common.requestFocus();  
		    	  return;
		      }
			  if(MainApplication.NET_TYPE==1){//当前网络类型为wifi网络
				  // The button stays disabled until handleMessage re-enables it on "exception"
				  // through errorOrException or on "searchSucc", or until the screen closes after
				  // "writeSucc".
				  but_configuration_common.setEnabled(false);
				  CachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							//设置全局变量MainApplication.WIFI_NAME 和 MainApplication.WIFI_PWD
							MainApplication.WIFI_NAME= et_wifi_name_common.getText().toString();
							MainApplication.WIFI_PWD= et_wifi_password_common.getText().toString();
						    // The blocking socket write runs on the pooled thread, away from the
						    // UI thread. A non-null reply text is forwarded unchanged as the
						    // message tag, and only "writeSucc" finishes the setup; a null reply
						    // becomes the exception tag.
						    String returnStr=SocketCommunication.getInstance().sendWritePackager();
						    if(returnStr!=null){//发送Socket请求写入协议数据			     
						    	sendMessage(returnStr);
							 }else{
								 sendMessage(exception);
							 }
						} catch (Exception e) {
							e.printStackTrace();
						}
					 }	
				 });
			  }else if(MainApplication.NET_TYPE==2){
				 makeShortText(getString(R.string.string_current_wlan_error_message));//WLAN网络错误提示
				 return; 
			  }else if(MainApplication.NET_TYPE==3||MainApplication.NET_TYPE==0){
				 makeShortText(getString(R.string.string_current_not_net_message));//无网络异常提示
				 return; 
			  }
			   break;
		  default:
			break;
		}
		super.onClick(v);
	}
	
	/**
	 * 弹出wifi设备列表
	 */
	public void showAddDeviceDialog(){
		// The dialog gets the scanned names, the current choice and a title, and its OK callback
		// receives the chosen index.
		new CommAlertDialogUtils(this,this.wifiStr,this.chooseWifi,getResources().getString(R.string.choose_wifi_net), new CommAlertDialogUtils.OnButtonOkClickListener() {
			@Override
			public void onButtonOkClick(int whichButton) {
				chooseWifi =whichButton;
				// Each entry may hold several lines, and only the first becomes the name; for
				// example "A\nB" splits to {"A","B"} and fills in "A".
				String[]strs=wifiStr[whichButton].trim().split("\n");
				/**取选中项的第一行作为Wifi名称*/
				et_wifi_name_common.setText(strs[0]);
				// The password is cleared because it belonged to whatever network was in the field
				// before.
				et_wifi_password_common.setText(null);
			}
		}){
		};
	}
	
	/**
	 * 开启一键配置线程和任务
	 */
	public void startSearchDevice(){
		// Starting a search shows and spins the image, then disables both search targets so the
		// scan cannot be started twice from this screen.
		sycleView.setVisibility(View.VISIBLE);
		sycleView.startCycle();
		/**搜索配置提示*/
		sycleView.setEnabled(false);
		re_search_device_common_01.setEnabled(false);
		textSearchNewDevice.setText(getResources().getString(R.string.text_search_new_device));
		// The choice, both fields and the Wi-Fi list icon are reset, so nothing from an earlier
		// search carries over; the icon returns only after "searchSucc".
		chooseWifi=0;
		et_wifi_name_common.setText(null);
		et_wifi_password_common.setText(null);
		wifiPhoto.setVisibility(View.GONE);
		if(wdList!=null){
			wdList.clear();
		}
		// The task is a static field, so while one exists a new tap does not create a second
		// scanner, and the running one keeps going.
		if(MainApplication.TASK_FOR_COMMONLINK_SEARCH==null){
			MainApplication.TASK_FOR_COMMONLINK_SEARCH = new CommTimerTask(){
				@Override
				public void run() {
					try {
						/**局域网Wifi在线联机设备GET请求动手扫描和判断设备和设备回溯数据包(监听协议)集合[wdList]*/
						// Only a scan that found a device replaces wdList, which handleMessage reads.
						List<WifiDevice> found=SocketCommunication.getInstance().sendReadConfigAndScanPackager();
						if(found!=null&&found.size()>0){//回溯数据包(监听协议)集合个数大于0则搜索到Wifi设备
							wdList=found;
							sendMessage(searchSucc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			};
			// The scan runs at once and then every 2000 ms until searchSucc, the back key or the
			// screen's end cancels the task, with its own Timer thread. A scan with no devices stays
			// silent and waits for the next tick.
			MainApplication.TASK_FOR_COMMONLINK_SEARCH.schedule(0,2000);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		    super.handleMessage(msg);
			// The message object's trimmed text is compared with the tags, and text that matches
			// none of them, such as another write reply, is ignored.
			if(msg.obj.toString().trim().equals(exception)){
				//服务器通讯异常
				errorOrException();
			}else if(msg.obj.toString().trim().equals(searchSucc)){
		         // Setting the field to null after cancel lets the next startSearchDevice create a
		         // fresh task.
		         if(MainApplication.TASK_FOR_COMMONLINK_SEARCH!=null){
					MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
					MainApplication.TASK_FOR_COMMONLINK_SEARCH=null;
				 }
		         sycleView.stopCycle();
		         sycleView.setEnabled(true);
		         but_configuration_common.setEnabled(true);
		         re_search_device_common_01.setEnabled(true);
		         // wdList was replaced with a non-empty result before "searchSucc" was sent, so
		         // index 0 exists; its trimmed MAC is appended to the success text.
		         textSearchNewDevice.setText(getResources().getString(R.string.text_search_new_device_ok)+wdList.get(0).getMac().trim());
		         wifiPhoto.setVisibility(View.VISIBLE);
			}else if(msg.obj.toString().trim().equals("writeSucc")){
		        try {
		        	/**一键配置提示新增设备*/
		        	makeLongText(getString(R.string.string_add_new_device_common_message));
		        	/**成功发送Socket请求写入协议数据位置置为true*/
		        	MainApplication.COMMON_INSERT=true;
	        		MainApplication.COMMON_INSERT_COUNT=0;
	        		/**向SharedPreferences中保存该Wifi络名和密码*/
					mainApplication.saveWifiInfo(et_wifi_name_common.getText().toString(),et_wifi_password_common.getText().toString());
				    /**关闭搜索和配置图片和Activity信息并返回上一级界面*/
		        	closeActivity();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * 服务器异常或通讯异常
	 */
	public void errorOrException(){
		// Puts the screen back to its idle state after a failed write: the search stops, all three
		// controls are re-enabled, and the choice, both fields and the list icon are cleared.
		sycleView.stopCycle();
		sycleView.setEnabled(true);
		but_configuration_common.setEnabled(true);
		re_search_device_common_01.setEnabled(true);
		textSearchNewDevice.setText(getResources().getString(R.string.tex_no_SmsData_div));
		chooseWifi =0;
		wifiPhoto.setVisibility(View.GONE);
		et_wifi_name_common.setText(null);
		et_wifi_password_common.setText(null);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press, with repeat count 0, cancels the scan and closes; the event
		// is still passed to super.onKeyDown afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(MainApplication.TASK_FOR_COMMONLINK_SEARCH!=null){
				MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
				MainApplication.TASK_FOR_COMMONLINK_SEARCH=null;
			}
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onDestroy() {
		// The search ends with the screen however it closes, so the next screen can start one.
		if(MainApplication.TASK_FOR_COMMONLINK_SEARCH!=null){
			MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
			MainApplication.TASK_FOR_COMMONLINK_SEARCH=null;
		}
		// The search image's bitmap is recycled only if it is present and not yet recycled, which
		// avoids a second recycle.
		Bitmap bitmap=sycleView.getSrc();
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
		}
		super.onDestroy();
	}
	
	
}
