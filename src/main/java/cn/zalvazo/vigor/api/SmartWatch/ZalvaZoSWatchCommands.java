/*
 * Integer codes for the watch protocol: command types, system control sub-codes, state values and
 * media control codes. Values given to ZalvaZoSWatchDataPack are cast to byte when it builds the
 * command payload of a first packet, so only the low 8 bits of each are sent, with command types
 * in byte 0.
 */
package cn.zalvazo.vigor.api.SmartWatch;

public class ZalvaZoSWatchCommands {
	//Command Type
	public static final int COMMAND_READ_OPERATION = 0x00; 
	public static final int COMMAND_SYS_CONTROL = 0x01;
	public static final int COMMAND_DEVICE_EVENT_HANDLER = 0x02;
	public static final int COMMAND_WRITE_NOTIFICATION_MSG = 0x03;
	/**
	 * Shares 0x02 with COMMAND_DEVICE_EVENT_HANDLER, so the two cannot be separate cases of one
	 * switch, and a received 0x02 cannot be told apart by its value alone.
	 */
	public static final int COMMAND_READ_SENSOR_DATA = 0x02;
	/**
	 * ZalvaZoSWatchDataPack.reset uses this as the default second command byte. As a Java byte it
	 * reads -128, and the 0xFF codes read -1.
	 */
	public static final int COMMAND_WRITE_OPERATION = 0x80;
	public static final int COMMAND_TEST = 0xFF;
	public static final int COMMAND_AUDIO = 0x10;
	public static final int COMMAND_MEDIA_CONTROL = 0x40;

	//SysControlType
	public static final int SYS_CONTROL_SLEEP = 0x02;
	/**
	 * Sub-codes go to byte 2 of the command payload. Several values repeat across names: 0x50 for
	 * card and anti-lost, 0x30 for message title and BLE mode, and 0x40 for find-device and
	 * sit-time.
	 */
	public static final int SYS_CONTROL_SPORT = 0x01;
	public static final int SYS_CONTROL_HEARTBEAT = 0x03;
	public static final int SYS_CONTROL_CALL_NAME = 0x10;
	public static final int SYS_CONTROL_CALL_NUMBER = 0x11;
	public static final int SYS_CONTROL_SMS_USER_NAME = 0x20;
	public static final int SYS_CONTROL_SMS_USER_NUMBER = 0x21; 
	public static final int SYS_CONTROL_SMS_CONTENT = 0x22; 
	public static final int SYS_CONTROL_SYSTEM_TIME = 0x80;
	public static final int SYS_CONTROL_FIND_DEVICE = 0x40;
	public static final int SYS_CONTROL_CARD = 0x50;
	public static final int SYS_CONTROL_ANTI_LOST = 0x50;
	public static final int SYS_CONTROL_EMERGENCY = 0x41;
	
	public static final int SYS_CONTROL_MESSAGE_TITLE = 0x30;
	public static final int SYS_CONTROL_MESSAGE_CONTENT = 0x31;
	public static final int SYS_CONTROL_BLE_MODE = 0x30;
	public static final int SYS_CONTROL_ALARM_TIME = 0x81;
	public static final int SYS_CONTROL_ALARM_SET = 0x82;
	public static final int SYS_CONTROL_FIRMWARE_VERSION = 0xFE;
	public static final int SYS_CONTROL_SIT_TIME = 0x40;
	public static final int SYS_CONTROL_KEYBOARD = 0x60;
	
	public static final int SYS_CONTROL_SMS = 0x20;
	public static final int SYS_CONTROL_CALL = 0x21;
	public static final int SYS_CONTROL_LANGUAGE = 0x22;
	public static final int SYS_CONTROL_POWER = 0x23;
	public static final int SYS_CONTROL_FACTORY_RESET = 0x24;
	public static final int SYS_CONTROL_OTHER_MSG = 0x26;
	public static final int SYS_CONTROL_MAIL = 0x25;
	
	public static final int SYS_CONTROL_AUDIO_START = 0x04;
	public static final int SYS_CONTROL_AUDIO_FINISH = 0x02;
	public static final int SYS_CONTROL_CLEAR_RECORD = 0xFE;
	public static final int SYS_CONTROL_FS_FORMAT = 0xFD;
	public static final int SYS_CONTROL_ALL_RECORD = 0xFF;
	
	//长时间久坐提醒
	public static final int LONG_SIT_NOTIFICATION = 0x10;
	
	/**
	 * Each state pair below uses 1 and 0. Passed as the system control value, the chosen one goes
	 * to byte 3 of the command payload.
	 */
	public static final int SYS_STATE_OPEN = 0x01;
	public static final int SYS_STATE_CLOSE = 0x00;
	
	public static final int SYS_STATE_LOW_POWER_MODE = 0x01;
	public static final int SYS_STATE_NORMAL_POWER_MODE = 0x00;
	
	public static final int SYS_STATE_FACTORY_RESET = 0x01;
	public static final int SYS_STATE_FACTORY_NORMAL = 0x00;
	
	public static final int SYS_STATE_OPEN_FIND_DEVICE = 0x01;
	public static final int SYS_STATE_CLOSE_FIND_DEVICE = 0x00;
	
	public static final int SYS_STATE_LANGUAGE_ENGLISH = 0x01;
	public static final int SYS_STATE_LANGUAGE_CHINESE = 0x00;
	
	//Media Control
	public static final int MEDIA_CONTROL_UPDATE_MUSIC_INFO = 0x01; 
	/**
	 * The media codes run from 0x01 to 0x05 with no gaps.
	 */
	public static final int MEDIA_CONTROL_PLAY = 0x02; 
	public static final int MEDIA_CONTROL_PAUSE = 0x03;
	public static final int MEDIA_CONTROL_NEXT = 0x04;
	public static final int MEDIA_CONTROL_PREV = 0x05;
	
}
