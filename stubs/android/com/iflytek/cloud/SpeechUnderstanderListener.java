// Stand-in for iFlytek's SpeechUnderstanderListener (not served by any registry): the callbacks of
// one understanding session, as the app implements them.
package com.iflytek.cloud;

public interface SpeechUnderstanderListener {

	void onVolumeChanged(int volume);

	void onResult(UnderstanderResult result);

	void onEndOfSpeech();

	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, String msg);
}
