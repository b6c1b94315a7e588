package ralvalio.ssleep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main screen. Starts and stops ForegroundService sessions, keeps the running flag and current
 * program in the default preferences, and keeps slider and beat choices in this activity's own
 * preferences.
 */
public class MainActivity extends AppCompatActivity {

    Intent serviceIntent; // intent for ForegroundService
    double volumeGain; // Volume and frequency in the range used by ForegroundService
    double frequencyValue;
    private SeekBar volumeSeekBar, frequencySeekBar;
    boolean isRunning = false;
    private int currentProgram = 0; // running program
    private int beats = 1; // 1 beat by default, 2 with eventual carrier frequency
    private boolean carrierEnabled = false;
    private SharedPreferences preferences;
    /**
     * Volume bar positions map onto a logarithmic gain between these two bounds; loadSettings
     * shows the numbers.
     */
    double logVolumeMin = Math.log(1); // logarithmic volume scale
    double logVolumeMax = Math.log(100);
    /**
     * Start times are stored with this pattern and parsed back with the same one in stopSession,
     * so the two patterns must stay identical.
     */
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // format for stored dates

    private String formatDate(final Date date) {
        return dateTimeFormat.format(date);
    }

    /**
     * Always overwrites dateLastStart with the current time, whatever the value passed, so
     * stopSession measures from the latest call. The flag and program go to the default
     * preferences so onCreate can restore them after the activity is recreated.
     */
    private void setRunning(Boolean running) { // set isRunning to value (true or false)
        String currentDate = formatDate(new Date()); // record the starting time of new session
        isRunning = running;
        SharedPreferences.Editor editor = preferences.edit(); // save to preferences
        editor.putString("dateLastStart", currentDate); // record the starting time of new session
        editor.putBoolean("isRunning", running);
        editor.putInt("progEnCours", currentProgram);
        editor.apply();
    }

