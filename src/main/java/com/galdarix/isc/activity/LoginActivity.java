/*
 * Login screen that requests a dynamic password by phone number and logs in with phone and
 * password over the shared socket connection. onCreate shows a privacy dialog when the stored flag
 * is set; otherwise it goes straight to the first-login check, which creates a desktop shortcut.
 * Button clicks validate input and then send on a pool thread. Results come back through
 * sendMessage or through updateUI, which re-posts server flags as messages, and handleMessage does
 * all the UI work for them. A 10-second Timer guards the login request and a 180-second
 * CountDownTimer locks the send-code button; closeResource ends both.
 */
package com.galdarix.isc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册登录界面
 */
public class LoginActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "LoginActivity";
	/**
	 * Created anew each time a code request is sent; null until the first one.
	 */
	private TimeCount countDown;
	private Button butSendCode = null;
	private EditText etPhoneNumber = null;
	private EditText etPassword = null;
	private TextView passwordRemind = null;
	/**
	 * Set while a login request awaits its reply; a further login click sends nothing while it is
	 * non-null.
	 */
	private Timer timer = null;
	private int timeOut = 10 * 1000;
	private String phone = null;
	private String password = null;
	/**
	 * The phone and password of the login request sent, which loginSuccess saves.
	 */
	private String loginPhone = null;
	private String loginPassword = null;
	/**
	 * Token posted when a send fails; handleMessage compares against it.
	 */
	private String socket_error = "socket_error";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		initByFindViewById();
		init();
	}

	public void init() {
		// 加载私密条约对话框
		boolean isSecrecy = mainApplication.getSharedPreferencesForBoolean("IS_SECRECY_SERVER", "isSecrecy");
		// When the flag is set, the first-login check runs only after the user accepts the dialog;
		// declining exits instead.
		if (isSecrecy) {
			// 显示私密条约对话框
			showSecrecyDialog();
		} else {
			// 判断是否是第一次登录
			isLoginFirst();
		}
	}

	/**
	 * 显示私密条约对话框
	 * */
	public void showSecrecyDialog() {
		final AlertDialog.Builder build = new AlertDialog.Builder(this);
		final AlertDialog dialog = build.create();
		dialog.show();
		// The dialog cannot be dismissed by back or an outside touch, so one of its two buttons
		// must be chosen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.dialog_delete_member);
		TextView confirm_title = (TextView) dialog.findViewById(R.id.EasyDialogTitleTV);
		TextView confirm_content = (TextView) dialog.findViewById(R.id.easy_dialog_message_2);
		final Button ok = (Button) dialog.findViewById(R.id.EasyDialogPositiveBtn);
		final Button cancel = (Button) dialog.findViewById(R.id.EasyDialogNegativeBtn);
		confirm_title.setText(getString(R.string.string_secrecy_title));
		confirm_content.setText(getString(R.string.string_secrecy_message));
		ok.setText(getString(R.string.string_secrecy_ok_message));
		cancel.setText(getString(R.string.string_secrecy_cancel_message));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ok) {
					dialog.dismiss();
					mainApplication.saveIsSecrecy();
					// 判断是否是第一次登录
					isLoginFirst();
				} else if (v == cancel) {
					dialog.dismiss();
					// 清除WebView缓存
					clearWebViewCache();
					// 停止服务
					getApplicationContext().stopService(new Intent().setClassName(getApplicationContext(), MainApplication.LOCAL_SERVICE));
					mainApplication.exit();
				}
			}
		};
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}

	/**
	 * 判断是否是第一次登录
	 * */
	public void isLoginFirst() {
		boolean isFirst = mainApplication.getSharedPreferencesForBoolean("IS_LOGIN_FIRST", "isFirst");
		// When the stored flag is true, the shortcut is made and saveLoginFirst is called right
		// after.
		if (isFirst) {
			createshortcut();
			mainApplication.saveLoginFirst();
		}
	}

	/**
	 * 创建桌面快捷图标
	 * */
	public void createshortcut() {
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// The launcher broadcast builds a shortcut that starts StartActivity as a MAIN/LAUNCHER
		// intent; "duplicate" false asks for no second copy.
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
		startIntent.setAction(Intent.ACTION_MAIN);
		startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
		sendBroadcast(shortcutIntent);
	}

	/*
	 * 初始化控件
	 */
	public void initByFindViewById() {
		etPhoneNumber = (EditText) findViewById(R.id.edit_phone_number);
		etPassword = (EditText) findViewById(R.id.edit_passWord);
		passwordRemind = (TextView) findViewById(R.id.password_remind);
		// 按钮
		butSendCode = (Button) findViewById(R.id.but_SendCode);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Both fields are read on every click; a login sends and, on loginSuccess, saves the
		// values it kept in loginPhone and loginPassword, which a later click leaves as they are.
		phone = etPhoneNumber.getText().toString();
		password = etPassword.getText().toString();
		switch (view.getId()) {
		case R.id.but_SendCode:
			// 判断是否输入正确的手机号
			if (validatePhone(phone)) {
				// 无网络
				if (MainApplication.NET_TYPE == 3) {
					makeLongText(getString(R.string.no_net_title));
					break;
				}
				// The code request runs off the UI thread; its result returns as "remindPwd" or
				// socket_error through sendMessage to handleMessage.
				CachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						// 发送请求动态密码
						boolean isNext = SocketCommunication.getInstance().sendDynamicPwd(phone);
						if (isNext) {
							sendMessage("remindPwd");
						} else {
							sendMessage(socket_error);
						}
					}
				});
			}
			break;
		case R.id.but_Login:
			// 判断是否输入正确的手机号
			if (validatePhone(phone)) {
				// 判断密码是否为空
				if (password == null || password.trim().equals("")) {
					makeShortText(getString(R.string.password_error));
					etPassword.setFocusable(true);
					etPassword.requestFocus();
					break;
				}
				// 无网络
				if (MainApplication.NET_TYPE == 3) {
					makeLongText(getString(R.string.no_net_title));
					break;
				}
				// 显示进度对话框
				startProgressDialog(getString(R.string.progressDialog_login_message));
				// 超时监听
				TimerTask task = new TimerTask() {
					public void run() {
						timer.cancel();
						timer = null;
						makeLongText(getString(R.string.string_login_net_time_out_message));
						stopProgressDialog();
					}
				};
				// Only one login is pending at a time: while timer is set, a click shows the
				// dialog again but sends nothing.
				if (timer == null) {
					loginPhone = phone;
					loginPassword = password;
					timer = new Timer();
					timer.schedule(task, timeOut);
					CachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// 发送登录
							boolean isNext = SocketCommunication.getInstance().sendLogin(loginPhone, loginPassword);
							// A successful send posts nothing here; the reply arrives later as
							// loginSuccess or loginError through updateUI.
							if (!isNext) {
								sendMessage(socket_error);
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 验证手机号是否合法
	 */
	public boolean validatePhone(String phone) {
		// Returns true only for non-blank input that isMobileNo accepts after trimming; otherwise
		// it shows a toast and focuses the phone field.
		boolean valid = false;
		if (phone == null || phone.trim().equals("")) {
			makeShortText(getString(R.string.phone_is_null));
			etPhoneNumber.setFocusable(true);
			etPhoneNumber.requestFocus();
		} else {
			if (!mainApplication.isMobileNo(phone.trim())) {
				makeShortText(getString(R.string.home_phone_error));
				etPhoneNumber.setFocusable(true);
				etPhoneNumber.requestFocus();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * 物理键监听
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The back key is consumed and shows the exit dialog instead of closing the screen.
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void updateUI(Context context, String flag, Intent intent) {
		super.updateUI(context, flag, intent);
		if (flag != null && flag.trim().equals("remindPwdSuccess")) {
			// Server flags are re-posted as messages, so their UI work runs in handleMessage.
			sendMessage("remindPwdSuccess");
		} else if (flag != null && flag.trim().equals("loginSuccess")) {
			// 登录返回
			sendMessage("loginSuccess");
		} else if (flag != null && flag.trim().equals("loginError")) {
			// 登录返回
			sendMessage("loginError");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// The message is matched by the trimmed string form of msg.obj; each branch changes the
		// UI.
		if (msg.obj.toString().trim().equals("remindPwd")) {
			// 验证码已发送
			butSendCode.setClickable(false);
			// 180000 ms at 1000 ms ticks keeps the button locked for three minutes.
			countDown = new TimeCount(180000, 1000);
			countDown.start();
		} else if (msg.obj.toString().trim().equals("remindPwdSuccess")) {
			passwordRemind.setText(getResources().getString(R.string.password_send_title));
		} else if (msg.obj.toString().trim().equals("loginSuccess")) {
			// Stops the countdown, timer and dialog first, which also restores the send-code
			// button.
			closeResource();
			// 设置全局手机号码和密码
			MainApplication.PHONE = loginPhone;
			MainApplication.PASSWORD = loginPassword;
			// 保存用户信息
			mainApplication.saveUserInfo(loginPhone, loginPassword);
			// 保存设备信息
			mainApplication.getDeviceInfo(false);
			// 下载服务器数据
			SocketCommunication.getInstance().sendDownLoadServerPack(null);
			// 跳转首页
			startActivityAndFinish(NewHomePageActivity.class);
		} else if (msg.obj.toString().trim().equals("loginError")) {
			closeResource();
			// 提示登录失败
			makeLongText(getString(R.string.toast_login_error));
		} else if (msg.obj.toString().trim().equals(socket_error)) {
			// Either failed send, code request or login, ends here and restores the send-code
			// controls.
			remindAndUpdateUi(getString(R.string.toast_server_socket_error));
		}
	}

	/**
	 * 提示并更新UI
	 */
	public void remindAndUpdateUi(String msg) {
		// Also stops the countdown. The button text and clickability are set here too, for when no
		// countdown ran.
		closeResource();
		butSendCode.setText(getResources().getString(R.string.button_acquire_code));
		butSendCode.setClickable(true);
		passwordRemind.setText(null);
		makeLongText(msg);
	}

	public void closeResource() {
		if (countDown != null) {
			// cancel() does not call onFinish, which restores the send-code button, so it is
			// called here.
			countDown.cancel();
			// Also runs when the countdown has already ended, so the button is reset again then.
			countDown.onFinish();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		stopProgressDialog();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the button label and clickability and clears the password hint.
			butSendCode.setText(getResources().getString(R.string.button_acquire_code));
			butSendCode.setClickable(true);
			passwordRemind.setText(null);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			butSendCode.setClickable(false);
			// Seconds left by integer division: 179500 ms shows 179 followed by the seconds
			// string.
			butSendCode.setText(millisUntilFinished / 1000 + getString(R.string.string_second_message));
		}
	}
}
