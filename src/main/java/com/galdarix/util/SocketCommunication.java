/*
 * Runs the app's network traffic from one shared object: a long-lived TCP link to a remote server,
 * short per-device SocketChannel links on the local network, and a separate socket for reading and
 * writing a device's Wi-Fi settings. The server link is found by first asking
 * SERVER_ADDRESS:SERVER_PORT for an address and port, then connecting to that. Send methods build
 * packets through MainApplication's converters and write them through SocketTcpClient or straight
 * to a device channel. Receive methods read fields at fixed byte offsets, update DevItem objects,
 * MainApplication statics and the local database, and notify screens through sendBroadcastToUi.
 * init must run first, since most methods use the static application object and context.
 */
package com.galdarix.util;

import android.content.Context;
import android.util.Log;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.GroupItem;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.comm.bean.WifiDevice;
import com.galdarix.isc.activity.DeviceHistoryActivity;
import com.galdarix.isc.activity.DeviceInfoActivity;
import com.galdarix.isc.activity.DeviceStateActivity;
import com.galdarix.isc.activity.HomeMemberActivity;
import com.galdarix.isc.activity.LoginActivity;
import com.galdarix.isc.activity.NewHomePageActivity;
import com.galdarix.isc.activity.TacticsInfoActivity;
import com.galdarix.isc.activity.VersionInfoActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 
 * 通信处理
 * 
 *
 */
public class SocketCommunication {
	private static final String TAG = "SocketCommunication";
	/**
	 * 数据下载成功
	 */
	public static final String DATA_DOWNLOAD_SUCCESS = "dataDownloadSuccess";
	/**
	 * Passed as the type argument to SocketTcpClient's getConn, sendPackager, getServerPackager
	 * and closeSocket to pick the connection they act on: WIFI_SOCKET_TYPE goes with WIFI_SOCKET
	 * and SERVER_SOCKET_TYPE with SERVER_SOCKET, while sendServerIp passes null for its short
	 * lookup connection.
	 */
	public static final String WIFI_SOCKET_TYPE = "wifi";
	public static final String SERVER_SOCKET_TYPE = "server";
	/**
	 * Port of the lookup endpoint at SERVER_ADDRESS; the port of the server the app then stays
	 * connected to comes back in the lookup reply and is kept in PHONE_PORT.
	 */
	public static final int SERVER_PORT = 7001;
	public static final String BACK = "back";
	public static final String BACK_VALUE_CHANGE = "backValueChange";
	/**
	 * Read by sendServerIp; while it is null that method never connects, so PHONE_ADDRESS is never
	 * filled and connServer has nothing to connect to.
	 */
	public static String SERVER_ADDRESS = null;
	/**
	 * Address and port of the long-lived server link, written by sendServerIp after a good lookup
	 * reply and read by connServer; while PHONE_ADDRESS is null, connServer leaves SERVER_SOCKET
	 * as an unconnected Socket.
	 */
	public static String PHONE_ADDRESS = null;
	public static int PHONE_PORT = 0;
	public static OutputStream SERVER_OS = null;// 输出流
	public static InputStream SERVER_IS = null;// 输入流
	public static DataInputStream SERVER_IN = null;
	public static DataOutputStream SERVER_OUT = null;
	/**
	 * Shared server connection that nearly every server send checks for connected and not closed;
	 * an exception in a server-side method closes it through tcpClient and sets it to null, after
	 * which those sends do nothing until connServer runs again.
	 */
	public static Socket SERVER_SOCKET = null;
	public static OutputStream WIFI_OS = null;// 输出流
	public static InputStream WIFI_IS = null;// 输入流
	public static DataInputStream WIFI_IN = null;
	public static DataOutputStream WIFI_OUT = null;
	/**
	 * Connection used here by sendReadConfigAndScanPackager and sendWritePackager; each opens it
	 * to SERVER_WIFI_ADDRESS when it is null, unconnected or closed, and each closes and clears it
	 * on an exception.
	 */
	public static Socket WIFI_SOCKET = null;
	/**
	 * Set by init from context.getApplicationContext(); nearly every method dereferences it, so a
	 * call made before init throws a NullPointerException that the method's own catch turns into a
	 * closed socket or a device reset.
	 */
	private static MainApplication mainApplication = null;
	/**
	 * These string constants are the action values handed to sendBroadcastToUi to tell a screen
	 * what changed.
	 */
	public static final String LOGIN_SUCCESS = "loginSuccess";
	public static final String LOGIN_ERROR = "loginError";
	public static final String SUBMIT_LOCAL_DATA_ERROR = "submitLocalDataError";
	public static final String EXITGROUP_SUCCESS = "exitGroupSuccess";
	public static final String EXITGROUP_ERROR = "exitGroupError";
	public static final String UPDATE_SWITCH = "update_switch";// 更新开关信息
	public static final String UPDATE_REMEMBER_SWITCH = "update_remember_switch";// 更新记忆开关信息
	public static final String UPDATE_VOLTAGE_AND_CURRENT = "update_voltage_and_current";// 更新电压和电流信息
	public static final String UPDATE_VERSION = "update_version";// 更新版本信息
	public static final String UPDATE_HISTORY = "updateHistory";// 更新历史记录信息
	public static final String UPDATE_TACTICS = "updateTactics";// 更新策略信息
	public static final String TACTICS_SET_SUCCESS = "tacticsSetSuccess";// 策略设置成功
	public static final String TACTICS_DEV_SET_SUCCESS = "tacticsDevSetSuccess";// 策略设置成功页面跳转
	public static final String REMIND_PWD = "remindPwd";
	public static final String REMIND_PWD_SUCCESS = "remindPwdSuccess";
	public static final String SOFTWARE_UPDATE_SUCCESS = "softWareUpdateSuccess";
	public static final String SOFTWARE_UPDATE_MESSAGE = "softWareUpdateMessage";
	public static final String SOFTWARE_NOT_UPDATE_MESSAGE = "softWareNotUpdateMessage";
	/**
	 * Stored by init; SQLiteOperator.getInstance receives it in sendLocalUserData,
	 * receiveDownLoadResolve and receiveUploadData.
	 */
	private static Context context = null;
	private static SocketCommunication instance = null;
	private SocketTcpClient tcpClient = null;
	private DataConverter dataConverter = null;
	/**
	 * Page number sent in download requests: 1 for the first page after DownloadGroup, raised by
	 * one after each CONT page that serverPackagerResolve accepts, and put back to 1 on SUCC; a
	 * FAIL reply leaves it unchanged. It is an instance field, so only callers sharing the
	 * getInstance object share this count.
	 */
	private int downloadCount = 1;// 下载第几包数据
	public static final String DELETE_DEVICE_SUCCESS = "delete_device_success";
	public static final String INSERT_DEVICE_SUCCESS = "insert_device_success";
	public static final String ONCE_AGAIN_ROBIN = "onceAgainRobin";

	/**
	 * Must run before any other use, because it stores the static context and the application
	 * object that the send and receive methods read; the cast throws ClassCastException if the
	 * application object is not a MainApplication.
	 */
	public static final void init(Context context) {
		SocketCommunication.context = context;
		mainApplication = (MainApplication) context.getApplicationContext();
	}

	/**
	 * 创建单例
	 * 
	 * @return
	 */
	public static SocketCommunication getInstance() {
		// Creates the shared instance on the first call and returns it afterwards; the constructor
		// is public too, and an object built with it has its own downloadCount but the same static
		// sockets.
		if (null == instance) {
			instance = new SocketCommunication();
		}
		return instance;
	}
	/**
	 * 构造函数初始化操作
	 */
	public SocketCommunication() {
		// Keeps the objects returned by SocketTcpClient.getInstance() and
		// DataConverter.getInstance() for every later send and parse step.
		tcpClient = SocketTcpClient.getInstance();
		dataConverter = DataConverter.getInstance();
	}

