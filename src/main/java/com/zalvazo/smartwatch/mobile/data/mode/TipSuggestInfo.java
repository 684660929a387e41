/*
 * Holds one page of smart suggestions: the suggestion texts, the previous and next page URLs and
 * the total page count. It is nested in TipsInfo as its Advise field, so Gson fills it by these
 * exact capitalized field names. clone makes a copy whose Content array is separate from the
 * source's.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;
import java.util.Arrays;

public class TipSuggestInfo implements Serializable ,Cloneable{

	
	/**
	 * 页面对应的建议
	 */
	private String[] Content;
	/**
	 * 上一页的URL
	 */
	private String PrevPage;
	/**
	 * 下一页的URL
	 */
	private String NextPage;
	/**
	 * 总页数
	 */
	private int PageCount;
	@Override
	public String toString() {
		return "TipSuggestInfo [Content=" + Arrays.toString(Content)
				+ ", PrevPage=" + PrevPage + ", NextPage=" + NextPage
				+ ", PageCount=" + PageCount + "]";
	}
	private static final long serialVersionUID = 1L;
	
	
	public String[] getContent() {
		return Content;
	}
	public void setContent(String[] content) {
		Content = content;
	}
	
	public String getPrevPage() {
		return PrevPage;
	}
	public void setPrevPage(String prevPage) {
		PrevPage = prevPage;
	}
	public String getNextPage() {
		return NextPage;
	}
	public void setNextPage(String nextPage) {
		NextPage = nextPage;
	}
	public int getPageCount() {
		return PageCount;
	}
	public void setPageCount(int pageCount) {
		PageCount = pageCount;
	}
	
	/**
	 * Builds a new object field by field instead of calling super.clone, so this never throws
	 * CloneNotSupportedException itself. A null Content throws NullPointerException here.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		//String[] , String , String ,int
		TipSuggestInfo tips = new TipSuggestInfo();
		tips.PrevPage = PrevPage ;
		tips.NextPage = NextPage ;
		tips.PageCount = PageCount;
		// Copying the array means replacing an element in the clone leaves the original unchanged,
		// and the Strings can be shared because they are immutable.
		tips.Content    = (String[]) Content.clone();
		return tips ;
	}
	
	
}
