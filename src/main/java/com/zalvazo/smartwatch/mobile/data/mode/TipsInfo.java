/*
 * Holds the tag texts for the current page together with its smart suggestion page, both parsed in
 * one pass by Gson. clone copies the array and the nested TipSuggestInfo, so the copy can be
 * changed without touching the source.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.Gson;

import java.io.Serializable;

public class TipsInfo implements Serializable,Cloneable {

	/**
	 * 当前页面的标签信息
	 */
	private String[] Tips;
	/**
	 * 智能建议信息
	 */
	private TipSuggestInfo Advise;
	
	private static final long serialVersionUID = 1L;
	
	 /**
	  * Gson matches JSON keys to the field names as spelled, here "Tips" and "Advise"; a missing
	  * key leaves its field null.
	  */
	 public static TipsInfo parse(String str) { 
	        Gson gson = new Gson();
	        return gson.fromJson(str, TipsInfo.class);   
	    } 

	 
	public String[] getTips() {
		return Tips;
	}
	public void setTips(String[] tips) {
		Tips = tips;
	}
	public TipSuggestInfo getAdvise() {
		return Advise;
	}
	public void setAdvise(TipSuggestInfo advise) {
		Advise = advise;
	}
	
	/**
	 * A null Tips or Advise throws NullPointerException. The method returns null instead of a
	 * partial copy if cloning Advise throws.
	 */
	@Override
	public Object clone() {
		TipsInfo tipsInfo = new TipsInfo();
		tipsInfo.Tips = (String[]) this.Tips.clone(); 
		try {
			tipsInfo.Advise = (TipSuggestInfo)this.Advise.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			tipsInfo = null ;
		} 
		return tipsInfo; 
	}
	

}
