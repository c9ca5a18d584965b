/*
 * Holds one family group's row as plain string and int fields set and read through accessors;
 * nothing here checks or converts values, so dates and the creator's number stay in whatever text
 * form the caller supplies.
 */
package com.galdarix.comm.bean;

/**
 * The family group (a row of the devgroup table).
 */
public class GroupItem {

	private int id;//main key id
	/**
	 * The same group key a CtrlUser carries in its groupId, which links members to this group.
	 */
	private String groupId;
	private String groupName;
	private String createDate;
	private String createUser;//the creator's phone number
	private String otherInfo;

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}
}
