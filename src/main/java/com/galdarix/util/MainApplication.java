/*
 * Acts as the app's Application object and shared toolbox: public static fields hold session state
 * that any component reads and writes, and instance methods build and parse byte frames. Server
 * requests are laid out by convertRequestPackager, convertDownloadPackager or
 * convertHeartPackager, and joinPackager wraps them; serverPackagerResolve reads the replies and
 * stores downloaded rows. Local Wi-Fi and UDP frames come from convertRequestWifiPackager and
 * convertRequestUdpPackager, and the replies are decoded into WifiDevice and DevItem objects. A
 * parsed scan reply must exist before a Wi-Fi write frame can be built, and initXml must set
 * FILE_PATH before the snapshot file helpers run.
 */
package com.galdarix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.GroupItem;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.comm.bean.WifiDevice;
import com.galdarix.comm.easylink.EasyLink_v2;
import com.galdarix.ics.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 程序入口
 */
public class MainApplication extends Application{
	
	/***********************************物联网接口关键字符串定义  start*************************************/
	protected static final String TAG = "MainApplication";
	/**
	 * Phone number of the signed-in user. convertTel packs it into the first eight bytes of the
	 * server requests, and it names the per-user folder under FILE_PATH that holds device
	 * snapshots.
	 */
	public static String PHONE=null;
	public static String PASSWORD=null;
	/**
	 * Root folder for saved files. initXml sets it to the app's external files directory when
	 * storage is mounted, and to the internal files directory otherwise.
	 */
	public static String FILE_PATH=null;
	public static String LAST_HISTORY_DAY_DATA=null;
	public static String PROVIDER_NAME=null;//获取网络提供商名称
	public static boolean IS_WIFI=false;//是否是wifi网络
	public static boolean IS_3G=false;//是否是3G网络
	public static int NET_TYPE=0;//网络类型
	/**
	 * Current family group. getCreateInfo sets it to the first group it loads, cleanDataAndCache
	 * sets it back to null, and getGroupId falls back to LOCAL_GROUP_NO while it is null.
	 */
	public static  GroupItem GROUP_ITEM=null;
	public static CommTimerTask TASK_FOR_NET=null;//数据接口查询接口
	/**
	 * closeCommResource cancels TASK_FOR_HISTORY and sets it to null.
	 */
	public static CommTimerTask TASK_FOR_HISTORY=null;//历史数据上传接口
	public static String PARAMS="params";
	/**
	 * Address found by resolveDomain. Once it is set, resolveDomain returns it without another
	 * lookup.
	 */
	public static String DOMAIN_IP=null;//域名ip地址
	public static String PHONE_IMEI=null;//手机imei号
	public static int REQUEST_IP_COUNT=0;//域名请求次数
	public static int DOMAIN_COUNT=0;
	public static int SOCKET_COUNT=0;//socket通道连接次数
	
	public static int SEND_YEAR=0;
	public static int SEND_MONTH=0;
	
	//历史数据回调是需要的标示
	public static String HISTORY_TIME=null;//历史数据结束日期
	public static String HISTORY_RECEIVE_DATA=null;//历史数据返回数据
	//插座定时开关的状态
	public static String SWITCH_STATE=null;
	//插座记忆恢复状态
	public static String REMEMBER_STATE=null;
	//一键配置入口
	public static EasyLink_v2 FIRST_CONFIG=null;
	/**
	 * cleanDataAndCache resets both insert flags to false and both counters to 0.
	 */
	public static boolean EASY_LINK_INSERT=false;//一键配置插入标示
	public static boolean COMMON_INSERT=false;//普通配置插入标示
	public static int EASY_LINK_INSERT_COUNT=0;//一键配置插入标示
	public static int COMMON_INSERT_COUNT=0;//普通配置插入标示
	public static boolean MEMBER_UPDATE=false;//成员更新
	public static boolean TACTICS_UPDATE=false;//规则更新
	
	public static int DEVICE_ID=0;//添加规则时获取的设备id
	
	/**
	 * Rule payload that is sent whole. For order 0x25, convertRequestPackager copies all 1024
	 * bytes after the time-type byte. For orders 0x62 and 0x63, convertRequestWifiPackager sends
	 * the full array as the body, including bytes that were never filled.
	 */
	public static byte[] TACTICS_ITEM=new byte[1024];//规则数据
	/**
	 * closeCommResource resets this flag to false, together with TACTICS_UPDATE and
	 * IS_TACTICS_UPDATE_READ.
	 */
	public static boolean READ_TACTICS=false;
	
	/**
	 * closeCommResource sets TACTICS_ADD_ID and TACTICS_LISTVIEW_ITEM back to 0.
	 */
	public static int TACTICS_ADD_ID=0;
	public static String TACTICS_DEVICE_ID=null;
	public static int TACTICS_LISTVIEW_ITEM=0;//标定规则位置
	public static String SUBMIT_RECEIVE_DATA=null;//数据回调
	public static String EXIT_GROUP_RECEIVE_DATA=null;//数据回调
	public static String APP_VERSION=null;//应用程序版本
	public static String APP_UPDATE_CONTENT=null;//应用更新内容
	public static String APP_SERVER_VERSION=null;//服务器应用程序版本
	public static String OLD_DEVICE_NAME=null;
	public static String NEW_DEVICE_NAME=null;
	public static String HISTORY_DEVITEM=null;
	public static String APEX_NUMBER=null;//插座号，五孔插座详设置中有用
	/**
	 * A HashSet, so DevItem's equals and hashCode decide whether the same device can be held
	 * twice.
	 */
	public static Set<DevItem>OTA_UPDATE_DEVICE_SET=new HashSet<DevItem>();//设备更新缓存对象
	public static boolean DEVICE_CURRENT_UPDATE=false;//当前设备更新
	public static String DELETE_DEVICE_MESSAGE=null;
	public static String IS_APP_UPDATE=null;//是否更新应用程序
	
	public static boolean IS_EASY_LINK=false;//easylink设置标示
	public static boolean IS_LOGIN_SUCCESS=false;//登陆标示
	public static boolean IS_DOWNLOAD_SUCCESS=false;//下载标示
	public static boolean IS_SOFTWARE_SUCCESS=false;//app标示
	public static boolean IS_TACTICS_UPDATE_READ=false;//规则未读标示
	
	/**
	 * The timer tasks live in static fields so that any component can cancel them.
	 * cleanDataAndCache and closeCommResource cancel TASK_FOR_EASYLINK, TASK_FOR_COMMONLINK,
	 * TASK_FOR_HISTORY, TASK_FOR_TACTICS, TASK_FOR_VERSION and TASK_FOR_REMEMBER, and set each
	 * field to null.
	 */
	public static CommTimerTask TASK_FOR_HEART=null;//心跳查询任务
	public static CommTimerTask TASK_FOR_UPLOAD=null;//数据上传任务
	public static CommTimerTask TASK_FOR_DEV_ROBIN=null;//在线设备lan轮询任务
	public static CommTimerTask TASK_FOR_DEV_UDP=null;//未在线设备udp轮询任务
	public static CommTimerTask TASK_FOR_TACTICS=null;//规则定时任务
	public static CommTimerTask TASK_FOR_REMEMBER=null;//查询记忆恢复状态有用
	public static CommTimerTask TASK_FOR_VERSION=null;//查询版本有用
	public static CommTimerTask TASK_FOR_SOFTWARE_VERSION=null;//查询软件版本有用
	public static CommTimerTask TASK_FOR_LOGIN=null;//登陆轮询任务
	public static CommTimerTask TASK_FOR_EASYLINK=null;//EasyLink任务
	public static CommTimerTask TASK_FOR_COMMONLINK=null;//公用配置任务
	public static CommTimerTask TASK_FOR_COMMONLINK_SEARCH=null;//公用配置设备查找任务
	public static CommTimerTask TASK_FOR_START_UDP=null;//查询不同网段的设备
	public static CommTimerTask TASK_FOR_DEVICE_VERSION_OTA=null;//设备升级中获取版本
	
	/**
	 * Read once from a JVM system property when the class loads, with the built-in default used
	 * when the property is absent. SERVER_UDP_ADDRESS and DOMAIN are set the same way.
	 */
	public final static String SERVER_WIFI_ADDRESS=System.getProperty("galdarix.softap.address", "10.10.10.1");//以太网服务地址
	public final static int SERVER_WIFI_PORT=10000;//以太网服务端口
	public final static String SERVER_UDP_ADDRESS=System.getProperty("galdarix.udp.address", "255.255.255.255");//设备UDP地址
	public final static int SERVER_UDP_PORT=8090;//设备UDP端口
	public static String UPDATE_BITMAP="updateBitmap";//更新位图标示
	/**
	 * Class name of the service that both exit methods stop by component name before the process
	 * ends.
	 */
	public final static String LOCAL_SERVICE="com.galdarix.isc.service.LocalService";//本地服务
	/**
	 * Group id that getGroupId returns while GROUP_ITEM is null.
	 */
	public final static String LOCAL_GROUP_NO="LOCAL0000000001";//本地默认家庭编号
	/**
	 * Host name that resolveDomain looks up. serverPackagerResolveForWifi also writes it,
	 * gb2312-encoded, into a device's read reply at offset 136.
	 */
	public final static String DOMAIN=System.getProperty("galdarix.domain", "server.example");
	//以太网数据包解析开始
	public static byte[]WIFI_READ_ORDER=new byte[2];static{
		// Each two-byte Wi-Fi order code is filled in a static block. convertRequestWifiPackager
		// and serverPackagerResolveForWifi compare their order argument by these byte values, not
		// by array identity.
		WIFI_READ_ORDER[0]=0x0;
		WIFI_READ_ORDER[1]=0x2;
	}
	public static byte[]WIFI_WRITE_ORDER=new byte[2];static{
		WIFI_WRITE_ORDER[0]=0x0;
		WIFI_WRITE_ORDER[1]=0x3;
	}
	public static byte[]WIFI_SCAN_ORDER=new byte[2];static{
		WIFI_SCAN_ORDER[0]=0x0;
		WIFI_SCAN_ORDER[1]=0x4;
	}
	public static byte[]WIFI_REQUEST_ON_OFF_ORDER=new byte[2];static{
		WIFI_REQUEST_ON_OFF_ORDER[0]=0x0;
		WIFI_REQUEST_ON_OFF_ORDER[1]=0x6;
	}
	public static byte[]WIFI_REQUEST_ON_OFF_DATA_ORDER=new byte[2];static{
		WIFI_REQUEST_ON_OFF_DATA_ORDER[0]=0x0;
		WIFI_REQUEST_ON_OFF_DATA_ORDER[1]=0x61;
	}
	public static byte[]WIFI_REQUEST_TIME_ON_OFF_DATA_ORDER=new byte[2];static{
		WIFI_REQUEST_TIME_ON_OFF_DATA_ORDER[0]=0x0;
		WIFI_REQUEST_TIME_ON_OFF_DATA_ORDER[1]=0x62;
	}
	public static byte[]WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER=new byte[2];static{
		WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER[0]=0x0;
		WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER[1]=0x63;
	}
	public static byte[]WIFI_REQUEST_TIME_EQUAL_ON_OFF_DATA_ORDER=new byte[2];static{
		WIFI_REQUEST_TIME_EQUAL_ON_OFF_DATA_ORDER[0]=0x0;
		WIFI_REQUEST_TIME_EQUAL_ON_OFF_DATA_ORDER[1]=0x64;
	}
	
