/*
 * Callback contract for what the watch sends: raw bytes, parsed sport, sleep and heart rate
 * records each with a total size and timestamp, the battery level, and system control commands
 * with extra parameters.
 */
package cn.zalvazo.vigor.api.callback;

/**
 * Receives the records and events that the watch sends.
 */
public interface ZalvaZoHealthDatasInterface {

	void onDatasReceived(byte[] datas);

	void onSportDataReceived(int totalSize, int stepValue, int sportState, long timeStamp, int durationTime);

	void onSleepDataReceived(int totalSize, int durationTime, int sleepLevel, long timeStamp);

	void onHeartRateDataReceived(int totalSize, int rateValue, long timeStamp);

	void onBatteryLevelReceived(int batteryLevel);

	void onSysControlReceived(int commandType, int sysControlType, int value, byte[] externParams);
}
