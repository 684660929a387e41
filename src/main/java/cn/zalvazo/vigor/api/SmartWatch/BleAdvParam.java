/*
 * Holds the fields of a BLE advertising parameter block and packs them into one 8-byte array. The
 * interval arrays are kept by reference, so later changes to an array passed in show up in
 * toBytes.
 */
package cn.zalvazo.vigor.api.SmartWatch;

public class BleAdvParam {
	byte latency; //广播延迟间隔
	byte action; //搜索大小端, 响应头
	byte update; //更新率
	byte timeout; //超时时间
	byte [] maxinterval; //最大间隔
	byte [] mininterval; //最小间隔
	public byte getLatency() { //得到蓝牙广播间隔	
		return latency;
	}
	public void setLatency(byte latency) { //设置蓝牙广播间隔
		this.latency = latency;
	}
	public byte getAction() { //搜索大小端, 响应头
		return action;
	}
	public void setAction(byte action) { //设置大小端, 响应头
		this.action = action;
	}
	public byte getUpdate() { //得到更新率
		return update;
	}
	public void setUpdate(byte update) { //设置更新率
		this.update = update;
	}
	public byte getTimeout() { //得到超时时间
		return timeout;
	}
	public void setTimeout(byte timeout) { //设置超时时间
		this.timeout = timeout;
	}
	public byte[] getMaxinterval() { //得到最大间隔
		return maxinterval;
	}
	public void setMaxinterval(byte[] maxinterval) { //设置最大间隔
		this.maxinterval = maxinterval;
	}
	public byte[] getMininterval() { //得到最小间隔
		return mininterval;
	}
	public void setMininterval(byte[] mininterval) { //设置最小间隔
		this.mininterval = mininterval;
	}
	/**
	 * Layout is latency, action, update and timeout in bytes 0–3, the max interval in 4–5 and the
	 * min interval in 6–7. An interval that is null or not exactly two bytes long leaves its pair
	 * as zero.
	 */
	public byte [] toBytes() {
		byte [] data = new byte[8];
		data[0] = this.latency;
		data[1] = this.action;
		data[2] = this.update;
		data[3] = this.timeout;
		if (maxinterval != null && maxinterval.length == 2) {
			data[4] = maxinterval[0];
			data[5] = maxinterval[1];
		}
		if (mininterval != null && mininterval.length == 2) {
			data[6] = mininterval[0];
			data[7] = mininterval[1];
		}
		return data;
	}
}