	public static byte[]WIFI_REQUEST_VERSION_DATA_ORDER=new byte[2];static{
		WIFI_REQUEST_VERSION_DATA_ORDER[0]=0x0;
		WIFI_REQUEST_VERSION_DATA_ORDER[1]=0x66;
	}
	/**
	 * Two-byte status and data-length slots that are copied into the local frames. They start as
	 * zero-filled arrays.
	 */
	public static byte[]SEARCH_RETURN_STATE=new byte[2];;
	public static byte[]SEARCH_DATA_LENGTH=new byte[2];;
	public static String WIFI_NAME=null;//WiFi名称
	public static String WIFI_PWD=null;//WiFi密码
	/**
	 * Holds raw byte buffers by name. serverPackagerResolveForWifi stores "wifiScan", which order
	 * 0x03 later rewrites. "WifiControlOnOff", "WifiVoltageAndCurrent" and "deviceTime" supply the
	 * bodies for orders 0x06, 0x61 and 0x64.
	 */
	public static Map<String,byte[]>WIFI_DATA_MAP=new HashMap<String,byte[]>();
	//以太网数据包解析结束
	//udp搜索指令，目的找出更换了ip的设备
	public static byte[]SEARCH_ORDER=new byte[2];static{
		SEARCH_ORDER[0]=0x0;
		SEARCH_ORDER[1]=0xA;
	}
	/**
	 * The one start byte of every local Wi-Fi and UDP frame. UDP_PROTOCOL_FINAL is the two-byte
	 * trailer written after the header or body.
	 */
	public static byte[]UDP_PROTOCOL_HEAD=new byte[]{(byte) 0xBB};
	public static byte[]UDP_PROTOCOL_FINAL=new byte[2];
	/**
	 * Display strings from the last scan, kept under the single key "wifiList" and replaced by
	 * each scan that finds at least one network.
	 */
	public static Map<String,String[]>WIFI_LIST_MAP=new HashMap<String,String[]>();
	
	
	//服务器数据解析头
	public final static byte[]PROTOCOL_HEAD=new byte[]{(byte) 0xFE,(byte)0xFE,(byte)0xFE,(byte)0x69};
	/**
	 * Closing byte that joinPackager and convertHeartPackager write into the last slot of every
	 * server frame.
	 */
	public final static byte PROTOCOL_FINAL=0x16;
	/**
	 * Eight 0xFF bytes placed at content bytes 8 to 15 of requests addressed to the server rather
	 * than to a device.
	 */
	public final static byte[]SERVER_ID=new byte[]{(byte) 0xFF,(byte)0xFF,(byte)0xFF,(byte) 0xFF,(byte)0xFF,(byte)0xFF,(byte) 0xFF,(byte)0xFF};
	/**
	 * Four zero bytes appended after the content and sub-command of device, login and
	 * version-check frames. joinPackager counts them in the length field.
	 */
	public final static byte[]HEART_CONTINUE=new byte[4];
	/**
	 * convertHeartPackager accepts only the order value 0x01, which matches this byte.
	 */
	public final static byte[]HEART_ORDER=new byte[]{0x1};//心跳指令
	/**
	 * joinPackager writes this 'A' marker for order 0x41 and also for order 0x11.
	 */
	public final static byte[]DOWNLOAD_ON_OFF_ORDER=new byte[]{'A'};//下载数据指令,available
	public final static byte[]CHECK_GROUP_ORDER=new byte[]{0x11};//检查是否存在该家庭指令
	public final static byte[]UPLOAD_ON_OFF_ORDER=new byte[]{'C'};//上传数据指令，correct
	public final static byte[]EXIT_HOME_ORDER=new byte[]{'E'};//退出家庭指令,exit
	public final static byte[]HISTORY_ORDER=new byte[]{'G'};//历史数据指令
	/**
	 * Marker for switch frames (order 0x20). joinPackager also writes it ahead of the
	 * remember-state sub-command for order 0x14.
	 */
	public final static byte[]REQUEST_ON_OFF_ORDER=new byte[]{' '};//开关请求指令，设备序列号有用,say
	public final static byte[]REQUEST_VERSION_ORDER=new byte[]{0x2};//版本查询指令
	public final static byte[]REQUEST_REMEMBER_STATE_ORDER=new byte[]{0x14};//记忆恢复状态查询指令
	public final static byte[]REQUEST_READ_REMEMBER_STATE_ORDER=new byte[]{'B'};//记忆恢复状态读取指令,backup
	/**
	 * Marker that joinPackager writes for orders 0x02, 0x21 and 0x42. Those frames differ only in
	 * the sub-command byte that follows the content.
	 */
	public final static byte[]REQUEST_ON_OFF_STATE_ORDER=new byte[]{'!'};//开关状态查询指令
	public final static byte[]REQUEST_ON_OFF_TIME_ORDER=new byte[]{'$'};//开关时间查询指令
	/**
	 * Marker written for order 0x25 and also for order 0x69. The two frames share this byte and
	 * differ in content length.
	 */
	public final static byte[]REQUEST_TIME_ON_OFF_ORDER=new byte[]{'%'};//设置开关定时指令
	public final static byte[]REQUEST_TIME_NO_DATA_ON_OFF_ORDER=new byte[]{0x69};//关闭定时指令
	public final static byte[]REQUEST_TIME_READ_ON_OFF_ORDER=new byte[]{'&'};//读取开关定时指令
	public final static byte[]REQUEST_DEVICE_WAP_ORDER=new byte[]{'('};//设备绑定WIFI名称及密码指令
	/**
	 * Copied to content offset 16 by orders 0x25 and 0x69, ahead of any rule bytes.
	 */
	public final static byte[]REQUEST_TIME_TYPE=new byte[]{0x01};//定时器下发时间格式类型指令
	/**
	 * For order 0x20, joinPackager appends this five-byte sub-command after the content when
	 * SWITCH_STATE is "ON", and the OFF form below when it is "OFF".
	 */
	public final static byte[]REQUEST_ON_OFF_ON=new byte[]{' ',(byte)0xAA,0,0,0};//插座的打开指令，设备序列号有用,say
	public final static byte[]REQUEST_ON_OFF_OFF=new byte[]{' ','U',0,0,0};//插座的关闭指令，设备序列号有用
	/**
	 * For order 0x14, joinPackager chooses between these two sub-commands by REMEMBER_STATE being
	 * "ON" or "OFF".
	 */
	public final static byte[]REQUEST_REMEMBER_ON_OFF_ON=new byte[]{0x14,(byte)0xAA,0,0,0};//插座的记忆恢复打开指令，设备序列号有用,say
	public final static byte[]REQUEST_REMEMBER_ON_OFF_OFF=new byte[]{0x14,0,0,0,0};//插座的记忆恢复关闭指令，设备序列号有用
	/**
	 * The single sub-command byte that joinPackager appends for order 0x21.
	 */
	public final static byte[]REQUEST_ON_OFF_ALL_DATA=new byte[]{(byte) 0xFF};//插座记忆查询返回指令
	/**
	 * Text prefixes placed at content offset 16. Order 0x41 adds the phone, group id and feature
	 * code, and order 0x11 adds the phone. Orders 0x43 and 0x47 add the caller's content.
	 * convertDownloadPackager uses the "Cont|" prefix with a block count.
	 */
	public static String DOWNLOAD_ON_OFF="Oper|DownloadGroup|";//下载数据指令常量定义
	public static String UPLOAD_ON_OFF="Oper|UploadGroup|";//上传数据指令常量定义
	public static String CHECK_GROUP_ON_OFF="Oper|CheckGroup|";//检查家庭指令常量定义
	public static String DOWNLOAD_ON_OFF_COUNT="Cont|";//下载数据环行数据指令常量定义
	public static String HISTORY_COUNT="HistoryData|";//历史数据指令常量定义
	public final static byte[]PHONE_REQUEST_ORDER=new byte[]{'h'};//手机请求指令
	public final static byte[]PHONE_DYNAMIC_ORDER=new byte[]{'='};//动态密码指令
	public final static byte[]PHONE_LOGIN_ORDER=new byte[]{'?'};//手机登陆指令
	public final static byte[]DETECTION_APP_VERSION=new byte[]{'_'};//应用程序版本号检测指令
	
