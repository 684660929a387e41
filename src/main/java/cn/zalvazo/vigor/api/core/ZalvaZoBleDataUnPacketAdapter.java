package cn.zalvazo.vigor.api.core;

import java.util.UUID;

/**
 * each ble device has it's owner packet logic.
 * it is used to unpack the data from your device.
 * support multi-packet and single packet protocol
 *
 */

public interface ZalvaZoBleDataUnPacketAdapter {

    /*set one packet to the unpacket(maybe ,it only include the packet context,and soon)
    *@param data:the sub packet
    * @return:false if the bytes is not contain a valid data packet.
    * */
    public boolean 	unpackPacket(byte[] data);

    /*true is the packet is complete */
    public 	boolean isComplete();

    /*check whether get all the packet*/
    public boolean isLostPacket();
    /*get the complete data*/
    public byte[] getResponseDatas();
    /*get response service uuid*/
    public UUID getResponseServiceUUid();
    /**
     * Returns the characteristic UUID that goes with getResponseServiceUUid. A caller needs both,
     * since a GATT characteristic is looked up inside its service and not by its own UUID alone.
     */
    public UUID getResponseCharacterUUid();
    /*get the total packet size(include the packet protocol data size)*/
    public int getTotalDataSize();
    /*has the multipacket,can use it to calverate the total packet num and the progress*/
    public int getTotalPacketNum();
    /**
     * get progress
     */
    public int getProgress();
    /**
     * whether a response is needed
     */
    public boolean isNeedResponse();

}
