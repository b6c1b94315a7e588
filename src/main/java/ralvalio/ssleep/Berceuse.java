/*
 * Plays a lullaby. onCreate sets the starting volume from the slider, attaches
 * BerceuseSeekBarListener and shows an explanation. startBerceuse hides the explanation and the
 * start button, starts a PlaybackThread and schedules a NoteTimerTask to run 181 seconds later.
 * playTone writes one short buffer of a sine tone, scaled by volume, to an AudioTrack.
 * stopPlayback runs before any menu navigation: it resets the status colour to white, cancels the
 * pending task and interrupts the thread.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Berceuse extends AppCompatActivity {
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	int sampleRate = 44100;
	/**
	 * Set to false by playTone when it finds its thread interrupted.
	 */
	boolean playing = true;
	private Thread playThread;
	double volume = 50.0; // Valeur du volume
	private TimerTask stopTask;
	private Timer timer = new Timer();
	private SeekBar volumeBar;
	private TextView explanationView;
	final Handler handler = new Handler();

	/**
	 * minLog is 0 and maxLog about 4.605, the two ends of the logarithmic volume scale.
	 */
	double minLog = Math.log(1);
	double maxLog = Math.log(100);

	private String formatDate(Date myDate) {
		return dateFormat.format(myDate);
	}

	void playTone(float freq) {
		try {
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
					44100,
					AudioTrack.MODE_STREAM);

			// Description du son
			short[] samples = new short[44100];
			// At the starting volume of about 0.102, the amplitude is about 5100, well inside the
			// 16-bit range.
			int amplitude = (int) (50000 * volume);
			// 8 * atan(1) equals 2π.
			double twopi = 8. * Math.atan(1.);
			double ph = 0.0;

			audioTrack.flush();
			audioTrack.play();

			// Thread.interrupted() clears the interrupt flag, so from here on only playing records
			// the interruption.
			if (Thread.interrupted()) {
				playing = false;
			}

			// Échantillons stéréo : même valeur sur les deux canaux,
			// silence sur la seconde moitié du tampon
			for (int i = 0; i < 44100; i += 2) {
				// i counts shorts, two per stereo frame, so the buffer holds 22050 frames, half a
				// second at 44100 Hz. Past index 22050, the remaining quarter second is drawn at
				// amplitude 1.
				if (i > 44100 * 0.5) {
					amplitude = 1;
				}
				// Clipped to the short range, which 50000 * volume exceeds above about 0.65.
				short val = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, amplitude * Math.sin(ph)));
				// Phase advances once per frame, not once per short, so the tone keeps the
				// frequency freq.
				ph += twopi * freq / sampleRate;
				samples[i] = val;
				samples[i + 1] = val;
			}
			audioTrack.write(samples, 0, 44100);
			audioTrack.flush();
			// Stopped and released on every call, so each tone gets a fresh AudioTrack.
			audioTrack.stop();
			audioTrack.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	void saveToFile(String fName, String mValue) {
		try {
			FileOutputStream fos = this.openFileOutput(fName,
					Context.MODE_APPEND);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			try {
				out.write(mValue + "\r\n");
				out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable t) {
			Toast.makeText(this, "Exception: " + t.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void scheduleLogging() {
		Date date = new Date();
		String currentDate = formatDate(date);
		// The date is taken when playback starts, so the task carries that start time; 181000 ms
		// is 3 minutes and 1 second.
		stopTask = new NoteTimerTask(this, currentDate, 3);
		timer.schedule(stopTask, 181000);
	}

	final void stopPlayback() {
		setStatusColor("#FFFFFF");

		// Cancelling a task that has already run or been cancelled has no effect, so repeated
		// stops do no harm.
		if (stopTask != null) stopTask.cancel();

		if (playThread != null) {
			if ((playThread.isAlive())) {
				playThread.interrupt();
			}
		}
	}

	private void openExplications() {
		final Intent i = new Intent(this, Explications.class);
		startActivity(i);
	}

	private void openContact() {
		final Intent i = new Intent(this, Contact.class);
		startActivity(i);
	}

	private void openPro() {
		final Intent i = new Intent(this, Pro.class);
		startActivity(i);
	}

	private void openApropos() {
		final Intent i = new Intent(this, Apropos.class);
		startActivity(i);
	}

	private void openMain() {
		final Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivityForResult(i, 0);
	}

	private void openPerf() {
		final Intent i = new Intent(this, Perf.class);
		startActivity(i);
	}

	/**
	 * Goes through runOnUiThread, so it can be called from the playback or timer threads as well
	 * as the UI thread.
	 */
	public void setStatusColor(String color) {
		runOnUiThread(new BerceuseColorRunnable(this, color));
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_berceuse);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getResources().getString(R.string.berceuse));
		ab.setDisplayHomeAsUpEnabled(true); // FLECHE POUR REVENIR SUR LA MAIN ACTIVITY

		// Find the SeekBar so that we can listen for changes
		volumeBar = (SeekBar) findViewById(R.id.volume);

		// Starting at 50 gives exp(50 * ln 100 / 99) ≈ 10.2, which is divided by getMax(); with a
		// max of 100, volume ≈ 0.102.
		volumeBar.setProgress(50);

		// The slider works as an index into this exponential range
		volume = (Math.exp(minLog + ((50 * (maxLog - minLog)) / 99.0)))
				/ volumeBar.getMax();

		explanationView = (TextView) findViewById(R.id.berceuse);

		String displaytext = getResources().getString(R.string.BerceuseExplication);
		explanationView.setText(Html.fromHtml(displaytext));
		explanationView.setVisibility(View.VISIBLE);

		BerceuseSeekBarListener volumeListener = new BerceuseSeekBarListener(this);

		volumeBar.setOnSeekBarChangeListener(volumeListener);
	}

	@Override
	protected void onDestroy() {
		// A lullaby still playing keeps the timer, whose task logs it and stops it.
		if (playThread == null || !playThread.isAlive()) timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Playback stops for every menu item, including those passed to the superclass.
		this.stopPlayback();
		switch (item.getItemId()) {
		case android.R.id.home:
			this.openMain();
			return true;
		case R.id.homeAsUp:
			this.openMain();
			return true;
		case R.id.contact:
			this.openContact();
			return true;
		case R.id.accueil:
			this.openMain();
			return true;
		case R.id.explications:
			this.openExplications();
			return true;
		case R.id.historique:
			this.openPerf();
			return true;
		case R.id.pro:
			this.openPro();
			return true;
		case R.id.apropos:
			this.openApropos();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * An invisible button takes no clicks, so only one thread and one timer task start from it
	 * while it stays hidden.
	 */
	public void startBerceuse(View button) {

		// Hidden, the view still takes its layout space.
		explanationView.setVisibility(View.INVISIBLE);
		// On cache le bouton start et la notice
		final Button startButton = (Button) findViewById(R.id.bStartBerceuse);
		startButton.setVisibility(View.INVISIBLE);

		playThread = new PlaybackThread(this);
		playThread.start();

		scheduleLogging();
	}
}
