/*
 * Turns incoming audio packets into numbered WAV files and hands each finished file to the voice
 * recognizer. handleAudioPacket posts each packet to a Handler. analysisAudioPacketHeader then
 * sorts it by the low three bits of its first byte: type 1 is audio data, and type 0 with 16 and
 * 0x80 at indexes 2 and 3 is a start or stop marker. handleAudioEvent opens a new WAV path on
 * start, passes data packets and accepted markers to the native WAV writer, and on stop sends the
 * file for recognition. mIsAudioStarting keeps starts and stops paired.
 */
package com.zalvazo.voice;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class AudioMessageHandler {
	private final String TAG = "AudioMessageHandler";
	private final String AUDIO_PATH=Environment.getExternalStorageDirectory() + "/tmp";
	private final boolean DEBUG = true;
	private final boolean RECIEVE_WITH_RECOGNIZE = false;
	
	
	private final int EVENT_AUDIO_START = 0;
	private final int EVENT_AUDIO_STOP = 1;
	private final int EVENT_AUDIO_DATA = 2;
	
	
	
	private byte[] pcmBuff = new byte [2048];
	private byte[] pcmChunk = new byte [1024];
	private int writePos = 0;
	private int readPos = 0;
	private boolean isLinstenning = false;
	private boolean mIsAudioStarting = false;
	private boolean isStarting = false;
	
	private audioDecode mAudioDecode;
	public VoiceRecognizer mVoiceRecognizer;
	public String wavPath = "/mnt/sdcard/tmp/0.wav";
	
	final int AUDIO_DATA = 100;
	/**
	 * Built with no looper argument, this Handler runs on the thread that creates the
	 * AudioMessageHandler, so packets are analysed there in arrival order.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUDIO_DATA:
				analysisAudioPacketHeader((byte[]) msg.obj);
				break;

			default:
				break;
			}
		}
		
	};
	
	
	public AudioMessageHandler(Context context){
		mAudioDecode = new audioDecode();
		mVoiceRecognizer = VoiceRecognizer.instance(context);
		File f = new File(AUDIO_PATH);
		if(!f.exists())
			f.mkdir();
	}
	
	public void handleAudioPacket(byte[] packet){
		synchronized (this) {
			Message m = Message.obtain();
			m.what = AUDIO_DATA;
			m.obj = packet;
			mHandler.sendMessage(m);
		}
		
	}
	
	/**
	 * Static, so file numbers keep rising across instances; the first start writes 0.wav.
	 */
	private static int index=0;
	private void handleAudioData2File(byte[] b){
		int type = b[0] & 0x07;
		if(type == 1){
			mAudioDecode.decodeAudio2Wav(b);
		}else if(type == 0){
			if(b[2] == 16 && b[3] == (byte)(0x80)){
				if(b[4] == 2){
					b[0] = 2;
					if(isStarting)
						isStarting=false;
						
				}
				else {
					b[0] = 4;
					if(!isStarting){
						wavPath="/mnt/sdcard/tmp/"+ index++	+".wav";
						mAudioDecode.setWavPath(wavPath);
					}
					isStarting = true;
				}
				mAudioDecode.decodeAudio2Wav(b);
			}
		}
	}
	
	private void handleAudioData(byte[] b){
		synchronized (this) {
			byte[] pcm = null;
			int type = b[0] & 0x07;
			
			if(type == 1){
				pcm = mAudioDecode.decode(b,(byte)b.length);
				writeAudio(pcm);
			}else if(type == 0){
				if(b[2] == 16 && b[3] == (byte)(0x80)){
					if(b[4] == 4){
						if(!isLinstenning)
							mVoiceRecognizer.startlistener();
						isLinstenning = true;
					}else {
						if(isLinstenning)
							mVoiceRecognizer.stopListener();
						isLinstenning = false;
					}
				}
			}
		}
	}
	
	
	/**
	 * A repeated start, or a stop without a start, returns early, so the packet is not written and
	 * the path does not change. On start and stop, the first byte is overwritten with 4 or 2
	 * before the packet goes to decodeAudio2Wav.
	 */
	private void handleAudioEvent(int event,byte[] packet){
		switch (event) {
		case EVENT_AUDIO_START:   //Audio event connected
			if(!mIsAudioStarting){
				mIsAudioStarting = true;
				wavPath = AUDIO_PATH +"/" + index++	+".wav";
				mAudioDecode.setWavPath(wavPath);
				if(DEBUG)Log.d(TAG, "Save wav file of audio data:  "+ wavPath);
				packet[0] = 4;
			}else{
				return;
			}
			break;
		case EVENT_AUDIO_STOP:  //Audio event disconnect
			if(mIsAudioStarting){
				mIsAudioStarting = false;
				packet[0] = 2;
			}else{
				return;
			}
			break;
		case EVENT_AUDIO_DATA:
			mAudioDecode.decode(packet, (byte)packet.length);
			break;
		}
		mAudioDecode.decodeAudio2Wav(packet);
		if(event == EVENT_AUDIO_STOP)
			mVoiceRecognizer.recognizeWavFile(new File(wavPath));
	}
	
	private void analysisAudioPacketHeader(byte[] b){
		synchronized (this) {
			int type = b[0] & 0x07;
			if(type == 1){
				handleAudioEvent(2, b);
			}else if(type == 0){
				if(b[2] == 16 && b[3] == (byte)(0x80)){
					// b[4] equal to 2 maps to the stop event 1; any other value maps to start 0.
					handleAudioEvent(b[4] == 2?1:0, b);
				}
			}else{
				if(DEBUG)Log.w(TAG, "Invalid audio packet!!!");
			}
		}
	}
	
	
	/**
	 * Copies PCM into a 2048-byte ring and sends at most one 1024-byte chunk per call to the
	 * recognizer. For example, with writePos 1800, readPos 1024 and 400 new bytes: 248 bytes fill
	 * the end, the chunk at 1024 is sent, readPos wraps to 0, and the remaining 152 bytes go to
	 * the start with writePos set to 152.
	 */
	void writeAudio(byte[] pcm){
		
		int dataLength = pcm.length;
		int writeLength = 2048 - writePos;
		
		if(writeLength > dataLength)
			writeLength = dataLength;
		System.arraycopy(pcm, 0, pcmBuff,writePos, writeLength);
		writePos += writeLength;
		
		if(writePos - readPos >= 1024){
			System.arraycopy(pcmBuff, readPos,pcmChunk , 0, 1024);
			readPos+=1024;
			mVoiceRecognizer.writeaudio(pcmChunk, 0, 1024);
		}
		
		if(readPos>= 2048)
			readPos = 0;
			
		if(writeLength < dataLength){
			int leftLength = dataLength - writeLength;
			System.arraycopy(pcm, writeLength, pcmBuff, 0, leftLength);
			writePos = leftLength;
		}
	}

}
