/*
 * Supplies the shared behaviour of the app's screens. onCreate links each screen to the shared
 * socket, cache and converter singletons, adds it to MainApplication.ACTIVITY_LIST and starts the
 * local service. Between onStart and onStop a receiver passes each broadcast's PARAMS string to
 * updateUI, which branches into login handling, toasts, the app update or the device OTA update.
 * Background work posts Messages through sendMessage to the screen's BaseHandler, and
 * handleMessage branches on the string in msg.obj. Flags, device sets and timer tasks are statics
 * in MainApplication shared by every screen, and logout resets them.
 */
package com.galdarix.comm.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.ics.R;
import com.galdarix.isc.activity.LoginActivity;
import com.galdarix.isc.view.LoadingProgressDialog;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommAlertDialogUtils;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.DataConverter;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;
import com.galdarix.util.SocketCommunication;
import com.galdarix.util.SocketTcpClient;
import com.galdarix.util.SocketUdpClient;
import com.rensabex.Fjshlib;
import com.rensabex.FjshlibListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * FarCallbackFn, the FjshlibListener method, has an empty body here.
 */
public class BaseActivity extends Activity implements FjshlibListener {

	/**
	 * Created in onCreate and set to null in onDestroy; both sendMessage overloads check for null
	 * before posting.
	 */
	protected BaseHandler handler = null;
	protected MainApplication mainApplication = null;
	protected BroadcastReceiver receiver = null;
	protected LoadingProgressDialog progressDialog = null; // 加载提示框
	/**
	 * Static, so every instance shares one reference, and each onCreate assigns it again from
	 * getInstance().
	 */
	protected static SocketCommunication socketCommunication = null;
	protected SocketTcpClient tcpClient = null;
	protected SocketUdpClient udpClient = null;
	protected DataConverter dataConverter = null;
	/**
	 * Static and shared like socketCommunication; each onCreate assigns it again.
	 */
	protected static CacheUtil cacheUtil = null; // 缓存工具类
	protected TextView textProgressBarShow = null; // 软件下载进度条
	protected TextView textSoftwareSize = null; // 软件大小
	protected ProgressBar mProgress;
	protected Dialog downloadDialog;
	protected Thread downLoadThread; // 下载线程
	/**
	 * The download loop stops as soon as this is true. The Cancel button sets it, and so does a
	 * finished download; the update prompt's OK resets it to false before a new download.
	 */
	protected boolean interceptFlag = false;
	/**
	 * Percentage written by the download thread and read by handleMessage when a DOWN_UPDATE
	 * message arrives.
	 */
	protected int progress = 0; // 软件进度条
	protected static final String TAG = "BaseActivity";
	/**
	 * SOFTWARE_SIZE, DOWN_UPDATE and DOWN_OVER are sent as msg.obj and matched in handleMessage
	 * with trim().equals; the what field carries any number that goes with them.
	 */
	protected String SOFTWARE_SIZE = "softwareSize";
	protected String DOWN_UPDATE = "downUpdate";
	protected String DOWN_OVER = "downOver";
	/**
	 * Can be replaced by the system property galdarix.update.url. httpGetRequest fetches this
	 * address to find apk_url.
	 */
	protected String http_url = System.getProperty("galdarix.update.url", "http://update-server.example/oid?ewm=D009iM$MFTKA$AM$M$cM$AM$M$KKAAMvMFM$M$=v$8");
	/**
	 * Stays null until httpGetRequest parses a response; the download runnable does nothing while
	 * it is null.
	 */
	protected String apk_url = null;
	/**
	 * save_file_name is built from this value when the field is initialized. The download writes
	 * to that file and installApk reads it.
	 */
	protected String save_path = Environment.getExternalStorageDirectory() + "/SmartHome/";
	protected String save_file_name = save_path
			+ "SmartHome.apk";
	// --------------------OTA升级--------------------//
	protected Fjshlib fjshlib = null;
	/**
	 * Filled in when startDeviceOtaUpdate inflates the OTA layout; handleMessage rewrites
	 * otaTextSoftwareSize for each device.
	 */
	protected TextView otaTextProgressBarShow = null; // OTA
	protected TextView otaTextSoftwareSize = null; // OTA
	// --------------------OTA升级--------------------//
	protected Dialog otaUpdateDialog; // OTA 升级Dialog
	protected ProgressBar otaProgress; // OTA 升级ProgressBar
	// --------------------消息类型--------------------//
	protected String startDeviceOtaUpdate = "startDeviceOtaUpdate";
	protected String otaOver = "otaOver";
	/**
	 * Sent with what set to the device index, so handleMessage can show the position.
	 */
	protected String otaDeviceUpdate = "otaDeviceUpdate";
	// --------------------自定义路径--------------------//
	protected String APP_CACHE_DIRNAME = "/webcache"; // 缓存路径

