package ralvalio.ssleep;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the 16-bit chunks that the recorded thread writes, so that tones can be measured. Off the
 * main thread a write takes the chunk's playing time, as on a device, so that players keep its pace.
 */
@Implements(AudioTrack.class)
public class ShadowToneTrack extends ShadowAudioTrack {
    static final List<short[]> chunks = Collections.synchronizedList(new ArrayList<short[]>());
    static Thread recorded;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if (Thread.currentThread() == recorded) {
            chunks.add(Arrays.copyOfRange(data, offset, offset + size));
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(size * 1000L / 2 / 44100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }

    /** Largest amplitude of one channel (0 left, 1 right) in a chunk. */
    static int peak(short[] chunk, int channel) {
        int max = 0;
        for (int i = channel; i < chunk.length; i += 2) max = Math.max(max, Math.abs(chunk[i]));
        return max;
    }

    /** Upward zero crossings of one channel in a chunk: its frequency over half a second. */
    static int crossings(short[] chunk, int channel) {
        int n = 0;
        for (int i = channel + 2; i < chunk.length; i += 2) if (chunk[i - 2] < 0 && chunk[i] >= 0) n++;
        return n;
    }

    static boolean channelsAlike(short[] chunk) {
        for (int i = 0; i < chunk.length; i += 2) if (chunk[i] != chunk[i + 1]) return false;
        return true;
    }
}
