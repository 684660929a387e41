/*
 * Drives an iFlytek SpeechUnderstander fed with written audio and reports through one
 * VoiceRecognizeListener. Audio comes either chunk by chunk through writeaudio, between
 * startlistener and stopListener, or from a WAV file that recognizeWavFile streams on a worker
 * thread. Results from the SDK pass through handleResult, which parses them with VoiceUnstander
 * and forwards the text and the field map.
 */
package com.zalvazo.voice;

import android.content.Context;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoiceRecognizer {
	private final String TAG = "VoiceRecognizer";
	private static VoiceRecognizer instance;
	SpeechUnderstander mSpeechUnderstander;
	VoiceUnstander mVoiceUnstander;
	VoiceRecognizeListener mVoiceRecognizeListener;
	private boolean isRunning = false;
	
	private InitListener speechUnderstanderListener = new InitListener() {
		
		@Override
		public void onInit(int code) {	
			Log.d(TAG, "speechUnderstanderListener init() code = " + code);
			
		}
	};

	/**
	 * Errors other than 10118 are only logged; no listener call is made for them.
	 */
	private SpeechUnderstanderListener mRecognizerListener = new SpeechUnderstanderListener() {
		
		@Override
		public void onVolumeChanged(int arg0) {
			Log.d(TAG, "onVolumeChanged：" + arg0);
			if (mVoiceRecognizeListener != null)
				mVoiceRecognizeListener.onVolumeChanged(arg0);
		}
		
		@Override
		public void onResult(final UnderstanderResult arg0) {
			Log.d(TAG, "onResult " + arg0.getResultString());
			handleResult(arg0.getResultString());
		}
		
		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech");
		}
		
		@Override
		public void onBeginOfSpeech() {
			Log.d(TAG, "onBeginOfSpeech");
		}
		
		@Override
		public void onError(SpeechError errorCode) {
			Log.d(TAG, "onError Code：" + errorCode.getErrorCode());
	        switch (errorCode.getErrorCode()) {
			case 10118: // no speech detected
				if (mVoiceRecognizeListener != null)
					mVoiceRecognizeListener.onError(404, "你好像没有说话");
				break;
			}
		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, String msg) {
			
		}
	};
	
	
	public VoiceRecognizer(Context conext) {
		mSpeechUnderstander = SpeechUnderstander.createUnderstander(conext.getApplicationContext(),speechUnderstanderListener);
		mVoiceUnstander = new VoiceUnstander();
	}
	
	public static VoiceRecognizer instance(Context conext){
		// Only the first call builds the object; contexts passed later are ignored.
		if(instance == null)
			instance = new VoiceRecognizer(conext.getApplicationContext());
		return instance;
	}
	
	public void setListener(VoiceRecognizeListener listener){
		mVoiceRecognizeListener = listener;
	}
	
	public void startlistener(){
		// Any session still running is stopped first, so each call starts a fresh session with the
		// parameters below.
		if(mSpeechUnderstander.isUnderstanding())
			mSpeechUnderstander.stopUnderstanding();
	
		mSpeechUnderstander.setParameter("language", "zh_cn");
		mSpeechUnderstander.setParameter("asr_ptt", "1");
		// The SDK is told the audio is sampled at 8000 Hz. Bytes from writeaudio and from WAV
		// files are passed as they are.
		mSpeechUnderstander.setParameter("sample_rate", "8000");
		
		// audio is supplied through writeAudio
		mSpeechUnderstander.setParameter("audio_source", "-1");
		mSpeechUnderstander.startUnderstanding(mRecognizerListener);
		Log.d(TAG, "startlistener");
	}
	
	public void stopListener(){
		// onRecognizeStop fires on every call whenever a listener is set, even if no session was
		// running.
		mSpeechUnderstander.stopUnderstanding();
		if (mVoiceRecognizeListener != null)
			mVoiceRecognizeListener.onRecognizeStop();
		Log.d(TAG, "stopListener");
	}
	
	
	public void writeaudio(byte[] pcmBytes, int offset, int length){
		mSpeechUnderstander.writeAudio(pcmBytes, offset, length);
	}
	
	public void recognizeWavFile(final File f){
		// While a file is being streamed, further calls only log a warning, and their file is not
		// recognized.
		if(isRunning){
			Log.w(TAG, "voice recognizer is busy!");
		}else{
			if (mVoiceRecognizeListener != null)
				mVoiceRecognizeListener.onRrecognizeStart();
			new Thread(new Runnable() {
				
				public void run() {
					isRunning = true;
					startlistener();
					byte[] buff = new byte[1024];
					try {
						int length;
						FileInputStream in = new FileInputStream(f);
						// skip the WAV header
						in.skip(44);
						while((length = in.read(buff, 0, 1024)) != -1){
							writeaudio(buff, 0, length);
							// The file is read 1024 bytes at a time with a 40 ms pause after each
							// write, so streaming takes at least 40 ms per block.
							Thread.sleep(40);
						}
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Also reached after an IOException or InterruptedException, so the session is
					// stopped and the busy flag is cleared even when the file cannot be read.
					stopListener();
					isRunning = false;
				}
			}).start();
		}
	}
	
	/**
	 * The listener gets the same mEvent map each time. The next result clears and refills it, so a
	 * listener must copy the map to keep its values.
	 */
	private void handleResult(String result){
		mVoiceUnstander.unstandText(result);
		if (mVoiceRecognizeListener != null){
			mVoiceRecognizeListener.onResult(mVoiceUnstander.content);
			mVoiceRecognizeListener.onEvent(mVoiceUnstander.mEvent);
		}
		Log.d(TAG, "voiceUnstand : "+ mVoiceUnstander.toString());
	}

}
