/*
 * Wraps a SoundPool limited to one stream of music type. Each call to playSingleSound loads the
 * raw resource and plays it from the load-complete listener, after a delay on the main thread.
 * release first removes every pending delayed play from mHandler, so no queued play reaches the
 * freed pool.
 */
package com.fenvoro.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays short raw sounds through one SoundPool. release() frees the pool and drops a pending
 * play.
 */
public class SoundPlayer {
	private Context mContext;
	private SoundPool mSoundPool;
	private Handler mHandler;

	@SuppressWarnings("deprecation")
	public SoundPlayer(Context context) {
		this.mContext = context;
		this.mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Plays the raw sound delayMs after it has loaded, once, or over and over when loop is true.
	 */
	public void playSingleSound(int rawResId, final int delayMs, final boolean loop) {
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(final SoundPool soundPool, final int sampleId, int status) {
				// A non-zero status means the load failed, so nothing plays.
				if (status != 0) {
					return;
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A loop value of -1 repeats until stopped and 0 plays once; both channels
						// are at full volume and the rate is normal.
						soundPool.play(sampleId, 1f, 1f, 1, loop ? -1 : 0, 1f);
					}
				}, delayMs);
			}
		});
		mSoundPool.load(mContext, rawResId, 1);
	}

	public void release() {
		mHandler.removeCallbacksAndMessages(null);
		mSoundPool.release();
	}
}
