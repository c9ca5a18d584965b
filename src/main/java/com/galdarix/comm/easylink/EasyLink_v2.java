package com.galdarix.comm.easylink;

import android.util.Log;

import com.galdarix.util.MainApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One-key configuration: sends the Wi-Fi name and password over UDP, again and again on its own
 * thread, until stopTransmitting is called.
 * Each datagram is: ssid length (1 byte), ssid, key length (1 byte), key, userinfo length
 * (1 byte), userinfo (length 0 when null). It goes to port MainApplication.SERVER_UDP_PORT of
 * the address in the system property galdarix.easylink.address (default 255.255.255.255, the
 * broadcast address), read when transmitting starts.
 */
public class EasyLink_v2 {

	private static final String TAG = "EasyLink_v2";
	private static final long SEND_INTERVAL = 200;//ms between two datagrams
	private static EasyLink_v2 instance = null;
	/**
	 * Volatile so the running sender sees the change made by stopTransmitting and leaves its loop
	 * even before the interrupt reaches it.
	 */
	private volatile Thread sendThread = null;

	private EasyLink_v2() {

	}

	public static EasyLink_v2 getInstance() {
		if (instance == null) {
			instance = new EasyLink_v2();
		}
		return instance;
	}

	/**
	 * 开始发送WIFI名称及密码，替换正在发送的配置
	 * @param ssid
	 * @param key
	 * @param userinfo may be null
	 */
	public synchronized void transmitSettings(byte[] ssid, byte[] key, byte[] userinfo) {
		// Stops the old sender first, so at most one thread sends at a time.
		stopTransmitting();
		if (userinfo == null) {
			userinfo = new byte[0];
		}
		// Three length bytes plus the three fields: ssid "ab", key "123" and no userinfo give 3 +
		// 2 + 3 + 0 = 8 bytes.
		final byte[] payload = new byte[3 + ssid.length + key.length + userinfo.length];
		int length = 0;
		// Each length must fit in one byte (0..255); the cast keeps only its low 8 bits.
		payload[length] = (byte) ssid.length;
		System.arraycopy(ssid, 0, payload, length + 1, ssid.length);
		length += 1 + ssid.length;
		payload[length] = (byte) key.length;
		System.arraycopy(key, 0, payload, length + 1, key.length);
		length += 1 + key.length;
		payload[length] = (byte) userinfo.length;
		System.arraycopy(userinfo, 0, payload, length + 1, userinfo.length);
		final String address = System.getProperty("galdarix.easylink.address", "255.255.255.255");
		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Lets the socket send to the broadcast address used by default.
					socket.setBroadcast(true);
					DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName(address), MainApplication.SERVER_UDP_PORT);
					// Runs only while this thread is the current sender, so a stop or a newer
					// transmitSettings ends it within one interval.
					while (sendThread == Thread.currentThread()) {
						socket.send(packet);
						Thread.sleep(SEND_INTERVAL);
					}
				} catch (InterruptedException e) {
					// An interrupt during the sleep is the normal way a stop arrives.
					Log.i(TAG, "EasyLink stopped");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}, TAG);
		// A daemon sender left running does not keep the process alive.
		sendThread.setDaemon(true);
		Log.i(TAG, "EasyLink start to " + address);
		sendThread.start();
	}

	/**
	 * 停止发送
	 */
	public synchronized void stopTransmitting() {
		Thread thread = sendThread;
		sendThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
