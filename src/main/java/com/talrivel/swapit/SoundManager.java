/*
 * Loads five sound effects from assets into a SoundPool and plays them by index (0 to 4) while
 * enabled is set. release frees the pool.
 */
package com.talrivel.swapit;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager {
	private SoundPool soundPool;
	private boolean paused = false;
	public static int[] soundIds = new int[5];
	public boolean enabled = true;
	
	public SoundManager(AssetManager assets) {
		// There are at most 8 simultaneous streams, on the music stream.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		
		try {
			soundIds = new int[5];
			
			soundIds[0] = soundPool.load(assets.openFd("sounds/click.ogg"), 1);
			soundIds[1] = soundPool.load(assets.openFd("sounds/success-1.ogg"), 1);
			soundIds[2] = soundPool.load(assets.openFd("sounds/success-2.ogg"), 1);
			soundIds[3] = soundPool.load(assets.openFd("sounds/miss.ogg"), 1);
			soundIds[4] = soundPool.load(assets.openFd("sounds/take.ogg"), 1);
		} catch (Exception e) {
			// A load failure is only logged, and any ids not yet loaded stay 0.
			Log.i("Error loading sounds", e.toString());
		}
	}
	
	public int playSound(int which) {
		if (!enabled)
			return -1;
		
		// This returns SoundPool's stream id, or -1 when sound is disabled. The sound plays once
		// at normal rate, almost full volume, priority 1.
		return soundPool.play(soundIds[which], 0.99f, 0.99f, 1, 0, 1);
	}
	
	public void release() {
		soundPool.release();
	}
	
}
