package net.velrirel.framework.codes;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds loaded once and played by index: initSounds, then addSound for each index.
 */
public class SoundManager {
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private Context context;

    public void initSounds(Context context) {
        this.context = context;
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseIntArray();
    }

    public void addSound(int index, int resId) {
        soundIds.put(index, soundPool.load(context, resId, 1));
    }

    public void playSound(int index) {
        int soundId = soundIds.get(index, 0);
        if (soundId != 0)
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
