/*
 * Callbacks that VoiceRecognizer uses to report parsed text, volume, errors, start and stop, and
 * the parsed field map.
 */
package com.zalvazo.voice;

import java.util.HashMap;

public interface VoiceRecognizeListener {
	public void onResult(String text);
	public void onVolumeChanged(int volume);
	public void onError(int errorCode, String des);
	public void onRrecognizeStart();
	public void onRecognizeStop();
	public void onEvent(HashMap<String, String> event);
}