	/**
	 * generate generic activity envirment
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, and subclasses call
		// setContentView after super.onCreate, so the window setup comes first.
		super.onCreate(savedInstanceState);
		// --------------------设置无标题栏 强制为竖屏显示 输入框不会挡住上面的文字部分--------------------//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// --------------------设置无标题栏 强制为竖屏显示 输入框不会挡住上面的文字部分--------------------//
		mainApplication = (MainApplication) this.getApplication();
		socketCommunication = SocketCommunication.getInstance();
		handler = new BaseHandler(this);
		tcpClient = SocketTcpClient.getInstance();
		udpClient = SocketUdpClient.getInstance();
		cacheUtil = CacheUtil.getInstance();
		dataConverter = DataConverter.getInstance();
		// logout searches this list for the home page screen, and onDestroy passes this screen to
		// mainApplication.exit.
		MainApplication.ACTIVITY_LIST.add(this);
		// Passes this screen, which implements FjshlibListener, to the constructor.
		fjshlib = new Fjshlib(this);
		startLocalServer();
	}

	/**
	 * 检测是否需要OTA升级
	 */
	public void checkDeviceVersionOtaUpdate() {
		// The task is kept in a static so logout can cancel it. Each call creates a new Timer that
		// runs the task at once and then every 5000 ms.
		MainApplication.TASK_FOR_DEVICE_VERSION_OTA = new CommTimerTask() {
			@Override
			public void run() {
				try {
					List<DevItem> deviceList = mainApplication
							.getDeviceInfo(false);
					// A tick does nothing when there are no devices or when an OTA run is in
					// progress; DEVICE_CURRENT_UPDATE is set when the dialog opens and cleared on
					// otaOver.
					if (deviceList == null || deviceList.size() == 0
							|| MainApplication.DEVICE_CURRENT_UPDATE) {
						return;
					}
					for (DevItem devItem : deviceList) {
						// Only NET_TYPE 1 is checked here; under any other network type no device
						// is added.
						if (MainApplication.NET_TYPE == 1) { // 如果是WIFI状态下没有版本,这里先请求
							// updateVersion returns false while the version is null, so a device
							// whose version is requested here can only qualify on a later tick.
							if (devItem.getDevVersion() == null
									&& devItem.getDevIp() != null) {
								SocketCommunication.getInstance().sendWifiVersion(devItem);
							}
							boolean isUpdate = updateVersion(devItem);
							if (isUpdate) {
								MainApplication.OTA_UPDATE_DEVICE_SET.add(devItem);
							}
						}
					}
					// The broadcast repeats on every tick while the set is not empty, until
					// updateUI sets DEVICE_CURRENT_UPDATE and later ticks return early.
					if (MainApplication.OTA_UPDATE_DEVICE_SET != null
							&& MainApplication.OTA_UPDATE_DEVICE_SET.size() != 0) {
						mainApplication.sendBroadcastToUi(mainApplication
								.getCurrentActivityClass(),
								startDeviceOtaUpdate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Timer timer = new Timer();
		timer.schedule(MainApplication.TASK_FOR_DEVICE_VERSION_OTA, 0, 5000);
	}

	/**
	 * 开始OTA升级
	 */
	public void startDeviceOtaUpdate() {
		// The dialog cannot be cancelled by the user; only the otaOver branch of handleMessage
		// cancels it.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View v = LayoutInflater.from(this).inflate(R.layout.progress_ota,
					null);
			otaProgress = (ProgressBar) v.findViewById(R.id.progress);
			otaTextProgressBarShow = (TextView) v
					.findViewById(R.id.text_progressBar_show);
			otaTextSoftwareSize = (TextView) v
					.findViewById(R.id.text_software_size);
			otaTextProgressBarShow
					.setText(getString(R.string.string_ota_device_message));
			builder.setView(v);
			builder.setCancelable(false);
			otaUpdateDialog = builder.create();
			otaUpdateDialog.show();
			// otaUpdate runs on a pool thread so the UI thread is not held while devices are
			// updated one after another.
			CachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						otaUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OTA升级
	 */
	public void otaUpdate() {
		try {
			// Copies the shared set into a list so the loop and its progress messages use stable
			// indices.
			List<DevItem> list = new ArrayList<DevItem>();
			list.addAll(MainApplication.OTA_UPDATE_DEVICE_SET);
			for (int i = 0; i < list.size(); i++) {
				// The index goes in what. For example, i = 0 with 3 devices in the set shows as
				// device 1 of 3.
				sendMessage(i, otaDeviceUpdate);
				fjshlib.AddUserDevice(list.get(i).getDevSn().trim(), list
						.get(i).getDevIp());
				// Passes the IP, 10000 and the update type that updateVersion stored for this
				// device.
				int otaNum = fjshlib.OtaDevice(list.get(i).getDevIp(), 10000,
						list.get(i).getOtaUpdateType());
				// A positive result moves the OTA version into the device's version. Otherwise the
				// version is set to null and 0, and updateVersion skips the device until a version
				// is known again.
				if (otaNum > 0) {
					list.get(i).setDevVersion(list.get(i).getOtaDevVersion());
					list.get(i).setDevVersionLong(
							list.get(i).getOtaDevVersionLong());
				} else {
					list.get(i).setDevVersion(null);
					list.get(i).setDevVersionLong(0);
				}
			}
			// Sent after the loop whether each device succeeded or failed; handleMessage closes
			// the dialog and clears the state when it arrives.
			sendMessage(otaOver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OTA升级版本检查
	 * 
	 * @param devItem
	 */
	public boolean updateVersion(DevItem devItem) {
		// Returns true only when every condition below holds. Any exception, such as an empty
		// version string or a first character that is not a digit, is caught and gives false.
		boolean isUpdate = false;
		try {
			if (devItem.getDevVersion() != null) {
				// The update type is the first character of the trimmed version, parsed as an int;
				// for example "2.1.5" gives type 2.
				int ota_update_type = Integer.parseInt(devItem.getDevVersion()
						.trim().substring(0, 1));
				// A result of 0 means no version is offered for this type, and the check below
				// rejects it.
				long otaVersion = fjshlib.OtaGetReadyVersion(ota_update_type);
				// The long version is turned into bytes and then into the hex text stored as the
				// OTA display version.
				byte[] bytes = mainApplication.toByteArray(
						otaVersion);
				String otaDevVersion = mainApplication
						.bytesToHexStringForOtaVersion(bytes);
				String[] devDevVersionStrs = devItem.getDevVersion().trim()
						.split("\\.");
				// Requires nonzero current and offered versions, an offered version greater than
				// the current one, a known IP, NET_TYPE 1 and a connected socket channel.
				if (devItem.getDevVersionLong() != 0 && otaVersion != 0
						&& otaVersion > devItem.getDevVersionLong()
						&& devItem.getDevIp() != null
						&& devDevVersionStrs != null
						&& MainApplication.NET_TYPE == 1
						&& devItem.getSocketChannel() != null
						&& devItem.getSocketChannel().isConnected()) {
					// The stored version and type are read by otaUpdate when it updates this
					// device.
					isUpdate = true;
					devItem.setOtaDevVersionLong(otaVersion);
					devItem.setOtaDevVersion(otaDevVersion);
					devItem.setOtaUpdateType(ota_update_type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdate;
	}

	/**
	 * set page back title
	 * 
	 * @param title
	 */
	public void setPageBackTitle(String title) {
		// findViewById returns null when the current layout has no such id, so screens without
		// this title bar are left unchanged; the other title bar setters below work the same way.
		TextView view = (TextView) findViewById(R.id.title_bar_btn_back);
		if (view != null) {
			view.setText(title);
		}
	}

	/**
	 * set page middle title
	 * 
	 * @param title
	 */
	public void setPageTitle(String title) {
		TextView view = (TextView) findViewById(R.id.title_bar_text);
		if (view != null) {
			view.setText(title);
		}
	}

	/**
	 * enable right btn visibility
	 * 
	 * @param visibility
	 */
	public void enableRightButtonByImgBtn(int visibility) {
		// visibility takes the View constants VISIBLE, INVISIBLE or GONE.
		ImageButton imageButton = (ImageButton) findViewById(R.id.title_bar_imgbtn_delete);
		if (imageButton != null) {
			imageButton.setVisibility(visibility);
		}
	}

	/**
	 * enable right btn visibility
	 * 
	 * @param visibility
	 */
	public void enableRightButton(int visibility) {
		Button button = (Button) findViewById(R.id.title_bar_btn_delete);
		if (button != null) {
			button.setVisibility(visibility);
		}
	}

	/**
	 * set page right button show pic
	 * 
	 * @param resId
	 */
	public void setPageRightButtonByImgBtn(int resId) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.title_bar_imgbtn_delete);
		if (imageButton != null) {
			imageButton.setImageResource(resId);
		}
	}

	/**
	 * set page right button text
	 * 
	 * @param content
	 */
	public void setPageRightButton(String content) {
		Button button = (Button) findViewById(R.id.title_bar_btn_delete);
		if (button != null) {
			button.setText(content);
		}
	}

	/**
	 * 开启本地服务
	 */
	public void startLocalServer() {
		// Starts LOCAL_SERVICE by class name only when isServiceRunning reports that it is not
		// running.
		if (!mainApplication.isServiceRunning(this,
				MainApplication.LOCAL_SERVICE)) { // 判断Service是否已经启动
			startService(new Intent().setClassName(this, MainApplication.LOCAL_SERVICE));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each piece of shared static state is reloaded only when it is null: the XML settings,
		// the group info and the saved phone number.
		if (MainApplication.FILE_PATH == null) {
			mainApplication.initXml();
		}
		if (MainApplication.GROUP_ITEM == null) {
			mainApplication.getCreateInfo(false);
		}
		if (MainApplication.PHONE == null) {
			MainApplication.PHONE = mainApplication.getSharedPreferences(
					"LOGIN",
					"phoneNum");
		}
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	/**
	 * UPDATE UI BY RECEIVER
	 * 
	 * @param context
	 * @param params
	 * @param intent
	 */
	public void updateUI(Context context, String params, Intent intent) {
		// The branches test the trimmed param in order and only the first match runs. The two
		// login branches are skipped while the current screen's class name contains LoginActivity.
		if (mainApplication.getCurrentActivityClass().indexOf("LoginActivity") == -1
				&& params != null && params.trim().equals("loginSuccess")) {
			// loginSuccess asks whether a create check is needed only while IS_DOWNLOAD_SUCCESS is
			// false.
			if (!MainApplication.IS_DOWNLOAD_SUCCESS) {
				SocketCommunication.getInstance().sendCheckIsCreate();
			}
		} else if (mainApplication.getCurrentActivityClass().indexOf(
				"LoginActivity") == -1
				&& params != null && params.trim().equals("loginError")) {
			// loginError shows the message and then logs the user out completely.
			makeLongText(getResources().getString(R.string.shot_off_message));
			logout();
		} else if (params != null && params.trim().equals("tacticsSetSuccess")) {
			if (MainApplication.TACTICS_DEVICE_ID != null) {
				makeShortText(getString(R.string.device_information_item_id_name)
						+ MainApplication.TACTICS_DEVICE_ID
						+ getString(R.string.tactics_save_success));
			}
		} else if (params != null
				&& params.trim().equals("submitLocalDataError")) {
			makeLongText(MainApplication.SUBMIT_RECEIVE_DATA);
		} else if (params != null
				&& params.trim().equals("softWareUpdateSuccess")) {
			// Fetching the APK address starts in the background and the prompt appears at once;
			// apk_url is read only when the download thread runs.
			httpGetRequest();
			showSoftWareUpdateDialog();
		} else if (params != null && params.trim().equals(startDeviceOtaUpdate)) {
			// Setting the flag before the dialog opens makes the OTA timer's later ticks return
			// early.
			MainApplication.DEVICE_CURRENT_UPDATE = true;
			startDeviceOtaUpdate();
		} else if (params != null
				&& params.trim().equals("delete_device_success")
				&& MainApplication.DELETE_DEVICE_MESSAGE != null) {
			// Shows the text after the first '='; for example "id=123" gives "123".
			String[] parts = MainApplication.DELETE_DEVICE_MESSAGE.split("=");
			makeLongText(getString(R.string.device_information_item_id_name)
					+ parts[1]
					+ getString(R.string.string_delete_device_server_message));
		}
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		// Clears credentials and login flags, closes the server socket, resets the device sockets,
		// cancels every timer task, clears the OTA and link state, closes the comm resources and
		// the WiFi socket, cleans the cache, finishes the home page screen and opens the login
		// screen.
		try {
			MainApplication.PHONE = null;
			MainApplication.PASSWORD = null;
			mainApplication.saveUserInfo(null, null);
			mainApplication.saveWifiInfo(null, null);
			MainApplication.IS_LOGIN_SUCCESS = false;
			MainApplication.IS_DOWNLOAD_SUCCESS = false;
			if (SocketCommunication.SERVER_SOCKET != null) {
				SocketTcpClient.getInstance().closeSocket(
						SocketCommunication.SERVER_SOCKET_TYPE);
			}
			mainApplication.resetDeviceSocket(mainApplication
					.getDeviceInfo(false));
			// Each task is cancelled and its static is set to null, so a second logout skips it
			// through the null check.
			if (MainApplication.TASK_FOR_HEART != null) {
				MainApplication.TASK_FOR_HEART.cancel();
				MainApplication.TASK_FOR_HEART = null;
			}
			if (MainApplication.TASK_FOR_UPLOAD != null) {
				MainApplication.TASK_FOR_UPLOAD.cancel();
				MainApplication.TASK_FOR_UPLOAD = null;
			}
			if (MainApplication.TASK_FOR_DEV_ROBIN != null) {
				MainApplication.TASK_FOR_DEV_ROBIN.cancel();
				MainApplication.TASK_FOR_DEV_ROBIN = null;
			}
			if (MainApplication.TASK_FOR_DEV_UDP != null) {
				MainApplication.TASK_FOR_DEV_UDP.cancel();
				MainApplication.TASK_FOR_DEV_UDP = null;
			}
			if (MainApplication.TASK_FOR_SOFTWARE_VERSION != null) {
				MainApplication.TASK_FOR_SOFTWARE_VERSION.cancel();
				MainApplication.TASK_FOR_SOFTWARE_VERSION = null;
			}
			if (MainApplication.TASK_FOR_LOGIN != null) {
				MainApplication.TASK_FOR_LOGIN.cancel();
				MainApplication.TASK_FOR_LOGIN = null;
			}
			if (MainApplication.TASK_FOR_EASYLINK != null) {
				MainApplication.TASK_FOR_EASYLINK.cancel();
				MainApplication.TASK_FOR_EASYLINK = null;
			}
			if (MainApplication.TASK_FOR_COMMONLINK != null) {
				MainApplication.TASK_FOR_COMMONLINK.cancel();
				MainApplication.TASK_FOR_COMMONLINK = null;
			}
			if (MainApplication.TASK_FOR_COMMONLINK_SEARCH != null) {
				MainApplication.TASK_FOR_COMMONLINK_SEARCH.cancel();
				MainApplication.TASK_FOR_COMMONLINK_SEARCH = null;
			}
			if (MainApplication.TASK_FOR_NET != null) {
				MainApplication.TASK_FOR_NET.cancel();
				MainApplication.TASK_FOR_NET = null;
			}
			if (MainApplication.TASK_FOR_DEVICE_VERSION_OTA != null) {
				MainApplication.TASK_FOR_DEVICE_VERSION_OTA.cancel();
				MainApplication.TASK_FOR_DEVICE_VERSION_OTA = null;
			}
			if (MainApplication.OTA_UPDATE_DEVICE_SET != null) {
				MainApplication.OTA_UPDATE_DEVICE_SET.clear();
			}
			MainApplication.EASY_LINK_INSERT = false;
			MainApplication.EASY_LINK_INSERT_COUNT = 0;
			MainApplication.COMMON_INSERT = false;
			MainApplication.COMMON_INSERT_COUNT = 0;
			mainApplication.closeCommResource();
			if (SocketCommunication.WIFI_SOCKET != null) {
				SocketTcpClient.getInstance().closeSocket(
						SocketCommunication.WIFI_SOCKET_TYPE);
			}
			mainApplication.cleanDataAndCache(true);
			// Removes through the iterator so the list can change while it is walked; only the
			// first NewHomePageActivity found is finished and removed.
			if (MainApplication.ACTIVITY_LIST != null) {
				Iterator<Activity> ite = MainApplication.ACTIVITY_LIST
						.iterator();
				while (ite.hasNext()) {
					Activity activity = ite.next();
					if (activity.getClass().getName()
							.indexOf("NewHomePageActivity") != -1) {
						activity.finish();
						ite.remove();
						break;
					}
				}
			}
			// Opens LoginActivity and finishes this screen with the right slide transition.
			startActivityAndFinish(LoginActivity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An old receiver is unregistered first, so at most one is registered for this screen.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUI(context, intent.getStringExtra(MainApplication.PARAMS),
						intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// The action is the concrete class name, so a broadcast reaches only screens of that class
		// that are between onStart and onStop.
		filter.addAction(getClass().getName());
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Set to null so the next onStart does not unregister it a second time.
		receiver = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once this is null, messages that background threads post afterwards are dropped.
		handler = null;
		Log.i(TAG, "test exit single");
		Log.i(TAG, "test " + this + " is destroy");
		mainApplication.exit(this);
		Log.i(TAG,
				"test mainApplication.ACTIVITY_LIST.size():"
						+ MainApplication.ACTIVITY_LIST.size());
	}

	/**
	 * 启动Activity
	 * 
	 * @param cls
	 */
	protected void startActivity(Class<?> cls) {
		// Opens a screen with the left slide transition; startActivityByParam does the same after
		// adding the bundle's extras.
		Intent intent = new Intent(this, cls);
		this.startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 启动Activity 并且关闭Activity(从右到左)
	 * 
	 * @param cls
	 */
	protected void startActivityAndFinish(Class<?> cls) {
		// closeActivity finishes this screen and applies the right slide transition.
		Intent intent = new Intent(this, cls);
		this.startActivity(intent);
		closeActivity();
	}

	/**
	 * 关闭Activity(从左到右)
	 */
	protected void closeActivity() {
		this.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * 启动Activity 带参数
	 * 
	 * @param cls
	 * @param bundle
	 */
	protected void startActivityByParam(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		this.startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 发送消息
	 * 
	 * @param object
	 */
	public void sendMessage(Object object) {
		Message message = new Message();
		message.obj = object;
		// The handler is copied to a local first, so the null check and the send use the same
		// reference even if onDestroy clears the field in between.
		BaseHandler current = handler; // null once the screen is destroyed; a late message is dropped
		if (current != null) {
			current.sendMessage(message);
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param what
	 * @param object
	 */
	public void sendMessage(int what, Object object) {
		Message message = new Message();
		// what carries a number for the receiver, such as the device index for otaDeviceUpdate or
		// the content length for SOFTWARE_SIZE.
		message.what = what;
		message.obj = object;
		BaseHandler current = handler; // null once the screen is destroyed; a late message is dropped
		if (current != null) {
			current.sendMessage(message);
		}
	}

	/**
	 * 信息提示 展示长时间信息
	 * 
	 * @param text
	 */
	public void makeLongText(final String text) {
		make(text, Toast.LENGTH_LONG);
	}

	/**
	 * 信息提示 展示短时间信息
	 * 
	 * @param text
	 */
	public void makeShortText(final String text) {
		make(text, Toast.LENGTH_SHORT);
	}

	/**
	 * 信息提示
	 * 
	 * @param text
	 * @param duration
	 */
	public void make(final String text, final int duration) {
		// Posting to the UI thread lets worker threads, such as the download and tactics
		// runnables, show toasts; the application context is used for the toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * update bitmap
	 * 
	 * @param context
	 * @param currentPosition
	 * @param totalItemSum
	 * @param devItemList
	 * @param handler
	 */
	public void updateDeviceBitmap(final Context context,
			final int currentPosition, final int totalItemSum,
			final List<DevItem> devItemList, final BaseHandler handler) {
		// Runs on a pool thread. It walks indices from currentPosition up to totalItemSum - 1 and
		// skips those past the list size; for example, start 2, total 5 and size 4 checks indices
		// 2 and 3.
		CachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int curPosition = currentPosition;
				if (devItemList != null && devItemList.size() > 0) {
					while (curPosition < totalItemSum) {
						if (curPosition < devItemList.size()) {
							DevItem devItem = devItemList.get(curPosition);
							// Only devices without an image are loaded: an 80 by 80 bitmap from
							// the SD card, or the default drawable when that returns null.
							if (devItem.getDevImg() == null) {
								Bitmap bitmap = mainApplication
										.readBitmapForSDCard(
												devItem,
												80,
												80);
								if (bitmap != null) {
									devItemList.get(curPosition).setDevImg(
											bitmap);
								} else {
									devItemList.get(curPosition)
											.setDevImg(
													mainApplication
															.readBitmap(
																	context,
																	R.drawable.new_2_home_4));
								}
							}
						}
						curPosition++;
					}
				}
				// Posted even when the list is null or empty.
				sendMessage(MainApplication.UPDATE_BITMAP);
			}
		});
	}

	/**
	 * SAVE HOME MEMBER INFO
	 * 
	 * @param userName
	 * @param userPhone
	 */
	public void saveHomeMember(String userName, String userPhone) {
		// Inserts the member row first; an id of -1 is treated as a duplicate phone number and the
		// screen stays open.
		String groupId = mainApplication.getGroupId();
		CtrlUser ctrlUser = new CtrlUser();
		ctrlUser.setUserName(userName);
		ctrlUser.setTel(userPhone);
		ctrlUser.setGroupId(groupId);
		ContentValues cv = new ContentValues();
		cv.put("username", userName);
		cv.put("tel", userPhone);
		cv.put("groupid", groupId);
		Long id = SQLiteOperator.getInstance(this).insert(
				"ctrluser", cv);
		if (id != -1) {
			ctrlUser.setId(Integer.parseInt(String.valueOf(id)));
			List<CtrlUser> homeMemberList = mainApplication
					.getCtrlUserInfo(false);
			// A cached list gets the new member added in place; otherwise a new one-item list is
			// stored as the ctrluser cache.
			if (homeMemberList != null) {
				homeMemberList.add(ctrlUser);
			} else {
				homeMemberList = new ArrayList<CtrlUser>();
				homeMemberList.add(ctrlUser);
				SQLiteOperator.getInstance(this).setCommonCache(
						"ctrluser",
						homeMemberList);
			}
			makeShortText(userName + getString(R.string.string_family_save_message));
			closeActivity();
		} else {
			makeShortText(getString(R.string.string_phone_same_error_message));
		}
	}

	public void dispatchMessage(Message msg) {

	}

	/**
	 * handler hand message
	 * 
	 * @param msg
	 */
	public void handleMessage(Message msg) {
		// msg.obj must be set; each branch compares its trimmed string with one of the message
		// constants.
		if (msg.obj.toString().trim().equals(DOWN_UPDATE)) {
			mProgress.setProgress(progress);
			textProgressBarShow.setText(progress + "%");
		} else if (msg.obj.toString().trim().equals(DOWN_OVER)) {
			installApk();
		} else if (msg.obj.toString().trim().equals(SOFTWARE_SIZE)) {
			// what holds the content length from the download thread, and fileSize formats it for
			// display.
			String softwareSize = mainApplication.fileSize(new Long(msg.what));
			textSoftwareSize.setText(getResources().getString(
					R.string.software_size)
					+ softwareSize);
		} else if (msg.obj.toString().trim().equals(otaOver)) {
			// Closes the OTA dialog and clears the flag and the device set, so the OTA timer can
			// find devices again.
			if (otaUpdateDialog != null) {
				otaUpdateDialog.cancel();
			}
			MainApplication.DEVICE_CURRENT_UPDATE = false;
			if (MainApplication.OTA_UPDATE_DEVICE_SET != null) {
				MainApplication.OTA_UPDATE_DEVICE_SET.clear();
			}
		} else if (msg.obj.toString().trim().equals(otaDeviceUpdate)) {
			// The total comes from the set's current size and the position from what + 1.
			otaTextSoftwareSize.setText(getString(R.string.string_current_device_ota_update_message1)
					+ MainApplication.OTA_UPDATE_DEVICE_SET.size()
					+ getString(R.string.string_current_device_ota_update_message2)
					+ (msg.what + 1)
					+ getString(R.string.string_current_device_ota_update_message3));
		}
	}

	/**
	 * BUTTON CLICK EVENT
	 */
	public void onClick(View v) {

	}

	/**
	 * show dialog
	 * 
	 * @param message
	 */
	public void startProgressDialog(String message) {
		// Each call creates a new dialog and replaces the reference; stopProgressDialog dismisses
		// only the latest one.
		progressDialog = LoadingProgressDialog.createDialog(this);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * stop dialog
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Set to null so a second stop call does nothing.
			progressDialog = null;
		}
	}

	/**
	 * show exit dialog
	 */
	public void showExitDialog() {
		new CommAlertDialogUtils(
				BaseActivity.this,
				getResources().getString(
						R.string.progressDialog_software_exit_title),
				getResources().getString(
						R.string.progressDialog_software_exit_message),
				new CommAlertDialogUtils.OnButtonOkClickListener() {

					@Override
					public void onButtonOkClick(int whichButton) {
						// Order on OK: clear the WebView cache, stop the local service by class
						// name, then exit the application.
						clearWebViewCache();
						getApplicationContext().stopService(
								new Intent().setClassName(getApplicationContext(), MainApplication.LOCAL_SERVICE)); // 服务停止
						mainApplication.exit();
					}
				}) {
		};
	}

	/**
	 * start anim
	 */
	public void startAnimation(View view) {
		// Moves the view 80 pixels down and back over 2000 ms, repeating forever with a bounce.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 80);
		translateAnimation.setDuration(2000);// 设置动画持续的时长
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateAnimation.setRepeatMode(Animation.REVERSE);
		translateAnimation.setInterpolator(new BounceInterpolator());
		view.setAnimation(translateAnimation);
		translateAnimation.start();
	}

	/**
	 * 修改路由器名称
	 * 
	 * @param router_name
	 */
	public void updateRouterName(EditText router_name, String wifiName) {
		router_name.setText(wifiName);
		// The cursor is moved to the end of the text only when a name was given;
		// updateRouterNameAndPwd does the same for each field.
		if (wifiName != null) {
			router_name.setSelection(router_name.getText().length());
		}
	}

	/**
	 * 修改路由器名称 密码
	 * 
	 * @param router_name
	 * @param router_pwd
	 */
	public void updateRouterNameAndPwd(EditText router_name,
			EditText router_pwd, String wifiName, String wifiPwd) {
		router_name.setText(wifiName);
		router_pwd.setText(wifiPwd);
		if (wifiName != null) {
			router_name.setSelection(router_name.getText().length());
		}
		if (wifiPwd != null) {
			router_pwd.setSelection(router_pwd.getText().length());
		}
	}

	/**
	 * 自定义Dialog
	 */
	public void showTacticsSaveDialog(String title, String message,
			final DevItem devItem) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		// The dialog is shown before its window size and content view are set, because AlertDialog
		// installs its own content when first shown and would replace a view set earlier.
		final AlertDialog dialog = build.create();
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(
				android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.dialog_delete_member);
		TextView confirm_title = (TextView) dialog
				.findViewById(R.id.EasyDialogTitleTV);
		TextView confirm_content = (TextView) dialog
				.findViewById(R.id.easy_dialog_message_2);
		final Button ok = (Button) dialog.findViewById(R.id.EasyDialogPositiveBtn);
		final Button cancel = (Button) dialog.findViewById(R.id.EasyDialogNegativeBtn);
		if (title != null) {
			confirm_title.setText(title);
		}
		if (message != null) {
			confirm_content.setText(message);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK works on a pool thread. It sends a save when tactics exist and a clear when
				// none do, then closes the comm resources and the screen and dismisses the dialog.
				if (v == ok) {
					CachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								List<TacticsInfo> tacticsInfoList = mainApplication
										.getTacticsInfo(false);
								if (tacticsInfoList != null
										&& tacticsInfoList.size() != 0) { // 仅对有策略的设备同步
									// NET_TYPE 1 with a known IP sends over WiFi and to the
									// server, without an IP only to the server, and NET_TYPE 2
									// only to the server; any other type sends nothing but still
									// tears down.
									if (MainApplication.NET_TYPE == 1) {
										if (devItem.getDevIp() != null) {
											SocketCommunication
													.getInstance()
													.sendWifiSaveTactics(devItem); // 同步策略
											SocketCommunication.getInstance()
													.sendServerSaveTactics(
															devItem); // 同步策略
										} else {
											SocketCommunication.getInstance()
													.sendServerSaveTactics(
															devItem); // 同步策略
										}
									} else if (MainApplication.NET_TYPE == 2) {
										SocketCommunication.getInstance()
												.sendServerSaveTactics(devItem); // 同步策略
									}
								} else { // 该设备没有策略 需要清空该设备的策略
									if (MainApplication.NET_TYPE == 1) {
										if (devItem.getDevIp() != null) {
											SocketCommunication
													.getInstance()
													.sendWifiNotTactics(devItem); // 同步策略
											SocketCommunication.getInstance()
													.sendServerNotTactics(
															devItem); // 同步策略
										} else {
											SocketCommunication.getInstance()
													.sendServerNotTactics(
															devItem); // 同步策略
										}
									} else if (MainApplication.NET_TYPE == 2) {
										SocketCommunication.getInstance()
												.sendServerNotTactics(devItem); // 同步策略
									}
								}
								mainApplication.closeCommResource(); // 断开通讯资源
								closeActivity(); // 关闭Activity
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else if (v == cancel) {
					// Cancel runs the same teardown without sending anything.
					mainApplication.closeCommResource(); // 断开通讯资源
					closeActivity(); // 关闭Activity
					dialog.dismiss();
				}
			}
		};
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}

	/**
	 * 显示软件更新对话框
	 */
	protected void showSoftWareUpdateDialog() {
		new CommAlertDialogUtils(
				BaseActivity.this,
				getResources().getString(R.string.software_update),
				MainApplication.APP_UPDATE_CONTENT,
				new CommAlertDialogUtils.OnButtonOkClickListener() {

					@Override
					public void onButtonOkClick(int whichButton) {
						// Both values are reset so that an earlier cancel or finished download
						// does not stop the new one at once.
						interceptFlag = false;
						progress = 0;
						showDownloadDialog();
					}
				}) {
		};
	}

	/**
	 * 显示软件下载对话框
	 */
	protected void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.current_down_software_version));
		View v = LayoutInflater.from(this).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		textProgressBarShow = (TextView) v
				.findViewById(R.id.text_progressBar_show);
		textSoftwareSize = (TextView) v.findViewById(R.id.text_software_size);
		builder.setView(v);
		// The dialog cannot be dismissed from outside; only the Cancel button closes it and sets
		// interceptFlag.
		builder.setCancelable(false);
		builder.setNegativeButton(
				getResources().getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						interceptFlag = true;
					}
				});
		downloadDialog = builder.create();
		downloadDialog.show();
		// The download starts as soon as the dialog is showing.
		downloadApk();
	}

	/**
	 * 下载工作线程 Runnable
	 */
	protected Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (apk_url != null) {
					URL url = new URL(apk_url);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					// The content length travels in what and is shown as the software size.
					sendMessage(length, SOFTWARE_SIZE);
					InputStream is = conn.getInputStream();
					File file = new File(save_path);
					if (!file.exists()) {
						// mkdir creates only the last folder of save_path.
						file.mkdir();
					}
					FileOutputStream fos = new FileOutputStream(new File(save_file_name));
					int count = 0;
					byte[] buf = new byte[1024];
					while (true) {
						// Reads 1024-byte chunks; read returns -1 at end of stream, and Math.max
						// keeps that from lowering count.
						int numread = is.read(buf);
						count += Math.max(numread, 0);
						// For example, 512000 of 1024000 bytes gives 50.
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						sendMessage(DOWN_UPDATE);
						// End of stream posts DOWN_OVER, which makes handleMessage call
						// installApk.
						if (numread <= 0) {
							// 下载完成,通知安装
							sendMessage(DOWN_OVER);
							// Marks the download as stopped, just as Cancel does;
							// showSoftWareUpdateDialog clears the flag before the next run.
							interceptFlag = true;
							break;
						}
						fos.write(buf, 0, numread);
						// 点击取消就停止下载
						if (interceptFlag) {
							break;
						}
					}
					fos.close();
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed download closes its dialog and says so.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dismiss runs on the UI thread; makeLongText posts its own toast
						// there.
						downloadDialog.dismiss();
					}
				});
				makeLongText(getString(R.string.toast_socket_error));
			}
		}
	};

	/**
	 * 下载APK
	 */
	protected void downloadApk() {
		// Each call starts a new thread running the same runnable.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装APK
	 */
	protected void installApk() {
		// Closes the download dialog, returns without action when the file does not exist, and
		// otherwise opens it with the package archive MIME type through a file URI.
		downloadDialog.dismiss();
		File apkfile = new File(save_file_name);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	// ---------------------------------------------------------------------------------------------------------------//
	/**
	 * 1.http get请求
	 */
	public void httpGetRequest() {
		CachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet(http_url);
					HttpResponse response = httpClient.execute(get);
					// On HTTP 200 the body is decoded as UTF-8, and any other status leaves
					// apk_url unchanged.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(
								response.getEntity(), "utf-8");
						if (result != null && result.length() != 0) {
							// 取单引号之间的下载地址
							result = result.substring(result.indexOf("'") + 1,
									result.lastIndexOf("'"));
							apk_url = result;
							Log.i(TAG, "test apk_url:" + result);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void FarCallbackFn(String devid, int fncode, Object pdata, int datalen) {

	}

	// ---------------------------------------------------------------------------------------------------------------//

	public void initWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true); // javascript support
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); // raise render priority to load pages faster
		// NET_TYPE 0 or 3 loads from the cache first and falls back to the network; every other
		// type uses the default cache mode.
		if (MainApplication.NET_TYPE == 0 || MainApplication.NET_TYPE == 3) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // cached files first to load.
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database and the app cache share files/webcache, the same directory
		// clearWebViewCache deletes.
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACHE_DIRNAME;
		Log.i(TAG, "cacheDirPath:" + cacheDirPath);
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAppCacheEnabled(true);
	}

	/**
	 * 清除WebView缓存
	 */
	public void clearWebViewCache() {
		try {
			// Deletes the two WebView databases first, then removes both cache directories when
			// they exist.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 删除/data/data/com.galdarix.ics/files/webcache中的所有文件夹和文件
		File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
		Log.i(TAG, "appCacheDir path:" + appCacheDir.getAbsolutePath());

		// 删除/data/data/com.galdarix.ics/cache/webviewCache中的所有文件夹和文件
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
		Log.i(TAG, "webviewCacheDir path:" + webviewCacheDir.getAbsolutePath());
		// 删除webview 缓存目录
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		// 删除webview 缓存 缓存目录
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * 递归删除 文件/文件夹
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
		Log.i(TAG, "delete file path=" + file.getAbsolutePath());
		// Children are deleted before their directory, because File.delete cannot remove a
		// directory that is not empty.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.i(TAG,
					"delete file no exists " + file.getAbsolutePath());
		}
	}

}
