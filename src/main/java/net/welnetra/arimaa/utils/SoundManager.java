/*
 * Loads a step sample and a capture sample into a sound pool, and plays them at a volume scaled to
 * the current media volume. It also remembers each sample's latest stream so that the sample can
 * be stopped. The pool and audio manager are static, so each new instance replaces them for all
 * instances.
 */
package net.welnetra.arimaa.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import net.welnetra.arimaa.R;

public class SoundManager {
	private static final int MAX_STREAMS = 4;
	private static SoundPool soundPool;
	private static AudioManager audioManager;
	/**
	 * Sample ids returned by the pool, used as the keys for play and stop.
	 */
	public final int STEP_SOUND, CAP_SOUND;
	/** The stream that each sample last played on, which is what the pool stops. */
	private final SparseIntArray streams = new SparseIntArray();
	
	public SoundManager(Context context) {
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		STEP_SOUND = soundPool.load(context, R.raw.step, 1);
		CAP_SOUND = soundPool.load(context, R.raw.trap, 1);
	}
	
	public static void setVolumeControlStream(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	public void play(int sound, float speed) {
		float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// This gives the volume as a fraction from 0 to 1: at 7 of 15 it is about 0.47, and a
		// capture plays at 0.85 of that, about 0.40.
		streamVolume = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(sound == CAP_SOUND) streamVolume *= 0.85f;
		// Priority 1, no looping, and speed as the playback rate.
		streams.put(sound, soundPool.play(sound, streamVolume, streamVolume, 1, 0, speed));
	}
	
	public void stop(int sound) {
		// get yields 0 for a sample that has never played.
		soundPool.stop(streams.get(sound));
	}
}
