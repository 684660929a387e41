/*
 * Keeps a weekly repeat schedule as a bit mask, with Monday 0x01 through Sunday 0x40 and 0x80 as a
 * separate REPEAT bit.
 */
package cn.zalvazo.vigor.api.SmartWatch;

public class RepeatMode {
	public static final int NONE = 0x00;
	public static final int MONDAY = 0x01;
	public static final int TUESDAY = 0x02;
	public static final int WEDNESDAY = 0x04;
	public static final int THURSDAY = 0x08;
	public static final int FRIDAY = 0x10;
	public static final int SATURDAY = 0x20;
	public static final int SUNDAY = 0x40;
	public static final int REPEAT = 0x80;

	private int mRepeatMode = RepeatMode.NONE;

	public void setRepeatMode(int model) {
		// Bits are ORed in and never cleared here, so isSetting(MONDAY | FRIDAY) is true only once
		// both bits have been added.
		mRepeatMode |= model;
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	public boolean isSetting(int mode) {
		return (mRepeatMode & mode) == mode;
	}
}
