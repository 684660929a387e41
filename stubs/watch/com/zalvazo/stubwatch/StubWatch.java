// Stand-in for the watch device (the LY-B02 watch, which can't be had here): a plain stand-in that lets the app's BLE
// code run under Robolectric's Bluetooth shadows. It advertises as LY-B02, accepts the GATT connection, exposes FFF0
// (FFF1 notify + 2902, FFF3 write) and battery 180F/2A19, reassembles every request written to FFF3, answers reads
// (health records, version TLVs, loop test), records the rest, and sends the watch's own events and voice frames.
// Replies are packed with the project's ZalvaZoSWatchDataPack and ZalvaZoAppUtils, never a byte order of its own.
// Use on the test's main thread: new StubWatch().install() before the app connects; advertise(); the app's
// connectGatt is answered on the next main-looper idle; add*Record(); getRequests()/lastRequest(); findPhone(),
// endCall(), mediaKey(), sendVoice() ...; disconnect(). idleUntil() idles the main looper while the app's threads work.
package com.zalvazo.stubwatch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchDataPack;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

public class StubWatch {
	private static final String TAG = "StubWatch";

	public static final String NAME = "LY-B02";
	public static final String DEFAULT_MAC = "C0:FF:EE:00:00:01";

	/** Values of the 03/ctrl 60 keyboard event, as the core service reads them. */
	public static final int KEY_VOLUME_UP = 0x80, KEY_VOLUME_DOWN = 0x81, KEY_BRIGHTNESS_DOWN = 0x5A,
			KEY_BRIGHTNESS_UP = 0x60, KEY_STANDBY = 0x66;
	/** Media keys: ctrl of the 40 event. */
	public static final int MEDIA_PLAY = 2, MEDIA_PAUSE = 3, MEDIA_NEXT = 4, MEDIA_PREV = 5;

	/** The app's unpacker acks every 10th packet of a stream that asks for acks, and the last one. */
	private static final int WINDOW = 10;

