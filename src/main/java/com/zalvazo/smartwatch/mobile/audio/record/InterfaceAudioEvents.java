/*
 * Callbacks marking the start and end of audio recording and playback; a finished recording passes
 * its file path.
 */
package com.zalvazo.smartwatch.mobile.audio.record;

public interface InterfaceAudioEvents {
	public void audioRecordDone(String filePath);
	public void audioRecordStarted();
	
	public void audioPlayeStarted();
	public void audioPlayeDone();
}
