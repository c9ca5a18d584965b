package com.galdarix.comm.bean;

/**
 * One timer rule of a socket: switch on at startTime and off at endTime on the weekdays in rule.
 */
public class TacticsInfo {

	private int id;
	/**
	 * Links the rule to its socket; a socket may hold several rules.
	 */
	private int deviceId;
	private String tel;
	/**
	 * Check for "--:--" before parsing this as a time, since the unset marker has no digits.
	 */
	private String startTime;//"HH:mm", "--:--" when unset
	private String endTime;//"HH:mm", "--:--" when unset
	private String rule;//weekdays such as "[1,7]", 1..7 being Monday..Sunday
	/**
	 * Turning a rule off keeps its times and weekdays.
	 */
	private boolean reset;//rule enabled

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}
}
