package com.galdarix.comm.bean;

/**
 * A device found while configuring through its access point: its MAC, or a Wi-Fi network it sees.
 */
public class WifiDevice {

	/**
	 * An entry fills one side only: mac for a found device, or wifiName and wifiIntensity for a
	 * network it sees.
	 */
	private String mac;
	private String wifiName;
	private int wifiIntensity;//signal strength, shown as a percentage

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public int getWifiIntensity() {
		return wifiIntensity;
	}

	public void setWifiIntensity(int wifiIntensity) {
		this.wifiIntensity = wifiIntensity;
	}
}
