package cn.zalvazo.vigor.api.core;

/**
 * each ble device has it's owner packet logic.
 * it is used to pack the data sent to your device.
 * support multi-packet and single packet protocol
 *
 */

public interface ZalvaZoBleDataPacketAdapter {

    /**
     * @return the packet size.
     */
    int   totalSize();

    /**
     * @return true if there are some packet left
     */
    public boolean hasNextPacket();


    /**
     * get next packet with protocol framework
     */
    public byte[] getNextPacket();

    /**
     * get progress
     */
    public int getProgress();
}
