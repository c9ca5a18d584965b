/*
 * Runs the EasyLink setup screen, filling the name and password from the current Wi-Fi and saved
 * preferences and then sending them through MainApplication.FIRST_CONFIG. The configure button
 * saves the values, sets the static IS_EASY_LINK flag and starts a pooled loop that transmits once
 * and then advances a simulated progress bar once per second. The loop and the UI talk only
 * through the shared progress field and sendMessage tags, which handleMessage turns into bar
 * updates and a timeout notice. The run ends when progress reaches 100, or when updateUI gets
 * "insert_device_success", or when onDestroy clears the flag; both the timeout and the success
 * path go through addNewDevicetimeOutOrSuccess.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;

/**
 * 添加新设备Activity类(EasyLink配置)
 */

public class AddNewDeviceEasyLinkActivity extends BaseActivity{
	private static final String TAG="AddNewDeviceEasyLinkActivity";
	/**手动配置显示—输入Wifi名称文本框EditText*/
	private EditText et_wifi_name_easylink=null;
	/**手动配置显示—输入Wifi密码文本框EditText*/
	private EditText et_wifi_password_easylink=null;
	/**手动配置显示—显示密码CheckBox标记*/
	private ImageView cb_display_password_easylink=null;
	private ProgressBar progressBar=null;
	/**显示进度值*/
	private TextView progressBarText=null;
	private TextView progressBarWaitText=null;
	/**
	 * The worker thread writes this value (0–100) and handleMessage reads it on the UI thread to
	 * draw the bar.
	 */
	private int progress=0;
	/**进度值*/
	private String progressValue="progressValue";
	/**进度完成值*/
	private String progressSucc="progressSucc";
	/**easyLink配置成功*/
	private String easyLinkSucc="easyLinkSucc";
	/**点击配置按钮 */
	private Button but_configuration_easylink=null;
	/**模拟一键配置进度条*/
	private int step=1;
	/** 模拟进度条累计值*/
	private int progressPerStep=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_newdevice_easylink_layout);
		// Clearing the static flag at creation ends any loop from an earlier screen, since that
		// loop re-checks it on each pass.
		MainApplication.IS_EASY_LINK=false;
		initByFindViewById();
		getWifiNameAndPwd();
	}
	
	/**
	 * 根据ID获取布局文件控件
	 */
	public void initByFindViewById(){
		et_wifi_name_easylink=(EditText)findViewById(R.id.et_wifi_name_easylink);
		et_wifi_password_easylink=(EditText)findViewById(R.id.et_wifi_password_easylink);
		cb_display_password_easylink=(ImageView)findViewById(R.id.cb_display_password_easylink);
		but_configuration_easylink=(Button)findViewById(R.id.but_configuration_easylink);
		progressBar=(ProgressBar)findViewById(R.id.progressBar_search_device_easylink);
		progressBarText=(TextView)findViewById(R.id.text_progressBar_show);
		progressBarWaitText=(TextView)findViewById(R.id.text_progressBar_await);
		// The loop caps progress at getMax(), so this 100 is the end point of the simulated run.
		progressBar.setMax(100);
	    //控制密码强度和显示
		et_wifi_password_easylink.setTransformationMethod(PasswordTransformationMethod.getInstance());
		cb_display_password_easylink.setSelected(true);
	}
	
	/**
	 * 获取路由器的名称和密码
	 */
	public void getWifiNameAndPwd(){
		 /**获取当前手机连接Wifi的名称*/
		  String wifiName=mainApplication.getWifiName();
		  String wifiNameBySharedPreferences=mainApplication.getSharedPreferences("WIFI", "wifiName");
		  String wifiPwdBySharedPreferences=mainApplication.getSharedPreferences("WIFI", "wifiPwd");
		  // There are four cases. If the saved name and the current network are both known but
		  // differ, only the current name is filled in. If they match, or only the saved name is
		  // known, the saved name and password are filled in. If no saved name exists, the current
		  // name alone is used.
		  if(wifiNameBySharedPreferences!=null&&wifiName!=null&&!wifiNameBySharedPreferences.trim().equals(wifiName.trim())){
			  /**保留Wifi名称,但是清空Wifi密码*/
			  updateRouterName(et_wifi_name_easylink,wifiName);
		  }else if(wifiNameBySharedPreferences!=null&&wifiName!=null&&wifiNameBySharedPreferences.trim().equals(wifiName.trim())){
			   /**从SharedPreferences中获取Wifi网络的名称和密码(保留Wifi名称和密码不变)*/
			   updateRouterNameAndPwd(et_wifi_name_easylink,et_wifi_password_easylink,wifiNameBySharedPreferences,wifiPwdBySharedPreferences);
		        // Masking is applied again only when a non-blank saved password was filled in.
		        if(wifiPwdBySharedPreferences!=null&&!wifiPwdBySharedPreferences.trim().equals("")){
		        	//控制密码强度和显示
		        	et_wifi_password_easylink.setTransformationMethod(PasswordTransformationMethod.getInstance());
			        cb_display_password_easylink.setSelected(true);
		        }
		  }else if(wifiNameBySharedPreferences!=null){
			   /**从SharedPreferences中获取Wifi网络的名称和密码(保留Wifi名称和密码不变)*/
			   updateRouterNameAndPwd(et_wifi_name_easylink,et_wifi_password_easylink,wifiNameBySharedPreferences,wifiPwdBySharedPreferences);
			   if(wifiPwdBySharedPreferences!=null&&!wifiPwdBySharedPreferences.trim().equals("")){
		        	//控制密码强度和显示
		        	et_wifi_password_easylink.setTransformationMethod(PasswordTransformationMethod.getInstance());
			        cb_display_password_easylink.setSelected(true);
		        }
		  }else {
			 /**保留Wifi名称,但是清空Wifi密码*/
			 updateRouterName(et_wifi_name_easylink,wifiName);   
		  }	       
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		 case R.id.cb_display_password_easylink:
			 /**显示密码按钮事件[显示密码]*/
		  	 mainApplication.setPasswordIsDisplay(cb_display_password_easylink,et_wifi_password_easylink);
			 break;	
		 case R.id.but_configuration_easylink:
		      if(et_wifi_name_easylink.getText()==null||et_wifi_name_easylink.getText().toString().trim().equals("")){
		    	  makeLongText(getString(R.string.toast_wifi_name));//显示Wifi名称 信息
		    	  et_wifi_name_easylink.setFocusable(true); 
		    	  et_wifi_name_easylink.requestFocus();  
		    	  return; 
		      }
		      if(et_wifi_name_easylink.getText()!=null&&et_wifi_name_easylink.getText().length()>31){
		    	  makeLongText(getString(R.string.string_wifi_name_error_message));//Wifi网络名称参数错误提示信息 
		    	  et_wifi_name_easylink.setFocusable(true); 
		    	  et_wifi_name_easylink.requestFocus();  
		    	  return;
		      }
		      if(et_wifi_password_easylink.getText()!=null&&et_wifi_password_easylink.getText().length()>15){
		    	  makeLongText(getString(R.string.string_wifi_pwd_error_message));//Wifi网络密码参数错误提示信息 
		    	  et_wifi_password_easylink.setFocusable(true); 
		    	  et_wifi_password_easylink.requestFocus();  
		    	  return;
		      }
			  if(MainApplication.NET_TYPE==1){//当前网络类型为wifi网络
				  /**保存Wifi网络名称和密码*/
				  mainApplication.saveWifiInfo(et_wifi_name_easylink.getText().toString().trim(),et_wifi_password_easylink.getText().toString().trim());
				  // The flag must be true before sendPacketData starts, because the worker loop
				  // runs only while it holds.
				  MainApplication.IS_EASY_LINK=true;
				  but_configuration_easylink.setEnabled(false);
				  sendPacketData();
			  }else if(MainApplication.NET_TYPE==2){
				  makeShortText(getString(R.string.string_current_wlan_error_message));//WLAN网络错误提示
				  return; 
			  }else if(MainApplication.NET_TYPE==3||MainApplication.NET_TYPE==0){
				  makeShortText(getString(R.string.no_net_title));//网络异常提示
				  return; 
			  }
			   break;
		  default:
				break;
		}
		super.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The add screen that holds this page handles Back as its title's back button does: it
			// stops the search and the configuration and its task, and closes.
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A configuration still sending ends with the screen however it closes.
		MainApplication.IS_EASY_LINK=false;
		if(MainApplication.FIRST_CONFIG!=null){
			MainApplication.FIRST_CONFIG.stopTransmitting();
		}
		super.onDestroy();
	}

	
	/**
	 * Resets the step counters and starts the worker that drives the transmission and the bar; it
	 * does not reset progress itself.
	 */
	private void sendPacketData(){
		step=1;
		/**初始化进度条累加值*/
		progressPerStep=2;
		/**发送配置信息*/
		/**esylink成功发送Socket请求写入协议数据位置置为true*/
    	MainApplication.EASY_LINK_INSERT=true;
    	// These static flags are raised for the run, and addNewDevicetimeOutOrSuccess lowers them
    	// again.
    	MainApplication.EASY_LINK_INSERT_COUNT=0;
    	CachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop exits only when IS_EASY_LINK turns false, which the else branch,
					// addNewDevicetimeOutOrSuccess, updateUI, onCreate or onDestroy can do.
					while(MainApplication.IS_EASY_LINK){
						if(progress<progressBar.getMax()){
								// The settings are transmitted once, on the pass where progress is
								// still 0, as UTF-8 bytes of the trimmed name and password; later
								// passes only advance the bar.
								if(progress==0){
									/**自动配置模块[EasyLink配置]*/
									MainApplication.FIRST_CONFIG.transmitSettings(et_wifi_name_easylink.getText().toString().trim().getBytes("utf-8"),et_wifi_password_easylink.getText().toString().trim().getBytes("utf-8"),null);
								}
								// Progress is progressPerStep times step, capped at the bar maximum.
								// For example, step 50 gives 2 × 50 = 100, so the bar reaches 100
								// after about 50 one-second ticks.
								if(progressPerStep*step<=progressBar.getMax()){
								    progress=progressPerStep*step;
								}else{
									progress=100;
								}
								
								// The tag carries no value, so handleMessage reads the shared
								// progress field.
								sendMessage(progressValue);
								step++;
								Thread.sleep(1000);//1s
						}else{
							// Once progress reaches 100, the next pass sends the timeout notice,
							// clears the flag so the loop ends, waits one second, and then sends
							// the wrap-up tag.
							sendMessage(progressSucc);
							MainApplication.IS_EASY_LINK=false;
							/**睡眠1秒*/
							Thread.sleep(1000);//1s
							sendMessage(easyLinkSucc);
							step=1;
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}	
			}	
		});
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			if(msg.obj.toString().trim().equals(progressValue)){
				/**进度值数据*/
				progressBarWaitText.setText(getString(R.string.progressDialog_add_message));
				// Primary and secondary progress are set to the same value, and the label shows it
				// as a percentage, for example 42%.
				progressBar.setProgress(progress);
				progressBar.setSecondaryProgress(progress);
				progressBarText.setText(progress+"%");
			}else if(msg.obj.toString().trim().equals(progressSucc)){
				/**进度完成数据*/
				progressBarWaitText.setText(getString(R.string.string_current_add_new_device_easylink_time_out_message));
				makeLongText(getString(R.string.string_current_add_new_device_easylink_time_out_message));
			}else if(msg.obj.toString().trim().equals(easyLinkSucc)){
				/**配置结束处理*/
				addNewDevicetimeOutOrSuccess();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 一键添加设备超时或添加成功的情况
	 */
	public void addNewDevicetimeOutOrSuccess(){
		try {
		    MainApplication.IS_EASY_LINK=false;
		    /**恢复配置按钮*/
			but_configuration_easylink.setEnabled(true);
			/**向SharedPreferences中保存该Wifi络名和密码*/
			mainApplication.saveWifiInfo(et_wifi_name_easylink.getText().toString(),et_wifi_password_easylink.getText().toString());
			// The screen closes only when the app's current activity class name contains either of
			// the two names, so a screen the user has moved to is not closed.
			if(mainApplication.getCurrentActivityClass().indexOf("AddNewDeviceActivity")!=-1||mainApplication.getCurrentActivityClass().indexOf("AddNewDeviceEasyLinkActivity")!=-1){
				closeActivity();
			}
			MainApplication.EASY_LINK_INSERT=false;
			MainApplication.EASY_LINK_INSERT_COUNT=0;
	    	// stopTransmitting runs on a pooled thread so the UI thread does not wait for the
	    	// transmitter to stop.
	    	if(MainApplication.FIRST_CONFIG!=null){
				CachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try{
							MainApplication.FIRST_CONFIG.stopTransmitting();
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
   /**
	* 更新UI
    * 输入：以":"分隔的字符串  str[0]为type命令 str[1]为数据信息
	*/
    @Override
	public void updateUI(Context context, String params, Intent intent) {
		super.updateUI(context, params, intent);
		if(params!=null){
			// The params text is split on ":", so "insert_device_success:D1" gives the tag in
			// str[0] and "D1" in str[1], which is shown between two strings.
			String[] str=params.split(":");
			if(str[0].trim().equals("insert_device_success")){
				MainApplication.IS_EASY_LINK=false;
				/**配置成功*/
				makeLongText(getString(R.string.device_information_item_id_name)+str[1]+getString(R.string.string_current_add_new_device_easylink_success_message));
				 /**一键添加设备超时或添加成功的情况*/
				addNewDevicetimeOutOrSuccess();
			}
		}
	}
	

	
}
