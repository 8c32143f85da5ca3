// Stand-in for the native LAME MP3 encoder wrapper (libmp3lame through JNI): the same calls, encoded by jump3r, a Java port of LAME (de.sciss:jump3r).
package com.android.cong.mediaeditdemo.audiomux;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import java.util.HashMap;
import java.util.Map;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;
    private static byte[] pcm = new byte[0];

    /** init: 16-bit PCM at inSampleRate with the given channel count, to MP3 at outBitrate kbps. */
    public static void a(int inSampleRate, int channel, int outSampleRate, int outBitrate) {
        close();
        channels = channel;
        AudioFormat source = new AudioFormat(inSampleRate, 16, channel, true, false);
        // the MP3 stream is written at outSampleRate, as the native encoder's out_samplerate
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, outBitrate);
        properties.put(LameEncoder.P_VBR, false);
        AudioFormat target = new AudioFormat(outSampleRate >= 32000 ? LameEncoder.MPEG1L3 : LameEncoder.MPEG2L3,
                outSampleRate, AudioSystem.NOT_SPECIFIED, channel, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                false, properties);
        encoder = new LameEncoder(source, target);
    }

    /** Encodes samples frames (left only when mono); returns the MP3 bytes written to mp3buf. */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int size = samples * 2 * channels;
        if (pcm.length < size) pcm = new byte[size];
        for (int i = 0, o = 0; i < samples; i++) {
            o = put(left[i], o);
            if (channels == 2) o = put(right[i], o);
        }
        int written = 0;
        int chunk = encoder.getPCMBufferSize();
        byte[] out = new byte[encoder.getMP3BufferSize()];
        for (int off = 0; off < size; off += chunk) {
            int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, size - off), out);
            if (n < 0) return n;
            if (written + n > mp3buf.length) return -1;
            System.arraycopy(out, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    private static int put(short s, int o) {
        pcm[o] = (byte) s;
        pcm[o + 1] = (byte) (s >> 8);
        return o + 2;
    }

    /** Writes out the frames still held by the encoder. */
    public static int flush(byte[] mp3buf) {
        return encoder == null ? 0 : encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        if (encoder != null) encoder.close();
        encoder = null;
    }
}
