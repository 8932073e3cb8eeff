package start;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for 16-bit writes: Robolectric's ShadowAudioTrack hands byte and buffer
 * writes to its data listeners (the start's Speaker), but AudioTrack.write(short[], ...), which the
 * app's player uses, ends in native_write_short, which it leaves out. The shorts go the same way as
 * a byte write, little-endian as the PCM_16BIT encoding lays them out.
 */
@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short s = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
