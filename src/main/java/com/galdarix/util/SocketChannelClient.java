/*
 * Opens a non-blocking TCP connection to one fixed address and port and attaches the channel and
 * its selector to a DevItem. getConn waits up to three seconds for the connection to become ready,
 * finishes it, and re-registers the channel for reads. close releases both resources and clears
 * them from the device.
 */
package com.galdarix.util;

import android.util.Log;

import com.galdarix.comm.bean.DevItem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class SocketChannelClient {

	private static final String TAG = "SocketChannelClient";
	
	public SocketChannel client;
	private Selector selector;
	private String serverAddress = null;
	private int serverPort = 0;
	private InetSocketAddress serverSocketAddress;

	// socketChannel客户端
	public SocketChannelClient(String serverIp, int port) {
		serverAddress = serverIp;
		serverPort = port;
	}

	/**
	 * 功能：建立与指定地址的socketChannel 连接
	 */
	public SocketChannel getConn(DevItem devItem) throws IOException {
		serverSocketAddress = new InetSocketAddress(serverAddress, serverPort);
		SocketChannel socketChannel = SocketChannel.open();
		try {
			// 设置非阻塞模式
			socketChannel.configureBlocking(false);

			// 通过open实例化一个 Selector
			selector = Selector.open();

			// 将 SocketChannel 对象注册到 Selector
			socketChannel.register(this.selector, SelectionKey.OP_CONNECT);

			// 建立与服务器端的连接
			socketChannel.connect(serverSocketAddress);

			// Stored before waiting, so the device holds the selector even when no connect event
			// arrives.
			devItem.setSelector(selector);

			// 监听所注册的事件，最多等待3秒
			selector.select(3000);

			// 获取就绪事件 返回 SelectionKey - key 对象
			Set<SelectionKey> keySet = selector.selectedKeys();
			for (SelectionKey key : keySet) {

				// 只有连接事件的 key
				if (key.isConnectable()) {
					client = (SocketChannel) key.channel();
					// 如果正在连接，则完成连接
					if (client.isConnectionPending()) {
						client.finishConnect();
						Log.i(TAG, client.socket ().getInetAddress() + " socketchannel 连接成功!");
					}
					// After the connection is finished, the same selector is reused to watch for
					// incoming data.
					client.register(selector, SelectionKey.OP_READ);
					devItem.setSocketChannel(client);
				}
			}
			// 清空已就绪的事件
			keySet.clear();
		} catch (Exception e) {
			// close(devItem) only releases what is already stored on the device. Closing the local
			// channel and selector as well covers failures that happen before the device holds
			// them.
			close(devItem);
			// 通道和选择器尚未存入设备时也关闭
			socketChannel.close();
			if (selector != null) {
				selector.close();
			}
			e.printStackTrace();
		}
		return socketChannel;
	}
	
	public void close(DevItem devItem) {
		// The address is only looked up when a channel exists, so logging a device without a
		// channel does not throw.
		Log.i(TAG,"关闭socket连接为:" + (devItem.getSocketChannel() != null
				? devItem.getSocketChannel().socket().getInetAddress() : null));
		try {
			if (devItem.getSocketChannel() != null) {
				devItem.getSocketChannel().close();
				// Both references are set to null after closing, so a repeated close skips them.
				devItem.setSocketChannel(null);
			}
			if (devItem.getSelector() != null) {
				devItem.getSelector().close();
				devItem.setSelector(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
