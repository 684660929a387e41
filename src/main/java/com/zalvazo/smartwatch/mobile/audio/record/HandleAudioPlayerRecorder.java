/*
 * Records microphone audio to a WAV file and plays sounds, reporting both to InterfaceAudioEvents.
 * Playback prepares asynchronously, starts once prepared, and releases the player and reports done
 * on completion, on error or when setup throws. Recording runs on its own thread, writing 16-bit
 * mono PCM after a 44-byte placeholder and then rewriting the header with the real byte count.
 * Recording start and done reach the caller through post on the main looper.
 */
package com.zalvazo.smartwatch.mobile.audio.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone for a given time into a WAV file, and plays a sound from a URL or path,
 * reporting each start and end to its InterfaceAudioEvents on the main thread.
 */
public class HandleAudioPlayerRecorder {
	private static final String TAG = "HandleAudioPlayerRecorder";
	/**
	 * At 16-bit mono this is 16000 bytes per second, the header's byte rate and the loop's byte
	 * cap.
	 */
	private static final int SAMPLE_RATE = 8000;

	private Context mContext;
	private InterfaceAudioEvents mEvents;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public HandleAudioPlayerRecorder(Context context, InterfaceAudioEvents events) {
		mContext = context;
		mEvents = events;
	}

	public void startAudioPlaying(String path) {
		final MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mEvents.audioPlayeStarted();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				mEvents.audioPlayeDone();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "play error " + what);
				mp.release();
				mEvents.audioPlayeDone();
				// Returning true marks the error handled, so onCompletion does not run as well and
				// release and done happen once.
				return true;
			}
		});
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "startAudioPlaying", e);
			player.release();
			mEvents.audioPlayeDone();
		}
	}

	/** Records for the given seconds, then reports the WAV file. */
	public void startAudioRecording(final long seconds) {
		final File file = new File(mContext.getCacheDir(), "sos_" + System.currentTimeMillis() + ".wav");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// At least SAMPLE_RATE / 5 = 1600 bytes, a tenth of a second of audio.
				int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
				AudioRecord record = null;
				RandomAccessFile out = null;
				int total = 0;
				try {
					out = new RandomAccessFile(file, "rw");
					out.setLength(0);
					// Zero bytes hold the header's place until the data length is known.
					out.write(new byte[44]);
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					record.startRecording();
					// startRecording can return without recording, for example when the microphone
					// is busy; throwing sends this case through the catch path.
					if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						throw new IllegalStateException("microphone not recording");
					}
					// Reported only once audio is actually being captured.
					post(true, null);
					byte[] buffer = new byte[bufferSize];
					long end = System.currentTimeMillis() + seconds * 1000;
					// Stops at the wall-clock deadline or at the byte cap, whichever comes first:
					// 10 seconds caps at 10 * 8000 * 2 = 160000 bytes.
					while (System.currentTimeMillis() < end && total < seconds * SAMPLE_RATE * 2) {
						int n = record.read(buffer, 0, buffer.length);
						if (n > 0) {
							out.write(buffer, 0, n);
							total += n;
						} else if (n < 0) {
							throw new IOException("read error " + n);
						} else {
							// A zero-length read waits briefly instead of spinning.
							Thread.sleep(20);
						}
					}
					writeWavHeader(out, total);
				} catch (Exception e) {
					Log.e(TAG, "startAudioRecording", e);
					// The SOS still goes out: the file gets a valid header over what was recorded.
					try {
						if (out != null) {
							writeWavHeader(out, total);
						}
					} catch (IOException e2) {
						Log.e(TAG, "startAudioRecording", e2);
					}
				} finally {
					if (record != null) {
						record.release();
					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
				// Posted after cleanup in every outcome, so each call ends with one
				// audioRecordDone.
				post(false, file.getAbsolutePath());
			}
		}).start();
	}

	private void post(final boolean started, final String path) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					mEvents.audioRecordStarted();
				} else {
					mEvents.audioRecordDone(path);
				}
			}
		});
	}

	/**
	 * RandomAccessFile writes big-endian, so each number is byte-reversed into the little-endian
	 * order WAV expects. The RIFF size is the file length minus 8: with 16000 data bytes, 36 +
	 * 16000 = 16036 in a 16044-byte file.
	 */
	private static void writeWavHeader(RandomAccessFile out, int dataSize) throws IOException {
		out.seek(0);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + dataSize));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataSize));
	}
}
