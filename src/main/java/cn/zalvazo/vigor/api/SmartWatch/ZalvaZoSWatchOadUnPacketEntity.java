/*
 * Receives the watch's reply as one unframed packet: unpackPacket logs it as hex, hands the raw
 * bytes to onOsdVersionRead and returns false. The other methods describe a one-shot exchange that
 * is always complete, never needs or builds an ack, and reports zero packets, size and progress.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleOsdVersionInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataUnPacketAdapter;

import java.util.UUID;

public class ZalvaZoSWatchOadUnPacketEntity implements ZalvaZoBleDataUnPacketAdapter {
	private ZalvaZoBleOsdVersionInterface mCallback;
	
	public ZalvaZoSWatchOadUnPacketEntity(ZalvaZoBleOsdVersionInterface callBack) {
		super();
		mCallback = callBack;
	}

	@Override
	public boolean unpackPacket(byte[] packet) {
		StringBuilder stringBuilder = new StringBuilder();
		// packet must be non-null, since its length is read before any check.
		for(int i=0;i<packet.length;i++){
			stringBuilder.append(String.format("0x%02x ", packet[i]));
		}
		Log.i("ZalvaZo_Api_Wrist_Android", "recv Test Data : "+stringBuilder.toString());
		if(mCallback != null)
			mCallback.onOsdVersionRead(packet);
		return false;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public boolean isNeedResponse() {
		return false;
	}

	@Override
	public boolean isLostPacket() {
		return false;
	}

	@Override
	public int getTotalPacketNum() {
		return 0;
	}

	@Override
	public int getProgress() {
		return 0;
	}

	@Override
	public int getTotalDataSize() {
		return 0;
	}

	@Override
	public byte[] getResponseDatas() {
		return null;
	}

	@Override
	public UUID getResponseServiceUUid() {
		return null;
	}

	@Override
	public UUID getResponseCharacterUUid() {
		return null;
	}

}
