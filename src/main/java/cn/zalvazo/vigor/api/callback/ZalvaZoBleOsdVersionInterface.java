package cn.zalvazo.vigor.api.callback;

/**
 * Receives the version packet the watch answers a firmware version read with.
 */
public interface ZalvaZoBleOsdVersionInterface {

	void onOsdVersionRead(byte[] packet);
}
