/*
 * Wraps one DatagramSocket on a shared instance. getConn opens it on any free local port,
 * sendPackager sends one datagram to a given address and port, and receivePackager waits for one
 * reply. Any failure closes the socket. getConn must run before the other two, because the socket
 * starts null.
 */
package com.galdarix.util;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SocketUdpClient implements Serializable{

	private static final String TAG = "SocketUdpClient";
	
	private static final long serialVersionUID = 1L;
	private static SocketUdpClient instance = null;
	public DatagramSocket socket = null;

	
	public static SocketUdpClient getInstance(){
		if(instance==null){
			instance = new SocketUdpClient();
		}
		return instance;
	}
	
	
	public void getConn(){
		try {
			socket=new DatagramSocket();
			// Makes receive throw after 3000 ms without data.
			socket.setSoTimeout(3000);
		} catch (SocketException e) {
			close();
			e.printStackTrace();
		}
	}
	
	public void sendPackager(InetAddress address,int serverPort, byte bytesClient[]) {
		try {
			DatagramPacket packet = new DatagramPacket(bytesClient, bytesClient.length, address, serverPort);
			socket.send(packet);
		} catch (Exception e) {
			close();
			e.printStackTrace();
		}
	}
	
	public DatagramPacket receivePackager(){
		// A datagram longer than 51 bytes is cut to 51 and the excess is discarded. The packet
		// length gives the received size.
		byte b[]=new byte[51];
		DatagramPacket packet = new DatagramPacket(b, 0, b.length);
		try {
			socket.receive(packet);
		} catch (Exception e) {
			// A timeout also closes the socket, so getConn must be called again before the next
			// use; no packet is returned.
			close();
			e.printStackTrace();
			return null;
		}
		return packet;
	}
	
	/**
	 * 关闭socket
	 */
	public void close() {
		try {
			if(socket!=null){
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
