/*
 * Reassembles data the watch sends as numbered packets. Byte 0 is a sequence number; packet 0 is a
 * head carrying a response flag, eight command bytes and a four-byte total size, and later payload
 * bytes are counted against that size. unpackPacket checks the sequence, decodes the head through
 * parseCommands and routes payload through parseDatas, either straight to the callback or into an
 * eight-byte record buffer decoded into sport, sleep and heart-rate callbacks. The caller then
 * asks isNeedResponse and writes getResponseDatas to the UUIDs given here; the loss flag and ack
 * counter are shared by those methods.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataUnPacketAdapter;

import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ZalvaZoSWatchDataUnPacketEntity implements ZalvaZoBleDataUnPacketAdapter {

	private final static int DATA_OFFSET_SIZE = 8;
	/**
	 * Index 51 (8 * 6 + 3) of mDataBuffer stores the count of buffered bytes, leaving 51 bytes,
	 * six whole records plus three, for data.
	 */
	private final static int DATA_BUFFER_SIZE_FLAG = DATA_OFFSET_SIZE * 6 + 3;

	private int mDataSize = 0;
	private int mPacketNum = 0;
	private int mPrePacketNum = 0;
	/**
	 * Bytes of payload taken in so far, compared with mDataSize for clipping, completion and
	 * progress; only the constructor sets it to zero.
	 */
	private int mDataRecPos = 0;

	private int mTotalPacketNum = 0;
	private int mLostPacketNum = 0;

	/**
	 * Counts accepted packets so isNeedResponse can ask for an ack on every tenth one;
	 * isLostPacket sets it back to zero.
	 */
	private int mResponseIndex = 0;

	private boolean misLostPacket = false;
	private boolean mNeedResponse = false;
	public int mSysControlType = 0;// 系统控制类型
	public int mCommandType = 0;// 命令类型

	// the last byte holds the number of buffered bytes
	private byte[] mDataBuffer = new byte[DATA_BUFFER_SIZE_FLAG + 1];

	private ZalvaZoHealthDatasInterface mDataCallBack = null;

	public ZalvaZoSWatchDataUnPacketEntity() {
		super();
		mDataRecPos = 0;
		mDataSize = 0;
		resetDataCounter();
	}

	/**
	 * Setting both packet numbers to -1 makes the first expected number -1 % 250 + 1 = 0, so the
	 * stream has to begin with a head packet.
	 */
	private void resetDataCounter() {
		mPrePacketNum = -1;
		mPacketNum = -1;
		misLostPacket = false;
		mResponseIndex = 0;
		mTotalPacketNum = 0;
		mLostPacketNum = 0;

		updateRate = 0;
		rate = 0;
	}

	public void setZalvaZoHealthDatasInterface(
			ZalvaZoHealthDatasInterface dataCallBack) {
		mDataCallBack = dataCallBack;
	}

	/**
	 * Command bytes are [0] command type, [2] system control type, [3] value and [4..7] extra
	 * parameters, passed on as a copy. Only types 1 (control type other than 0xff), 2, 3 and 0x40
	 * reach onSysControlReceived.
	 */
	private boolean parseCommands(byte[] commands) {
		boolean result = false;
		mSysControlType = commands[2] & 0xff;
		mCommandType = commands[0] & 0xff;
		if ((mCommandType == 1 && mSysControlType != 0xff)
				|| mCommandType == 0X40 || mCommandType == 2
				|| mCommandType == 3) {
			byte[] externParams = new byte[4];
			System.arraycopy(commands, 4, externParams, 0, externParams.length);
			if (mDataCallBack != null)
				mDataCallBack.onSysControlReceived(mCommandType, mSysControlType,
						commands[3] & 0xff, externParams);
			Log.w("ZalvaZo_Api_Wrist_Android", "sysControlType: "
					+ String.format("0x%02x", mSysControlType) + "  value: "
					+ (commands[3] & 0xff));
			result = true;
		}
		return result;
	}

	/**
	 * Appends a chunk after the buffered bytes, decodes each complete eight-byte record from the
	 * front, then stores the leftover count in the flag byte. Example: 5 buffered plus 16 new
	 * gives 21, so two records are decoded and 21 % 8 = 5 bytes stay. A chunk that would push the
	 * total past 51 is not stored at all.
	 */
	private void addDataToBuffer(byte[] bytes, int offset, int size) {
		int preSize = mDataBuffer[DATA_BUFFER_SIZE_FLAG];

		if (preSize + size <= mDataBuffer.length - 1) {
			for (int i = 0, lastRetain = 0; i < size; i++) {
				mDataBuffer[preSize + i] = bytes[offset + lastRetain + i];
			}
			int totalSize = (preSize + size) / DATA_OFFSET_SIZE;
			if (totalSize > 0) {
				for (int j = 0; j < totalSize; j++) {
					// Record kind comes from byte 0: high nibble 0x40 is sleep, 0x85 is discarded,
					// 0x80 is heart rate, anything else is sport; 0x80 and 0x85 fail the nibble
					// test since their high nibble is 0x80.
					if ((mDataBuffer[0] & 0xf0) == 0x40) {
						addSleepData(mDataBuffer, DATA_OFFSET_SIZE);
						deleteDataBuffer(DATA_OFFSET_SIZE);
					} else if ((mDataBuffer[0] & 0xff) == 0x85) {
						deleteDataBuffer(DATA_OFFSET_SIZE);
					} else if ((mDataBuffer[0] & 0xff) == 0x80) {
						addHeartRateData(mDataBuffer, DATA_OFFSET_SIZE);
						deleteDataBuffer(DATA_OFFSET_SIZE);
					} else {
						addSportData(mDataBuffer, DATA_OFFSET_SIZE);
						deleteDataBuffer(DATA_OFFSET_SIZE);
					}
				}
				mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) ((preSize + size) % DATA_OFFSET_SIZE);
			} else
				mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) (preSize + size);
		}

	}

	/**
	 * Each record handler reads bytes 1..4 as a time and subtracts the zone's raw UTC offset in
	 * seconds, cut to whole minutes: UTC+8 gives 28,800,000 ms, 480 min, 28,800 s. Sport also
	 * passes byte 0, byte 5 and bytes 6..7; sleep passes the low nibble of byte 0 and bytes 6..7.
	 */
	private void addSportData(byte[] bytes, int size) {
		if (mDataCallBack != null) {

			mDataCallBack.onSportDataReceived(
					getTotalDataSize(),
					ZalvaZoStringUtils.byteArrayToBasicType(
							bytes, 6, 2),
					ZalvaZoStringUtils.byteArrayToBasicType(
							bytes, 0, 1),
					ZalvaZoStringUtils.byteArrayToBasicType(
							bytes, 1, 4)
							- (int) TimeUnit.MINUTES.convert(TimeZone
									.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS)
							* 60,
					ZalvaZoStringUtils.byteArrayToBasicType(
							bytes, 5, 1));
		}
	}

	private void addSleepData(byte[] bytes, int size) {
		if (mDataCallBack != null) {
			mDataCallBack.onSleepDataReceived(
					getTotalDataSize(),
					ZalvaZoStringUtils.byteArrayToBasicType(bytes, 6,
							2),
					ZalvaZoStringUtils
							.byteArrayToBasicType(bytes, 0, 1) & 0x0f,
					ZalvaZoStringUtils.byteArrayToBasicType(
							bytes, 1, 4)
							- (int) TimeUnit.MINUTES.convert(TimeZone
									.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS)
							* 60);

		}
	}

	/**
	 * Heart-rate records pass only bytes 6..7 and the adjusted time.
	 */
	private void addHeartRateData(byte[] bytes, int size) {
		if (mDataCallBack != null) {

			mDataCallBack
					.onHeartRateDataReceived(
							getTotalDataSize(),
							ZalvaZoStringUtils
									.byteArrayToBasicType(bytes, 6,
											2),
							ZalvaZoStringUtils
									.byteArrayToBasicType(bytes, 1,
											4)
									- (int) TimeUnit.MINUTES.convert(
											TimeZone.getDefault()
													.getRawOffset(),
											TimeUnit.MILLISECONDS)
									* 60);
		}
	}

	private void parseTestDatas(byte[] bytes, int offset, int size) {
		if (mDataCallBack != null) {
			byte[] datas = new byte[size];
			System.arraycopy(bytes, offset, datas, 0, datas.length);
			mDataCallBack.onDatasReceived(datas);
		}
	}

	/**
	 * Parse the Datas
	 * 
	 * @param bytes
	 * @param offset
	 * @param size
	 */
	private void parseDatas(byte[] bytes, int offset, int size) {
		// Routing uses the command type from the last head: type 2 feeds the record buffer, type
		// 0xff and type 1 with control type 0xfe pass raw bytes to onDatasReceived, and other
		// types are dropped.
		switch (mCommandType) {
		case 1:
			if (mSysControlType == 0xfe)
				parseTestDatas(bytes, offset, size);// TEST
										// DATA
			break;

		case 2:
			addDataToBuffer(bytes, offset, size); // SMART DATA
			break;
		case 0xff:
			parseTestDatas(bytes, offset, size);// TEST
										// DATA
			break;
		}
	}

	private void deleteDataBuffer(int size) {
		// Shifts the bytes after the first size bytes to the front, stopping before the count byte
		// at index 51; only that count marks how much is valid.
		for (int j = size; j < DATA_BUFFER_SIZE_FLAG; j++) {
			mDataBuffer[j - size] = mDataBuffer[j];
		}

	}

	@Override
	public boolean isLostPacket() {
		// Reading the flag while a loss is pending restarts the ten-packet ack count.
		if (misLostPacket)
			mResponseIndex = 0;
		return misLostPacket;
	}

	private int updateRate = 0;
	private Random updateRandom = new Random();
	private int rate;

	@Override
	public int getProgress() {
		int ret = -1;
		int progress = 0;
		if (mDataSize > 0) {
			// Reports progress only when the random threshold allows, otherwise -1, so callers
			// must skip -1; after each report updateRate grows by 0 to 2. Example: 50 of 200 bytes
			// gives 25.
			progress = (mDataRecPos * 100) / mDataSize;
			if ((updateRate == 0) || (progress - rate > updateRate)
					|| (mDataRecPos == mDataSize)) {
				rate = updateRandom.nextInt(3);// 0,1,2
				updateRate += rate;

				ret = progress;
			}
		}
		return ret;
	}

	@Override
	public boolean unpackPacket(byte[] packet) {
		boolean result = false;
		if (packet != null && packet.length != 0) {
			int packetNum = packet[0] & 0xff;
			int packetDataLength = (int) (packet.length - 1);
			int packetDataOffset = 1;
			// A head needs at least 14 bytes: sequence number, flag byte, eight command bytes and
			// four size bytes.
			if (packetNum == 0 && packet.length < 2 + 8 + 4) {
				Log.e("ZalvaZo_Api_Wrist_Android", "invalid head package: length="
						+ packet.length);
				return false;
			}
			// While a loss is flagged, a packet other than the one after mPrePacketNum clears the
			// flag and is otherwise ignored.
			if ((misLostPacket && packetNum != mPrePacketNum % 250 + 1)) {
				misLostPacket = false;
			} else if (packetNum != mPacketNum % 250 + 1) {
				// Lost package: keep the last good number for the ack and skip the payload.
				mPrePacketNum = mPacketNum;
				misLostPacket = true;
				Log.e("ZalvaZo_Api_Wrist_Android",
						"Lost packets!! currentNum=" + packetNum
								+ " previousNum=" + mPrePacketNum);
				mLostPacketNum++;
				result = true;
			} else {
				misLostPacket = false;
				mPrePacketNum = mPacketNum;
				// Accepted numbers run 0, 1, ..., 250, then 250 % 250 + 1 = 1, so 0 only ever
				// starts a transfer.
				mPacketNum = packetNum;
				mResponseIndex++;
				if (packetNum == 0)// head package
				{
					// Bit 7 of the second byte turns on an ack every tenth accepted packet.
					mNeedResponse = (packet[1] & 0x80) > 0;
					// the following 8 bytes hold the command
					byte[] commands = new byte[8];
					System.arraycopy(packet, 2, commands, 0, commands.length);
					parseCommands(commands);

					byte[] sizeBytes = new byte[4];
					System.arraycopy(packet, 10, sizeBytes, 0, sizeBytes.length);
					mDataSize = ZalvaZoAppUtils
							.byteArrayToBasicType(sizeBytes, 4);
					Log.i("ZalvaZo_Api_Wrist_Android", "valid package!! datasize="
							+ mDataSize + "  needRresponse: " + mNeedResponse);
					// Head payload starts after 14 bytes: offset 1 + 13 and length packet.length -
					// 1 - 13.
					packetDataLength -= (11 + 4 - 2);
					packetDataOffset += (11 + 4 - 2);

					Log.i("Test", "header datas: "
							+ ZalvaZoAppUtils.bytes2HexStr(packet));
				}

				Log.i("ZalvaZo_Api_Wrist_Android", "unpackPacket: currentPos= "
						+ mDataRecPos + " dataSize= " + mDataSize
						+ " packetNum= " + mPacketNum + " totalPacketNum= "
						+ mTotalPacketNum + " lostPacketTimes= "
						+ mLostPacketNum);

				if ((mDataRecPos <= mDataSize) && mDataSize >= 1) {
					// Clips the last packet to the declared size: with 100 declared, 90 received
					// and 17 in the packet, only 10 are parsed and the position reaches 100.
					if ((mDataRecPos + packetDataLength) >= mDataSize)
						packetDataLength = mDataSize - mDataRecPos;
					mDataRecPos += packetDataLength;
					parseDatas(packet, packetDataOffset, packetDataLength);
					mTotalPacketNum++;
					result = true;
				} else
					Log.e("ZalvaZo_Api_Wrist_Android", "invalid package: RecPos="
							+ mDataRecPos + "/" + mDataSize);
			}
		}
		return result;
	}

	@Override
	public boolean isComplete() {
		return (mDataRecPos == mDataSize) || (mDataSize == 0);
	}

	@Override
	public boolean isNeedResponse() {
		// Wraps the counter in place so it hits 0 on every tenth accepted packet; a finished
		// transfer always asks for an ack.
		mResponseIndex %= 10;
		return (mNeedResponse && (mResponseIndex == 0))
				|| (mDataRecPos == mDataSize);
	}

	@Override
	public int getTotalPacketNum() {
		return mTotalPacketNum;
	}

	@Override
	public int getTotalDataSize() {
		return mDataSize;
	}

	@Override
	public byte[] getResponseDatas() {
		// Ack is command 0, flag 64, last good packet number, then status 1 for a loss, 0xfe when
		// all data is in, else 0; the loss check also resets the ack counter.
		byte[] responseDatas = new byte[4];
		responseDatas[0] = 0;// cmd=0
		responseDatas[1] = 64;// ack flag
		responseDatas[2] = (byte) mPrePacketNum;
		if (isLostPacket())
			responseDatas[3] = 0x01;// send response=1
		else if (mDataRecPos == mDataSize)
			responseDatas[3] = (byte) 0xfe;// Transmission finished
		else
			responseDatas[3] = 0;
		Log.i("ZalvaZo_Api_Wrist_Android", "getResponseDatas: mPrePacketNum= "
				+ mPrePacketNum);
		return responseDatas;
	}

	@Override
	public UUID getResponseServiceUUid() {
		return ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE;
	}

	@Override
	public UUID getResponseCharacterUUid() {
		return ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_WRITE_DATA;
	}
}