    /**
     * Appends one CRLF-terminated line to a private file, creating it on first use. Any failure is
     * shown as a toast and not passed on, so callers carry on regardless.
     */
    private void writeToFile(String fileName, String data) {
        try {
            FileOutputStream fos = openFileOutput(fileName, Context.MODE_APPEND);
            OutputStreamWriter os = new OutputStreamWriter(fos);
            os.write(data + "\r\n");
            os.flush();
            os.close();
        } catch (Throwable t) {
            Toast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs the session, then always stops the service, even when nothing was logged or the start
     * time failed to parse. A log line reads start time, mode with beat count and optional carrier
     * digit, whole minutes, and frequency times 100, e.g. "...,ENDORMIR20,45,237".
     */
    private void stopSession(int progEnCours) { // Stops the session
        String currentDate = formatDate(new Date()); // Stopping time
        String startingDate = preferences.getString("dateLastStart", "");
        if (startingDate.length() != 0) { // only if a starting time was recorded
            try {
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateStart = dateformat.parse(startingDate); // both dates
                Date dateStop = dateformat.parse(currentDate);
                long difference = dateStop.getTime() - dateStart.getTime(); // difference in milliseconds
                // Integer division truncates: 3 min 59 s gives 3, which the next test rejects, so
                // only sessions of four whole minutes or more are logged.
                int tmins = (int) (difference / 1000L / 60L); // total duration in minutes
                if (tmins > 3) { // only if duration exceeded 3 minutes
                    String tmode = "";
                    // Programs 2 and 4 both count as sleep; any other number leaves the mode
                    // empty, so only the beat digit is written, e.g. "2".
                    if (progEnCours == 3) {
                        tmode="REVEILLER"; // wake-up program
                    } else if ((progEnCours == 2 ) || (progEnCours == 4)) {
                        tmode="ENDORMIR"; // sleep program
                    } else if (progEnCours == 1) {
                        tmode="AMELIORER"; // improve program
                    }
                    tmode=tmode+beats; // append number of beats
                    if (carrierEnabled == true) {
                        tmode=tmode+"0"; // append 0 when the carrier frequency is enabled
                    }
                    double dfrequency;
                    // Truncated, not rounded: 2.555 becomes 255.
                    dfrequency = (frequencyValue*100);
                    int frequency = (int) dfrequency;
                    String entree = startingDate + "," + tmode + "," + tmins + "," + frequency;
                    writeToFile(getResources().getString(R.string.NOTES), entree);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        // Cleared in memory and in preferences so the next startSession begins a new session
        // instead of stopping again.
        isRunning = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isRunning", isRunning);
        editor.apply();
        Intent notifyIntent = new Intent(this, ForegroundService.class);
        // Stopping is sent to the same service as an action through startService rather than
        // stopService.
        notifyIntent.setAction("ralvalio.ssleep.action.stopforeground");
        startService(notifyIntent); // stop background service
    }

    /**
     * Reads sliders and beats from this activity's private preferences, not the default ones
     * holding the running flag. Must run after setContentView, since it looks up the bars, and
     * before startSession, which uses the serviceIntent built here.
     */
    private void loadSettings() {// load settings
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int volUI = sharedPref.getInt("volume", 50);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume);
        volumeSeekBar.setProgress(volUI);
        // Position 0 gives exp(0) = 1, position 99 gives exp(ln 100) = 100, and 50 gives about
        // 10.2; the result is then divided by the bar's maximum.
        volumeGain = (Math.exp(logVolumeMin + (volUI) * (logVolumeMax - logVolumeMin) / 99) / volumeSeekBar.getMax());
        int frequencyUI = sharedPref.getInt("freq", 50);
        frequencySeekBar = (SeekBar) findViewById(R.id.Frequence);
        frequencySeekBar.setProgress(frequencyUI);
        // Linear scale to 0..4: position 50 on a bar whose maximum is 100 gives 2.0.
        frequencyValue = ((double) frequencyUI * 4) / frequencySeekBar.getMax();
        beats = sharedPref.getInt("beats", 1);
        carrierEnabled = sharedPref.getBoolean("porteuse", false);
        RadioButton beats1 = (RadioButton) findViewById(R.id.beatsMono);
        RadioButton beats2 = beats1;
        if (beats == 1) {
            beats1 = (RadioButton) findViewById(R.id.beatsMono);}
        if (beats == 2) {
            beats2 = (RadioButton) findViewById(carrierEnabled ? R.id.beatsBiplus : R.id.beatsBi);
        }
        beats2.setChecked(true);
        serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("slidervol",volumeGain);
        serviceIntent.putExtra("sliderfr1",frequencyValue);
        serviceIntent.putExtra("beats",beats);
        serviceIntent.putExtra("porteuse",carrierEnabled);
        ralvalio.ssleep.ActivationHelper.setActivationDate(this);
    }

    private void openExplications() {
        Intent intent = new Intent(this, Explications.class);
        startActivity(intent);
    }
    private void openContact() {
        Intent intent = new Intent(this, Contact.class);
        startActivity(intent);
    }
    private void openPro(){
        Intent intent = new Intent(this, Pro.class);
        startActivity(intent);
    }
    private void openApropos() {
        Intent intent = new Intent(this, Apropos.class);
        startActivity(intent);
    }
    private void openAttention() {
        Intent intent = new Intent(this, Attention.class);
        startActivity(intent);
    }
    private void openPerf(){
        Intent intent = new Intent(this, Perf.class);
        startActivity(intent);
    }

    public void Explications(View view) { //explanations
        openExplications(); }

    /**
     * Works as a toggle: while a session runs, any program button stops the current program,
     * whatever p is. The flag is reread from preferences because the service may still be running
     * from an earlier instance of this activity.
     */
    public void startSession(int p) { // start a sleep, improve, wake up or attention program p
        isRunning = preferences.getBoolean("isRunning", isRunning);
        if (isRunning != true) { // if no program running
            currentProgram = p; // set program
            // Saved first so the start time and program are in preferences by the time the service
            // starts.
            setRunning(true);
            serviceIntent.setAction("ralvalio.ssleep.action.startforeground");
            // Volume, frequency, beats and carrier are put again because the sliders and the radio
            // buttons may have changed them since loadSettings built the intent.
            serviceIntent.putExtra("prog",p);
            serviceIntent.putExtra("slidervol",volumeGain);
            serviceIntent.putExtra("sliderfr1",frequencyValue);
            serviceIntent.putExtra("beats",beats);
            serviceIntent.putExtra("porteuse",carrierEnabled);
            startService(serviceIntent); }
        else { // if program alredady running, then it is stopped
            stopSession(currentProgram); }
    }

    public void attention(View view) { // Attention text page
        openAttention(); }

    public void startProgram(int p) { // start a sleep, improve, wake up or attention program p
        startSession(p); }

    public void endormissement(View view) { // start sleep program
        // Program 4 is logged as a sleep session, like program 2.
        startSession(4); }

    public void openApprentissage() {
        Intent intent = new Intent(this, Apprentissage.class);
        startActivity(intent);
    }
    public void openMemoire() {
        Intent intent = new Intent(this, Memoire.class);
        startActivity(intent);
    }
    public void openBerceuse() {
        Intent intent = new Intent(this, Berceuse.class);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(false); // in this activity only: not a subactivity
        // Bundle values are only fallbacks: the preference reads below override them whenever the
        // keys exist.
        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("isRunning");
            currentProgram = savedInstanceState.getInt("progEnCours");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this); // read isRunning from preferences
        isRunning = preferences.getBoolean("isRunning", isRunning);
        currentProgram = preferences.getInt("progEnCours", currentProgram);
        // Must come before the listeners are attached, since it assigns volumeSeekBar and
        // frequencySeekBar.
        loadSettings();
        VolumeSeekListener mSeekListener = new VolumeSeekListener(this); // this is where volume and frequency are set on.
        FreqSeekListener fSeekListener = new FreqSeekListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(mSeekListener);
        frequencySeekBar.setOnSeekBarChangeListener(fSeekListener); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Already on the home screen, so the item is consumed without navigating.
            case R.id.accueil: break;
            case R.id.explications: openExplications(); break;
            case R.id.historique: openPerf(); break;
            case R.id.contact: openContact(); break;
            case R.id.pro: openPro(); break;
            case R.id.apropos: openApropos(); break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Unchecked events leave the values as they were, but they are still pushed and saved. Choices
     * go to this activity's private preferences, where loadSettings reads them.
     */
    public void onRadioButtonClicked(View view) { //beats option in main activity
        boolean checked = ((RadioButton) view).isChecked(); // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.beatsMono: // set 1 beat only
                if (checked) {
                    beats = 1;
                    carrierEnabled=false;
                }
                break;
            case R.id.beatsBi: // set 2 beats
                if (checked) {
                    beats = 2;
                    carrierEnabled=false;
                }
                break;
            case R.id.beatsBiplus: // 2 beats and carrier
                if (checked) {
                    beats = 2;
                    carrierEnabled=true;
                }
                break; }
        // Tests the in-memory flag, not the stored one. serviceIntent is reused, so it keeps the
        // other extras it already holds.
        if (isRunning == true) { // if program running, update parameters in notification
            serviceIntent.setAction("ralvalio.ssleep.action.beats");
            serviceIntent.putExtra("beats", beats);
            serviceIntent.putExtra("porteuse", carrierEnabled);
            startService(serviceIntent); }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE); // save to preferences
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("beats", beats);
        editor.putBoolean("porteuse", carrierEnabled);
        editor.apply(); }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isRunning", isRunning);
        savedInstanceState.putInt("progEnCours", currentProgram); }

    public void perf(View view) { // button on performance
        openPerf(); }

    public void reveil(View view) { // button wake up
        // Program 3 is logged as wake-up.
        startSession(3); }

    public void showPopUp(View v) { // popup menu of the first button
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(new MainMenuListener(this.getApplicationContext(), this));
        inflater.inflate(R.menu.popup_action, popup.getMenu());
        popup.show();
    }

    public void showPopUp2(View v) { // popup menu of the second button
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(new MainMenuListener(this.getApplicationContext(), this));
        inflater.inflate(R.menu.popup_action1, popup.getMenu());
        popup.show();
    }

}
