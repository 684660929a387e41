/*
 * Adapts a ZalvaZoSWatchDataPack to the BLE packet adapter interface by forwarding each call to
 * it. Whoever consumes the adapter drives the pack's packet loop and progress reports.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import cn.zalvazo.vigor.api.core.ZalvaZoBleDataPacketAdapter;

public class ZalvaZoSWatchDataPacketEntity implements ZalvaZoBleDataPacketAdapter {
	
	ZalvaZoSWatchDataPack mDataPacks;
	
	public ZalvaZoSWatchDataPacketEntity(ZalvaZoSWatchDataPack dataPacks)
	{
		mDataPacks = dataPacks;
	}
	

	@Override
	public int totalSize() {
		return mDataPacks.getTotalSize();
	}

	@Override
	public boolean hasNextPacket() {
		return mDataPacks.hasPackets();
	}

	@Override
	public byte[] getNextPacket() {
		return mDataPacks.getNextPacket();
	}

	@Override
	public int getProgress() {
		return mDataPacks.getProgress();
	}

}
