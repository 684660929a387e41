/*
 * Splits outgoing data into 18-byte packets: a two-byte little-endian counter and 16 payload
 * bytes, or for the read-version command 16 payload bytes at offset 0 and two zero bytes. Data
 * comes from a caller's array or from a file streamed through a 1906-byte buffer that
 * fillTailDataBuffer and fillDataBuffers refill from mLastReadPosition as sending crosses its end.
 * The caller loops hasNextPacket and getNextPacket, and mCurSendPos drives completion, progress
 * and the buffer index.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataPacketAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Random;

public class ZalvaZoSWatchOadDataPackEntity implements ZalvaZoBleDataPacketAdapter {
	public final static int OAD_COMMAND_READ_VERSION = 1;
	public final static int OAD_COMMAND_WRITE_FILE = 2;

	final int PACKAGE_SIZE = 18;
	final int PAYLOAD_SIZE = PACKAGE_SIZE - 2;
	byte[] mData;
	byte[] mExternParam;
	int mCurPacketNum = 0;
	int mCurSendPos = 0;
	int mSize = 0;
	/**
	 * File offset for the next read; reset leaves it alone, so each read continues where the last
	 * one stopped.
	 */
	int mLastReadPosition = 0;

	int mCommandType = -1;// by default, invalid
	boolean isNormalPacket = true;
	boolean needResponse;
	boolean isReadFile = false;

	String mFileName = null;

	public ZalvaZoSWatchOadDataPackEntity() {
	}

	public ZalvaZoSWatchOadDataPackEntity(int commandType, byte[] data,
			int length) {
		super();
		initDataPackets(commandType, data, length);
		isReadFile = false;
	}

	public ZalvaZoSWatchOadDataPackEntity(int commandType, String fileName) {
		super();
		if (ZalvaZoStringUtils.isEmpty(fileName)) {
			mCurSendPos = 0;
			Log.w("ZalvaZo_Api_Wrist_Android",
					"ZalvaZoSWatchDataPack : fileName is null");
		}
		// An empty name is only logged; a missing file leaves size 0, so only the header-only
		// first packet is sent.
		File file = new File(fileName);
		int size = 0;
		if (file != null && file.exists()) {
			size = (int) file.length();
			Log.w("ZalvaZo_Api_Wrist_Android", "ZalvaZoSWatchDataPack file size : "
					+ size);
		} else {
			mCurSendPos = 0;
			Log.w("ZalvaZo_Api_Wrist_Android",
					"ZalvaZoSWatchDataPack file is not exist : " + fileName);
		}
		isReadFile = true;
		mFileName = fileName;
		// the file is sent through a ring buffer of this size
		initDataPackets(commandType, readDatasFromFile(file, 1906), size);
	}

	/**
	 * reset runs first because it sets mCommandType to -1. Sizes above 10 << 20 = 10,485,760 bytes
	 * become 0, and a null array leaves mSize unchanged.
	 */
	private void initDataPackets(int commandType, byte[] data, int length) {
		reset();
		this.mCommandType = commandType;
		if (data != null) {
			this.mSize = length;
			if (data == null || length > (10 << 20)) {
				Log.w("ZalvaZo_Api_Wrist_Android",
						"Data size is too big! the max data size surpposed is  "
								+ (10 << 20));
				mSize = 0;
			}
		}
		this.mData = data;
		Log.i("ZalvaZo_Api_Wrist_Android", "Pack new data, dataSize= " + mSize);
	}

	/**
	 * Overwrites the last length bytes of the buffer with the next length bytes of the file.
	 */
	private void fillTailDataBuffer(int length) {// refill the tail of mData from the file
		if (mData != null) {
			if (isReadFile) {
				if (length > 0) {
					File file = new File(mFileName);
					byte[] bytes = readDatasFromFile(file, length);
					if (bytes != null) {
						for (int i = 0; i < bytes.length; i++) {
							mData[(mData.length - length) + i] = bytes[i];
						}
					}
				}
			}
		}
	}

	private void fillDataBuffers() {// refill the head of mData from the file
		if (mData != null && mData.length > 0) {
			// When the send position is within 17 bytes of the buffer end, reads curPos more file
			// bytes into the buffer start.
			int curPos = mCurSendPos % mData.length;
			if (isReadFile) {
				if ((curPos + PACKAGE_SIZE - 1) >= mData.length) {// the rest of
																	// the buffer may
																	// not hold a
																	// whole package
					File file = new File(mFileName);
					byte[] bytes = readDatasFromFile(file, curPos);
					if (bytes != null) {
						for (int i = 0; i < bytes.length; i++) {
							mData[i] = bytes[i];
						}
					}
				}
			}
		}
	}

	private byte[] readDatasFromFile(File file, int readLength) {
		// One read into a zeroed array: a short read or failure leaves trailing zeros, and
		// mLastReadPosition advances only by the bytes read.
		byte[] bytes = new byte[readLength];
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			raf.seek(mLastReadPosition);
			int len = 0;
			int temp = raf.read(bytes);
			if (temp != -1) {
				len += temp;
			}
			mLastReadPosition += len;
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public void setAckResponse() {
		isNormalPacket = false;
	}

	public void setNeedResponse(boolean need) {
		needResponse = need;
	}

	public void reset() {
		mCurPacketNum = 0;
		mCurSendPos = -1; // -1,the first command packet
		isNormalPacket = true;
		needResponse = false;
		mCommandType = -1;
		updateRate = 0;
		rate = 0;

		isNormalPacket = true;
		needResponse = false;
	}

	public boolean isComplete() {
		return mCurSendPos >= mSize;
	}

	public boolean hasPackets() {
		// mCurSendPos starts at -1, so even with mSize 0 one packet is pending; the first
		// getNextPacket sends it and moves the position to 0.
		return mCurSendPos < mSize;
	}

	public int getTotalSize() {
		return mSize;
	}

	private int updateRate = 0;
	private Random updateRandom = new Random();

	private int rate;

	@Override
	public int getProgress() {
		int ret = -1;
		int progress = 0;
		if (mSize > 0) {
			// Same throttled report as the receiving side: -1 unless the random threshold allows
			// or the last byte is sent.
			progress = (mCurSendPos * 100) / mSize;
			if ((updateRate == 0) || (progress - rate > updateRate)
					|| (mCurSendPos == mSize)) {
				rate = updateRandom.nextInt(3);
				updateRate += rate;

				ret = progress;
			}
		}
		return ret;
	}

	@Override
	public byte[] getNextPacket() {
		int offset = 0, packetDataLength = PAYLOAD_SIZE;
		byte[] payload = new byte[PACKAGE_SIZE];
		if (mCommandType != OAD_COMMAND_READ_VERSION) {
			// Only two bytes are stored, so the counter wraps after 65535.
			payload[0] = (byte) mCurPacketNum;
			payload[1] = (byte) (mCurPacketNum >> 8);
			offset = 2;
		}
		if (mCurSendPos == -1)
			mCurSendPos = 0;
		int remaindDataSize = mSize - mCurSendPos;
		if (remaindDataSize > 0) {
			if (remaindDataSize <= PAYLOAD_SIZE)
				packetDataLength = remaindDataSize;
			// Wrap example with the 1906-byte buffer: at position 1900, 6 bytes come from the tail
			// and 10 from the start, the position advances 6 then 10, and the tail gets 6 new file
			// bytes. A packet ending exactly at the buffer end also takes this branch, copying 0
			// bytes from the start.
			if (((mCurSendPos % mData.length) + packetDataLength) < mData.length) {
				System.arraycopy(mData, mCurSendPos % mData.length, payload,
						offset, packetDataLength);
			} else {
				int length = mData.length - (mCurSendPos % mData.length);
				System.arraycopy(mData, mCurSendPos % mData.length, payload,
						offset, length);
				mCurSendPos += length;
				System.arraycopy(mData, mCurSendPos % mData.length, payload,
						offset + length, packetDataLength - length);
				packetDataLength -= length;
				fillTailDataBuffer(length);
			}
			mCurSendPos += packetDataLength;
			mCurPacketNum++;
		}
		fillDataBuffers();
		Log.i("ZalvaZo_Api_Wrist_Android", "Packet " + (mCurPacketNum - 1) + " "
				+ ZalvaZoAppUtils.bytes2HexStr(payload));
		return payload;
	}

	public void setExternParm(byte[] extern) {
		this.mExternParam = extern;
	}

	@Override
	public int totalSize() {
		return getTotalSize();
	}

	@Override
	public boolean hasNextPacket() {
		return hasPackets();
	}
}
