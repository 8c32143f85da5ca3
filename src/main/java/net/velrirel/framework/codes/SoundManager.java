package net.velrirel.framework.codes;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short effect sounds kept in a SoundPool under the caller's own indexes.
 */
public class SoundManager
{
	private SoundPool mSoundPool;
	private final SparseIntArray mSoundPoolMap = new SparseIntArray();
	private Context mContext;

	public void initSounds(Context context)
	{
		mContext = context;
		mSoundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
	}

	public void addSound(int index, int soundId)
	{
		mSoundPoolMap.put(index, mSoundPool.load(mContext, soundId, 1));
	}

	/**
	 * Plays at the current media volume; an index never added plays nothing.
	 */
	public void playSound(int index)
	{
		if (mSoundPoolMap.indexOfKey(index) < 0)
			return;
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, 1f);
	}
}
