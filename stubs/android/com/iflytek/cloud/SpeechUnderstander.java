// Stand-in for iFlytek's SpeechUnderstander (not served by any registry): the speech service is not
// rebuilt; a session takes audio and ends with no understanding.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Callbacks come on the main thread. A stopped session that was given audio answers a result with
 * empty text ({"text":""}); one given no audio answers the no-speech error.
 */
public class SpeechUnderstander {

	private static final int ERROR_NO_SPEECH = 10118;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SpeechUnderstanderListener mListener;
	private boolean mUnderstanding;
	private long mAudioBytes;

	private SpeechUnderstander() {
	}

	public static SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
		SpeechUnderstander understander = new SpeechUnderstander();
		if (listener != null) {
			understander.mHandler.post(new Runnable() {
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return understander;
	}

	public void setParameter(String key, String value) {
	}

	public synchronized boolean isUnderstanding() {
		return mUnderstanding;
	}

	public synchronized void startUnderstanding(final SpeechUnderstanderListener listener) {
		mListener = listener;
		mUnderstanding = true;
		mAudioBytes = 0;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onBeginOfSpeech();
			}
		});
	}

	public synchronized void writeAudio(byte[] buffer, int offset, int length) {
		if (mUnderstanding && length > 0) {
			mAudioBytes += length;
		}
	}

	public synchronized void stopUnderstanding() {
		if (!mUnderstanding) {
			return;
		}
		mUnderstanding = false;
		final SpeechUnderstanderListener listener = mListener;
		final boolean heardAudio = mAudioBytes > 0;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onEndOfSpeech();
				if (heardAudio) {
					listener.onResult(new UnderstanderResult("{\"text\":\"\"}"));
				} else {
					listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
				}
			}
		});
	}
}
