/*
 * Plain holder of one group's details: each field has a matching getter and setter and nothing
 * checks or derives values, so unset text fields stay null, members stays 0 and join stays false.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

/**
 * One group (circle), see SocialList. Passed as a Bundle argument, so it is Serializable.
 */
public class SocialInfo implements Serializable {

	/**
	 * Kept fixed so a copy serialized into a Bundle reads back; changing it makes earlier
	 * serialized copies fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * There is no equals or hashCode override, so two instances with the same id still compare
	 * unequal.
	 */
	private String id;

	private String name;

	/**
	 * Group photo URL.
	 */
	private String icon;

	private String description;

	private String notice;

	private String createUid;

	/**
	 * Kept as the text received; nothing here parses it.
	 */
	private String createTime;

	/**
	 * Number of members.
	 */
	private int members;

	/**
	 * True when the logged-in user is a member.
	 */
	private boolean join;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}

	@Override
	public String toString() {
		// Prints every field; a null text field shows as the word null.
		return "SocialInfo [id=" + id + ", name=" + name + ", icon=" + icon
				+ ", description=" + description + ", notice=" + notice + ", createUid=" + createUid
				+ ", createTime=" + createTime + ", members=" + members + ", join=" + join + "]";
	}

}
