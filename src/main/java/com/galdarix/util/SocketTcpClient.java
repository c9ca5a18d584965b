/*
 * Keeps TCP connections for three channels chosen by a type string: the server type and the wifi
 * type keep their streams in static fields of SocketCommunication, and any other type, null
 * included, uses this object's own socket and stream fields. getConn connects and wires the
 * streams, sendPackager writes, getServerPackager reads, and closeSocket tears a channel down. A
 * failure in any of the first three calls closeSocket for the same type. For the server and wifi
 * types, sends and reads check SocketCommunication's socket field, which getConn never sets. Every
 * instance method is synchronized, so a blocked read holds the lock until it returns.
 */
package com.galdarix.util;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketTcpClient implements Serializable{

	private static final String TAG = "SocketTcpClient";
	/**
	 * Created on the first getInstance call; the implicit public constructor still lets other
	 * instances be made.
	 */
	private static SocketTcpClient instance = null;
	public OutputStream os=null;
	public InputStream is=null;
	public DataInputStream in = null;
	public DataOutputStream out = null;

	public Socket socket = null;
	public static SocketTcpClient getInstance(){
		if(instance==null){
			instance = new SocketTcpClient();
		}
		return instance;
	}
	
	
	public synchronized Socket getConn(String serverAddress, int serverPort, String type){
		Log.i(TAG,"连接IP地址为:"+serverAddress+"的socket");
		Log.i(TAG,"连接端口地址为:"+serverPort+"的socket");
		// The new socket is stored in this.socket only for the default type; "server" and "wifi"
		// are kept by the caller in the SocketCommunication socket fields.
		Socket socket=new Socket();
		try {
			SocketAddress socketAddress=new InetSocketAddress(serverAddress, serverPort);
			// The connect attempt gives up after 3000 ms and throws, which leads to the catch
			// below.
			socket.connect(socketAddress, 3000);
			// A read blocks up to 1,200,000 ms (20 minutes) before throwing
			// SocketTimeoutException; getServerPackager treats that like any read error and closes
			// the channel.
			socket.setSoTimeout(1200000);
			
			// The null check comes before equals, so a null type falls through to the default
			// branch.
			if(type!=null&&type.equals(SocketCommunication.SERVER_SOCKET_TYPE)){
				SocketCommunication.SERVER_IS=socket.getInputStream();
				SocketCommunication.SERVER_IN=new DataInputStream(SocketCommunication.SERVER_IS);
				SocketCommunication.SERVER_OS=socket.getOutputStream();
				SocketCommunication.SERVER_OUT=new DataOutputStream(SocketCommunication.SERVER_OS);
			}else if(type!=null&&type.equals(SocketCommunication.WIFI_SOCKET_TYPE)){
				SocketCommunication.WIFI_IS=socket.getInputStream();
				SocketCommunication.WIFI_IN=new DataInputStream(SocketCommunication.WIFI_IS);
				SocketCommunication.WIFI_OS=socket.getOutputStream();
				SocketCommunication.WIFI_OUT= new DataOutputStream(SocketCommunication.WIFI_OS);
			}else{
				this.socket=socket;
				is=socket.getInputStream();
				in=new DataInputStream(is);
				os=socket.getOutputStream();
				out= new DataOutputStream(os);
			}
			Log.i(TAG, "IP地址:"+serverAddress+" 端口:"+serverPort+" socket连接成功");
		}catch(Exception e) {
			// On failure the streams for this type are closed and no socket is returned.
			closeSocket(type);
			e.printStackTrace();
			return null;
		}
		return socket;
	}
	
	/**
	 * Returns false when the bytes were not sent: the socket for the type is missing, unconnected
	 * or closed, or the write failed.
	 */
	public synchronized boolean sendPackager(byte bytesClient[], String type) {
		try {
			Log.i(TAG,"发送TCP数据为："+DataConverter.getInstance().bytesToHexString(bytesClient).toUpperCase());
			if(type!=null&&type.equals(SocketCommunication.SERVER_SOCKET_TYPE)){
				// If the socket is missing, unconnected or closed, nothing is written and no
				// exception is thrown, so the method falls through to return false.
				if(SocketCommunication.SERVER_SOCKET!=null&&SocketCommunication.SERVER_SOCKET.isConnected()&&!SocketCommunication.SERVER_SOCKET.isClosed()){
					SocketCommunication.SERVER_OUT.write(bytesClient);
					SocketCommunication.SERVER_OUT.flush();
					return true;
				}
			}else if(type!=null&&type.equals(SocketCommunication.WIFI_SOCKET_TYPE)){
				if(SocketCommunication.WIFI_SOCKET!=null&&SocketCommunication.WIFI_SOCKET.isConnected()&&!SocketCommunication.WIFI_SOCKET.isClosed()){
					SocketCommunication.WIFI_OUT.write(bytesClient);
					SocketCommunication.WIFI_OUT.flush();
					return true;
				}
			}else{
				if(socket!=null&&socket.isConnected()&&!socket.isClosed()){
					out.write(bytesClient);
					out.flush();
					return true;
				}
			}
		} catch (Exception e) {
			closeSocket(type);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns a fresh 1500-byte buffer every time; a single read may fill only part of it, the rest
	 * stays zero. At the end of the stream or on a read error the connection for the type is
	 * closed and null is returned.
	 */
	public synchronized byte[] getServerPackager(String type){
		byte b[]=new byte[1500];
		int count=0;
		try {
			if(type!=null&&type.equals(SocketCommunication.SERVER_SOCKET_TYPE)){
				if(SocketCommunication.SERVER_SOCKET!=null&&SocketCommunication.SERVER_SOCKET.isConnected()&&!SocketCommunication.SERVER_SOCKET.isClosed()){
					// read blocks until at least one byte arrives, and returns -1 once the peer
					// has closed the stream.
					count=SocketCommunication.SERVER_IN.read(b);
				}
			}else if(type!=null&&type.equals(SocketCommunication.WIFI_SOCKET_TYPE)){
				if(SocketCommunication.WIFI_SOCKET!=null&&SocketCommunication.WIFI_SOCKET.isConnected()&&!SocketCommunication.WIFI_SOCKET.isClosed()){
					count=SocketCommunication.WIFI_IN.read(b);
				}
			}else{
				if(socket!=null&&socket.isConnected()&&!socket.isClosed()){
					count=in.read(b);
				}
			}
		} catch (Exception e) {
			closeSocket(type);
			e.printStackTrace();
			return null;
		}
		// A count of -1 means end of stream. For example, if the peer shuts down, read returns -1,
		// the channel is closed and null is returned. A count of 0, from a skipped read, still
		// returns the buffer.
		if(count<0){
			closeSocket(type);
			return null;
		}
		// After a skipped read the buffer comes back all zeros.
		return b;
	}
	
	
	/**
	 * 
	  * closeSocket(关闭socket)
	 */
	public synchronized void closeSocket(String type) {
		if(socket!=null){
			// The log line always reports the default socket, even when another type is being
			// closed.
			Log.i(TAG,"关闭socket连接为:"+socket.getInetAddress());
		}
		try {
			// The data wrappers are closed first, then the raw streams, then the socket. The
			// socket field is then set to null, so later connected checks fail for this type.
			if(type!=null&&type.equals(SocketCommunication.SERVER_SOCKET_TYPE)){
				if(SocketCommunication.SERVER_IN!=null){
					SocketCommunication.SERVER_IN.close();
				}
				if(SocketCommunication.SERVER_IS!=null){
					SocketCommunication.SERVER_IS.close();
				}
				if(SocketCommunication.SERVER_OUT!=null){
					SocketCommunication.SERVER_OUT.close();
				}
				if(SocketCommunication.SERVER_OS!=null){
					SocketCommunication.SERVER_OS.close();
				}
				if(SocketCommunication.SERVER_SOCKET!=null){
					SocketCommunication.SERVER_SOCKET.close();
				}
				// Until the caller stores a new socket here, sendPackager returns false for this
				// type and getServerPackager returns an all-zero buffer.
				SocketCommunication.SERVER_SOCKET=null;
			}else if(type!=null&&type.equals(SocketCommunication.WIFI_SOCKET_TYPE)){
				if(SocketCommunication.WIFI_IN!=null){
					SocketCommunication.WIFI_IN.close();
				}
				if(SocketCommunication.WIFI_IS!=null){
					SocketCommunication.WIFI_IS.close();
				}
				if(SocketCommunication.WIFI_OUT!=null){
					SocketCommunication.WIFI_OUT.close();
				}
				if(SocketCommunication.WIFI_OS!=null){
					SocketCommunication.WIFI_OS.close();
				}
				if(SocketCommunication.WIFI_SOCKET!=null){
					SocketCommunication.WIFI_SOCKET.close();
				}
				SocketCommunication.WIFI_SOCKET=null;
			}else{
				if(in!=null){
					in.close();
				}
				if(is!=null){
					is.close();
				}
				if(out!=null){
					out.close();
				}
				if(os!=null){
					os.close();
				}
				if(socket!=null){
					socket.close();
				}
				socket=null;
			}
			
		} catch (Exception e) {
			// An exception from one close skips the rest of the branch, so the socket field may
			// stay non-null.
			e.printStackTrace();
		}
	}
}
