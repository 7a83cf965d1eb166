/*
 * Reports connectivity for the networking code. getNetworkType maps the active network to a
 * NETTYPE constant, or 0 for none, and alarmHeartBeat uses that value to decide whether to
 * reconnect. ping runs the system ping command against a fixed external host to test real
 * reachability.
 */
package com.dortalin.android_web.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetStatus {
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_CMWAP = 2;
	public static final int NETTYPE_CMNET = 3;
	public static final int NETTYPE_ETHERNET = 4;

	/**
	 * On a mobile network, extra info equal to "cmnet" in any case gives NETTYPE_CMNET, and
	 * anything else, including none, gives NETTYPE_CMWAP. Transports other than Wi-Fi and Ethernet
	 * return 0, the same as no network.
	 */
	public static int getNetworkType(Context context) {
		int netType = 0;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) return 0;//无网络
		int nType = info.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = info.getExtraInfo();
			if (extraInfo != null && !extraInfo.isEmpty()) {
				if (extraInfo.toLowerCase().equals("cmnet")) {
					netType = NETTYPE_CMNET;
				} else {
					netType = NETTYPE_CMWAP;
				}
			} else {
				netType = NETTYPE_CMWAP;
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NETTYPE_WIFI;
		} else if (nType == ConnectivityManager.TYPE_ETHERNET) {
			netType = NETTYPE_ETHERNET;
		}
		return netType;
	}

	public static final boolean ping() {
		String result = null;
		String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网
		try {
			// -c 3 sends three packets and -w 100 is ping's deadline in seconds; the output is
			// read to the end before waitFor.
			Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
			// 读取ping的内容，可以不加
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			Log.d("------ping-----", "result content : " + stringBuffer.toString());
			// ping的状态
			int status = p.waitFor();
			p.destroy();// 关闭进程的流
			// Exit status 0 returns true; any other status, an I/O error or an interruption
			// returns false.
			if (status == 0) {
				result = "success";
				return true;
			} else {
				result = "failed";
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} finally {
			// result is still null here when an exception was thrown.
			Log.v("MyLog", "ping 百度 " + result);
		}
	}
}
