/*
 * Serializable bean for one sleep record: user ID, database key, sleep time, end time, rollover
 * count and mode. It has no logic beyond its accessors.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

/**
 * 睡眠实体类
 */
public class SleepInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid; // 用户ID
    /**
     * Database key, read and written through getDbId and setDbId rather than through accessors
     * named after the field.
     */
    private int _uid; // 数据库主键ID
    private String sleepTime; // 睡眠时间
    private long endtime; // 结束时间
    private int rollover; // 翻身次数
    private int model; // 睡眠模式

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getRollover() {
        return rollover;
    }

    public void setRollover(int rollover) {
        this.rollover = rollover;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    /**
     * Static accessor that returns the class's serialVersionUID, which is 1.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public void setDbId(int _id) {
        this._uid = _id;
    }

    public int getDbId() {
        return _uid;
    }

    public String getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(String sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public String toString() {
        // Includes only uid, rollover and model; sleepTime, endtime and the database key are left
        // out.
        return "SleepInfo [uid=" + uid + ", rollover=" + rollover + ", model=" + model + "]";
    }

}