	/***********************************物联网接口关键字符串定义  end*************************************/
	public static List<Activity> ACTIVITY_LIST=new LinkedList<Activity>();
	/**
	 * Creates the one-key configuration helper and the shared socket layer once per process.
	 * Application.onCreate runs before any activity is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		FIRST_CONFIG=EasyLink_v2.getInstance();
		//全局初始化综合通信的socket对象
		SocketCommunication.init(getApplicationContext());
	}
	
	
	/**
	 * 敏感数据一律隐藏
	 * @param str
	 * @param beginLength
	 * @param endLength
	 * @param newChar
	 * @return
	 */
	public  String replaceStr(String str,int beginLength,int endLength,String newChar){
		// Keeps the characters before beginLength and from endLength on, and writes newChar once
		// for each hidden position. For example, "abcdefgh" with 2, 5 and "*" gives "ab***fgh".
		// Null or blank input gives an empty string, and indexes outside the string throw
		// StringIndexOutOfBoundsException.
		StringBuffer stringBuffer=new StringBuffer();
		if(str!=null&&!str.trim().equals("")){
			stringBuffer.append(str.substring(0, beginLength));
			for(int i=0;i<(endLength-beginLength);i++){
				stringBuffer.append(newChar);
			}
			stringBuffer.append(str.substring(endLength, str.length()));
		}
		return stringBuffer.toString();
	}
	
	
	/**
	 * 将一个大图变成压缩图加载到内存中
	 * @param context
	 * @param id
	 * @return
	 */
	 public  Bitmap readBitmap(Context context, int id){
      // RGB_565 uses two bytes per pixel instead of four, which halves the memory of images that
      // need no transparency. The purgeable and input-shareable flags let older platforms release
      // the pixel data under memory pressure.
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inPreferredConfig = Bitmap.Config.RGB_565; 
      opt.inPurgeable = true;
      opt.inInputShareable = true;
      InputStream is = context.getResources().openRawResource(id);
      try {
          return BitmapFactory.decodeStream(is,null,opt);
      } finally {
          // The stream is closed whether decoding succeeds or throws. A null result from
          // decodeStream is returned unchanged.
          try {
              is.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
	 }
	 
	 /**
	     * 删除SDCARD中设备的截图
	     * @param item
	     */
		public synchronized void deleteBitmapForSDCard(DevItem item) {
			try{
				      // Uses the same path scheme as saveBitmapForSDCard, so FILE_PATH and PHONE
				      // must hold the values they had when the snapshot was written. Both methods
				      // are synchronized on the application, so a delete can't run in the middle
				      // of a save.
				      String filePath =FILE_PATH + "/"+PHONE+ "/"+item.getDevSn()+ ".png";
				      File file = new File(filePath);
				      if(file.exists()){
				    	  file.delete();
				      }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	 
	 /**
	     * 保存SDCARD最后一次截图
	     * @param bitmap
	     * @param item
	     */
		public synchronized void saveBitmapForSDCard(Bitmap bitmap,DevItem item) {
			BufferedOutputStream bos=null;
			  try{
					      // mkdir creates only this one level, so FILE_PATH must already exist.
					      // The directories chosen by initXml are created by the platform.
					      String filePath =FILE_PATH + "/"+PHONE;
					      File file = new File(filePath);
					      if(!file.exists()){
					    	  file.mkdir();
					      }
					      File targetImage = new File(file,item.getDevSn()+".png");
					      // createNewFile does nothing when the file already exists. The stream
					      // opened next truncates it, so each save replaces the previous snapshot
					      // of that device.
					      targetImage.createNewFile();
					       bos = new BufferedOutputStream(new FileOutputStream(targetImage));
					       // PNG is lossless and ignores the quality argument, so the 100 only
					       // fills the parameter.
					       bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				   
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(bos!=null){
						try{
							bos.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
		}
		
		/**
	     * 读取SDCARD最后一次截图
	     * @param item
	     * @param x
	     * @param y
	     */
		public Bitmap readBitmapForSDCard(DevItem item,int x,int y) {
			Bitmap bitmap=null;
			try{
					      // Returns null when the file is missing or can't be decoded. Otherwise
					      // the image is scaled to exactly x by y pixels with filtering on, and
					      // the aspect ratio is not kept.
					      String filePath =FILE_PATH + "/"+PHONE+ "/"+item.getDevSn()+ ".png";
					      File file = new File(filePath);
					if(file.exists()){
						bitmap =  BitmapFactory.decodeFile(filePath);
						if(bitmap!=null){
							bitmap =Bitmap.createScaledBitmap(bitmap,x, y, true);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return bitmap;
		}
		
		
		
		 /**
	     * 根据手机的分辨率将dp的单位转成px(像素)
	     */
	    public  int dip2px(Context context, float dpValue) {
	            // Adding 0.5 before the int cast rounds half up. For example, 7dp at density 1.5
	            // gives 10.5 + 0.5 = 11.0, which becomes 11, and 7dp at density 2.0 gives 14.5,
	            // which becomes 14.
	            final float scale = context.getResources().getDisplayMetrics().density;
	            return (int) (dpValue * scale + 0.5f);
	    }
	    
	    /**
	     * 获取电话网络提供商服务
	     */
	    public void getProvidersName(){
	    	try{
	            // Reading the subscriber id needs the phone-state permission. A SecurityException
	            // or any other failure is caught and leaves PROVIDER_NAME unchanged.
	            TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext() .getSystemService(Context.TELEPHONY_SERVICE);  
	            String IMSI = telephonyManager.getSubscriberId();
	            // The IMSI prefix picks one of three provider-name string resources. A null IMSI
	            // or an unlisted prefix leaves PROVIDER_NAME as it was.
	            if (IMSI != null && (IMSI.startsWith("46000")||IMSI.startsWith("46002"))){
	            	PROVIDER_NAME=getString(R.string.string_china_mobile_message);
	            }else if (IMSI != null && IMSI.startsWith("46001")){
	            	PROVIDER_NAME=getString(R.string.string_china_unicom_message);  
	            }else if (IMSI != null && IMSI.startsWith("46003")){
	            	PROVIDER_NAME=getString(R.string.string_china_telecom_message);  
	            }
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
		 * 构建ctrluser数据上传对象
		 * @return
		 */
		public String ctrlUserUploadData(List<CtrlUser>ctrlUserList){
			// Emits one line per member: the tag "ctrluser|", then group id, user name, tel, add
			// date and other info, each in single quotes and separated by commas, then an empty
			// trailing field and a newline. A null field is written as '' so the column count
			// stays fixed. A null or empty list gives an empty string.
			StringBuffer stringBuffer=new StringBuffer();
			if(ctrlUserList!=null&&ctrlUserList.size()>0){
				try{
					for(CtrlUser ctrlUser:ctrlUserList){
						stringBuffer.append("ctrluser|");
						if(ctrlUser.getGroupId()!=null){
							stringBuffer.append("'"+ctrlUser.getGroupId()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(ctrlUser.getUserName()!=null){
							stringBuffer.append("'"+ctrlUser.getUserName()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(ctrlUser.getTel()!=null){
							stringBuffer.append("'"+ctrlUser.getTel()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(ctrlUser.getAddDate()!=null){
							stringBuffer.append("'"+ctrlUser.getAddDate()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(ctrlUser.getOtherInfo()!=null){
							stringBuffer.append("'"+ctrlUser.getOtherInfo()+"',''\n");
						}else{
							stringBuffer.append("'',''\n");
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return stringBuffer.toString();
		}
		
		/**
		 * 构建groupitem上传数据
		 * @param groupItem
		 * @return
		 */
		public String groupItemUploadData(GroupItem groupItem){
			// Builds a single "devgroup|" line with group id, name, create date and creator, each
			// quoted, plus an empty trailing field. A null group gives an empty string.
			StringBuffer stringBuffer=new StringBuffer();
			if(groupItem!=null){
				try{
					stringBuffer.append("devgroup|");
					if(groupItem.getGroupId()!=null){
						stringBuffer.append("'"+groupItem.getGroupId()+"',");
					}else{
						stringBuffer.append("'',");
					}
					if(groupItem.getGroupName()!=null){
						stringBuffer.append("'"+groupItem.getGroupName()+"',");
					}else{
						stringBuffer.append("'',");
					}
					if(groupItem.getCreateDate()!=null){
						stringBuffer.append("'"+groupItem.getCreateDate()+"',");
					}else{
						stringBuffer.append("'',");
					}
					if(groupItem.getCreateUser()!=null){
						stringBuffer.append("'"+groupItem.getCreateUser()+"',''\n");
					}else{
						stringBuffer.append("'',''\n");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return stringBuffer.toString();
		}
		
		/**
		 * 构建devitem数据上传对象
		 * @param devList
		 * @return
		 */
		public String devItemUploadData(List<DevItem> devList){
			// Builds one "devlist|" line per device with group id, serial, password, type, name,
			// address and init date in that order, each quoted, with null fields written as ''.
			StringBuffer stringBuffer=new StringBuffer();
			if(devList!=null&&devList.size()>0){
				try{
					for(DevItem devItem:devList){
						stringBuffer.append("devlist|");
						if(devItem.getGroupId()!=null){
							stringBuffer.append("'"+devItem.getGroupId()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(devItem.getDevSn()!=null){
							stringBuffer.append("'"+devItem.getDevSn()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(devItem.getDevPasswd()!=null){
							stringBuffer.append("'"+devItem.getDevPasswd()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(devItem.getDevType()!=null){
							stringBuffer.append("'"+devItem.getDevType()+"',");
						}else{
							stringBuffer.append("'',");
						}
						if(devItem.getDevName()!=null){
							// The name is the one column whose single quotes are doubled. A name
							// like it's is sent as 'it''s' and stays a single quoted value for the
							// quote-aware comma split used on download.
							stringBuffer.append("'"+devItem.getDevName().replace("'", "''")+"',");
						}else{
							stringBuffer.append("'',");
						}
						
						if(devItem.getDevAddr()!=null){
							stringBuffer.append("'"+devItem.getDevAddr()+"',");
						}else{
							stringBuffer.append("'',");
						}
						
						if(devItem.getInitDate()!=null){
							stringBuffer.append("'"+devItem.getInitDate()+"',''\n");
						}else{
							stringBuffer.append("'',''\n");
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return stringBuffer.toString();
		}
		
		/**
		 * 生成内部特征码
		 * @param deviceList
		 * @param homeMemberList
		 * @param groupId
		 * @return
		 */
		public byte[] getGroupFeatureCode(List<DevItem> deviceList,List<CtrlUser> homeMemberList,String groupId){
			// Folds the group id, every device serial and every member phone into four bytes with
			// xorbuff. Because XOR ignores order, the result doesn't depend on list order, and two
			// identical serials cancel each other out. A null groupId returns four zero bytes. A
			// null serial or tel throws inside the try, so the bytes folded up to that point are
			// returned.
			byte[]tmpcode=new byte[4];
			if(groupId != null){
				try{
					// The length passed is the character count, and it sets how many four-byte
					// words xorbuff folds.
					tmpcode = xorbuff(tmpcode,groupId.getBytes("gb2312"),groupId.length());
					if(deviceList!= null && deviceList.size()>0)
					{
						for(int i=0; i<deviceList.size(); i++)
						{
							DevItem di = deviceList.get(i);
							tmpcode =xorbuff(tmpcode,di.getDevSn().getBytes("gb2312"),di.getDevSn().length());
						}
					}
					if(homeMemberList!= null && homeMemberList.size()>0)
					{
							for(int j=0; j<homeMemberList.size(); j++)
							{
								CtrlUser cu = homeMemberList.get(j);
								tmpcode = xorbuff(tmpcode,cu.getTel().getBytes("gb2312"),cu.getTel().length());
							}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return tmpcode;
		}
		
		/**
		 * 按字节异或
		 * @param output
		 * @param input
		 * @param inputlen
		 * @return
		 */
		public byte[] xorbuff(byte[] output, byte[] input, int inputlen)
		{
			  // Copies input into a zero-filled 32-byte buffer, so input longer than 32 bytes
			  // throws. It then XORs tmplen four-byte words into output in place. For the
			  // 15-character LOCAL_GROUP_NO, tmplen is (15 + 3) / 4 = 4, so buffer bytes 0 to 15
			  // are folded, and the zero pad at byte 15 leaves that output position unchanged.
			  byte[] tmpbuff = new byte[32];

		        System.arraycopy(input, 0, tmpbuff, 0, input.length);
	
		        // Rounds up. A length of 5 folds two words, and the second word holds one real
		        // byte and three zero bytes.
		        int tmplen = (inputlen + 3) / 4;
		        for (int i = 0; i < tmplen; i++)
		        {
		            output[0] ^= tmpbuff[i * 4 + 0];
		            output[1] ^= tmpbuff[i * 4 + 1];
		            output[2] ^= tmpbuff[i * 4 + 2];
		            output[3] ^= tmpbuff[i * 4 + 3];
		        }

		        return output;
		 }
		
		/**
		 * 将字节数组转成相应字符串字符串，16进制字符
		 * @param src
		 * @return
		 */
		public String bytesToHexStringTrim(byte[] src){   
		    // Writes two lowercase hex digits per byte and pads values below 0x10 with a leading
		    // 0, so {0x0A, 0xFF} gives "0aff". Null or empty input returns null, not an empty
		    // string.
		    StringBuilder stringBuilder = new StringBuilder("");   
		    if (src == null || src.length <= 0) {   
		        return null;   
		    }   
		    for (int i = 0; i < src.length; i++) {   
		        // Masking with 0xFF turns a negative byte such as (byte)0xFF into 255 before it is
		        // formatted.
		        int v = src[i] & 0xFF;   
		        String hv = Integer.toHexString(v);   
		        if (hv.length() < 2) {   
		            stringBuilder.append(0);
		        } 
		        stringBuilder.append(hv);   
		    }
		   return stringBuilder.toString();
		}     
		
		/**
		 * 获取家庭数据
		 * @param isUpdateCache
		 * @return
		 */
		public GroupItem getCreateInfo(boolean isUpdateCache){
			// Passing true reads groups from the database through SQLiteOperator, and false takes
			// the cached DEV_GROUP list. When a group is found it also becomes GROUP_ITEM. When
			// none is found, GROUP_ITEM keeps its previous value and null is returned.
			GroupItem groupItem=null;
			List<GroupItem>groupList=null;
			if(isUpdateCache){
				  groupList=SQLiteOperator.getInstance(this).getDevGroupItems(null,true);
			}else{
				groupList=(List<GroupItem>) SQLiteOperator.getInstance(this).getCommonCache(CacheUtil.DEV_GROUP);
			}
			if(groupList!=null&&groupList.size()!=0){
				GROUP_ITEM=groupList.get(0);
				groupItem=GROUP_ITEM;
			}
			return groupItem;
		}
		
		/**
		 * 获取设备数据
		 * @param isUpdateCache
		 * @return
		 */
		public  List<DevItem> getDeviceInfo(boolean isUpdateCache){
			// Passing true reloads devices from the database, and false returns the cached
			// DEV_LIST list, which can be null. saveDevice appends new devices to this cached
			// list.
			List<DevItem> devItemList=null;
			if(isUpdateCache){
				devItemList=SQLiteOperator.getInstance(this).getDevItems(null,true);
			}else{
				devItemList=(List<DevItem>) SQLiteOperator.getInstance(this).getCommonCache(CacheUtil.DEV_LIST);
			}
			return devItemList;
		}
		
		/**
		 * 获取规则数据
		 * @param isUpdateCache
		 * @return
		 */
		public List<TacticsInfo> getTacticsInfo(boolean isUpdateCache){
			// Passing true returns a new empty list without touching the database or the cache.
			// Passing false returns the cached TACTICS_INFO list, the entry that closeCommResource
			// removes.
			List<TacticsInfo> tacticsInfoList=null;
			if(isUpdateCache){
				tacticsInfoList=new ArrayList<TacticsInfo>();
			}else{
				tacticsInfoList=(List<TacticsInfo>) SQLiteOperator.getInstance(this).getCommonCache(CacheUtil.TACTICS_INFO);
			}
			return tacticsInfoList;
		}
		
		/**
		 * 获取家庭成员数据
		 * @param isUpdateCache
		 * @return
		 */
		public  List<CtrlUser> getCtrlUserInfo(boolean isUpdateCache){
			// Passing true reloads members from the database, and false returns the cached
			// CTRL_USER list, which can be null.
			List<CtrlUser> ctrlUserList=null;
			if(isUpdateCache){
				ctrlUserList=SQLiteOperator.getInstance(this).getCtrlUser(null,true);
			}else{
				ctrlUserList=(List<CtrlUser>)SQLiteOperator.getInstance(this).getCommonCache(CacheUtil.CTRL_USER);
			}
			return ctrlUserList;
		}
		
		/**
		 * 判断SDCARD是否存在
		 * @return
		 */
		public boolean hasSDCard(){
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
		
		/**
		 * getExternalFilesDir was added in API level 8, which is why the target annotation is
		 * here. This must run before the snapshot helpers, because they build their paths from
		 * FILE_PATH. A null directory or any other failure is caught and leaves FILE_PATH
		 * unchanged.
		 */
		@TargetApi(Build.VERSION_CODES.FROYO) 
		public void initXml(){
		       try{
		    	   boolean isSDCard=hasSDCard();
		    	   if(isSDCard){
		    		   MainApplication.FILE_PATH=getApplicationContext().getExternalFilesDir(null).toString();
		    	   }else{
		    		   MainApplication.FILE_PATH=getApplicationContext().getFilesDir().toString();
		    	   }
		       }catch(Exception e){
		    	   e.printStackTrace();
		       }
		  }
		
		/**
		 * 是否显示明文密码
		 * @param pwd_img
		 * @param pwd_edit
		 */
		public void setPasswordIsDisplay(ImageView pwd_img,EditText pwd_edit){
			// The image's selected state records the current mode and is flipped on each call.
			// When selected, the text is masked, so this call shows it as plain text and clears
			// the selection; the other branch masks the text again. setSelection then puts the
			// cursor back at the end of the text.
			if(pwd_img.isSelected()){
				pwd_edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				pwd_edit.setSelection(pwd_edit.getText().length());
				pwd_img.setSelected(false);
			}else{
				pwd_edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pwd_edit.setSelection(pwd_edit.getText().length());
				pwd_img.setSelected(true);
			}
		}
		
		/**
		 * 获取WIFI名称
		 * @return
		 */
		public String getWifiName(){
				// Returns null unless the active network is Wi-Fi. A fresh WifiAdmin and
				// NetworkCheck are created on every call.
				String wifiName=null;
				WifiAdmin wa = new WifiAdmin(this);
				NetworkCheck networkCheck=new NetworkCheck(this);
				boolean isWifi=networkCheck.isWifi();
				if(isWifi){
					wifiName=wa.getWifiCNName();
					// When the name contains a double quote, the first and last characters are
					// dropped, so a name wrapped in quotes such as "Office" becomes Office.
					if(wifiName.trim().indexOf("\"")!=-1){
							wifiName=wifiName.substring(1,wifiName.length()-1);
					}
				}
				return wifiName;
		}
		
		/**
		 *获取家庭ID，如果家庭名称不存在则为本地服务，既LOCAL0000000001
		 */
		public String getGroupId(){
			String groupId=null;
			if(GROUP_ITEM==null){
				groupId=LOCAL_GROUP_NO;
			}else{
				groupId=GROUP_ITEM.getGroupId();
			}
			return groupId;
		}
		
		/**
		 * 获取SharedPreferences文件内容
		 * @param name
		 * @param key
		 * @return
		 */
		public String getSharedPreferences(String name,String key){
			// Returns null when the key is missing. The file is opened in private mode.
			SharedPreferences sp=this.getSharedPreferences(name, MODE_PRIVATE);
			return sp.getString(key, null);
		}
		
		/**
		 * 获取SharedPreferences文件内容
		 * @param name
		 * @param key
		 * @return
		 */
		public  boolean getSharedPreferencesForBoolean(String name,String key){
			// A missing key reads as true, so callers see true until false is stored.
			SharedPreferences sp=this.getSharedPreferences(name, MODE_PRIVATE);
			return sp.getBoolean(key, true);
		}
		
		
		/**
		 * 保存WIFI信息
		 * @param wifiName
		 * @param wifiPwd
		 */
		public void saveWifiInfo(String wifiName,String wifiPwd){
				// Each save helper writes to its own preferences file: "WIFI", "LOGIN",
				// "IS_LOGIN_FIRST", "IS_UPLOAD_DATA" and "IS_SECRECY_SERVER" here, and
				// "IS_UPLOAD_SERVER" in saveIsUpload. SharedPreferencesTools performs the
				// key-level writes.
				SharedPreferences sp=getSharedPreferences("WIFI", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				sharedPreferencesTools.saveWifiInfo(wifiName, wifiPwd);
		}
		
		/**
		 * 保存用户信息
		 * @param phoneNum
		 * @param DynamicPwd
		 */
		public void saveUserInfo(String phoneNum,String DynamicPwd){
				SharedPreferences sp=getSharedPreferences("LOGIN", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				sharedPreferencesTools.saveUserInfo(phoneNum, DynamicPwd);
		}
		
		/**
		 * 第一次登陆保存
		 */
		public void saveLoginFirst(){
				SharedPreferences sp=getSharedPreferences("IS_LOGIN_FIRST", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				sharedPreferencesTools.saveLoginFirst();
		}
		
		/**
		 * 保存数据
		 * @param value
		 */
		public void saveUploadData(boolean value){
			SharedPreferences sp=getSharedPreferences("IS_UPLOAD_DATA", MODE_PRIVATE);
			SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
			sharedPreferencesTools.saveIsUpload(value);
		}
		
		/**
		 * 保存服务器状态正执行保护密钥有用
		 */
		public void saveIsSecrecy(){
					SharedPreferences sp=getSharedPreferences("IS_SECRECY_SERVER", MODE_PRIVATE);
					SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
					sharedPreferencesTools.saveIsSecrecy();
		}
		
		/**
		 * Reads the same "LOGIN" file that saveUserInfo writes.
		 */
		public boolean userIsLogin(){
				SharedPreferences sp=getSharedPreferences("LOGIN", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				return sharedPreferencesTools.userIsLogin();
		}
		
		
		/**
		 * Stores the low 32 bits of number big-endian, filling from the last index backwards. For
		 * example, 258 becomes {0, 0, 1, 2}. Higher bits are discarded, so 4294967297 becomes {0,
		 * 0, 0, 1}.
		 */
		public byte[] toByteArray(long number){  
			long temp = number; 
			byte[] b = new byte[4];  
			      for (int i = b.length - 1; i > -1; i--) {  
			           b[i] = (byte) (temp & 0xff);// 取低8位，从末位向前存放
			           temp = temp >> 8; // 向右移8位  
			      }  
			  return b;  
		    } 
		
		/**
		 * bytes转成版本号
		 * @param src
		 * @return
		 */
		public String bytesToHexStringForOtaVersion(byte[] src){   
		    // Formats each byte as hex, then parses that hex text as a decimal number and joins
		    // the parts with dots, so {0x01, 0x02, 0x10} gives "1.2.10". A byte whose hex form
		    // contains a letter, such as 0x0A, makes Integer.parseInt throw NumberFormatException,
		    // which is not caught here. Null or empty input returns null.
		    StringBuilder stringBuilder = new StringBuilder("");   
		    if (src == null || src.length <= 0) {   
		        return null;   
		    }   
		    for (int i = 0; i < src.length; i++) {   
		        int v = src[i] & 0xFF;   
		        String hv = Integer.toHexString(v);   
		        // Only the last part is written without a trailing dot.
		        if(i==(src.length-1)){
		        	stringBuilder.append(Integer.parseInt(hv));
		        }else{
		        	stringBuilder.append(Integer.parseInt(hv)+".");
		        }
		    }   
		    return stringBuilder.toString();   
		} 
		
		/**
		 * 手机号码规则验证
		 * @param telNo
		 * @return
		 */
		public boolean isMobileNo(String telNo){
			// Requires exactly 11 digits: a leading 1, one character from the bracket set, then
			// nine more digits. A null telNo throws inside the try and gives false.
			boolean flag=false;
			try{
				Pattern p=Pattern.compile("^1[3|4|5|7|8][0-9]\\d{8}$");
				Matcher m=p.matcher(telNo);
				flag= m.matches();
			}catch(Exception e){
				
			}
			return flag;
		}
		
		/**
		 * 发送广播
		 * @param action
		 * @param params
		 */
		public void sendBroadcastToUi(String action,String params){
			//发送刷新广播
			Intent intent=new Intent(action);
			// The payload always travels under the extra key PARAMS, so receivers must read it
			// under that name.
			intent.putExtra(PARAMS,params);
			this.sendBroadcast(intent);
		}
		/**
		 * 发送广播
		 * @param clazz
		 * @param params
		 */
		public void sendBroadcastToUi(Class<?> clazz,String params){
			// The action is the class's fully qualified name, so a receiver registered for that
			// name gets the broadcast.
			String action=clazz.getName();
			Intent intent=new Intent(action);
			intent.putExtra(PARAMS,params);
			this.sendBroadcast(intent);
		}
		
		/**
		 * 退出系统
		 */
		public void exit(){
			// Finishes every tracked activity, empties ACTIVITY_LIST, stops LocalService by
			// component name and then ends the process with System.exit(0), so nothing after this
			// call runs.
			for (Activity activity : ACTIVITY_LIST) {
					activity.finish();
			}
			ACTIVITY_LIST.clear();
			if(ACTIVITY_LIST.size()==0||ACTIVITY_LIST==null){
				Log.i(TAG,"test service is destroy");
				getApplicationContext().stopService(new Intent().setClassName(getApplicationContext(), LOCAL_SERVICE));
			}
			System.exit(0);
		}
		
		/**
		 * 退出系统
		 */
		public void exit(Activity activity){
					// Removes one activity from ACTIVITY_LIST. Only when it was the last one does
					// the method stop LocalService and end the process. Removing an activity that
					// isn't in the list leaves the list as it was.
					ACTIVITY_LIST.remove(activity);
					if(ACTIVITY_LIST.size()==0||ACTIVITY_LIST==null){
							Log.i(TAG,"test service is destroy");
							getApplicationContext().stopService(new Intent().setClassName(getApplicationContext(), LOCAL_SERVICE));
							System.exit(0);
					}
		}
		
		
		/**
		 * 查看服务是否运行
		 * @param context
		 * @param className---服务完整路径
		 * @return
		 */
		public  boolean isServiceRunning(Context context,String className) {
			// Checks at most 30 running services, so a matching service beyond those reports
			// false. Any error also gives false. On newer platforms, getRunningServices lists only
			// the caller's own services.
			boolean  isRunning=false;
			try{
			    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			    List<ActivityManager.RunningServiceInfo> serviceList  = am.getRunningServices(30);
			    if(serviceList.size()>0){
				    for (int i = 0; i < serviceList.size(); i++) {
				        if (serviceList.get(i).service.getClassName().equals(className)) {
				        	isRunning = true;
				            break;
				        }
				    }
			    }else{
			    	isRunning=false;
			    }
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    return isRunning;
		}
		
		
		/**
		 * 解析服务端域名，获得ip地址
		 * @return
		 */
		public  String resolveDomain(){
			try{
				// The lookup runs only while DOMAIN_IP is null, so the first success is kept for
				// the rest of the process. A failed lookup leaves DOMAIN_IP null, and the next
				// call tries again.
				if(DOMAIN_IP==null){
							InetAddress x=null;
							// Sets the standard networkaddress cache security properties to 0 so
							// InetAddress is asked not to keep successful or failed answers.
							Security.setProperty("networkaddress.cache.ttl" , "0");  
							Security.setProperty("networkaddress.cache.negative.ttl" , "0"); 
							try {  
					             x = InetAddress.getByName(DOMAIN);
					             DOMAIN_IP=x.getHostAddress();
					          } catch (Exception e) {  
					              e.printStackTrace();
					          }  
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return DOMAIN_IP;
		}
		
		/**
		 * 获取应用程序版本名称信息
		 * @param context
		 * @return 当前应用的版本名称
		 */
		public  String getAppVersionName(Context context) {
			// Returns the manifest versionName, or an empty string when it is missing or the
			// package lookup fails, so the result is never null.
			String versionName ="";
			try{
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					versionName = pi.versionName;
					if (versionName == null || versionName.length() <= 0) {
							versionName="";
					}
			}catch(Exception e){
				e.printStackTrace();
			}
			return versionName;
		}
		
		/**
		 * 获取当前系统的年份
		 *
		 * @param context
		 * @return
		 */
		public  int getSystemYear(Context context) {
			int systemYear=0;
		       // Reads the current year in the default time zone.
		       GregorianCalendar gc=new GregorianCalendar();
		       systemYear=gc.get(Calendar.YEAR);
			return systemYear;
		}
		
		
		/**
		 * 字符转换成BCD字节
		 * @param strTel
		 * @return
		 */
		public byte[] convertTel(String strTel) {
			// Returns an eight-byte block whose first two bytes stay zero and whose packed BCD
			// digits fill bytes 2 onwards. A null string returns eight zero bytes. Any character
			// outside 0-9 and uppercase A-F returns null. More than 12 characters need over six
			// bytes, so the final copy throws ArrayIndexOutOfBoundsException.
			byte[] phoneBytes = new byte[8];
			if(strTel!=null){
				byte byteBCD;
				int byteLen = strTel.length() / 2;
				// An odd-length string gets a leading 0 so the digits pair up. For example,
				// "12345" becomes "012345" and packs to 0x01, 0x23, 0x45 at bytes 2 to 4.
				if (strTel.length() % 2 == 1) {
					byteLen++;
					strTel = "0" + strTel;
				}
				byte[] destBytes = new byte[byteLen];
				byte[] srcBytes = strTel.getBytes();
				for (int i = 0; i < byteLen; i++) {
					destBytes[i] = 0;
					if (srcBytes[i * 2] >= '0' && srcBytes[i * 2] <= '9') {
						byteBCD = (byte) (srcBytes[i * 2] - '0');
					} else {
						if (srcBytes[i * 2] >= 'A' && srcBytes[i * 2] <= 'F') {
							byteBCD = (byte) (10 + (srcBytes[i * 2] - 'A'));
						} else {
							return null;
						}
					}
					// The first character of each pair goes into the high nibble and the second
					// into the low nibble.
					destBytes[i] |= byteBCD << 4;
		
					if (srcBytes[i * 2 + 1] >= '0' && srcBytes[i * 2 + 1] <= '9') {
						byteBCD = (byte) (srcBytes[i * 2 + 1] - '0');
					} else {
						if (srcBytes[i * 2 + 1] >= 'A' && srcBytes[i * 2 + 1] <= 'F') {
							byteBCD = (byte) (10 + (srcBytes[i * 2 + 1] - 'A'));
						} else {
							return null;
						}
					}
					destBytes[i] |= byteBCD;
				}
				// An 11-character number packs to six bytes and fills bytes 2 to 7 exactly.
				// Shorter numbers leave zero bytes at the end.
				System.arraycopy(destBytes, 0, phoneBytes, 2, destBytes.length);
			}
			return phoneBytes;
		}
		
		
		/**
		 * 请求包装字节码
		 * @param order
		 * @param content
		 * @param devItem
		 * @return
		 */
		public byte[] convertRequestPackager(byte order,String content,DevItem devItem){
			// Builds the content block for one order and passes it to joinPackager. Device orders
			// put the BCD phone from content at 0-7, the device serial decoded from hex at 8-15
			// and, for some orders, the gb2312 password from 16. Server orders mostly put PHONE at
			// 0-7, SERVER_ID at 8-15 and gb2312 text from 16. An unlisted order, or an exception
			// before joinPackager returns, gives null.
			byte[]bytesContent=null;
			byte[]bytes=null;
			byte[]bytesClient=null;
			String strContent=null;
			try{
				switch(order){
						case 0x02://版本查询指令
								// The password must fit in content bytes 16 to 23. A longer one
								// makes the copy throw, and the method returns null. joinPackager
								// frames this order with the '!' marker followed by the version
								// sub-command.
								bytesContent=new byte[24];
								bytes=convertTel(content);
								// The phone and serial are logged in uppercase hex, while the
								// password is masked in the log.
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=devItem.getDevPasswd().getBytes("gb2312");
								Log.i(TAG,"发送pwd数据为：******");
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x11://检查是否存在该家庭指令
								strContent=new StringBuilder().append(CHECK_GROUP_ON_OFF).append(PHONE).toString();
								bytes=strContent.getBytes("gb2312");
								// The array is sized from the encoded text, so multi-byte gb2312
								// characters fit, with 16 bytes in front for the phone and
								// SERVER_ID.
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x14://记忆恢复指令
								// Uses the same 24-byte layout as 0x02. joinPackager then appends
								// the ON or OFF remember sub-command chosen by REMEMBER_STATE, so
								// that field must be set before this call.
								bytesContent=new byte[24];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=devItem.getDevPasswd().getBytes("gb2312");
								Log.i(TAG,"发送pwd数据为：******");
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x20://开关指令
								// Uses the same layout. The switch direction is not in the
								// content; joinPackager reads it from SWITCH_STATE and returns
								// null unless it is "ON" or "OFF".
								bytesContent=new byte[24];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=devItem.getDevPasswd().getBytes("gb2312");
								Log.i(TAG,"发送pwd数据为：******");
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x21://读取当前开关状态指令
								// Uses the same layout. joinPackager appends the single 0xFF
								// sub-command.
								bytesContent=new byte[24];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=devItem.getDevPasswd().getBytes("gb2312");
								Log.i(TAG,"发送pwd数据为：******");
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x24://当前时间设置指令
								// 23 bytes: the phone and serial, then seven time bytes from
								// offset 16 taken from the handset's clock.
								bytesContent=new byte[23];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=new byte[7];
								Calendar calendar=Calendar.getInstance();
								int year=calendar.get(Calendar.YEAR);
								// Calendar.MONTH is zero-based, so one is added to get the month
								// number that is sent.
								int month=calendar.get(Calendar.MONTH)+1;
								int day=calendar.get(Calendar.DATE);
								int hour=calendar.get(Calendar.HOUR_OF_DAY);
								int minute=calendar.get(Calendar.MINUTE);
								int second=calendar.get(Calendar.SECOND);
								// The year bytes are copied to the start of the time block. Month,
								// day, hour, minute and second each take one byte, at indexes 2 to
								// 6.
								byte[]yearBytes=DataConverter.getInstance().intToBytesForYear(year);
								System.arraycopy(yearBytes, 0, bytes, 0, yearBytes.length);
								bytes[2]=(byte) month;
								bytes[3]=(byte) day;
								bytes[4]=(byte) hour;
								bytes[5]=(byte) minute;
								bytes[6]=(byte) second;
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x25://设置开关定时指令
								// 16 + 1024 + 1 = 1041 bytes: the phone, the serial, the
								// REQUEST_TIME_TYPE byte at 16 and the whole TACTICS_ITEM from 17.
								bytesContent=new byte[16+TACTICS_ITEM.length+1];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								
								System.arraycopy(REQUEST_TIME_TYPE, 0, bytesContent, 16, REQUEST_TIME_TYPE.length);
								System.arraycopy(TACTICS_ITEM,0, bytesContent, 17, TACTICS_ITEM.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x26://读取开关定时指令
								// Only the phone and serial, 16 bytes. joinPackager therefore
								// builds 4 + 2 + 1 + 16 + 4 + 1 = 28 bytes, with 1 + 16 + 4 = 21
								// in the length field.
								bytesContent=new byte[16];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x28://设备绑定WIFI名称及密码指令
								bytesContent=new byte[16];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x3D://动态密码获取指令
								// The array is sized by the character count of content while the
								// copied bytes are gb2312. content must encode to one byte per
								// character, as digits do; otherwise the copy overruns the array
								// and null is returned.
								bytesContent=new byte[16+content.length()];
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytes=content.getBytes("gb2312");
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x3F://手机登陆指令
								// Uses the same layout as 0x3D, framed with the '?' marker instead
								// of '='.
								bytesContent=new byte[16+content.length()];
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytes=content.getBytes("gb2312");
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x41://下载数据指令
								// The feature code is computed from the cached members and
								// devices, not from a fresh database read, so it reflects whatever
								// the caches hold.
								List<CtrlUser> ctrlUserList=getCtrlUserInfo(false);
								List<DevItem> devItemList=getDeviceInfo(false);
								String groupId=getGroupId();
								byte[] localSpecialNo=getGroupFeatureCode(devItemList,ctrlUserList,groupId);
								// The request text is "Oper|DownloadGroup|" followed by the phone,
								// "|", the group id, "|" and the four-byte feature code as eight
								// uppercase hex digits.
								strContent=new StringBuilder().append(DOWNLOAD_ON_OFF).append(PHONE).append("|").append(groupId).append("|").append(bytesToHexStringTrim(localSpecialNo).toUpperCase().trim()).toString();
								bytes=strContent.getBytes("gb2312");
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x42://记忆读取指令
								// Uses the same 24-byte layout. joinPackager frames it with the
								// '!' marker and the 0x14 sub-command.
								bytesContent=new byte[24];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytes=devItem.getDevPasswd().getBytes("gb2312");
								Log.i(TAG,"发送pwd数据为：******");
								System.arraycopy(bytes, 0,bytesContent, 16, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x43://上传数据指令
								// The caller's content is placed after "Oper|UploadGroup|".
								strContent=new StringBuilder().append(UPLOAD_ON_OFF).append(content).toString();
								bytes=strContent.getBytes("gb2312");
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x45://退出家庭指令
								// content is sent exactly as given, with no prefix.
								strContent=content;
								bytes=strContent.getBytes("gb2312");
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(PHONE);
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x47://历史数据指令
								strContent=new StringBuilder().append(HISTORY_COUNT).append(content).toString();
								bytes=strContent.getBytes("gb2312");
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(PHONE);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								// Unlike the other server orders, this one puts the device serial,
								// not SERVER_ID, at offset 8, so devItem must not be null.
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x5F://应用程序版本检测指令
								// The text is the version name, then year, month and day run
								// together without padding, then "ANDROID". Month 3 and day 7, for
								// example, add "37" after the year. The BCD phone comes from
								// content here, not from PHONE.
								Calendar calendarForVersion=Calendar.getInstance();
								int yearForVersion=calendarForVersion.get(Calendar.YEAR);
								int monthForVersion=calendarForVersion.get(Calendar.MONTH)+1;
								int dayForVersion=calendarForVersion.get(Calendar.DATE);
								//应用程序版本|当前日期|ANDROID
								strContent=new StringBuilder().append(getAppVersionName(this)).append("|").append(yearForVersion).append(monthForVersion).append(dayForVersion).append("|ANDROID").toString();
								bytes=strContent.getBytes("gb2312");
								bytesContent=new byte[bytes.length+16];
								System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x68://手机请求指令
								// Eight zero bytes of content, so joinPackager builds a 20-byte
								// frame with a length of 13.
								bytesContent=new byte[8];
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
						case 0x69://关闭定时指令
								// 19 bytes: the phone, the serial and the REQUEST_TIME_TYPE byte
								// at 16. It is framed with the same '%' marker as 0x25.
								bytesContent=new byte[19];
								bytes=convertTel(content);
								Log.i(TAG,"发送手机数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								bytes=DataConverter.getInstance().hexStringToBytes(devItem.getDevSn());
								Log.i(TAG,"发送mac数据为："+DataConverter.getInstance().bytesToHexString(bytes).toUpperCase());
								System.arraycopy(bytes, 0, bytesContent, 8, bytes.length);
								System.arraycopy(REQUEST_TIME_TYPE, 0, bytesContent, 16, REQUEST_TIME_TYPE.length);
								bytesClient=joinPackager(order,bytesContent,devItem);
								break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return bytesClient;
		}
		
		 /**
		  * Wraps a content block as PROTOCOL_HEAD, two length bytes, the order's marker, the
		  * content, an optional sub-command, HEART_CONTINUE, then PROTOCOL_FINAL. Three if-chains
		  * size the array, write the marker and write what follows the content, so all three must
		  * list the same orders. Orders 0x41, 0x11, 0x43, 0x45 and 0x47 carry no HEART_CONTINUE.
		  * For an unknown order, or 0x20 or 0x14 without an ON or OFF state, the array stays null,
		  * the first copy throws and null is returned.
		  */
		 public byte[] joinPackager(byte order,byte[]bytesContent,DevItem devItem){
				//设备包头
				  byte[]bytesClient=null;
				  int length=0;
					try{
						byte[]bytesLength=new byte[2];
						//设备数据包包头
						if(order==0x41){
							// For example, order 0x41 with a 60-byte content block gives 4 + 2 + 1
							// + 60 + 1 = 68 bytes and a length of 61.
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length+1];
							length= DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x11){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length+1];
							length= DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x43){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+UPLOAD_ON_OFF_ORDER.length+bytesContent.length+1];
							length= UPLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x45){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+EXIT_HOME_ORDER.length+bytesContent.length+1];
							length= EXIT_HOME_ORDER.length+bytesContent.length;
						}else if(order==0x47){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+HISTORY_ORDER.length+bytesContent.length+1];
							length= HISTORY_ORDER.length+bytesContent.length;
						}else if(order==0x20){
							// SWITCH_STATE is read here and again when the sub-command is written,
							// so it must keep its value between the two reads or the frame won't
							// match its size.
							if(SWITCH_STATE!=null&&SWITCH_STATE.trim().equals("ON")){
								bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_ON_OFF_ON.length+1];
								length= REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ON.length+HEART_CONTINUE.length;
							}else if(SWITCH_STATE!=null&&SWITCH_STATE.trim().equals("OFF")){
								bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_ON_OFF_OFF.length+1];
								length= REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_OFF.length+HEART_CONTINUE.length;
							}
						}else if(order==0x02){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_VERSION_ORDER.length+1];
							length= REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_ON_OFF_STATE_ORDER.length+HEART_CONTINUE.length;
						}else if(order==0x42){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_REMEMBER_STATE_ORDER.length+1];
							length= REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_ON_OFF_STATE_ORDER.length+HEART_CONTINUE.length;
						}else if(order==0x14){
							if(REMEMBER_STATE!=null&&REMEMBER_STATE.trim().equals("ON")){
								bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_REMEMBER_ON_OFF_ON.length+1];
								length= REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_ON.length+HEART_CONTINUE.length;
							}else if(REMEMBER_STATE!=null&&REMEMBER_STATE.trim().equals("OFF")){
								bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_REMEMBER_ON_OFF_OFF.length+1];
								length= REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_OFF.length+HEART_CONTINUE.length;
							}
						}else if(order==0x21){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+HEART_CONTINUE.length+REQUEST_ON_OFF_ALL_DATA.length+1];
							length= REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ALL_DATA.length+HEART_CONTINUE.length;
						}else if(order==0x24){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_TIME_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= REQUEST_ON_OFF_TIME_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x25){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x26){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_READ_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= REQUEST_TIME_READ_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x28){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_DEVICE_WAP_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= REQUEST_DEVICE_WAP_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x68){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+PHONE_REQUEST_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= PHONE_REQUEST_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x69){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x3F){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+PHONE_LOGIN_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= PHONE_LOGIN_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x3D){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+PHONE_DYNAMIC_ORDER.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= PHONE_DYNAMIC_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x5F){
							bytesClient=new byte[PROTOCOL_HEAD.length+bytesLength.length+DETECTION_APP_VERSION.length+bytesContent.length+HEART_CONTINUE.length+1];
							length= DETECTION_APP_VERSION.length+bytesContent.length+HEART_CONTINUE.length;
						}
						//包头长度字节
						System.arraycopy(PROTOCOL_HEAD, 0, bytesClient, 0, PROTOCOL_HEAD.length);
						// The two-byte length field, low byte first.
						bytesLength[0]=(byte)(length);
						bytesLength[1]=(byte)(length>>8);
						// From here on, length is reused as the write offset and is reset to the
						// absolute position after each copy.
						length=PROTOCOL_HEAD.length;
						System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
						length=PROTOCOL_HEAD.length+bytesLength.length;
						
						// Orders 0x11 and 0x41 both write the 'A' marker, 0x69 writes the '%'
						// marker of 0x25, and 0x14 writes the ' ' marker of 0x20.
						if(order==0x41){
							System.arraycopy(DOWNLOAD_ON_OFF_ORDER, 0, bytesClient, length, DOWNLOAD_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length;
						}else if(order==0x11){
							System.arraycopy(DOWNLOAD_ON_OFF_ORDER, 0, bytesClient, length, DOWNLOAD_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length;
						}else if(order==0x43){
							System.arraycopy(UPLOAD_ON_OFF_ORDER, 0, bytesClient, length, UPLOAD_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+UPLOAD_ON_OFF_ORDER.length;
						}else if(order==0x45){
							System.arraycopy(EXIT_HOME_ORDER, 0, bytesClient, length, EXIT_HOME_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+EXIT_HOME_ORDER.length;
						}else if(order==0x47){
							System.arraycopy(HISTORY_ORDER, 0, bytesClient, length, HISTORY_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+HISTORY_ORDER.length;
						}else if(order==0x20){
							System.arraycopy(REQUEST_ON_OFF_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length;
						}else if(order==0x02){
							System.arraycopy(REQUEST_ON_OFF_STATE_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_STATE_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length;
						}else if(order==0x42){
							System.arraycopy(REQUEST_ON_OFF_STATE_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_STATE_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length;
						}else if(order==0x14){
							System.arraycopy(REQUEST_ON_OFF_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length;
						}else if(order==0x21){
							System.arraycopy(REQUEST_ON_OFF_STATE_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_STATE_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length;
						}else if(order==0x24){
							System.arraycopy(REQUEST_ON_OFF_TIME_ORDER, 0, bytesClient, length, REQUEST_ON_OFF_TIME_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_TIME_ORDER.length;
						}else if(order==0x25){
							System.arraycopy(REQUEST_TIME_ON_OFF_ORDER, 0, bytesClient, length, REQUEST_TIME_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length;
						}else if(order==0x26){
							System.arraycopy(REQUEST_TIME_READ_ON_OFF_ORDER, 0, bytesClient, length, REQUEST_TIME_READ_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_READ_ON_OFF_ORDER.length;
						}else if(order==0x28){
							System.arraycopy(REQUEST_DEVICE_WAP_ORDER, 0, bytesClient, length, REQUEST_DEVICE_WAP_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_DEVICE_WAP_ORDER.length;
						}else if(order==0x68){
							System.arraycopy(PHONE_REQUEST_ORDER, 0, bytesClient, length, PHONE_REQUEST_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_REQUEST_ORDER.length;
						}else if(order==0x69){
							System.arraycopy(REQUEST_TIME_ON_OFF_ORDER, 0, bytesClient, length, REQUEST_TIME_ON_OFF_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length;
						}else if(order==0x3F){
							System.arraycopy(PHONE_LOGIN_ORDER, 0, bytesClient, length, PHONE_LOGIN_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_LOGIN_ORDER.length;
						}else if(order==0x3D){
							System.arraycopy(PHONE_DYNAMIC_ORDER, 0, bytesClient, length, PHONE_DYNAMIC_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_DYNAMIC_ORDER.length;
						}else if(order==0x5F){
							System.arraycopy(DETECTION_APP_VERSION, 0, bytesClient, length, DETECTION_APP_VERSION.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+DETECTION_APP_VERSION.length;
						}
						
						// The content always starts right after the one-byte marker, at offset 7.
						System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
						// Recomputes the offset just past the content, then writes the order's
						// sub-command and HEART_CONTINUE. The server orders add nothing here, so
						// their final byte follows the content directly.
						if(order==0x41){
							length=PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x11){
							length=PROTOCOL_HEAD.length+bytesLength.length+DOWNLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x43){
							length=PROTOCOL_HEAD.length+bytesLength.length+UPLOAD_ON_OFF_ORDER.length+bytesContent.length;
						}else if(order==0x45){
							length=PROTOCOL_HEAD.length+bytesLength.length+EXIT_HOME_ORDER.length+bytesContent.length;
						}else if(order==0x47){
							length=PROTOCOL_HEAD.length+bytesLength.length+HISTORY_ORDER.length+bytesContent.length;
						}else if(order==0x20){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length;
							if(SWITCH_STATE!=null&&SWITCH_STATE.trim().equals("ON")){
								System.arraycopy(REQUEST_ON_OFF_ON, 0, bytesClient, length, REQUEST_ON_OFF_ON.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ON.length;
								System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ON.length+HEART_CONTINUE.length;
							}else if(SWITCH_STATE!=null&&SWITCH_STATE.trim().equals("OFF")){
								System.arraycopy(REQUEST_ON_OFF_OFF, 0, bytesClient, length, REQUEST_ON_OFF_OFF.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_OFF.length;
								System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_ON_OFF_OFF.length+HEART_CONTINUE.length;
							}
						}else if(order==0x02){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length;
							System.arraycopy(REQUEST_VERSION_ORDER, 0, bytesClient, length, REQUEST_VERSION_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_VERSION_ORDER.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_VERSION_ORDER.length+HEART_CONTINUE.length;
						}else if(order==0x42){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length;
							System.arraycopy(REQUEST_REMEMBER_STATE_ORDER, 0, bytesClient, length, REQUEST_REMEMBER_STATE_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_REMEMBER_STATE_ORDER.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_REMEMBER_STATE_ORDER.length+HEART_CONTINUE.length;
						}else if(order==0x14){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length;
							if(REMEMBER_STATE!=null&&REMEMBER_STATE.trim().equals("ON")){
								System.arraycopy(REQUEST_REMEMBER_ON_OFF_ON, 0, bytesClient, length, REQUEST_REMEMBER_ON_OFF_ON.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_ON.length;
								System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_ON.length+HEART_CONTINUE.length;
							}else if(REMEMBER_STATE!=null&&REMEMBER_STATE.trim().equals("OFF")){
								System.arraycopy(REQUEST_REMEMBER_ON_OFF_OFF, 0, bytesClient, length, REQUEST_REMEMBER_ON_OFF_OFF.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_OFF.length;
								System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
								length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_ORDER.length+bytesContent.length+REQUEST_REMEMBER_ON_OFF_OFF.length+HEART_CONTINUE.length;
							}
						}else if(order==0x21){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length;
							System.arraycopy(REQUEST_ON_OFF_ALL_DATA, 0, bytesClient, length, REQUEST_ON_OFF_ALL_DATA.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ALL_DATA.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_STATE_ORDER.length+bytesContent.length+REQUEST_ON_OFF_ALL_DATA.length+HEART_CONTINUE.length;
						}else if(order==0x24){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_TIME_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_ON_OFF_TIME_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x25){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x26){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_READ_ON_OFF_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_READ_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x28){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_DEVICE_WAP_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_DEVICE_WAP_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x68){
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_REQUEST_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_REQUEST_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x69){
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+REQUEST_TIME_ON_OFF_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x3F){
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_LOGIN_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_LOGIN_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x3D){
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_DYNAMIC_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+PHONE_DYNAMIC_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
						}else if(order==0x5F){
							length=PROTOCOL_HEAD.length+bytesLength.length+DETECTION_APP_VERSION.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+DETECTION_APP_VERSION.length+bytesContent.length+HEART_CONTINUE.length;
						}
						// length now points to the last slot, just past everything written. Every
						// allocation above reserves that slot for PROTOCOL_FINAL.
						bytesClient[length]=PROTOCOL_FINAL;
					}catch(Exception e){
						e.printStackTrace();
					}
					
				  return bytesClient;
		 }
		 
		
		/**
		 * 下载数据字节码封装格式1
		 * @param order
		 * @param contentPackage
		 * @return
		 */
		public byte[] convertDownloadPackager(byte order,String contentPackage){
			// Builds the follow-up frames of a download (0x41) or upload (0x43) exchange: PHONE as
			// BCD at 0, SERVER_ID at 8 and text from 16, framed by joinPackager with no device.
			// Any other order returns null.
			byte[]bytesContent=null;
			byte[]bytes=null;
			String content=null;
			byte[]bytesClient=null;
			try{
				switch(order){
						case 0x41:
								   // contentPackage must be an integer. "007" goes out as
								   // "Cont|7", and non-numeric text throws, so null is returned.
								   content=new StringBuilder().append(DOWNLOAD_ON_OFF_COUNT).append(Integer.parseInt(contentPackage)).toString();
								   bytes=content.getBytes("gb2312");
								   bytesContent=new byte[bytes.length+16];
								   System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								   bytes=convertTel(PHONE);
								   System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								   System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								   bytesClient=joinPackager(order,bytesContent,null);
								break;
						case 0x43:
							//  FAIL：失败; CANL：终止; SUCC：成功
								  if(contentPackage.trim().toUpperCase().equals("SUCC")
										  	||contentPackage.trim().toUpperCase().equals("CANL")){
								   // SUCC and CANL in any case, with or without surrounding
								   // spaces, are sent without the "Cont|" prefix, exactly as given
								   // and untrimmed. Anything else, including FAIL, gets the
								   // prefix.
								   content=contentPackage;
								  }else{
									  content=new StringBuilder().append(DOWNLOAD_ON_OFF_COUNT).append(contentPackage).toString(); 
								  }
								   bytes=content.getBytes("gb2312");
								   bytesContent=new byte[bytes.length+16];
								   System.arraycopy(bytes, 0, bytesContent, 16, bytes.length);
								   bytes=convertTel(PHONE);
								   System.arraycopy(bytes, 0, bytesContent, 0, bytes.length);
								   System.arraycopy(SERVER_ID, 0, bytesContent, 8, SERVER_ID.length);
								   bytesClient=joinPackager(order,bytesContent,null);
								 break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return bytesClient;
		}
		
		
		
		/**
		 * 服务器数据解析
		 * @param bytesServer
		 * @return
		 */
		public boolean serverPackagerResolve(byte[]bytesServer){
			// Reads a server reply laid out the way joinPackager lays out requests: the order byte
			// at 6, content from 7, and text at 23 after the 16 phone and id bytes. Returns false
			// to stop a transfer and true otherwise. Replies whose order byte matches neither
			// branch return true, and so do exceptions thrown before isCount changes.
			byte[]bytes=null;
			String serverState=null;
			int dataLength=0;
			boolean isCount=true;
			String lengthState=null;
			try{
				bytes=new byte[bytesServer.length];
				// The order byte is compared as two hex digits, so "42" stands for the value 0x42.
				serverState=DataConverter.getInstance().bytesToHexString(bytesServer[6]);
				if(serverState.trim().equals("42")){
					// In this framing, index 5 holds the high length byte. When it is zero, only
					// index 4 is read as the length.
					lengthState=DataConverter.getInstance().bytesToHexString(bytesServer[5]);
					//数据包长度
					if(lengthState!=null&&!lengthState.trim().equals("00")){
						dataLength=DataConverter.getInstance().bytesToInt(bytesServer[4], bytesServer[5]);
					}else{
						dataLength=DataConverter.getInstance().byteToInt(bytesServer[4]);
					}
					// Replies with a length of 29 or less are not stored and return false.
					if(dataLength>29){
						// The length also counts the order byte and the 16-byte phone and id
						// block, so the text is dataLength - 17 bytes. For example, a length of 50
						// copies 33 bytes starting at offset 23.
						System.arraycopy(bytesServer, 23, bytes, 0, dataLength-17);
						// The text is split on '|'. The second field becomes the first argument of
						// insertDataForDownLoad, and the last field's values become the second.
						String[] dataName=new String(bytes, 0, bytes.length,"gb2312").trim().split("\\|");
						// Split on the commas between the quoted values, not on those inside a value.
						String[] dataEntity=dataName[dataName.length-1].trim().split(",(?=(?:[^']*'[^']*')*[^']*$)");
						SQLiteOperator.getInstance(getApplicationContext()).insertDataForDownLoad(dataName[1],dataEntity);
						isCount=true;
					}else{
						isCount=false;
					}
				}else if(serverState.trim().equals("44")){
					//数据包身体
					System.arraycopy(bytesServer, 23, bytes, 0, 4);
					// Only four status bytes are read: FAIL or CANL returns false, SUCC returns
					// true, and any other text keeps true.
					String serverDataStr=new String(bytes, 0, bytes.length,"gb2312");
					if(serverDataStr.trim().toUpperCase().equals("FAIL")
								||serverDataStr.trim().toUpperCase().equals("CANL")){
						isCount=false;	
					}else if(serverDataStr.trim().toUpperCase().equals("SUCC")){
						isCount=true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return isCount;
		}
		
		/**
		 * 心跳包封装格式
		 * @param order
		 * @return
		 */
		public byte[] convertHeartPackager(byte order){
			// Builds the 20-byte heartbeat for order 0x01: the head, a length of 13 (1 marker + 8
			// phone + 4 HEART_CONTINUE) with a high byte of 0, the 0x01 marker, PHONE as BCD,
			// HEART_CONTINUE and PROTOCOL_FINAL. Any other order returns null.
			byte[]bytesContent=new byte[8];
			byte[]bytesLength=new byte[2];
			byte[]bytesClient=null;
			try{
				switch(order){
						case 0x01:
							bytesClient=new byte[PROTOCOL_HEAD.length+HEART_ORDER.length+bytesContent.length+bytesLength.length+HEART_CONTINUE.length+1];
							System.arraycopy(PROTOCOL_HEAD, 0, bytesClient, 0, PROTOCOL_HEAD.length);
							//包头长度字节
							bytesLength[0]=(byte)(HEART_ORDER.length+bytesContent.length+HEART_CONTINUE.length);
							int length=PROTOCOL_HEAD.length;
							System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
							// bytesContent is replaced by convertTel's result. If PHONE can't be
							// packed, the next copy throws, and the partly written frame is
							// returned.
							bytesContent=convertTel(PHONE);
							length=PROTOCOL_HEAD.length+bytesLength.length;
							System.arraycopy(HEART_ORDER, 0, bytesClient, length, HEART_ORDER.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+HEART_ORDER.length;
							System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+HEART_ORDER.length+bytesContent.length;
							System.arraycopy(HEART_CONTINUE, 0, bytesClient, length, HEART_CONTINUE.length);
							length=PROTOCOL_HEAD.length+bytesLength.length+HEART_ORDER.length+bytesContent.length+HEART_CONTINUE.length;
							bytesClient[length]=PROTOCOL_FINAL;
							break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return bytesClient;
		}
		

		
		/**
		 * 保存服务器状态正在上传数据有用
		 */
		public void saveIsUpload(boolean value){
				// Writes to the "IS_UPLOAD_SERVER" file. saveDevice calls this with false after
				// each device it inserts.
				SharedPreferences sp=getSharedPreferences("IS_UPLOAD_SERVER", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				sharedPreferencesTools.saveIsUpload(value);
		}
		/**
		 * 保存服务器状态正在上传数据有用
		 */
		public void saveIsSecrecy(boolean value){
				// Stores value through SharedPreferencesTools.saveIsUpload, but in the
				// "IS_SECRECY_SERVER" file that the no-argument saveIsSecrecy also writes.
				SharedPreferences sp=getSharedPreferences("IS_SECRECY_SERVER", MODE_PRIVATE);
				SharedPreferencesTools sharedPreferencesTools=new  SharedPreferencesTools(sp);
				sharedPreferencesTools.saveIsUpload(value);
		}
		
		
		/**
		 * 获取当前activity类名
		 * @return
		 */
		public String getCurrentActivityClass(){
				// Asks for one running task and returns the class name of its top activity. On
				// newer platforms getRunningTasks reports only the caller's own tasks, and an
				// empty result makes get(0) throw.
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);   
		        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);   
		         ComponentName cn = runningTasks.get(0).topActivity;  
		         return cn.getClassName();
		}
		
		/***********以太局域网数据处理开始*****************/
		/**
		 * 以太网数据包头
		 * @param order
		 * @return
		 */
		public byte[] convertRequestWifiPackager(byte[]order){
			// Builds local frames from UDP_PROTOCOL_HEAD, two order bytes, SEARCH_RETURN_STATE, a
			// length, an optional body and UDP_PROTOCOL_FINAL. The order is matched by its two
			// byte values. An unmatched order, or a missing map entry, returns null.
			byte[]bytesContent=null;
			byte[] bytesClient=null;
			try{
				int length=0;
				//获取WIFI
				if(order[0]==0x0&&order[1]==0x02){
					// Header-only read request: head at 0, order at 1-2, status at 3-4, data
					// length at 5-6, trailer at 7-8 and a final zero byte at 9, ten bytes in all.
					bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_READ_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length+UDP_PROTOCOL_FINAL.length+1];
					System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
					length=UDP_PROTOCOL_HEAD.length;
					System.arraycopy(WIFI_READ_ORDER, 0, bytesClient, length, WIFI_READ_ORDER.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_READ_ORDER.length;
					System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_READ_ORDER.length+SEARCH_RETURN_STATE.length;
					System.arraycopy(SEARCH_DATA_LENGTH, 0, bytesClient, length, SEARCH_DATA_LENGTH.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_READ_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length;
					System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
				}else if(order[0]==0x0&&order[1]==0x03){//配置WIFI
					if(WIFI_DATA_MAP!=null){
							// Reuses the read reply saved by serverPackagerResolveForWifi and
							// edits it in place, so the array in WIFI_DATA_MAP changes too. A
							// write frame can be built only after such a reply has been parsed.
							bytesClient=WIFI_DATA_MAP.get("wifiScan");
							length=UDP_PROTOCOL_HEAD.length;
							System.arraycopy(WIFI_WRITE_ORDER, 0, bytesClient, length, WIFI_WRITE_ORDER.length);
							length=UDP_PROTOCOL_HEAD.length+WIFI_WRITE_ORDER.length;
							System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
							
							//先清空再写入WIFI名称和密码
							bytesContent=new byte[32];
							// The name field spans 72-103 and the password field 104-135. Each
							// field is zeroed first so a shorter value leaves no trace of the old
							// one. Values longer than 32 UTF-8 bytes run into the next field.
							System.arraycopy(bytesContent, 0, bytesClient, 72, bytesContent.length);
							bytesContent=WIFI_NAME.getBytes("utf-8");
							System.arraycopy(bytesContent, 0, bytesClient, 72, bytesContent.length);
							
							bytesContent=new byte[32];
							System.arraycopy(bytesContent, 0, bytesClient, 104, bytesContent.length);
							bytesContent=WIFI_PWD.getBytes("utf-8");
							System.arraycopy(bytesContent, 0, bytesClient, 104, bytesContent.length);
					}
				}else if(order[0]==0x0&&order[1]==0x04){//搜索WIFI，以太网数据
					bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_SCAN_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length+UDP_PROTOCOL_FINAL.length+1];
					System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
					length=UDP_PROTOCOL_HEAD.length;
					System.arraycopy(WIFI_SCAN_ORDER, 0, bytesClient, length, WIFI_SCAN_ORDER.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_SCAN_ORDER.length;
					System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_SCAN_ORDER.length+SEARCH_RETURN_STATE.length;
					System.arraycopy(SEARCH_DATA_LENGTH, 0, bytesClient, length, SEARCH_DATA_LENGTH.length);
					length=UDP_PROTOCOL_HEAD.length+WIFI_SCAN_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length;
					System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
				}else if(order[0]==0x0&&order[1]==0x06){//WIFI设备开关
						if(WIFI_DATA_MAP!=null){
									 // Body frames put the length at 6-7, leaving index 5 as a
									 // zero gap, then the body from 8 and the trailer right after
									 // it. A 4-byte body gives a 14-byte frame.
									 bytesContent=WIFI_DATA_MAP.get("WifiControlOnOff");
						         // Only the first two bytes returned by intToBytes are used as the
						         // length field.
						         byte[] bytes=DataConverter.getInstance().intToBytes(bytesContent.length);
									 byte[]bytesLength=new byte[2];
									 bytesLength[0]=bytes[0];
									 bytesLength[1]=bytes[1];
									 bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+UDP_PROTOCOL_FINAL.length+bytesContent.length+1];
									 System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
									 length=UDP_PROTOCOL_HEAD.length;
									 System.arraycopy(WIFI_REQUEST_ON_OFF_ORDER, 0, bytesClient, length, WIFI_REQUEST_ON_OFF_ORDER.length);
									 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length;
									 System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
									 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+1;
									 System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
									 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+1;
									 System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
									 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+bytesContent.length+1;
									 System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
						}
				}else if(order[0]==0x0&&order[1]==0x61){//WIFI获取电压电流
						if(WIFI_DATA_MAP!=null){
								 // Sent with the 0x00 0x06 order bytes, not 0x61. The same holds
								 // for 0x62, 0x63 and 0x64 below, which differ only in their body.
								 bytesContent=WIFI_DATA_MAP.get("WifiVoltageAndCurrent");
					             byte[] bytes=DataConverter.getInstance().intToBytes(bytesContent.length);
								 byte[]bytesLength=new byte[2];
								 bytesLength[0]=bytes[0];
								 bytesLength[1]=bytes[1];
								 bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+UDP_PROTOCOL_FINAL.length+bytesContent.length+1];
								 System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
								 length=UDP_PROTOCOL_HEAD.length;
								 System.arraycopy(WIFI_REQUEST_ON_OFF_ORDER, 0, bytesClient, length, WIFI_REQUEST_ON_OFF_ORDER.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length;
								 System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+1;
								 System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+1;
								 System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+bytesContent.length+1;
								 System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
						}
				}else if(order[0]==0x0&&order[1]==0x62){//WIFI定时开关数据
						 // The body is the whole 1024-byte TACTICS_ITEM, which gives a 1034-byte
						 // frame.
						 bytesContent=TACTICS_ITEM;
				         byte[] bytes=DataConverter.getInstance().intToBytes(bytesContent.length);
						 byte[]bytesLength=new byte[2];
						 bytesLength[0]=bytes[0];
						 bytesLength[1]=bytes[1];
						 bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+UDP_PROTOCOL_FINAL.length+bytesContent.length+1];
						 System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
						 length=UDP_PROTOCOL_HEAD.length;
						 System.arraycopy(WIFI_REQUEST_ON_OFF_ORDER, 0, bytesClient, length, WIFI_REQUEST_ON_OFF_ORDER.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length;
						 System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+1;
						 System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+1;
						 System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+bytesContent.length+1;
						 System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
				}else if(order[0]==0x0&&order[1]==0x63){//WIFI读取定时开关数据
						 // Uses the same body and frame as 0x62.
						 bytesContent=TACTICS_ITEM;
				         byte[] bytes=DataConverter.getInstance().intToBytes(bytesContent.length);
						 byte[]bytesLength=new byte[2];
						 bytesLength[0]=bytes[0];
						 bytesLength[1]=bytes[1];
						 bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+UDP_PROTOCOL_FINAL.length+bytesContent.length+1];
						 System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
						 length=UDP_PROTOCOL_HEAD.length;
						 System.arraycopy(WIFI_REQUEST_ON_OFF_ORDER, 0, bytesClient, length, WIFI_REQUEST_ON_OFF_ORDER.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length;
						 System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+1;
						 System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+1;
						 System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
						 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+bytesContent.length+1;
						 System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
				}else if(order[0]==0x0&&order[1]==0x64){//WIFI获取设备配置的时间戳获取时间差
						if(WIFI_DATA_MAP!=null){
								 // The body is the "deviceTime" buffer stored in WIFI_DATA_MAP. A
								 // missing entry throws, and null is returned.
								 bytesContent=WIFI_DATA_MAP.get("deviceTime");
					             byte[] bytes=DataConverter.getInstance().intToBytes(bytesContent.length);
								 byte[]bytesLength=new byte[2];
								 bytesLength[0]=bytes[0];
								 bytesLength[1]=bytes[1];
								 bytesClient=new byte[UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+UDP_PROTOCOL_FINAL.length+bytesContent.length+1];
								 System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
								 length=UDP_PROTOCOL_HEAD.length;
								 System.arraycopy(WIFI_REQUEST_ON_OFF_ORDER, 0, bytesClient, length, WIFI_REQUEST_ON_OFF_ORDER.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length;
								 System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+1;
								 System.arraycopy(bytesLength, 0, bytesClient, length, bytesLength.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+1;
								 System.arraycopy(bytesContent, 0, bytesClient, length, bytesContent.length);
								 length=UDP_PROTOCOL_HEAD.length+WIFI_REQUEST_ON_OFF_ORDER.length+SEARCH_RETURN_STATE.length+bytesLength.length+bytesContent.length+1;
								 System.arraycopy(UDP_PROTOCOL_FINAL, 0, bytesClient, length, UDP_PROTOCOL_FINAL.length);
						}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return bytesClient;
		}
		
		/**
		 * 设置循环递增动画，执行时长为3秒
		 * @param devItem
		 */
		public void startAlphaAnimationSwitch(DevItem devItem){
			// Fades from 10% to full opacity over three seconds and, with REVERSE and INFINITE,
			// back again without end. The animation is attached only when the device has an online
			// image, but it is started either way.
			AlphaAnimation alphaAnimation =new AlphaAnimation(0.1f, 1.0f);
			alphaAnimation.setDuration(3000);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			if(devItem.getDevOnlineImage()!=null){
				devItem.getDevOnlineImage().setAnimation(alphaAnimation);
			}
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			alphaAnimation.start();
		}
		
		/**
		 * 把date时间和当前时间对比
		 * @param date
		 * @return 返回分钟时间差
		 */
		public synchronized long getTimeDiff(Date date){
			// Returns whole minutes from date to now, truncated towards zero: 150 seconds ago
			// gives 2, and a future date gives a negative value. A null date is caught and gives
			// 0.
			long timeDiff=0;
			try{
					Date now=new Date();
					timeDiff=(now.getTime()-date.getTime())/60/1000;
			}catch(Exception e){
				e.printStackTrace();
			}
			return timeDiff;
		}
		
		/**
		 * Each call creates its own SimpleDateFormat, so no formatter instance is shared between
		 * callers. The 24-hour text uses the default time zone. A failure returns null.
		 */
		public String getNowTime(){
			String nowTime=null;
			SimpleDateFormat dateFormat = null;  
			try{
				    Date now=new Date();
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				    synchronized (dateFormat)  {   
				    	nowTime = dateFormat.format(now);  
				    }  
			}catch(Exception e){
				e.printStackTrace();
			}
			return nowTime;
		}
		
		
		/**
		 * 重置设备在线状态
		 */
		public void resetDeviceOnline(DevItem devItem){
			devItem.setLive(false);
		}
		
		/**
		 * 重置设备在线状态
		 */
		public void resetDeviceOnline(List<DevItem> deviceList){
			// A null list is ignored. Only the live flag changes and sockets stay open, unlike in
			// resetDeviceSocket.
			if(deviceList!=null){
				for(DevItem item:deviceList){
						item.setLive(false);
				}
			}
		}	
		
		/**
		 * 重置设备在线状态并关闭socket连接
		 * @param deviceList
		 */
		public void resetDeviceSocket(List<DevItem> deviceList){
			// Marks each device offline, closes its channel and then its selector, and clears both
			// references. The try wraps the whole loop, so an exception while closing one device
			// skips every device after it.
			try{
				if(deviceList!=null){
					for(DevItem devItem:deviceList){
							devItem.setLive(false);
							if(devItem.getSocketChannel()!=null){
								devItem.getSocketChannel().close();
								devItem.setSocketChannel(null);
							}
							
							if(devItem.getSelector()!=null){
								devItem.getSelector().close();
								devItem.setSelector(null);
							}
							
					}
				}
			}catch(Exception e){
					e.printStackTrace();
			}
	}	
		/***********以太局域网数据处理结束*****************/
		
		
		
		/**
		 * UDP数据包包头
		 * @param order
		 * @return
		 */
		public byte[] convertRequestUdpPackager(byte[]order){
			// Only order 0x00 0x0A is built, as a ten-byte search frame with the same layout as
			// the Wi-Fi read frame. For any other order the array stays null, the trailer copy
			// throws and null is returned.
			byte[]bytesClient=null;
			try{
				int length=0;
				if(order[0]==0x0&&order[1]==0x0A){
					bytesClient=new byte[UDP_PROTOCOL_HEAD.length+SEARCH_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length+UDP_PROTOCOL_FINAL.length+1];
					System.arraycopy(UDP_PROTOCOL_HEAD, 0, bytesClient, length, UDP_PROTOCOL_HEAD.length);
					length=UDP_PROTOCOL_HEAD.length;
					System.arraycopy(SEARCH_ORDER, 0, bytesClient, length, SEARCH_ORDER.length);
					length=UDP_PROTOCOL_HEAD.length+SEARCH_ORDER.length;
					System.arraycopy(SEARCH_RETURN_STATE, 0, bytesClient, length, SEARCH_RETURN_STATE.length);
					length=UDP_PROTOCOL_HEAD.length+SEARCH_ORDER.length+SEARCH_RETURN_STATE.length;
					System.arraycopy(SEARCH_DATA_LENGTH, 0, bytesClient, length, SEARCH_DATA_LENGTH.length);
					length=UDP_PROTOCOL_HEAD.length+SEARCH_ORDER.length+SEARCH_RETURN_STATE.length+SEARCH_DATA_LENGTH.length;
	    	 }
		     System.arraycopy(UDP_PROTOCOL_FINAL, 0,bytesClient, length, UDP_PROTOCOL_FINAL.length);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bytesClient;
		}
		
	
		/**
		 * 解析以太网数据
		 */
		public List<WifiDevice> serverPackagerResolveForWifi(byte[]bytesServer,byte[]order){
			// Decodes a device's local reply to the read order (0x00 0x02) or the scan order (0x00
			// 0x04). Any other order gives an empty list. On an exception, the entries decoded so
			// far are kept.
			List<WifiDevice> wdList=new ArrayList<WifiDevice>();
			byte[]bytes=null;
			try{
				if(order[0]==0x0&&order[1]==0x02){
						// DOMAIN and four port bytes, two set and two zero, are written into the
						// caller's buffer at 136 and 200 before it is stored. The saved "wifiScan"
						// frame carries them when order 0x03 sends it back.
						byte[] bytes_domain=DOMAIN.getBytes("gb2312");
						System.arraycopy(bytes_domain, 0, bytesServer, 136, bytes_domain.length);
						byte[] bytes_port=new byte[4];
						bytes_port[0]=89;
						bytes_port[1]=0x1b;
						System.arraycopy(bytes_port, 0, bytesServer, 200, bytes_port.length);
						if(WIFI_DATA_MAP==null){
							WIFI_DATA_MAP=new HashMap<String,byte[]>();
							WIFI_DATA_MAP.put("wifiScan", bytesServer);
						}else{
							WIFI_DATA_MAP.put("wifiScan", bytesServer);
						}
						bytes=new byte[18];
						WifiDevice wd=new WifiDevice();
						//读取MAC地址
						System.arraycopy(bytesServer,bytesServer.length-20, bytes,0,bytes.length);
						// The MAC text is the 18 bytes that start 20 bytes before the end of the
						// reply.
						String mac=new String(bytes,0,bytes.length,"gb2312");
						wd.setMac(mac);
						wdList.add(wd);
	    	}else if(order[0]==0x0&&order[1]==0x04){
						// Scan entries start at offset 8, each a 32-byte UTF-8 name followed by
						// one signal byte. With a 76-byte reply, the loop reads entries at 8 and
						// 41; y then becomes 75, which is above 76 - 10 = 66, so it stops. The
						// first entry is read even from a shorter reply, and one under 41 bytes
						// throws.
						bytes=new byte[32];
						int i=8;
						int y=0;
						while(y<=(bytesServer.length-10)){
							WifiDevice wd=new WifiDevice();
							//读取WIFI名称
							System.arraycopy(bytesServer, i, bytes, 0, 32);
							String wifiName=new String(bytes,0,bytes.length,"utf-8");
							//读取WIFI强度
							int wifiIntenSity=bytesServer[32+i];
							i=i+32+1;
							y=i+1;
							// trim also removes the zero bytes that pad the 32-byte name, because
							// they decode to characters at or below a space.
							wd.setWifiName(wifiName.trim());
							// The signal byte is signed, so a stored value above 127 becomes
							// negative.
							wd.setWifiIntensity(wifiIntenSity);
							wdList.add(wd);
						}
						if(wdList.size()>0){
							   String[] wifiStr=new String[wdList.size()];
							   for(int o=0;o<wdList.size();o++){
								   // Each list entry shows the name, a newline and the strength
								   // followed by a percent sign.
								   wifiStr[o]=new StringBuilder().append(wdList.get(o).getWifiName().trim()).append("\n").append("信号强度:").append(wdList.get(o).getWifiIntensity()).append("%").toString();
							   }
							   
							if(WIFI_LIST_MAP==null){
								WIFI_LIST_MAP=new HashMap<String,String[]>();
								WIFI_LIST_MAP.put("wifiList", wifiStr);
							}else{
								WIFI_LIST_MAP.clear();
								WIFI_LIST_MAP.put("wifiList", wifiStr);
							}
						}
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return wdList;
	}
		
		/**
		 * 解析UDP数据
		 */
		public DevItem receiveUdpData(byte[]bytesServer,byte[]order){
			// Parses a search reply only for order 0x00 0x0A. Otherwise, when byte 3 is not 0x80,
			// or on an exception, it returns null.
			DevItem devItem=null;
			try{
				String state=null;
				if(order[0]==0x0&&order[1]==0x0A){
					state=DataConverter.getInstance().bytesToHexString(bytesServer[3]);
					// The status byte is compared as two hex digits, "80".
					if(state.trim().equals("80")){
						devItem=new DevItem();
						byte[]bytes=new byte[16];
						String ip=null;
						String mac=null;
						//读取ip地址
						System.arraycopy(bytesServer,8, bytes,0,bytes.length);
						ip=new String(bytes,0,bytes.length,"gb2312");
						bytes=new byte[18];
						//读取MAC地址
						System.arraycopy(bytesServer,24, bytes,0,bytes.length);
						mac=new String(bytes,0,bytes.length,"gb2312");
						bytes=new byte[1];
						//读取是否采用过
						String isEmploy=null;
						System.arraycopy(bytesServer,50, bytes,0,bytes.length);
						isEmploy=DataConverter.getInstance().bytesToHexString(bytes).toUpperCase();
						devItem.setDevIp(ip.trim());
						devItem.setDevSn(mac.trim());
						// addCheck is true only when byte 50 is 0xAA; any other value sets it to
						// false.
						if(isEmploy!=null&&isEmploy.trim().equals("AA")){
							devItem.setAddCheck(true);
						}else{
							devItem.setAddCheck(false);
						}
	
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return devItem;
		}
		
		/**
		 * 保存设备
		 * @return 是否保存成功
		 */
		public boolean saveDevice(DevItem devItem){
			// Fills in the current group id, type "01", a fixed default password, a name built
			// from the serial, and the current time, then inserts a row into "devlist". A serial
			// shorter than eight characters throws StringIndexOutOfBoundsException, which is not
			// caught here.
			boolean isSave=false;
					String groupId=getGroupId();
					devItem.setGroupId(groupId);
					devItem.setDevType("01");
					devItem.setDevPasswd("123456");
					// The name is the label text followed by the serial from index 8 on, so a
					// 12-character serial contributes its last four characters.
					devItem.setDevName("设备"+devItem.getDevSn().substring(8, devItem.getDevSn().length()));
					devItem.setInitDate(getNowTime());
				
					ContentValues cv=new ContentValues();
					cv.put("devsn", devItem.getDevSn());
					cv.put("devip", devItem.getDevIp());
					cv.put("groupid", groupId);
					cv.put("devname", "设备"+devItem.getDevSn().substring(8, devItem.getDevSn().length()));
					cv.put("devtype", "01");
					cv.put("devpasswd","123456");

					// An id of -1 is treated as a failed insert: the method returns false and
					// leaves the cache alone.
					Long device_id=SQLiteOperator.getInstance(this).insert("devlist", cv);
					
					if(device_id!=-1){
					 	int index=Integer.parseInt(String.valueOf(device_id));
					 	devItem.setId(index);
					 	
						 List<DevItem> devItemList=getDeviceInfo(false);
						 
						 // When a cached list exists, the device is added to it. Otherwise a new
						 // list holding just this device is stored as DEV_LIST.
						 if(devItemList!=null){
							 devItemList.add(devItem);
						 }else{
							 devItemList=new ArrayList<DevItem>();
							 devItemList.add(devItem);
							 SQLiteOperator.getInstance(this).setCommonCache(CacheUtil.DEV_LIST, devItemList);
						 }
						
						 // Stores false in the "IS_UPLOAD_SERVER" file, then reports success.
						 saveIsUpload(false);
						 isSave=true;
					 }
             return  isSave;
		}
		
		
	/**
	 * 字符串分割如:8:0
	 * @param strDate
	 * @return
	 */
		public String[] editTextSplit(String strDate){
			// Splits an "H:M" string and pads each part to two digits, so "8:5" gives {"08",
			// "05"}. Text without a colon, an empty part or the literal "null" keeps the default
			// {"00", "00"}. A null argument throws NullPointerException at toString.
			String[] strArray={"00","00"};
			String timeText=strDate.toString();
			if(timeText!=null&&!timeText.trim().equals("")){
						String[] timeTextArray=timeText.split(":");
							if(timeTextArray.length>=2&&timeTextArray[0]!=null&&!"".equals(timeTextArray[0])&&!"null".equals(timeTextArray[0])
									&&timeTextArray[1]!=null&&!"".equals(timeTextArray[1])&&!"null".equals(timeTextArray[1])){
								strArray[0]=timeTextArray[0].length()>1?timeTextArray[0]:"0"+timeTextArray[0];
								strArray[1]=timeTextArray[1].length()>1?timeTextArray[1]:"0"+timeTextArray[1];
							}
			}
			return strArray;
		}
		
		/**
		 * Turns a bracketed day list into display text. "[0,1,3]" drops "0," to become "[1,3]",
		 * the digits become day names, and the brackets are removed, giving "周一,周三". A 0 that
		 * isn't followed by a comma stays in the text, and digits 1 to 7 are replaced wherever
		 * they appear.
		 */
		public String formatRule(String rule){
			if(rule.indexOf("0")!=-1){
							rule=rule.replace("0,","");
					}
					
					if(rule.indexOf("1")!=-1){
						rule=rule.replace("1","周一");
					}
					
					if(rule.indexOf("2")!=-1){
						rule=rule.replace("2","周二");
					}
					
					if(rule.indexOf("3")!=-1){
						rule=rule.replace("3","周三");
					}
					
					if(rule.indexOf("4")!=-1){
						rule=rule.replace("4","周四");
					}
					
					if(rule.indexOf("5")!=-1){
						rule=rule.replace("5","周五");
					}
					
					if(rule.indexOf("6")!=-1){
						rule=rule.replace("6","周六");
					}
					
					if(rule.indexOf("7")!=-1){
						rule=rule.replace("7","周日");
					}
					rule=rule.replace("[","").replace("]","");
		return rule;
		}
		
		/**
		 * Reads a string of '0' and '1' characters as a day bitmask counted from its right end, so
		 * position 0 is the last character. "00000110" has ones at positions 1 and 2 and gives
		 * "[1,2]". Input with no '1' gives an empty string. A '1' more than eight places from the
		 * right indexes past strs and throws.
		 */
		public  String getRule(String byteRule){
			StringBuffer rule=new StringBuffer();
			String str="";
			String[] strs ={"0","1","2","3","4","5","6","7"};
			if(byteRule!=null&&!byteRule.equals("")){
				StringBuffer sb = new StringBuffer();
				sb.append(byteRule);
				sb = sb.reverse();
				byteRule = sb.toString();
			}
			if(byteRule!=null&&byteRule.length()!=0){
				// Scanning from the highest position down and then reversing the whole buffer puts
				// the numbers in ascending order. The reversed buffer starts with a comma, which
				// substring(1) removes.
				for(int i=byteRule.length()-1;i>=0;i--){
					if(byteRule.substring(i,i+1).equals("1")){
						rule.append(strs[i]+",");
					}
				}
			}
			if(rule!=null&&!rule.toString().equals("")){
				rule=rule.reverse();
				str=rule.toString().substring(1,rule.toString().length());
				str="["+str+"]";
			}
			return str;
		}		
		
		/**
		 * Maps each day index in a bracketed list to its power of two, so "[1,2,7]" gives
		 * "2,4,128". An empty list such as "[]" leaves one empty token, which Integer.parseInt
		 * rejects with NumberFormatException. Indexes above 7 throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public String algorithmRule(String rule){
			String[] strs ={"1","2","4","8","16","32","64","128"};
			String[] ruleStrs=rule.replace("[","").replace("]","").split(",");
			String s="";
			for(int i=0;i<ruleStrs.length;i++){
				s+=strs[Integer.parseInt(ruleStrs[i].trim())]+",";
			}
			return s.substring(0,s.length()-1);
		}
		
		
	/**
	 * Sizes below 1024 * 1024 are shown in KB and larger ones in MB, with up to two decimals and
	 * no trailing zeros. For example, 1536 gives "1.5KB" and 1048576 gives "1MB". A null size
	 * throws NullPointerException on unboxing.
	 */
	public String fileSize(Long size){
		DecimalFormat df=new DecimalFormat("###.##"); 
		String s="";
		if (size<1024*1024){ 
			float f=size/(float)1024; 
			 s=df.format(f) + "KB"; 
		}else{ 
			float f=size/(float)(1024*1024); 
			 s=df.format(f) + "MB"; 
		} 
		return s;
	}
		
		/**
		 * 清除配置和配置群里面的数据
		 */
		public void cleanDataAndCache(boolean isCleanDbData){
			// Resets the session. It can wipe the database tables, then clears GROUP_ITEM and
			// stops the common timers through closeCommResource. It also empties the list and
			// history caches and WIFI_DATA_MAP, cancels the two configuration tasks and zeroes
			// their insert flags and counters.
			if(isCleanDbData){
				SQLiteOperator.getInstance(this).cleanTableData();//清除数据库
			}
			GROUP_ITEM=null;
			// Runs before COMM_LIST_CACHE_MAP is cleared, so the rule-cache lookup inside it still
			// finds the map populated.
			closeCommResource();//关闭公用的配置资源
			//清除缓存
			if(CacheUtil.COMM_LIST_CACHE_MAP!=null){
				CacheUtil.COMM_LIST_CACHE_MAP.clear();
			}
			
			if(CacheUtil.HISTORY_DATA_DAY!=null){
				CacheUtil.HISTORY_DATA_DAY.clear();
			}
			
			if(CacheUtil.HISTORY_CACHE_DAY!=null){
				CacheUtil.HISTORY_CACHE_DAY.clear();
			}
			
			if(CacheUtil.HISTORY_CACHE_MONTH!=null){
				CacheUtil.HISTORY_CACHE_MONTH.clear();
			}
			
			if(CacheUtil.HISTORY_CACHE_YEAR!=null){
				CacheUtil.HISTORY_CACHE_YEAR.clear();
			}
			
			if(WIFI_DATA_MAP!=null){
				WIFI_DATA_MAP.clear();
			}
			
			// Each task is cancelled and its field set to null, so a later check of the field
			// treats it as stopped and a new task can be stored.
			if(TASK_FOR_EASYLINK!=null){
				TASK_FOR_EASYLINK.cancel();
				TASK_FOR_EASYLINK=null;
			}
			
			if(TASK_FOR_COMMONLINK!=null){
				TASK_FOR_COMMONLINK.cancel();
				TASK_FOR_COMMONLINK=null;
			}
			
			EASY_LINK_INSERT=false;//一键配置插入标示
			EASY_LINK_INSERT_COUNT=0;//一键配置插入标示
			COMMON_INSERT=false;//普通配置插入标示
			COMMON_INSERT_COUNT=0;//普通配置插入标示
		}
		
		   /**
		    * Cancels the history, rule, version and remember-state timers and sets each field to
		    * null. It then sets the rule indexes back to 0, removes the TACTICS_INFO cache entry,
		    * clears APEX_NUMBER and LAST_HISTORY_DAY_DATA, and lowers the three rule flags.
		    */
		   public void closeCommResource(){
			   TACTICS_ADD_ID=0;
				TACTICS_LISTVIEW_ITEM=0;
				if(TASK_FOR_HISTORY!=null){
					TASK_FOR_HISTORY.cancel();
					TASK_FOR_HISTORY=null;
				}
				 if(TASK_FOR_TACTICS!=null){
					 TASK_FOR_TACTICS.cancel();
					 TASK_FOR_TACTICS=null;
				 }
				 if(TASK_FOR_VERSION!=null){
					 TASK_FOR_VERSION.cancel();
					 TASK_FOR_VERSION=null;
				 }
				 if(TASK_FOR_REMEMBER!=null){
					 TASK_FOR_REMEMBER.cancel();
					 TASK_FOR_REMEMBER=null;
				 }
				 
				 // COMM_LIST_CACHE_MAP is dereferenced without a null check, unlike in
				 // cleanDataAndCache. The cached rules are dropped, not cleared in place: the timer
				 // tab may still show that list while this runs on a pool thread.
				 if(CacheUtil.COMM_LIST_CACHE_MAP.get(CacheUtil.TACTICS_INFO)!=null){
					 CacheUtil.COMM_LIST_CACHE_MAP.remove(CacheUtil.TACTICS_INFO);
				 }
				 APEX_NUMBER=null;//插座号
				 READ_TACTICS=false;
				 TACTICS_UPDATE=false;
				 IS_TACTICS_UPDATE_READ=false;
				 LAST_HISTORY_DAY_DATA=null;
		   }
		
		/**
		 * 重置设备在线状态并关闭socket连接
		 * @param devItem
		 */
		public void resetDeviceSocket(DevItem devItem){
			// Closes the selector before the channel, the reverse of the list version. Both
			// references are set to null, so the device reads as disconnected.
			try{
						devItem.setLive(false);
						if(devItem.getSelector()!=null){
									devItem.getSelector().close();
									devItem.setSelector(null);
							}
						
						if(devItem.getSocketChannel()!=null){
									devItem.getSocketChannel().close();
									devItem.setSocketChannel(null);
							}
				}catch(Exception e){
						e.printStackTrace();
				}
	}

/**
 * Applies the Gregorian rule: divisible by 4 but not by 100, or divisible by 400. && binds tighter
 * than ||, so no extra parentheses are needed.
 */
public boolean isLeapYear(int year){
	return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
}

	/**
	 * Returns 31 or 30 by month, and 28 or 29 for February depending on isLeapYear. A month
	 * outside 1 to 12 returns 0. Months are 1-based here, unlike Calendar.MONTH.
	 */
	public int getDays(int year,int month)
	{
		int days = 0;
		int febDays = 28;
		if(isLeapYear(year))
		{ 
			febDays = 29;
		}

		switch (month)
		{
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			days = febDays;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		default:
			break;
		}
		return days;
	}
	
	/** 
	 * 判断日期(yyyy-MM-dd)是否早于当前时间
	 * @param date 时间字符串
	 * @return
	 */  
	public boolean  timeParse(String date) throws ParseException {
	     // Parses the text with the CHINA locale to midnight of that day in the default time zone
	     // and compares it with now, so today's date returns true except at the exact instant of
	     // midnight. Text that doesn't start with a yyyy-MM-dd date throws ParseException to the
	     // caller.
	     Date nowdate = new Date();
	     boolean flag = false;
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA); 
		 Date d = sdf.parse(date);
		 flag = d.before(nowdate);
		 return flag;
	}

}