	/**
	 * 连接云服务器
	 */
	public synchronized void connServer() {
		// Synchronized, so only one thread at a time replaces SERVER_SOCKET through this method. A
		// new, unconnected Socket is assigned first, so when PHONE_ADDRESS is still null the field
		// is non-null but fails the isConnected checks the senders make. With an address known,
		// the socket from getConn with SERVER_SOCKET_TYPE replaces it; an exception closes the
		// server connection and clears the field.
		try {
			SERVER_SOCKET = new Socket();
			if (PHONE_ADDRESS != null) {
				SERVER_SOCKET = tcpClient.getConn(PHONE_ADDRESS, PHONE_PORT, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}
	/**
	 * 请求服务器地址并连接
	 * 
	 */
	public void sendServerIp() {
		// Opens a short connection to SERVER_ADDRESS:SERVER_PORT with type null, sends the first
		// PHONE_REQUEST_ORDER request, reads one reply and, when its state byte matches, stores
		// the returned address and port and calls connServer. The finally block closes the
		// null-type connection in every case, including after connServer has run.
		try {
			Socket socket = new Socket();
			byte[] bytesClient = null;
			// A Socket just constructed is not connected, so this test comes down to
			// SERVER_ADDRESS != null; with a null address nothing is sent and only the finally
			// block runs.
			if (socket == null || ((!socket.isConnected() || socket.isClosed()) && SERVER_ADDRESS != null)) {
				socket = tcpClient.getConn(SERVER_ADDRESS, SERVER_PORT, null);
			}
			if (socket != null && socket.isConnected() && !socket.isClosed()) {
				bytesClient = mainApplication.convertRequestPackager(MainApplication.PHONE_REQUEST_ORDER[0], null, null);
				tcpClient.sendPackager(bytesClient, null);
				byte[] bytesServerTemp = tcpClient.getServerPackager(null);
				Log.i(TAG, "IP的信息：" + dataConverter.bytesToHexString(bytesServerTemp).toUpperCase());
				// Byte 6 of the reply is compared by its hex text with "69"; any other value
				// leaves PHONE_ADDRESS and PHONE_PORT unchanged and no server connection is made.
				String serverState = dataConverter.bytesToHexString(bytesServerTemp[6]);
				if (serverState != null && serverState.trim().equals("69")) {
					byte[] bytes = new byte[16];
					// The address is a 16-byte slot at bytes 7 to 22 padded with zero bytes; the
					// loop finds the first zero and the copy below keeps only the bytes before it.
					// For example, a first zero at slot index 9 keeps reply bytes 7 to 15 as a
					// 9-byte string; with no zero in the slot all 16 bytes are used.
					System.arraycopy(bytesServerTemp, 7, bytes, 0, bytes.length);
					int count = 0;
					boolean isEnd = false;
					int i = 0;
					for (i = 0; i < bytes.length; i++) {
						if (bytes[i] == 0) {
							count = i;
							isEnd = true;
							break;
						}
					}
					// A zero at slot index 0 gives an empty array and so an empty address, which
					// the blank check further down rejects, leaving the stored address as it was.
					if (isEnd && count < bytes.length) {
						bytes = new byte[count];
						System.arraycopy(bytesServerTemp, 7, bytes, 0, count);
					}
					String ipAddress = new String(bytes, 0, bytes.length, "gb2312");
					Log.i(TAG, "IP地址：" + ipAddress.trim());
					bytes = new byte[2];
					// The port follows the address slot in bytes 23 and 24 and is combined by
					// bytesToInt, in whatever byte order that helper uses.
					System.arraycopy(bytesServerTemp, 23, bytes, 0, bytes.length);
					int port = dataConverter.bytesToInt(bytes[0], bytes[1]);
					Log.i(TAG, "端口号：" + port);
					if (ipAddress != null && !ipAddress.trim().equals("")) {
						// The lookup connection is closed before connServer opens the server
						// connection, and the address is trimmed so surrounding whitespace does
						// not reach getConn.
						tcpClient.closeSocket(null);
						PHONE_ADDRESS = ipAddress.trim();
						PHONE_PORT = port;
						connServer();
					}
				}
			}
		} catch (Exception e) {
			// An exception at any point, including in the parsing before connServer, closes the
			// server connection here, while the finally block closes the lookup one.
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		} finally {
			tcpClient.closeSocket(null);
		}
	}

	/**
	 * 发送动态密码通信
	 * 
	 * @param phone
	 * @return
	 */
	public boolean sendDynamicPwd(String phone) {
		// Sends phone|ANDROID|PHONE_IMEI under PHONE_DYNAMIC_ORDER over the server link and
		// returns what sendPackager reports; false means the link was down, the send reported
		// failure or an exception closed the link. No reply is awaited here.
		boolean isConn = false;
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				String content = phone + "|ANDROID|" + MainApplication.PHONE_IMEI;
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.PHONE_DYNAMIC_ORDER[0], content, null);
				isConn = tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
		return isConn;
	}

	/**
	 * 发送登录通信
	 * 
	 * @param phone
	 * @param password
	 * @return
	 */
	public boolean sendLogin(String phone, String password) {
		// Same steps as sendDynamicPwd with content phone|password|ANDROID|PHONE_IMEI under
		// PHONE_LOGIN_ORDER; the result only says whether the packet was sent, not whether the
		// login was accepted.
		boolean isConn = false;
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				String content = phone + "|" + password + "|" + "ANDROID" + "|" + MainApplication.PHONE_IMEI;
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.PHONE_LOGIN_ORDER[0], content, null);
				isConn = tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
		return isConn;
	}

	/**
	 * @说明 发送下载服务器数据
	 * @param byteContent
	 */
	public void sendDownLoadServerPack(byte[] byteContent) {
		// Optionally inspects a server frame, then asks the server for download data. With
		// byteContent given, its payload is split on '|' and a four-field payload whose last field
		// contains DeleteDev is stored in DELETE_DEVICE_MESSAGE and announced to the current
		// screen; in every case, null included, a DOWNLOAD_ON_OFF_ORDER request carrying PHONE
		// follows.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (SERVER_SOCKET == null || SERVER_SOCKET.isClosed()) {
					return;
				}
				if (byteContent != null) {
					// Frame length: when byte 5 reads "00" the length is byte 4 alone, otherwise
					// bytes 4 and 5 together through bytesToInt. The text payload starts at byte
					// 23 and is length - 17 bytes long, so a length of 40 copies 23 bytes, indices
					// 23 to 45; a length under 17 gives a negative array size and lands in the
					// catch.
					String serverState = dataConverter.bytesToHexString(byteContent[5]);
					int length = 0;
					if (serverState != null && !serverState.trim().equals("00")) {
						length = dataConverter.bytesToInt(byteContent[4], byteContent[5]);
					} else {
						length = dataConverter.byteToInt(byteContent[4]);
					}
					byte[] bytes = new byte[length - 17];
					System.arraycopy(byteContent, 23, bytes, 0, bytes.length);
					String content = new String(bytes, 0, bytes.length, "gb2312");
					String[] strContents = content.split("\\|");
					// Only a payload with exactly four fields is examined; any other count goes
					// straight on to the download request.
					if (strContents.length == 4) {
						if (strContents[3].trim().indexOf("DeleteDev") != -1) {
							MainApplication.DELETE_DEVICE_MESSAGE = strContents[3].trim();
							mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), DELETE_DEVICE_SUCCESS);
						}
					}
				}
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.DOWNLOAD_ON_OFF_ORDER[0], MainApplication.PHONE, null);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送版本信息
	 */
	public void sendSoftWareVersion() {
		// Sends DETECTION_APP_VERSION with PHONE over the server link; nothing is read back here.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (SERVER_SOCKET == null || SERVER_SOCKET.isClosed()) {
					return;
				}
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.DETECTION_APP_VERSION[0], MainApplication.PHONE, null);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 通知服务器上传本地数据
	 */
	public void sendLocalUserData() {
		// Uploads the local tables in a fixed order: an opening UPLOAD_ON_OFF_ORDER packet with
		// groupId|PHONE, each ctrluser row, the single devgroup row, each devlist row, then a
		// closing packet whose text is Succ. saveIsUpload(true) runs only when that closing packet
		// is reported sent. A false result from any step calls this method again from the top,
		// which repeats the opening packet; the new call returns at once if the server link is
		// gone.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				String groupId = null;
				// With no group loaded, default rows are inserted under LOCAL_GROUP_NO and
				// getCreateInfo(true) and getCtrlUserInfo(true) are called before the member and
				// device lists are read below; GROUP_ITEM itself is read again at the
				// groupItemUploadData call.
				if (MainApplication.GROUP_ITEM == null) {
					groupId = MainApplication.LOCAL_GROUP_NO;
					SQLiteOperator.getInstance(context).insertDefaultData(groupId);
					mainApplication.getCreateInfo(true);
					mainApplication.getCtrlUserInfo(true);
				} else {
					groupId = MainApplication.GROUP_ITEM.getGroupId();
				}
				List<CtrlUser> ctrlUserList = mainApplication.getCtrlUserInfo(false);
				List<DevItem> devItemList = mainApplication.getDeviceInfo(false);
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.UPLOAD_ON_OFF_ORDER[0], groupId + "|" + MainApplication.PHONE, null);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				// The three helpers treat empty input differently: the member and device helpers
				// return true for a null or empty list, while groupItemUploadData returns false
				// for a null group, which sends control back to the top of this method.
				boolean isSucc = false;
				isSucc = ctrlUserUploadData(ctrlUserList);
				if (!isSucc) {
					sendLocalUserData();
					return;
				}
				isSucc = groupItemUploadData(MainApplication.GROUP_ITEM);
				if (!isSucc) {
					sendLocalUserData();
					return;
				}
				isSucc = devItemUploadData(devItemList);
				if (!isSucc) {
					sendLocalUserData();
					return;
				}
				if (isSucc) {
					Log.i(TAG, "给服务器发送成功标志");
					groupId = "Succ";
					// The link is checked once more before the closing packet; if it dropped after
					// the last row, the method calls itself, and that call returns at once on the
					// down link.
					if (SERVER_SOCKET == null || !SERVER_SOCKET.isConnected() || SERVER_SOCKET.isClosed()) {
						sendLocalUserData();
						return;
					}
					// The closing packet is built with convertDownloadPackager, like the rows,
					// while the opening packet used convertRequestPackager.
					bytesClient = mainApplication.convertDownloadPackager(MainApplication.UPLOAD_ON_OFF_ORDER[0], groupId);
					if (tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE)) {
						mainApplication.saveIsUpload(true);
					}
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送心跳包
	 */
	public void sendHeart() {
		try {
			// Sends one convertHeartPackager packet with HEART_ORDER when the server link is up;
			// nothing is read back, and an exception closes the link as in the other server sends.
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				byte[] bytesClient = mainApplication.convertHeartPackager(MainApplication.HEART_ORDER[0]);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * ctrlUser 表上传操作
	 * 
	 * @param ctrlUserList
	 * @return
	 */
	public boolean ctrlUserUploadData(List<CtrlUser> ctrlUserList) {
		// Sends one packet per member with text
		// ctrluser|'groupId','userName','tel','addDate','otherInfo','' where a null field is
		// written as ''; a member with group G1, user U1, tel 123 and nothing else becomes
		// ctrluser|'G1','U1','123','','',''. The trailing empty field is added every time. Each
		// send is followed by a 10 ms sleep on the caller's thread, so n members block for at
		// least 10n ms. Returns true for a null or empty list.
		boolean isSucc = true;
		try {
			StringBuffer stringBuffer = new StringBuffer();
			if (ctrlUserList != null && ctrlUserList.size() > 0) {
				for (CtrlUser ctrlUser : ctrlUserList) {
					if (stringBuffer != null && stringBuffer.length() != 0) {
						// The buffer is reused across members, so it is emptied at the start of
						// each pass; without this each packet would also carry all earlier rows.
						stringBuffer.delete(0, stringBuffer.length());
					}
					stringBuffer.append("ctrluser|");
					if (ctrlUser.getGroupId() != null) {
						stringBuffer.append("'" + ctrlUser.getGroupId() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (ctrlUser.getUserName() != null) {
						stringBuffer.append("'" + ctrlUser.getUserName() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (ctrlUser.getTel() != null) {
						stringBuffer.append("'" + ctrlUser.getTel() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (ctrlUser.getAddDate() != null) {
						stringBuffer.append("'" + ctrlUser.getAddDate() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (ctrlUser.getOtherInfo() != null) {
						stringBuffer.append("'" + ctrlUser.getOtherInfo() + "'" + ",'" + "'");
					} else {
						stringBuffer.append("'',''");
					}
					// The link is checked before each row, so a drop partway through returns false
					// and sendLocalUserData starts over.
					if (SERVER_SOCKET == null || !SERVER_SOCKET.isConnected() || SERVER_SOCKET.isClosed()) {
						return false;
					}
					byte[] bytesClient = mainApplication.convertDownloadPackager(MainApplication.UPLOAD_ON_OFF_ORDER[0], stringBuffer.toString());
					Log.i(TAG, "发送成员数据:" + stringBuffer.toString());
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
					// 停留10ms再发下一条
					Thread.sleep(10);
					isSucc = true;
				}
			}
		} catch (Exception e) {
			// An exception, including an interrupt during the sleep, closes the server link but
			// leaves isSucc true; the next helper's socket check is what then returns false.
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
		return isSucc;
	}

	/**
	 * groupItem表上传操作
	 * 
	 * @param groupItem
	 * @return
	 */
	public boolean groupItemUploadData(GroupItem groupItem) {
		// Sends the single group as
		// devgroup|'groupId','groupName','createDate','createUser','otherInfo' with null fields as
		// ''. It returns true once the packet has been handed to sendPackager, whatever that call
		// reports; a null group, a down link or an exception gives false.
		boolean isSucc = false;
		try {
			StringBuffer stringBuffer = new StringBuffer();
			if (groupItem != null) {
				if (stringBuffer != null && stringBuffer.length() != 0) {
					stringBuffer.delete(0, stringBuffer.length());
				}
				stringBuffer.append("devgroup|");
				if (groupItem.getGroupId() != null) {
					stringBuffer.append("'" + groupItem.getGroupId() + "',");
				} else {
					stringBuffer.append("'',");
				}
				if (groupItem.getGroupName() != null) {
					stringBuffer.append("'" + groupItem.getGroupName() + "',");
				} else {
					stringBuffer.append("'',");
				}
				if (groupItem.getCreateDate() != null) {
					stringBuffer.append("'" + groupItem.getCreateDate() + "',");
				} else {
					stringBuffer.append("'',");
				}
				if (groupItem.getCreateUser() != null) {
					stringBuffer.append("'" + groupItem.getCreateUser() + "',");
				} else {
					stringBuffer.append("'',");
				}
				if (groupItem.getOtherInfo() != null) {
					stringBuffer.append("'" + groupItem.getOtherInfo() + "'");
				} else {
					stringBuffer.append("''");
				}
				if (SERVER_SOCKET == null || !SERVER_SOCKET.isConnected() || SERVER_SOCKET.isClosed()) {
					return false;
				}
				byte[] bytesClient = mainApplication.convertDownloadPackager(MainApplication.UPLOAD_ON_OFF_ORDER[0], stringBuffer.toString());
				Log.i(TAG, "发送创建者数据:" + stringBuffer.toString());
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				// 停留10ms再发下一条
				Thread.sleep(10);
				isSucc = true;
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
		return isSucc;
	}

	/**
	 * devItem表上传操作
	 * 
	 * @param devList
	 * @return
	 */
	public boolean devItemUploadData(List<DevItem> devList) {
		// Sends one devlist row per device with groupId, devSn, devPasswd, devType, devName,
		// devAddr, initDate and otherInfo in that order, null fields as ''. The device name is the
		// only value whose single quotes are doubled, so a name a'b is sent as 'a''b'. The return
		// rules match ctrlUserUploadData: true for a null or empty list, false when the link is
		// down before a row.
		boolean isSucc = true;
		try {
			StringBuffer stringBuffer = new StringBuffer();
			if (devList != null && devList.size() > 0) {
				for (DevItem devItem : devList) {
					if (stringBuffer != null && stringBuffer.length() != 0) {
						stringBuffer.delete(0, stringBuffer.length());
					}
					stringBuffer.append("devlist|");
					if (devItem.getGroupId() != null) {
						stringBuffer.append("'" + devItem.getGroupId() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getDevSn() != null) {
						stringBuffer.append("'" + devItem.getDevSn() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getDevPasswd() != null) {
						stringBuffer.append("'" + devItem.getDevPasswd() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getDevType() != null) {
						stringBuffer.append("'" + devItem.getDevType() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getDevName() != null) {
						stringBuffer.append("'" + devItem.getDevName().replace("'", "''") + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getDevAddr() != null) {
						stringBuffer.append("'" + devItem.getDevAddr() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getInitDate() != null) {
						stringBuffer.append("'" + devItem.getInitDate() + "',");
					} else {
						stringBuffer.append("'',");
					}
					if (devItem.getOtherInfo() != null) {
						stringBuffer.append("'" + devItem.getOtherInfo() + "'");
					} else {
						stringBuffer.append("''");
					}
					if (SERVER_SOCKET == null || !SERVER_SOCKET.isConnected() || SERVER_SOCKET.isClosed()) {
						return false;
					}
					byte[] bytesClient = mainApplication.convertDownloadPackager(MainApplication.UPLOAD_ON_OFF_ORDER[0], stringBuffer.toString());
					// 设备密码不写入日志
					Log.i(TAG, "发送设备数据:" + devItem.getDevSn());
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
					// 停留10ms再发下一条
					Thread.sleep(10);
					isSucc = true;
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
		return isSucc;
	}

	/**
	 * @说明 验证该手机号是否创建
	 */
	public void sendCheckIsCreate() {
		// Sends CHECK_GROUP_ORDER with PHONE over the server link; no reply is read here.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.CHECK_GROUP_ORDER[0], MainApplication.PHONE, null);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网读取开关电压电流
	 * @param ctrlDev
	 */
	public void sendWifiVoltageAndCurrent(DevItem ctrlDev) {
		// The only local-network sender here that opens the device channel itself through
		// connWifi; the others use whatever channel the DevItem already holds. The inner request
		// built from ctrlDev is kept as the only WIFI_DATA_MAP entry under WifiVoltageAndCurrent,
		// and then convertRequestWifiPackager builds the bytes actually written.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = connWifi(ctrlDev);
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_ON_OFF_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
						// Clearing before the put leaves exactly one entry in WIFI_DATA_MAP, so
						// each local send replaces whatever the previous one stored.
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						// An IOException from the write reaches the catch, which resets this
						// device's socket through resetDeviceSocket and leaves SERVER_SOCKET
						// alone.
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网发送不用设置策略
	 * @param devItem
	 */
	public void sendWifiNotTactics(DevItem devItem) {
		// Builds a REQUEST_TIME_NO_DATA_ON_OFF_ORDER request for the device, overwrites bytes 25
		// and 26 with today's month and day, keeps a copy of the whole request in TACTICS_ITEM,
		// and writes the WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER wrapping to the device's
		// existing channel.
		try {
			if (devItem != null) {
				SocketChannel socketClient = devItem.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						byte[] bytesDate = new byte[2];
						Calendar calendar = Calendar.getInstance();
						// Calendar.MONTH counts from 0, hence the +1: in March MONTH is 2 and the
						// month byte becomes 3. The day of month, 1 to 31, is stored unchanged.
						int month = (calendar.get(Calendar.MONTH) + 1);
						int day = calendar.get(Calendar.DATE);
						bytesDate[0] = (byte) month;
						bytesDate[1] = (byte) day;
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_NO_DATA_ON_OFF_ORDER[0], MainApplication.PHONE, devItem);
						// The request must be at least 27 bytes long, or this copy throws and the
						// catch resets the device socket.
						System.arraycopy(bytesDate, 0, bytesClient, 25, bytesDate.length);
						MainApplication.TACTICS_ITEM = new byte[bytesClient.length];
						System.arraycopy(bytesClient, 0, MainApplication.TACTICS_ITEM, 0, MainApplication.TACTICS_ITEM.length);
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(devItem);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网保存设置策略
	 * @param devItem
	 */
	public void sendWifiSaveTactics(DevItem devItem) {
		// Encodes the stored schedule rules as a body of paired 5-byte entries, keeps it in
		// TACTICS_ITEM, builds a REQUEST_TIME_ON_OFF_ORDER request, replaces TACTICS_ITEM with a
		// copy of that request, and writes the WIFI_REQUEST_TIME_ON_OFF_DATA_ORDER wrapping to the
		// device's existing channel. The body encoding is the same one sendServerSaveTactics uses.
		try {
			if (devItem != null) {
				SocketChannel socketClient = devItem.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						byte[] bytesDate = new byte[2];
						Calendar calendar = Calendar.getInstance();
						int month = (calendar.get(Calendar.MONTH) + 1);
						int day = calendar.get(Calendar.DATE);
						bytesDate[0] = (byte) month;
						bytesDate[1] = (byte) day;
						byte[] bytesTacticsLength = new byte[1];// 策略条数
						// Body layout in this 1024-byte scratch array: byte 0 is the entry count,
						// bytes 1 and 2 are month and day, and 5-byte entries start at byte 3.
						// Each entry is marker, rule byte, hour, minute, flag, with marker 0xAA in
						// bytesOpen and 0x55 in bytesClose. The array holds 204 entries, that is
						// 102 rules; more make the copy throw.
						byte[] bytesServerTemp = new byte[1024];
						System.arraycopy(bytesDate, 0, bytesServerTemp, 1, bytesDate.length);
						int num = 3;
						int m = 0;
						int length = 0;
						byte[] bytesOpen = new byte[5];
						bytesOpen[0] = (byte) 0xAA;
						byte[] bytesClose = new byte[5];
						bytesClose[0] = (byte) 0x55;
						List<TacticsInfo> tacticsInfoList = mainApplication.getTacticsInfo(false);
						// Rules with null or blank text produce no entries. Each other rule adds
						// an open entry and a close entry that share the rule byte from
						// tactics_algorithm and the same flag, 0xAA when isReset is true and 0x55
						// otherwise.
						for (int i = 0; i < tacticsInfoList.size(); i++) {
							String rule = tacticsInfoList.get(i).getRule();
							if (rule != null && !rule.trim().equals("")) {
								rule = mainApplication.algorithmRule(rule);
								bytesOpen[1] = dataConverter.tactics_algorithm(rule);
								bytesClose[1] = dataConverter.tactics_algorithm(rule);
								String[] strs = null;
								// A start time of "--:--" becomes hour and minute 0xFF; anything
								// else is split on ':' and parsed, so "07:30" gives 7 and 30. A
								// null start time, or text without a colon, throws and the catch
								// resets the device socket.
								if (tacticsInfoList.get(i).getStartTime() != null && tacticsInfoList.get(i).getStartTime().trim().equals("--:--")) {
									bytesOpen[2] = (byte) 0xFF;
									bytesOpen[3] = (byte) 0xFF;
								} else {
									strs = tacticsInfoList.get(i).getStartTime().split(":");
									bytesOpen[2] = (byte) Integer.parseInt(strs[0]);
									bytesOpen[3] = (byte) Integer.parseInt(strs[1]);
								}
								if (tacticsInfoList.get(i).isReset()) {
									bytesOpen[4] = (byte) 0xAA;
								} else {
									bytesOpen[4] = (byte) 0x55;
								}
								System.arraycopy(bytesOpen, 0, bytesServerTemp, num, bytesOpen.length);
								m++;
								num += 5;
								if (tacticsInfoList.get(i).getEndTime() != null && tacticsInfoList.get(i).getEndTime().trim().equals("--:--")) {
									bytesClose[2] = (byte) 0xFF;
									bytesClose[3] = (byte) 0xFF;
								} else {
									strs = tacticsInfoList.get(i).getEndTime().split(":");
									bytesClose[2] = (byte) Integer.parseInt(strs[0]);
									bytesClose[3] = (byte) Integer.parseInt(strs[1]);
								}
								if (tacticsInfoList.get(i).isReset()) {
									bytesClose[4] = (byte) 0xAA;
								} else {
									bytesClose[4] = (byte) 0x55;
								}
								System.arraycopy(bytesClose, 0, bytesServerTemp, num, bytesClose.length);
								length = m;
								m++;
								num += 5;
							}
						}
						// length holds the index of the last entry written: with two rules m runs
						// 0, 1, 2, 3, 4 and length ends at 3, so the count byte is 4 and the body
						// is 4 * 5 + 3 = 23 bytes, indices 0 to 22. With no usable rule length
						// stays 0, the count byte is 1 and the body is 8 bytes whose last five are
						// zero.
						bytesTacticsLength[0] = (byte) (length + 1);
						System.arraycopy(bytesTacticsLength, 0, bytesServerTemp, 0, bytesTacticsLength.length);
						bytesClient = new byte[(length + 1) * 5 + 3];
						System.arraycopy(bytesServerTemp, 0, bytesClient, 0, bytesClient.length);
						// TACTICS_ITEM holds the body while convertRequestPackager runs and a copy
						// of the full request while convertRequestWifiPackager runs; moving either
						// assignment changes what TACTICS_ITEM holds at those calls.
						MainApplication.TACTICS_ITEM = new byte[bytesClient.length];
						System.arraycopy(bytesClient, 0, MainApplication.TACTICS_ITEM, 0, MainApplication.TACTICS_ITEM.length);
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_ON_OFF_ORDER[0], MainApplication.PHONE, devItem);
						MainApplication.TACTICS_ITEM = new byte[bytesClient.length];
						System.arraycopy(bytesClient, 0, MainApplication.TACTICS_ITEM, 0, MainApplication.TACTICS_ITEM.length);
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_TIME_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(devItem);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网读取开关策略的包
	 * @param ctrlDev
	 */
	public void sendWifiTactics(DevItem ctrlDev) {
		// Asks the device for its stored schedule with REQUEST_TIME_READ_ON_OFF_ORDER. Unlike the
		// save path, TACTICS_ITEM is set to the request array itself rather than to a copy, and
		// WIFI_DATA_MAP is left untouched.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_READ_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
						MainApplication.TACTICS_ITEM = bytesClient;
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_TIME_READ_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网读取记忆状态
	 * @param ctrlDev
	 */
	public void sendWifiReadRememberState(DevItem ctrlDev) {
		// Same steps as the voltage request, with the same WifiVoltageAndCurrent key and
		// WIFI_REQUEST_ON_OFF_DATA_ORDER wrapping; it differs in the inner order,
		// REQUEST_READ_REMEMBER_STATE_ORDER, and in using the existing channel instead of calling
		// connWifi.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_READ_REMEMBER_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网保存记忆状态
	 * @param ctrlDev
	 */
	public void sendWifiWriteRememberState(DevItem ctrlDev) {
		// Same steps as sendWifiReadRememberState with REQUEST_REMEMBER_STATE_ORDER as the inner
		// order, built from ctrlDev by convertRequestPackager.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_REMEMBER_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网读取版本信息
	 * @param ctrlDev
	 */
	public void sendWifiVersion(DevItem ctrlDev) {
		// Same steps with REQUEST_VERSION_ORDER; receiveDeviceSwitchData stores a version on the
		// device when byte 27 of a frame reads "02".
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_VERSION_ORDER[0], MainApplication.PHONE, ctrlDev);
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网读取wap信息
	 * @param ctrlDev
	 */
	public void sendWifiWap(DevItem ctrlDev) {
		// Same steps with REQUEST_DEVICE_WAP_ORDER, again stored under the WifiVoltageAndCurrent
		// key.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_DEVICE_WAP_ORDER[0], MainApplication.PHONE, ctrlDev);
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域连接
	 * @param ctrlDev
	 * @return
	 */
	public SocketChannel connWifi(DevItem ctrlDev) {
		// Returns the device's current channel unless a new one is opened, which happens only when
		// NET_TYPE is not 3, the channel is null or unconnected, and the device has an IP. A new
		// channel comes from SocketChannelClient on SERVER_WIFI_PORT. ctrlDev must not be null,
		// since it is read before the try.
		SocketChannel socketClient = ctrlDev.getSocketChannel();
		try {
			if (MainApplication.NET_TYPE != 3 && (socketClient == null || !socketClient.isConnected()) && ctrlDev.getDevIp() != null) {
				SocketChannelClient scc = new SocketChannelClient(ctrlDev.getDevIp(), MainApplication.SERVER_WIFI_PORT);
				socketClient = scc.getConn(ctrlDev);
				if (socketClient != null && socketClient.isConnected()) {
					if (MainApplication.PHONE != null) {
						// A receive thread is started for each new channel only when PHONE is set;
						// that thread ends when the device's channel becomes null or an exception
						// occurs.
						receiveWifiThread(ctrlDev);
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
		return socketClient;
	}

	/**
	 * @说明 局域网控制开关操作
	 * @param ctrlDev
	 */
	public void sendWifiControlOnOff(DevItem ctrlDev) {
		// Sends the REQUEST_ON_OFF_ORDER command built from ctrlDev, stored under the
		// WifiControlOnOff key and wrapped with WIFI_REQUEST_ON_OFF_ORDER rather than the DATA
		// order the read requests use.
		try {
			if (ctrlDev != null) {
				SocketChannel socketClient = ctrlDev.getSocketChannel();
				if (socketClient != null && socketClient.isConnected()) {
					byte[] bytesClient = null;
					if (MainApplication.PHONE != null) {
						bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
						if (MainApplication.WIFI_DATA_MAP == null) {
							MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
							MainApplication.WIFI_DATA_MAP.put("WifiControlOnOff", bytesClient);
						} else {
							MainApplication.WIFI_DATA_MAP.clear();
							MainApplication.WIFI_DATA_MAP.put("WifiControlOnOff", bytesClient);
						}
						// 重新包装数据包
						bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_ON_OFF_ORDER);
						ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
						socketClient.write(writeBuf);
						Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			mainApplication.resetDeviceSocket(ctrlDev);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 局域网接收相应
	 * @param devItem
	 */
	public void receiveWifiThread(final DevItem devItem) {
		// Runs on CachedThreadPool until the device's channel is null. Each pass waits in select()
		// on the device's selector, then for each ready key waits again with a 120-second limit,
		// reads up to 1024 bytes into a new buffer and passes the whole array to
		// receiveWifiPackager. An exception resets the device socket and ends the thread.
		CachedThreadPool.execute(new Runnable() {
			public void run() {
				try {
					while (devItem.getSocketChannel() != null) {
						if (devItem.getSelector() != null) {
							devItem.getSelector().select();
							Set<SelectionKey> keySet = devItem.getSelector().selectedKeys();
							for (SelectionKey key : keySet) {
								key.selector().select(120000);
								if (key.isReadable()) {
									SocketChannel client = (SocketChannel) key.channel();
									if (client.isConnected()) {
										// The buffer is zero beyond the bytes read, and
										// receiveWifiPackager stops at a length of 0, so those
										// zeros end the parsing; frames are taken from this one
										// read only and nothing carries over to the next.
										ByteBuffer rBuffer = ByteBuffer.allocate(1024);
										rBuffer.clear();
										// Read the ByteBuffer from the client
										int count = client.read(rBuffer);
										if (count > 0) {
											byte[] bytesTemp = rBuffer.array();
											receiveWifiPackager(bytesTemp, devItem);
											// The channel is set non-blocking and registered for
											// reads on the same selector after each read that
											// returned data; a read of 0 or -1 skips this step.
											client.configureBlocking(false);
											client.register(devItem.getSelector(), SelectionKey.OP_READ);
										}
									}
								}
							}
							// A selector keeps keys in its selected set until they are removed, so
							// the set is cleared after each pass to avoid handling the same key
							// again.
							keySet.clear();
						}
						// A DevItem with a channel but no selector keeps polling here every 10 ms
						// until its channel becomes null.
						Thread.sleep(10);
					}
				} catch (Exception e) {
					mainApplication.resetDeviceSocket(devItem);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @说明 解析局域网包
	 * @param bytesServer
	 */
	public void receiveWifiPackager(byte[] bytesServer, DevItem devItem) {
		// Walks the frames in one device read. The first length comes from bytes 4 and 5, and
		// after each frame the next is read at sumLength + 4 and sumLength + 5, until a length of
		// 0 is found. Frames longer than 13 are copied out, checked for the head FE FE FE 69 and
		// dispatched on byte 6; length 13 skips 20 bytes and any other non-zero length skips 16
		// bytes.
		try {
			if (devItem.getSocketChannel() != null && devItem.getSocketChannel().isConnected()) {
				String serverState = dataConverter.bytesToHexString(bytesServer[5]);
				byte[] bytesHead = new byte[4];
				int length = 0;
				byte[] bytesContent = null;
				int sumLength = 0;
				if (serverState != null && !serverState.trim().equals("00")) {
					length = dataConverter.bytesToInt(bytesServer[4], bytesServer[5]);
				} else {
					length = dataConverter.byteToInt(bytesServer[4]);
				}
				if (length != 0) {
					while (length != 0) {
						if (length > 13) {// 数据包
							// A data frame spans PROTOCOL_HEAD.length + length + 3 bytes and
							// sumLength moves past exactly that many, so the next frame starts
							// right after it; a length reaching past the 1024-byte buffer makes
							// the copy throw, and the catch marks the device offline.
							bytesContent = new byte[MainApplication.PROTOCOL_HEAD.length + length + 3];
							System.arraycopy(bytesServer, sumLength, bytesContent, 0, bytesContent.length);
							System.arraycopy(bytesContent, 0, bytesHead, 0, 4);// 前4位
							if (bytesHead[0] == (byte) 0xFE && bytesHead[1] == (byte) 0xFE && bytesHead[2] == (byte) 0xFE && bytesHead[3] == 0x69) {
								serverState = dataConverter.bytesToHexString(bytesContent[6]);
								// The hex text of byte 6 picks the handler: 96 goes to
								// receiveTactics, 90 to receiveDeviceSwitchState, 91 to
								// receiveDeviceSwitchData, 94 to receiveDeviceTime and 95 to
								// receiveSetTactics. The int passed along only selects the log
								// text in equalsByteMac, and any other value is skipped.
								if (serverState != null && serverState.trim().equals("96")) {
									Log.i(TAG, "receiveWifiPackager 接收IP来自" + devItem.getDevIp().trim() + "设备数据96为:" + dataConverter.bytesToHexString(bytesContent).toUpperCase());
									receiveTactics(bytesContent, devItem, 3);
								} else if (serverState != null && serverState.trim().equals("90")) {
									Log.i(TAG, "receiveWifiPackager 接收IP来自" + devItem.getDevIp().trim() + "设备数据90为:" + dataConverter.bytesToHexString(bytesContent).toUpperCase());
									receiveDeviceSwitchState(bytesContent, devItem, 1);
								} else if (serverState != null && serverState.trim().equals("91")) {
									Log.i(TAG, "receiveWifiPackager 接收IP来自" + devItem.getDevIp().trim() + "设备数据91为:" + dataConverter.bytesToHexString(bytesContent).toUpperCase());
									receiveDeviceSwitchData(bytesContent, devItem, 2);
								} else if (serverState != null && serverState.trim().equals("94")) {
									Log.i(TAG, "receiveWifiPackager 接收IP来自" + devItem.getDevIp().trim() + "设备数据94为:" + dataConverter.bytesToHexString(bytesContent).toUpperCase());
									receiveDeviceTime(bytesContent, devItem, 4);
								} else if (serverState != null && serverState.trim().equals("95")) {
									Log.i(TAG, "receiveWifiPackager 接收IP来自" + devItem.getDevIp().trim() + "设备数据95为:" + dataConverter.bytesToHexString(bytesContent).toUpperCase());
									receiveSetTactics(bytesContent, devItem, 3);// 与设置策略成功一样
								}
							}
							sumLength += bytesContent.length;
							serverState = dataConverter.bytesToHexString(bytesServer[sumLength + 5]);
							if (serverState != null && !serverState.trim().equals("00")) {
								length = dataConverter.bytesToInt(bytesServer[sumLength + 4], bytesServer[sumLength + 5]);
							} else {
								length = dataConverter.byteToInt(bytesServer[sumLength + 4]);
							}
						} else if (length == 13) {// 是否成功包
							sumLength += 20;
							serverState = dataConverter.bytesToHexString(bytesServer[sumLength + 5]);
							if (serverState != null && !serverState.trim().equals("00")) {
								length = dataConverter.bytesToInt(bytesServer[sumLength + 4], bytesServer[sumLength + 5]);
							} else {
								length = dataConverter.byteToInt(bytesServer[sumLength + 4]);
							}
						} else {
							sumLength += 16;
							serverState = dataConverter.bytesToHexString(bytesServer[sumLength + 5]);
							if (serverState != null && !serverState.trim().equals("00")) {
								length = dataConverter.bytesToInt(bytesServer[sumLength + 4], bytesServer[sumLength + 5]);
							} else {
								length = dataConverter.byteToInt(bytesServer[sumLength + 4]);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A parse error marks the device offline through resetDeviceOnline, whereas the local
			// send methods call resetDeviceSocket.
			mainApplication.resetDeviceOnline(devItem);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器读取开关电压电流
	 * @param ctrlDev
	 */
	public void sendServerVoltageAndCurrent(DevItem ctrlDev) {
		// Server form of sendWifiVoltageAndCurrent: the same REQUEST_ON_OFF_STATE_ORDER request
		// goes straight through sendPackager, with no WIFI_DATA_MAP entry and no extra wrapping.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_ON_OFF_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器保存策略
	 * @param ctrlDev
	 */
	public void sendServerSaveTactics(DevItem ctrlDev) {
		// Builds the same body as sendWifiSaveTactics, count byte, date and paired entries
		// included, then sends the REQUEST_TIME_ON_OFF_ORDER request over the server link;
		// TACTICS_ITEM again ends as a copy of that request.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesDate = new byte[2];
					Calendar calendar = Calendar.getInstance();
					int month = (calendar.get(Calendar.MONTH) + 1);
					int day = calendar.get(Calendar.DATE);
					bytesDate[0] = (byte) month;
					bytesDate[1] = (byte) day;
					byte[] bytesTacticsLength = new byte[1];// 策略条数
					byte[] bytesServerTemp = new byte[1024];
					System.arraycopy(bytesDate, 0, bytesServerTemp, 1, bytesDate.length);
					int num = 3;
					int m = 0;
					int length = 0;
					byte[] bytesOpen = new byte[5];
					bytesOpen[0] = (byte) 0xAA;
					byte[] bytesClose = new byte[5];
					bytesClose[0] = (byte) 0x55;
					List<TacticsInfo> tacticsInfoList = mainApplication.getTacticsInfo(false);
					for (int i = 0; i < tacticsInfoList.size(); i++) {
						String rule = tacticsInfoList.get(i).getRule();
						if (rule != null && !rule.trim().equals("")) {
							rule = mainApplication.algorithmRule(rule);
							bytesOpen[1] = dataConverter.tactics_algorithm(rule);
							bytesClose[1] = dataConverter.tactics_algorithm(rule);
							String[] strs = null;
							if (tacticsInfoList.get(i).getStartTime() != null && tacticsInfoList.get(i).getStartTime().trim().equals("--:--")) {
								bytesOpen[2] = (byte) 0xFF;
								bytesOpen[3] = (byte) 0xFF;
							} else {
								strs = tacticsInfoList.get(i).getStartTime().split(":");
								bytesOpen[2] = (byte) Integer.parseInt(strs[0]);
								bytesOpen[3] = (byte) Integer.parseInt(strs[1]);
							}
							if (tacticsInfoList.get(i).isReset()) {
								bytesOpen[4] = (byte) 0xAA;
							} else {
								bytesOpen[4] = (byte) 0x55;
							}
							System.arraycopy(bytesOpen, 0, bytesServerTemp, num, bytesOpen.length);
							m++;
							num += 5;
							if (tacticsInfoList.get(i).getEndTime() != null && tacticsInfoList.get(i).getEndTime().trim().equals("--:--")) {
								bytesClose[2] = (byte) 0xFF;
								bytesClose[3] = (byte) 0xFF;
							} else {
								strs = tacticsInfoList.get(i).getEndTime().split(":");
								bytesClose[2] = (byte) Integer.parseInt(strs[0]);
								bytesClose[3] = (byte) Integer.parseInt(strs[1]);
							}
							if (tacticsInfoList.get(i).isReset()) {
								bytesClose[4] = (byte) 0xAA;
							} else {
								bytesClose[4] = (byte) 0x55;
							}
							System.arraycopy(bytesClose, 0, bytesServerTemp, num, bytesClose.length);
							length = m;
							m++;
							num += 5;
						}
					}
					bytesTacticsLength[0] = (byte) (length + 1);
					System.arraycopy(bytesTacticsLength, 0, bytesServerTemp, 0, bytesTacticsLength.length);
					byte[] bytesClient = new byte[(length + 1) * 5 + 3];
					System.arraycopy(bytesServerTemp, 0, bytesClient, 0, bytesClient.length);
					MainApplication.TACTICS_ITEM = new byte[bytesClient.length];
					System.arraycopy(bytesClient, 0, MainApplication.TACTICS_ITEM, 0, MainApplication.TACTICS_ITEM.length);
					bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
					MainApplication.TACTICS_ITEM = new byte[bytesClient.length];
					System.arraycopy(bytesClient, 0, MainApplication.TACTICS_ITEM, 0, MainApplication.TACTICS_ITEM.length);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器不用设置策略
	 * @param ctrlDev
	 */
	public void sendServerNotTactics(DevItem ctrlDev) {
		// Server form of sendWifiNotTactics: the date goes into bytes 25 and 26 of the request,
		// but TACTICS_ITEM is not set here.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesDate = new byte[2];
					Calendar calendar = Calendar.getInstance();
					int month = (calendar.get(Calendar.MONTH) + 1);
					int day = calendar.get(Calendar.DATE);
					bytesDate[0] = (byte) month;
					bytesDate[1] = (byte) day;
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_NO_DATA_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
					System.arraycopy(bytesDate, 0, bytesClient, 25, bytesDate.length);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器读取策略
	 * @param ctrlDev
	 */
	public void sendServerTactics(DevItem ctrlDev) {
		// Sends REQUEST_TIME_READ_ON_OFF_ORDER for ctrlDev over the server link; unlike
		// sendWifiTactics it does not set TACTICS_ITEM.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_TIME_READ_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器读取记忆状态
	 * @param ctrlDev
	 */
	public void sendServerReadRememberState(DevItem ctrlDev) {
		// Server form of sendWifiReadRememberState, sent without any WIFI_DATA_MAP entry.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_READ_REMEMBER_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器保存记忆状态
	 * @param ctrlDev
	 */
	public void sendServerWriteRememberState(DevItem ctrlDev) {
		// Server form of sendWifiWriteRememberState, sent without any WIFI_DATA_MAP entry.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_REMEMBER_STATE_ORDER[0], MainApplication.PHONE, ctrlDev);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器读取版本信息
	 * @param ctrlDev
	 */
	public void sendServerVersion(DevItem ctrlDev) {
		// Unlike the other server device requests, this one is sent even when PHONE is null, in
		// which case convertRequestPackager receives null content.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_VERSION_ORDER[0], MainApplication.PHONE, ctrlDev);
				tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送服务器控制开关操作
	 * @param ctrlDev
	 */
	public void sendServerControlOnOff(DevItem ctrlDev) {
		// Server form of sendWifiControlOnOff; an exception here closes the server link instead of
		// resetting the device channel.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], MainApplication.PHONE, ctrlDev);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * 接收动态密码
	 * 
	 * @param byteDatas
	 */
	public void receiveDynamicPwd(byte[] byteDatas) {
		// Only a hex value of "01" at byte 23 is acted on, by telling LoginActivity; any other
		// value sends no broadcast, and a null result from bytesToHexString throws into the catch.
		try {
			String isSendPwdSucc = dataConverter.bytesToHexString(byteDatas[23]);
			if (isSendPwdSucc.trim().equals("01")) {
				mainApplication.sendBroadcastToUi(LoginActivity.class, REMIND_PWD_SUCCESS);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 登录状态返回
	 * @param byteServers
	 */
	public void receiveLoginData(byte[] byteServers) {
		// Byte 23 reading "01" counts as success. The result goes to LoginActivity when the
		// current activity's class name contains LoginActivity and otherwise to the current
		// activity, and IS_LOGIN_SUCCESS is set to match.
		try {
			String isSuccStr = dataConverter.bytesToHexString(byteServers[23]);
			if (isSuccStr.trim().equals("01")) {
				if (mainApplication.getCurrentActivityClass().indexOf("LoginActivity") != -1) {
					mainApplication.sendBroadcastToUi(LoginActivity.class, LOGIN_SUCCESS);
				} else {
					mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), LOGIN_SUCCESS);
				}
				MainApplication.IS_LOGIN_SUCCESS = true;
			} else {
				if (mainApplication.getCurrentActivityClass().indexOf("LoginActivity") == -1) {
					mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), LOGIN_ERROR);
				} else {
					mainApplication.sendBroadcastToUi(LoginActivity.class, LOGIN_ERROR);
				}
				MainApplication.IS_LOGIN_SUCCESS = false;
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 下载数据解包
	 * @param byteDatas
	 */
	public void receiveDownLoadResolve(byte[] byteDatas) {
		// Branches on the first '|' field of the payload, compared in upper case: OPER, FAIL, CONT
		// or SUCC, with any other value ignored. The payload is length - 17 bytes from byte 23,
		// with the length read as in sendDownLoadServerPack.
		try {
			String serverState = dataConverter.bytesToHexString(byteDatas[5]);
			int length = 0;
			if (serverState != null && !serverState.trim().equals("00")) {
				length = dataConverter.bytesToInt(byteDatas[4], byteDatas[5]);
			} else {
				length = dataConverter.byteToInt(byteDatas[4]);
			}
			byte[] bytes = new byte[length - 17];
			System.arraycopy(byteDatas, 23, bytes, 0, bytes.length);
			final String content = new String(bytes, 0, bytes.length, "gb2312");
			String[] strContents = content.split("\\|");// oper开始 or succ or fail 结束
			if (strContents[0].trim().toUpperCase().equals("OPER")) {
				if (strContents[1] != null && strContents[1].trim().equals("DownloadGroup")) {
					// cleanTableData runs before page downloadCount is requested, so the pages
					// that follow are stored after the local tables have been cleared.
					SQLiteOperator.getInstance(context).cleanTableData();
					if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
						byte[] bytesClient = mainApplication.convertDownloadPackager(MainApplication.DOWNLOAD_ON_OFF_ORDER[0], String.valueOf(downloadCount));
						tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
					}
				} else if (strContents[1] != null && strContents[1].trim().equals("CheckGroup")) {// 验证该用户是否创建过
					// Chooses between uploading local data and downloading. With field 3 NONEGROUP
					// it uploads only when the local group id contains LOCAL and the upload flag
					// is false, else downloads. Otherwise it uploads only when field 4 equals
					// PHONE, the local group id equals field 3 and the flag is false; any mismatch
					// downloads, and a null PHONE or field 4 sends nothing.
					String groupId = mainApplication.getGroupId();// 本地groupId
					boolean isUpload = mainApplication.getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload");
					Log.i(TAG, "test isUpload:" + isUpload);
					if (strContents[3] != null && strContents[3].trim().equals("NONEGROUP")) {
						if (groupId.indexOf("LOCAL") != -1) {
							if (!isUpload) {
								sendLocalUserData();
							} else {
								sendDownLoadServerPack(null);
							}
						} else {
							sendDownLoadServerPack(null);
						}
					} else {
						if (MainApplication.PHONE != null && strContents[4] != null) {
							if (MainApplication.PHONE.trim().equals(strContents[4].trim())) {
								if (groupId.equals(strContents[3])) {
									if (!isUpload) {// 未更新服务器
										sendLocalUserData();
									} else {// 更新服务器
										sendDownLoadServerPack(null);
									}
								} else {
									sendDownLoadServerPack(null);
								}
							} else {
								sendDownLoadServerPack(null);
							}
						}
					}
				}
				// IS_DOWNLOAD_SUCCESS is set after any OPER reply, DownloadGroup and CheckGroup
				// alike, before any page has arrived.
				MainApplication.IS_DOWNLOAD_SUCCESS = true;
			} else if (strContents[0].trim().toUpperCase().equals("FAIL")) {
				// A FAIL with ERROR:NONEGROUP in field 1 calls cleanDataAndCache(true); any FAIL
				// still marks the download done and notifies both home screens.
				if (strContents[1] != null && strContents[1].indexOf("ERROR:NONEGROUP") != -1) {
					mainApplication.cleanDataAndCache(true);
				}
				MainApplication.IS_DOWNLOAD_SUCCESS = true;
				mainApplication.sendBroadcastToUi(NewHomePageActivity.class, DATA_DOWNLOAD_SUCCESS);
				mainApplication.sendBroadcastToUi(HomeMemberActivity.class, DATA_DOWNLOAD_SUCCESS);
			} else if (strContents[0].trim().toUpperCase().equals("CONT")) {
				if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
					// serverPackagerResolve stores the page; only when it reports success is the
					// counter raised and the next page requested, so a rejected page ends the
					// sequence without any broadcast.
					boolean isSucc = mainApplication.serverPackagerResolve(byteDatas);
					if (isSucc) {
						downloadCount += 1;
						byte[] bytesClient = mainApplication.convertDownloadPackager(MainApplication.DOWNLOAD_ON_OFF_ORDER[0], String.valueOf(downloadCount));
						tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
					}
				}
			} else if (strContents[0].trim().toUpperCase().equals("SUCC")) {
				Log.i(TAG, "test SUCC content:" + content);
				// getCreateInfo, getCtrlUserInfo and getDeviceInfo are called with true only when
				// SUCC is the whole payload; extra fields skip those calls but still reset the
				// page counter and notify the screens.
				if (strContents.length == 1) {
					mainApplication.getCreateInfo(true);
					mainApplication.getCtrlUserInfo(true);
					mainApplication.getDeviceInfo(true);
				}
				downloadCount = 1;
				MainApplication.IS_DOWNLOAD_SUCCESS = true;
				mainApplication.sendBroadcastToUi(NewHomePageActivity.class, DATA_DOWNLOAD_SUCCESS);
				mainApplication.sendBroadcastToUi(HomeMemberActivity.class, DATA_DOWNLOAD_SUCCESS);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 开关的状态信息
	 * @param bytesTimeServer
	 */
	public void receiveDeviceSwitchState(byte[] bytesTimeServer, DevItem equDevitem, int type) {
		try {
			// Matches the frame to a device through equalsByteMac, then reads byte 27: "20" sets
			// the switch flag from byte 28 and refreshes the home and state screens, "14" sets the
			// remember flag from byte 28 and marks it read. The flag becomes true only when byte
			// 28 reads AA.
			equDevitem = equalsByteMac(bytesTimeServer, equDevitem, type);
			if (equDevitem != null) {
				String serverState = dataConverter.bytesToHexString(bytesTimeServer[27]);
				Log.i(TAG, "serverState:" + serverState);
				if (serverState != null && serverState.trim().equals("20")) {
					serverState = dataConverter.bytesToHexString(bytesTimeServer[28]);
					Log.i(TAG, "开关状态:" + serverState);
					if (serverState.trim().toUpperCase().equals("AA")) {
						equDevitem.setSwitchReset(true);
					} else {
						equDevitem.setSwitchReset(false);
					}
					equDevitem.setLastActivityTime(new Date());
					mainApplication.startAlphaAnimationSwitch(equDevitem);
					mainApplication.sendBroadcastToUi(NewHomePageActivity.class, UPDATE_SWITCH);
					mainApplication.sendBroadcastToUi(DeviceStateActivity.class, UPDATE_SWITCH);
				} else if (serverState != null && serverState.trim().equals("14")) {
					serverState = dataConverter.bytesToHexString(bytesTimeServer[28]);
					if (serverState.trim().toUpperCase().equals("AA")) {
						equDevitem.setRememberReset(true);
					} else {
						equDevitem.setRememberReset(false);
					}
					equDevitem.setReadRememberReset(true);
					equDevitem.setLastActivityTime(new Date());
					mainApplication.sendBroadcastToUi(DeviceInfoActivity.class, UPDATE_REMEMBER_SWITCH);
				}
			}
		} catch (Exception e) {
			// Which link is reset depends on whether a device was resolved: with none the server
			// link is closed, otherwise that device is marked offline.
			if (equDevitem == null) {
				if (SERVER_SOCKET != null) {
					tcpClient.closeSocket(SERVER_SOCKET_TYPE);
					SERVER_SOCKET = null;
				}
			} else {
				mainApplication.resetDeviceOnline(equDevitem);
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 开关的数据信息
	 * @param bytesTimeServer
	 */
	public void receiveDeviceSwitchData(byte[] bytesTimeServer, DevItem equDevitem, int type) {
		try {
			// Byte 27 picks the layout: "20" carries the switch flag plus measurements, "02" a
			// 4-byte version at bytes 28 to 31, and "14" the remember flag at byte 28.
			equDevitem = equalsByteMac(bytesTimeServer, equDevitem, type);
			if (equDevitem != null) {
				byte[] bytes = new byte[4];
				String serverState = dataConverter.bytesToHexString(bytesTimeServer[27]);
				Log.i(TAG, "serverState:" + serverState);
				if (serverState != null && serverState.trim().equals("20")) {
					serverState = dataConverter.bytesToHexString(bytesTimeServer[28]);
					Log.i(TAG, "开关状态:" + serverState);
					if (serverState.trim().toUpperCase().equals("AA")) {
						equDevitem.setSwitchReset(true);
					} else {
						equDevitem.setSwitchReset(false);
					}
					// Voltage, current, power and frequency are 4-byte fields at offsets 33, 38,
					// 43 and 48, five bytes apart, each decoded by
					// voltageAndCurrentAndRateAndPower and stored as text.
					System.arraycopy(bytesTimeServer, 33, bytes, 0, 4);
					String devVoltage = String.valueOf(dataConverter.voltageAndCurrentAndRateAndPower(bytes));
					Log.i(TAG, "电压的信息：" + devVoltage);
					System.arraycopy(bytesTimeServer, 38, bytes, 0, 4);
					String devCurrent = String.valueOf(dataConverter.voltageAndCurrentAndRateAndPower(bytes));
					Log.i(TAG, "电流的信息：" + devCurrent);
					System.arraycopy(bytesTimeServer, 43, bytes, 0, 4);
					String devPower = String.valueOf(dataConverter.voltageAndCurrentAndRateAndPower(bytes));
					Log.i(TAG, "功率的信息：" + devPower);
					System.arraycopy(bytesTimeServer, 48, bytes, 0, 4);
					String devRate = String.valueOf(dataConverter.voltageAndCurrentAndRateAndPower(bytes));
					Log.i(TAG, "频率的信息：" + devRate);
					serverState = dataConverter.bytesToHexString(bytesTimeServer[57]);
					String devElectric = null;
					// Byte 57 picks the energy field: "26" reads bytes 58 to 61 and divides by
					// 1000 with two decimals, so a raw 1500 shows as 1.50; otherwise bytes 53 to
					// 56 are divided by 10 with one decimal, so 15 shows as 1.5.
					if (serverState != null && serverState.trim().equals("26")) {
						System.arraycopy(bytesTimeServer, 58, bytes, 0, 4);
						devElectric = new DecimalFormat("#0.00").format(dataConverter.electric(bytes) / 1000f);
					} else {
						System.arraycopy(bytesTimeServer, 53, bytes, 0, 4);
						devElectric = new DecimalFormat("#0.0").format(dataConverter.electric(bytes) / 10f);
					}
					Log.i(TAG, "用电量的信息：" + devElectric);
					equDevitem.setDevVoltage(devVoltage);
					equDevitem.setDevCurrent(devCurrent);
					equDevitem.setDevRate(devRate);
					equDevitem.setDevPower(devPower);
					equDevitem.setDevElectric(devElectric);
					equDevitem.setLastActivityTime(new Date());
					mainApplication.startAlphaAnimationSwitch(equDevitem);
					mainApplication.sendBroadcastToUi(NewHomePageActivity.class, UPDATE_SWITCH);
					mainApplication.sendBroadcastToUi(DeviceStateActivity.class, UPDATE_VOLTAGE_AND_CURRENT);
				} else if (serverState != null && serverState.trim().equals("02")) {
					bytes = new byte[4];
					System.arraycopy(bytesTimeServer, 28, bytes, 0, 4);
					// The version is kept twice: as display text from bytesToHexStringForVersion,
					// and as a long from toLong applied to the bytes
					// bytesToHexStringForVersionByte returns.
					String devVersion = dataConverter.bytesToHexStringForVersion(bytes);
					bytes = dataConverter.bytesToHexStringForVersionByte(bytes);
					equDevitem.setDevVersion(devVersion);
					equDevitem.setDevVersionLong(dataConverter.toLong(bytes));
					mainApplication.sendBroadcastToUi(DeviceInfoActivity.class, UPDATE_VERSION);
				} else if (serverState != null && serverState.trim().equals("14")) {
					serverState = dataConverter.bytesToHexString(bytesTimeServer[28]);
					if (serverState.trim().toUpperCase().equals("AA")) {
						equDevitem.setRememberReset(true);
					} else {
						equDevitem.setRememberReset(false);
					}
					equDevitem.setReadRememberReset(true);
					mainApplication.sendBroadcastToUi(DeviceInfoActivity.class, UPDATE_REMEMBER_SWITCH);
				}
			}
		} catch (Exception e) {
			if (equDevitem == null) {
				if (SERVER_SOCKET != null) {
					tcpClient.closeSocket(SERVER_SOCKET_TYPE);
					SERVER_SOCKET = null;
				}
			} else {
				mainApplication.resetDeviceOnline(equDevitem);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Finds or confirms the device a frame belongs to by comparing the 8 bytes at offset 7 with
	 * the device's devSn decoded from hex. With no device given it searches getDeviceInfo and
	 * marks a match live, net type 2 and server; with a device given it marks it live, net type 1
	 * and wifi before comparing, so those flags are set even when null is then returned. type only
	 * chooses the log message.
	 */
	public DevItem equalsByteMac(byte[] bytesTimeServer, DevItem equDevitem, int type) {
		try {
			byte[] receiveBytesMac = new byte[8];
			byte[] byteMac = new byte[8];
			if (equDevitem == null) {
				List<DevItem> deviceInfoList = mainApplication.getDeviceInfo(false);
				if (deviceInfoList != null) {
					System.arraycopy(bytesTimeServer, 7, receiveBytesMac, 0, receiveBytesMac.length);
					for (int i = 0; i < deviceInfoList.size(); i++) {
						// When no entry matches, the loop ends with equDevitem on the last entry,
						// so the comparison below runs again on that entry and yields null for an
						// unmatched frame.
						equDevitem = deviceInfoList.get(i);
						byteMac = dataConverter.hexStringToBytes(equDevitem.getDevSn());
						if (Arrays.equals(receiveBytesMac, byteMac)) {
							if (type == 1) {
								Log.i(TAG, "接收服务器开关状态信息");
							} else if (type == 2) {
								Log.i(TAG, "接收服务器开关数据信息");
							} else if (type == 3) {
								Log.i(TAG, "接收服务器开关策略信息");
							} else if (type == 4) {
								Log.i(TAG, "接收服务器开关对时信息");
							}
							equDevitem.setLive(true);
							equDevitem.setDevNetType(2);
							equDevitem.setServer(true);
							break;
						}
					}
				}
			} else {
				if (type == 1) {
					Log.i(TAG, "接收局域网开关状态信息");
				} else if (type == 2) {
					Log.i(TAG, "接收局域网开关数据信息");
				} else if (type == 3) {
					Log.i(TAG, "接收局域网开关策略信息");
				} else if (type == 4) {
					Log.i(TAG, "接收局域网开关对时信息");
				}
				equDevitem.setLive(true);
				equDevitem.setDevNetType(1);
				equDevitem.setWifi(true);
				System.arraycopy(bytesTimeServer, 7, receiveBytesMac, 0, receiveBytesMac.length);
				byteMac = dataConverter.hexStringToBytes(equDevitem.getDevSn());
			}
			Log.i(TAG, "更新的mac地址:" + dataConverter.bytesToHexString(byteMac).toUpperCase());
			Log.i(TAG, "接收的mac地址:" + dataConverter.bytesToHexString(receiveBytesMac).toUpperCase());
			if (Arrays.equals(byteMac, receiveBytesMac)) {
				return equDevitem;
			}
		} catch (Exception e) {
			if (equDevitem == null) {
				if (SERVER_SOCKET != null) {
					tcpClient.closeSocket(SERVER_SOCKET_TYPE);
					SERVER_SOCKET = null;
				}
			} else {
				mainApplication.resetDeviceOnline(equDevitem);
			}
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 发送历史
	 * 
	 * @param devItem
	 * @param type
	 * @param year
	 * @param month
	 * @param day
	 */
	public void sendHistory(DevItem devItem, String type, int year, String month, String day) {
		// Requests history at one of three granularities: type day sends
		// devSn|25|DAY|year+month+day|1, month sends devSn|25|MON|year+month|1 and year sends
		// devSn|25|YEAR|year|1. month and day are appended as given, and HISTORY_TIME is built
		// from the same pieces, so receiveHistoryData accepts a reply only when its period field
		// is written the same way; month "3" and "03" give different keys. Any other type sends
		// null content.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = null;
					String content = null;
					if (type != null && type.trim().equals("day")) {
						content = devItem.getDevSn().trim() + "|25|" + type.trim().toUpperCase() + "|" + year + month + day + "|1";
						MainApplication.HISTORY_TIME = String.valueOf(year) + month + day;
					} else if (type != null && type.trim().equals("month")) {
						content = devItem.getDevSn().trim() + "|25|" + "MON|" + year + month + "|1";
						MainApplication.HISTORY_TIME = String.valueOf(year) + month;
					} else if (type != null && type.trim().equals("year")) {
						content = devItem.getDevSn().trim() + "|25|" + type.trim().toUpperCase() + "|" + year + "|1";
						MainApplication.HISTORY_TIME = String.valueOf(year);
					}
					bytesClient = mainApplication.convertRequestPackager(MainApplication.HISTORY_ORDER[0], content, devItem);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * 发送退出家庭组
	 */
	public void sendExitGroup() {
		// Sends PHONE|groupId|ANDROID with EXIT_HOME_ORDER; a null GROUP_ITEM throws and the catch
		// closes the server link.
		try {
			if (SERVER_SOCKET != null && SERVER_SOCKET.isConnected() && !SERVER_SOCKET.isClosed()) {
				if (MainApplication.PHONE != null) {
					byte[] bytesClient = null;
					String content = MainApplication.PHONE + "|" + MainApplication.GROUP_ITEM.getGroupId() + "|" + "ANDROID";
					bytesClient = mainApplication.convertRequestPackager(MainApplication.EXIT_HOME_ORDER[0], content, null);
					tcpClient.sendPackager(bytesClient, SERVER_SOCKET_TYPE);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * 发送给局域网中设备对时
	 * 
	 * @param bytesServer
	 * @param devItem
	 * @param type
	 */
	public void receiveDeviceTime(byte[] bytesServer, DevItem devItem, int type) {
		try {
			// Reached from receiveWifiPackager with the device the data came from. On a match it
			// answers with a REQUEST_ON_OFF_TIME_ORDER request, stored under deviceTime in
			// WIFI_DATA_MAP, wrapped with WIFI_REQUEST_TIME_EQUAL_ON_OFF_DATA_ORDER and written on
			// that device's own channel.
			DevItem equDevitem = equalsByteMac(bytesServer, devItem, type);
			if (equDevitem != null) {
				byte[] bytesClient = null;
				bytesClient = mainApplication.convertRequestPackager(MainApplication.REQUEST_ON_OFF_TIME_ORDER[0], MainApplication.PHONE, equDevitem);
				if (MainApplication.WIFI_DATA_MAP == null) {
					MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
					MainApplication.WIFI_DATA_MAP.put("deviceTime", bytesClient);
				} else {
					MainApplication.WIFI_DATA_MAP.clear();
					MainApplication.WIFI_DATA_MAP.put("deviceTime", bytesClient);
				}
				// 重新包装数据包
				bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_REQUEST_TIME_EQUAL_ON_OFF_DATA_ORDER);
				ByteBuffer writeBuf = ByteBuffer.wrap(bytesClient);
				equDevitem.getSocketChannel().write(writeBuf);
				Log.i(TAG, "发送局域网数据:" + DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
			}
		} catch (Exception e) {
			mainApplication.resetDeviceOnline(devItem);
			e.printStackTrace();
		}
	}

	/**
	 * @说明 接收服务器上传的历史数据
	 * @param byteDatas
	 */
	public void receiveHistoryData(byte[] byteDatas) {
		try {
			// The payload runs from byte 23 to the second-to-last byte, leaving out the final
			// byte. The second-to-last field is the period compared with HISTORY_TIME; field 1
			// goes to HISTORY_DEVITEM and the last field to HISTORY_RECEIVE_DATA. A reply for
			// another period is dropped, so only the answer to the latest request reaches
			// DeviceHistoryActivity.
			byte[] byteDataContents = new byte[byteDatas.length - 24];
			System.arraycopy(byteDatas, 23, byteDataContents, 0, byteDataContents.length);
			String content = new String(byteDataContents, 0, byteDataContents.length, "gb2312");
			String[] strs = content.split("\\|");
			String historyReceiveTime = strs[strs.length - 2];
			if (MainApplication.HISTORY_TIME != null && historyReceiveTime != null && MainApplication.HISTORY_TIME.trim().equals(historyReceiveTime.trim())) {
				MainApplication.HISTORY_DEVITEM = strs[1];
				MainApplication.HISTORY_RECEIVE_DATA = strs[strs.length - 1];
				mainApplication.sendBroadcastToUi(DeviceHistoryActivity.class, UPDATE_HISTORY);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 发送读取配置信息和扫描设备信息
	 * @return
	 */
	public List<WifiDevice> sendReadConfigAndScanPackager() {
		// Two-step exchange on WIFI_SOCKET: a WIFI_READ_ORDER request whose reply is parsed into
		// one list and, only when that list is non-empty, a WIFI_SCAN_ORDER request whose reply is
		// parsed into a second. The result holds the first list followed by the second; it is
		// empty when no connection is made, the first list is empty, or an exception comes before
		// the first addAll.
		List<WifiDevice> wdList = new ArrayList<WifiDevice>();
		try {
			byte[] bytesServer = null;
			int length = 0;
			byte[] bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_READ_ORDER);
			if (WIFI_SOCKET == null || !WIFI_SOCKET.isConnected() || WIFI_SOCKET.isClosed()) {
				WIFI_SOCKET = tcpClient.getConn(MainApplication.SERVER_WIFI_ADDRESS, MainApplication.SERVER_WIFI_PORT, WIFI_SOCKET_TYPE);
			}
			if (WIFI_SOCKET != null && WIFI_SOCKET.isConnected() && !WIFI_SOCKET.isClosed()) {
				tcpClient.sendPackager(bytesClient, WIFI_SOCKET_TYPE);
				byte[] bytesServerTemp = tcpClient.getServerPackager(WIFI_SOCKET_TYPE);
				Log.i(TAG, "bytesServerTemp1:" + DataConverter.getInstance().bytesToHexString(bytesServerTemp).toUpperCase());
				// These replies carry their length at bytes 6 and 7, not 4 and 5 as elsewhere;
				// byte 7 reading "00" means byte 6 alone is the length. The frame size is then the
				// UDP head, that length, the order, the state and data-length fields, plus 3
				// bytes.
				String serverState = dataConverter.bytesToHexString(bytesServerTemp[7]);
				if (serverState != null && !serverState.trim().equals("00")) {
					length = dataConverter.bytesToInt(bytesServerTemp[6], bytesServerTemp[7]);
				} else {
					length = dataConverter.byteToInt(bytesServerTemp[6]);
				}
				length = MainApplication.UDP_PROTOCOL_HEAD.length + length + MainApplication.WIFI_READ_ORDER.length + MainApplication.SEARCH_RETURN_STATE.length + MainApplication.SEARCH_DATA_LENGTH.length + 3;
				if (length != 0) {
					bytesServer = new byte[length];
					System.arraycopy(bytesServerTemp, 0, bytesServer, 0, length);
					List<WifiDevice> macList = mainApplication.serverPackagerResolveForWifi(bytesServer, MainApplication.WIFI_READ_ORDER);
					if (macList != null && macList.size() > 0) {
						if (WIFI_SOCKET != null && WIFI_SOCKET.isConnected() && !WIFI_SOCKET.isClosed()) {
							if (bytesServer != null && bytesServer.length > 0) {
								bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_SCAN_ORDER);
								tcpClient.sendPackager(bytesClient, WIFI_SOCKET_TYPE);
								bytesServerTemp = tcpClient.getServerPackager(WIFI_SOCKET_TYPE);
								Log.i(TAG, "bytesServerTemp2:" + DataConverter.getInstance().bytesToHexString(bytesServerTemp).toUpperCase());
								serverState = dataConverter.bytesToHexString(bytesServerTemp[7]);
								if (serverState != null && !serverState.trim().equals("00")) {
									length = dataConverter.bytesToInt(bytesServerTemp[6], bytesServerTemp[7]);
								} else {
									length = dataConverter.byteToInt(bytesServerTemp[6]);
								}
								length = MainApplication.UDP_PROTOCOL_HEAD.length + length + MainApplication.WIFI_SCAN_ORDER.length + MainApplication.SEARCH_RETURN_STATE.length
										+ MainApplication.SEARCH_DATA_LENGTH.length + 3;
								if (length != 0) {
									bytesServer = new byte[length];
									System.arraycopy(bytesServerTemp, 0, bytesServer, 0, length);
									if (bytesServer != null && bytesServer.length > 0) {
										wdList.addAll(macList);
										List<WifiDevice> deviceList = mainApplication.serverPackagerResolveForWifi(bytesServer, MainApplication.WIFI_SCAN_ORDER);
										wdList.addAll(deviceList);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (WIFI_SOCKET != null) {
				tcpClient.closeSocket(WIFI_SOCKET_TYPE);
				WIFI_SOCKET = null;
			}
			e.printStackTrace();
		}
		return wdList;
	}

	/**
	 * @说明 发送服务器配置信息 （当WIFI_PWD = null 则是没有密码）
	 * @return
	 */
	public String sendWritePackager() {
		// Sends the WIFI_WRITE_ORDER packet and reads one reply. Returns writeSucc when the
		// reply's length is 0 and WifiAdmin then adds the network, without a password when
		// WIFI_PWD is null or blank; exception for a non-zero length or an empty reply; null when
		// no connection is made, when adding the network fails, or on an exception, which also
		// closes WIFI_SOCKET.
		String returnStr = null;
		try {
			int length = 0;
			byte[] bytesClient = mainApplication.convertRequestWifiPackager(MainApplication.WIFI_WRITE_ORDER);
			if (WIFI_SOCKET == null || !WIFI_SOCKET.isConnected() || WIFI_SOCKET.isClosed()) {
				WIFI_SOCKET = tcpClient.getConn(MainApplication.SERVER_WIFI_ADDRESS, MainApplication.SERVER_WIFI_PORT, WIFI_SOCKET_TYPE);
			}
			if (WIFI_SOCKET != null && WIFI_SOCKET.isConnected() && !WIFI_SOCKET.isClosed()) {
				tcpClient.sendPackager(bytesClient, WIFI_SOCKET_TYPE);
				byte[] bytesServerTemp = tcpClient.getServerPackager(WIFI_SOCKET_TYPE);
				Log.i(TAG, "bytesServer:" + DataConverter.getInstance().bytesToHexString(bytesServerTemp).toUpperCase());
				if (bytesServerTemp != null && bytesServerTemp.length > 0) {
					String serverState = dataConverter.bytesToHexString(bytesServerTemp[5]);
					if (serverState != null && !serverState.trim().equals("00")) {
						length = dataConverter.bytesToInt(bytesServerTemp[4], bytesServerTemp[5]);
					} else {
						length = dataConverter.byteToInt(bytesServerTemp[4]);
					}
					if (length == 0) {
						// 重新连接wifi
						WifiAdmin wa = new WifiAdmin(mainApplication.getApplicationContext());
						boolean isSucc = false;
						if (MainApplication.WIFI_PWD == null || MainApplication.WIFI_PWD.trim().equals("")) {
							isSucc = wa.addWifiByNotPwd(MainApplication.WIFI_NAME.trim());
						} else {
							isSucc = wa.addWifi(MainApplication.WIFI_NAME, MainApplication.WIFI_PWD.trim());
						}
						if (isSucc) {
							returnStr = "writeSucc";
						}
					} else {
						returnStr = "exception";
					}
				} else {
					returnStr = "exception";
				}
			}
		} catch (Exception e) {
			if (WIFI_SOCKET != null) {
				tcpClient.closeSocket(WIFI_SOCKET_TYPE);
				WIFI_SOCKET = null;
			}
			e.printStackTrace();
		}
		return returnStr;
	}

	/**
	 * 接收策略
	 * 
	 * @param bytesServer
	 */
	public void receiveTactics(byte[] bytesServer, DevItem equDevitem, int type) {
		// Decodes the device's schedule list only while IS_TACTICS_UPDATE_READ is false;
		// receiveSetTactics sets it false. After the head check and MAC match, byte 24 gives the
		// number of 5-byte entries, read from byte 27 on. Entries come in pairs, an AA entry for
		// the start time followed by a 55 entry for the end time; each pair becomes a TacticsInfo
		// unless one with the same start, end and rule is already listed. The list replaces the
		// cached TACTICS_INFO and TacticsInfoActivity is told.
		try {
			if (!MainApplication.IS_TACTICS_UPDATE_READ) {
				List<TacticsInfo> tacticsList = new ArrayList<TacticsInfo>();
				byte[] bytesHead = new byte[4];
				int length = 0;
				byte[] bytesContent = null;
				// Here the length is always read from bytes 4 and 5 together, and the frame copied
				// below spans PROTOCOL_HEAD.length + length + 3 bytes.
				length = dataConverter.bytesToInt(bytesServer[4], bytesServer[5]);
				if (length != 0) {
					System.arraycopy(bytesServer, 0, bytesHead, 0, bytesHead.length);// 前4位
					if (bytesHead[0] == (byte) 0xFE && bytesHead[1] == (byte) 0xFE && bytesHead[2] == (byte) 0xFE && bytesHead[3] == (byte) 0x69) {
						equDevitem = equalsByteMac(bytesServer, equDevitem, type);
						if (equDevitem != null) {
							bytesContent = new byte[MainApplication.PROTOCOL_HEAD.length + length + 3];
							System.arraycopy(bytesServer, 0, bytesContent, 0, bytesContent.length);
							int tacticsLength = dataConverter.byteToInt(bytesContent[24]);
							if (tacticsLength != 0) {
								byte[] bytesTactics = new byte[tacticsLength * 5];
								System.arraycopy(bytesContent, 27, bytesTactics, 0, bytesTactics.length);
								byte[] tacticsBytes = new byte[5];
								int i = 0;
								TacticsInfo ti = null;
								do {
									System.arraycopy(bytesTactics, i, tacticsBytes, 0, tacticsBytes.length);
									String byteOn = dataConverter.bytesToHexString(tacticsBytes[0]);
									byte byteRule = tacticsBytes[1];
									byte byteTimeHour = tacticsBytes[2];
									byte byteTimeMinute = tacticsBytes[3];
									String isCheck = dataConverter.bytesToHexString(tacticsBytes[4]);
									if (byteOn.trim().toUpperCase().equals("AA")) {
										String startDate = "";
										// Times are written without padding except for zero: hour
										// 7, minute 5 gives "7:5", hour 0, minute 30 gives
										// "00:30", and hour 7, minute 0 gives "7:00". The
										// reassignment below only runs when both are non-zero and
										// produces the same text again.
										if (dataConverter.bytesToHexString(byteTimeHour).trim().equals("00")) {
											startDate += "00:";
										} else {
											startDate += dataConverter.byteToInt(byteTimeHour) + ":";
										}
										if (dataConverter.bytesToHexString(byteTimeMinute).trim().equals("00")) {
											startDate += "00";
										} else {
											startDate += dataConverter.byteToInt(byteTimeMinute);
										}
										if (!dataConverter.bytesToHexString(byteTimeHour).trim().equals("00") && !dataConverter.bytesToHexString(byteTimeMinute).trim().equals("00")) {
											startDate = dataConverter.byteToInt(byteTimeHour) + ":" + dataConverter.byteToInt(byteTimeMinute);
										}
										i += 5;
										System.arraycopy(bytesTactics, i, tacticsBytes, 0, tacticsBytes.length);
										byteOn = dataConverter.bytesToHexString(tacticsBytes[0]);
										byteRule = tacticsBytes[1];
										byteTimeHour = tacticsBytes[2];
										byteTimeMinute = tacticsBytes[3];
										if (byteOn.trim().equals("55")) {
											String endDate = "";
											if (dataConverter.bytesToHexString(byteTimeHour).trim().equals("00")) {
												endDate += "00:";
											} else {
												endDate += dataConverter.byteToInt(byteTimeHour) + ":";
											}
											if (dataConverter.bytesToHexString(byteTimeMinute).trim().equals("00")) {
												endDate += "00";
											} else {
												endDate += dataConverter.byteToInt(byteTimeMinute);
											}
											if (!dataConverter.bytesToHexString(byteTimeHour).trim().equals("00") && !dataConverter.bytesToHexString(byteTimeMinute).trim().equals("00")) {
												endDate = dataConverter.byteToInt(byteTimeHour) + ":" + dataConverter.byteToInt(byteTimeMinute);
											}
											// The rule byte is read unsigned, turned to hex text
											// and back into a number, then into binary text for
											// getRule; 0x05 becomes "101", since toBinaryString
											// drops leading zero bits.
											int code = byteRule & 0xff;
											String source = Integer.toHexString(code);
											String rules = mainApplication.getRule(Long.toBinaryString(Long.parseLong(source, 16)));
											ti = new TacticsInfo();
											// Each decoded pair takes the next TACTICS_ADD_ID, and
											// the counter moves on even when the entry is then
											// dropped as a duplicate.
											ti.setId(MainApplication.TACTICS_ADD_ID);
											ti.setDeviceId(MainApplication.DEVICE_ID);
											ti.setTel(MainApplication.PHONE);
											ti.setStartTime(startDate.trim());
											ti.setEndTime(endDate.trim());
											ti.setRule(rules);
											if (isCheck.trim().toUpperCase().equals("AA")) {
												ti.setReset(true);
											} else {
												ti.setReset(false);
											}
											MainApplication.TACTICS_ADD_ID += 1;
											if (tacticsList != null && tacticsList.size() != 0) {
												boolean isInsert = true;
												for (TacticsInfo tacticsInfo : tacticsList) {
													if (tacticsInfo.getStartTime() != null && tacticsInfo.getStartTime().trim().equals(ti.getStartTime()) && tacticsInfo.getEndTime() != null
															&& tacticsInfo.getEndTime().trim().equals(ti.getEndTime()) && tacticsInfo.getRule() != null
															&& tacticsInfo.getRule().trim().equals(ti.getRule())) {
														isInsert = false;
														break;
													}
												}
												if (isInsert) {
													tacticsList.add(ti);
												}
											} else {
												tacticsList.add(ti);
											}
										} else {
											// A start entry not followed by a 55 entry, or an
											// entry that is not AA, stops decoding; the entries
											// gathered so far are still cached and announced.
											break;
										}
									} else {
										break;
									}
									// i moves 5 for the start entry and 5 here for the end entry,
									// so each loop pass consumes one 10-byte pair.
									i += 5;
								} while (i < bytesTactics.length);
								CacheUtil.COMM_LIST_CACHE_MAP.put(CacheUtil.TACTICS_INFO, tacticsList);
								equDevitem.setLastActivityTime(new Date());
								// READ_TACTICS is set from whether TASK_FOR_TACTICS is non-null,
								// on both the entries and the no-entries path.
								if (MainApplication.TASK_FOR_TACTICS != null) {
									MainApplication.READ_TACTICS = true;
								} else {
									MainApplication.READ_TACTICS = false;
								}
								mainApplication.sendBroadcastToUi(TacticsInfoActivity.class, UPDATE_TACTICS);
							} else {
								if (MainApplication.TASK_FOR_TACTICS != null) {
									MainApplication.READ_TACTICS = true;
								} else {
									MainApplication.READ_TACTICS = false;
								}
								equDevitem.setLastActivityTime(new Date());
								mainApplication.sendBroadcastToUi(TacticsInfoActivity.class, UPDATE_TACTICS);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (equDevitem == null) {
				if (SERVER_SOCKET != null) {
					tcpClient.closeSocket(SERVER_SOCKET_TYPE);
					SERVER_SOCKET = null;
				}
			} else {
				mainApplication.resetDeviceOnline(equDevitem);
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 接收设备设置策略成功后返回
	 * @param bytesServer
	 */
	public void receiveSetTactics(byte[] bytesServer, DevItem equDevitem, int type) {
		try {
			// On a matched frame, keeps the device's 8-byte MAC from offset 7 as uppercase hex in
			// TACTICS_DEVICE_ID, sets IS_TACTICS_UPDATE_READ false so receiveTactics decodes
			// again, and tells the current screen; TacticsInfoActivity also gets
			// TACTICS_DEV_SET_SUCCESS when TACTICS_LISTVIEW_ITEM is non-zero.
			equDevitem = equalsByteMac(bytesServer, equDevitem, type);
			if (equDevitem != null) {
				byte[] receiveBytesMac = new byte[8];
				System.arraycopy(bytesServer, 7, receiveBytesMac, 0, receiveBytesMac.length);
				MainApplication.TACTICS_DEVICE_ID = dataConverter.bytesToHexString(receiveBytesMac).toUpperCase().trim();
				MainApplication.TACTICS_DEVICE_ID = MainApplication.TACTICS_DEVICE_ID.replace(" ", "");// 去掉mac地址中的空格
				equDevitem.setLastActivityTime(new Date());// 策略数据回来了
				MainApplication.IS_TACTICS_UPDATE_READ = false;
				mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), TACTICS_SET_SUCCESS);
				if (MainApplication.TACTICS_LISTVIEW_ITEM != 0) {
					mainApplication.sendBroadcastToUi(TacticsInfoActivity.class, TACTICS_DEV_SET_SUCCESS);
				}
			}
		} catch (Exception e) {
			if (equDevitem == null) {
				if (SERVER_SOCKET != null) {
					tcpClient.closeSocket(SERVER_SOCKET_TYPE);
					SERVER_SOCKET = null;
				}
			} else {
				mainApplication.resetDeviceOnline(equDevitem);
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 接收退出家庭数据
	 * @param byteDatas
	 */
	public void receiveExitGroup(byte[] byteDatas) {
		// The four payload bytes from byte 23 decide: SUCC in any letter case means success.
		// Otherwise the payload up to the second-to-last byte is split on '|' and field 1 is kept
		// in EXIT_GROUP_RECEIVE_DATA for the error broadcast; a payload without '|' throws and the
		// catch closes the server link.
		try {
			byte[] bytes = new byte[4];
			System.arraycopy(byteDatas, 23, bytes, 0, 4);
			String isSuccStr = new String(bytes, 0, bytes.length, "gb2312");
			if (isSuccStr != null && isSuccStr.trim().toUpperCase().equals("SUCC")) {
				mainApplication.sendBroadcastToUi(HomeMemberActivity.class, EXITGROUP_SUCCESS);
			} else {
				bytes = new byte[byteDatas.length - 24];
				System.arraycopy(byteDatas, 23, bytes, 0, bytes.length);
				MainApplication.EXIT_GROUP_RECEIVE_DATA = new String(bytes, 0, bytes.length, "gb2312").split("\\|")[1];
				Log.i(TAG, "退出家庭组失败:" + MainApplication.EXIT_GROUP_RECEIVE_DATA);
				mainApplication.sendBroadcastToUi(HomeMemberActivity.class, EXITGROUP_ERROR);
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 上传数据返回信息
	 * @param byteDatas
	 */
	public void receiveUploadData(byte[] byteDatas) {
		// Replies whose payload starts with OPER are ignored. Others go to serverPackagerResolve;
		// on success, field 2 of the payload is compared with the current group id and, when it
		// differs, is written into the in-memory device list and the groupid column of devlist,
		// ctrluser and devgroup, and GROUP_ITEM is reloaded. On failure, field 1 goes to
		// SUBMIT_RECEIVE_DATA and the current screen is told.
		try {
			byte[] bytes = new byte[4];
			System.arraycopy(byteDatas, 23, bytes, 0, 4);
			String isSuccStr = new String(bytes, 0, bytes.length, "gb2312");
			if (isSuccStr != null && !isSuccStr.trim().toUpperCase().equals("OPER")) {
				boolean isServerSucc = mainApplication.serverPackagerResolve(byteDatas);
				if (isServerSucc) {
					Log.i(TAG, "数据上传成功");
					byte[] bytesServerTemp = new byte[byteDatas.length - 24];
					System.arraycopy(byteDatas, 23, bytesServerTemp, 0, bytesServerTemp.length);
					String[] updateGroupIdStr = new String(bytesServerTemp, 0, bytesServerTemp.length, "gb2312").split("\\|");
					if (updateGroupIdStr != null && updateGroupIdStr.length > 0) {
						if (MainApplication.GROUP_ITEM != null) {
							if (!MainApplication.GROUP_ITEM.getGroupId().trim().equals(updateGroupIdStr[2].trim())) {
								List<DevItem> deviceList = mainApplication.getDeviceInfo(false);
								for (int i = 0; i < deviceList.size(); i++) {
									deviceList.get(i).setGroupId(updateGroupIdStr[2]);
								}
								// 单引号转义后再拼入SQL
								String sql = "update devlist set groupid = '" + updateGroupIdStr[2].replace("'", "''") + "'";
								SQLiteOperator.getInstance(context).exeSql(sql);
								sql = "update ctrluser set groupid = '" + updateGroupIdStr[2].replace("'", "''") + "'";
								SQLiteOperator.getInstance(context).exeSql(sql);
								sql = "update devgroup set groupid = '" + updateGroupIdStr[2].replace("'", "''") + "'";
								SQLiteOperator.getInstance(context).exeSql(sql);
								// The three updates have no WHERE clause, so every row takes the
								// new id; GROUP_ITEM is then read back as the first devgroup row,
								// and get(0) throws if getDevGroupItems returns an empty list.
								MainApplication.GROUP_ITEM = SQLiteOperator.getInstance(context).getDevGroupItems(null, true).get(0);
								SQLiteOperator.getInstance(context).getCtrlUser(null, true);
							}
						}
					}
				} else {
					MainApplication.SUBMIT_RECEIVE_DATA = new String(byteDatas, 23, byteDatas.length - 24, "gb2312").split("\\|")[1];
					Log.i(TAG, "数据上传失败:" + MainApplication.SUBMIT_RECEIVE_DATA);
					mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), SUBMIT_LOCAL_DATA_ERROR);
				}
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}

	/**
	 * @说明 软件更新信息接收
	 * @param byteDatas
	 */
	public void receiveSoftWareUpdate(byte[] byteDatas) {
		try {
			// Compares the local APP_VERSION with field 0 of the reply after flattening both: dots
			// removed and each part after the first padded to two digits, so 1.2.10 becomes 10210
			// and 1.3 becomes 103. The shorter string is then padded with trailing zeros, 103
			// becoming 10300, and the two are compared as ints, so here 10210 < 10300 signals an
			// update. Field 2 is kept as the update text.
			if (MainApplication.APP_VERSION != null) {
				/**
				 * 本地版本
				 */
				String finalNum = "";
				String num = "";
				String[] strAppVersion = MainApplication.APP_VERSION.split("\\.");
				for (int i = 1; i < strAppVersion.length; i++) {
					if (strAppVersion[i].length() == 1) {
						num = "0" + strAppVersion[i];
						finalNum = finalNum + num;
					} else {
						finalNum = finalNum + strAppVersion[i];
					}
				}
				// APP_VERSION is overwritten with its flattened form, and the padding below may
				// append zeros to it too, so later readers see that form instead of the dotted
				// text.
				MainApplication.APP_VERSION = strAppVersion[0] + finalNum;
				String content = null;
				String serverState = dataConverter.bytesToHexString(byteDatas[5]);
				int length = 0;
				if (serverState != null && !serverState.trim().equals("00")) {
					length = dataConverter.bytesToInt(byteDatas[4], byteDatas[5]);
				} else {
					length = dataConverter.byteToInt(byteDatas[4]);
				}
				byte[] bytes = new byte[length - 17];
				System.arraycopy(byteDatas, 23, bytes, 0, bytes.length);
				content = new String(bytes, 0, bytes.length, "gb2312");
				String[] strContents = content.split("\\|");

				String serverVersion = strContents[0];
				MainApplication.APP_SERVER_VERSION = serverVersion;
				MainApplication.APP_UPDATE_CONTENT = strContents[2];
				/**
				 * 服务器端版本
				 */
				finalNum = "";
				String[] strServerVersion = serverVersion.split("\\.");
				for (int i = 1; i < strServerVersion.length; i++) {
					if (strServerVersion[i].length() == 1) {
						num = "0" + strServerVersion[i];
						finalNum = finalNum + num;
					} else {
						finalNum = finalNum + strServerVersion[i];
					}
				}
				serverVersion = strServerVersion[0] + finalNum;
				if (MainApplication.APP_VERSION.length() < serverVersion.length()) {
					// 位数不同时末尾补0后再比较
					int versionSum = serverVersion.length() - MainApplication.APP_VERSION.length();
					for (int i = 0; i < versionSum; i++) {
						MainApplication.APP_VERSION = MainApplication.APP_VERSION + "0";
					}
				}
				if (serverVersion.length() < MainApplication.APP_VERSION.length()) {
					// 位数不同时末尾补0后再比较
					int versionSum = MainApplication.APP_VERSION.length() - serverVersion.length();
					for (int i = 0; i < versionSum; i++) {
						serverVersion = serverVersion + "0";
					}
				}
				// Integer.parseInt throws for non-digit parts or values above 2147483647, ending
				// in the catch that closes the server link. A newer server version goes to
				// VersionInfoActivity when it is the current screen and otherwise to the current
				// screen as SOFTWARE_UPDATE_SUCCESS; an equal or older one only tells
				// VersionInfoActivity.
				if (Integer.parseInt(MainApplication.APP_VERSION) < Integer.parseInt(serverVersion)) {
					if (mainApplication.getCurrentActivityClass().indexOf("VersionInfoActivity") != -1) {
						mainApplication.sendBroadcastToUi(VersionInfoActivity.class, SOFTWARE_UPDATE_MESSAGE);
					} else {
						mainApplication.sendBroadcastToUi(mainApplication.getCurrentActivityClass(), SOFTWARE_UPDATE_SUCCESS);
					}
					MainApplication.IS_APP_UPDATE = "true";
				} else {
					mainApplication.sendBroadcastToUi(VersionInfoActivity.class, SOFTWARE_NOT_UPDATE_MESSAGE);
					MainApplication.IS_APP_UPDATE = "false";
				}
				MainApplication.IS_SOFTWARE_SUCCESS = true;
			}
		} catch (Exception e) {
			if (SERVER_SOCKET != null) {
				tcpClient.closeSocket(SERVER_SOCKET_TYPE);
				SERVER_SOCKET = null;
			}
			e.printStackTrace();
		}
	}
}
