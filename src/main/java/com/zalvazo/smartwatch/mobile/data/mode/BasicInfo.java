/*
 * Abstract base that gives subclasses a public endtime and orders them by it, so sorting puts the
 * smaller endtime first.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * 基本信息类，在这个类中声明一些公用属性和方法
 */
public abstract class BasicInfo implements Comparable<BasicInfo>{

	public long endtime;

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	@Override
	public int compareTo(BasicInfo another) {
		// Compares the values instead of subtracting them, so widely separated long values cannot
		// overflow into the wrong sign.
		return this.endtime<another.endtime ? -1 : (this.endtime==another.endtime ? 0 : 1);
	}

	@Override
	public String toString() {
		return "BasicInfo [endtime=" + endtime + "]";
	}
	
}
