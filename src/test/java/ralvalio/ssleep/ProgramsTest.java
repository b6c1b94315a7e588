/*
 * Robolectric tests that press MainActivity's buttons, sliders and programs popup, take each
 * service intent MainActivity started, and hand it to a single ForegroundService built on first
 * delivery. They check the actions and extras sent and the foreground notification. They also
 * check the reminder task's label, minutes and schedule, the notes line logged on stop, and the
 * chunks ShadowToneTrack collects when playTones is called directly on the test thread. After each
 * test the service's tone thread is stopped by clearing running and joining it. LullabyTest reuses
 * the static field and notes helpers.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

/** Sound programs: MainActivity drives ForegroundService with the intents it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToneTrack.class)
public class ProgramsTest {
    private MainActivity main;
    private SharedPreferences prefs;
    private ForegroundService service;

    /**
     * Chunks are cleared here so that the fixed chunk indices read by the tone tests start from
     * this test's own writes.
     */
    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        ShadowToneTrack.chunks.clear();
        ShadowToneTrack.recorded = Thread.currentThread();
    }

    @After
    public void stopTones() throws Exception {
        // Clearing running makes ToneSequenceThread's loop break before its next row; the join
        // waits for the row in progress to finish, and the test fails if the thread is still alive
        // after ten seconds.
        if (service != null) {
            service.running = false;
            Thread tones = (Thread) field(service, "toneThread").get(service);
            if (tones != null) tones.join(10000);
            assertFalse(tones != null && tones.isAlive());
        }
    }

    /**
     * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones;
     * setAccessible lets private fields be read and set.
     */
    static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Clicks the item of the popup menu shown last, as a finger on its list would. */
    static void choose(int item) {
        // The popup's content view is cast to a ListView whose adapter items are MenuItems; the
        // wanted id is matched and its row clicked at that position.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == item) {
                list.performItemClick(list, i, items.getItemId(i));
                return;
            }
        }
        // Reached only when no row of the popup carries the wanted id.
        throw new AssertionError("no popup item " + item);
    }

    /** Hands the service the intent that MainActivity started last. */
    private Intent deliver() {
        // The first intent builds the service, creates it and runs startCommand with start id 1;
        // later intents call onStartCommand with start id 2 on that same instance, so state set by
        // earlier intents carries over.
        Intent intent = shadowOf(main).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1).get();
        } else {
            service.onStartCommand(intent, 0, 2);
        }
        return intent;
    }

    private ReportTimerTask reminder() throws Exception {
        // reminderTask is read by reflection and cast, so a task of any other type fails the test
        // here.
        return (ReportTimerTask) field(service, "reminderTask").get(service);
    }

    private void startedMinutesAgo(int minutes) {
        // Rewrites dateLastStart so the running session seems to have started minutes ago; minutes
        // * 60000L multiplies as a long, e.g. 5 gives 300000 ms.
        Date start = new Date(System.currentTimeMillis() - minutes * 60000L);
        prefs.edit().putString("dateLastStart", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)).commit();
    }

    /** The notes file's text, empty when it was never written. */
    static String notes(Context context) throws Exception {
        // Reads notes.txt as UTF-8, or returns an empty string when the file was never created,
        // which is how the under-four-minutes test sees that nothing was logged.
        File file = new File(context.getFilesDir(), "notes.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void fallAsleepPlaysUntilPressedAgainThenLogs() throws Exception {
        // The first click is expected to start prog 4 in the foreground with notification id 101,
        // a live tone thread and a reminder labelled ENDORMIR1.
        main.findViewById(R.id.bEndormissement).performClick();
        Intent start = deliver();
        assertEquals("ralvalio.ssleep.action.startforeground", start.getAction());
        assertEquals(4, start.getIntExtra("prog", 0));
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("M’endormir", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(((Thread) field(service, "toneThread").get(service)).isAlive());
        assertEquals("ENDORMIR1", reminder().label);

        // A second click on the same button is expected to send a stop. The start is moved five
        // minutes back, so the notes line is the start stamp, ENDORMIR1, 5 and 200; 200 is the
        // base frequency 2.0 times 100, as ReportTimerTask formats it.
        startedMinutesAgo(5);
        String started = prefs.getString("dateLastStart", "");
        main.findViewById(R.id.bEndormissement).performClick();
        assertEquals("ralvalio.ssleep.action.stopforeground", deliver().getAction());
        assertEquals("Programme terminé", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("isRunning", true));
        assertEquals(started + ",ENDORMIR1,5,200\r\n", notes(main));
    }

    @Test
    public void wakeUpRunsProgramThreeAndLogsReveiller() throws Exception {
        // bReveil starts prog 3, whose rows add up to 600 s, so its reminder waits 10 minutes.
        main.findViewById(R.id.bReveil).performClick();
        assertEquals(3, deliver().getIntExtra("prog", 0));
        assertEquals("Me réveiller", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(10, reminder().minutes);

        // Pressing bReveil again while it runs stops it, and ten minutes of play are logged as
        // REVEILLER1 with frequency 200.
        startedMinutesAgo(10);
        main.findViewById(R.id.bReveil).performClick();
        deliver();
        assertTrue(notes(main).contains(",REVEILLER1,10,200"));
    }

    @Test
    public void stopUnderFourMinutesLogsNothing() throws Exception {
        // No intent is ever handed to a service here, so whatever is logged is up to MainActivity.
        // The first queued intent is the start, discarded, and the second is the stop sent by the
        // other button; three minutes of play leaves the notes empty.
        main.findViewById(R.id.bEndormissement).performClick();
        startedMinutesAgo(3);
        main.findViewById(R.id.bReveil).performClick();
        shadowOf(main).getNextStartedService();
        assertEquals("ralvalio.ssleep.action.stopforeground", shadowOf(main).getNextStartedService().getAction());
        assertEquals("", notes(main));
    }

    @Test
    public void programsMenuStartsEachProgramAndOpensTheLullaby() throws Exception {
        // Each row holds the popup item id, the expected prog extra and the expected reminder
        // minutes: 52 matches program 1's 3120 s, and 51 the 3060 s of programs 2 and 4.
        int[][] items = {{R.id.id_prog1, 1, 52}, {R.id.id_prog2, 2, 51}, {R.id.id_prog4, 4, 51}};
        for (int[] item : items) {
            main.findViewById(R.id.bProgrammes).performClick();
            choose(item[0]);
            assertEquals(item[1], deliver().getIntExtra("prog", 0));
            assertEquals(item[2], reminder().minutes);
            // Choosing the same item again stops it. The tone thread is joined and service reset
            // to null, so the next row builds a fresh service from its start intent.
            main.findViewById(R.id.bProgrammes).performClick();
            choose(item[0]);
            assertEquals("ralvalio.ssleep.action.stopforeground", deliver().getAction());
            stopTones();
            service = null;
        }
        main.findViewById(R.id.bProgrammes).performClick();
        // The fifth item opens Berceuse as an activity instead of sending a service intent.
        choose(R.id.id_prog5);
        assertEquals(Berceuse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void programEndsByItselfAfterItsLength() throws Exception {
        main.findViewById(R.id.bEndormissement).performClick();
        deliver();
        String started = prefs.getString("dateLastStart", "");
        TimerTask task = reminder();
        // The reminder is expected to fire about 3060000 ms from now, 51 minutes, within five
        // seconds.
        assertEquals(System.currentTimeMillis() + 3060000L, task.scheduledExecutionTime(), 5000L);

        // Running the task directly posts its log and stop on the service's handler and idling
        // executes them; the line carries the task's own 51 minutes, not time measured since the
        // start.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started + ",ENDORMIR1,51,200\r\n", notes(main));
        assertEquals("Programme terminé", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isRunning", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the system restarts a sticky service with no intent
        assertEquals(Service.START_STICKY, Robolectric.buildService(ForegroundService.class).create().get()
                .onStartCommand(null, 0, 1));
    }

    @Test
    public void eachProgramPlaysAsLongAsItsReminderWaits() {
        // For each program, the third values of its rows, the seconds, must add up to its length.
        // Program 1 gives 60+3000+60 = 3120, programs 2 and 4 give 60+1200+1200+600 = 3060 and
        // program 3 gives 30+270+270+30 = 600. Program 0 has no rows and sums to 0.
        int[][] lengths = {{1, 3120}, {2, 3060}, {3, 600}, {4, 3060}, {0, 0}};
        for (int[] program : lengths) {
            float seconds = 0;
            for (float[] tone : ToneSequenceThread.tones(program[0])) seconds += tone[2];
            assertEquals("program " + program[0], program[1], seconds, 0);
        }
    }

    @Test
    public void slidersReachTheNextProgramAndTheRunningService() throws Exception {
        SeekBar volume = main.findViewById(R.id.volume);
        SeekBar frequency = main.findViewById(R.id.Frequence);
        // Volume progress 90 should reach the new service as exp(89 · ln 100 / 99) / 100, and
        // frequency progress 10 as baseFrequency 0.41; with 30 below it is 1.21, both fitting 0.01
        // + 0.04 × progress.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 90, true);
        shadowOf(frequency).getOnSeekBarChangeListener().onProgressChanged(frequency, 10, true);
        main.findViewById(R.id.bEndormissement).performClick();
        deliver();
        assertEquals(Math.exp(89 * Math.log(100) / 99.0) / 100, (double) field(service, "volume").get(service), 1e-9);
        assertEquals(0.41, service.baseFrequency, 1e-9);

        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 80, true);
        // While the service runs, each user slider move sends its own action, and the same service
        // instance takes the new value.
        assertEquals("ralvalio.ssleep.action.slidervol", deliver().getAction());
        assertEquals(Math.exp(79 * Math.log(100) / 99.0) / 100, (double) field(service, "volume").get(service), 1e-9);

        shadowOf(frequency).getOnSeekBarChangeListener().onProgressChanged(frequency, 30, true);
        assertEquals("ralvalio.ssleep.action.sliderfreq", deliver().getAction());
        assertEquals(1.21, service.baseFrequency, 1e-9);

        // The last user values are kept in MainActivity's own preferences under volume and freq,
        // as the raw progress numbers.
        SharedPreferences saved = main.getPreferences(0);
        assertEquals(80, saved.getInt("volume", 0));
        assertEquals(30, saved.getInt("freq", 0));

        // setProgress without the user flag must leave volumeGain and frequencyValue exactly as
        // they were.
        double gain = main.volumeGain, pitch = main.frequencyValue;
        volume.setProgress(20);
        frequency.setProgress(20);
        assertEquals(gain, main.volumeGain, 1e-12);
        assertEquals(pitch, main.frequencyValue, 1e-12);
    }

    @Test
    public void beatChoiceReachesTheServiceAndChangesTheMix() throws Exception {
        main.findViewById(R.id.bEndormissement).performClick();
        deliver();
        // The bi radio button sends a beats action giving beats 2, and biplus turns carrier on.
        // Biplus is also saved as porteuse and comes back checked in a newly built MainActivity.
        main.findViewById(R.id.beatsBi).performClick();
        assertEquals("ralvalio.ssleep.action.beats", deliver().getAction());
        assertEquals(2, field(service, "beats").get(service));
        main.findViewById(R.id.beatsBiplus).performClick();
        deliver();
        assertTrue((boolean) field(service, "carrier").get(service));
        assertTrue(main.getPreferences(0).getBoolean("porteuse", false));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.beatsBiplus)).isChecked());
        SeekBar volume = main.findViewById(R.id.volume);
        // Full volume is delivered before the tone thread is stopped, so the direct playTones
        // calls below run at gain 1.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 100, true);
        deliver();
        stopTones();

        // A one-second row at 10 Hz and full volume is played with carrier, then binaural, then
        // mono. Each call is expected to add three chunks, so indices 0, 3 and 6 are the first
        // chunk of each mix.
        float[] tone = {10, 10, 1, 1, 1};
        service.running = true;
        service.playTones(tone);
        main.findViewById(R.id.beatsBi).performClick();
        deliver();
        service.playTones(tone);
        main.findViewById(R.id.beatsMono).performClick();
        deliver();
        service.playTones(tone);
        short[] carrier = ShadowToneTrack.chunks.get(0);
        short[] bi = ShadowToneTrack.chunks.get(3);
        short[] mono = ShadowToneTrack.chunks.get(6);
        // Only the mono mix is expected to have identical left and right channels, and the carrier
        // mix must differ from the plain binaural one.
        assertFalse(ShadowToneTrack.channelsAlike(bi));
        assertFalse(ShadowToneTrack.channelsAlike(carrier));
        assertFalse(java.util.Arrays.equals(bi, carrier));
        assertTrue(ShadowToneTrack.channelsAlike(mono));
        // mono with the carrier, at full volume: the summed harmonics are clipped, not wrapped round
        service.onStartCommand(new Intent("ralvalio.ssleep.action.beats").putExtra("beats", 1).putExtra("porteuse", true), 0, 9);
        service.playTones(tone);
        // The hand-built beats intent asks for beats 1 with porteuse true; its chunk at index 9 is
        // checked for overflow steps over both channels' interleaved values.
        short[] loud = ShadowToneTrack.chunks.get(9);
        for (int i = 2; i < loud.length; i += 2) assertTrue(Math.abs(loud[i] - loud[i - 2]) < 10000);
    }

    @Test
    public void aToneEndsAtItsEndVolumeAndBeat() throws Exception {
        // The row goes from a 10 to a 4 Hz beat over one second, ramping volume from 0 to 1. The
        // third chunk, the last part of the row, is expected to peak near 10000 times the gain on
        // channel 1, within 2 percent.
        main.findViewById(R.id.beatsBi).performClick();
        main.findViewById(R.id.bEndormissement).performClick();
        deliver();
        stopTones();
        service.running = true;
        service.playTones(new float[]{10, 4, 1, 0, 1});
        short[] last = ShadowToneTrack.chunks.get(2);
        double volume = (double) field(service, "volume").get(service);
        assertEquals(10000 * volume, ShadowToneTrack.peak(last, 1), 10000 * volume * 0.02);
        // right channel at (100 + 4) * 2.0 Hz, over half a second
        assertEquals(104, ShadowToneTrack.crossings(last, 1), 1);
    }

    /** Starts a program on a service that is not running, so that its tone thread ends at once. */
    private static void startWithoutPlaying(ForegroundService service) throws Exception {
        // No intent is involved, and the reminder this schedules is left pending for the caller to
        // cancel.
        service.startProgram(4);
        ((Thread) field(service, "toneThread").get(service)).join(10000);
    }

    @Test
    public void trialPeriodDecidesWhetherTheBeatMayBeLost() throws Exception {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        // alternateFreq is static, so it is read and set with a null owner and outlives this
        // service; the test sets it false again at the end for the tests that follow.
        Field alternate = field(service, "alternateFreq");
        alternate.set(null, true);
        startWithoutPlaying(service);
        assertFalse((boolean) alternate.get(null));

        // With the activation end date in the past, up to 64 starts are allowed before
        // alternateFreq must be true, since a single start is not expected to set it every time;
        // each round cancels the reminder the previous start left.
        prefs.edit().putString("DateFinActivation", "01/01/2020").commit();
        for (int i = 0; i < 64 && !(boolean) alternate.get(null); i++) {
            ((TimerTask) field(service, "reminderTask").get(service)).cancel();
            startWithoutPlaying(service);
        }
        assertTrue((boolean) alternate.get(null));
        ((TimerTask) field(service, "reminderTask").get(service)).cancel();

        // With alternateFreq set, a binaural row at beats 2 is expected to come out with identical
        // channels, so the beat between them is lost.
        service.running = true;
        field(service, "beats").set(service, 2);
        service.baseFrequency = 1;
        field(service, "volume").set(service, 0.5);
        service.playTones(new float[]{10, 10, 1, 1, 1});
        assertTrue(ShadowToneTrack.channelsAlike(ShadowToneTrack.chunks.get(0)));
        alternate.set(null, false);
    }
}
