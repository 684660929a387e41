/*
 * Checks that packets built by ZalvaZoSWatchDataPack are read back correctly by
 * ZalvaZoSWatchDataUnPacketEntity. Each test packs a body, splits it into packets with pack(), and
 * feeds them to the unpacker. It then checks the packet header bytes, what reached the callback,
 * and the reply the unpacker builds. Every test runs on a fresh instance, so the shared fields
 * mRecords and mRaw start empty each time.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet layout shared by the app's packer and unpacker, as the watch jobs use it. */
@RunWith(RobolectricTestRunner.class)
public class WatchPacketTest {

	/**
	 * Parsed records as one-line strings, in callback order, so a whole reply can be compared
	 * against a single expected string.
	 */
	private final List<String> mRecords = new ArrayList<String>();
	/**
	 * Concatenates every chunk passed to onDatasReceived, so the first test can compare the
	 * reassembled bytes with the original body.
	 */
	private final ByteArrayOutputStream mRaw = new ByteArrayOutputStream();

	private final ZalvaZoHealthDatasInterface mCallback = new ZalvaZoHealthDatasInterface() {
		public void onDatasReceived(byte[] datas) {
			mRaw.write(datas, 0, datas.length);
		}

		public void onSportDataReceived(int totalSize, int stepValue, int sportState, long timeStamp, int durationTime) {
			mRecords.add("sport " + stepValue + " " + sportState + " " + timeStamp + " " + durationTime);
		}

		public void onSleepDataReceived(int totalSize, int durationTime, int sleepLevel, long timeStamp) {
			mRecords.add("sleep " + durationTime + " " + sleepLevel + " " + timeStamp);
		}

		public void onHeartRateDataReceived(int totalSize, int rateValue, long timeStamp) {
			mRecords.add("hr " + rateValue + " " + timeStamp);
		}

		public void onBatteryLevelReceived(int batteryLevel) {
		}

		public void onSysControlReceived(int commandType, int sysControlType, int value, byte[] externParams) {
			// externParams is read back as a 4-byte value, the same width that setExternParm is
			// given in the first test.
			mRecords.add("control " + commandType + " " + sysControlType + " " + value + " "
					+ ZalvaZoAppUtils.byteArrayToBasicType(externParams, 4));
		}
	};

	/**
	 * getNextPacket runs before hasPackets is checked, so the list always holds at least the head
	 * packet.
	 */
	private static List<byte[]> pack(ZalvaZoSWatchDataPack pack) {
		List<byte[]> packets = new ArrayList<byte[]>();
		do {
			packets.add(pack.getNextPacket());
		} while (pack.hasPackets());
		return packets;
	}

	/**
	 * Builds one 8-byte record: kind at byte 0, local seconds at bytes 1 to 4, extra at byte 5,
	 * and the first two bytes of int2Bytes(value) at bytes 6 and 7.
	 */
	private static byte[] record(int kind, int localSeconds, int extra, int value) {
		byte[] r = new byte[8];
		r[0] = (byte) kind;
		System.arraycopy(ZalvaZoAppUtils.int2Bytes(localSeconds), 0, r, 1, 4);
		r[5] = (byte) extra;
		System.arraycopy(ZalvaZoAppUtils.int2Bytes(value), 0, r, 6, 2);
		return r;
	}

	@Test
	public void requestLayoutIsWhatTheUnpackerReads() throws Exception {
		byte[] body = new byte[40];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 7);
		}
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(0xff, 0x80, 0, body, body.length);
		pack.setExternParm(ZalvaZoAppUtils.int2Bytes(123456789));
		List<byte[]> packets = pack(pack);
		// A 40-byte body is expected to give a 20-byte head packet plus two more. Byte 0 of each
		// packet is its index (0, then 1).
		assertEquals(3, packets.size());
		byte[] head = packets.get(0);
		assertEquals(20, head.length);
		assertEquals(0, head[0]);
		assertEquals((byte) 0xff, head[2]);
		assertEquals(ZalvaZoSWatchCommands.COMMAND_WRITE_OPERATION, head[3] & 0xff);
		// The extern parameter travels in bytes 6 to 9 of the head packet.
		assertEquals(123456789, ZalvaZoAppUtils.byteArrayToBasicType(new byte[] { head[6], head[7], head[8], head[9] }, 4));
		assertEquals(1, packets.get(1)[0]);

		ZalvaZoSWatchDataUnPacketEntity unpack = new ZalvaZoSWatchDataUnPacketEntity();
		unpack.setZalvaZoHealthDatasInterface(mCallback);
		for (byte[] p : packets) {
			assertTrue(unpack.unpackPacket(p));
		}
		assertEquals(0xff, unpack.mCommandType);
		assertEquals(body.length, unpack.getTotalDataSize());
		assertTrue(unpack.isComplete());
		assertArrayEquals(body, mRaw.toByteArray());
	}

	@Test
	public void healthReplyYieldsItsRecords() throws Exception {
		// Zone offset in whole minutes, converted to seconds; for UTC+8, 28800000 / 60000 = 480,
		// and 480 * 60 = 28800. The records store t + offset, while the callbacks are expected to
		// report plain t.
		int offset = TimeZone.getDefault().getRawOffset() / 60000 * 60;
		int t = 1700000000;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(record(0x01, t + offset, 30, 1200));
		// The expected list has no line for this record.
		stream.write(record(0x85, t + offset, 0, 9));
		stream.write(record(0x42, t + 1800 + offset, 0, 600));
		stream.write(record(0x80, t + 3600 + offset, 0, 72));
		byte[] body = stream.toByteArray();
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(2, 0xff, 0, body, body.length);
		pack.setNeedResponse(true);

		ZalvaZoSWatchDataUnPacketEntity unpack = new ZalvaZoSWatchDataUnPacketEntity();
		unpack.setZalvaZoHealthDatasInterface(mCallback);
		for (byte[] p : pack(pack)) {
			unpack.unpackPacket(p);
		}
		// The control entry comes first. The sport entry's durationTime, 30, is the extra byte of
		// its record.
		assertEquals("[control 2 255 0 0, sport 1200 1 " + t + " 30, sleep 600 2 " + (t + 1800) + ", hr 72 " + (t + 3600) + "]",
				mRecords.toString());
		assertTrue(unpack.isComplete());
		assertTrue(unpack.isNeedResponse());
		assertEquals((byte) 0xfe, unpack.getResponseDatas()[3]);
	}

	@Test
	public void lostPacketIsReportedInTheAck() throws Exception {
		// Ten 8-byte records, so there are enough packets that packet 2 can be skipped while
		// packet 3 is still fed in.
		byte[] body = new byte[8 * 10];
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(2, 0xff, 0, body, body.length);
		List<byte[]> packets = pack(pack);
		ZalvaZoSWatchDataUnPacketEntity unpack = new ZalvaZoSWatchDataUnPacketEntity();
		unpack.unpackPacket(packets.get(0));
		unpack.unpackPacket(packets.get(1));
		unpack.unpackPacket(packets.get(3));
		byte[] ack = unpack.getResponseDatas();
		assertEquals(0, ack[0]);
		assertEquals(0x40, ack[1]);
		assertEquals(1, ack[2]);
		assertEquals(1, ack[3]);
		assertFalse(unpack.isComplete());
	}
}
