/*
 * Splits a payload, taken from a byte array or streamed from a file, into 20-byte packets for the
 * watch. The first packet carries a flag byte, an 8-byte command header and the total size, and
 * every packet starts with a packet number. In file mode mData is a 1906-byte window used as a
 * ring buffer: send positions map into it by modulo, and spent slots are refilled by reading the
 * file in order from mLastReadPosition. Callers loop on hasPackets and getNextPacket. The flag and
 * command setters must be called after construction, because the constructors run reset.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Random;

public class ZalvaZoSWatchDataPack {

	final int PACKAGE_SIZE = 20; 
	/**
	 * One byte of each packet holds the packet number, leaving 19 for data. The first packet gives
	 * up 13 more to its header (1 flag + 8 command + 4 size), leaving 6.
	 */
	final int PAYLOAD_SIZE = PACKAGE_SIZE-1; 

	byte [] mData;  //数据
	int mCurPacketNum = 0;  //当前包序号
	int mCurSendPos = 0;  //当前发送位置
	int mSize = 0;  //数据大小
	int mLastReadPosition = 0;  //最后读位置

	int mCommandType = -1;  //命令类型
	int mCommandType2 = -1;  //命令类型
	
	int mSysControlType = -1;  //系统控制类型
	int mSysControlValue = -1;  //系统控制值

	boolean isNormalPacket  = true;  //是否为普通包
	byte  []mExternParam;  //扩展参数
	boolean needResponse;  //是否需要响应
	boolean isReadFile = false;  //是否读文件
	String mFileName = null;  //文件名

	/**
	 * 从文件中读取数据来填充数据包
	 * @param commandType 命令类型
	 * @param sysControlType 系统控制类型
	 * @param sysControlValue 系统控制值
	 * @param fileName 文件路径
	 */
	public ZalvaZoSWatchDataPack(int commandType, int sysControlType,int sysControlValue, String fileName)
	{
		int dataSize = 0;
		
		if(ZalvaZoStringUtils.isEmpty(fileName))
		{
			mCurSendPos = 0;
			Log.w("ZalvaZo_Api_Wrist_Android", "ZalvaZoSWatchDataPack : fileName is null");
		}

		File file = new File(fileName);
		if(file == null || !file.exists())
		{
			mCurSendPos = 0;
			Log.w("ZalvaZo_Api_Wrist_Android", "ZalvaZoSWatchDataPack file is not exist : " + fileName);
		}else
		{
			dataSize = (int) file.length();
			Log.w("ZalvaZo_Api_Wrist_Android", "ZalvaZoSWatchDataPack file size : " + dataSize);
		}

		//需要从文件中读取数据来填充数据
		isReadFile = true;
		mFileName = fileName;
		// Only this many file bytes are held at once, so mData.length is 1906 while mSize is the
		// whole file length.
		int bufferSize = 1906;

		byte [] data = readDatasFromFile(file, bufferSize);
		// isReadFile is set before this call, and reset does not clear it.
		initDataPackets(commandType, sysControlType,sysControlValue, data, dataSize);

	}
	/**
	 * 从缓冲区取数据来填充数据包
	 * @param commandType 命令类型
	 * @param sysControlType 系统控制类型
	 * @param sysControlValue 系统控制值
	 * @param data 数据
	 * @param dataSize 数据大小
	 */
	public ZalvaZoSWatchDataPack(int commandType, int sysControlType,int sysControlValue, byte []data, int dataSize)
	{
		initDataPackets(commandType, sysControlType,sysControlValue, data, dataSize);
		isReadFile = false;


	}
	public ZalvaZoSWatchDataPack() {
	}

	//设置命令类型、系统控制类型、系统控制值、数据、数据大小
	private void initDataPackets(int commandType, int sysControlType,int sysControlValue, byte []data, int dataSize)
	{
		reset();
		mCommandType = commandType;
		mSysControlType = sysControlType;
		mSysControlValue = sysControlValue;

		if(data != null )
		{
			mSize = dataSize;

			// A payload over 10 MiB (10485760 bytes) gets mSize 0, so only the header packet is
			// sent, and it reports a size of 0.
			if(data == null || dataSize > 10*1024*1024)
			{
				Log.w("ZalvaZo_Api_Wrist_Android", "Data size is too big! the max data size surpposed is  " + 10*1024*1024);
				mSize = 0; //Set the mSize to be 0, to avoid being sent any byte
			}
		}
		mData = data;
		Log.i("ZalvaZo_Api_Wrist_Android", "Pack new data, dataSize= " + mSize);
	}
	/**
	 * After a packet wraps past the buffer end, reads the next `readed` file bytes into the last
	 * `readed` slots of mData, which are the slots that packet just consumed.
	 */
	private void fillTailDataBuffer(int readed)
	{
		if(mData != null && isReadFile && readed > 0){
			byte [] newDatas = readDatasFromFile(new File(mFileName), readed);
			if(newDatas != null)
			{
				//拷贝数据
				for(int i = 0; i < newDatas.length; i++)
				{
					mData[mData.length - readed + i] = newDatas[i];
				}
			}
		}
	}

	/**
	 * When the next packet would reach the buffer end (startPos + 19 >= length), refills slots 0
	 * to startPos-1, already sent, with the next startPos file bytes. Example: with length 1906
	 * and position 1890, 1890 new bytes go into slots 0–1889.
	 */
	private void fillDataBuffers(){
		if(mData!= null && mData.length > 0)
		{
			int startPos = mCurSendPos%mData.length;
			//判断剩余数据对否不够填充一个新的PACKAGE_SIZE， 如果不够填充一个新的PACKAGE_SIZE，从文件中读数据来填充
			if(isReadFile && startPos + PACKAGE_SIZE-1 >= mData.length){
				byte [] newDatas = readDatasFromFile(new File(mFileName), startPos);
				if(newDatas != null){
					//拷贝数据
					for(int i = 0; i < newDatas.length; i++)
					{
						mData[i] = newDatas[i];
					}
				}
			}
		}
	}

	/**
	 * 从上次读取的位置开始读取文件数据
	 * @param file 文件
	 * @param size 读取的字节数
	 * @return 大小为size的缓冲区
	 */ 
	private byte[] readDatasFromFile(File file, int size)
	{
		// Returns a size-byte array. Bytes the file could not supply, or all of them if opening or
		// reading fails, stay zero. mLastReadPosition advances only by the bytes actually read.
		byte [] data = new byte[size];

		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(file, "r");
			raf.seek(mLastReadPosition); //定位文件记录指针
			int readed = 0;
			int actualReadSize = 0;
			actualReadSize = raf.read(data);
			if(actualReadSize != -1){
				readed += actualReadSize;
			}
			mLastReadPosition += readed;
			raf.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	public void setAckResponse()
	{
		// Sets the 0x40 bit of the first packet's flag byte, while setNeedResponse controls the
		// 0x80 bit.
		isNormalPacket = false;
	}

	public void setNeedResponse(boolean need)
	{
		needResponse = need;
	}

	public void setCommandType2(int command)
	{
		mCommandType2 = command;
	}
	public void reset()
	{
		mCurPacketNum = 0;
		// -1 marks that the header has not been sent; getNextPacket moves it to 0. It also makes
		// hasPackets true when mSize is 0, so an empty payload still yields one header packet.
		mCurSendPos = -1;
		isNormalPacket = true;
		needResponse = false;	

		mCommandType = -1;
		mSysControlType = -1;
		mSysControlValue = -1;
		updateRate = 0;
		rate = 0;
		isNormalPacket = true;
		needResponse = false;
		// mExternParam is not cleared here, so it carries over between payloads.
		mCommandType2 = ZalvaZoSWatchCommands.COMMAND_WRITE_OPERATION;
	}
	public boolean isComplete()
	{
		return mCurSendPos >= mSize;
	}
	public boolean hasPackets()
	{
		return  mCurSendPos < mSize;
	}
	/**
	 * @return total datas 
	 */
	public int getTotalSize()
	{
		return mSize;
	}
	public int getProgress()
	{
		// Returns -1 when there is nothing to report, otherwise the percent sent.
		int texProgress = -1;
		if(mSize > 0){

			int thisProgress = 0;
			// Under the 10 MiB cap, mCurSendPos*100 stays at most 1048576000, inside int range.
			thisProgress = mCurSendPos*100/mSize;
			// Reports on the first call (updateRate 0), at the end, or when the percent exceeds
			// updateRate + rate. Each report draws a new rate of 0–2 and adds it to updateRate.
			// Example: if the first draw is 2, updateRate becomes 2 and the next report needs more
			// than 4%.
			if (updateRate == 0 || thisProgress - rate > updateRate || mCurSendPos == mSize) 
			{
				rate = updateRandom.nextInt(3);
				updateRate += rate;
				texProgress = thisProgress;
			}
			
		}
		return texProgress;
	}


	private int rate;
	private Random updateRandom = new Random();
	private int updateRate = 0;
	/**
	 * sendPos 字节对应到mData的位置计算方式  sendPos%mData.length 
	 * @return return 20 bytes
	 */
	public byte[] getNextPacket()
	{
		byte []packet = new byte[PACKAGE_SIZE];
		int payloadSize = PAYLOAD_SIZE;
		int dataOffset = 1;
		int remaindDataSize = 0;
		byte packetType = 0;

		packet[0] = (byte) mCurPacketNum;

		// First packet layout: byte 0 holds number 0, byte 1 the flags, bytes 2–9 the command
		// payload, bytes 10–13 mSize, and bytes 14–19 the first six data bytes.
		if(mCurPacketNum == 0) //first package
		{
			packetType |= (isNormalPacket ? 0 : 0x40);
			packetType |= (needResponse ? 0x80 : 0);

			packet[dataOffset] = packetType;
			dataOffset += 1;
			byte []commandPayload = getCommandPayload();
			System.arraycopy(commandPayload, 0, packet, dataOffset, commandPayload.length);
			dataOffset += commandPayload.length;
			
			byte[] dataSizeArr = ZalvaZoAppUtils.int2Bytes(mSize);
			System.arraycopy(dataSizeArr, 0, packet, dataOffset, 4);
			dataOffset += 4;
			
			payloadSize = PACKAGE_SIZE - dataOffset;
		}
		if(mCurSendPos == -1) //如果是第一包数据，偏移调整到0
		{
			mCurSendPos = 0;
		}
		remaindDataSize = mSize - mCurSendPos; //该数据包中还未发送的数据大小
		
		if( remaindDataSize > 0)
		{
			int packetSize = remaindDataSize <= payloadSize ? remaindDataSize : payloadSize; //该数据包中的数据大小
			//判断本包数据是否越过缓冲区末尾
			if(mCurSendPos%mData.length + packetSize < mData.length){

				System.arraycopy(mData, mCurSendPos%mData.length,  packet, dataOffset, packetSize);

			}else
			{
				// Here the chunk reaches the buffer end. The tail is copied first, then the rest
				// from slot 0, and then the tail is refilled from the file. Example: with length
				// 1906, position 1900 and 19 bytes, 6 come from slots 1900–1905 and 13 from slots
				// 0–12. Because the test above is strict, a chunk ending exactly at the end also
				// comes here, with an empty second copy.
				int firstWrite = mData.length - mCurSendPos%mData.length;
				System.arraycopy(mData, mCurSendPos%mData.length,  packet, dataOffset, firstWrite);
				mCurSendPos += firstWrite;
				System.arraycopy(mData, mCurSendPos%mData.length,  packet, dataOffset + firstWrite, packetSize - firstWrite);
				// mCurSendPos already moved by firstWrite, so only the remainder is added below.
				packetSize -= firstWrite;
				fillTailDataBuffer(firstWrite);
			}   

			mCurSendPos += packetSize;
			// Numbers run from 1 to 250 and then wrap back to 1, since 250%250+1 = 1. Packet
			// number 0 only marks the first packet.
			mCurPacketNum = mCurPacketNum%250 +1; 
		}
		fillDataBuffers();


		Log.i("ZalvaZo_Api_Wrist_Android", "Packet: " + ZalvaZoAppUtils.bytes2HexStr(packet));
		return packet;
	}

	public void setExternParm(byte [] parm)
	{
		mExternParam = parm;
	}
	private byte[] getCommandPayload()
	{
		byte [] byteCommand = new byte[8];
		byteCommand[0] = (byte) mCommandType;
		byteCommand[1] = (byte) mCommandType2;
		byteCommand[2] = (byte) mSysControlType;
		byteCommand[3] = (byte) mSysControlValue;
		
		if(mExternParam != null){
			// mExternParam needs at least 4 bytes or arraycopy throws, and only its first 4 are
			// used. Fields left at -1 go out as 0xFF.
			System.arraycopy(mExternParam, 0, byteCommand, 4, 4);
		}
		return byteCommand;
	}
}
