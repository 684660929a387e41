package cn.zalvazo.vigor.api.callback;

/**
 * Receives a voice stream from the watch: its start, its frames, its end or its failure.
 */
public interface ZalvaZoBleAudioDatasInterface {

	void onAudioDatasStart();

	void onAudioDatas(byte[] datas);

	void onAudioDatasFinish();

	void onAudioDatasErr();
}