	private static final int[] IMA_STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
			45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
			3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] IMA_INDEX = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	/** A request the app wrote to FFF3, reassembled: [0][flags][cmd0..cmd3][ext x4][size x4][data...]. */
	public static class Request {
		public final int flags, cmd0, cmd1, cmd2, cmd3;
		public final byte[] ext, data;

		Request(byte[] head, byte[] body) {
			flags = head[1] & 0xff;
			cmd0 = head[2] & 0xff;
			cmd1 = head[3] & 0xff;
			cmd2 = head[4] & 0xff;
			cmd3 = head[5] & 0xff;
			ext = Arrays.copyOfRange(head, 6, 10);
			data = body;
		}

		public boolean is(int c0, int c1, int c2) {
			return cmd0 == c0 && cmd1 == c1 && cmd2 == c2;
		}

		/** The 4 extra command bytes as an int (time, CRC, rssi ...). */
		public int extValue() {
			return ZalvaZoAppUtils.byteArrayToBasicType(ext, 4);
		}

		/** All data as GB2312 text. */
		public String text() {
			return gb2312(data, 0, data.length);
		}

		/** The first cmd3 bytes (number, message type, card no. or artist), for SMS, message, card and music. */
		public String head() {
			return gb2312(data, 0, Math.min(cmd3, data.length));
		}

		/** What follows head(): the body, text or track. */
		public String tail() {
			int n = Math.min(cmd3, data.length);
			return gb2312(data, n, data.length - n);
		}

		/** For file transfers: whether ext holds the CRC32 of the data. */
		public boolean crcMatches() {
			return (int) crc32(data) == extValue();
		}

		@Override
		public String toString() {
			return String.format("%02X/%02X/%02X/%02X ext=%d size=%d \"%s\"", cmd0, cmd1, cmd2, cmd3, extValue(),
					data.length, data.length > 64 ? "..." : text());
		}
	}

	public interface Condition {
		boolean isMet();
	}

	private final String mMac;
	private final BluetoothDevice mDevice;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private int mRssi = -60;
	private int mBattery = 80;
	private String mFirmware = NAME + "_1_0";
	private String mBootloader = NAME + "_1";
	private boolean mAccept = true;

	private Link mLink;
	private BluetoothGattCharacteristic mNotifyChar, mBatteryChar;
	private boolean mNotifying, mBatteryNotifying;

	private final List<byte[]> mRecords = new ArrayList<byte[]>();
	private final List<Request> mRequests = new ArrayList<Request>();
	private final List<byte[]> mAcks = new ArrayList<byte[]>();
	private final List<byte[]> mSent = new ArrayList<byte[]>();
	private final List<byte[]> mQueued = new ArrayList<byte[]>();
	private final List<String> mErrors = new ArrayList<String>();

	private byte[] mHead;
	private ByteArrayOutputStream mBody;
	private int mSize, mSeq;
	private List<byte[]> mStream;
	private int mStreamPos;

	private int mTime, mAntiLostRssi;
	private int[] mProfile;
	private byte[] mLoop = new byte[0];

	public StubWatch() {
		this(DEFAULT_MAC);
	}

	public StubWatch(String mac) {
		mMac = mac;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
	}

	/** Names the device LY-B02 and hooks connectGatt on it, so the app's next connect reaches this watch. */
	public StubWatch install() {
		ShadowBluetoothDevice device = Shadows.shadowOf(mDevice);
		device.setName(NAME);
		device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				attach(gatt);
			}
		});
		return this;
	}

	public String getMac() {
		return mMac;
	}

	/** Delivers one advertisement to every LE scan callback on the default adapter; returns how many got it. */
	public int advertise() {
		List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(
				Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
		byte[] name = NAME.getBytes();
		byte[] record = new byte[5 + name.length]; // AD flags 06, then the complete local name
		System.arraycopy(new byte[] { 2, 0x01, 0x06, (byte) (1 + name.length), 0x09 }, 0, record, 0, 5);
		System.arraycopy(name, 0, record, 5, name.length);
		int rssi;
		synchronized (this) {
			rssi = mRssi;
		}
		for (BluetoothAdapter.LeScanCallback callback : callbacks) {
			callback.onLeScan(mDevice, rssi, record);
		}
		return callbacks.size();
	}

	/** The rssi of advertisements and of readRemoteRssi. */
	public synchronized void setRssi(int rssi) {
		mRssi = rssi;
		if (mLink != null) {
			Shadows.shadowOf(mLink.gatt).setRssi(rssi);
		}
	}

	/** The value of 2A19; notified at once when the app has turned its notifications on. */
	public synchronized void setBatteryLevel(int percent) {
		mBattery = percent;
		if (mBatteryChar != null) {
			byte[] value = new byte[] { (byte) percent };
			mBatteryChar.setValue(value);
			if (mLink != null && mLink.up && mBatteryNotifying) {
				mLink.app.onCharacteristicChanged(mLink.gatt, mBatteryChar, value);
			}
		}
	}

	/** The FE version TLV, read by the app as NAME_CODE_x. */
	public synchronized void setFirmwareVersion(String version) {
		mFirmware = version;
	}

	/** The FA version TLV, read by the app as NAME_CODE. */
	public synchronized void setBootloaderVersion(String version) {
		mBootloader = version;
	}

	/** false: connectGatt is left unanswered, as with a watch out of range. */
	public synchronized void setAcceptConnections(boolean accept) {
		mAccept = accept;
	}

	/** Adds one 8-byte record: byte0 kind, bytes 1-4 local seconds, byte 5 duration, bytes 6-7 value. */
	public synchronized void addRecord(int kind, long epochSeconds, int duration, int value) {
		byte[] r = new byte[8];
		r[0] = (byte) kind;
		System.arraycopy(ZalvaZoAppUtils.int2Bytes(toLocalSeconds(epochSeconds)), 0, r, 1, 4);
		r[5] = (byte) duration;
		System.arraycopy(ZalvaZoAppUtils.int2Bytes(value), 0, r, 6, 2);
		mRecords.add(r);
	}

	/** mode is byte 0; it must not be 0x4n, 0x80 or 0x85 (sleep, heart rate, skipped). */
	public void addSportRecord(int mode, long epochSeconds, int duration, int steps) {
		addRecord(mode, epochSeconds, duration, steps);
	}

	public void addSleepRecord(int level, long epochSeconds, int duration) {
		addRecord(0x40 | (level & 0x0f), epochSeconds, 0, duration);
	}

	public void addHeartRateRecord(long epochSeconds, int bpm) {
		addRecord(0x80, epochSeconds, 0, bpm);
	}

	public synchronized int getRecordCount() {
		return mRecords.size();
	}

	public synchronized void clearRecords() {
		mRecords.clear();
	}

	public synchronized boolean isConnected() {
		return mLink != null && mLink.up;
	}

	/** Whether the app has turned FFF1 notifications on. */
	public synchronized boolean isNotifying() {
		return isConnected() && mNotifying;
	}

	/** Every request reassembled so far, oldest first. */
	public synchronized List<Request> getRequests() {
		return new ArrayList<Request>(mRequests);
	}

	/** The latest request with these command bytes, or null. */
	public synchronized Request lastRequest(int cmd0, int cmd2) {
		for (int i = mRequests.size() - 1; i >= 0; i--) {
			if (mRequests.get(i).cmd0 == cmd0 && mRequests.get(i).cmd2 == cmd2) {
				return mRequests.get(i);
			}
		}
		return null;
	}

	/** The app's 4-byte acks {00, 40, seq, status}. */
	public synchronized List<byte[]> getAcks() {
		return new ArrayList<byte[]>(mAcks);
	}

	/** Every notification sent on FFF1. */
	public synchronized List<byte[]> getSent() {
		return new ArrayList<byte[]>(mSent);
	}

	/** Protocol slips seen (packet order, CRC, notifications off ...). */
	public synchronized List<String> getErrors() {
		return new ArrayList<String>(mErrors);
	}

	/** The last time sync: local seconds as sent (epoch seconds plus the raw zone offset). */
	public synchronized int getTime() {
		return mTime;
	}

	/** {weight, height, sex, age} of the last profile update, or null. */
	public synchronized int[] getProfile() {
		return mProfile;
	}

	public synchronized int getAntiLostRssi() {
		return mAntiLostRssi;
	}

	/** Sends one watch event as its own header packet: cmd0, ctrl, value, and ext as the 4 extra bytes. */
	public synchronized void sendEvent(int cmd0, int ctrl, int value, int ext) {
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cmd0, ctrl, value, null, 0);
		pack.setExternParm(ZalvaZoAppUtils.int2Bytes(ext));
		out(pack.getNextPacket());
	}

	/** 03/ctrl 40: 1 rings the phone, 0 stops it. */
	public void findPhone(boolean ring) {
		sendEvent(0x03, 0x40, ring ? 1 : 0, 0);
	}

	/** 03/ctrl 10, extra byte 0 = 2 (end call) or 3 (mute). */
	public void endCall() {
		sendEvent(0x03, 0x10, 0, 2);
	}

	public void muteCall() {
		sendEvent(0x03, 0x10, 0, 3);
	}

	/** 03/ctrl 60 with a KEY_ value. */
	public void keyboard(int value) {
		sendEvent(0x03, 0x60, value, 0);
	}

	public void sos() {
		sendEvent(0x03, 0x41, 0, 0);
	}

	/** 40/ctrl key, a MEDIA_ value. */
	public void mediaKey(int key) {
		sendEvent(0x40, key, 0, 0);
	}

	/** A voice message: the start header 10/ctrl 4, the pcm (8 kHz mono) as IMA ADPCM frames, the finish 10/ctrl 2. */
	public synchronized void sendVoice(short[] pcm) {
		sendEvent(0x10, 0x04, 0, 0);
		for (byte[] frame : encodeVoice(pcm)) {
			out(frame);
		}
		sendEvent(0x10, 0x02, 0, 0);
	}

	/**
	 * IMA ADPCM frames as vacodec-jni.c describes them: byte 0 kind 1 with a counter in bits 3-7, bytes 1-2 the first
	 * sample, byte 3 the step index, byte 4 zero, then codes low nibble first: 31 samples a 20-byte frame.
	 */
	public static List<byte[]> encodeVoice(short[] pcm) {
		List<byte[]> frames = new ArrayList<byte[]>();
		int index = 0;
		int counter = 0;
		for (int pos = 0; pos < pcm.length; pos += 31) {
			int n = Math.min(31, pcm.length - pos);
			int codes = n / 2 * 2; // n - 1 samples after the first, rounded up to whole bytes
			byte[] f = new byte[5 + codes / 2];
			f[0] = (byte) (((counter++ & 0x1f) << 3) | 1);
			int p = pcm[pos];
			byte[] first = ZalvaZoAppUtils.int2Bytes(p);
			f[1] = first[0];
			f[2] = first[1];
			f[3] = (byte) index;
			for (int k = 0; k < codes; k++) {
				int s = k < n - 1 ? pcm[pos + 1 + k] : pcm[pos + n - 1];
				int step = IMA_STEP[index];
				int d = s - p;
				int code = 0;
				if (d < 0) {
					code = 8;
					d = -d;
				}
				if (d >= step) {
					code |= 4;
					d -= step;
				}
				if (d >= step / 2) {
					code |= 2;
					d -= step / 2;
				}
				if (d >= step / 4) {
					code |= 1;
				}
				int diff = step >> 3;
				if ((code & 4) != 0) diff += step;
				if ((code & 2) != 0) diff += step >> 1;
				if ((code & 1) != 0) diff += step >> 2;
				p = (code & 8) != 0 ? p - diff : p + diff;
				p = Math.max(-32768, Math.min(32767, p));
				index = Math.max(0, Math.min(88, index + IMA_INDEX[code]));
				f[5 + k / 2] |= (byte) ((k & 1) == 0 ? code : code << 4);
			}
			frames.add(f);
		}
		return frames;
	}

	/** Drops the link from the watch's side. */
	public void disconnect() {
		BluetoothGatt gatt;
		synchronized (this) {
			if (mLink == null || !mLink.up) {
				return;
			}
			gatt = mLink.gatt;
		}
		Shadows.shadowOf(gatt).notifyDisconnection(mMac);
	}

	/** Idles the main looper (call on the test's main thread) until c is met or timeoutMs passes. */
	public static boolean idleUntil(Condition c, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (c.isMet()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for a request cmd0/../cmd2 among those after the first `after` ones; null when none came. */
	public Request awaitRequest(final int after, final int cmd0, final int cmd2, long timeoutMs) {
		final Request[] found = new Request[1];
		idleUntil(new Condition() {
			@Override
			public boolean isMet() {
				List<Request> all = getRequests();
				for (int i = after; i < all.size(); i++) {
					if (all.get(i).cmd0 == cmd0 && all.get(i).cmd2 == cmd2) {
						found[0] = all.get(i);
						return true;
					}
				}
				return false;
			}
		}, timeoutMs);
		return found[0];
	}

	// ---- the link ------------------------------------------------------------------------------------------

	/** One GATT connection: the app's callback, wrapped so the watch sees every event before passing it on. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		boolean up;

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			synchronized (StubWatch.this) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// The app disconnects again from its own handler, and the shadow repeats the event while it
					// still counts the link as up: pass the first on only.
					if (!up) {
						return;
					}
					up = false;
					linkDown();
				}
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			if (ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_WRITE_DATA.equals(c.getUuid())) {
				received(value);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			synchronized (StubWatch.this) {
				if (d.getCharacteristic() == mNotifyChar) {
					mNotifying = on;
				} else if (d.getCharacteristic() == mBatteryChar) {
					mBatteryNotifying = on;
				}
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			app.onCharacteristicRead(g, c, value, status); // what the 4.18.1 shadow calls on SDK 33+
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}

	}

	/** connectGatt was called: wrap the app's callback, offer the services, connect on the next idle. */
	private synchronized void attach(final BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
		final Link link = new Link(gatt, shadow.getGattCallback());
		shadow.setGattCallback(link);
		mLink = link;
		mNotifying = false;
		mBatteryNotifying = false;
		mHead = null;
		mStream = null;
		mQueued.clear();

		BluetoothGattService watch = new BluetoothGattService(ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotifyChar = new BluetoothGattCharacteristic(ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		mNotifyChar.addDescriptor(newConfigDescriptor());
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
				ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_WRITE_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		watch.addCharacteristic(mNotifyChar);
		watch.addCharacteristic(write);

		BluetoothGattService battery = new BluetoothGattService(ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mBatteryChar = new BluetoothGattCharacteristic(ZalvaZoGattInfo.BATTERY_LEVEL_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		mBatteryChar.addDescriptor(newConfigDescriptor());
		mBatteryChar.setValue(new byte[] { (byte) mBattery });
		battery.addCharacteristic(mBatteryChar);

		shadow.addDiscoverableService(watch);
		shadow.addDiscoverableService(battery);
		shadow.allowCharacteristicNotification(mNotifyChar);
		shadow.allowCharacteristicNotification(mBatteryChar);
		// readCharacteristic and readRemoteRssi are shadowed in 4.18.1: they answer from 2A19's value and this rssi.
		shadow.setRssi(mRssi);

		if (mAccept) {
			// After connectGatt has returned, as the app files the gatt it got back when the connection comes.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (StubWatch.this) {
						if (mLink != link || link.up) {
							return;
						}
						link.up = true;
						BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
								.getSystemService(Context.BLUETOOTH_SERVICE);
						ShadowBluetoothManager shadowManager = Shadow.extract(manager);
						shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
					}
					Log.i(TAG, "connected " + mMac);
					Shadows.shadowOf(gatt).notifyConnection(mMac);
				}
			});
		}
	}

	private static BluetoothGattDescriptor newConfigDescriptor() {
		return new BluetoothGattDescriptor(ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	}

	private void linkDown() {
		Log.i(TAG, "disconnected " + mMac);
		mNotifying = false;
		mBatteryNotifying = false;
		mHead = null;
		mStream = null;
		mQueued.clear();
		// BluetoothManager.getConnectionState reads this list, which has no remove; the watch is its only device.
		ShadowBluetoothManager.reset();
	}

	// ---- requests ------------------------------------------------------------------------------------------

	/** One write to FFF3: a 4-byte ack, a header packet [0][flags][cmd x8][size x4][6 data] or [seq][19 data]. */
	private synchronized void received(byte[] p) {
		if (p.length == 4 && p[0] == 0 && (p[1] & 0xff) == 0x40) {
			mAcks.add(p);
			ack(p[2] & 0xff, p[3] & 0xff);
			return;
		}
		if (p.length == 0) {
			return;
		}
		if (p[0] == 0) {
			if (p.length < 14) {
				error("short header " + ZalvaZoAppUtils.bytes2HexStr(p));
				return;
			}
			if (mHead != null) {
				error("new request while " + mBody.size() + "/" + mSize + " bytes of the last were in");
			}
			mHead = Arrays.copyOfRange(p, 0, 10);
			mSize = ZalvaZoAppUtils.byteArrayToBasicType(Arrays.copyOfRange(p, 10, 14), 4);
			mBody = new ByteArrayOutputStream();
			mSeq = 0;
			take(p, 14);
		} else {
			if (mHead == null) {
				error("packet " + (p[0] & 0xff) + " without a header");
				return;
			}
			int seq = p[0] & 0xff;
			if (seq != mSeq % 250 + 1) {
				error("packet " + seq + " after " + mSeq);
			}
			mSeq = seq;
			take(p, 1);
		}
		if (mBody.size() >= mSize) {
			Request r = new Request(mHead, mBody.toByteArray());
			mHead = null;
			mRequests.add(r);
			Log.i(TAG, "request " + r);
			answer(r);
		}
	}

	private void take(byte[] p, int offset) {
		int n = Math.min(mSize - mBody.size(), p.length - offset);
		if (n > 0) {
			mBody.write(p, offset, n);
		}
	}

	/** Writes are acknowledged by the GATT write itself; reads get a reply stream. */
	private void answer(Request r) {
		if (r.is(0x01, 0x80, 0x80)) {
			mTime = r.extValue();
			if (r.data.length >= 4) {
				mProfile = new int[] { r.data[0] & 0xff, r.data[1] & 0xff, r.data[2] & 0xff, r.data[3] & 0xff };
			}
		} else if (r.is(0x01, 0x80, 0x50)) {
			mAntiLostRssi = r.extValue();
		} else if (r.is(0x02, 0x00, 0xFF)) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] record : mRecords) {
				all.write(record, 0, record.length);
			}
			reply(0x02, 0xFF, all.toByteArray());
		} else if (r.is(0x02, 0x00, 0xFE)) {
			mRecords.clear();
		} else if (r.is(0x01, 0x00, 0xFE)) {
			ByteArrayOutputStream tlv = new ByteArrayOutputStream();
			addTlv(tlv, 0xFE, mFirmware);
			addTlv(tlv, 0xFA, mBootloader);
			reply(0x01, 0xFE, tlv.toByteArray());
		} else if (r.cmd0 == 0xFF && r.cmd1 == 0x80) {
			mLoop = r.data;
		} else if (r.cmd0 == 0xFF && r.cmd1 == 0x00) {
			reply(0xFF, r.cmd2, mLoop);
		} else if (r.cmd0 == 0xFE && r.cmd1 == 0x80 && !r.crcMatches()) {
			error("file " + r + ": CRC32 of the data is " + Long.toHexString(crc32(r.data)));
		} else if (r.cmd1 == 0x00) {
			reply(r.cmd0, r.cmd2, new byte[0]); // any other read: an empty answer ends it
		}
	}

	private static void addTlv(ByteArrayOutputStream out, int tag, String value) {
		byte[] v = value.getBytes();
		out.write(tag);
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	/**
	 * A reply stream with command cmd0/ctrl, asking for acks. Its first window goes out a moment after the
	 * request, as over a link, once the app has handled the write of its request.
	 */
	private void reply(int cmd0, int ctrl, byte[] data) {
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cmd0, ctrl, 0, data.length == 0 ? null : data,
				data.length);
		pack.setNeedResponse(true);
		final List<byte[]> stream = new ArrayList<byte[]>();
		while (pack.hasPackets()) {
			stream.add(pack.getNextPacket());
		}
		mStream = stream;
		mStreamPos = 0;
		mMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (StubWatch.this) {
					if (mStream == stream) {
						sendWindow();
					}
				}
			}
		}, 100);
	}

	private void sendWindow() {
		for (int n = 0; mStream != null && mStreamPos < mStream.size() && n < WINDOW; n++) {
			notifyPacket(mStream.get(mStreamPos++));
		}
	}

	/** {00, 40, seq, status}: 00 next window, 01 lost (resend after packet seq), FE all in. */
	private void ack(int seq, int status) {
		if (mStream == null) {
			Log.w(TAG, "ack " + seq + "/" + status + " with no stream");
			return;
		}
		if (status == 0xFE) {
			mStream = null;
			final List<byte[]> queued = new ArrayList<byte[]>(mQueued);
			mQueued.clear();
			// After the app's ack write has returned, as a link delivers them: not from inside that write.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (StubWatch.this) {
						for (byte[] p : queued) {
							out(p);
						}
					}
				}
			});
			return;
		}
		if (status == 0x01) {
			int i = mStreamPos - 1;
			while (i > 0 && (mStream.get(i)[0] & 0xff) != seq) {
				i--;
			}
			mStreamPos = i + 1;
		}
		sendWindow();
	}

	/** Events wait while a reply stream is on the air, as the app would splice them into it. */
	private void out(byte[] p) {
		if (mStream != null) {
			mQueued.add(p);
		} else {
			notifyPacket(p);
		}
	}

	private void notifyPacket(byte[] p) {
		if (mLink == null || !mLink.up) {
			error("not connected; dropped " + ZalvaZoAppUtils.bytes2HexStr(p));
			return;
		}
		if (!mNotifying) {
			error("FFF1 notifications are off; dropped " + ZalvaZoAppUtils.bytes2HexStr(p));
			return;
		}
		mSent.add(p);
		mNotifyChar.setValue(p);
		mLink.app.onCharacteristicChanged(mLink.gatt, mNotifyChar, p);
	}

	private void error(String message) {
		Log.w(TAG, message);
		mErrors.add(message);
	}

	// ---- helpers -------------------------------------------------------------------------------------------

	/** Epoch seconds as the watch keeps them: plus the raw zone offset in whole minutes, as the app computes it. */
	public static int toLocalSeconds(long epochSeconds) {
		return (int) (epochSeconds
				+ TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS) * 60);
	}

	private static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	static String gb2312(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "GB2312");
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, length);
		}
	}
}
