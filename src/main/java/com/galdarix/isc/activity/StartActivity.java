package com.galdarix.isc.activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

public class StartActivity extends BaseActivity  {
	private static final String TAG = "StartActivity";
	private boolean isFirst = true;
	private boolean isLogin = true;
	private TextView text_app_versions = null;
	private TextView text_app_copyright = null;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		initByFindViewById();
		init();
		execute();
		systemInit();
	}
	
	/**
	 * 初始化页面
	 */
	public void initByFindViewById(){
		text_app_versions = (TextView) findViewById(R.id.app_versions);
		text_app_copyright = (TextView)findViewById(R.id.copyright_view);
		MainApplication.APP_VERSION = mainApplication.getAppVersionName(this);
		text_app_versions.setText(" v" + MainApplication.APP_VERSION + " ");
		text_app_copyright.setText("Copyright \u00a9 " + mainApplication.getSystemYear(this) + " vendor.example");
	}
	
	/**
	 * 获取之前保存的用户信息
	 */
	public void init(){
		// Both flags are read here, before the runnable that execute schedules reads them 3 s
		// later.
		isFirst = mainApplication.getSharedPreferencesForBoolean("IS_LOGIN_FIRST", "isFirst");
		isLogin = mainApplication.userIsLogin();
	}
	
	/**
	 * 获取系统信息并解析服务器地址
	 */
	public void systemInit(){
		CachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				try{
						// A phone identity that can't be read (no phone-state permission) stays null
						// and does not keep the domain from being resolved.
						try{
	   						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							MainApplication.PHONE_IMEI = telephonyManager.getDeviceId();
						}catch(Exception e){
							e.printStackTrace();
						}
						// SERVER_ADDRESS is static, so it is resolved at most once per process and
						// a later splash reuses it.
						if(SocketCommunication.SERVER_ADDRESS == null){
							SocketCommunication.SERVER_ADDRESS = mainApplication.resolveDomain();
							Log.i(TAG, "test mainApplication.DOMAIN:" + "sw.vendor.example");
							Log.i(TAG, "test mainApplication.DOMAIN_IP:" + MainApplication.DOMAIN_IP);
							mainApplication.getProvidersName();
							Log.i(TAG, "test mainApplication.PROVIDER_NAME:" + MainApplication.PROVIDER_NAME);
						}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/** 
     * 进入程序主界面
     */
    public void execute (){
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// First launch wins over login state; a logged-in user gets PHONE and PASSWORD
				// restored from the LOGIN preferences before the home screen opens.
				if(isFirst){
					startActivityAndFinish(WelcomeActivity.class);
				}else{
					if(isLogin){
						MainApplication.PHONE = mainApplication.getSharedPreferences("LOGIN", "phoneNum");
						MainApplication.PASSWORD = mainApplication.getSharedPreferences("LOGIN", "password");
						startActivityAndFinish(NewHomePageActivity.class);
					}else{
						startActivityAndFinish(LoginActivity.class);
					}
				}
			}
		}, 3*1000);
    }

}
