/*
 * Robolectric tests for Berceuse, with ShadowToneTrack collecting the sample chunks that playback
 * writes. The first test sets volume 50, starts the lullaby and waits for the first pulse. It
 * checks the background flash and the pulse shape, runs the stop task by hand, then checks the
 * notes line and how the volume slider reacts. The second test checks that leaving through the
 * menu ends the playback thread and cancels the note task before it fires.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.TimerTask;

/** Lullaby. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToneTrack.class)
public class LullabyTest {

    /**
     * Reads a private Berceuse field through ProgramsTest.field, which makes it accessible first.
     */
    private static Object field(Berceuse berceuse, String name) throws Exception {
        return ProgramsTest.field(berceuse, name).get(berceuse);
    }

    private static int background(Berceuse berceuse) {
        return ((ColorDrawable) berceuse.findViewById(R.id.BerceuseLayout).getBackground()).getColor();
    }

    /**
     * The volume is moved through the listener with fromUser true, as a user drag would be, before
     * the start button is clicked.
     */
    private static Berceuse start() {
        Berceuse berceuse = Robolectric.buildActivity(Berceuse.class).setup().get();
        SeekBar volume = berceuse.findViewById(R.id.volume);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 50, true);
        berceuse.findViewById(R.id.bStartBerceuse).performClick();
        return berceuse;
    }

    @Test
    public void lullabyPlaysPulsesThenLogsAndStops() throws Exception {
        ShadowToneTrack.chunks.clear();
        Berceuse berceuse = start();
        Thread playback = (Thread) field(berceuse, "playThread");
        ShadowToneTrack.recorded = playback;
        assertEquals(View.INVISIBLE, berceuse.findViewById(R.id.berceuse).getVisibility());
        assertEquals(View.INVISIBLE, berceuse.findViewById(R.id.bStartBerceuse).getVisibility());
        assertTrue(playback.isAlive());

        long end = System.currentTimeMillis() + 10000;
        // Waits until the main looper has a queued task and a chunk was recorded. runOneTask then
        // runs only the first posted task, the pulse colour, so the background is read before the
        // following white is applied.
        while ((shadowOf(Looper.getMainLooper()).isIdle() || ShadowToneTrack.chunks.isEmpty())
                && System.currentTimeMillis() < end) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Color.parseColor(PlaybackThread.PULSE_COLOR), background(berceuse));
        short[] pulse = ShadowToneTrack.chunks.get(0);
        // Expected gain for progress 50 is exp(49 · ln 100 / 99) / 100, about 0.098. With this
        // mapping, progress 1 gives 0.01 and progress 100 gives exactly 1.
        double volume = Math.exp(49 * Math.log(100) / 99.0) / 100;
        // The first 22050 values are expected to peak at 50000 times the gain, within one percent.
        // The values from 22052 to 44100 are expected to stay within 1 of silence.
        assertEquals(50000 * volume, ShadowToneTrack.peak(java.util.Arrays.copyOf(pulse, 22050), 0), 50000 * volume * 0.01);
        assertTrue(ShadowToneTrack.peak(java.util.Arrays.copyOfRange(pulse, 22052, 44100), 0) <= 1);

        ((TimerTask) field(berceuse, "stopTask")).run();
        // Running stopTask directly posts the log-and-stop work on the activity's handler instead
        // of waiting for its timer. Idling runs that work, and the playback thread is then
        // expected to end within the join's ten seconds.
        shadowOf(Looper.getMainLooper()).idle();
        playback.join(10000);
        assertFalse(playback.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, background(berceuse));
        String notes = ProgramsTest.notes(berceuse);
        // The notes line is the start time to the minute, BERCEUSE and the three minutes, ended by
        // CRLF, and it is the only line in the file.
        assertTrue(notes, notes.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,BERCEUSE,3\r\n"));

        SeekBar bar = berceuse.findViewById(R.id.volume);
        double kept = berceuse.volume;
        // setProgress without the user flag must leave berceuse.volume exactly as it was.
        bar.setProgress(80);
        assertEquals(kept, berceuse.volume, 1e-12);
        // at full volume the pulse is clipped, not wrapped round
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        ShadowToneTrack.chunks.clear();
        ShadowToneTrack.recorded = Thread.currentThread();
        berceuse.playTone(PlaybackThread.PULSE_TONE);
        short[] loud = ShadowToneTrack.chunks.get(0);
        // i steps by two, so neighbouring values of one interleaved channel are compared; a step
        // of 10000 or more is taken as a value that overflowed the short range.
        for (int i = 2; i < 22050; i += 2) assertTrue(Math.abs(loud[i] - loud[i - 2]) < 10000);
    }

    @Test
    public void anyMenuItemStopsPlaybackBeforeItIsLogged() throws Exception {
        Berceuse berceuse = start();
        Thread playback = (Thread) field(berceuse, "playThread");
        berceuse.onOptionsItemSelected(new RoboMenuItem(R.id.historique));
        playback.join(10000);
        assertFalse(playback.isAlive());
        // TimerTask.cancel returns false when the task was already cancelled or had already run,
        // so false here shows that the menu path cancelled it first.
        assertFalse("the note task was cancelled", ((TimerTask) field(berceuse, "stopTask")).cancel());
        assertEquals(Perf.class.getName(), shadowOf(berceuse).getNextStartedActivity().getComponent().getClassName());
    }
}
