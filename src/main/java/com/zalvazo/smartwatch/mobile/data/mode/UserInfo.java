/*
 * Holds a user's profile, loaded in one of two ways. parse maps a JSON string onto the fields by
 * name with Gson, and parseFromLocal rebuilds a user from values kept under "user.*" keys in
 * AppConfig. The stored id decides whether a local user exists at all: without it no object is
 * made. The local path does not restore headIcon or ftbId, so those stay null there. Height,
 * weight and sex are filled only when their stored text is non-empty, and otherwise keep their
 * defaults of 0.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String email;
	private float height;
	private float weight;
	private int sex;
	private String userName;
	private String headIcon; //头像链接
	private String bornDate;
	
	private String ftbId;
	
	/**
	 * Gson fills fields whose names match the JSON keys, such as "userName" and "bornDate", and
	 * leaves the rest at their defaults.
	 */
	public static UserInfo parse(String str) { 
	        Gson gson = new Gson();
	        return gson.fromJson(str, UserInfo.class);   
	    } 
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getBornDate() {
		return bornDate;
	}
	public void setBornDate(String bornDate) {
		this.bornDate = bornDate;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}
	
	
	public String getFtbId() {
		return ftbId;
	}
	public void setFtbId(String ftbId) {
		this.ftbId = ftbId;
	}
	
	/**
	 * Returns null when no non-empty "user.id" is stored. Each value is looked up through
	 * AppConfig.getInstance(context) on every call.
	 */
	public static UserInfo parseFromLocal(Context context) {
		
		UserInfo user = null;
		String id = AppConfig.getInstance(context).getConfig("user.id");
		
		if (!StringUtils.isEmpty(id)) {
			
			user = new UserInfo();
			user.setId(id);
			user.setEmail(AppConfig.getInstance(context).getConfig("user.email"));
			user.setBornDate(AppConfig.getInstance(context).getConfig("user.born.date"));
			// The empty check keeps the stored text "" away from Float.parseFloat. Text that is
			// not a number, such as "abc", still throws NumberFormatException, which is not
			// caught.
			if(!StringUtils.isEmpty(AppConfig.getInstance(context).getConfig("user.height")))
				user.setHeight(Float.parseFloat(AppConfig.getInstance(context).getConfig("user.height")));
			if(!StringUtils.isEmpty(AppConfig.getInstance(context).getConfig("user.weight")))
				user.setWeight(Float.parseFloat(AppConfig.getInstance(context).getConfig("user.weight")));
			if(!StringUtils.isEmpty(AppConfig.getInstance(context).getConfig("user.sex")))
				user.setSex(StringUtils.toInt(AppConfig.getInstance(context).getConfig("user.sex"), 0));
			user.setUserName(AppConfig.getInstance(context).getConfig("user.name"));
			
		}
		
		return user;
	}
	
	@Override
	public String toString() {
		return "UserInfo [id=" + id + ", email=" + email + ", height="
				+ height + ", weight=" + weight + ", userName=" + userName
				+ ", bornDate=" + bornDate + ", sex=" + sex + ", headIcon="
				+ headIcon + ", ftbId=" + ftbId + "]";
	}
	
	
}
