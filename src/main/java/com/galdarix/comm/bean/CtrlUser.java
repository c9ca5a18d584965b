package com.galdarix.comm.bean;

/**
 * A family member (a row of the ctrluser table).
 */
public class CtrlUser implements Comparable<CtrlUser> {

	private int id;//main key id
	/**
	 * Holds the same string as GroupItem.groupId of the member's family, not GroupItem's int id.
	 */
	private String groupId;//family group id
	private String userName;
	private String tel;//phone number
	private String addDate;
	private String otherInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddDate() {
		return addDate;
	}

	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	/**
	 * Members sort by id, i.e. in the order they were added.
	 */
	@Override
	public int compareTo(CtrlUser another) {
		// Integer.compare cannot overflow, where subtracting two ids far apart could give the
		// wrong sign.
		return Integer.compare(this.id, another.id);
	}
}
