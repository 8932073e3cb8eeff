package start;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.lang.ref.WeakReference;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's speaker for what Robolectric's ShadowAudioTrack leaves out: 16-bit writes
 * (AudioTrack.write(short[], ...), which the app's player uses, ends in native_write_short) go to
 * the data listeners like byte writes, little-endian as PCM_16BIT lays them out; and the track
 * plays in real time, so the position notifications the app asks for (setPositionNotificationPeriod)
 * come as each period of the written frames has been played.
 */
@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {
    private static final Handler main = new Handler(Looper.getMainLooper());
    @RealObject private AudioTrack track;
    private int period;
    private long frames;
    private double playsUntil;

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

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (written > 0) played(written / track.getFormat().getFrameSizeInBytes());
        return written;
    }

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        period = updatePeriod;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_get_pos_update_period() {
        return period;
    }

    /** The written frames play after those before them; each period boundary is announced as it is played. */
    private synchronized void played(int count) {
        double start = Math.max(SystemClock.uptimeMillis(), playsUntil);
        double msPerFrame = 1000.0 / track.getSampleRate();
        playsUntil = start + count * msPerFrame;
        long before = frames;
        frames += count;
        if (period <= 0) return;
        WeakReference<AudioTrack> ref = new WeakReference<>(track);
        int newPos = ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS");
        for (long k = before / period + 1; k * period <= frames; k++) {
            main.postAtTime(() -> ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, ref), ClassParameter.from(int.class, newPos),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null)),
                    (long) (start + (k * period - before) * msPerFrame));
        }
    }
}
