/*
 * Runs the tone programs as a foreground service driven by intents to onStartCommand, whose action
 * picks start, volume, frequency, mode or stop. A start action reads the slider extras into
 * fields, starts a ToneSequenceThread and schedules a ReportTimerTask on the shared Timer, then
 * posts an ongoing notification. A stop action cancels both and removes the service. playTones
 * synthesises half-second stereo blocks from volume, baseFrequency, beats and carrier, reading
 * them while it plays so later slider intents change the sound. It quits when running is false or
 * the thread is interrupted.
 */
package ralvalio.ssleep;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundService extends Service {

    private static final DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    // Variables globales
    private static boolean alternateFreq = false;
    /**
     * Like alternateFreq above, carrier is static, so both mode flags are shared by every instance
     * and outlive the service object.
     */
    private static boolean carrier = false;
    /**
     * Mode read by playTones: 1 mixes both tones into both channels, 2 puts the low probe left and
     * the beat tone right, 3 plays gated clicks.
     */
    private int beats = 1;
    double baseFrequency; // fréquence de base, modifiée par le slider de fréquence
    private double volume; // volume modifié par le slider de volume
    /**
     * Used for the AudioTrack and the phase steps; the 44100-short buffer in playTones is sized
     * separately, and it holds half a second of stereo only at this rate.
     */
    int sampleRate = 44100; // fréquence d'échantillonneage (Hz)
    /**
     * Flipped by each startforeground intent and checked by playTones once per block; false ends
     * the tone loop.
     */
    boolean running = false; // background task
    /**
     * One Timer thread per service, cancelled in onDestroy, after which it accepts no new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Latest scheduled reminder, kept so that a new start or stopAll can cancel it.
     */
    private TimerTask reminderTask;
    private Thread toneThread;
    final Handler handler = new Handler();

    public ForegroundService() {
    }

    // Arrête le service
    final void stopAll() {
        // Mettre running à false dans les préférences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ForegroundService.this);
        // Stores isRunning=false in the default shared preferences; apply writes to disk
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRunning", false);
        editor.apply();

        // Affiche un message toast (petite notification) de fin
        Toast toast = Toast.makeText(this, getResources().getString(R.string.ProgStop), Toast.LENGTH_SHORT);
        toast.show();

        // Annuler la tâche programmée
        if (reminderTask != null) {
            // TimerTask.cancel on a task that already ran or was cancelled just returns false.
            reminderTask.cancel();
        }

        // Arrêter le thread musical
        if (toneThread != null && toneThread.isAlive()) {
            // Interrupting only sets the flag; playTones checks Thread.interrupted once per
            // half-second block, so sound can go on for up to one block.
            toneThread.interrupt();
        }

        // true also removes the notification as the service leaves the foreground; stopSelf then
        // ends the service, leading to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Écrit dans un fichier
     */
    final void writeFile(String filename, String string) {
        FileOutputStream fOut;
        OutputStreamWriter osw;

        try {
            // MODE_APPEND adds to the end of the app-private file, creating it if absent, so each
            // call adds one CRLF-terminated line.
            fOut = this.openFileOutput(filename, MODE_APPEND);
            osw = new OutputStreamWriter(fOut);
            try {
                osw.write(string + "\r\n"); // écriture ligne
                osw.flush();
            } finally {
                osw.close();
            }
        } catch (Throwable t) {
            // Any failure, including from openFileOutput, shows as a long toast instead of
            // reaching the caller.
            Toast toast = Toast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Joue une séquence de tons
    void playTones(float[] tone_param) {
        // tone_param holds start and end beat offset in Hz, duration in seconds, and start and end
        // volume factors, in that order; at least five entries are needed.
        double startFreq = tone_param[0];
        double endFreq = tone_param[1];
        int duration = (int) tone_param[2]; // durée en secondes
        float startVolume = tone_param[3];
        float endVolume = tone_param[4];

        try {
            // Stereo 16-bit stream with a 44100-byte buffer; an invalid combination makes the
            // constructor throw IllegalArgumentException, caught at the end.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    44100, AudioTrack.MODE_STREAM);

            // Échantillon audio
            short outputSweep[] = new short[44100];

            // 8·atan(1) equals 2π.
            double twoPi = 8.0 * Math.atan(1.0);

            // Fréquence des sondes et notes binaurales, en fonction de la fréquence de base
            int freqProbe = 100;
            double probeFreq = baseFrequency * freqProbe;
            double beatFreq = (freqProbe + startFreq) * baseFrequency;
            double clickFreq = (2.0 * startFreq + freqProbe) * baseFrequency;

            // Phases des sinusoïdes
            double leadAngle = 0;
            double angle = 0;
            double clickAngle = 0;
            double leadHarmonicAngle = 0;
            double beatHarmonicAngle = 0;

            // Détection des pics pour les clics
            boolean toggle = true; // phase montante
            boolean lightOff = true; // son coupé
            short max = 0;
            short last = 0;
            short beforeLast = 0;

            // Chaque tour génère une demi-seconde de son stéréo
            track.flush();
            track.play();
            // Each block is 44100 shorts, that is 22050 interleaved left/right frames or half a
            // second at 44100 Hz, so the loop writes 2·duration+1 blocks. Example: duration 60
            // gives p from 0 to 120, so 121 blocks or 60.5 s.
            for (int p = 0; p <= duration * 2; p++) {
                // Arrêt du thread si running = false
                if (!running) {
                    break;
                }

                // Si le thread est interrompu ...
                if (Thread.interrupted()) {
                    // Thread.interrupted also clears the flag; this block still plays, and the
                    // loop stops at the next test of running.
                    this.running = false;
                }

                // Le volume varie de startVolume à endVolume
                int outputVolume = (int) ((10000.0F * startVolume + p * 10000 * (endVolume - startVolume) / (2 * duration)) * volume);

                // Fréquences du tour courant
                probeFreq = baseFrequency * freqProbe;
                // The beat tone glides linearly from 100+startFreq to 100+endFreq times
                // baseFrequency, so its gap to the probe is the beat rate. Example: baseFrequency
                // 1, startFreq 10, endFreq 4, duration 60 give 110 Hz at p=0, 107 at p=60 and 104
                // at p=120. outputVolume ramps the same way: startVolume 0.5 and endVolume 1 give
                // (5000+2500)·volume at p=60.
                beatFreq = (freqProbe + startFreq + p * (endFreq - startFreq) / (2 * duration)) * baseFrequency;
                // The click tone sits at twice the beat offset above the probe; with baseFrequency
                // 1 and startFreq 10 it starts at 120 Hz.
                clickFreq = baseFrequency * (2.0 * startFreq + freqProbe + p * 2 * (endFreq - startFreq) / (2 * duration));
                // si fréquences alternées ...
                if (alternateFreq) {
                    // The probe then takes the beat frequency, so both tones match and no beat
                    // remains between them.
                    probeFreq = beatFreq;
                }

                // Pour chaque échantillon audio ...
                for (int i = 0; i < 44100; i += 2) {
                    // Sonde grave
                    short probeOutput = (short) (outputVolume * Math.sin(leadAngle));
                    // Phase advances by 2π·f/sampleRate per frame; i steps by 2 because one frame
                    // is a left and a right short.
                    leadAngle += twoPi * probeFreq / sampleRate;

                    // Mode 1 writes the same mono mix to both channels.
                    if (beats == 1) { // bi-aural

                        // Sonde aigue
                        short beatOutput = (short) (outputVolume * Math.sin(angle));
                        angle += twoPi * beatFreq / sampleRate;

                        // Bi-aural mixé avec la sonde grave
                        short mixedoutput = (short) (beatOutput + probeOutput);
                        outputSweep[i] = mixedoutput;
                        outputSweep[i + 1] = mixedoutput;
                        // si porteuse selectionnée ...
                        if (carrier) {
                            // Harmoniques
                            for (int k = 1; k < 10; k++) {
                                // Sondes
                                short leadHarmonic = (short) (Math.sin(leadHarmonicAngle) * outputVolume);
                                // Each harmonic phase is the fundamental phase plus k·100 Hz worth
                                // of one sample step; the sine is taken before the update, so pass
                                // k uses the angle set by pass k−1.
                                leadHarmonicAngle = k * freqProbe * twoPi / sampleRate + leadAngle;

                                short beatHarmonic = (short) (Math.sin(beatHarmonicAngle) * outputVolume);
                                beatHarmonicAngle = k * freqProbe * twoPi / sampleRate + angle;

                                // Mixer les harmoniques avec la sonde. Nine of them can exceed
                                // the short range, so the sum is clipped rather than wrapped.
                                short harmonics = (short) (leadHarmonic + beatHarmonic);
                                outputSweep[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                                        outputSweep[i] + (harmonics + mixedoutput) / 10));
                                outputSweep[i + 1] = outputSweep[i];
                            }
                        }
                    }
                    if (beats == 2) { // bi-aural seul
                        short beatOutput = (short) (outputVolume * Math.sin(angle)); // canal dr
                        angle += twoPi * beatFreq / sampleRate;

                        // Mode 2 keeps the tones apart: probe on the left channel, beat tone on
                        // the right, with no mixing.
                        outputSweep[i] = probeOutput;
                        outputSweep[i + 1] = beatOutput;
                        if (carrier) {
                            for (int k = 1; k < 10; k++) {
                                short leadHarmonic = (short) (Math.sin(leadHarmonicAngle) * outputVolume);
                                leadHarmonicAngle = k * freqProbe * twoPi / sampleRate + leadAngle;
                                short beatHarmonic = (short) (Math.sin(beatHarmonicAngle) * outputVolume);
                                beatHarmonicAngle = k * freqProbe * twoPi / sampleRate + angle;
                                // One tenth of each harmonic is added per pass directly into the
                                // shorts, left from the lead phase and right from the beat phase.
                                outputSweep[i] += (leadHarmonic / 10);
                                outputSweep[i + 1] += (beatHarmonic / 10);
                            }
                        }
                    }
                    if (beats == 3) { // clics

                        // Mode 3 sums a click-frequency sine with the probe; the sum's peak
                        // envelope gates the sound on and off.
                        short pulseLead = (short) (outputVolume * Math.sin(clickAngle));
                        clickAngle += twoPi * clickFreq / sampleRate;

                        short clickOutput = (short) (pulseLead + probeOutput);
                        // L'échantillon précédent est un sommet
                        if (i > 4 && clickOutput > 0 && beforeLast < last && last > clickOutput) {
                            // max holds the previous peak height and toggle whether peaks are
                            // rising. A rising peak after a falling run flips lightOff, so sound
                            // switches on or off once per swell of the envelope; the other cases
                            // only track max and direction.
                            if (last > max && !toggle) {
                                lightOff = !lightOff;
                                max = last;
                                toggle = !toggle;
                            }
                            if (last > max && toggle) {
                                max = last;
                            }
                            if (last < max && toggle) {
                                max = last;
                                toggle = !toggle;
                            }
                            if (last < max && !toggle) {
                                max = last;
                            }
                        }
                        // Silence pendant les phases coupées
                        if (lightOff) {
                            // While lightOff is true the frame is zeroed, so the click tone sounds
                            // only in the stretches between flips.
                            short blank = 0;
                            outputSweep[i] = blank;
                            outputSweep[i + 1] = blank;
                        } else {
                            outputSweep[i] = clickOutput;
                            outputSweep[i + 1] = clickOutput;
                        }
                        // Peak history carries across blocks, since these locals live for the
                        // whole call.
                        beforeLast = last;
                        last = clickOutput;
                    }
                }
                // In stream mode write blocks until the data is queued, which paces the loop to
                // real time.
                track.write(outputSweep, 0, 44100);
            }
            // Arrêt de la piste audio
            track.flush();
            track.stop();
            // Frees the native audio resources; the track is not used after this.
            track.release();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; it is printed and the method returns
            // without sound.
            e.printStackTrace();
        }
    }

    /**
     * Retourne true si la date du jour précède la date de fin d'activation,
     * ou si aucune date de fin n'est encore enregistrée.
     */
    private Boolean isTrialExpired() {
        // Obtenir la date de fin d'activation à partir des préférences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The key holds the end date as dd/MM/yyyy text; empty means none is stored.
        String endDateString = settings.getString("DateFinActivation", "");

        if (endDateString.length() <= 0) {
            // The first call hands over to ActivationHelper.setActivationDate and reports true.
            ActivationHelper.setActivationDate(this);
            return true; // Première utilisation
        }

        // Obtenir la date du jour
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Formatting and reparsing today drops the time of day, so the comparison works on whole
        // days; on the end day itself compareTo gives 0 and the method returns false.
        String toDayStr = sdf.format(cal.getTime()); // auj

        try {
            Date endDate;
            Date toDay;

            sdf = new SimpleDateFormat("dd/MM/yyyy");
            toDay = sdf.parse(toDayStr);
            endDate = sdf.parse(endDateString);

            if (toDay.compareTo(endDate) < 0) {
                return true; // Date de fin non atteinte
            } else {
                return false; // Date de fin atteinte
            }
        } catch (ParseException e) {
            // An unparseable end date is printed and falls through to return false.
            e.printStackTrace();
        }

        return false;
    }

    // Programme la tâche différée
    private void scheduleReminder(int prog) {
        // delay is in milliseconds: programs 1, 2 or 4, and 3 get 52, 51 and 10 minutes; any other
        // prog keeps 1 s and an empty label.
        int delay = 1000; // une seconde
        String label = "";
        if (prog == 1) {
            delay = delay * 3120; // 52 min.
            label = "AMELIORER";
        }
        if (prog == 2 || prog == 4) {
            delay = delay * 3060; // 51 min.
            label = "ENDORMIR";
        }
        if (prog == 3) {
            delay = delay * 600;
            label = "REVEILLER";
        }

        // The label joins program, mode and carrier. Example: prog 2, beats 1 and carrier on give
        // ENDORMIR10.
        label = label + beats;
        if (carrier) {
            label = label + "0";
        }

        // Lance la tâche après 'delay'
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String lastStartDate = settings.getString("dateLastStart", "");
        // Whole minutes by integer division: 3120000 ms gives 52, 600000 gives 10, and the 1 s
        // default gives 0.
        int minutes = delay / 1000 / 60;
        // A second start replaces the first one's reminder, which must not fire as well.
        if (reminderTask != null) {
            reminderTask.cancel();
        }
        reminderTask = new ReportTimerTask(this, lastStartDate, label, minutes);
        // Runs once on the Timer thread after delay ms unless cancelled first.
        timer.schedule(reminderTask, delay);
    }

    public void startProgram(int prog) {
        // When isTrialExpired returns false, a random 1 sets alternateFreq and a 0 leaves it as it
        // was; when it returns true the flag is cleared.
        if (!isTrialExpired()) {
            int alt = (new Random().nextInt(2));
            if (alt > 0) {
                this.alternateFreq = true;
            }
        } else {
            this.alternateFreq = false;
        }

        String quest = getResources().getString(R.string.ProgStart);
        // The toast shows only when running is true after onStartCommand's flip.
        if (running) {
            // Affiche un toast de confirmation
            Toast toast = Toast.makeText(this, quest, Toast.LENGTH_SHORT);
            toast.show();
        }

        // Start thread
        toneThread = new ToneSequenceThread(this, prog);
        // toneThread now refers to this thread, which stopAll interrupts.
        toneThread.start();

        // The reminder delay starts now, alongside the tone thread.
        scheduleReminder(prog);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means clients cannot bind; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent, so no command.
        if (intent == null) {
            return START_STICKY;
        }
        // Every branch calls getAction, so each non-null intent must carry an action.
        if (intent.getAction().equals("ralvalio.ssleep.action.startforeground")) {
            // Activité principale pour la notification
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("ralvalio.ssleep.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification reopens MainActivity in a fresh task, because the flags
            // clear any existing one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // Each startforeground intent flips running: the first turns it on, and a second turns
            // it off, which ends the tone loop at its next block.
            if (!running) {
                running = true;
            } else {
                running = false;
            }

            try {
                // A missing bundle or key unboxes null and throws NullPointerException, caught so
                // the field keeps its old value; an extra of another type throws
                // ClassCastException, which is not caught.
                volume = (double) intent.getExtras().get("slidervol");
            } catch (NullPointerException n){
            }
            try {
                baseFrequency = (double) intent.getExtras().get("sliderfr1");
            } catch (NullPointerException n){
            }
            try {
                beats = (int) intent.getExtras().get("beats");
            } catch (NullPointerException n){
            }
            try {
                carrier = (boolean) intent.getExtras().get("porteuse");
            } catch (NullPointerException n){
            }

            int prog = 0;
            try {
                prog = (int) intent.getExtras().get("prog");
            } catch (NullPointerException n){
            }
            // Default text for prog 0, where no program starts and only the notification is
            // posted.
            String text = "M'endormir";
            if (prog != 0) {// Démarrer

                if (prog == 1 || prog == 2) {
                    text = getResources().getString(R.string.ssleep);
                }
                if (prog == 3) {
                    text = getResources().getString(R.string.wakeup);
                }
                if (prog == 4) {
                    text = getResources().getString(R.string.gotosleep);
                }

                // The fields read above are set before startProgram, so the new thread starts with
                // them.
                startProgram(prog);
            }

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_image_ssleep_carre);

            NotificationCompat.Builder n =
                    new NotificationCompat.Builder(this)
                            .setContentTitle("SSleep")
                            .setTicker("SSleep démarré")
                            .setContentText(text)
                            .setSmallIcon(R.drawable.ic_action_stereo)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true);

            Notification notification = n.build();

            // Id 101 is reused on each start, so the notification is replaced rather than added;
            // setOngoing keeps it from being swiped away.
            startForeground(101, notification);
        } else if (intent.getAction().equals("ralvalio.ssleep.action.slidervol")) {
            try {
                // Only the volume changes; a running tone loop picks it up at its next block.
                volume = (double) intent.getExtras().get("slidervol");
            } catch (NullPointerException n){
            }
        } else if (intent.getAction().equals("ralvalio.ssleep.action.sliderfreq")) {
            try {
                baseFrequency = (double) intent.getExtras().get("sliderfr1");
            } catch (NullPointerException n){
            }
        } else if (intent.getAction().equals("ralvalio.ssleep.action.beats")) {
            try {
                beats = (int) intent.getExtras().get("beats");
            } catch (NullPointerException n){
            }
            try {
                carrier = (boolean) intent.getExtras().get("porteuse");
            } catch (NullPointerException n){
            }

        } else if (intent.getAction().equals(
                "ralvalio.ssleep.action.stopforeground")) {
            stopAll();
        }
        // START_STICKY asks the system to recreate the service after it is killed, with the null
        // intent handled at the top.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread and drops any pending reminder.
        timer.cancel();
        super.onDestroy();
    }
}
