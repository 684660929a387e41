/*
 * Static native bindings to the vacodec-jni library that decode audio packets and write them to a
 * WAV file at the path set with setWavPath.
 */
package com.zalvazo.voice;

import android.util.Log;

public class audioDecode {
	static {
		Log.i("audioDecode", "load lib");
		System.loadLibrary("vacodec-jni");
	}

	public audioDecode()
	{
		Log.i("audioDecode", "load audioDecode");
	}
	public static native byte[] decode(byte[] buf, byte len);
	
	public static native void decodeAudio2Wav(byte[] buf);
	
	public static native void setWavPath(String path);

}
