/*
 * Creates a stereo 16-bit 44.1 kHz streaming AudioTrack, then a daemon thread repeatedly has the
 * native core fill a direct buffer, copies it into an array and writes that to the track, until
 * the activity is finishing; then it stops and releases the track.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

// Streams the native core's mix to an AudioTrack from its own thread, until the game finishes
public class FuseAudio implements Runnable {
	static final String LOG_TAG = "FuseAudio";
	static final boolean mDebug = false;

	static final int SAMPLE_RATE = 44100;

	private Activity mContext;
	private AudioTrack mTrack;
	private int mBufferSize;

	public FuseAudio(Activity context) {
		mContext = context;
		mBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				mBufferSize, AudioTrack.MODE_STREAM);

		Thread thread = new Thread(this, LOG_TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		// A direct buffer, whose memory JNI code can reach by address; the plain array is what
		// AudioTrack.write takes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(mBufferSize);
		byte[] samples = new byte[mBufferSize];

		mTrack.play();
		while (!mContext.isFinishing()) {
			// Resets the position to 0 each pass; without it the second get(samples) would find no
			// bytes left and throw BufferUnderflowException.
			buffer.clear();
			Jni.AudioMix(buffer, mBufferSize);
			buffer.get(samples);
			mTrack.write(samples, 0, mBufferSize);
		}
		mTrack.stop();
		mTrack.release();
	}
}
