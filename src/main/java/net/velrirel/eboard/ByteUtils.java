/*
 * Converts bitmaps to and from JPEG bytes, and packs and unpacks fixed-width numbers in byte
 * arrays. Floats are little-endian while ints and longs are big-endian, so each reader must be
 * paired with its own writer: readFloat with floatToBytes, readInt with intToBytes, readLong with
 * longToBytes.
 */
package net.velrirel.eboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ByteUtils {

    public static byte[] toJpegBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the whole compressed image is held in memory
        // before it is returned.
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap decodeBitmap(byte[] rawBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        return BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
    }

    // little-endian float
    public static float readFloat(byte data[], int offset) {
        int bits;
        // Each shifted byte is masked so that a negative byte cannot sign-extend into the higher
        // bytes; for example, bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f.
        bits = (data[offset + 0] << 0 & 0x000000FF) +
               (data[offset + 1] << 8 & 0x0000FF00) +
               (data[offset + 2] << 16 & 0x00FF0000) +
               (data[offset + 3] << 24 & 0xFF000000);
        return Float.intBitsToFloat(bits);
    }

    // big-endian int
    public static int readInt(byte data[], int offset) {
        int val=0;
        for (int i=0;i<4;i++)
            val = (val << 8) + (data[offset+i]&0xFF);
        return val;
    }

    public static int readIntN(byte data[], int offset,int n) {
        int val=0;
        // When n is above 4, the earlier bytes are shifted out of the int and only the last four
        // remain; when n is 0, the result is 0.
        for (int i=0;i<n;i++)
            val = (val << 8) + (data[offset+i]&0xFF);
        return val;
    }


    public static long readLong(byte data[], int offset) {
        long val=0;
        for (int i=0;i<8;i++)
            val = (val << 8) + (data[offset+i]&0xFF);
        return val;
    }

    public static byte[] floatToBytes(float f) {
        byte[] b = new byte[4];
        int bits;

        bits = Float.floatToIntBits(f);
        b[0] = (byte) ((bits & 0x000000FF) >> 0);
        b[1] = (byte) ((bits & 0x0000FF00) >> 8);
        b[2] = (byte) ((bits & 0x00FF0000) >> 16);
        b[3] = (byte) ((bits & 0xFF000000) >> 24);
        return b;
    }

    public static int nullTerminatedLength(byte data[], int offset, int maxLen) {
        for (int i = 0; i < maxLen; i++) {
            // Returns the index of the first zero byte, or maxLen if there is none, so an
            // unterminated field is read at full width.
            if (data[offset + i] == 0) {
                return i;
            }
        }
        return maxLen;
    }


    public static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) ((value >> 0) & 0xFF);
        return b;
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        b[0] = (byte) ((value >> 56) & 0xFF);
        b[1] = (byte) ((value >> 48) & 0xFF);
        b[2] = (byte) ((value >> 40) & 0xFF);
        b[3] = (byte) ((value >> 32) & 0xFF);
        b[4] = (byte) ((value >> 24) & 0xFF);
        b[5] = (byte) ((value >> 16) & 0xFF);
        b[6] = (byte) ((value >> 8) & 0xFF);
        b[7] = (byte) ((value >> 0) & 0xFF);
        return b;
    }

    public static byte[] trimLeadingZeros(byte[] data) {
        int len = data.length;

        if (len <= 0)
            return data;

        int start = 0;
        // start stays 0 both when data[0] is non-zero and when every byte is zero, so an all-zero
        // array comes back unchanged.
        for (int i=0;i<len ;i++) {
            if (data[i] != 0) {
                start = i;
                break;
            }
        }

        // For example, {0,0,5,7} gives start 2 and a new array {5,7}; in every other case the same
        // array object is returned.
        if (start > 0 && len > start) {
            byte[] newdata = new byte[len - start];

            for (int i=start; i < len ;i++)
                newdata[i - start] = data[i];
            data = newdata;
        }
        return data;
    }

}
